/*
 * Implements ISerializer with Gson, which is created lazily on the first Serialize or Deserialize
 * and then reused. Because the instance is built only once, the date-parser flag and naming policy
 * take effect only if they are set before that first call. By default JSON keys use upper camel
 * case, so a field firstName maps to FirstName, and Date values go through
 * DotNetDateJsonDeserializer.
 */
package com.zalnotec.android.portal.helpers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class GsonSerializer implements ISerializer {
    private Gson gson;
	private Boolean useDotNetDateTimeParser = true;
    private FieldNamingPolicy fieldNamingPolicy = FieldNamingPolicy.UPPER_CAMEL_CASE;

    public Boolean getUseDotNetDateTimeParser() {
		return useDotNetDateTimeParser;
	}

	public void setUseDotNetDateTimeParser(Boolean value) {
		this.useDotNetDateTimeParser = value;
	}

	public FieldNamingPolicy getFieldNamingPolicy() {
		return fieldNamingPolicy;
	}

	public void setFieldNamingPolicy(FieldNamingPolicy value) {
		this.fieldNamingPolicy = value;
	}

	private void InitializeGson() {
		// Skips rebuilding once gson exists, which is why setter calls made after first use change
		// nothing.
		if (gson == null)
        {
			GsonBuilder builder = new GsonBuilder();
			if (getUseDotNetDateTimeParser()) {
				builder.registerTypeAdapter(Date.class, new DotNetDateJsonDeserializer());
			}
			
			builder.setFieldNamingPolicy(fieldNamingPolicy);
			builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
			gson = builder.create();
		}
	}
    
    public <T> T Deserialize(String payload, Class<T> outputType) {
    	InitializeGson();
      return gson.fromJson(payload, outputType);
    }

    public String Serialize(Object payload) {
    	InitializeGson();
      // A null payload yields null rather than the JSON text null; RestClient relies on this to
      // send PUT and POST requests without a body.
      return payload == null? null : gson.toJson(payload);
    }

    public String getContentType() {
      return "application/json";
    }
}
