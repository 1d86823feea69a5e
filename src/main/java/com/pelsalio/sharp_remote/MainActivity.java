package com.pelsalio.sharp_remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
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
    private RemoteMetadata appRemote;
    private RemoteType remoteType;
    private RemoteType originalRemoteType;
    private IRemoteControl remoteControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedpref = getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        appRemotes = new RemoteProcessingService(this).processRemotes();
        if (!appRemotes.isEmpty()) {
            setAppRemote(appRemotes.get(0));
        }
        adService = new AdServiceFactory().getAdService(ServiceType.ADMOB, this);
        adService.start(isAdsFree());
        internalAdsService = new InternalAdsService(this, sharedpref);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = findViewById(R.id.toolbar_title);
        actionBarSwitch = findViewById(R.id.action_bar_switch);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
    }

    /**
     * Makes a remote definition the app's remote. A smart remote's type comes from its
     * smartDeviceType, any other is infrared; a control made for another type is dropped.
     */
    @Override
    public void setAppRemote(RemoteMetadata remote) {
        RemoteType type = remote.isSmartRemote() ? RemoteType.get(remote.getSmartDeviceType()) : RemoteType.IR;
        if (remoteControl != null && type != originalRemoteType) {
            if (remoteControl.isConnected()) {
                remoteControl.disconnect();
            }
            remoteControl = null;
        }
        appRemote = remote;
        originalRemoteType = type;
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
        return Utils.getAdsFreeDevice(sharedpref);
    }

    @Override
    public boolean isAC() {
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
