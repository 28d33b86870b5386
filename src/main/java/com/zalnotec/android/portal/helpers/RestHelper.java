/*
 * Static helpers for JSON calls with HTTP basic authentication. PerformRequest builds a fresh Gson
 * and a fresh DefaultHttpClient for every call. It attaches a JSON body for PUT and POST, reads
 * the whole response into a string, parses it into outputClass, and wraps any failure together
 * with the response text. Post, Get, Put and Delete only fix the verb and payload.
 * PerformStreamRequest, reached through getStream, uses HttpURLConnection instead and returns the
 * raw body stream for the caller to read and close.
 */
package com.zalnotec.android.portal.helpers;

import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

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

//TODO Rewrite documentation for Android
/// <summary>
/// Helper class that abstracts away the details of making web calls with basic authentication to json returning services
/// </summary>
public class RestHelper
{
    //region Request Methods
    public static <OutT> OutT PerformRequest(String url, String userName, String password, Object payload, HttpMethod method, Boolean keepAlive, Class<OutT> outputClass) throws Exception
    {
    	// UPPER_CAMEL_CASE maps a Java field such as firstName to the JSON key FirstName, both
    	// when sending and when parsing the reply.
    	Gson gson = new GsonBuilder()
		.registerTypeAdapter(Date.class, new DotNetDateJsonDeserializer())
		.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
		.create();
    	
    	// One client per call, shut down in the finally block, so no connection is reused between
    	// calls.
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
                // Unlike POST, PUT always attaches a body; Gson turns a null payload into the text
                // null.
                StringEntity payloadString = new StringEntity(gson.toJson(payload), "UTF-8");
                payloadString.setContentType("application/json");
                ((HttpPut)request).setEntity(payloadString);
            }
            break;

            case POST:
            {
            	request = new HttpPost(url);
            	// A null payload leaves the POST without a body.
            	if (payload != null) {
            		StringEntity payloadString = new StringEntity(gson.toJson(payload), "UTF-8");
                    payloadString.setContentType("application/json");
                    ((HttpPost)request).setEntity(payloadString);
            	}
            }
            break;

            case DELETE:
            request = new HttpDelete(url);
            break;
        }
        
        // The header is always sent: user and password are joined as user:pass and Base64-encoded
        // with NO_WRAP, so no line break ends the header value.
        request.addHeader("Authorization", "Basic " + Base64.encodeToString((userName +":" + password).getBytes(), Base64.NO_WRAP));
        HttpResponse response = null;
        // Starts empty so the error message below still has a value when the call fails before any
        // body is read.
        String responsePayload = "";
        try {
        	response = client.execute(request);
        	HttpEntity responseEntity = response.getEntity();
        	// The status code is not read; whatever body arrives is handed to Gson, and a parse
        	// failure is wrapped below just like a network failure.
        	responsePayload = EntityUtils.toString(responseEntity);
        	
        	return gson.fromJson(responsePayload, outputClass);
		} catch (Exception e) {
			throw new Exception("There was an error performing a REST call\r\n"
					+ "ResponsePayload: " + responsePayload, e);
		} finally {
			// Runs on success and failure alike; the body has already been copied into a string,
			// so closing the connections loses nothing.
			client.getConnectionManager().shutdown();
		}
    	
    }
    
    public static InputStream PerformStreamRequest(String url, String userName, String password) throws IOException {
    	String credential = userName + ":" + password;
    	String base64Credential = Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
    	
    	URL portalUrl = new URL(url);
    	URLConnection portalConn = portalUrl.openConnection();
    	portalConn.setRequestProperty("Authorization", "Basic " + base64Credential);
    	
        HttpURLConnection conn = (HttpURLConnection) portalConn;
        conn.setRequestProperty("Authorization", "Basic " + base64Credential);
        conn.connect();
        // HttpURLConnection throws IOException here for error status codes instead of returning a
        // stream.
        return conn.getInputStream();
    }
    //endregion Request Methods

    //region Public Methods
    public static <OutT> OutT Post(String url, String userName, String password, Object payload, Class<OutT> outputClass) throws Throwable
    {
        return PerformRequest(url, userName, password, payload, HttpMethod.POST, true, outputClass);
    }

    public static <OutT> OutT Get(String url, String userName, String password, Class<OutT> outputClass) throws Throwable
    {
        return PerformRequest(url, userName, password, null, HttpMethod.GET, true, outputClass);
    }
    
    public static <OutT> OutT Put(String url, String userName, String password, Object payload, Class<OutT> outputClass) throws Throwable
    {
        return PerformRequest(url, userName, password, payload, HttpMethod.PUT, true, outputClass);
    }

    public static <OutT, InT> OutT Delete(String url, String userName, String password, Class<InT> inputClass, Class<OutT> outputClass) throws Throwable
    {
        // The DELETE branch attaches no entity, so inputClass reaches PerformRequest but is never
        // sent.
        return PerformRequest(url, userName, password, inputClass, HttpMethod.DELETE, true, outputClass);
    }
    
    public static InputStream getStream(String url, String userName, String password) throws IOException {
    	return PerformStreamRequest(url, userName, password);
    }
    //endregion Public Methods
}
