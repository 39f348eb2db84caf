/*
 * Checks ViewHelper's static helpers against fixed inputs: a Wi-Fi frequency turned into a channel
 * number, a dBm reading turned into a clarity band, an int IPv4 address turned into dotted text,
 * whether every scan or service permission is granted, and when the ads dialog is due. Each test
 * calls ViewHelper directly, and only the last one touches shared static state.
 */
package com.calranex.wifi_analyzer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.calranex.wifi_analyzer.ViewHelper.CLARITY;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.forgetProcessState();
    }

    @Test
    public void channelNumbers() {
        // Covers 2.4 GHz (2412 to 1, 2484 to 14), 5 GHz (5180 to 36, 5885 to 177) and 6 GHz (5955
        // to 1, 5935 to 2); a frequency off any channel centre, such as 2413 or 7120, is expected
        // back unchanged.
        int[][] frequencyToChannel = {
                {2412, 1}, {2437, 6}, {2472, 13}, {2484, 14},
                {5160, 32}, {5180, 36}, {5885, 177},
                {5935, 2}, {5955, 1}, {7115, 233},
                {2413, 2413}, {2477, 2477}, {5890, 5890}, {7120, 7120}};
        for (int[] pair : frequencyToChannel) {
            assertEquals("MHz " + pair[0], pair[1], ViewHelper.getFrequencyChannelNumber(pair[0]));
        }
    }

    @Test
    public void clarityBands() {
        // Pairs each band edge with the value one dBm below it: -50 is BEST but -51 GOOD, -60 GOOD
        // but -61 AVERAGE, -70 AVERAGE but -71 POOR.
        int[] dBm = {-50, -51, -60, -61, -70, -71};
        CLARITY[] expected = {CLARITY.BEST, CLARITY.GOOD, CLARITY.GOOD, CLARITY.AVERAGE, CLARITY.AVERAGE, CLARITY.POOR};
        for (int i = 0; i < dBm.length; i++) {
            assertEquals(dBm[i] + " dBm", expected[i], ViewHelper.getClarity(dBm[i]));
        }
    }

    @Test
    public void ipAddressLowByteFirst() {
        // The int holds the address low byte first: 0x0101A8C0 read from its low end is C0, A8,
        // 01, 01, which is 192.168.1.1.
        assertEquals("192.168.1.1", ViewHelper.formatIpAddress(0x0101A8C0));
        assertEquals("10.0.0.200", ViewHelper.formatIpAddress(0xC800000A));
    }

    @Test
    public void permissionsAreHeldOnlyWhenAllAreGranted() {
        // A null context counts as no permissions rather than throwing.
        assertFalse(ViewHelper.hasScanPermissions(null));
        assertFalse(ViewHelper.hasServicePermissions(null));
        assertFalse(ViewHelper.hasScanPermissions(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // Coarse location and the two Wi-Fi permissions are not enough; the message names fine
        // location as the one still missing.
        assertFalse("fine location missing", ViewHelper.hasScanPermissions(app));
        shadowOf(app).grantPermissions(ViewHelper.getScanPermissions());
        assertTrue(ViewHelper.hasScanPermissions(app));
        // Scan permissions alone do not satisfy the service check.
        assertFalse(ViewHelper.hasServicePermissions(app));

        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        assertFalse("foreground service missing", ViewHelper.hasServicePermissions(app));
        shadowOf(app).grantPermissions(ViewHelper.getServicePermissions());
        assertTrue(ViewHelper.hasServicePermissions(app));
    }

    @Test
    public void adsDialogOnEveryFifthScreenChange() {
        // The count is static and outlives a single test, so it is reset to zero first.
        ActivityMain.transitionCount = 0;
        StringBuilder answers = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            answers.append(ViewHelper.shouldShowAdsDialog() ? 'Y' : '-');
        }
        // Each call counts as one screen change; only the fifth and tenth calls return true.
        assertEquals("----Y----Y", answers.toString());
    }
}
