/*
 * Reaches the input method manager through a view's context to show or hide the soft keyboard.
 */
package com.zaldetra.oneoneseven.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ImmUtils {

    /** Shows the soft keyboard for the view, which should already have focus. */
    public static void showImm(View view) {
        getImm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideImm(View view) {
        // Hiding needs the view's window token, which a view not attached to a window lacks.
        getImm(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager getImm(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
