// Stand-in for AppLovin MAX's MaxAd: no ad is ever loaded, so it has no members.
package com.applovin.mediation;

public interface MaxAd {
}
