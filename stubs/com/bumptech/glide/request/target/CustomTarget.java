// Stand-in for Glide's CustomTarget: receives the loaded resource or the failure.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

public abstract class CustomTarget<T> {

    public abstract void onResourceReady(T resource, Transition<? super T> transition);

    public abstract void onLoadCleared(Drawable placeholder);

    /**
     * Called when the image could not be loaded or decoded. Does nothing by default.
     */
    public void onLoadFailed(Drawable errorDrawable) {
    }
}
