// Stand-in for Glide's entry point: hands out a RequestManager bound to a Context or Fragment.
package com.bumptech.glide;

import android.content.Context;

import androidx.fragment.app.Fragment;

public final class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    /**
     * The fragment must be attached, since its context is used for assets and resources.
     */
    public static RequestManager with(Fragment fragment) {
        return new RequestManager(fragment.requireContext());
    }
}
