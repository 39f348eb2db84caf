// Stand-in for AppLovin MAX's MaxError: the failure handed to listeners when an ad does not load.
package com.applovin.mediation;

public class MaxError {
}
