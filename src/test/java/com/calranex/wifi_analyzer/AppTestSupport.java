package com.calranex.wifi_analyzer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.calranex.wifi_analyzer.adapters.AdapterRoomTest;
import com.calranex.wifi_analyzer.data.AppDatabase;
import com.calranex.wifi_analyzer.fragments.FragmentNearbyNetworkGraph;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Starts the app as its host does and reaches screens the way a user does. */
final class AppTestSupport {
    private static final ExecutorService DATABASE_THREAD = Executors.newSingleThreadExecutor();

    private AppTestSupport() {
    }

    /** Robolectric creates the application and ActivityMain from the manifest, up to resumed. */
    static ActivityMain launch() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return activity;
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

    /** Room refuses queries on the main thread: runs the work on another one. */
    static <T> T onDatabaseThread(Callable<T> work) throws Exception {
        return DATABASE_THREAD.submit(work).get();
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
     * a new application: call this after each test that starts the app.
     */
    static void forgetProcessState() throws Exception {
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
