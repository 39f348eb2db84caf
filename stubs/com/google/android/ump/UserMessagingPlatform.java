// Stand-in for the User Messaging Platform entry point: one ConsentInformation per application
// (kept in memory for the process); a consent form always loads, posted to the main looper.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final Map<Context, ConsentInformation> CONSENT_INFORMATION = new WeakHashMap<>();

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION.computeIfAbsent(context.getApplicationContext(), c -> new ConsentInformation());
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> successListener.onConsentFormLoadSuccess(new ConsentForm()));
    }
}
