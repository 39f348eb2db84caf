package com.calranex.wifi_analyzer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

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

    /** The fragment the navigation host shows now. */
    static Fragment currentFragment(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.navController)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
