/*
 * A client for a device portal's REST endpoints, built on RestClient with a Gson serializer. The
 * constructor derives each endpoint URL from one base URL and stores the credentials, which every
 * call sends as Basic authentication. Each method wraps its arguments in a request model and posts
 * it, or issues a GET or stream download, and then maps the JSON reply to the named type.
 */
package com.zalnotec.android.portal.consumerdevices;

import android.content.Context;

import com.zalnotec.android.portal.RestClient;
import com.zalnotec.android.portal.helpers.GsonSerializer;
import com.zalnotec.android.portal.helpers.ISerializer;

import java.io.InputStream;

public class ConsumerDevicesClient extends RestClient {

    private String urlAuthenticate;
    private String urlRegisterDevice;
    private String urlUserContent;
    private String urlContentItemInfos;
    private String urlGetDeviceActions;
    private String urlClearDeviceActions;
    private String urlGetFileStream;
    private String urlLogDeviceEvent;
    /**
     * These initial values are always replaced by the constructor arguments.
     */
    private String userName = "Administrator";
    private String password = "YOUR_PASSWORD";
    private ISerializer serializer;

    /**
     * Each endpoint is the base URL followed by a fixed suffix, so "base" gives
     * "base/user/authenticate". A base URL that ends in "/" yields a double slash.
     */
    public ConsumerDevicesClient(Context context, String strUrl, String userName, String password) throws java.lang.InstantiationException, IllegalAccessException {
        super(context);
        this.userName = userName;
        this.password = password;
        urlAuthenticate = String.format("%s/user/authenticate", strUrl);
        urlRegisterDevice = String.format("%s/device/register", strUrl);
        urlUserContent = String.format("%s/user/content", strUrl);
        urlContentItemInfos = String.format("%s/content-item-infos", strUrl);
        urlGetDeviceActions = String.format("%s/device/actions", strUrl);
        urlClearDeviceActions = String.format("%s/device/actions/clear", strUrl);
        urlGetFileStream = String.format("%s/files/download", strUrl);
        urlLogDeviceEvent = String.format("%s/device/event", strUrl);
        // Created once and returned by getSerializer for every call this client makes.
        this.serializer = new GsonSerializer();
    }

    @Override
    protected ISerializer getSerializer() {
        return serializer;
    }

    public UserInfo authenticate() throws Throwable {
        // Posts no object, so the server sees only the credentials.
        return Post(urlAuthenticate, userName, password, null, UserInfo.class);
    }

    public ConsumerDeviceInfo registerDevice(DeviceData deviceData) throws Throwable
    {
        return Post(urlRegisterDevice,userName,password, deviceData, ConsumerDeviceInfo.class);
    }

    public Long[] getUserContent() throws Throwable
    {
        return Get(urlUserContent, userName, password, Long[].class);
    }

    public ContentItemInfo[] getContentItemInfos(Long[] contentItemIds, String deviceToken) throws Throwable {
        ContentInfosRequestModel request = new ContentInfosRequestModel();
        request.setDeviceToken(deviceToken);
        request.setContentItemIds(contentItemIds);
        return Post(urlContentItemInfos, userName, password, request, ContentItemInfo[].class);
    }

    public InputStream download(Long fileId) throws Throwable {
        // For example, fileId 42 gives ".../files/download/42". Long.toString unboxes its
        // argument, so a null fileId throws NullPointerException. The result is null if the
        // download failed, and otherwise the caller must close the stream.
        String strUrl = urlGetFileStream + "/" + Long.toString(fileId);
        return getStream(strUrl, userName, password);
    }

    public ContentAction[] getDeviceActions(String deviceToken) throws Throwable {
        Token request = new Token();
        request.setToken(deviceToken);
        return Post(urlGetDeviceActions, userName, password, request, ContentAction[].class);
    }

    public void clearDeviceActions(String deviceToken, ContentAction[] deviceActions) throws Throwable {
        DeviceActionsDataModel request = new DeviceActionsDataModel();
        request.setDeviceToken(deviceToken);
        request.setDeviceActions(deviceActions);
        // The server's reply is not read, so nothing in it is checked.
        PostWithoutResponse(urlClearDeviceActions, userName, password, request);
    }

    public void logDeviceEvent(DeviceEvent deviceEvent) throws Throwable {
        PostWithoutResponse(urlLogDeviceEvent, userName, password, deviceEvent);
    }

    public void abortConnection() {
        // Only affects the most recent download started through getStream.
        AbortCurrentRequest();
    }

}
