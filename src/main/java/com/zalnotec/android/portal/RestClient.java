/*
 * A base for REST clients that sends HTTP requests through Apache HttpClient, with optional Basic
 * authentication and a serializer supplied by the subclass. Post, Get, Put and Delete all go
 * through PerformRequest, which reads the whole response body as a string and turns it into a
 * typed object. PostWithoutResponse sends a request and never reads the reply. getStream returns
 * the live response body and records the request so AbortCurrentRequest can cancel it. Every call
 * builds its own DefaultHttpClient and shuts its connections down, except a stream call that
 * succeeded, whose connection stays open for the caller to read.
 */
package com.zalnotec.android.portal;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.zalnotec.android.portal.helpers.HttpMethod;
import com.zalnotec.android.portal.helpers.ISerializer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class RestClient {
    /**
     * Only PerformStreamRequest sets this field, so it always holds the most recent stream
     * request.
     */
    private HttpUriRequest currentRequest;
    private Context mContext;

    public RestClient(Context context) throws java.lang.InstantiationException, IllegalAccessException
    {
        this.mContext = context;
    }

    /**
     * Called at the start of every request, both to serialize the outgoing object and to
     * deserialize the reply.
     */
    protected abstract ISerializer getSerializer();

    /**
     * Any failure here, whether in sending, reading or deserializing, is rethrown as one Exception
     * with the original as its cause. The response text read so far is part of the message, and is
     * empty if the body was never read.
     */
    protected <OutT> OutT PerformRequest(String strUrl, String userName, String password, Object data, HttpMethod method, Boolean verifyUrl, Class<OutT> classT) throws Exception
    {
        ISerializer serializer = getSerializer();
        // Data is serialized for every method, but only the POST and PUT branches attach the
        // result as a body.
        String strContents = serializer.Serialize(data);
        OutT returnValue;
        DefaultHttpClient client = new DefaultHttpClient();
        HttpUriRequest request = null;
        switch (method){

            case GET: {
                request = new HttpGet(strUrl);
                break;
            }
            case POST: {
                HttpPost post = new HttpPost(strUrl);
                // The body is logged at debug level, and the text "null" is logged when there is
                // no body.
                Log.d("payload string", strContents == null? "null" : strContents);
                if(strContents != null){
                    // The body is sent as UTF-8, with the content type the serializer reports.
                    StringEntity content = new StringEntity(strContents, "UTF-8");
                    content.setContentType(serializer.getContentType());
                    post.setEntity(content);
                }

                request = post;
                break;
            }
            case PUT: {
                HttpPut httpPut = new HttpPut(strUrl);
                // Like a POST, a PUT whose serialized body is null goes out with no entity.
                if (strContents != null) {
                    StringEntity content = new StringEntity(strContents, "UTF-8");
                    content.setContentType(serializer.getContentType());
                    httpPut.setEntity(content);
                }
                request = httpPut;
                break;
            }
            case DELETE: {
                request = new HttpDelete(strUrl);
                break;
            }
            default: {
                break;
            }
        }
        // Builds "user:password" and Base64-encodes it with NO_WRAP, so the header value has no
        // line break. For example, "a:b" becomes "Basic YTpi". A null password becomes the text
        // "null". getBytes uses the platform default charset.
        if(userName!=null && !userName.isEmpty()){
            String input = userName + ":" + password;
            request.addHeader("Authorization", "Basic " + Base64.encodeToString(input.getBytes(), Base64.NO_WRAP));
        }

        // Starts empty so the error message has a defined payload even when execute fails before
        // any body arrives.
        String responseStr = "";
        try
        {
            HttpResponse response = client.execute(request);

            HttpEntity r_entity = response.getEntity();
            // Reads the entire body and consumes the entity. The body goes to the deserializer
            // whatever the status code.
            responseStr = EntityUtils.toString(r_entity);
            returnValue = serializer.Deserialize(responseStr, classT);
        }
        catch(Exception e)
        {
            throw new Exception("There was an error performing a REST call\r\n" + "ResponsePayload: " + responseStr, e);
        }
        finally
        {
            // Runs on success and on failure, and is safe here because the body has already been
            // read into a string.
            client.getConnectionManager().shutdown();
        }
        return returnValue;
    }

    /**
     * Unlike PerformRequest, this never throws for request failures or error statuses: it logs the
     * message and returns null. On success the caller owns the returned stream, and with it the
     * open connection.
     */
    protected InputStream PerformStreamRequest(String strUrl, String userName, String password) throws IOException {
        getSerializer();
        InputStream returnValue = null;
        DefaultHttpClient client = new DefaultHttpClient();
        HttpUriRequest request = new HttpGet(strUrl);

        //Set connection and socket timeout 30 seconds
        HttpParams ohttpParams = new BasicHttpParams();
        // Checks a pooled connection before reusing it. Both timeouts are 30 * 1000 = 30000 ms.
        HttpConnectionParams.setStaleCheckingEnabled(ohttpParams, true);
        HttpConnectionParams.setConnectionTimeout(ohttpParams, 30 * 1000);
        HttpConnectionParams.setSoTimeout(ohttpParams, 30 * 1000);
        client.setParams(ohttpParams);

        if(userName!=null && !userName.isEmpty()){
            String input = userName + ":" + password;
            request.addHeader("Authorization", "Basic " + Base64.encodeToString(input.getBytes(), Base64.NO_WRAP));
        }
        // Stored before execute, so AbortCurrentRequest can cancel the request while it is
        // connecting or while its stream is being read.
        currentRequest = request;
        try
        {
            HttpResponse response = client.execute(request);
            HttpEntity r_entity = response.getEntity();
            // An error status is a failure too: its page is not the requested content.
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
            }
            // This stream reads directly from the open connection, which is why the connection is
            // not shut down below.
            returnValue = r_entity.getContent();

        }
        catch(Exception e)
        {
            // String.valueOf turns a null exception message into the text "null" rather than
            // failing.
            Log.d("PerformStreamRequest-Exception", String.valueOf(e.getMessage()));
        }
        finally
        {
            // Without a stream to hand back, nothing else would let the connection go.
            if (returnValue == null) {
                client.getConnectionManager().shutdown();
            }
        }
        return returnValue;
    }


    protected <OutT> OutT Post(String strUrl, String userName, String password, Object data, Class<OutT> classT)
            throws Throwable
    {
        // The Boolean argument is passed through unchanged, and the HTTP method comes from the
        // wrapper that calls PerformRequest.
        return PerformRequest(strUrl, userName, password, data, HttpMethod.POST, true, classT);
    }

    protected <OutT> OutT Get(String strUrl, String userName, String password, Class<OutT> classT)
            throws Throwable
    {
        // A GET sends no object, so null is passed as the data to serialize.
        return PerformRequest(strUrl, userName, password, null, HttpMethod.GET, true, classT);
    }

    protected <OutT> OutT Put(String strUrl, String userName, String password, Object data, Class<OutT> classT)
            throws Throwable
    {
        return PerformRequest(strUrl, userName, password, data, HttpMethod.PUT, true, classT);
    }

    protected <OutT, InT> OutT Delete(String strUrl, String userName, String password, Class<InT> classInT, Class<OutT> classT)
            throws Throwable
    {
        // A DELETE carries no body; classInT only names the input type.
        return PerformRequest(strUrl, userName, password, null, HttpMethod.DELETE, true, classT);
    }

    protected InputStream getStream(String strUrl, String userName, String password) throws IOException {
        // Returns whatever PerformStreamRequest returns, including null when the request failed.
        return PerformStreamRequest(strUrl, userName, password);
    }

    protected void PostWithoutResponse(String strUrl, String userName, String password, Object data)
            throws Throwable {
        PerformRequestWithoutResponse(strUrl, userName, password, data, HttpMethod.POST, true);
    }

    /**
     * Builds the request the same way PerformRequest does, but never reads the response, so
     * neither the status nor the body affects the outcome. A wrapped exception here has no payload
     * in its message.
     */
    protected void PerformRequestWithoutResponse(String strUrl, String userName, String password, Object data, HttpMethod method, boolean verifyUrl) throws Exception {
        ISerializer serializer = getSerializer();
        String strContents = serializer.Serialize(data);
        DefaultHttpClient client = new DefaultHttpClient();
        HttpUriRequest request = null;
        switch (method)
        {
            case GET: {
                request = new HttpGet(strUrl);
                break;
            }
            case POST: {
                HttpPost post = new HttpPost(strUrl);
                Log.d("payload string", strContents == null ? "null" : strContents);
                if (strContents != null) {
                    StringEntity content = new StringEntity(strContents, "UTF-8");
                    content.setContentType(serializer.getContentType());
                    post.setEntity(content);
                }
                request = post;
                break;
            }
            case PUT: {
                HttpPut httpPut = new HttpPut(strUrl);
                // Like a POST, a PUT whose serialized body is null goes out with no entity.
                if (strContents != null) {
                    StringEntity content = new StringEntity(strContents, "UTF-8");
                    content.setContentType(serializer.getContentType());
                    httpPut.setEntity(content);
                }
                request = httpPut;
                break;
            }
            case DELETE: {
                request = new HttpDelete(strUrl);
                break;
            }
            default: {
                break;
            }
        }
        if (userName != null && !userName.isEmpty()) {
            String input = userName + ":" + password;
            request.addHeader("Authorization", "Basic " + Base64.encodeToString(input.getBytes(), Base64.NO_WRAP));
        }
        try{
            client.execute(request);
        }
        catch (Exception e)
        {
            throw new Exception("There was an error performing a REST call\r\n ", e);
        }
        finally
        {
            // The response is not read, so closing the connections here is what lets it go.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Cancels the request last stored by PerformStreamRequest. Any exception from doing so is
     * logged at debug level and not rethrown.
     */
    protected void AbortCurrentRequest() {
        try {
            currentRequest.abort();
        }
        catch (Exception ex){
            Log.d("AbortCurrentRequest", "Exception - " + ex.getMessage());
        }
    }
}
