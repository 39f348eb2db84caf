/*
 * Hosts the app's navigation drawer and fragments, and runs its start-up chain of billing, ad
 * consent, app updates and review prompts. onCreate builds the views, the interstitial ad, the
 * update manager and the billing client, then init wires navigation and starts
 * configNavigationView, configAds and configBilling. Once billing connects, product details and
 * owned purchases are queried; the result decides whether to ask for ad consent or go straight to
 * the update check, and the update check falls back to a review prompt. The shared preferences
 * hold the paid-for-no-ads flag, the night-mode flag and a session counter. Two main-thread
 * handlers run the delayed retries and are cleared in onDestroy.
 */
package com.calranex.wifi_analyzer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.calranex.wifi_analyzer.data.AppDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class ActivityMain extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    NavController navController;
    NavigationView navigationView;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    /**
     * Action view of the activity log menu item; it shows the live row count from the database.
     */
    TextView activityLogCount;
    AppUpdateManager appUpdateManager;
    ActionBarDrawerToggle drawerToggle;
    public static int transitionCount;
    /**
     * Default shared preferences, loaded first in onCreate; later steps read the night-mode flag,
     * the paid-for-no-ads flag and the session counter from here.
     */
    private SharedPreferences sharedPreferences;
    BillingClient billingClient;
    /**
     * Stays null until the product details query returns the remove-ads product, so each user of
     * it must handle null.
     */
    ProductDetails removeAdsProductDetails;
    /**
     * In-app product that is consumed after purchase, so it can be bought more than once.
     */
    final String supportProductId = "support_app";
    /**
     * In-app product whose purchase turns off ads; it is kept and only acknowledged, never
     * consumed.
     */
    final String removeAdsProductId = "remove_ads";
    public MaxInterstitialAd interstitialAd;
    /**
     * Runs the 5-second retry after an interstitial fails to load; its pending callbacks are
     * dropped in onDestroy.
     */
    private final Handler loadInterstitialHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the delayed billing reconnects, the consent form retries and the consent-based SDK
     * start; its pending callbacks are dropped in onDestroy.
     */
    private final Handler initHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The night mode is applied before setContentView so the layout is inflated with the right
        // theme from the start.
        boolean isDarkMode = sharedPreferences.getBoolean(getString(R.string.pref_key_day_night_mode), false);
        AppCompatDelegate.setDefaultNightMode(isDarkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_main);
        this.navigationView = findViewById(R.id.navigationView);
        this.drawerLayout = findViewById(R.id.drawerLayout);
        this.toolbar = findViewById(R.id.toolbar);
        // The count view is the action view of the activity log menu item, so the menu must be
        // inflated by setContentView before this lookup.
        this.activityLogCount = (TextView) navigationView.getMenu().findItem(R.id.fragmentActivityLog).getActionView();
        this.navController = Navigation.findNavController(this, R.id.navController);
        // The drawer toggle refreshes the options menu each time the drawer opens or closes; it
        // only gets drawer events once configNavigationView registers it as a listener.
        this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        interstitialAd = new MaxInterstitialAd("YOUR_AD_UNIT_ID", this);
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // Registering this activity as the listener routes every purchase result from the billing
        // flow to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // init runs last because configAds needs interstitialAd and configBilling needs
        // billingClient, both built just above.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes update work that outlived a pause: a flexible update that has finished
        // downloading gets the restart snackbar again, and an immediate update already in progress
        // has its full-screen flow relaunched.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showSnackbarForCompleteAppUpdate();
            }

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Lets the navigation graph handle up, opening the drawer at top-level destinations,
        // before falling back to the default behaviour.
        return NavigationUI.navigateUp(navController, drawerLayout) || super.onSupportNavigateUp();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle icon is synced after the activity state is restored, so it matches a drawer
        // that was left open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending retries so no delayed billing, consent or ad call reaches the activity
        // after it is destroyed.
        this.initHandler.removeCallbacksAndMessages(null);
        this.loadInterstitialHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; it only leaves the screen or pops the fragment when
        // the drawer is already closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // A cancelled or failed purchase, or a null list, is ignored here; each purchase that came
        // through goes to handlePurchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    public void init() {
        setSupportActionBar(toolbar);
        NavigationUI.setupWithNavController(toolbar, navController);
        NavigationUI.setupWithNavController(toolbar, navController, drawerLayout);
        NavigationUI.setupWithNavController(this.navigationView, navController);
        NavigationUI.setupActionBarWithNavController(this, navController);
        NavigationUI.setupActionBarWithNavController(this, navController, drawerLayout);

        // Whenever the fragment changes to one of these destinations, an ads dialog may be shown.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {

            int idFragmentWifiChannelGraph = R.id.fragmentWifiChannelGraph;
            int idFragmentNetworkStatus = R.id.fragmentNetworkStatus;
            int idFragmentRoomTest = R.id.fragmentRoomTest;
            int idFragmentTerminology = R.id.fragmentTerminology;

            // The ads dialog is only considered for these four destinations, and only when
            // ViewHelper.shouldShowAdsDialog allows it.
            if ((destination.getId() == idFragmentWifiChannelGraph || destination.getId() == idFragmentNetworkStatus || destination.getId() == idFragmentRoomTest || destination.getId() == idFragmentTerminology) && ViewHelper.shouldShowAdsDialog()) {
                // Show ads only if user has not purchased removal of ads.
                if (!this.sharedPreferences.getBoolean(getString(R.string.paid_for_no_ads), false) && !isFinishing()) {
                    // removeAdsProductDetails is passed as it stands and may still be null if the
                    // product query has not returned yet.
                    ViewHelper.showAdsDialog(this, this.billingClient, removeAdsProductDetails, this.interstitialAd);
                }
            }
        });

        configNavigationView();
        configAds();
        configBilling();
    }

    private void configNavigationView() {
        // Styling is wrapped in a try because the count view comes from the menu's action view and
        // may be missing.
        try {
            // Style the activity log count shown in the menu
            activityLogCount.setGravity(Gravity.CENTER_VERTICAL);
            activityLogCount.setTypeface(null, Typeface.BOLD);
            activityLogCount.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Update activity log count
        AppDatabase appDatabase = AppDatabase.getInstance(this);
        // The count is observed with this activity as lifecycle owner, so the text is refreshed
        // while the activity is alive and the observer ends with it.
        appDatabase.daoActivityLog().getCountLive().observe(this, integer -> {
            if (this.activityLogCount != null)
                this.activityLogCount.setText(String.valueOf(integer));
        });

        // Handle menu item clicks once the drawer has closed
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            // The listener removes itself at the end of onDrawerClosed, so each click runs its
            // action only once and no listeners pile up.
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                    int id = menuItem.getItemId();
                    if (id == R.id.nav_send) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/html");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
                        startActivity(Intent.createChooser(intent, "Send Feedback"));
                    } else if (id == R.id.nav_rate) {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ActivityMain.this, " unable to find market app", Toast.LENGTH_LONG).show();
                        }
                    } else if (id == R.id.nav_share) {
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            String shareMessage = "\nI recommend this application\n\n";
                            shareMessage = shareMessage + Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()) + "\n\n";
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            startActivity(Intent.createChooser(shareIntent, "Share"));
                        } catch (Exception e) {
                            Toast.makeText(ActivityMain.this, "Unable to share", Toast.LENGTH_LONG).show();
                        }
                    } else if (id == R.id.nav_night_mode) {
                        // Flips the stored night-mode flag, reading and writing the same default
                        // preferences that the sharedPreferences field refers to.
                        PreferenceManager.getDefaultSharedPreferences(ActivityMain.this).edit().putBoolean(ActivityMain.this.getString(R.string.pref_key_day_night_mode), !PreferenceManager.getDefaultSharedPreferences(ActivityMain.this).getBoolean(ActivityMain.this.getString(R.string.pref_key_day_night_mode), false)).apply();
                        // apply() updates the in-memory preferences at once, so this read already
                        // sees the flipped flag and sets the matching night mode.
                        getDelegate().setLocalNightMode(sharedPreferences.getBoolean(getString(R.string.pref_key_day_night_mode), false) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                    } else if (id == R.id.removeAds) {
                        // The purchase flow can only start once product details have loaded;
                        // otherwise the toast tells a network problem apart from a not-yet-ready
                        // billing connection.
                        if (removeAdsProductDetails != null) {
                            List<BillingFlowParams.ProductDetailsParams> removeAdsParams = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(ActivityMain.this.removeAdsProductDetails).build());
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(removeAdsParams).build();
                            ActivityMain.this.billingClient.launchBillingFlow(ActivityMain.this, billingFlowParams);
                        } else {
                            if (ViewHelper.isNetworkAccessAvailable(ActivityMain.this)) {
                                Toast.makeText(ActivityMain.this, "Cannot complete action at this time. Try again later", Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(ActivityMain.this, "No network access available", Toast.LENGTH_SHORT).show();
                        }
                    } else if (navController.getCurrentDestination() != null) {
                        // Items that are not special actions are treated as graph destinations,
                        // and selecting the one already shown does nothing.
                        if (menuItem.getItemId() != navController.getCurrentDestination().getId()) {
                            NavigationUI.onNavDestinationSelected(menuItem, navController);
                        }
                    }
                    drawerLayout.removeDrawerListener(this);
                }

                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
            drawerLayout.closeDrawers();
            // Returning true marks the clicked item as selected in the navigation view.
            return true;
        });

        // Registering the toggle as a drawer listener lets the toolbar icon follow the drawer as
        // it opens and closes.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    private void configAds() {
        // The SDK is set up for MAX mediation before it starts, and the first interstitial is only
        // requested once the start callback fires.
        AppLovinSdk.getInstance(this).setMediationProvider(AppLovinMediationProvider.MAX);
        AppLovinSdk.getInstance(this).getSettings().setVerboseLogging(false);
        AppLovinSdk.getInstance(this).getSettings().setTestDeviceAdvertisingIds(Collections.singletonList("YOUR_TEST_DEVICE_ADVERTISING_ID"));
        AppLovinSdk.initializeSdk(this, configuration -> {
            if (interstitialAd != null)
                interstitialAd.loadAd();
        });

        // Set ads listener
        try {
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd maxAd) {

                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {

                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    // A new ad is loaded as soon as the last one is dismissed, so one is ready for
                    // the next ads dialog.
                    if (interstitialAd != null)
                        interstitialAd.loadAd();
                }

                @Override
                public void onAdClicked(MaxAd maxAd) {

                }

                @Override
                public void onAdLoadFailed(String s, MaxError maxError) {
                    // A failed load is retried after 5 seconds; if every retry fails, one retry
                    // follows another until onDestroy clears the handler.
                    loadInterstitialHandler.postDelayed(() -> interstitialAd.loadAd(), 5000);
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses how to update: an available update with priority 7 or more gets the full-screen
     * immediate flow when allowed, otherwise the flexible flow if allowed. When neither flow
     * starts, or the lookup fails, a review prompt may be shown instead.
     */
    private void checkForAppUpdateAvailability() {
        // Returns a task that provides the update info.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // The Play Core library uses OnSuccessListener.onSuccess() to provide an AppUpdateInfo object for checking the UpdateAvailability
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                try {
                    if (appUpdateInfo.updatePriority() >= 7 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, ActivityMain.this, 0);
                    } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        // During a flexible update the app keeps running, so the restart snackbar
                        // is shown on the UI thread once the download has finished.
                        InstallStateUpdatedListener listener = state -> {
                            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                runOnUiThread(this::showSnackbarForCompleteAppUpdate);
                            }
                        };
                        appUpdateManager.registerListener(listener);
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, ActivityMain.this, 0);
                    } else {
                        askForReview();
                    }
                } catch (IntentSender.SendIntentException e) {
                    askForReview();
                }
            } else {
                askForReview();
            }
        });

        appUpdateInfoTask.addOnFailureListener(e -> askForReview());
    }

    private void showSnackbarForCompleteAppUpdate() {
        // An indefinite snackbar stays until the user taps RESTART, which calls completeUpdate to
        // install the downloaded update.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.navController), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
        snackbar.show();
    }

    private void askForReview() {
        // Counts calls across app launches; the review flow is only asked for on nonzero multiples
        // of 6, for example the calls that read 6, 12 and 18.
        int count = this.sharedPreferences.getInt("user_sessions", 0);
        if ((count > 0) && (count % 6 == 0)) {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(ActivityMain.this, reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                        // The review flow has finished; nothing else to do here.
                    });
                }
            });
        }
        // Stores the next count kept below 3000, for example 2999 becomes 3000 % 3000 = 0, so the
        // next read is 0 and does not prompt.
        this.sharedPreferences.edit().putInt("user_sessions", ++count % 3000).apply();
    }

    private void configBilling() {
        // Product details are only queried after the billing service connects with an OK result.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    getProductDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is retried after 5 seconds with this same listener, so a later
                // OK result queries product details again.
                ActivityMain.this.initHandler.postDelayed(() -> ActivityMain.this.billingClient.startConnection(this), 5000);
            }
        });
    }

    private void getProductDetails() {
        QueryProductDetailsParams.Builder productDetailsQueryBuilder = QueryProductDetailsParams.newBuilder();
        // Both products are asked for in one query, but only the remove-ads details are kept; the
        // support product is only used when matching purchases.
        productDetailsQueryBuilder.setProductList(
                Arrays.asList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(this.removeAdsProductId)
                                .setProductType(BillingClient.ProductType.INAPP).build(),
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(this.supportProductId)
                                .setProductType(BillingClient.ProductType.INAPP).build()));

        QueryProductDetailsParams productDetailsQueryParams = productDetailsQueryBuilder.build();
        this.billingClient.queryProductDetailsAsync(productDetailsQueryParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                // Any product returned with the remove-ads id replaces removeAdsProductDetails,
                // which the drawer item and the ads dialog read later.
                for (ProductDetails productDetail : productDetailsList) {
                    if (productDetail.getProductId().equals(removeAdsProductId)) {
                        ActivityMain.this.removeAdsProductDetails = productDetail;
                    }
                }

                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                ActivityMain.this.billingClient.queryPurchasesAsync(params, (billingResult1, list) -> {
                    // An empty purchase list records that ads are not paid for and starts the
                    // consent check, which in turn leads to the update check.
                    if (list.size() == 0) {
                        handleUserPurchasedRemovalOfAdsOnUiThread(false);
                        checkForConsent();
                    } else {
                        for (Purchase purchase : list) {
                            try {
                                // A completed remove-ads purchase skips consent and goes straight
                                // to the update check; a remove-ads purchase in any other state
                                // goes through consent first.
                                if (purchase.getProducts().size() > 0 && purchase.getProducts().contains(ActivityMain.this.removeAdsProductId)) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        checkForAppUpdateAvailability();
                                    } else {
                                        checkForConsent();
                                    }
                                }
                                // Every purchase is still passed to handlePurchase, so
                                // acknowledging, consuming and the ads flag are kept up to date
                                // here as well.
                                handlePurchase(purchase);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts to the UI thread so it can be called from billing callbacks; once the activity is
     * finishing it does nothing.
     */
    private void handleUserPurchasedRemovalOfAdsOnUiThread(final boolean userPurchasedRemoval) {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(() -> {
            // The stored flag defaults to true when missing, so a first call with false finds a
            // difference and writes false, while a first call with true writes nothing.
            if (userPurchasedRemoval != ActivityMain.this.sharedPreferences.getBoolean(getString(R.string.paid_for_no_ads), true)) {
                // Update preference
                ActivityMain.this.sharedPreferences.edit().putBoolean(getString(R.string.paid_for_no_ads), userPurchasedRemoval).apply();
            }

            if (navigationView != null) {
                MenuItem removeAdsMenuItem = navigationView.getMenu().findItem(R.id.removeAds);
                if (removeAdsMenuItem != null) {
                    // Show the menu item only if user has not purchased removal of ads.
                    removeAdsMenuItem.setVisible(!userPurchasedRemoval);
                }
            }
        });
    }

    /**
     * Settles one purchase by its state and product: completed purchases are acknowledged if
     * needed, then either turn off ads or are consumed, while remove-ads purchases in any other
     * state switch ads back on.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The acknowledgement result goes to onAcknowledgePurchaseResponse on this
                // activity.
                this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }

            if (purchase.getProducts().contains(this.removeAdsProductId)) {
                handleUserPurchasedRemovalOfAdsOnUiThread(true);
            } else if (purchase.getProducts().contains(this.supportProductId)) {
                // Support purchases are consumed so they can be bought again.
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = (billingResult, purchaseToken) -> {

                };
                this.billingClient.consumeAsync(consumeParams, listener);
            }
        } else {
            // A remove-ads purchase that is not in the PURCHASED state does not count, so ads stay
            // on.
            if (purchase.getProducts().contains(this.removeAdsProductId)) {
                handleUserPurchasedRemovalOfAdsOnUiThread(false);
            }
        }
    }

    private void checkForConsent() {
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Consent already given starts the ad SDK with consent and moves on to updates; a form
        // that is available and required is loaded and shown; any other status or an update error
        // goes straight to the update check.
        consentInformation.requestConsentInfoUpdate(this, params, () -> {
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                handleObtainedConsent();
                checkForAppUpdateAvailability();
            } else if (consentInformation.isConsentFormAvailable() && consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                loadAndShowConsentForm();
            } else {
                checkForAppUpdateAvailability();
            }
        }, formError -> checkForAppUpdateAvailability());
    }

    private void handleObtainedConsent() {
        try {
            // After a 5-second delay the SDK is told the user consented and is started again, and
            // its callback loads a new interstitial.
            this.initHandler.postDelayed(() -> {
                try {
                    AppLovinPrivacySettings.setHasUserConsent(true, ActivityMain.this);
                    AppLovinSdk.initializeSdk(ActivityMain.this, configuration -> {
                        if (interstitialAd != null)
                            interstitialAd.loadAd();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAndShowConsentForm() {
        // The form is only shown if the activity is not finishing. Error code 3, whether from
        // loading or from showing, moves straight to the update check; any other error retries the
        // whole load after 5 seconds.
        UserMessagingPlatform.loadConsentForm(this, consentForm -> {
            if (isFinishing()) {
                return;
            }

            consentForm.show(ActivityMain.this, formError -> {
                if (formError == null) {
                    // Consent status is read again after the form closes, since the user's choice
                    // there decides whether the SDK gets consent.
                    if (UserMessagingPlatform.getConsentInformation(ActivityMain.this).getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                        handleObtainedConsent();
                    }

                    checkForAppUpdateAvailability();
                } else if (formError.getErrorCode() == 3) {
                    checkForAppUpdateAvailability();
                } else {
                    // Retry showing the form later
                    ActivityMain.this.initHandler.postDelayed(() -> {
                        if (!ActivityMain.this.isFinishing()) {
                            loadAndShowConsentForm();
                        }
                    }, 5000);
                }
            });
        }, formError -> {
            if (formError.getErrorCode() == 3) {
                checkForAppUpdateAvailability();
            } else {
                // Retry loading the form later
                ActivityMain.this.initHandler.postDelayed(() -> {
                    if (!ActivityMain.this.isFinishing()) {
                        loadAndShowConsentForm();
                    }
                }, 5000);
            }
        });
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
    }
}
