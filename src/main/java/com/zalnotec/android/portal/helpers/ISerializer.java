/*
 * Turns payloads into text and back, and names the content type of a request body.
 */
package com.zalnotec.android.portal.helpers;

public interface ISerializer {
    <T> T Deserialize(String payload, Class<T> outputType);
    String Serialize(Object payload);
    String getContentType();
}
