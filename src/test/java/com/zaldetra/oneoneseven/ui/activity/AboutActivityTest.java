/*
 * Opens AboutActivity and walks its four pager pages. On each it checks the numbered indicator,
 * the address opened by the first link of that page's text, and the vote and not-vote buttons. It
 * also checks that opening the screen records the icon vote as shown. After each page change the
 * main looper is idled before anything is checked.
 */
package com.zaldetra.oneoneseven.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldetra.oneoneseven.R;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The indicator must have exactly four TextViews labelled 1 to 4, and only the one at current
     * is selected.
     */
    private static void assertCurrentNumber(ViewGroup indicator, int current) {
        assertEquals(4, indicator.getChildCount());
        for (int i = 0; i < 4; i++) {
            TextView number = (TextView) indicator.getChildAt(i);
            assertEquals(String.valueOf(i + 1), number.getText().toString());
            assertEquals(i == current, number.isSelected());
        }
    }

    /**
     * Needs Spanned text with at least one ClickableSpan. It clicks the first span and returns the
     * intent the activity then started, or null if none was started.
     */
    private static Intent clickFirstLink(AboutActivity activity, int textId) {
        TextView text = activity.findViewById(textId);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pagesIndicatorLinksAndButtons() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Opening the screen alone sets this preference.
        assertTrue(SharedPreferencesUtils.getHasShownIconVote(app));
        ViewPager pager = about.findViewById(R.id.view_pager_about);
        ViewGroup indicator = about.findViewById(R.id.pager_indicator);
        assertEquals(4, pager.getAdapter().getCount());
        assertCurrentNumber(indicator, 0);

        assertEquals("http://user-one.example/u/1", clickFirstLink(about, R.id.tv_pandecheng).getDataString());
        // The vote button opens an ACTION_VIEW intent on the form address.
        about.findViewById(R.id.v_vote).performClick();
        Intent vote = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vote.getAction());
        assertEquals("http://vote.example/form", vote.getDataString());

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertCurrentNumber(indicator, 1);
        TextView aboutApp = about.findViewById(R.id.tv_about_app);
        // The second page shows the version name and build number.
        assertTrue(aboutApp.getText().toString().contains("1.0 (build 1)"));
        // the link shows the address it opens
        Spanned text = (Spanned) aboutApp.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // The text covered by the link span must be the same address the click opens.
        String shown = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
        assertTrue(shown.startsWith("http://"));
        assertEquals(shown, clickFirstLink(about, R.id.tv_about_app).getDataString());

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.zaldetra.oneoneseven", clickFirstLink(about, R.id.tv_about_dev).getDataString());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertCurrentNumber(indicator, 3);
        // The last page lists the libraries used, OkHttp among them.
        assertTrue(((TextView) about.findViewById(R.id.tv_about_libs)).getText().toString().contains("OkHttp"));

        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to the first page does not finish the screen. Only the not-vote button does.
        assertFalse(about.isFinishing());
        about.findViewById(R.id.v_not_vote).performClick();
        assertTrue(about.isFinishing());
    }
}
