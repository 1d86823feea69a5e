// Stand-in for Google Mobile Ads' banner AdView: after loadAd it draws a plain placeholder (a grey
// rectangle with the word "Ad"); before that it is empty. Nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View here, where the library's AdView is a ViewGroup.
 */
public class AdView extends View {

    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.rgb(0x42, 0x42, 0x42));
        backgroundPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * No ad size or ad unit id is set or checked here, while the library's AdView throws
     * IllegalStateException when either is unset at loadAd.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
        requestLayout();
        invalidate();
    }

    /**
     * Wants a 320x50dp banner once loaded and no space before.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = loaded ? Math.round(BANNER_WIDTH_DP * density) : 0;
        int height = loaded ? Math.round(BANNER_HEIGHT_DP * density) : 0;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        textPaint.setTextSize(getHeight() * 0.5f);
        float baseline = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, baseline, textPaint);
    }
}
