/*
 * Describes one remote button in one of three shapes: a named screen rectangle with IR frequency,
 * timing array and pattern type; a named rectangle alone; or just a key code. Whatever a
 * constructor does not set stays null or 0, and the IR fields and key code can be filled later
 * through setters.
 */
package com.pelsalio.sharp_remote.model;

import android.graphics.Rect;

import com.pelsalio.irsupport.patterns.PatternType;

public class RemoteButton {

    private Rect rect;
    private int frequency;
    private int[] irCode;
    private String keyCode;
    private PatternType patternType;
    private String name;
    private int rectStartX;
    private int rectEndX;
    private int rectStartY;
    private int rectEndY;

    public RemoteButton(String name, int rectStartX, int rectStartY, int rectEndX, int rectEndY, int frequency, int[] irCode, PatternType patternType) {
        this.frequency = frequency;
        this.irCode = irCode;
        this.patternType = patternType;
        this.rectStartX = rectStartX;
        this.rectEndX = rectEndX;
        this.rectStartY = rectStartY;
        this.rectEndY = rectEndY;
        // Coordinates go to Rect as left, top, right, bottom, so start is the top-left corner and
        // end the bottom-right.
        this.rect = new Rect(rectStartX, rectStartY, rectEndX, rectEndY);
        this.name = name;
    }

    public RemoteButton(String name, int rectStartX, int rectStartY, int rectEndX, int rectEndY) {
        this.rectStartX = rectStartX;
        this.rectEndX = rectEndX;
        this.rectStartY = rectStartY;
        this.rectEndY = rectEndY;
        this.rect = new Rect(rectStartX, rectStartY, rectEndX, rectEndY);
        this.name = name;
    }

    /**
     * Leaves rect and name null, so getRect and getName return null for key-code buttons.
     */
    public RemoteButton(String keyCode) {
        this.keyCode = keyCode;
    }

    public Rect getRect() {
        return rect;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this button's code.
     */
    public int[] getIrCode() {
        return irCode;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(String keyCode) {
        this.keyCode = keyCode;
    }

    public PatternType getPatternType() {
        return patternType;
    }

    public String getName() {
        return name;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setPatternType(PatternType patternType) {
        this.patternType = patternType;
    }

    public void setIrCode(int[] irCode) {
        this.irCode = irCode;
    }

    @Override
    public String toString() {
        // Emits JSON-like text holding only the name and the four coordinates; frequency, IR code,
        // pattern and key code are left out.
        return "{"
            + "\"name\": \"" + name + '"'
            + ", \"rectStartX\":" + rectStartX
            + ", \"rectEndX\":" + rectEndX
            + ", \"rectStartY\":" + rectStartY
            + ", \"rectEndY\":" + rectEndY
            + '}';
    }
}
