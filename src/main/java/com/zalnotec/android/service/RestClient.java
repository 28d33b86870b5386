/*
 * Abstract base for service clients that call text-based services with optional basic
 * authentication. The constructor reads the base service URL from the string resource whose id the
 * subclass returns. The subclass's serializer both encodes request bodies and decodes replies.
 * PerformRequest follows the same path as the one in RestHelper: a new DefaultHttpClient per call,
 * a body only for PUT and POST, the whole reply read as text, and failures wrapped with that text.
 * Subclasses call the protected Get, Post, Put, Delete and getStream wrappers.
 */
package com.zalnotec.android.service;

import android.content.Context;
import android.util.Base64;

import com.zalnotec.android.portal.helpers.HttpMethod;
import com.zalnotec.android.portal.helpers.ISerializer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class RestClient {
    private Context context;
    private String serviceUrl;

    public RestClient(Context context) throws InstantiationException, IllegalAccessException {
        this.context = context;
        // getServiceUrlResourceId runs during this constructor, before a subclass's field
        // initializers, so an override should return a constant rather than read subclass fields.
        this.serviceUrl = this.context.getString(getServiceUrlResourceId());
    }

    /**
     * Request methods take full URLs, so subclasses build them from this base.
     */
    protected String getServiceUrl() {
        return serviceUrl;
    }

    protected abstract ISerializer getSerializer();
    protected abstract int getServiceUrlResourceId();

    protected <OutT> OutT PerformRequest(String url, String userName, String password, Object payload, HttpMethod method, Boolean keepAlive, Class<OutT> outputClass) throws Exception
    {
        ISerializer serializer = getSerializer();
        // Every verb serializes the payload, but only PUT and POST use the result; with
        // GsonSerializer a null payload gives null and no body is attached.
        String payloadString = serializer.Serialize(payload);

        DefaultHttpClient client = new DefaultHttpClient();
        HttpUriRequest request = null;

        switch (method)
        {
            case GET:
                request = new HttpGet(url);
                break;

            case PUT:
            {
                request = new HttpPut(url);
                // As for POST, a null payload attaches no entity.
                if (payloadString != null) {
                    StringEntity entity = new StringEntity(payloadString, "UTF-8");
                    // The content type comes from the serializer, for example application/json
                    // with GsonSerializer.
                    entity.setContentType(serializer.getContentType());
                    ((HttpPut)request).setEntity(entity);
                }
            }
            break;

            case POST:
            {
                request = new HttpPost(url);
                if (payloadString != null) {
                    StringEntity entity = new StringEntity(payloadString, "UTF-8");
                    entity.setContentType(serializer.getContentType());
                    ((HttpPost)request).setEntity(entity);
                }
            }
            break;

            case DELETE:
                request = new HttpDelete(url);
                break;
        }

        // A null or empty userName sends the request with no Authorization header; a null password
        // with a user name is encoded as the text null.
        if (userName != null && !userName.isEmpty()) {
            request.addHeader("Authorization", "Basic " + Base64.encodeToString((userName +":" + password).getBytes(), Base64.NO_WRAP));
        }

        HttpResponse response;
        // Stays empty until the body is read, so the wrapped error shows an empty payload when
        // execute itself fails.
        String responsePayload = "";
        try {
            response = client.execute(request);
            HttpEntity responseEntity = response.getEntity();
            responsePayload = EntityUtils.toString(responseEntity);

            // Decoding also goes through the subclass serializer, so request and reply share one
            // format.
            return serializer.Deserialize(responsePayload, outputClass);
        } catch (Exception e) {
            throw new Exception("There was an error performing a REST call\r\n"
                    + "ResponsePayload: " + responsePayload, e);
        } finally {
            // Shutdown comes after the body is fully read, on both success and failure.
            client.getConnectionManager().shutdown();
        }

    }

    /**
     * Skips the serializer and always sends credentials, even for an empty userName; the returned
     * stream belongs to the caller, who must close it.
     */
    protected InputStream PerformStreamRequest(String url, String userName, String password) throws IOException {
        String credential = userName + ":" + password;
        String base64Credential = Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);

        URL portalUrl = new URL(url);
        URLConnection portalConn = portalUrl.openConnection();
        portalConn.setRequestProperty("Authorization", "Basic " + base64Credential);

        HttpURLConnection conn = (HttpURLConnection) portalConn;
        conn.setRequestProperty("Authorization", "Basic " + base64Credential);
        conn.connect();
        return conn.getInputStream();
    }

    protected <OutT> OutT Post(String url, String userName, String password, Object payload, Class<OutT> outputClass) throws Throwable
    {
        return PerformRequest(url, userName, password, payload, HttpMethod.POST, true, outputClass);
    }

    protected  <OutT> OutT Get(String url, String userName, String password, Class<OutT> outputClass) throws Throwable
    {
        // Get sends no payload, so no body is attached.
        return PerformRequest(url, userName, password, null, HttpMethod.GET, true, outputClass);
    }

    protected <OutT> OutT Put(String url, String userName, String password, Object payload, Class<OutT> outputClass) throws Throwable
    {
        return PerformRequest(url, userName, password, payload, HttpMethod.PUT, true, outputClass);
    }

    protected <OutT, InT> OutT Delete(String url, String userName, String password, Class<InT> inputClass, Class<OutT> outputClass) throws Throwable
    {
        // A DELETE carries no body; inputClass only names the input type.
        return PerformRequest(url, userName, password, null, HttpMethod.DELETE, true, outputClass);
    }

    protected InputStream getStream(String url, String userName, String password) throws IOException {
        return PerformStreamRequest(url, userName, password);
    }

}
