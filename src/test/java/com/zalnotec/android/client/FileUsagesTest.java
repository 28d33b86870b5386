/*
 * Plain JUnit checks, without Robolectric, of how the FileUsage classes select a content item's
 * files by exact type and role strings, and of the ContentItem helpers built on them. Five files
 * cover an audio and a Widevine delivery, a video preview, a thumbnail and a cover image. The
 * expected arrays show results keeping the input order except where a helper orders them itself,
 * as getVideoFiles does.
 */
package com.zalnotec.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentItem;

import org.junit.Test;

/**
 * The file usages, which pick a content item's files by type and role.
 */
public class FileUsagesTest {
	/**
	 * Ids 1 to 5 in array order; the type and role strings must match the usages exactly.
	 */
	private final ContentFile audio = file(1, "Audio", "Delivery"), video = file(2, "Video", "Preview"), thumbnail = file(3, "Image", "Thumbnail"),
			widevine = file(4, "Widevine Media", "Delivery"), cover = file(5, "Image", "Cover");
	private final ContentFile[] files = { audio, video, thumbnail, widevine, cover };

	private static ContentFile file(long id, String type, String role) {
		ContentFile file = new ContentFile();
		file.setFileId(id);
		file.setType(type);
		file.setRole(role);
		return file;
	}

	@Test
	public void usagesMatchTypeAndRole() {
		// The delivery usage takes both Audio and Widevine Media files with role "Delivery";
		// getFile returns the first of them.
		assertArrayEquals(new ContentFile[] { audio, widevine }, new DeliverableFileUsage().getFiles(files));
		assertSame(audio, new DeliverableFileUsage().getFile(files));
		assertSame(video, new VideoFileUsage().getFile(files));
		assertSame(widevine, new WidevineFileUsage().getFile(files));
		assertSame(thumbnail, new PreviewImageFileUsage().getFile(files));
		// The result follows the files array, thumbnail then cover, not the order of the roles
		// passed in.
		assertArrayEquals(new ContentFile[] { thumbnail, cover }, new AnyImageFileUsage("Image", new String[] { "Cover", "Thumbnail" }).getFiles(files));
		assertSame(cover, new FileUsage("Image", "Cover").getFile(files));
		// Exact, case-sensitive; no match gives null or an empty array
		assertNull(new FileUsage("image", "Cover").getFile(files));
		// No matching file gives an empty array rather than null.
		assertEquals(0, new VideoFileUsage().getFiles(new ContentFile[] { audio }).length);
	}

	@Test
	public void contentItemFiles() {
		ContentItem album = new ContentItem();
		album.setFiles(files);
		// Widevine files come before plain video files
		assertArrayEquals(new ContentFile[] { widevine, video }, album.getVideoFiles());
		assertSame(thumbnail, album.getPreviewImage());
		// Only the thumbnail counts as artwork; the cover image, id 5, does not.
		assertTrue(album.isArtworkFile(3L));
		assertFalse(album.isArtworkFile(5L));
		// The item's deliverable files, then its children's
		ContentItem track = new ContentItem();
		ContentFile song = file(6, "Audio", "Delivery");
		track.addContentFile(song);
		album.setChildren(new ContentItem[] { track });
		assertArrayEquals(new ContentFile[] { audio, widevine, song }, album.getDeliverableFiles(true));
		// false leaves out the children's files.
		assertArrayEquals(new ContentFile[] { audio, widevine }, album.getDeliverableFiles(false));
		// A child's file, id 6, still counts as the album's deliverable.
		assertTrue(album.isDeliverableFile(6L));
	}
}
