/*
 * The kinds of content action, chosen from a numeric mode by ContentAction.getContentActionType.
 */
package com.zalnotec.android.portal.consumerdevices;

public enum ContentActionType {
    GetData,
    GetDataAndFiles,
    Delete,
}
