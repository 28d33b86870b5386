package com.zalnotec.android.client;

import com.zalnotec.android.content.ContentFile;

/**
 * Implementations choose from the ContentFile array passed as files.
 */
public interface IFileUsage {
    public ContentFile getFile(ContentFile[] files);
    public ContentFile[] getFiles(ContentFile[] files);
}
