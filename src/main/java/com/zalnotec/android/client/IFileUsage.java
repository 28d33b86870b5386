package com.zalnotec.android.client;

import com.zalnotec.android.content.ContentFile;

/**
 * Implementations choose from the ContentFile array passed as forName.
 */
public interface IFileUsage {
    public ContentFile getFile(ContentFile[] forName);
    public ContentFile[] getFiles(ContentFile[] forName);
}
