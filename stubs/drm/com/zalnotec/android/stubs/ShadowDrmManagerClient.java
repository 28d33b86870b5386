/*
 * Stand-in for the device's DRM engine (Widevine), which Robolectric's android.drm.DrmManagerClient
 * lacks: a shadow, named in src/test/resources/robolectric.properties, with only what
 * MediaPlayerController.DrmRequest calls. One engine; rights are valid for files on the device;
 * a DrmInfo processed with the portal's play token (WVCAUserDataKey) installs rights for its asset.
 */
package com.zalnotec.android.stubs;

import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

import java.io.File;
import java.util.Iterator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {
	@RealObject
	private DrmManagerClient client;
	private DrmManagerClient.OnInfoListener infoListener;
	private DrmManagerClient.OnEventListener eventListener;
	private DrmManagerClient.OnErrorListener errorListener;

	@Implementation
	protected void setOnInfoListener(DrmManagerClient.OnInfoListener listener) {
		infoListener = listener;
	}

	@Implementation
	protected void setOnEventListener(DrmManagerClient.OnEventListener listener) {
		eventListener = listener;
	}

	@Implementation
	protected void setOnErrorListener(DrmManagerClient.OnErrorListener listener) {
		errorListener = listener;
	}

	@Implementation
	protected String[] getAvailableDrmEngines() {
		// This is a fixed name; the real client lists the engines installed on the device.
		return new String[] { "Widevine stand-in" };
	}

	@Implementation
	protected int checkRightsStatus(String path) {
		// Rights follow only from the file existing; the real client asks the DRM engine.
		return new File(path).isFile() ? DrmStore.RightsStatus.RIGHTS_VALID : DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
	}

	/** The asset URI is the info's data; the request's entries are its attributes. */
	@Implementation
	protected DrmInfo acquireDrmInfo(DrmInfoRequest request) {
		DrmInfo info = new DrmInfo(request.getInfoType(), ((String) request.get("WVAssetURIKey")).getBytes(), request.getMimeType());
		for (Iterator<String> keys = request.keyIterator(); keys.hasNext();) {
			String key = keys.next();
			info.put(key, request.get(key));
		}
		return info;
	}

	@Implementation
	protected int processDrmInfo(DrmInfo info) {
		if (info.get("WVCAUserDataKey") == null) {
			errorListener.onError(client, new DrmErrorEvent(0, DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED, "No play token"));
			return DrmManagerClient.ERROR_UNKNOWN;
		}
		// Listeners fire at once on the caller's thread; the real client delivers them later.
		infoListener.onInfo(client, new DrmInfoEvent(0, DrmInfoEvent.TYPE_RIGHTS_INSTALLED, "Rights installed"));
		eventListener.onEvent(client, new DrmInfoEvent(0, DrmEvent.TYPE_DRM_INFO_PROCESSED, "Info processed"));
		return DrmManagerClient.ERROR_NONE;
	}
}
