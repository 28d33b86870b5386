/*
 * Shows one ContentItem as a list row with its title, author, size, duration, artwork and an
 * action button, and switches the row and button between not-downloaded, downloading, downloaded,
 * playing and in-playlist states. setContentItem must be called before the other public methods,
 * because they read contentItem without a null check. While attached to a window, the view listens
 * to both repositories for download progress and completion, and to the media player and playlist
 * singletons for now-playing and playlist changes; it removes those listeners on detach. Downloads
 * are capped at Constants.MAX_CONCURRENT_DOWNLOADS: extra requests are buffered, and the
 * constructor and completion callbacks start the next buffered request when a slot is free.
 */
package com.zalnotec.android.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.OnCurrentPlaylistChangedListener;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;
import com.zalnotec.android.content.RepositoryFileDownloadProgressedListener;
import com.zalnotec.android.content.RepositoryFileDownloadedListener;
import com.zalnotec.android.content.RepositoryRequest;
import com.zalnotec.android.portal.consumerdevices.DeviceEvent;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Suppresses the lint warning about locale-dependent string formatting for the whole class.
 */
@SuppressLint("DefaultLocale")
public class HorizontalContentItemView
	extends RelativeLayout
		implements RepositoryFileDownloadedListener, RepositoryFileDownloadProgressedListener, View.OnClickListener, MediaPlayerController.OnNowPlayingChangedListener, OnCurrentPlaylistChangedListener, View.OnAttachStateChangeListener
{
	/**
	 * Actions chosen by onClicked for the row and by onActionClicked for the button, then carried
	 * out by performContentItemAction.
	 */
	enum ContentItemAction
	{
		Download,
		TogglePlaylist,
		Play,
		ViewChildren
	}

	/**
	 * Holds the value returned by inflate with attachToRoot true, which is this layout itself, so
	 * background colours set on it colour this row.
	 */
	private View horizontalContentItemView;
	private LayoutInflater inflater;

	private TextView title;
	private TextView author;
	private TextView size;
	private TextView length;
	private ImageView artwork;
	private ImageButton action;

	private ProgressBar progressBar;
	private TextView progressText;

	/**
	 * Null until setContentItem runs; only onRepositoryFileDownloadProgressed guards against that.
	 */
	private ContentItem contentItem;
	/**
	 * Preview image of this item or of its root item, as chosen in setContentItem; null when there
	 * is none or the root lookup failed.
	 */
	private ContentFile artworkFile;

	private ArtworkRepository artworkRepository;
	private ContentFileRepository contentFileRepository;

	/**
	 * Cached playlist flag that togglePlaylist reads to decide between adding and removing;
	 * updatePlaylistState recomputes it only for downloaded, non-video items.
	 */
	private Boolean isInPlaylist;
	/**
	 * Starts as null; it is set true when every child is found in the playlist or children are
	 * added, and set false on removal.
	 */
	private Boolean areChildrenInPlaylist;

	public HorizontalContentItemView(Context context)
	{
		super(context);

		// Create Repository Objects
		artworkRepository = new ArtworkRepository(context);
		// Each row builds its own repository objects from its context.
		contentFileRepository = new ContentFileRepository(context);

		// Inflate View
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root and attachToRoot true makes the layout's views children of
		// this RelativeLayout.
		horizontalContentItemView = inflater.inflate(R.layout.view_horizontal_content_item, this, true);

		action = (ImageButton)horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_action);
		// Keeps the button from taking focus, so the enclosing row can still receive item clicks.
		action.setFocusable(false);
		action.setOnClickListener(this);
		artwork = (ImageView)horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_artwork);
		author = (TextView)horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_author);
		title = (TextView)horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_title);
		size = (TextView)horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_size);
		length = (TextView)horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_length);

		// Setup Download Progress Display
		progressBar = (ProgressBar)horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_progress_bar);
		// Progress widgets stay hidden until setDownloading shows them.
		progressBar.setVisibility(View.INVISIBLE);
		progressText = (TextView)horizontalContentItemView.findViewById(R.id.view_horizontal_content_item_progress_text);
		progressText.setVisibility(View.INVISIBLE);

		isInPlaylist = false;

		// Creating a row also starts at most one buffered content-file request when a slot is
		// free. For example, with a cap of 3 and 2 active requests, one buffered request is
		// started and then removed from the buffer by id and extension.
		if (contentFileRepository.getRequests().size() < Constants.MAX_CONCURRENT_DOWNLOADS)
		{
			RepositoryRequest nextRequest = contentFileRepository.getNextBufferedRequest();
			if (nextRequest != null)
			{
				contentFileRepository.requestFile(nextRequest.getFileId(), nextRequest.getExtension(), nextRequest.getTotalSize().longValue(), nextRequest.getItemName());
				contentFileRepository.removeBufferedRequest(nextRequest.getFileId(), nextRequest.getExtension());
			}
		}
	}

	/**
	 * Each listener added in onAttachedToWindow is removed here, so a detached row gets no more
	 * callbacks.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		artworkRepository.removeOnRepositoryFileDownloadedListener(this);
		contentFileRepository.removeOnRepositoryFileDownloadedListener(this);
		contentFileRepository.removeOnRepositoryFileDownloadProgressedListener(this);
		MediaPlayerController.getInstance().removeNowPlayingChangedListener(this);
		PlaylistController.getInstance().removeOnCurrentPlaylistChangedListener(this);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		artworkRepository.addOnRepositoryFileDownloadedListener(this);
		contentFileRepository.addOnRepositoryFileDownloadedListener(this);
		contentFileRepository.addOnRepositoryFileDownloadProgressedListener(this);
		MediaPlayerController.getInstance().addNowPlayingChangedListener(this);
		PlaylistController.getInstance().addOnCurrentPlaylistChangedListener(this);
	}

	/**
	 * Binds an item and refreshes every part of the row. Children are loaded first because the
	 * later state checks read hasChildren and getChildren.
	 */
	public void setContentItem(ContentItem contentItem)
	{
		// Clears progress text that an earlier item may have left when this row is rebound.
		progressText.setText("");
		this.contentItem = contentItem;
		loadContentItemChildren();

		// Set default artwork based on content type
		if (contentItem.getContentType().equals("Music Track"))
		{

			setArtworkFromResource(R.drawable.ic_tracks);
		}
		else if (contentItem.getContentType().equals("Music Album"))
		{
			setArtworkFromResource(R.drawable.ic_albums);
		}
		else if (contentItem.getContentType().equals("eBook"))
		{
			setArtworkFromResource(R.drawable.ic_ebooks);
		}
		else if (contentItem.hasVideoFiles())
		{
			setArtworkFromResource(R.drawable.ic_movies);
		}
		
		// A null root id uses this item's own preview, a non-zero root id uses the root item's
		// preview from the user's cache, and a root id of 0 falls back to the item's own preview.
		if (contentItem.getRootContentId() == null)
		{
			artworkFile = contentItem.getPreviewImage();
		}
		else if (contentItem.getRootContentId() != 0)
		{
			ContentCache contentCache = new ContentCache(getContext(), ZalnoTecApplication.getUserName());
			ContentItem parentItem = null;
			try
			{
				parentItem = contentCache.getContentItem(contentItem.getRootContentId());
				artworkFile = parentItem.getPreviewImage();
			}
			catch (Exception ex)
			{
				Log.d("setContentItem", "Parent not available to get artwork for " + Long.toString(contentItem.getContentId()));
				artworkFile = null;
			}
		}
		else
		{
			artworkFile = contentItem.getPreviewImage();
		}

		title.setText(contentItem.getName());
		author.setText(contentItem.getAuthor());

		// If the artwork file is on disk it is decoded now. Otherwise it is requested once:
		// started if a slot is free, buffered if not. When it arrives, onRepositoryFileDownloaded
		// sets it.
		if (artworkFile != null)
		{
			String extension = artworkFile.getExtension();

			if (!artworkRepository.fileExists(artworkFile.getFileId(), extension))
			{
				if (!artworkRepository.hasBeenRequested(artworkFile.getFileId(), extension))
				{
					if (artworkRepository.getRequests().size() < Constants.MAX_CONCURRENT_DOWNLOADS)
					{
						// Artwork requests pass 1 as the total size, unlike content files, which
						// pass their real length.
						artworkRepository.requestFile(artworkFile.getFileId(), extension, 1L);
					}
					else
					{
						artworkRepository.bufferRequest(artworkFile.getFileId(), extension, 1L);
					}

					Log.d("artwork requested", "File id is " + Long.toString(artworkFile.getFileId()));
				}
			}
			else
			{
				String filePath = artworkRepository.getFilePath(artworkFile.getFileId(), extension);
				setArtwork(filePath);
			}
		}

		size.setText(contentItem.getFileSizeString());
		length.setText(contentItem.getDurationString());

		// Download state runs first so that the playlist icon, which needs a downloaded item, is
		// applied last.
		updateDownloadState();
		updateNowPlayingState();
		updatePlaylistState();
	}

	/**
	 * Leaves the action icon unchanged; updatePlaylistState sets it to play or playlist on/off.
	 */
	private void setDownloaded()
	{
		progressText.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		action.setVisibility(View.VISIBLE);
	}

	private void setNotDownloaded()
	{
		action.setVisibility(View.VISIBLE);
		action.setImageResource(R.drawable.ic_download);
		progressText.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * BitmapFactory.decodeFile returns null for a file it can't decode, which leaves the ImageView
	 * empty.
	 */
	private void setArtwork(String filePath)
	{
		Bitmap artworkBitmap = BitmapFactory.decodeFile(filePath);
		artwork.setImageBitmap(artworkBitmap);
	}

	private void setArtworkFromResource(int imageResourceId)
	{
		artwork.setImageResource(imageResourceId);
	}

	/**
	 * Truncates both the bar and the text to whole numbers, so 42.9 shows as 42; the text has no
	 * percent sign.
	 */
	private void setDownloadProgress(Double percentage)
	{
		progressBar.setProgress(percentage.intValue());
		progressText.setText("" + percentage.intValue());
	}

	/**
	 * Hides the action button while downloading and blanks the text until the first progress
	 * callback arrives.
	 */
	private void setDownloading()
	{
		progressText.setVisibility(View.VISIBLE);
		progressText.setText("");
		progressBar.setVisibility(View.VISIBLE);
		action.setVisibility(View.INVISIBLE);
	}

	/**
	 * Checked in priority order, so a fully downloaded item shows as downloaded even if its files
	 * are still marked as requested.
	 */
	private void updateDownloadState()
	{
		if (isDownloaded())
		{
			setDownloaded();
			updatePlaylistState();
		}
		else if (isDownloading())
		{
			setDownloading();
		}
		else
		{
			setNotDownloaded();
		}
	}

	/**
	 * Fills the item's children from the local cache only once per item, sorted by track number.
	 */
	private void loadContentItemChildren()
	{
		// Load children from local repository cache.

		if (!contentItem.hasLoadedChildren())
		{
			// Load Content from Cache
			final ContentCache contentCache = new ContentCache(this.getContext(), "");
			ContentItem[] children = contentCache.getContentItemsByParentContentItemId(contentItem.getContentId());
			// Orders by ascending track number, so tracks 3, 1, 2 become 1, 2, 3. A pair where
			// either number is missing compares as equal, and Arrays.sort on objects is stable, so
			// such pairs keep their cache order.
			Comparator<ContentItem> childrenComparator = new Comparator<ContentItem>()
			{
				@Override
				public int compare(ContentItem item1, ContentItem item2)
				{
					int comparisonValue = 0;
					if (item1.getTrackNumber() != null && item2.getTrackNumber() != null)
					{
						if (item1.getTrackNumber() > item2.getTrackNumber())
						{
							comparisonValue = 1;
						}
						else if (!item1.getTrackNumber().equals(item2.getTrackNumber()))
						{
							comparisonValue = -1;
						}
					}

					return comparisonValue;
				}
			};
			Arrays.sort(children, childrenComparator);
			contentItem.setChildren(children);
		}
	}

	/**
	 * Applies the now-playing highlight by feeding the controller's current item through the
	 * listener callback.
	 */
	private void updateNowPlayingState()
	{
		MediaPlayerController mediaPlayerController = MediaPlayerController.getInstance();
		ContentItem activeItem = mediaPlayerController.getNowPlaying();
		onNowPlayingChanged(activeItem);
	}

	/**
	 * Does nothing unless every deliverable file is on disk. Video items get the play icon. Other
	 * items count as in the playlist if they themselves are, or if every child is.
	 */
	private void updatePlaylistState()
	{
		if (isDownloaded())
		{
			if (contentItem.hasVideoFiles())
			{
				action.setImageResource(R.drawable.ic_play_small);
			}
			else
			{
				isInPlaylist = false;
				PlaylistController playlistController = PlaylistController.getInstance();
				Playlist currentPlaylist = playlistController.getCurrentPlaylist();

				// Check to see if children are in playlist.
				if (contentItem.hasChildren())
				{
					Integer childCount = 0;
					for (ContentItem child : contentItem.getChildren())
					{
						if (currentPlaylist.isInPlaylist(child))
						{
							childCount = childCount + 1;
						}
					}

					// All children must match. For example, with 3 children and only 2 in the
					// playlist, the counts differ and the flag stays false unless the item itself
					// is listed.
					if (childCount.equals(contentItem.getChildCount()))
					{
						isInPlaylist = true;
						areChildrenInPlaylist = true;
					}
				}

				// Check to see if this ContentItem is in the playlist
				if (currentPlaylist.isInPlaylist(contentItem))
				{
					isInPlaylist = true;
				}

				// Set Action Icon
				if (isInPlaylist)
				{
					action.setImageResource(R.drawable.ic_playlist_on);
				}
				else
				{
					action.setImageResource(R.drawable.ic_playlist_off);
				}
			}
		}
	}

	/**
	 * Requests every deliverable file not yet on disk and skips files already present. Items with
	 * several files get numbered names, so the second of three files of "Album" is named "Album 2
	 * of 3".
	 */
	public void downloadContent()
	{
		progressText.setText("");
		ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(true);

		if (deliverableFiles.length > 0)
		{
			for (int fileIndex = 0; fileIndex < deliverableFiles.length; fileIndex++)
			{
				String extension = deliverableFiles[fileIndex].getExtension();
				Long fileId = deliverableFiles[fileIndex].getFileId();

				if (!contentFileRepository.fileExists(fileId, extension))
				{
					String itemName = contentItem.getName();
					if (deliverableFiles.length > 1)
					{
						itemName = itemName + " " +
							Integer.toString(fileIndex + 1) + " of " +
							Integer.toString(deliverableFiles.length);
					}

					// A file starts at once while fewer than the maximum requests are active;
					// otherwise it is buffered for a completion callback to start later.
					if (contentFileRepository.getRequests().size() < Constants.MAX_CONCURRENT_DOWNLOADS)
					{
						contentFileRepository.requestFile(fileId, extension, deliverableFiles[fileIndex].getLength().longValue(), itemName);
					}
					else
					{
						contentFileRepository.bufferRequest(fileId, extension, deliverableFiles[fileIndex].getLength().longValue(), itemName);
					}
				}
			}
		}
	}

	/**
	 * True only when there is at least one deliverable file and every one exists locally; an empty
	 * file list counts as not downloaded.
	 */
	public Boolean isDownloaded()
	{
		Boolean filesDontExist = false;
		ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(true);

		if (deliverableFiles.length > 0)
		{
			for (int fileIndex = 0; fileIndex < deliverableFiles.length; fileIndex++)
			{
				Long fileId = deliverableFiles[fileIndex].getFileId();
				String extension = deliverableFiles[fileIndex].getExtension();

				if (!contentFileRepository.fileExists(fileId, extension))
				{
					filesDontExist = true;
				}
			}
		}
		else
		{
			filesDontExist = true;
		}

		return !filesDontExist;
	}

	/**
	 * True as soon as any single deliverable file exists; false when there are none.
	 */
	public Boolean hasDownloadedFiles()
	{
		ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(true);
		if (deliverableFiles.length > 0)
		{
			for (int fileIndex = 0; fileIndex < deliverableFiles.length; ++fileIndex)
			{
				Long fileId = deliverableFiles[fileIndex].getFileId();
				String extension = deliverableFiles[fileIndex].getExtension();

				if (contentFileRepository.fileExists(fileId, extension))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True if the repository reports any deliverable file as requested, whether or not that file
	 * has finished.
	 */
	public Boolean isDownloading()
	{
		Boolean isDownloading = false;
		ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(true);

		if (deliverableFiles.length > 0)
		{
			for (int fileIndex = 0; fileIndex < deliverableFiles.length; fileIndex++)
			{
				String fileExtension = deliverableFiles[fileIndex].getExtension();
				Long fileID = deliverableFiles[fileIndex].getFileId();

				if (contentFileRepository.hasBeenRequested(fileID, fileExtension))
				{
					isDownloading = true;
				}
			}
		}

		return isDownloading;
	}

	/**
	 * Matches the content-type string exactly.
	 */
	public boolean isMovie()
	{
		String contentType = contentItem.getContentType();
		return contentType.equals("Movie");
	}

	/**
	 * Opens VideoActivity on the first video file in stream mode. NEW_TASK lets the start work
	 * even when the view's context is not an Activity.
	 */
	public void streamContent()
	{
		if (contentItem.hasVideoFiles())
		{
			ContentFile[] videoFiles = contentItem.getVideoFiles();
			ContentFile videoFile = videoFiles[0];

			Context context = getContext();
			Intent intent = new Intent(context, VideoActivity.class);
			intent.putExtra("ContentId", contentItem.getContentId());
			intent.putExtra("FileId", videoFile.getFileId());
			intent.putExtra("File Type", videoFile.getType());
			intent.putExtra("PLAY MODE", PlayMode.Stream);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Takes the item and its children out of the playlist and stops playback if any of them is
	 * playing, all before deleting files, so the player is not left on a removed file. The
	 * playlist is written back after each removal.
	 */
	public void removeDownloadedFiles()
	{
		ContentItem nowPlaying = MediaPlayerController.getInstance().getNowPlaying();

		PlaylistController playlistController = PlaylistController.getInstance();
		Playlist currentPlaylist = playlistController.getCurrentPlaylist();

		if (currentPlaylist.isInPlaylist(contentItem))
		{
			currentPlaylist.removeItem(contentItem);
			PlaylistController.getInstance().setCurrentPlaylist(currentPlaylist);
			isInPlaylist = false;
		}

		if (nowPlaying != null)
		{
			if (nowPlaying.getContentId().equals(contentItem.getContentId()))
			{
				MediaPlayerController.getInstance().stop();
				MediaPlayerController.getInstance().terminateAllActivity();
			}
		}

		for (ContentItem item : contentItem.getChildren())
		{
			if (nowPlaying != null)
			{
				if (nowPlaying.getContentId().equals(item.getContentId()))
				{
					MediaPlayerController.getInstance().stop();
					MediaPlayerController.getInstance().terminateAllActivity();
				}
			}

			if (currentPlaylist.isInPlaylist(item))
			{
				currentPlaylist.removeItem(item);
				PlaylistController.getInstance().setCurrentPlaylist(currentPlaylist);
				areChildrenInPlaylist = false;
			}
		}

		// After deleting every deliverable file, updateDownloadState switches the row to the
		// not-downloaded state.
		ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(true);

		if (deliverableFiles.length > 0)
		{
			for (int fileIndex = 0; fileIndex < deliverableFiles.length; fileIndex++)
			{
				Long fileID = deliverableFiles[fileIndex].getFileId();
				String fileExtension = deliverableFiles[fileIndex].getExtension();
				contentFileRepository.removeDownloadedFile(fileID, fileExtension);
			}
		}

		updateDownloadState();
	}

	/**
	 * For each file, cancels the buffered request if one exists; only when none was buffered does
	 * it cancel the active download.
	 */
	public void cancelDownload()
	{
		ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(true);

		if (deliverableFiles.length > 0)
		{
			for (int fileIndex = 0; fileIndex < deliverableFiles.length; fileIndex++)
			{

				Long fileID = deliverableFiles[fileIndex].getFileId();
				String fileExtension = deliverableFiles[fileIndex].getExtension();
				if (!contentFileRepository.cancelBufferedRequest(fileID, fileExtension))
				{
					contentFileRepository.cancelDownloadRequest(fileID, fileExtension);
				}
			}
		}

		updateDownloadState();
	}

	/**
	 * A row with children always opens the child list, even if downloaded. A downloaded row
	 * without children plays, and any other row downloads.
	 */
	public void onClicked()
	{
		ContentItemAction action = ContentItemAction.Download;

		if (contentItem.hasChildren())
		{
			action = ContentItemAction.ViewChildren;
		}
		else if (isDownloaded())
		{
			action = ContentItemAction.Play;
		}

		performContentItemAction(action);
	}

	private void performContentItemAction(ContentItemAction action)
	{
		switch (action)
		{
			case Download:
				// A repeat click while files are requested does nothing; otherwise the progress
				// display is shown at once, before the first progress callback.
				if (!isDownloading())
				{
					if (EnoughSpaceAvailable())
					{
						downloadContent();
						setDownloading();
					}
					else
					{
						Toast.makeText(getContext(), "Insufficient space to download", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case TogglePlaylist:
				togglePlaylist();
				break;
			case Play:
				playContent();
				break;
			case ViewChildren:
				viewChildContentItems();
				break;
		}
	}

	/**
	 * Measures free bytes on internal or external storage, depending on the application setting,
	 * and compares them only with the size of the first video file or the first deliverable file.
	 */
	private boolean EnoughSpaceAvailable()
	{
		Long freeSpace = 0L;
		if (!ZalnoTecApplication.getUseExternalStorage())
		{
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			// Casting before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
			// free blocks is 4,096,000,000 bytes, above the int maximum of 2,147,483,647.
			long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			freeSpace = bytesAvailable;
		}
		else
		{
			Log.d("EnoughSpaceAvailable", "Using SD");
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			freeSpace = bytesAvailable;
		}

		Log.d("Freespace", freeSpace.toString());

		if (contentItem.hasVideoFiles())
		{
			ContentFile[] videoFiles = contentItem.getVideoFiles();
			ContentFile videoFile = videoFiles[0];
			Long fileSize = videoFile.getLength().longValue();
			if (freeSpace < fileSize)
			{
				return false;
			}
		}
		else
		{
			ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(false);

			if (deliverableFiles != null)
			{
				if (deliverableFiles.length > 0)
				{
					ContentFile deliverableFile = deliverableFiles[0];
					Long fileSize = deliverableFile.getLength().longValue();

					if (freeSpace < fileSize)
					{
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Video goes to VideoActivity without a play-mode extra. Other items play their first
	 * deliverable file from local storage through the media player in offline mode.
	 */
	private void playContent()
	{
		if (contentItem.hasVideoFiles())
		{
			ContentFile[] videoFiles = contentItem.getVideoFiles();
			ContentFile videoFile = videoFiles[0];

			Context context = getContext();
			Intent intent = new Intent(context, VideoActivity.class);
			intent.putExtra("ContentId", contentItem.getContentId());
			intent.putExtra("FileId", videoFile.getFileId());
			intent.putExtra("File Type", videoFile.getType());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		else
		{
			ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(false);

			if (deliverableFiles != null)
			{
				if (deliverableFiles.length > 0)
				{
					ContentFile deliverableFile = deliverableFiles[0];
					File deliverableFileONSDCard = contentFileRepository.getFile(deliverableFile.getFileId(), deliverableFile.getName());
					MediaPlayerController mediaPlayerController = MediaPlayerController.getInstance();

					mediaPlayerController.playItem(contentItem, deliverableFileONSDCard.getPath(), deliverableFile.getType(), deliverableFile.getFileId(), null, false, PlayMode.Offline);
				}
			}
		}
	}

	/**
	 * Uses the cached isInPlaylist to choose the branch. Removal takes out the item itself, or if
	 * it isn't listed and the children are, every listed child. Adding happens only for downloaded
	 * items. The playlist is saved and the icon recomputed at the end.
	 */
	private void togglePlaylist()
	{
		PlaylistController playlistController = PlaylistController.getInstance();
		Playlist currentPlaylist = playlistController.getCurrentPlaylist();

		if (isInPlaylist)
		{
			// Remove from playlist
			if (currentPlaylist.isInPlaylist(contentItem))
			{
				currentPlaylist.removeItem(contentItem);
				isInPlaylist = false;
			}
			else if (areChildrenInPlaylist)
			{
				// Check All Children and remove
				for (ContentItem item : contentItem.getChildren())
				{
					if (currentPlaylist.isInPlaylist(item))
					{
						currentPlaylist.removeItem(item);
					}
				}

				isInPlaylist = false;
				areChildrenInPlaylist = false;
			}
		}
		else
		{
			if (isDownloaded())
			{
				// Add this item if files exist
				ContentFile[] deliverableFiles = contentItem.getDeliverableFiles(false);
				if (deliverableFiles.length > 0)
				{
					currentPlaylist.addItem(contentItem);
					MediaPlayerController.getInstance().setPlaylist(currentPlaylist);
					// A count of 1 means this add went into an empty playlist, so the item is
					// preloaded by calling playContent after setting preload-only mode.
					if (currentPlaylist.getItemCount() == 1)
					{
						MediaPlayerController.getInstance().setPreloadItemOnly(true);
						playContent();
					}
					isInPlaylist = true;
				}

				if (contentItem.hasChildren())
				{
					// Add all child items
					for (ContentItem item : contentItem.getChildren())
					{
						if (!currentPlaylist.isInPlaylist(item))
						{
							currentPlaylist.addItem(item);
							MediaPlayerController.getInstance().setPlaylist(currentPlaylist);
							// The same preload applies to the first child that lands in an empty
							// playlist; its first deliverable file is handed to the player
							// directly.
							if (currentPlaylist.getItemCount() == 1)
							{
								MediaPlayerController.getInstance().setPreloadItemOnly(true);
								ContentFile[] childDeliverableFiles = item.getDeliverableFiles(false);

								if (childDeliverableFiles != null)
								{
									if (childDeliverableFiles.length > 0)
									{
										ContentFile deliverableFile = childDeliverableFiles[0];
										File deliverableFileONSDCard = contentFileRepository.getFile(deliverableFile.getFileId(), deliverableFile.getName());
										MediaPlayerController mediaPlayerController = MediaPlayerController.getInstance();
										mediaPlayerController.playItem(item, deliverableFileONSDCard.getPath(), deliverableFile.getType(), deliverableFile.getFileId(), null, false, PlayMode.Offline);

									}
								}

							}
						}
					}

					isInPlaylist = true;
					areChildrenInPlaylist = true;
				}
			}
		}

		// Saving the playlist before updatePlaylistState means the icon is recomputed from the
		// stored playlist.
		playlistController.setCurrentPlaylist(currentPlaylist);
		updatePlaylistState();
	}

	/**
	 * Opens ContentItemActivity for this item's id to list its children.
	 */
	private void viewChildContentItems()
	{
		Context context = getContext();
		Intent intent = new Intent(context, ContentItemActivity.class);
		intent.putExtra("ContentId", contentItem.getContentId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View view)
	{
		// Only the action button registers this view as its click listener, so only that id is
		// handled.
		switch (view.getId())
		{
			case R.id.view_horizontal_content_item_action:
				onActionClicked();
				break;
		}
	}

	/**
	 * For video items the button plays when downloaded and downloads otherwise. For other items it
	 * toggles playlist membership when downloaded and downloads otherwise.
	 */
	private void onActionClicked()
	{
		ContentItemAction action = ContentItemAction.Download;

		if (contentItem.hasVideoFiles())
		{
			if (isDownloaded())
			{
				action = ContentItemAction.Play;
			}

			performContentItemAction(action);
		}
		else
		{
			if (isDownloaded())
			{
				action = ContentItemAction.TogglePlaylist;
			}

			performContentItemAction(action);
		}

	}

	@Override
	public void onNowPlayingChanged(ContentItem activeItem)
	{
		if (activeItem != null)
		{
			// Rows are matched to the playing item by content id, so only the row showing the
			// playing item gets the highlight colour.
			if (activeItem.getContentId().equals(contentItem.getContentId()))
			{
				horizontalContentItemView.setBackgroundColor(getResources().getColor(R.color.content_item_now_playing_background_color));
			}
			else
			{
				horizontalContentItemView.setBackgroundColor(getResources().getColor(R.color.content_item_background_color));
			}
		}
		else
		{
			horizontalContentItemView.setBackgroundColor(getResources().getColor(R.color.content_item_background_color));
		}
	}

	@Override
	public void OnCurrentPlaylistChanged(Playlist currentPlaylist)
	{
		// Any playlist change recomputes the action icon and the cached flags.
		updatePlaylistState();
	}

	@Override
	public void onViewAttachedToWindow(View v)
	{
		// Both attach-state callbacks only write a log line.
		Log.d("Horizontal ContentItem View", "attached to window");
	}

	@Override
	public void onViewDetachedFromWindow(View v)
	{
		Log.d("Horizontal ContentItem View", "detached from window");
	}

	/* Begin Implement RepositoryFileDownloadProgressedListener */
	@Override
	public void onRepositoryFileDownloadProgressed(Long fileId, String extension)
	{
		// Progress events from every download reach every attached row, so only deliverable,
		// non-artwork files of this item are used. The percentage is computed over the whole item,
		// and post moves the update onto the UI thread.
		if (contentItem != null)
		{
			if (contentItem.isDeliverableFile(fileId) && !contentItem.isArtworkFile(fileId))
			{
				final double percentage = contentFileRepository.calculatePercentage(contentItem);
				post(new Runnable()
				{
					@Override
					public void run()
					{
						setDownloadProgress(percentage);
					}
				});
			}
		}
	}

	/* End Implement RepositoryFileDownloadProgressedListener */

	/* Begin Implement RepositoryFileDownloadedListener */
	@Override
	public void onRepositoryFileDownloaded(Long fileId, String extension, Long fileSize, String outputFileName)
	{
		// Each attached row receives every completion and filters by file id. Artwork for this
		// item or its root is shown, and the artwork buffer is drained. Completed deliverable
		// files refresh the row and log an event once everything is present. Finally, one buffered
		// content-file request is started if a slot is free.
		Log.d("onRepositoryFileDownloaded", "fileId received = " + Long.toString(fileId));
		Log.d("This Content Item ", "Content Id is " + Long.toString(contentItem.getContentId()));

		// Items with a non-zero root check the root's artwork, and their own isArtworkFile is not
		// consulted. If the root lookup throws, handling continues at the deliverable-file check.
		if (contentItem.getRootContentId() != null && contentItem.getRootContentId() != 0)
		{
			ContentCache contentCache = new ContentCache(getContext(), ZalnoTecApplication.getUserName());
			ContentItem parentItem;
			try
			{
				parentItem = contentCache.getContentItem(contentItem.getRootContentId());
				
				if (parentItem.isArtworkFile(fileId))
				{
					Log.d("artwork downloaded", outputFileName);
					if ((new File(outputFileName)).exists())
					{
						setArtwork(outputFileName);
					}

					// Starts at most one buffered artwork request per completion, so active
					// artwork requests stay at or below the cap.
					if (artworkRepository.getRequests().size() < Constants.MAX_CONCURRENT_DOWNLOADS)
					{
						RepositoryRequest nextRequest = artworkRepository.getNextBufferedRequest();
						if (nextRequest != null)
						{
							artworkRepository.requestFile(nextRequest.getFileId(), nextRequest.getExtension(), nextRequest.getTotalSize().longValue());
							artworkRepository.removeBufferedRequest(nextRequest.getFileId(), nextRequest.getExtension());
						}
					}
					return;
				}
			}
			catch (Exception ex)
			{

			}
		}

		else if (contentItem.isArtworkFile(fileId))
		{
			if ((new File(outputFileName)).exists())
			{
				setArtwork(outputFileName);
				Log.d("artwork downloaded", outputFileName);
			}

			if (artworkRepository.getRequests().size() < Constants.MAX_CONCURRENT_DOWNLOADS)
			{
				RepositoryRequest nextRequest = artworkRepository.getNextBufferedRequest();
				if (nextRequest != null)
				{
					artworkRepository.requestFile(nextRequest.getFileId(), nextRequest.getExtension(), nextRequest.getTotalSize().longValue());
					artworkRepository.removeBufferedRequest(nextRequest.getFileId(), nextRequest.getExtension());
				}
			}
			return;
		}

		if (contentItem.isDeliverableFile(fileId))
		{
			Log.d("file downloaded", outputFileName);
			updateDownloadState();

			if (isDownloaded())
			{
				storeDeviceEventLog("Content Item File Downloaded");
			}
		}

		// Starting one buffered request per completion keeps the number of active content
		// downloads at or below the cap.
		if (contentFileRepository.getRequests().size() < Constants.MAX_CONCURRENT_DOWNLOADS)
		{
			RepositoryRequest nextRequest = contentFileRepository.getNextBufferedRequest();
			if (nextRequest != null)
			{
				contentFileRepository.requestFile(nextRequest.getFileId(), nextRequest.getExtension(), nextRequest.getTotalSize().longValue(), nextRequest.getItemName());
				contentFileRepository.removeBufferedRequest(nextRequest.getFileId(), nextRequest.getExtension());
			}
		}
	}

	/* End Implement RepositoryFileDownloadedListener */

	private void storeDeviceEventLog(String eventId)
	{
		// Stores a device event for this item in the user's cache, then asks a new transmitter to
		// send the stored events.
		DeviceEvent deviceEventToAdd = new DeviceEvent();
		deviceEventToAdd.setDeviceToken(ZalnoTecApplication.getDeviceToken());
		deviceEventToAdd.setEventId(eventId);
		deviceEventToAdd.setContentItemId(contentItem.getContentId());

		ContentCache contentCache = new ContentCache(getContext(), ZalnoTecApplication.getUserName());
		contentCache.addDeviceEvent(deviceEventToAdd);

		Log.d("storeDeviceEventLog", deviceEventToAdd.getEventId() + "-" + deviceEventToAdd.getContentItemId());
		DeviceEventTransmitter eventTransmitter = new DeviceEventTransmitter(getContext());
		eventTransmitter.SendEvents();

	}

}
