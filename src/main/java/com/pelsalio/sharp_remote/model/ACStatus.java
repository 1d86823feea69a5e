/*
 * Tracks a controllable unit's settings in memory and turns them into a lookup key. Power and
 * swing are on/off toggles, temperature moves by a signed step clamped to the min–max range, fan
 * speed cycles from 1 up to the maximum, and mode cycles through names parsed from one string.
 * Callers change state through the update methods, then call buildACButtonKey to get the string
 * naming the command to send.
 */
package com.pelsalio.sharp_remote.model;

import java.util.Arrays;

public class ACStatus {

    private boolean isPowerOn = false;
    private boolean isSwingOn = false;
    private int maxDegree;
    private int minDegree;
    private int currentDegree;
    private int maxFanSpeed;
    private int currentFanSpeed;

    private String[] modes;
    private int currentModeIndex;

    public ACStatus(int maxDegree, int minDegree, int maxFanSpeed,String codesAsString) {
        this.maxDegree = maxDegree;
        this.minDegree = minDegree;
        this.maxFanSpeed = maxFanSpeed;
        // Splits on a comma followed by exactly one space, so "COOL, HEAT" gives two modes while
        // "COOL,HEAT" stays a single mode.
        modes = codesAsString.split(", ");
        // Starts midway using integer division, e.g. min 17 and max 30 give 47 / 2 = 23.
        currentDegree = (this.minDegree + this.maxDegree) / 2;
        currentFanSpeed = 1;
        currentModeIndex = 0;
    }

    /**
     * The key is the mode, then the degree only when isFromUI is true, then 'F' and the fan speed:
     * mode COOL, degree 24 and fan 2 give COOL24F2, or COOLF2 otherwise.
     */
    public String buildACButtonKey(boolean isFromUI){
        if (isFromUI) {
            return modes[currentModeIndex] + currentDegree + 'F' + currentFanSpeed ;
        }
        else {
            return modes[currentModeIndex] + 'F' + currentFanSpeed ;
        }
    }

    public void updatePower(){
        isPowerOn = !isPowerOn;
    }

    public void updateSwing(){
        isSwingOn = !isSwingOn;
    }

    public void updateFan(){

        // Wraps past the maximum back to 1, so with a maximum of 3 the speeds go 1, 2, 3, 1.
        currentFanSpeed++;
        if (currentFanSpeed > maxFanSpeed) {
            currentFanSpeed = 1;
        }
        else if(currentFanSpeed < 1){
            currentFanSpeed = 1;
        }
    }

    public void updateDegree(int degree){

        // The argument is a signed change and the sum is clamped, so 29 plus 2 with a maximum of
        // 30 stays at 30.
        currentDegree += degree;
        if(currentDegree > maxDegree){
            currentDegree = maxDegree;
        }
        else if(currentDegree < minDegree){
            currentDegree = minDegree;
        }

    }

    public void updateMode(){
        currentModeIndex++;
        if(currentModeIndex >= modes.length){
            currentModeIndex = 0;
        }

    }

    public boolean isSwingOn() {
        return isSwingOn;
    }

    public boolean isPowerOn() {
        return isPowerOn;
    }

    public int getMaxDegree() {
        return maxDegree;
    }

    public int getMinDegree() {
        return minDegree;
    }

    public int getCurrentDegree() {
        return currentDegree;
    }

    public int getMaxFanSpeed() {
        return maxFanSpeed;
    }

    public int getCurrentFanSpeed() {
        return currentFanSpeed;
    }

    public String getCurrentMode(){
        return modes[currentModeIndex];
    }

    @Override
    public String toString() {
        return "ACStatus{" +
                "isPowerOn=" + isPowerOn +
                ", isSwingOn=" + isSwingOn +
                ", maxDegree=" + maxDegree +
                ", minDegree=" + minDegree +
                ", currentDegree=" + currentDegree +
                ", maxFanSpeed=" + maxFanSpeed +
                ", currentFanSpeed=" + currentFanSpeed +
                ", modes=" + Arrays.toString(modes) +
                ", currentModeIndex=" + currentModeIndex +
                '}';
    }
}
