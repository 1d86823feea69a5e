/*
 * Lets screens reach shared state without depending on MainActivity, which implements it. State
 * set through it, such as the remote control or the remote type, is seen by every later screen.
 */
package com.pelsalio.sharp_remote;

import android.view.View;
import android.widget.Switch;

import androidx.navigation.NavController;

import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.model.RemoteMetadata;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.service.ads.AdService;
import com.pelsalio.sharp_remote.service.custom.ads.InternalAdsService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

/**
 * What the host activity shares with its screens: navigation, the chosen remote and its control,
 * the ad services and the action bar's views. Every fragment casts its context to it.
 */
public interface Orchestrator {

    NavController getNavigation();

    FirebaseAnalytics getFirebaseAnalyticsInstance();

    /**
     * Takes a RemoteType value, e.g. RemoteType.IR.getValue().
     */
    void setRemoteType(String remoteType);

    /**
     * Starts as the chosen remote's type. setRemoteType can change it without affecting
     * getOriginalRemoteType.
     */
    RemoteType getRemoteType();

    /**
     * The type of the chosen remote definition; null while there is none.
     */
    RemoteType getOriginalRemoteType();

    void setRemoteControl(IRemoteControl remoteControl);

    /**
     * Null while no control has been set.
     */
    IRemoteControl getRemoteControl();

    InternalAdsService getInternalAdsService();

    AdService getAdService();

    /**
     * MainActivity reads this from preferences on each call, so it follows changes at once.
     */
    boolean isAdsFree();

    /**
     * False while no remote is chosen.
     */
    boolean isAC();

    Switch getActionBarSwitch();

    View getToolbarTitle();

    /**
     * Null while no remote is chosen.
     */
    String getRemoteRawFilePath();

    /**
     * Null while no remote is chosen.
     */
    String getRemoteImageFileName();

    List<RemoteMetadata> getAppRemotes();

    /**
     * Makes one of getAppRemotes() the app's remote: its type, files and AC flag.
     */
    void setAppRemote(RemoteMetadata remote);
}
