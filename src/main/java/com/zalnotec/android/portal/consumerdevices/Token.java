package com.zalnotec.android.portal.consumerdevices;

/**
 * Request body carrying a single device token; getDeviceActions posts it.
 */
public class Token {
    /**
     * @return the Token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    private String token;
}
