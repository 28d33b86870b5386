package com.zalnotec.android.portal.consumerdevices;

/**
 * Body for clearing device actions. It holds the same ContentAction type that getDeviceActions
 * returns, so received actions can be sent back unchanged.
 */
public class DeviceActionsDataModel {

    /**
     * @return the deviceToken
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * @param deviceToken the deviceToken to set
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * @return the deviceActions
     */
    public ContentAction[] getDeviceActions() {
        return deviceActions;
    }

    /**
     * @param deviceActions the deviceActions to set
     */
    public void setDeviceActions(ContentAction[] deviceActions) {
        this.deviceActions = deviceActions;
    }

    private String deviceToken;
    private ContentAction[] deviceActions;

}
