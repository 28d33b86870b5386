/*
 * Builds the body that registerDevice posts for this handset. generateDeviceData takes the type
 * and display name from the Android Build constants and the platform from ZalnoTecApplication. It
 * also stores a list of Build fields as name-value Property pairs. The rest is plain storage with
 * getters and setters.
 */
package com.zalnotec.android.service.consumerdevices;

import com.zalnotec.android.portal.consumerdevices.Property;
import android.os.Build;

import com.zalnotec.android.client.ZalnoTecApplication;

public class DeviceData {
	
	public static DeviceData generateDeviceData() {
		
		DeviceData deviceData = new DeviceData();
		
		// The type joins manufacturer and model, so manufacturer M and model X give "M - X".
		deviceData.setDeviceType(String.format("%s - %s", Build.MANUFACTURER, Build.MODEL));
		// The display name adds the serial as a third part, giving "M - X - S", so two units of
		// one model get different names when their serials differ.
		deviceData.setDisplayName(String.format("%s - %s - %s", Build.MANUFACTURER, Build.MODEL, Build.SERIAL));
		deviceData.setPlatform(ZalnoTecApplication.getApiPlatform());
			
		// Each Property pairs a Build field's name with its value, and the array holds seventeen
		// labelled entries in this fixed order.
		deviceData.setProperties(new Property[] { 
			new Property("BOARD",Build.BOARD),
			new Property("BOOTLOADER",Build.BOOTLOADER),
			new Property("BRAND",Build.BRAND),
			new Property("CPU_ABI",Build.CPU_ABI),
			new Property("CPU_ABI2",Build.CPU_ABI2),
			new Property("DEVICE",Build.DEVICE),
			new Property("DISPLAY",Build.DISPLAY),
			new Property("FINGERPRINT",Build.FINGERPRINT),
			new Property("HARDWARE",Build.HARDWARE),
			new Property("HOST",Build.HOST),
			new Property("ID",Build.ID),
			new Property("MANUFACTURER",Build.MANUFACTURER),
			new Property("MODEL",Build.MODEL),
			new Property("PRODUCT",Build.PRODUCT),
			new Property("SERIAL",Build.SERIAL),
			new Property("TAGS",Build.TAGS),
			new Property("TYPE",Build.TYPE)
		});
		
		return deviceData;
	}

	private String deviceType;
	private String platform;
	private String displayName;
	
	private Property[] properties;
	
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String value) { deviceType = value; }
	
	public String getPlatform() { return platform; }
	public void setPlatform(String value) { platform = value; }
	
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String value) { displayName = value; }

	public Property[] getProperties() { return properties; }
	public void setProperties(Property[] value) { properties = value; }
	
}
