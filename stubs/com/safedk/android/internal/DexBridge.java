// Stand-in for SafeDK's DexBridge: the SafeDK ad-monitoring hooks do nothing here.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
