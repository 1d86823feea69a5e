/*
 * Loads remote-control layouts from JSON files in the app's raw resources and turns them into
 * model objects. processRemotes scans every raw resource whose field name starts with "rc" and
 * builds one RemoteMetadata per readable file. For a chosen remote, processButtons and
 * processACButtons look the file up by resource name and turn its button entries into RemoteButton
 * or RemoteACButton objects. Button rectangles are scaled from the file's design screen size to
 * the real screen. Failures are printed and swallowed, so a bad file or entry yields fewer items,
 * an empty collection or a null, never an exception.
 */
package com.pelsalio.sharp_remote.service;

import android.content.Context;
import android.content.res.Resources;

import com.pelsalio.irsupport.patterns.PatternType;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteACButton;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.model.RemoteMetadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteProcessingService {

    /**
     * Sentinel for "no frequency given". createRemoteButton replaces it with a frequency resolved
     * from the button's hex code, while AC buttons keep it unchanged.
     */
    public static final int NO_FREQUENCY = -1;
    private Context mContext;

    public RemoteProcessingService(Context context) {
        mContext = context;
    }

    /**
     * Each R.raw field is a static int resource id, so getInt(null) reads it without an instance.
     * The try/catch sits inside the loop, so a file with no "metaData" object or a wrongly typed
     * value is skipped and the scan goes on. A file that fails to parse comes back null from
     * fetchRemote and is skipped too. Result order follows getFields, which Java does not specify.
     */
    public ArrayList<RemoteMetadata> processRemotes() {
        ArrayList<RemoteMetadata> remoteMetadataArray = new ArrayList<>();
        Field[] fields = R.raw.class.getFields();
        for (int count = 0; count < fields.length; count++) {
            try {
                Field f = fields[count];

                if (f != null && f.getName().startsWith("rc")) {
                    JSONObject jsonObject = fetchRemote(f.getInt(null));
                    if(jsonObject != null) {
                        JSONObject metaData = jsonObject.getJSONObject("metaData");

                        // Every metaData key is optional. For example, a file with only "model"
                        // gets image and raw name "rc_01", an image, no model caption, a smart
                        // device of type "default", and isAC false.
                        String model =  metaData.has("model")
                                ?metaData.getString("model") : null;
                        String imageName = metaData.has("imageName")
                                ? metaData.getString("imageName") : "rc_01";
                        String rawFileName = metaData.has("rawFileName")
                                ? metaData.getString("rawFileName") : "rc_01";
                        boolean hasImage = metaData.has("hasImage")
                                ? metaData.getBoolean("hasImage") : true;
                        boolean showModel = metaData.has("showModel")
                                ? metaData.getBoolean("showModel") : false;
                        boolean isSmartDevice = metaData.has("isSmartDevice")
                                ? metaData.getBoolean("isSmartDevice") : true;
                        String smartDeviceType = metaData.has("smartDeviceType")
                                ? metaData.getString("smartDeviceType") : "default";
                        boolean isAC = metaData.has("isAC")
                                ? metaData.getBoolean("isAC") : false;

                        RemoteMetadata remoteMetadata = new RemoteMetadata(
                                model, imageName, rawFileName, hasImage,
                                showModel, isSmartDevice, smartDeviceType, isAC);

                        // Title and info are each set only when present, so absent ones keep
                        // RemoteMetadata's own values.
                        if (jsonObject.has("connectionInstructions")) {
                            setInstructionsOnRemote(jsonObject, remoteMetadata);
                        }
                        remoteMetadataArray.add(remoteMetadata);
                    }
                }
            } catch (IllegalAccessException | JSONException e) {
                e.printStackTrace();
            }
        }
        return remoteMetadataArray;
    }

    private void setInstructionsOnRemote(JSONObject jsonObject, RemoteMetadata remoteMetadata) throws JSONException {
        JSONObject instructions = jsonObject.getJSONObject("connectionInstructions");
        if(instructions.has("info")) {
            remoteMetadata.setInstructionsInfo(instructions.getString("info"));
        }
        if(instructions.has("title")) {
            remoteMetadata.setInstructionsTitle(instructions.getString("title"));
        }
    }

    /**
     * Reads the whole raw resource as UTF-8 in 1024-char chunks and parses it as one JSON object.
     * An IOException mid-read passes the text read so far to the parser. A parse failure returns
     * null, which processRemotes treats as "skip this resource".
     */
    private JSONObject fetchRemote(int jsonResourceToFetch) {
        InputStream inputStream = mContext.getResources().openRawResource(jsonResourceToFetch);

        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try
        {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally
        {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(writer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return  null;
        }

        return jsonObject;
    }

    /**
     * Returns screenSizeDP.changeToDP, defaulting to true, using the same rule that
     * createRemoteButtonsArray applies when scaling. A file without screenSizeDP also yields true,
     * because the JSONException is caught and the default kept.
     */
    public boolean fetchConvertToDpBoolean(String jsonResourceName) {
        JSONObject jsonObject = fetchRemoteJsonData(jsonResourceName);
        boolean changeToDP = true;
        try {
            JSONObject originalDimensions = jsonObject.getJSONObject("screenSizeDP");
            if(originalDimensions.has("changeToDP")) {
                changeToDP = originalDimensions.getBoolean("changeToDP");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return changeToDP;
    }

    public ArrayList<RemoteButton> processButtons(String resourceName, int actualScreenWidth, int actualScreenHeight) {
        JSONObject jsonObject = fetchRemoteJsonData(resourceName);
        return createRemoteButtonsArray(actualScreenWidth, actualScreenHeight, jsonObject);
    }

    /**
     * Maps button name to RemoteACButton from the "btnData" array. A later entry with the same
     * name overwrites an earlier one, and nameless entries share the key "". The code comes from
     * "val", else "hexCode", else "". A missing file or missing btnData gives an empty map, and a
     * malformed entry ends the loop but keeps the buttons already added.
     */
    public HashMap<String, RemoteACButton> processACButtons(String resourceName) {
        HashMap<String, RemoteACButton> acButtons = new HashMap<>();
        JSONObject jsonObject = fetchRemoteJsonData(resourceName);

        if (jsonObject == null) {
            return acButtons;
        }

        try {
            JSONArray jsonButtonArray = jsonObject.getJSONArray("btnData");
            for (int i = 0; i < jsonButtonArray.length(); i++) {
                JSONObject button = jsonButtonArray.getJSONObject(i);
                String name = button.has("name") ? button.getString("name") : "";
                String btnType = button.has("btnType") ? button.getString("btnType") : "";
                String val;
                if (button.has("val")) {
                    val = button.getString("val");
                } else if (button.has("hexCode")) {
                    val = button.getString("hexCode");
                } else {
                    val = "";
                }
                int customFreq = NO_FREQUENCY;
                if (button.has("freq")) {
                    customFreq = button.getInt("freq");
                }
                // If the constructor throws, the name is still put into the map with a null value.
                RemoteACButton acButton = null;
                try {
                    acButton = new RemoteACButton(name, btnType, val, customFreq);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                acButtons.put(name, acButton);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return acButtons;
    }

    /**
     * Factors for each axis are computed once from the design size (w, h) in screenSizeDP. With
     * changeToDP the actual size is first converted to dp, and each coordinate is later scaled and
     * converted back to px. Any missing required key (screenSizeDP, metaData, rButtons, a
     * rectangle field, a button name) throws JSONException, which ends the loop and returns the
     * buttons built so far.
     */
    private ArrayList<RemoteButton> createRemoteButtonsArray(int actualScreenWidth, int actualScreenHeight, JSONObject jsonObject) {
        ArrayList<RemoteButton> buttonArray = new ArrayList<>();

        if (jsonObject == null) {
            return buttonArray;
        }

        try {
            JSONObject originalDimensions = jsonObject.getJSONObject("screenSizeDP");
            boolean changeToDP = true;
            if(originalDimensions.has("changeToDP")) {
                changeToDP = originalDimensions.getBoolean("changeToDP");
            }
            float originalScreenWidthFactor = calcScreenFactor(actualScreenWidth,
                    originalDimensions.getInt("w"), changeToDP);
            float originalScreenHeightFactor = calcScreenFactor(actualScreenHeight,
                    originalDimensions.getInt("h"), changeToDP);
            JSONObject metaData = jsonObject.getJSONObject("metaData");
            int defaultFreq = metaData.has("freq")
                    ? metaData.getInt("freq") : NO_FREQUENCY;
            boolean shouldTransformIrCode = metaData.has("transformIrCode")
                    ? metaData.getBoolean("transformIrCode") : true;
            boolean isPatternTypeIntervals = metaData.has("isPatternTypeIntervals")
                    ? metaData.getBoolean("isPatternTypeIntervals") : false;

            JSONArray rButtons = jsonObject.getJSONArray("rButtons");
            for (int i = 0; i < rButtons.length(); i++) {
                // A button without a frequency of its own takes the remote's, else the one that
                // its code gives
                int freq = defaultFreq;
                JSONObject jsonButton = rButtons.getJSONObject(i);
                int rectStartX = calcDrawPoint(jsonButton, "rectStartX", originalScreenWidthFactor, changeToDP);
                int rectStartY = calcDrawPoint(jsonButton, "rectStartY", originalScreenHeightFactor, changeToDP);
                int rectEndX = calcDrawPoint(jsonButton, "rectEndX", originalScreenWidthFactor, changeToDP);
                int rectEndY = calcDrawPoint(jsonButton, "rectEndY", originalScreenHeightFactor, changeToDP);

                // An unreadable "freq" resets to NO_FREQUENCY rather than the remote default, so
                // createRemoteButton then resolves the frequency from the hex code.
                if (jsonButton.has("freq")) {
                    try {
                        freq = jsonButton.getInt("freq");
                    } catch (Exception e) {
                        freq = NO_FREQUENCY;
                    }
                }

                RemoteButton button = createRemoteButton(
                        jsonButton, rectStartX, rectStartY, rectEndX, rectEndY, freq,
                        shouldTransformIrCode, isPatternTypeIntervals);
                buttonArray.add(button);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return buttonArray;
    }

    /**
     * Ratio of actual size to design size for one axis, measured in dp when changeToDP is set,
     * otherwise in raw pixels.
     */
    private float calcScreenFactor(int actualScreenMeasurement, int originalScreenMeasurement, Boolean changeToDP) {
        return (changeToDP ? Utils.convertPxToDp(mContext,
                actualScreenMeasurement) : actualScreenMeasurement) / originalScreenMeasurement;
    }

    /**
     * Only a non-empty "hexCode" makes an IR button with a frequency, a pulse pattern and a
     * pattern type; otherwise the button carries just its name and rectangle. A non-empty keyCode
     * is set on either kind, so a button may have an IR code, a key code, both or neither.
     */
    private RemoteButton createRemoteButton(JSONObject jsonButton, int rectStartX,
                                            int rectStartY, int rectEndX, int rectEndY, int freq,
                                            boolean shouldTransformIrCode, boolean isPatternTypeIntervals)
                                            throws JSONException {
        RemoteButton button;
        if (jsonButton.has("hexCode") && !jsonButton.getString("hexCode").isEmpty()) {
            String hexCode = jsonButton.getString("hexCode");
            if (freq == NO_FREQUENCY) {
                freq = Utils.resolveFrequency(hexCode);
            }
            int[] irPulsePattern = getIrCode(shouldTransformIrCode, hexCode);
            PatternType patternType = getPatternType(isPatternTypeIntervals, shouldTransformIrCode);
            button = new RemoteButton(jsonButton.getString("name"), rectStartX, rectStartY,
                    rectEndX, rectEndY, freq, irPulsePattern, patternType);
        } else {
            button = new RemoteButton(jsonButton.getString("name"), rectStartX, rectStartY,
                    rectEndX, rectEndY);
        }
        if (jsonButton.has("keyCode") && !jsonButton.getString("keyCode").isEmpty()) {
            button.setKeyCode(jsonButton.getString("keyCode"));
        }
        return button;
    }

    /**
     * For example, transformIrCode false with isPatternTypeIntervals true gives Intervals, while
     * transformIrCode true gives Cycles whatever the flag says.
     */
    private PatternType getPatternType(boolean isPatternTypeIntervals, boolean shouldTransformIrCode) {
        return !shouldTransformIrCode && isPatternTypeIntervals ?
                PatternType.Intervals : PatternType.Cycles;
    }

    /**
     * transformIrCode, true by default, selects Pronto hex conversion; otherwise the code string
     * is parsed directly into an array.
     */
    private int[] getIrCode(boolean shouldTransformIrCode, String hexCode) {
        return shouldTransformIrCode
                ? Utils.prontoHex2Raw(hexCode)
                : Utils.processIrCodeToArray(hexCode);
    }

    /**
     * The cast truncates toward zero. For example, without changeToDP, rectStartX 101 with factor
     * 1.5 gives 151.5, stored as 151.
     */
    private int calcDrawPoint(JSONObject jsonButton, String fieldToPick, float screenPercent, Boolean changeToDP) throws JSONException {
        return (int) (changeToDP ? Utils.convertDpToPx(mContext, jsonButton.getInt(fieldToPick) * screenPercent) :
                (jsonButton.getInt(fieldToPick) * screenPercent));
    }

    /**
     * A null result, returned when the text is not a JSON object, becomes an empty result in
     * processButtons and processACButtons.
     */
    private JSONObject fetchRemoteJsonData(String jsonResourceName) {
        String rawJson = fetchRemoteStringData(jsonResourceName);
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(rawJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }

    /**
     * A null or empty name falls back to "rc_01". The name is resolved at run time to a raw
     * resource id in this package, and a read error returns whatever text was read before it.
     */
    private String fetchRemoteStringData(String jsonResourceName) {
        Resources res = mContext.getResources();
        if (jsonResourceName == null || "".equals(jsonResourceName)) {
            jsonResourceName = "rc_01";
        }
        InputStream inputStream = res.openRawResource(res.getIdentifier(jsonResourceName, "raw", mContext.getPackageName()));

        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try
        {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally
        {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }
}
