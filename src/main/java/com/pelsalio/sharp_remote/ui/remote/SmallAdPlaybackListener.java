/*
 * Shows the small ad container once an ExoPlayer player reports that it is ready to play, holding
 * the fragment and container it was given.
 */
package com.pelsalio.sharp_remote.ui.remote;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.Player;

class SmallAdPlaybackListener implements Player.EventListener {
    final RemoteFragment remoteFragment;
    final RelativeLayout smallAdContainer;
    SmallAdPlaybackListener(RemoteFragment remoteFragment, RelativeLayout smallAdContainer){
        this.remoteFragment = remoteFragment;
        this.smallAdContainer = smallAdContainer;
    }
    @Override
    public void onPlaybackStateChanged(int state) {
        // Other playback states leave the container's visibility unchanged.
        if (Player.STATE_READY == state) {
            smallAdContainer.setVisibility(View.VISIBLE);
        }
    }
}
