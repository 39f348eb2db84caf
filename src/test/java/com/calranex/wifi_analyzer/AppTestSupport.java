package com.calranex.wifi_analyzer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.calranex.wifi_analyzer.data.AppDatabase;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts the app as its host does and reaches screens the way a user does. */
final class AppTestSupport {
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

    /**
     * The app keeps one database and a few flags per process, while Robolectric gives each test
     * a new application: call this after each test that starts the app.
     */
    static void forgetProcessState() throws Exception {
        Field field = AppDatabase.class.getDeclaredField("appDatabase");
        field.setAccessible(true);
        AppDatabase database = (AppDatabase) field.get(null);
        if (database != null) {
            database.close();
        }
        field.set(null, null);
        ActivityMain.transitionCount = 0;
        ServiceNetworkMonitor.isServiceRunning = false;
        ServiceNetworkMonitor.setStopSetByUser(false);
    }

    /** The fragment the navigation host shows now. */
    static Fragment currentFragment(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.navController)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
