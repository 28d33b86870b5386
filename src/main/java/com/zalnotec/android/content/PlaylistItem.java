/*
 * Immutable record of the local path, type and id of one file chosen for playback, as built by
 * Playlist.getPlaylistItemFile from a content item's first deliverable file.
 */
package com.zalnotec.android.content;

import java.io.Serializable;

public class PlaylistItem implements Serializable {
    private String filePath;
    private String fileType;
    private Long fileId;

    public PlaylistItem(String filePath, String fileType, Long fileId) {
        this.filePath = filePath;
        this.fileType = fileType;
        this.fileId = fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public Long getFileId() {
        return fileId;
    }
}
