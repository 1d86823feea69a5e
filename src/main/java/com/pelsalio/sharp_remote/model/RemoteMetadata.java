/*
 * Holds descriptive data for one remote: its model, an image name and raw file name, whether a
 * picture exists and whether the model is shown, and whether it is a smart remote of some device
 * type or an AC remote. It is a plain holder with no logic of its own, filled mostly by the
 * constructor and adjusted through setters.
 */
package com.pelsalio.sharp_remote.model;

public class RemoteMetadata {

    private String model;
    private String imageName;
    private String rawFileName;
    private boolean showModel;
    /**
     * Has no setter; only the constructor assigns it.
     */
    private boolean hasImage;
    private boolean isSmartRemote;
    /**
     * Kept as free text; nothing here ties it to isSmartRemote, so it can be set while that flag
     * is false.
     */
    private String smartDeviceType;
    private boolean isAC;
    /**
     * Instruction text and title are not constructor arguments and stay null until their setters
     * run.
     */
    private String instructionsInfo;
    private String instructionsTitle;

    /**
     * Takes hasImage before showModel, the reverse of the field order, so swapping those two
     * arguments silently swaps the flags.
     */
    public RemoteMetadata(String model, String imageName, String rawFileName, boolean hasImage, boolean showModel, boolean isSmartRemote, String smartDeviceType, boolean isAC) {
        this.model = model;
        this.imageName = imageName;
        this.rawFileName = rawFileName;
        this.hasImage = hasImage;
        this.showModel = showModel;
        this.isSmartRemote = isSmartRemote;
        this.smartDeviceType = smartDeviceType;
        this.isAC = isAC;
    }

    public String getInstructionsInfo() {
        return instructionsInfo;
    }

    public void setInstructionsInfo(String instructionsInfo) {
        this.instructionsInfo = instructionsInfo;
    }

    public String getInstructionsTitle() {
        return instructionsTitle;
    }

    public void setInstructionsTitle(String instructionsTitle) {
        this.instructionsTitle = instructionsTitle;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getRawFileName() {
        return rawFileName;
    }

    public void setRawFileName(String rawFileName) {
        this.rawFileName = rawFileName;
    }

    public boolean isShowModel() {
        return showModel;
    }

    public void setShowModel(boolean showModel) {
        this.showModel = showModel;
    }

    public boolean isSmartRemote() {
        return this.isSmartRemote;
    }

    public void setSmartRemote(boolean smartRemote) {
        this.isSmartRemote = smartRemote;
    }

    public String getSmartDeviceType() {
        return smartDeviceType;
    }

    public void setSmartDeviceType(String smartDeviceType) {
        this.smartDeviceType = smartDeviceType;
    }

    public boolean isAC() {
        return this.isAC;
    }

    public void setAC(boolean AC) {
        this.isAC = AC;
    }
}
