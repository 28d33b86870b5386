/*
 * A server-sent instruction for a device about one content item, whose numeric mode
 * getContentActionType maps to a ContentActionType.
 */
package com.zalnotec.android.portal.consumerdevices;

public class ContentAction {


    /**
     * @return the contentItemId
     */
    public Long getContentItemId() {
        return contentItemId;
    }

    /**
     * @return the mode
     */
    public Integer getMode() {
        return mode;
    }

    /**
     * @param contentItemId the contentItemId to set
     */
    public void setContentItemId(Long contentItemId) {
        this.contentItemId = contentItemId;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(Integer mode) {
        this.mode = mode;
    }

    /**
     * Maps mode 1 to GetData, 2 to GetDataAndFiles and 3 to Delete. Any other number, such as 7,
     * falls back to GetData. The switch unboxes mode, so it must be set first.
     */
    public ContentActionType getContentActionType()
    {
        ContentActionType returnValue = ContentActionType.GetData;
        switch (mode)
        {
            case 1:
                returnValue = ContentActionType.GetData;
                break;
            case 2:
                returnValue = ContentActionType.GetDataAndFiles;
                break;
            case 3:
                returnValue = ContentActionType.Delete;
                break;
        }
        return returnValue;
    }

    private Long contentItemId;
    private Integer mode;

}
