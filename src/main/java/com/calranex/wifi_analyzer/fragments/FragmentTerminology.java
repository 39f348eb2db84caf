/*
 * Shows the terminology screen, highlights its text and sets up two ads: an adaptive banner built
 * in code inside a frame, and an MREC from the layout. onViewCreated reads the default
 * preferences, then calls configAdView. Ads load only when the no-ads flag is unset and a network
 * is available; otherwise both ads are hidden. While ads are loaded, a scroll listener switches
 * between them. onDestroyView removes that listener and destroys the banner.
 */
package com.calranex.wifi_analyzer.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ViewHelper;

public class FragmentTerminology extends Fragment {

    /**
     * Frame that receives the banner built in configAdView; assigned in onViewCreated.
     */
    FrameLayout adViewLayout;

    /**
     * Read for the flag that turns ads off; it must be assigned before configAdView runs.
     */
    SharedPreferences sharedPreferences;

    private MaxAdView bannerAdView;

    /**
     * Kept so onDestroyView can remove it; stays null when ads are not loaded.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_terminology, container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an activity neither the preferences nor the ads can be set up, so the fields
        // stay null.
        if (getActivity() == null) {
            return;
        }

        adViewLayout = view.findViewById(R.id.adViewTerminology);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ViewHelper.highlightViewText(getActivity(), getView());
        // Runs after adViewLayout and sharedPreferences are assigned, since configAdView reads
        // both.
        configAdView();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scroll listener sits on the window's observer and the banner is made with each
        // view, so both are released with the view.
        if (onScrollChangedListener != null && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
    }

    private void configAdView() {
        if (getActivity() == null || getView() == null) {
            return;
        }

        MaxAdView mrecAdView = getView().findViewById(R.id.mrec);
        ScrollView scrollView = getView().findViewById(R.id.scrollView);

        bannerAdView = new MaxAdView("YOUR_AD_UNIT_ID", getActivity());
        // getAdaptiveSize gives a height in dp and dpToPx converts it, e.g. 50 dp at density 2
        // gives 100 px.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(getActivity()).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(getActivity(), height);
        bannerAdView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        bannerAdView.setExtraParameter("adaptive_banner", "true");

        // The banner is added even when ads end up off; the else branch then hides it.
        adViewLayout.addView(bannerAdView);

        // The flag defaults to false when absent, so ads show until a true value is stored.
        if (!sharedPreferences.getBoolean(getString(R.string.paid_for_no_ads), false)
                && ViewHelper.isNetworkAccessAvailable(getActivity())) {
            bannerAdView.loadAd();
            mrecAdView.loadAd();

            // Hide the banner while the MREC ad is scrolled into view, and show it again otherwise
            onScrollChangedListener = () -> {
                if (ViewHelper.isAdVisible(scrollView, mrecAdView)) {
                    // Checking the current visibility first avoids repeating the switch on every
                    // scroll event while the state is unchanged.
                    if (bannerAdView.getVisibility() != View.GONE) {
                        ViewHelper.hideAdView(bannerAdView);
                        // The MREC auto-refreshes only while it is in view; once it scrolls away,
                        // refresh stops and the banner returns.
                        mrecAdView.startAutoRefresh();
                    }
                } else {
                    if (bannerAdView.getVisibility() != View.VISIBLE) {
                        ViewHelper.showAdView(bannerAdView);
                        mrecAdView.stopAutoRefresh();
                    }
                }
            };
            scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        } else {
            ViewHelper.hideAdView(bannerAdView);
            ViewHelper.hideAdView(mrecAdView);
        }
    }

}
