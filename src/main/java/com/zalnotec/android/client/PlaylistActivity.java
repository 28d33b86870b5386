/*
 * Shows the current playlist below a now-playing panel with artwork, title, author, elapsed and
 * remaining time, a seek bar, and transport, shuffle and repeat buttons. onCreate reads the
 * playlist from the PlaylistController singleton into the list adapter. It also starts a
 * background task that polls MediaPlayerController every second for the position, and registers
 * now-playing and play-state listeners that onDestroy removes again. Tapping a row plays it, while
 * a swipe first runs a slide-out animation whose end removes the item from the adapter, the
 * playlist and the player. The options menu can clear the whole playlist after a confirmation.
 */
package com.zalnotec.android.client;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnotec.android.StringHelper;
import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistController;

public class PlaylistActivity extends Activity implements MediaPlayerController.OnNowPlayingChangedListener,
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener {

	private PlaylistListViewAdapter adapter;
	private ListView playlistListView;
	private ImageView artworkView;
	private TextView currentPositionView;
	private TextView remainingView;
	private TextView titleView;
	private TextView authorView;
	private SeekBar seekBar;

	private MediaPlayerController mediaPlayerController;
	private PlayStatePlayPauseButtonUpdater playStateUpdater;
	private PlaylistController playlistController;

	private ImageButton previousButton;
	private ImageButton nextButton;
	private ImageButton playPauseButton;
	private ImageButton shuffleButton;
	private ImageButton repeatButton;
	private NowPlayingAsyncTask task;
	/**
	 * This flag is only assigned here, so the polling loop ends when cancel(true) interrupts the
	 * task's thread, not through the flag.
	 */
	private Boolean shouldPoll = true;
	/**
	 * The seek target in seconds, recorded from user drags and applied when the touch ends.
	 */
	private int seekedProgress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_playlist);

		// instantiate private members
		this.mediaPlayerController = MediaPlayerController.getInstance();
		this.playlistController = PlaylistController.getInstance();

		// get content items of playlist and create adapter for listview
		ContentItem[] selectedItems = this.playlistController
				.getCurrentPlaylist().getItems();
		// The adapter holds this snapshot of the playlist's items; clearing the playlist builds a
		// new adapter rather than refreshing this one.
		this.adapter = new PlaylistListViewAdapter(getBaseContext(),
				android.R.layout.simple_list_item_1, selectedItems);

		this.playlistListView = (ListView) this
				.findViewById(R.id.list_view_playlist_items);

		// get components
		this.artworkView = (ImageView) this
				.findViewById(R.id.view_playlist_now_playing_artwork);
		this.currentPositionView = (TextView) this
				.findViewById(R.id.view_playlist_now_playing_position);
		this.remainingView = (TextView) this
				.findViewById(R.id.view_playlist_now_playing_remainder);
		this.titleView = (TextView) this
				.findViewById(R.id.view_playlist_now_playing_title);
		this.authorView = (TextView) this
				.findViewById(R.id.view_playlist_now_playing_author);
		this.seekBar = (SeekBar) this
				.findViewById(R.id.view_playlist_now_playing_seek_bar);
		this.previousButton = (ImageButton) this
				.findViewById(R.id.view_playlist_previous_button);
		this.nextButton = (ImageButton) this
				.findViewById(R.id.view_playlist_next_button);
		this.playPauseButton = (ImageButton) this
				.findViewById(R.id.view_playlist_play_pause_button);
		this.shuffleButton = (ImageButton) this
				.findViewById(R.id.view_playlist_shuffle_button);
		this.repeatButton = (ImageButton) this
				.findViewById(R.id.view_playlist_repeat_button);

		// The polling task runs off the UI thread for the life of the activity and is cancelled
		// both on Up navigation and in onDestroy.
		task = new NowPlayingAsyncTask();
		task.execute();

		// set event handlers
		this.nextButton.setOnClickListener(new NextButtonOnClickListener());
		this.previousButton.setOnClickListener(new PreviousButtonOnClickListener());
		this.playPauseButton.setOnClickListener(new PlayPauseButtonOnClickListener());
		this.shuffleButton.setOnClickListener(new ShuffleButtonOnClickListener());
		this.repeatButton.setOnClickListener(new RepeatButtonOnClickListener());
		
		this.seekBar.setOnSeekBarChangeListener(this);

		this.playlistListView.setOnItemClickListener(this);
		this.playlistListView.setAdapter(this.adapter);
		this.playlistListView.invalidate();

		// update the interface; both listeners are removed in onDestroy
		this.mediaPlayerController.addNowPlayingChangedListener(this);
		this.playStateUpdater = new PlayStatePlayPauseButtonUpdater(playPauseButton);
		this.mediaPlayerController.addPlayStateChangedListener(this.playStateUpdater);

		// detect swipes on list items to remove them
		this.swipeDetector = new SwipeDetector();
		// onItemClick asks this detector whether the click came from a swipe, and the answer
		// decides between removing the item and playing it.
		this.playlistListView.setOnTouchListener(this.swipeDetector);

		// Fills the panel from whatever is playing right now, before any change callback has
		// arrived.
		updateNowPlaying();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playlist, menu);
		return true;
	}
	
	@Override
	protected void onResume()
	{
		// Refreshed on every resume because the shuffle and repeat state is held in the shared
		// controller, not in this activity.
		this.mediaPlayerController.setRepeatButtonDisplayState(this.repeatButton);
		this.mediaPlayerController.setShuffleButtonDisplayState(this.shuffleButton);
		super.onResume();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Stops the polling loop before closing, as onDestroy also does.
			task.cancel(true);
			finish();
			return true;
		} else if(item.getItemId() == R.id.playlist_clear)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.clear_playlist_prompt)
			       .setPositiveButton(R.string.yes_clear_the_playlist, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   MediaPlayerController controller = MediaPlayerController.getInstance();
			        	   
			        	   controller.terminateAllActivity();
			        	   PlaylistController.getInstance().clearCurrentPlaylist();
			        	   
			        	   updateNowPlaying();
			        	   
			       			// After the player is terminated and the playlist cleared, the list is
			       			// rebuilt from the controller's new items; a fresh adapter is needed
			       			// because the old one still holds the previous array.
			       			ContentItem[] selectedItems = playlistController.getCurrentPlaylist().getItems();
		       				adapter = new PlaylistListViewAdapter(getBaseContext(), android.R.layout.simple_list_item_1, selectedItems);
			       			adapter.notifyDataSetChanged();
			       			playlistListView.setAdapter(adapter);
			       			playlistListView.invalidate();
			           }
			       }).setNegativeButton(R.string.no_dont_clear_the_playlist, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               // User cancelled the dialog
			           }
			       });
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		// The clear branch also falls through to here, returning the superclass result once the
		// dialog is shown.
		return super.onOptionsItemSelected(item);
	}

	private void updateNowPlaying() {
		onNowPlayingChanged(mediaPlayerController.getNowPlaying());
	}

	/**
	 * Called from the polling thread, so the views are touched only inside runOnUiThread. The seek
	 * bar works in whole seconds: with current 65 and remaining 115, its max is 180 and its
	 * progress is 65.
	 */
	private void updateNowPlayingPositions(final int current, final int remaining) {

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				currentPositionView.setText(StringHelper
						.getDurationString(current));
				remainingView.setText(StringHelper
						.getDurationString(remaining));
				seekBar.setMax(current + remaining);
				seekBar.setProgress(current);
			}
		});
	
	}

	/**
	 * Holds the artwork chosen by the last update; the image view changes only when that file
	 * exists on disk, so otherwise the previous picture stays.
	 */
	ContentFile artworkFile;
	
	@Override
	public void onNowPlayingChanged(ContentItem contentItem) {

		if (contentItem != null && !contentItem.hasVideoFiles()) {

			// An item with no root content id, or a root id of 0, uses its own preview image; any
			// other item uses the root item's image from the user's content cache. Any exception
			// there, including one from a null root item, falls back to the item's own image.
			if (contentItem.getRootContentId() == null) {
				artworkFile = contentItem.getPreviewImage();
			} else if (contentItem.getRootContentId() == 0) {
				artworkFile = contentItem.getPreviewImage();
			} else {
				ContentCache contentCache = new ContentCache(getBaseContext(), ZalnoTecApplication.getUserName());
				try {
					ContentItem parentItem = contentCache.getContentItem(contentItem
							.getRootContentId());
					artworkFile = parentItem.getPreviewImage();
				} catch (Exception ex) {
					artworkFile = contentItem.getPreviewImage();
				}
			}

			if (artworkFile != null) {
				ArtworkRepository artworkRepository = new ArtworkRepository(
						getBaseContext());

				if (artworkRepository.fileExists(artworkFile.getFileId(), artworkFile.getName())) {
					String artworkPath = artworkRepository
							.getFilePath(artworkFile.getFileId(), artworkFile.getName());
					Bitmap bitmap = BitmapFactory.decodeFile(artworkPath);
					this.artworkView.setImageBitmap(bitmap);
				}
			}

			this.titleView.setText(contentItem.getName());
			this.authorView.setText(contentItem.getAuthor());
			seekBar.setEnabled(true);
		} else {
			this.artworkView.setImageBitmap(null);
			this.titleView.setText("");
			this.authorView.setText("");
			this.currentPositionView.setText("0:00");
			this.remainingView.setText("0:00");
			seekBar.setProgress(0);
			seekBar.setEnabled(false);
		}

	}
	
	private class NowPlayingAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {
				
				while (shouldPoll) {

					if (mediaPlayerController.getNowPlaying() != null) {
						// Milliseconds are cut to whole seconds before subtracting: a position of
						// 65432 ms and a duration of 180999 ms give 65 and 180, so 115 seconds
						// remain.
						int currentPositionSeconds = mediaPlayerController
								.getCurrentPosition() / 1000;
						int durationSeconds = mediaPlayerController
								.getDuration() / 1000;
						int remainderSeconds = durationSeconds
								- currentPositionSeconds;

						updateNowPlayingPositions(currentPositionSeconds,
								remainderSeconds);
					} else {
						updateNowPlayingPositions(0, 0);
					}

					// cancel(true) interrupts this sleep, and the resulting InterruptedException
					// lands in the empty catch and ends the task.
					Thread.sleep(1000);
				}

			} catch (Exception ex) {
			}
			return null;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancelling the task and removing both controller listeners keeps the singleton from
		// calling into a destroyed activity.
		task.cancel(true);
		this.mediaPlayerController.removeNowPlayingChangedListener(this);
		this.mediaPlayerController.removePlayStateChangedListener(this.playStateUpdater);
		super.onDestroy();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		// Only user drags are recorded, so the polling task's setProgress calls, which report
		// fromUser as false, cannot move the seek target.
		if(fromUser)
			this.seekedProgress = progress;
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// A touch released without a drag seeks to where the bar already is.
		this.seekedProgress = seekBar.getProgress();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		// Seconds are turned back into milliseconds: a target of 65 seeks to 65000.
		this.mediaPlayerController.seekTo(this.seekedProgress * 1000);
	}

	public static final int MSG_ANIMATION_REMOVE = 2;
	private Animation getDeleteAnimation(float fromX, float toX, int adapterPosition) {
		
		// Slides the row right by its own width, starting after 100 ms and running for 800 ms on
		// an anticipate-overshoot curve; the listener removes the item when it ends.
		TranslateAnimation animation = new TranslateAnimation(fromX , toX, 0, 0);
		animation.setStartOffset(100);
		animation.setDuration(800);
		
		animation.setAnimationListener(new DeleteAnimationListener(adapterPosition));
		animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.anticipate_overshoot_interpolator));

		return animation;
	}
	
	/**
	 * This only starts the animation; DeleteAnimationListener removes the item later, when the
	 * animation ends.
	 */
	private void animateRemoveItem(final int position, final View view)
	{
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				view.startAnimation(getDeleteAnimation(0, view.getWidth(), position));
			}
		});
	}
	
	/**
	 * Runs on the UI thread because it changes the adapter. If the removed item matches the
	 * now-playing one by content id, playback is stopped first, and the method remembers whether
	 * it was playing.
	 */
	private void removeItem(final int position)
	{
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ContentItem toRemove = adapter.getItem(position);

				Boolean wasPlaying = false;
				
				// if this item is currently playing, stop it before removing it
				ContentItem nowPlaying = mediaPlayerController.getNowPlaying();
				if(nowPlaying != null && nowPlaying.getContentId().equals(toRemove.getContentId()))
				{
					if(mediaPlayerController.getPlayState() == PlayState.Playing)
						wasPlaying = true;
					mediaPlayerController.stop();
				}
				
				// The playlist is written back to PlaylistController and the adapter drops the
				// same item. The player receives the updated playlist before playNext is called.
				Playlist playlist = playlistController.getCurrentPlaylist();
				playlist.removeItem(toRemove);
				playlistController.setCurrentPlaylist(playlist);

				adapter.remove(toRemove);
				adapter.notifyDataSetChanged();
				
				// update media player controller's playlist
				mediaPlayerController.setPlaylist(PlaylistController.getInstance().getCurrentPlaylist());
				
				if(wasPlaying)
				{
					mediaPlayerController.playNext();
				}			
				
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		
		// A click that ended a swipe removes the row with an animation instead of playing it.
		if(this.swipeDetector.swipeDetected())
		{
			
			Toast.makeText(getApplicationContext(), "SWIPE", Toast.LENGTH_SHORT).show();
			
			animateRemoveItem(position, view);
		}
		else
		{
			Playlist currentPlaylist = MediaPlayerController.getInstance().getPlaylist();
	
			// When the player has no playlist, or has a System one, it is switched to the current
			// playlist before the row handles the click.
			if(currentPlaylist == null || currentPlaylist.getPlaylistType().equals(Playlist.PlaylistType.System))
				MediaPlayerController.getInstance().setPlaylist(PlaylistController.getInstance().getCurrentPlaylist());
			
			PlaylistItemView item = (PlaylistItemView)view;
			item.onClicked();
		}
		
		
	}
	
	/**
	 * Carries the row position captured when the swipe happened, so removal uses that index once
	 * the animation has ended.
	 */
	public class DeleteAnimationListener implements Animation.AnimationListener
	{
		private int position;
		
		public DeleteAnimationListener(int position)
		{
			this.position = position;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			removeItem(position);	
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
	}
	/**
	 * Assigned in onCreate and read by onItemClick.
	 */
	private SwipeDetector swipeDetector;
	
}
