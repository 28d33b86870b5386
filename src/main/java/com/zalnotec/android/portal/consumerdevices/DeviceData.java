/*
 * A request model sent when registering a device, holding a type, display name, platform and a
 * list of string properties. generateDeviceData fills every field from android.os.Build, apart
 * from the platform, which comes from the caller.
 */
package com.zalnotec.android.portal.consumerdevices;

import android.os.Build;

public class DeviceData {

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return the Platform
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * @param platform Platform to set
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the properties
     */
    public Property[] getProperties() {
        return properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(Property[] properties) {
        this.properties = properties;
    }

    private String deviceType;
    private String displayName;
    private String platform;
    private Property[] properties;


    /**
     * The type is "MANUFACTURER - MODEL" and the display name adds the serial. For example,
     * manufacturer "Acme", model "X1" and serial "123" give "Acme - X1" and "Acme - X1 - 123".
     */
    public static DeviceData generateDeviceData(String apiPlatform){
        DeviceData returnValue = new DeviceData();
        returnValue.setDeviceType(String.format("%s - %s", Build.MANUFACTURER, Build.MODEL));
        returnValue.setDisplayName(String.format("%s - %s - %s", Build.MANUFACTURER, Build.MODEL, Build.SERIAL));
        returnValue.setPlatform(apiPlatform);
        // The size 17 matches indices 0 to 16. Adding an entry means raising the size, or an
        // ArrayIndexOutOfBoundsException is thrown. Each entry uses the two-argument Property
        // constructor, so its type is "String".
        Property [] properties = new Property[17];
        properties[0] = new Property("BOARD", Build.BOARD);
        properties[1] = new Property("BOOTLOADER", Build.BOOTLOADER);
        properties[2] = new Property("BRAND", Build.BRAND);
        properties[3] = new Property("CPU_ABI", Build.CPU_ABI);
        properties[4] = new Property("CPU_ABI2", Build.CPU_ABI2);
        properties[5] = new Property("DEVICE", Build.DEVICE);
        properties[6] = new Property("DISPLAY", Build.DISPLAY);
        properties[7] = new Property("FINGERPRINT", Build.FINGERPRINT);
        properties[8] = new Property("HARDWARE", Build.HARDWARE);
        properties[9] = new Property("HOST", Build.HOST);
        properties[10] = new Property("ID", Build.ID);
        properties[11] = new Property("MANUFACTURER", Build.MANUFACTURER);
        properties[12] = new Property("MODEL", Build.MODEL);
        properties[13] = new Property("PRODUCT", Build.PRODUCT);
        properties[14] = new Property("SERIAL", Build.SERIAL);
        properties[15] = new Property("TAGS", Build.TAGS);
        properties[16] = new Property("TYPE", Build.TYPE);
        returnValue.setProperties(properties);
        return returnValue;
    }
}
