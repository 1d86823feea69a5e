/*
 * Outlines remote button rectangles over a remote layout as a debugging aid, and holds the key
 * names used in remote layout JSON. When Utils.FLAG_PROD is set the paint is fully transparent and
 * onDraw returns at once, so nothing is drawn; otherwise each rectangle is stroked in
 * semi-transparent red. In that mode init must be called before the view draws, since init creates
 * both the list that drawButtons walks and the off-screen bitmap that onDraw clears.
 */
package com.pelsalio.sharp_remote.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelsalio.sharp_remote.common.Utils;

import java.util.ArrayList;

public class RemoteLayoutView extends View {
    public static final int DEFAULT_COLOR = Color.TRANSPARENT;
    public static final int DEFAULT_BG_COLOR = Color.WHITE;

    // Parameter of tag
    public static final String FIELD_NAME_NAME = "name";
    public static final String FIELD_NAME_KEY_CODE = "keyCode";
    public static final String FIELD_NAME_HEX_CODE = "hexCode";
    public static final String FIELD_NAME_RECT_START_X = "rectStartX";
    public static final String FIELD_NAME_RECT_START_Y = "rectStartY";
    public static final String FIELD_NAME_RECT_END_X = "rectEndX";
    public static final String FIELD_NAME_RECT_END_Y = "rectEndY";
    public static final String FIELD_NAME_BTN_VAL = "val";
    public static final String FIELD_NAME_BTN_TYPE = "btnType";

    /**
     * Holds the same string as FIELD_NAME_HEX_CODE, so both constants name the same JSON field.
     */
    public static final String FIELD_NAME_BTN_HEX = "hexCode";
    public static final String FIELD_NAME_WIDTH_DP = "w";
    public static final String FIELD_NAME_HEIGHT_DP = "h";

    // Json title name
    public static final String JSON_CONNECTION_INSTRUCTIONS = "connectionInstructions";
    public static final String JSON_CONNECTION_INSTRUCTIONS_TITLE = "title";
    public static final String JSON_CONNECTION_INSTRUCTIONS_INFO = "info";

    public static final String JSON_MODEL_TITLE = "model";
    public static final String JSON_SHOW_MODEL_TITLE = "showModel";
    public static final String JSON_SCREEN_SIZE_TITLE = "screenSizeDP";// PX,DP

    public final static String JSON_IS_SMART_DEVICE= "isSmartDevice";
    public final static String JSON_SMART_DEVICE_TYPE = "smartDeviceType";

    public static final String JSON_BUTTONS_TITLE = "rButtons";
    public static final String JSON_RAW_NAME_TITLE = "rawFileName";
    public static final String JSON_HAS_IMAGE_TITLE = "hasImage";
    public static final String JSON_IMAGE_NAME_TITLE = "imageName";

    public static final String JSON_META_DATA_TITLE = "metaData";
    public static final String JSON_FREQ_TITLE = "freq";
    public static final String JSON_TRANSFORM_CODE_TITLE = "transformIrCode";
    public static final String JSON_CHANGE_TO_DP = "changeToDP";// boolean   PX,DP
    public static final String JSON_PATTERN_TYPE_INTERVAL_FLAG = "isPatternTypeIntervals";

    // Json title name for ac
    public static final String JSON_IS_AC = "isAC";

    public static final String JSON_AC_BUTTONS_TITLE = "btnData";

    public static final String RAW = "raw";
    // Btn
    public static final String AC_BTN_SWING = "AC_SWING";
    // value
    public static final String AC_BTN_VAL_SWING_ON = "swing_on";
    public static final String AC_BTN_VAL_SWING_OFF = "swing_off";

    public static final String AC_BTN_MODE = "AC_MODE";

    public static final String AC_BTN_POWER = "KEYCODE_POWER";

    // value
    public static final String AC_BTN_VAL_POWER_ON = "AC_POWER_ON";
    public static final String AC_BTN_VAL_POWER_OFF = "AC_POWER_OFF";

    public static final String AC_SUN_MODE = "H";
    public static final String AC_WIND_MODE = "W";
    public static final String AC_COLD_MODE = "C";
    public static final String AC_FAN = "F";

    public static final String AC_MIN_DEGREE = "AC_MIN_DEGREE";
    public static final String AC_MAX_DEGREE = "AC_MAX_DEGREE";
    public static final String AC_FAN_MAX_SPEED = "AC_FAN_MAX_SPEED";
    public static final String AC_BTN_FAN_SPEED = "AC_FAN_SPEED";
    public static final String AC_BTN_TEMP_UP = "AC_DEGREE_UP";
    public static final String AC_BTN_TEMP_DOWN = "AC_DEGREE_DOWN";
    public static final String AC_MODES = "AC_MODES";


    /**
     * init copies the list itself, so adding or removing items in the caller's list later has no
     * effect here. The Rect objects are still shared, so edits to one show on the next draw.
     */
    private ArrayList<Rect> remoteRectButtons;  // Main Rect drawing operation

    private int backgroundColor = DEFAULT_BG_COLOR;

    private Paint mPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;

    public RemoteLayoutView(Context context) {
        this(context, null);
    }

    public RemoteLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        // Transparent by default, and in production the alpha is also forced to 0.
        mPaint.setColor(DEFAULT_COLOR);

        // Debug builds outline each button in red with a 3-pixel stroke. setColor resets alpha to
        // opaque, so setAlpha(90) must come after it to leave about a third of full opacity.
        if (!Utils.FLAG_PROD) {
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3.0f);
            mPaint.setAlpha(90);
        } else mPaint.setAlpha(0);
    }

    public void init(int screenWidth, int screenHeight, ArrayList<Rect> rectList) {
        remoteRectButtons = new ArrayList<>(rectList);
        // Requests a redraw so the new rectangles show. The bitmap below is sized to the given
        // screen dimensions, both of which must be positive for createBitmap.
        invalidate();

        mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Utils.FLAG_PROD) { // draw nothing and return
            return;
        }

        // Save and restore keep any canvas state change from leaking into later drawing on the
        // same canvas.
        canvas.save();
        // Fills the off-screen bitmap with the background color, while the rectangles themselves
        // go to the view's canvas.
        mCanvas.drawColor(backgroundColor);
        drawButtons(canvas);
        canvas.restore();
    }

    private void drawButtons(Canvas canvas) {
        // Each rectangle is drawn in view coordinates with the one shared paint, so all share the
        // same color and stroke.
        for (Rect rect : remoteRectButtons)
            canvas.drawRect(rect, mPaint);
    }
}
