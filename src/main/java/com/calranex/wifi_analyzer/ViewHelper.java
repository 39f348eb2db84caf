package com.calranex.wifi_analyzer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the activity, the fragments, the adapters, the service and the
 * receiver: Wi-Fi band and clarity labels, channel numbers, permissions, the monitor service, and
 * the ad views and dialog.
 */
public class ViewHelper {

    /**
     * The ads dialog is offered on every n-th counted screen change.
     */
    private static final int ADS_DIALOG_INTERVAL = 5;

    /**
     * The top of the 2.4 GHz band, channel 14: the band filters and the channel graph count
     * frequencies at or below it as 2.4 GHz and anything higher as 5 GHz.
     */
    public static final int MAX_2_4_GHZ_FREQUENCY_IN_MHZ = 2484;

    public enum WIFI_BAND {
        GHZ_2_4,
        GHZ_5,
        GHZ_BOTH
    }

    /**
     * Signal clarity from best to poor. The dBm bounds are in getClarity.
     */
    public enum CLARITY {
        BEST,
        GOOD,
        AVERAGE,
        POOR
    }

    /**
     * The label shown on the band filter's radio buttons.
     */
    public static String getTextFromWiFiBand(WIFI_BAND wifiBand) {
        switch (wifiBand) {
            case GHZ_2_4:
                return "2.4 GHz";
            case GHZ_5:
                return "5 GHz";
            default:
                return "2.4 GHz and 5 GHz";
        }
    }

    /**
     * -50 dBm and above is BEST, -60 and above GOOD, -70 and above AVERAGE, anything lower POOR.
     */
    public static CLARITY getClarity(int dBm) {
        if (dBm >= -50) {
            return CLARITY.BEST;
        } else if (dBm >= -60) {
            return CLARITY.GOOD;
        } else if (dBm >= -70) {
            return CLARITY.AVERAGE;
        } else {
            return CLARITY.POOR;
        }
    }

    /**
     * Writes the clarity's word ("Best", "Good", "Average" or "Poor") in that clarity's colour.
     */
    public static void setNetworkClarity(Context context, TextView textView, int dBm) {
        switch (getClarity(dBm)) {
            case BEST:
                textView.setText("Best");
                textView.setTextColor(ContextCompat.getColor(context, R.color.best));
                break;
            case GOOD:
                textView.setText("Good");
                textView.setTextColor(ContextCompat.getColor(context, R.color.good));
                break;
            case AVERAGE:
                textView.setText("Average");
                textView.setTextColor(ContextCompat.getColor(context, R.color.average));
                break;
            default:
                textView.setText("Poor");
                textView.setTextColor(ContextCompat.getColor(context, R.color.poor));
                break;
        }
    }

    /**
     * Shows the signal-level icon for the clarity of dBm. The no_bars icon is not set here; the
     * Wi-Fi status screen shows it itself when not connected.
     */
    public static void setNetworkClarity(Context context, ImageView imageView, int dBm) {
        switch (getClarity(dBm)) {
            case BEST:
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_best));
                break;
            case GOOD:
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_good));
                break;
            case AVERAGE:
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_average));
                break;
            default:
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.signal_poor));
                break;
        }
    }

    /**
     * The Wi-Fi channel whose centre frequency is the given MHz: 2412 to 2472 give channels 1 to
     * 13 and 2484 gives 14; 5160 to 5885 give 32 to 177; 5935 gives 2 and 5955 to 7115 give the
     * 6 GHz channels 1 to 233. Any other frequency, including one between two centres, has no
     * channel and is returned unchanged.
     */
    public static int getFrequencyChannelNumber(int frequencyInMHz) {
        if (frequencyInMHz == 2484) {
            return 14;
        } else if (frequencyInMHz >= 2412 && frequencyInMHz <= 2472 && (frequencyInMHz - 2407) % 5 == 0) {
            return (frequencyInMHz - 2407) / 5;
        } else if (frequencyInMHz >= 5160 && frequencyInMHz <= 5885 && frequencyInMHz % 5 == 0) {
            return (frequencyInMHz - 5000) / 5;
        } else if (frequencyInMHz == 5935) {
            return 2;
        } else if (frequencyInMHz >= 5955 && frequencyInMHz <= 7115 && frequencyInMHz % 5 == 0) {
            return (frequencyInMHz - 5950) / 5;
        }
        return frequencyInMHz;
    }

    /**
     * WifiInfo and DhcpInfo hold an IPv4 address with its first byte lowest, so 0x0101A8C0 gives
     * "192.168.1.1".
     */
    public static String formatIpAddress(int ipAddress) {
        return String.format(Locale.US, "%d.%d.%d.%d",
                ipAddress & 0xff,
                (ipAddress >> 8) & 0xff,
                (ipAddress >> 16) & 0xff,
                (ipAddress >> 24) & 0xff);
    }

    /**
     * The ConnectivityManager of the application context, or null for a null context.
     */
    @Nullable
    public static ConnectivityManager getConnectivityManager(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the active network, of any type, is connected.
     */
    public static boolean isNetworkAccessAvailable(@Nullable Context context) {
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when Wi-Fi is enabled and the active network is a connected Wi-Fi network.
     */
    public static boolean isWiFiNetworkAccessAvailable(@Nullable Context context, @Nullable WifiManager wifiManager) {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * What starting a Wi-Fi scan and reading its results need. Fine location is asked together
     * with coarse, as Android 12 and later require.
     */
    public static String[] getScanPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE
        };
    }

    /**
     * False for a null context, otherwise true only when every scan permission is granted.
     */
    public static boolean hasScanPermissions(@Nullable Context context) {
        return hasPermissions(context, getScanPermissions());
    }

    /**
     * The set BroadcastReceiverHandler checks before starting the service: the Wi-Fi and network
     * state permissions, and FOREGROUND_SERVICE from API 28.
     */
    public static String[] getServicePermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        return permissions.toArray(new String[0]);
    }

    /**
     * False for a null context, otherwise true only when every service permission is granted.
     */
    public static boolean hasServicePermissions(@Nullable Context context) {
        return hasPermissions(context, getServicePermissions());
    }

    private static boolean hasPermissions(@Nullable Context context, String[] permissions) {
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts ServiceNetworkMonitor as a foreground service. A null context does nothing.
     */
    public static void startMonitorService(@Nullable Context context) {
        if (context == null) {
            return;
        }
        ContextCompat.startForegroundService(context, new Intent(context, ServiceNetworkMonitor.class));
    }

    /**
     * Stops ServiceNetworkMonitor as a stop by the user, like the notification's stop action: the
     * user-stop flag is set first, so the service logs SERVICE_STOPPED rather than an unexpected
     * stop. A null context does nothing.
     */
    public static void stopMonitorService(@Nullable Context context) {
        if (context == null) {
            return;
        }
        ServiceNetworkMonitor.setStopSetByUser(true);
        context.getApplicationContext().stopService(new Intent(context, ServiceNetworkMonitor.class));
    }

    /**
     * Asks Wi-Fi to reassociate with the current access point. Apps may only do this below
     * Android 10, so from Q on nothing happens.
     */
    public static void reassociateConnection(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.reassociate();
        }
    }

    /**
     * Tints the item's icon in the text colour. A null item, or an item without an icon, is left
     * alone.
     */
    public static void setMenuItemColor(Resources resources, @Nullable MenuItem menuItem) {
        if (menuItem == null || menuItem.getIcon() == null) {
            return;
        }
        // The icon is mutated so the tint does not reach other users of the same drawable.
        Drawable icon = DrawableCompat.wrap(menuItem.getIcon()).mutate();
        DrawableCompat.setTint(icon, ResourcesCompat.getColor(resources, R.color.textColor, null));
        menuItem.setIcon(icon);
    }

    /**
     * Shows the text as a tappable link: underlined and in the primary colour. The underline is a
     * paint flag, so it stays when the text is replaced later.
     */
    public static void linkifyText(Context context, TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Highlights the terms in the terminology text under the view. Each term is a TextView in bold
     * type (android:textStyle="bold"), the heading above its explanation; it is drawn in the
     * primary colour. The explanations, in normal type, are left as they are.
     */
    public static void highlightViewText(Context context, @Nullable View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                highlightViewText(context, viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getTypeface() != null && (textView.getTypeface().getStyle() & Typeface.BOLD) != 0) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }
    }

    /**
     * True when any part of the view is inside the scroll view's visible area.
     */
    public static boolean isAdVisible(ScrollView scrollView, View view) {
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        return view.getLocalVisibleRect(scrollBounds);
    }

    /**
     * Hides the ad view; a MAX ad view also stops refreshing.
     */
    public static void hideAdView(View adView) {
        adView.setVisibility(View.GONE);
        if (adView instanceof MaxAdView) {
            ((MaxAdView) adView).stopAutoRefresh();
        }
    }

    /**
     * Shows the ad view; a MAX ad view also resumes refreshing.
     */
    public static void showAdView(View adView) {
        adView.setVisibility(View.VISIBLE);
        if (adView instanceof MaxAdView) {
            ((MaxAdView) adView).startAutoRefresh();
        }
    }

    /**
     * Counts one screen change in ActivityMain.transitionCount and answers true on every
     * ADS_DIALOG_INTERVAL-th count (the 5th, 10th, ...).
     */
    public static boolean shouldShowAdsDialog() {
        ActivityMain.transitionCount++;
        return ActivityMain.transitionCount % ADS_DIALOG_INTERVAL == 0;
    }

    /**
     * Offers to remove ads or to go on. "Remove Ads" launches the billing flow for the given
     * product, or shows a toast while its details have not loaded (null). "Continue" shows the
     * interstitial if one is ready.
     */
    public static void showAdsDialog(Activity activity, BillingClient billingClient, @Nullable ProductDetails productDetails, @Nullable MaxInterstitialAd interstitialAd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle("Remove Ads");
        builder.setMessage("Remove all ads with a one-time purchase, or continue with ads.");
        builder.setPositiveButton("Remove Ads", (dialog, which) -> {
            if (productDetails != null) {
                List<BillingFlowParams.ProductDetailsParams> removeAdsParams = Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(removeAdsParams).build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            } else {
                Toast.makeText(activity, "Cannot complete action at this time. Try again later", Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        });
        builder.setNegativeButton("Continue", (dialog, which) -> {
            if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.showAd();
            }
            dialog.dismiss();
        });
        builder.create().show();
    }
}
