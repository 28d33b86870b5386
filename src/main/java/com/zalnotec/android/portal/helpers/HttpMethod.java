/*
 * The four verbs PerformRequest switches on to choose the request class.
 */
package com.zalnotec.android.portal.helpers;

public enum HttpMethod
{
    GET, POST, PUT, DELETE
}
