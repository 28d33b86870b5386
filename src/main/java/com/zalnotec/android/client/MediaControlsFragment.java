/*
 * Shows a compact now-playing bar with title, author, previous, next, play/pause and playlist
 * buttons, driven by the MediaPlayerController singleton. onCreateView builds the view, attaches
 * the click listeners and registers two listeners on the controller: the fragment itself for
 * now-playing changes, and a PlayStatePlayPauseButtonUpdater for the play/pause icon.
 * onDestroyView removes both, which matters because the singleton outlives the view. The current
 * item is pushed into the view once at creation, so the bar is filled before any change arrives.
 */
package com.zalnotec.android.client;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnotec.android.content.ArtworkRepository;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;

public class MediaControlsFragment extends Fragment implements
		MediaPlayerController.OnNowPlayingChangedListener {

	TextView title;
	TextView author;
	ImageButton nextButton;
	ImageButton previousButton;
	ImageButton playPauseButton;
	ImageButton playlistButton;
	PlayStatePlayPauseButtonUpdater playStateUpdater;
	
	ContentFileRepository contentFileRepository;
	ArtworkRepository artworkRepository;

	public MediaControlsFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Registered on the singleton each time the view is created and removed in onDestroyView.
		// The callbacks write to title and author.
		MediaPlayerController.getInstance().addNowPlayingChangedListener(this);

		Context context = getActivity().getBaseContext();

		this.artworkRepository = new ArtworkRepository(context);
		this.contentFileRepository = new ContentFileRepository(context);

		View view = inflater.inflate(R.layout.fragment_media_controls, container, false);
		
		playlistButton = (ImageButton) view
				.findViewById(R.id.view_media_controls_playlist);
		// The playlist button starts with the off icon, and a tap opens PlaylistActivity.
		playlistButton.setImageResource(R.drawable.ic_playlist_off);
		
		playlistButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent playlistIntent = new Intent(getActivity(), PlaylistActivity.class);
				startActivity(playlistIntent);
				
			}
		});
		
		title = (TextView) view
				.findViewById(R.id.view_media_controls_title);
		author = (TextView) view
				.findViewById(R.id.view_media_controls_author);

		previousButton = (ImageButton) view.findViewById(R.id.view_media_controls_previous);
		previousButton.setOnClickListener(new PreviousButtonOnClickListener());		
		
		nextButton = (ImageButton) view.findViewById(R.id.view_media_controls_next);
		nextButton.setOnClickListener(new NextButtonOnClickListener());

		playPauseButton = (ImageButton) view.findViewById(R.id.view_media_controls_play_pause);
		playPauseButton.setOnClickListener(new PlayPauseButtonOnClickListener());
		
		// Kept in a field so that onDestroyView can remove this same instance from the controller.
		playStateUpdater = new PlayStatePlayPauseButtonUpdater(playPauseButton);
		MediaPlayerController.getInstance().addPlayStateChangedListener(playStateUpdater);
		
		// Runs only after title and author are bound, because updateNowPlaying writes to them.
		updateNowPlaying(MediaPlayerController.getInstance().getNowPlaying());

		return view;
	}

	@Override
	public void onDestroyView() {
		MediaPlayerController.getInstance().removeNowPlayingChangedListener(this);
		MediaPlayerController.getInstance().removePlayStateChangedListener(playStateUpdater);
		// The listeners are removed before the superclass tears the view down, so no callback
		// reaches the detached title and author views.
		super.onDestroyView();
	}


	@Override
	public void onNowPlayingChanged(ContentItem contentItem) {

		updateNowPlaying(contentItem);
	}

	private void updateNowPlaying(ContentItem contentItem) {

		// A null item or a video item leaves the previous title and author showing rather than
		// clearing them.
		if (contentItem != null && !contentItem.hasVideoFiles()) {
			this.title.setText(contentItem.getName());
			this.author.setText(contentItem.getAuthor());
		}

	}
}
