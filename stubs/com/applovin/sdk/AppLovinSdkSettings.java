// Stand-in for AppLovin's AppLovinSdkSettings: settings are accepted and ignored.
package com.applovin.sdk;

import java.util.List;

public class AppLovinSdkSettings {
    public void setVerboseLogging(boolean verboseLogging) {
    }

    public void setTestDeviceAdvertisingIds(List<String> advertisingIds) {
    }
}
