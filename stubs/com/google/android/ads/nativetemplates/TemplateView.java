// Stand-in for the Google Mobile Ads native templates' TemplateView: setNativeAd shows a plain
// placeholder, the word "Ad" on a solid background (the style's call-to-action colour if set).
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {

    private static final int DEFAULT_BACKGROUND = Color.rgb(0x42, 0x42, 0x42);

    private NativeTemplateStyle styles;

    public TemplateView(Context context) {
        super(context);
    }

    /**
     * The attributes go only to FrameLayout, so no template type is read and no layout is
     * inflated, unlike the library's TemplateView.
     */
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
    }

    /**
     * Replaces the content with the placeholder; a null ad leaves the view empty.
     */
    public void setNativeAd(NativeAd nativeAd) {
        removeAllViews();
        if (nativeAd == null) {
            return;
        }
        int background = DEFAULT_BACKGROUND;
        if (styles != null && styles.getCallToActionBackgroundColor() != null) {
            background = styles.getCallToActionBackgroundColor().getColor();
        }
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics()));
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        placeholder.setTextColor(readableOn(background));
        placeholder.setBackgroundColor(background);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(padding, padding, padding, padding);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static int readableOn(int background) {
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }
}
