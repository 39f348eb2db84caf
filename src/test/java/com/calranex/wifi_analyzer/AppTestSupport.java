package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.calranex.wifi_analyzer.adapters.AdapterRoomTest;
import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.fragments.FragmentNearbyNetworkGraph;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Starts the app as its host does and reaches screens the way a user does. */
final class AppTestSupport {
    private static final ExecutorService DATABASE_THREAD = Executors.newSingleThreadExecutor();
    private static final List<ActivityController<ActivityMain>> launched = new ArrayList<>();

    private AppTestSupport() {
    }

    /** Robolectric creates the application and ActivityMain from the manifest, up to resumed. */
    static ActivityMain launch() {
        return launchController().get();
    }

    /** As launch(); the controller holds the new activity once a theme change recreates it. */
    static ActivityController<ActivityMain> launchController() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    /** Runs what is due on the main looper, and lets animations such as the drawer's finish. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the drawer and taps the item; its action runs once the drawer has closed. */
    static void tapDrawerItem(ActivityMain activity, int itemId) {
        activity.drawerLayout.openDrawer(GravityCompat.START);
        slideDrawer(activity);
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        slideDrawer(activity);
        idle();
    }

    /** The host draws no frames here, so the drawer's slide is stepped as frames would step it. */
    private static void slideDrawer(ActivityMain activity) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.drawerLayout.computeScroll();
        }
    }

    /** Waits up to 5 s for a condition on the main thread, letting the main looper run. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Answers the app's pending permission request as the user refusing all. */
    static void refusePermissions(ActivityMain activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        idle();
    }

    /** One access point as a Wi-Fi scan reports it. */
    static ScanResult scanResult(String ssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:55";
        result.frequency = frequency;
        result.level = level;
        return result;
    }

    /** Room refuses queries on the main thread: runs the work on another one. */
    static <T> T onDatabaseThread(Callable<T> work) throws Exception {
        return DATABASE_THREAD.submit(work).get();
    }

    static void runOnDatabaseThread(Runnable work) throws Exception {
        DATABASE_THREAD.submit(work).get();
    }

    /** Waits up to 5 s for a condition that is checked on the database thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !onDatabaseThread(condition); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out", onDatabaseThread(condition));
    }

    /**
     * The app keeps one database and a few choices per process, while Robolectric gives each test
     * a new application: call this after each test that starts the app. It also ends the
     * activities that launch() started.
     */
    static void forgetProcessState() throws Exception {
        List<ActivityController<ActivityMain>> started = new ArrayList<>(launched);
        launched.clear(); // a failed test's activity is not ended again by the next one
        for (ActivityController<ActivityMain> controller : started) {
            controller.pause().stop().destroy();
        }
        Field field = AppDatabase.class.getDeclaredField("appDatabase");
        field.setAccessible(true);
        AppDatabase database = (AppDatabase) field.get(null);
        if (database != null) {
            // The app seeds four rooms on a background thread at its first start: let it finish.
            for (int i = 0; i < 250 && onDatabaseThread(() -> database.daoSignalTestResult().get(4)) == null; i++) {
                Thread.sleep(20);
            }
            database.close();
        }
        field.set(null, null);
        ActivityMain.transitionCount = 0;
        ServiceNetworkMonitor.isServiceRunning = false;
        ServiceNetworkMonitor.setStopSetByUser(false);
        staticField(ServiceNetworkMonitor.class, "reassociationAttempts").set(null, 0);
        staticField(ServiceNetworkMonitor.class, "isReassociationAttemptInProgress").set(null, false);
        staticField(AdapterRoomTest.class, "selectedRoomId").set(null, -1);
        staticField(FragmentNearbyNetworkGraph.class, "selectedWifiBand").set(null, ViewHelper.WIFI_BAND.GHZ_BOTH);
        staticField(FragmentNearbyNetworkGraph.class, "isSelectedNetworkSsidListInitialized").set(null, false);
        ((List<?>) staticField(FragmentNearbyNetworkGraph.class, "selectedNetworkSsidList").get(null)).clear();
    }

    static Field staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The fragment the navigation host shows now. */
    static Fragment currentFragment(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.navController)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
