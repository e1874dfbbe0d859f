package com.zaldetra.oneoneseven.ui.drawable;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

/**
 * An icon's bitmap painted in one colour (its alpha kept as the shape).
 */
public class TintedBitmapDrawable extends BitmapDrawable {

    public TintedBitmapDrawable(Resources res, int iconRes, int color) {
        super(res, BitmapFactory.decodeResource(res, iconRes));
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
