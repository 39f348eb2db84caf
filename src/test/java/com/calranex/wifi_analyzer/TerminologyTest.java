package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The terminology screen: its terms highlighted, its ads shown only when they can load. */
@RunWith(RobolectricTestRunner.class)
public class TerminologyTest {
    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void termsHighlightedAndAdsHiddenWithoutNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityMain activity = AppTestSupport.launch();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentTerminology);
        // Terms (bold) are in the primary colour, their explanations are not.
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollView)).getChildAt(0);
        int terms = 0;
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof TextView) {
                TextView text = (TextView) page.getChildAt(i);
                boolean term = (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
                assertEquals(term, text.getCurrentTextColor() == ContextCompat.getColor(app, R.color.colorPrimary));
                terms += term ? 1 : 0;
            }
        }
        assertTrue(terms > 3);
        assertAds(activity, View.GONE);
    }

    @Test
    public void adsShownWithNetworkUntilPaidFor() {
        ActivityMain activity = AppTestSupport.launch();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentTerminology);
        assertAds(activity, View.VISIBLE);
        // The banner hides while the MREC is scrolled into view; the screen's scrolls stop moving
        // it once the screen is left.
        ScrollView page = activity.findViewById(R.id.scrollView);
        View banner = ((ViewGroup) activity.findViewById(R.id.adViewTerminology)).getChildAt(0);
        scroll(activity, page, 100_000);
        assertEquals(View.GONE, banner.getVisibility());
        scroll(activity, page, 0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.paid_for_no_ads), true).commit();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentWifiStatus);
        scroll(activity, page, 100_000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentTerminology);
        assertAds(activity, View.GONE);
    }

    /** Scrolls the page, and the window tells its scroll listeners as its next frame would. */
    private static void scroll(ActivityMain activity, ScrollView page, int y) {
        page.scrollTo(0, y);
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** The banner the screen adds, and the MREC in its text. */
    private static void assertAds(ActivityMain activity, int visibility) {
        assertEquals(visibility, ((ViewGroup) activity.findViewById(R.id.adViewTerminology)).getChildAt(0).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.mrec).getVisibility());
    }
}
