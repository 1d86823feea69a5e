/*
 * Builds the app shell in onCreate. It loads the remote definitions, makes the first one the app
 * remote, starts the ad services, then wires the toolbar, the drawer and navigation. Screens reach
 * all of this through the Orchestrator methods, which mostly return fields set here. The remote
 * type and control live only as fields, so setAppRemote is where a control is dropped when the
 * chosen remote's kind changes. Ad players follow onStart and onStop.
 */
package com.pelsalio.sharp_remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteMetadata;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.service.RemoteProcessingService;
import com.pelsalio.sharp_remote.service.ads.AdService;
import com.pelsalio.sharp_remote.service.ads.AdServiceFactory;
import com.pelsalio.sharp_remote.service.ads.ServiceType;
import com.pelsalio.sharp_remote.service.custom.ads.InternalAdsService;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

/**
 * The app's only activity: hosts the navigation graph under a toolbar that holds the title and
 * the discovery switch, and keeps the chosen remote, its control and the ad services.
 */
public class MainActivity extends AppCompatActivity implements Orchestrator {

    private NavController navController;
    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences sharedpref;
    private AdService adService;
    private InternalAdsService internalAdsService;
    private Switch actionBarSwitch;
    private View toolbarTitle;
    private List<RemoteMetadata> appRemotes;
    /**
     * Null when no remote definitions were loaded; the getters that read it then return null or
     * false.
     */
    private RemoteMetadata appRemote;
    private RemoteType remoteType;
    /**
     * The type of appRemote as set by setAppRemote. remoteType can later differ from it through
     * setRemoteType, but the check that drops a control compares against this field.
     */
    private RemoteType originalRemoteType;
    private IRemoteControl remoteControl;
    /**
     * Counts destination changes and is passed to the interstitial logic on each navigation.
     */
    private int navNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedpref = getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        appRemotes = new RemoteProcessingService(this).processRemotes();
        // With no definitions, setAppRemote is skipped, so appRemote, remoteType and
        // originalRemoteType all stay null.
        if (!appRemotes.isEmpty()) {
            setAppRemote(appRemotes.get(0));
        }
        // Started before any interstitial or native ad is requested later in this method.
        adService = new AdServiceFactory().getAdService(ServiceType.ADMOB, this);
        adService.start(isAdsFree());
        internalAdsService = new InternalAdsService(this, sharedpref);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The default title is hidden; the toolbar_title view handed out by getToolbarTitle takes
        // its place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = findViewById(R.id.toolbar_title);
        actionBarSwitch = findViewById(R.id.action_bar_switch);
        // navController must be set here, before the drawer and destination listeners below use
        // it.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();

        // The drawer: its entries open the top-level screens, its foot holds the native ad.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open_menu, R.string.close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toggle icon match the drawer's current open or closed state.
        toggle.syncState();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Runs on every opening, so the native ad is requested again each time, with
                // isAdsFree read at that moment.
                adService.showNativeAd(findViewById(R.id.native_ad_container), isAdsFree(), findViewById(R.id.native_ad_template));
            }
        });
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                drawer.closeDrawers();
                // Menu item ids double as destination ids. Single-top keeps a tapped screen from
                // stacking on itself. Popping to nav_home, which is kept rather than removed,
                // means Back from any top-level screen lands on home.
                navController.navigate(item.getItemId(), null, new NavOptions.Builder()
                        .setLaunchSingleTop(true).setPopUpTo(R.id.nav_home, false).build());
                return true;
            }
        });

        // Every navigation may show an interstitial, more likely on the way to the remote.
        adService.createInterstitialAd(adService.getRemoteActivityInterstitial(), isAdsFree());
        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, @Nullable Bundle arguments) {
                // Grows with every destination change and is never reset while the activity lives.
                navNum++;
                // For example, a move to nav_remote uses HIGH_CHANCE_FOR_INTERSTITIAL_AD, and a
                // move to any other destination uses the normal value.
                int chance = destination.getId() == R.id.nav_remote
                        ? Utils.HIGH_CHANCE_FOR_INTERSTITIAL_AD : Utils.NORMAL_CHANCE_FOR_INTERSTITIAL_AD;
                adService.loadAndShowInterstitial(chance, navNum, isAdsFree(), MainActivity.this);
            }
        });

        // The games list is refreshed once stale; either way its image popup shows once loaded.
        if (!isAdsFree()) {
            if (internalAdsService.isUpdated(sharedpref)) {
                internalAdsService.showBigImagePopup(true);
            } else {
                internalAdsService.update(sharedpref);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Players are created in onStart and released in onStop, so none are held while the
        // activity is not visible.
        internalAdsService.initializePlayers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        internalAdsService.releasePlayers();
    }

    /**
     * Makes a remote definition the app's remote. A smart remote's type comes from its
     * smartDeviceType, any other is infrared; a control made for another type is dropped.
     */
    @Override
    public void setAppRemote(RemoteMetadata remote) {
        // For example, a smart remote with smartDeviceType "lg" gives LG, an unknown word gives
        // DEFAULT, and any non-smart remote gives IR.
        RemoteType type = remote.isSmartRemote() ? RemoteType.get(remote.getSmartDeviceType()) : RemoteType.IR;
        // A control is kept when the new remote has the same type as the last one. Otherwise it is
        // disconnected if connected and dropped, so getRemoteControl returns null until a new one
        // is set. On the first call remoteControl is null, so nothing is dropped.
        if (remoteControl != null && type != originalRemoteType) {
            if (remoteControl.isConnected()) {
                remoteControl.disconnect();
            }
            remoteControl = null;
        }
        appRemote = remote;
        originalRemoteType = type;
        // Both types are set together, which discards any override made earlier through
        // setRemoteType.
        remoteType = type;
    }

    @Override
    public NavController getNavigation() {
        return navController;
    }

    @Override
    public FirebaseAnalytics getFirebaseAnalyticsInstance() {
        return firebaseAnalytics;
    }

    @Override
    public void setRemoteType(String remoteType) {
        // Unknown strings become DEFAULT through RemoteType.get, and originalRemoteType is left
        // untouched.
        this.remoteType = RemoteType.get(remoteType);
    }

    @Override
    public RemoteType getRemoteType() {
        return remoteType;
    }

    @Override
    public RemoteType getOriginalRemoteType() {
        return originalRemoteType;
    }

    @Override
    public void setRemoteControl(IRemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    @Override
    public IRemoteControl getRemoteControl() {
        return remoteControl;
    }

    @Override
    public InternalAdsService getInternalAdsService() {
        return internalAdsService;
    }

    @Override
    public AdService getAdService() {
        return adService;
    }

    @Override
    public boolean isAdsFree() {
        // Read from preferences on every call, so a change takes effect without restarting the
        // activity.
        return Utils.getAdsFreeDevice(sharedpref);
    }

    @Override
    public boolean isAC() {
        // False while no remote is chosen.
        return appRemote != null && appRemote.isAC();
    }

    @Override
    public Switch getActionBarSwitch() {
        return actionBarSwitch;
    }

    @Override
    public View getToolbarTitle() {
        return toolbarTitle;
    }

    @Override
    public String getRemoteRawFilePath() {
        return appRemote != null ? appRemote.getRawFileName() : null;
    }

    @Override
    public String getRemoteImageFileName() {
        return appRemote != null ? appRemote.getImageName() : null;
    }

    @Override
    public List<RemoteMetadata> getAppRemotes() {
        return appRemotes;
    }
}
