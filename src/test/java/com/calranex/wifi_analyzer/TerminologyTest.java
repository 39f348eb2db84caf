package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.paid_for_no_ads), true).commit();
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentWifiStatus);
        AppTestSupport.tapDrawerItem(activity, R.id.fragmentTerminology);
        assertAds(activity, View.GONE);
    }

    /** The banner the screen adds, and the MREC in its text. */
    private static void assertAds(ActivityMain activity, int visibility) {
        assertEquals(visibility, ((ViewGroup) activity.findViewById(R.id.adViewTerminology)).getChildAt(0).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.mrec).getVisibility());
    }
}
