// Stand-in for the Google Mobile Ads native templates' NativeTemplateStyle: holds the
// call-to-action background colour.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Keeps only the call-to-action background colour, while the library's style builder also takes
 * fonts, text colours and other backgrounds.
 */
public class NativeTemplateStyle {

    private final ColorDrawable callToActionBackgroundColor;

    private NativeTemplateStyle(ColorDrawable callToActionBackgroundColor) {
        this.callToActionBackgroundColor = callToActionBackgroundColor;
    }

    ColorDrawable getCallToActionBackgroundColor() {
        return callToActionBackgroundColor;
    }

    public static class Builder {

        private ColorDrawable callToActionBackgroundColor;

        public Builder withCallToActionBackgroundColor(ColorDrawable color) {
            this.callToActionBackgroundColor = color;
            return this;
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle(callToActionBackgroundColor);
        }
    }
}
