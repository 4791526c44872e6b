/*
 * Holds two firmware choices: whether to use the latest firmware, and a firmware file name. The
 * no-argument constructor fills them through setDefaults.
 */
package me.ack.yackme.ota.common;

public class Settings {
    private boolean useLatest;
    private String firmwareFilename;
    
    public Settings() {
        setDefaults();
    }
    
    /**
     * Values are stored as given, so a null file name stays null.
     */
    public Settings(boolean useLatest, String firmwareFilename) {
        this.useLatest = useLatest;
        this.firmwareFilename = firmwareFilename;
    }
    
    public boolean useLatest() {
        return useLatest;
    }
    
    public void setUseLatest(boolean useLatest) {
        this.useLatest = useLatest;
    }
    
    public String getFirmwareFilename() {
        return firmwareFilename;
    }
    
    public void setFirmwareFilename(String firmwareFilename) {
        this.firmwareFilename = firmwareFilename;
    }

    /**
     * Defaults to latest with an empty file name, so an unset name reads as empty rather than
     * null.
     */
    public void setDefaults() {
        useLatest = true;
        firmwareFilename = "";   
    }
}
