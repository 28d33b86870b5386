/*
 * Shows one content item as a list row with its title, author, duration and artwork, and starts
 * offline playback of it through onClicked. setContentItem chooses the artwork file, either the
 * item's own preview image or that of its root item from the content cache. It then shows that
 * file from disk at once or asks the artwork repository to fetch it. A fetched file arrives in
 * onRepositoryFileDownloaded, which applies it only when its id matches the current artwork file,
 * so a download started for an item the row showed earlier is ignored once the row is reused.
 */
package com.zalnotec.android.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistItem;
import com.zalnotec.android.content.RepositoryFileDownloadedListener;

public class PlaylistItemView extends RelativeLayout 
	implements RepositoryFileDownloadedListener 
{
	
	/**
	 * Item most recently passed to setContentItem; onClicked plays this one.
	 */
	private ContentItem contentItem;
	/**
	 * Artwork chosen by setContentItem; download callbacks are matched against its file id.
	 */
	private ContentFile artworkFile;
	private LayoutInflater inflater;
	private View playlistItemView;
	
	private ImageView artworkView;
	private TextView titleView;
	private TextView authorView;
	private TextView durationView;
	
	private ArtworkRepository artworkRepository;
	
	public PlaylistItemView(Context context) 
	{
		super(context);
		
		// Each row creates its own repository instance and registers itself on it.
		artworkRepository = new ArtworkRepository(context);
		// Registered here, and again in setContentItem when a reused row's artwork must be
		// downloaded. Removed once artwork has been shown, either from disk in setContentItem or
		// on download.
		artworkRepository.addOnRepositoryFileDownloadedListener(this);
		
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this view itself, so the lookups below search
		// the inflated children.
		playlistItemView = inflater.inflate(R.layout.view_playlist_item, this, true);
		
		artworkView = (ImageView) playlistItemView.findViewById(R.id.view_playlist_item_artwork);
		// The children are made neither clickable nor focusable so that clicks and focus fall to
		// the row itself.
		artworkView.setClickable(false);
		artworkView.setFocusable(false);
		
		titleView = (TextView) playlistItemView.findViewById(R.id.view_playlist_item_title);
		titleView.setClickable(false);
		titleView.setFocusable(false);
		
		authorView = (TextView) playlistItemView.findViewById(R.id.view_playlist_item_author);
		authorView.setClickable(false);
		authorView.setFocusable(false);
		
		durationView = (TextView) playlistItemView.findViewById(R.id.view_playlist_item_duration);
		durationView.setClickable(false);
		durationView.setFocusable(false);
	}
	
	/**
	 * value must not be null. A null root content id, or a root id of 0, keeps the item's own
	 * preview. Any other id, say 42, loads item 42 from the cache and uses its preview, falling
	 * back to the item's own preview if the lookup or the parent throws.
	 */
	public void setContentItem(ContentItem value)
	{
		contentItem = value;
		
		if(contentItem.getRootContentId() == null)
		{
			artworkFile = contentItem.getPreviewImage();
		}
		else if(contentItem.getRootContentId() != 0)
		{
			ContentCache contentCache = new ContentCache(getContext(), ZalnoTecApplication.getUserName());
			try
			{
				ContentItem parent = contentCache.getContentItem(contentItem.getRootContentId());
				artworkFile = parent.getPreviewImage();
			}
			catch (Exception ex)
			{
				artworkFile = contentItem.getPreviewImage();
			}
		}
		else
		{
			artworkFile = contentItem.getPreviewImage();
		}
		
		titleView.setText(contentItem.getName());
		authorView.setText(contentItem.getAuthor());
		durationView.setText(contentItem.getDurationString());
		
		if(artworkFile != null)
		{
			// Presence on disk is checked by id and extension, while the path below is built from
			// id and file name.
			String extension = artworkFile.getExtension();
			if(!artworkRepository.fileExists(artworkFile.getFileId(), extension))
			{
				// The bitmap is set later, in onRepositoryFileDownloaded. Until then the row shows
				// no artwork, and it listens again (once) in case it stopped after its last item.
				artworkView.setImageDrawable(null);
				artworkRepository.removeOnRepositoryFileDownloadedListener(this);
				artworkRepository.addOnRepositoryFileDownloadedListener(this);
				artworkRepository.requestFile(artworkFile.getFileId(), extension, 1L);
			}
			else
			{
				String filePath = artworkRepository.getFilePath(artworkFile.getFileId(), artworkFile.getName());
				setArtwork(filePath);
				
				artworkRepository.removeOnRepositoryFileDownloadedListener(this);
			}
		}
	}
	
	public ContentItem getContentItem()
	{
		return contentItem;
	}
	
	/**
	 * decodeFile yields null for a file it cannot decode, which leaves the view with no image.
	 */
	private void setArtwork(String filePath)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		artworkView.setImageBitmap(bitmap);
	}

	public void onClicked()
	{
		// Plays the file that Playlist maps to this item, always in offline mode.
		PlaylistItem item = Playlist.getPlaylistItemFile(contentItem);
		MediaPlayerController.getInstance().playItem
		(
			contentItem,
			item.getFilePath(), 
			item.getFileType(), 
			item.getFileId(), 
			null, 
			true, 
			PlayMode.Offline
		);
	}
	
	@Override
	public void onRepositoryFileDownloaded(Long fileId, String extension, Long fileLength, String outputFileName) 
	{
		// The repository may report other files, so only this row's artwork is applied.
		if
		(
			artworkFile != null
			&&
			artworkFile.getFileId().equals(fileId)
		)
		{
			setArtwork(outputFileName);
			
			artworkRepository.removeOnRepositoryFileDownloadedListener(this);
		}
	}
}
