/*
 * Serializable holder for one downloadable file's ids, name, length, MD5 text, type and role, with
 * its extension derived from the name.
 */
package com.zalnotec.android.content;

import com.zalnotec.android.FileUtils;

import java.io.Serializable;

public class ContentFile implements Serializable {
    private Long contentId;
    public Long getContentId() { return contentId; }
    public void setContentId(Long value) { contentId = value; }

    private Long fileId;
    public Long getFileId() { return fileId; }
    public void setFileId(Long value) { fileId = value; }

    private String name;
    public String getName() { return name; }
    public void setName(String value) { name = value; }

    private Integer length;
    public Integer getLength() { return length; }
    public void setLength(Integer value) {
        // Negative lengths become Integer.MAX_VALUE, so -1 is stored as 2147483647. A null
        // argument throws NullPointerException when it is unboxed for the comparison.
        if (value < 0) value = Integer.MAX_VALUE;
        length = value;
    }

    private String md5;
    public String getMD5() { return md5; }
    public void setMD5(String value) { md5 = value; }

    private String type;
    public String getType() { return type; }
    public void setType(String value) { type = value; }

    private String role;
    public String getRole() { return role; }
    public void setRole(String value) { role = value; }

    public String getExtension() {
        // The extension is worked out from name on every call rather than stored.
        return FileUtils.getFileExtension(name);
    }
}
