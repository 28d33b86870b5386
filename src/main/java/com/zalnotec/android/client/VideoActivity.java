/*
 * Plays one content file on a SurfaceView through the shared MediaPlayerController singleton.
 * onStart resolves the item and file from intent extras into a local path or stream URL; once the
 * surface exists, surfaceCreated registers listeners and starts playback, and onPrepared attaches
 * the on-screen controller and sizes the surface. Playback position and full-screen state survive
 * a configuration change in a retained fragment and are reapplied on the next prepare and size
 * change. The fitted non-full-screen size is remembered so leaving full screen can restore it.
 */
package com.zalnotec.android.client;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentFile;
import com.zalnotec.android.content.ContentFileRepository;
import com.zalnotec.android.content.ContentItem;

/**
 * An activity that plays video content on a surface using {@link MediaPlayerController}.
 */
public class VideoActivity extends BaseRtmServiceActivity implements SurfaceHolder.Callback, MediaPlayerWrapper.OnVideoSizeChangedListener, MediaPlayerWrapper.OnPreparedListener, MediaPlayerController.OnFullScreenToggleRequestedListener {
	
	private SurfaceView surface;
	private SurfaceHolder holder;
	private String playablePath;
	private CustomMediaController controller;
	/**
	 * Retained across configuration changes under the tag "playbackState"; it carries the playback
	 * position and full-screen flag from the destroyed instance to the new one.
	 */
	private RetainedPlaybackStateFragment playbackStateFragment;
	
	
	/**
	 * Surface size last computed by setFitToFillAspectRatio; restored when leaving full screen,
	 * and zero until the first fit, which onVideoSizeChanged uses to skip its work.
	 */
	private int nonFullScreenHeight = 0;
	private int nonFullScreenWidth = 0;
	/**
	 * Surface size captured in surfaceCreated before any resizing, used as the bounding box when
	 * fitting the video.
	 */
	private int originalSurfaceHeight = 0;
	private int originalSurfaceWidth = 0;
	
	/**
	 * Video aspect ratio that setFitToFillAspectRatio replaces with 16:9, e.g. a 720x576 video
	 * gives 1.25.
	 */
	private final float DISNEY_ASPECT_RATIO = 1.25f;
	
	private ContentCache contentCache;
	private ContentFileRepository contentFileRepository;
	private ContentItem contentItem;
	private Long fileId;
	private String fileType;
	/**
	 * Falls back to Offline in onStart when the intent carries no mode.
	 */
	private PlayMode playMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        
        this.setupActionBar();
		
        contentCache = new ContentCache(this.getBaseContext(), getUserName());
        contentFileRepository = new ContentFileRepository(this.getBaseContext());
        surface = (SurfaceView) findViewById(R.id.surface_view_video);
        holder = surface.getHolder();
        holder.addCallback(this);  

        
		// On first creation a new fragment is added with position 0 and not full screen; after a
		// configuration change the existing one keeps the saved values.
		FragmentManager fm = getFragmentManager();
		playbackStateFragment = (RetainedPlaybackStateFragment) fm
				.findFragmentByTag("playbackState");
		
		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (playbackStateFragment == null) {
			playbackStateFragment = new RetainedPlaybackStateFragment();
			fm.beginTransaction().add(playbackStateFragment, "playbackState").commit();
			playbackStateFragment.setPlaybackPosition(0);
			playbackStateFragment.setFullScreen(false);

		}
	}
	
	@Override
	protected void onStart() {
        super.onStart();		
        
        // Extras are read again on every start, so the playable is resolved each time the activity
        // becomes visible.
        Bundle bundle = this.getIntent().getExtras();
		Long contentId = bundle.getLong("ContentId");
		fileId = bundle.getLong("FileId");
		fileType = bundle.getString(Constants.IntentExtra.FILE_TYPE);
		playMode = (PlayMode) bundle.getSerializable("PLAY MODE");
		
		if (playMode == null)
			playMode = PlayMode.Offline;
		
		// resolve playable values
		ContentItem contentItem = null;
		ContentFile file = null;
		if (contentId != null)
			contentItem = contentCache.getContentItem(contentId);
		if (fileId != null && contentItem != null)
			file = contentItem.getFile(fileId);
		
		// Fills contentItem, playablePath and fileType, which surfaceCreated later hands to
		// playItem.
		setPlayable(contentItem, file, fileType);
			
	}
	
	/**
	 * When no file was resolved, the first deliverable file of the item is used. Offline mode asks
	 * the repository for the local path; Stream mode builds a URL under the portal root, e.g. root
	 * + "/api/consumer-devices/files/stream/42" for file id 42. An explicit fileType wins over the
	 * file's own type.
	 */
	private void setPlayable(ContentItem item, ContentFile file, String fileType) {
		
		this.contentItem = item;
				
		if (file == null) {
			ContentFile[] downloadableFiles = contentItem.getDeliverableFiles(false);
			file = downloadableFiles[0];
		}
		
		if (playMode == PlayMode.Offline)
			playablePath = contentFileRepository.getFilePath(file.getFileId(), file.getName());
		else if (playMode == PlayMode.Stream) {
	        String portalRootUrl = ZalnoTecApplication.getPortalRootUrl();
	        playablePath = portalRootUrl + "/api/consumer-devices/files/stream/" + file.getFileId();
		}	
		
        this.fileType = fileType == null ? file.getType() : fileType;
	}
	
	/**
	 * A touch re-shows the controller once onPrepared has created it; before that touches pass
	 * straight to the superclass.
	 */
	public boolean onTouchEvent(MotionEvent event){
		if(controller != null && surface !=null)
			controller.show();
		return super.onTouchEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar(){
		// Action bar calls exist only from Honeycomb on, so title and up navigation are set only
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setTitle("Video Player");
			getActionBar().setDisplayHomeAsUpEnabled(true);

	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Up navigation stops playback and hides the controller before finishing; other items
	        // go to the superclass.
	        case android.R.id.home:
	        	MediaPlayerController.getInstance().stop();
				if(this.controller!=null){
					this.controller.hide();
				}
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Playback needs a live surface, so listeners are registered and playItem is called here
		// rather than in onStart.
		MediaPlayerController.getInstance().addOnPreparedListener(this);
		MediaPlayerController.getInstance().addOnFullScreenRequestedListener(this);
		MediaPlayerController.getInstance().addOnVideoSizeChangedListener(this);
		// Recorded before any layout change so later fitting uses the unresized bounds.
		originalSurfaceHeight = surface.getHeight();
		originalSurfaceWidth = surface.getWidth();
		MediaPlayerController.getInstance().playItem(contentItem, playablePath, fileType, fileId, holder, false, playMode);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Removes the three listeners added in surfaceCreated so the singleton stops calling back
		// into this activity.
		MediaPlayerController.getInstance().removeOnFullScreenRequestedListener(this);
		MediaPlayerController.getInstance().removeOnPreparedListener(this);
		MediaPlayerController.getInstance().removeOnVideoSizeChangedListener(this);
	}
	
	@Override
	protected void onDestroy(){

		// Only a configuration change saves position and full-screen state for the next instance;
		// every destroy then hides the controller and stops playback.
		if (this.isChangingConfigurations()) {
			playbackStateFragment.setPlaybackPosition(MediaPlayerController.getInstance().getCurrentPosition());
			playbackStateFragment.setFullScreen(MediaPlayerController.getInstance().isFullScreen);
			Log.d("Fullscreen stored as ", Boolean.toString(MediaPlayerController.getInstance().isFullScreen));
		}
		if(this.controller!=null){
			this.controller.hide();
		}
		MediaPlayerController.getInstance().stop();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayerWrapper mp) {
		// The controller is created only on the first prepare and anchored to the surface; later
		// prepares reuse it.
		if(this.controller==null){
			this.controller = new CustomMediaController(this);
			controller.setMediaPlayer(MediaPlayerController.getInstance());
			controller.setAnchorView(surface);
			controller.setEnabled(true);
			controller.show();
		}
		setFitToFillAspectRatio(mp, mp.getVideoWidth(), mp.getVideoHeight());

		
		//Seek current MediaPlayer instance to the stored position
		Integer position = playbackStateFragment.getPlaybackPosition();
		// A position above zero comes from a configuration change; it is applied once and reset to
		// 0 so a later prepare does not seek again.
		if (position.intValue() > 0) {
			mp.seekTo(position);
			playbackStateFragment.setPlaybackPosition(0);
		}
	}
	
	/**
	 * Fits the video inside the original surface size, keeping its aspect ratio. Example: surface
	 * 1280x800, video 640x360 gives ratio_width 2.0 and ratio_height about 2.22; width is the
	 * tighter limit, so the result is 1280x720. The result is also stored as the non-full-screen
	 * size.
	 */
	private void setFitToFillAspectRatio(MediaPlayerWrapper mp, int videoWidth, int videoHeight) {
		//Set AspectRatio to fill the screen
		if (mp != null) {
			int surfaceView_Width = this.originalSurfaceWidth;
			int surfaceView_Height = this.originalSurfaceHeight;
	
			float video_Width = mp.getVideoWidth();
			float video_Height = mp.getVideoHeight();
			Log.d("SetFitToFillAspectRatio - media player reported width = ", Float.toString(video_Width));
			Log.d("SetFitToFillAspectRatio - media player reported height = ", Float.toString(video_Height));
			float ratio_width = surfaceView_Width / video_Width;
			float ratio_height = surfaceView_Height / video_Height;
			float aspectRatio = video_Width / video_Height;
			Log.d("SetFitToFillAspectRatio - calculated aspect ratio = ", Float.toString(aspectRatio));
			
			//Show 5:4 video as 16:9 to avoid letterboxes
			float forcedAspectRatio = 16f / 9f;
			Log.d("SetFitToFillAspectRatio - forced aspect ratio = ", Float.toString(forcedAspectRatio));
			if (aspectRatio == DISNEY_ASPECT_RATIO){
				aspectRatio = forcedAspectRatio;			
			}
			Log.d("SetFitToFillAspectRatio", "Using aspect ratio - " + Float.toString(aspectRatio));
			
			ViewGroup.LayoutParams layoutParams = surface.getLayoutParams();
			
			//Fill
			if (ratio_width > ratio_height){
				layoutParams.width = (int) (surfaceView_Height * aspectRatio);
				layoutParams.height = surfaceView_Height;
			}
			else{
				layoutParams.width = surfaceView_Width;
		        layoutParams.height = (int) (surfaceView_Width / aspectRatio);
			}
			
			Log.d("SetFitToFillAspectRatio - surface width = ", Integer.toString(surfaceView_Width));
			Log.d("SetFitToFillAspectRatio - surface height = ", Integer.toString(surfaceView_Height));
			Log.d("SetFitToFillAspectRatio - new width = ", Integer.toString(layoutParams.width));
			Log.d("SetFitToFillAspectRatio - new height = ", Integer.toString(layoutParams.height));
	        this.nonFullScreenHeight = layoutParams.height;
	        this.nonFullScreenWidth = layoutParams.width;
			surface.setLayoutParams(layoutParams);
		}
		else{
			Log.d("SetFitToFillAspectRatio","MediaPlayerWrapper is null");
		}
	}
	
	@Override
	public void onFullScreenToggleRequested(Boolean fullScreen, MediaPlayerWrapper mpw) {	
		// Entering full screen hides the action bar and stretches the surface, with the button
		// switched to "shrink"; leaving shows the action bar, restores the stored fitted size and
		// switches the button to "expand".
		if (fullScreen) {
			Integer currentWidth = mpw.getVideoWidth();
			Integer currentHeight = mpw.getVideoHeight();
			Log.d("FullScreenToggleRequested", "Current Width is " + currentWidth.toString() + "," + "Current Height is " + currentHeight.toString());
		    setFullScreenPlayback(mpw);
			controller.setFullScreenToggleButtonMode("shrink");
			Log.d("FullScreenToggleRequested","New Layout applied");
		} else {
			showActionBar();
			ViewGroup.LayoutParams layoutParams = surface.getLayoutParams();
			layoutParams.width = nonFullScreenWidth;
			layoutParams.height = nonFullScreenHeight;
			// Also fixes the surface buffer to the stored fitted size.
			holder.setFixedSize(nonFullScreenWidth, nonFullScreenHeight);
			controller.setFullScreenToggleButtonMode("expand");
		}

	}

	/**
	 * Acts only when the screen is landscape or square; in portrait just the action bar is hidden.
	 * The final layout is the full screen size, e.g. 1920x1080, whatever the video's aspect ratio.
	 */
	private void setFullScreenPlayback(MediaPlayerWrapper mpw) {
	        // Get the dimensions of the device's screen
			Display display = this.getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size);
	        int screenWidth = size.x;
	        int screenHeight = size.y;
	        
	        //Hide the Action Bar
			hideActionBar();
			
			if (screenWidth >=  screenHeight){
				float video_Width = mpw.getVideoWidth();
				float video_Height = mpw.getVideoHeight();
				
				Log.d("Going to full screen - media player reported width = ", Float.toString(video_Width));
				Log.d("Going to full screen - media player reported height = ", Float.toString(video_Height));
				
				float ratio_width = screenWidth / video_Width;
				float ratio_height = screenHeight / video_Height;
				float aspectratio = video_Width / video_Height;
				
				Log.d("Going to full screen", "Video reported aspect ratio is " + Float.toString(aspectratio));

				ViewGroup.LayoutParams layoutParams = surface.getLayoutParams();
				
				//Best fit
				if (ratio_width > ratio_height){
					layoutParams.width = (int) (screenHeight * aspectratio);
					layoutParams.height = screenHeight;
				}
				else{
					layoutParams.width = screenWidth;
			        layoutParams.height = (int) (screenWidth / aspectratio);
				}
				
				//Stretch over the whole screen to avoid letterboxes
				layoutParams.width = screenWidth;
				layoutParams.height = screenHeight;
				surface.setLayoutParams(layoutParams);
				Log.d("SetFullscreenPlayback","Params are " + screenWidth + " x " + screenHeight);
			}
	 }
	
	private void hideActionBar(){
		getActionBar().hide();
	}
	private void showActionBar(){
		getActionBar().show();
	}
	private boolean isSurfaceLandscape(){
		return surface.getHeight() < surface.getWidth();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayerWrapper mediaPlayerWrapper, int width, int height) {
		Log.d("VideoSizeChanged","Width is "+Integer.toString(width)+","+"Height is "+Integer.toString(height));

		//Play video in un-stretched fitted mode first time
		if ((this.nonFullScreenWidth != 0) && (this.nonFullScreenHeight != 0)){
		
			if ((width != this.nonFullScreenWidth) || (height != this.nonFullScreenHeight))
				this.setFitToFillAspectRatio(mediaPlayerWrapper, width, height);
			
			Boolean fullScreen = playbackStateFragment.getFullScreen();
			Log.d("Fullscreen restored to ", Boolean.toString(fullScreen));
			Boolean currentFullScreen = MediaPlayerController.getInstance().isFullScreen;
			if (currentFullScreen && fullScreen){
				setFullScreenPlayback(mediaPlayerWrapper);
				controller.setFullScreenToggleButtonMode("shrink");
			}
		}
		

	}

}
