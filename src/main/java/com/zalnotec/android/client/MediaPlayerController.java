/*
 * Plays content items through a MediaPlayerWrapper and relays player callbacks to registered
 * listeners. It also records playback events as device events. For "Widevine Media" files,
 * playItemInternal starts a DrmRequest thread that fetches a playtoken and checks or acquires
 * rights through a DrmManagerClient. That thread posts codes to mHandler on the main looper, which
 * sets the data source and prepares through startPlaying or startStreaming. onPrepared then starts
 * playback unless preloadItemOnly is set, and onCompletion moves through the playlist for items
 * without video files. The paths share player, currentItem, currentFilePath, currentPlayMode and
 * drmManagerClient, and the last one is swapped only while holding the controller's lock.
 */
package com.zalnotec.android.client;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.Toast;

import com.zalnotec.android.content.ContentCache;
import com.zalnotec.android.content.ContentItem;
import com.zalnotec.android.content.Playlist;
import com.zalnotec.android.content.PlaylistItem;
import com.zalnotec.android.portal.consumerdevices.DeviceEvent;
import com.zalnotec.android.portal.consumerdevices.Property;
import com.zalnotec.android.portal.drm.DrmClient;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One object serves as the listener for every player it creates and as the MediaController control
 * surface. The control methods return false or 0 whenever no player exists.
 */
public class MediaPlayerController implements MediaPlayerWrapper.OnPreparedListener,
    MediaPlayerWrapper.OnCompletionListener, MediaController.MediaPlayerControl,
    MediaPlayerWrapper.OnVideoSizeChangedListener,
    MediaPlayerWrapper.OnErrorListener, MediaPlayerWrapper.OnInfoListener {

  /**
   * Created lazily by getInstance. Because the constructor is private, every caller shares this
   * one controller with its listener lists and playback state.
   */
  private static MediaPlayerController instance = null;

  /**
   * Message codes handled by mHandler. This class posts codes 1 to 5, forwards 701 and 703 from
   * onInfo, and sends the codes 6 and 7 and raw DRM error types, which reach the handler's default
   * case.
   */
  public static final int START_PLAYING_MSG = 1;
  public static final int START_STREAMING_MSG = 2;
  public static final int RIGHTS_INSTALLED_MSG = 3;
  public static final int ACQUIRE_DRM_INFO_FAILED_MSG = 4;
  public static final int WIDEVINE_PLAYBACK_ERROR = 5;

  /**
   * Compared directly with the what argument of onInfo and reused unchanged as handler codes, so
   * they must stay distinct from codes 1 to 5.
   */
  public static final int MEDIA_INFO_BUFFERING_START = 701;
  public static final int MEDIA_INFO_BUFFERING_END = 702;
  public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

  // Drm Variables

  private DrmManagerClient drmManagerClient;
  /**
   * The most recent rights request. Each Widevine play replaces it without stopping the earlier
   * thread.
   */
  private DrmRequest drmRequest;
  private FileInputStream fileStream;

  public static MediaPlayerController getInstance() {
    if (instance == null) {
      instance = new MediaPlayerController();
    }
    return instance;
  }

  private MediaPlayerController() {
  }

  /**
   * Uses the application context, so no Activity is needed. Every call in this class comes from
   * mHandler, which runs on the main looper.
   */
  public void displayDebugToast(String debugMessage) {
    Toast.makeText(ZalnoTecApplication.getContext(), debugMessage,
        Toast.LENGTH_LONG).show();
  }

  /**
   * Uses the path and mode stored by playItemInternal. prepareAsync returns at once, and playback
   * starts later when onPrepared calls playPause.
   */
  public void startStreaming() throws IllegalArgumentException,
      IllegalStateException, IOException {
    player.setDataSource(currentFilePath, currentPlayMode);
    player.prepareAsync();
  }

  /**
   * prepare() blocks the calling thread. That is the main looper when reached through
   * START_PLAYING_MSG, or the thread that called playItemInternal for offline files that are not
   * Widevine.
   */
  public void startPlaying() throws IllegalStateException, IOException {
    player.setDataSource(currentFilePath, currentPlayMode);
    player.prepare();
  }

  /**
   * Bound to the main looper so that the DrmRequest thread and the player callbacks can post work
   * here. Toasts and data-source calls then run on the main thread.
   */
  @SuppressLint("HandlerLeak")
  public Handler mHandler = new Handler(Looper.getMainLooper()) {

    /*
     * handleMessage() defines the operations to perform when the Handler
     * receives a new Message to process.
     */
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case START_PLAYING_MSG: // Start Playing
        try {
          // stop() may have released and nulled the player between posting and handling, and in
          // that case the message is dropped.
          if (player != null) {
            startPlaying();
          }
        } catch (IllegalStateException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
          // Only an IOException is shown to the user. An IllegalStateException is just printed.
          sendEmptyMessage(WIDEVINE_PLAYBACK_ERROR);
        }
        break;
      // Failures while starting a stream are printed only, and no toast is shown.
      case START_STREAMING_MSG: // Start Streaming
        try {
          if (player != null) {
            startStreaming();
          }
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalStateException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
        break;
      case RIGHTS_INSTALLED_MSG: // Rights have been installed
        // Offline installs get no toast. For them the install instead starts playback through
        // treatAsRightsValid.
        if (currentPlayMode.equals(PlayMode.Stream)) {
          displayDebugToast("Rights Installed");
        }
        break;
      case ACQUIRE_DRM_INFO_FAILED_MSG: // Acquire DRM Info failed
        // The text from WVLastErrorKey, or its fallback, supplied by DrmRequest.onError for
        // TYPE_ACQUIRE_DRM_INFO_FAILED.
        String errorMessage = (String) msg.obj;
        displayDebugToast("Failed To Acquire DRM Info - Error is "
            + errorMessage);

        break;
      case WIDEVINE_PLAYBACK_ERROR: // Playback error occurred
        // arg1/arg2 are what/extra from onError. When posted as an empty message after a local file
        // failed to open or prepare, both are 0.
        String playbackErrorMessage = "Playback Error - Type = "
            + Integer.valueOf(msg.arg1).toString() + ", Info = "
            + Integer.valueOf(msg.arg2).toString();
        displayDebugToast(playbackErrorMessage);
        break;
      case MEDIA_INFO_BUFFERING_START:
        displayDebugToast("Buffering ...");
        break;
      // onInfo does not forward 702, so this case only keeps the code out of the default toast.
      case MEDIA_INFO_BUFFERING_END:
        break;
      case MEDIA_INFO_NETWORK_BANDWIDTH:
        // arg1 carries the extra value from onInfo, so extra 1200 shows as "Bitrate 1200kbps".
        displayDebugToast("Bitrate " + String.valueOf(msg.arg1) + "kbps");
        break;
      // Receives raw DRM error types and the codes 6 and 7 from DrmRequest. For example,
      // sendEmptyMessage(7) toasts "Error code 7".
      default:
        Integer code = msg.what;
        displayDebugToast("Error code " + code.toString());
      }
    }
  };

  /*
   * Queries the portal for a playtoken and acquires rights for the media
   * player on a separate thread.
   */

  public class DrmRequest extends Thread implements
      DrmManagerClient.OnInfoListener, DrmManagerClient.OnEventListener,
      DrmManagerClient.OnErrorListener {

    /**
     * Fixed at construction. playMode chooses between the offline rights check with a file
     * descriptor and acquisition for a stream URL.
     */
    private Long contentItemId;
    private Long fileId;
    private String fileSource;
    private PlayMode playMode;
    private MediaPlayerController parentController;
    /**
     * Stays null when the portal call throws. It is sent as user data either way.
     */
    private String playtoken;
    /**
     * The return value of processDrmInfo, and 0 until that call completes.
     */
    private int acquireRightsResponse;
    /**
     * Ensures that an offline request posts START_PLAYING_MSG at most once, whether the trigger is
     * a valid rights check or the first rights-installed event.
     */
    private Boolean rightsValid = false;
    private String error;

    public DrmRequest(Long contentItemId, Long fileId, String fileSource,
        PlayMode playMode, MediaPlayerController controller) {
      this.contentItemId = contentItemId;
      this.fileId = fileId;
      this.fileSource = fileSource;
      this.playMode = playMode;
      parentController = controller;
    }

    public String getPlaytoken() {
      return playtoken;
    }

    public int getAcquireRightsResponse() {
      return acquireRightsResponse;
    }

    public String getError() {
      return error;
    }

    /**
     * Runs on its own thread so that the portal and DRM calls stay off the main thread. Playback
     * is never started here directly, only requested through mHandler.
     */
    @Override
    public void run() {

      // First off let's get a playtoken from the
      // server

      DrmClient drmClient = null;
      // If either exception is thrown, drmClient stays null, the playtoken call below ends in its
      // catch, and playtoken remains null.
      try {
        drmClient = new DrmClient(ZalnoTecApplication.getContext(),
            ZalnoTecApplication.getDrmServiceUrl(),
            ZalnoTecApplication.getUserName(),
            ZalnoTecApplication.getPassword());
      } catch (InstantiationException e) {

        e.printStackTrace();
      } catch (IllegalAccessException e) {

        e.printStackTrace();
      }

      try {
        playtoken = drmClient.getPlayToken(contentItemId, fileId);
        // Logs only whether a token arrived, never the token itself.
        Log.d("playtoken is ", playtoken != null ? "received" : "null");
      } catch (Throwable e) {
        e.printStackTrace();

      }

      // drmManagerClient is a controller-wide field shared with stop(), so it is swapped under the
      // controller's lock. Replacing it detaches the previous client's listeners, so an older
      // DrmRequest still running stops getting DRM callbacks; each request calls only its own
      // client, kept in the local below.
      DrmManagerClient client;
      synchronized (MediaPlayerController.this) {
        if (drmManagerClient != null) {
          deleteDrmManagerClient(drmManagerClient);
        }

        drmManagerClient = new DrmManagerClient(
            ZalnoTecApplication.getContext());
        client = drmManagerClient;

        // Set the Event Listeners
        client.setOnInfoListener(this);
        client.setOnEventListener(this);
        client.setOnErrorListener(this);
      }

      // Offline fast path. A status of 0, which is DrmStore.RightsStatus.RIGHTS_VALID, starts
      // playback at once, and any other status falls through to acquiring rights.
      if (playMode == PlayMode.Offline) {
        Integer rightsResult = client.checkRightsStatus(fileSource);
        Log.d("checkRightsStatus - ", rightsResult.toString());

        if (rightsResult == 0) {
          rightsValid = true;
          mHandler.sendEmptyMessage(START_PLAYING_MSG); // Start playing
          return;
        }
      }

      // Need to acquire rights here - get the drminfo object required for
      // installing the rights

      DrmInfoRequest drmInfoRequest = new DrmInfoRequest(
          DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, "video/wvm");
      // One request object serves both modes, and only the asset URI differs between them.
      drmInfoRequest.put("WVDRMServerKey",
          ZalnoTecApplication.getWidevineEmmUri());
      // Offline uses the local path as is. A streaming source s becomes s followed by "?cdat=" and
      // the user token.
      if (playMode == PlayMode.Offline) {
        drmInfoRequest.put("WVAssetURIKey", fileSource);
      } else {
        String newFileSource = fileSource + "?cdat="
            + ZalnoTecApplication.getUserToken();
        Log.d("drmRequest", "modified file source is " + fileSource);
        drmInfoRequest.put("WVAssetURIKey", newFileSource);
      }
      drmInfoRequest.put("WVDeviceIDKey",
          ZalnoTecApplication.getDeviceToken());
      drmInfoRequest.put("WVPortalKey",
          ZalnoTecApplication.getWidevinePortal());

      // Pass the playtoken as user data

      String strUserData = playtoken;
      // The portal playtoken travels to the rights server as the user data value.
      drmInfoRequest.put("WVCAUserDataKey", strUserData);

      // The streaming path ends in this block. processDrmInfo reports back through onEvent, which
      // posts START_STREAMING_MSG, so the listeners must already be registered, as they are above.
      if (playMode != PlayMode.Offline) {
        // The engine list is only logged, and it does not affect the request.
        String[] drmEngineList = client.getAvailableDrmEngines();
        for (int i = 0; i < drmEngineList.length; i++) {
          Log.d("available drm engine", drmEngineList[i]);
        }

        DrmInfo drmInfo = client.acquireDrmInfo(drmInfoRequest);
        if (drmInfo != null) {
          // Get the provisioned status
          String provisionedStatus = "no Status available";
          // The status key is optional. When it is present its value is read as a Long.
          if (drmInfo.get("WVDrmInfoRequestStatusKey") != null) {
            Long drmInfoReqStatusKey = (Long) drmInfo
                .get("WVDrmInfoRequestStatusKey");
            provisionedStatus = Long.toString(drmInfoReqStatusKey);
          }

          Log.d("drmRequest", "provisioned state is " + provisionedStatus);

          acquireRightsResponse = client.processDrmInfo(drmInfo);

        } else {
          Log.d("drmRequest", "returned Drminfo is null");
          // Code 7 has no named case, so the handler toasts "Error code 7".
          mHandler.sendEmptyMessage(7);
        }
        // Returning here keeps a streaming request out of the file-descriptor path below.
        return;
      }

      // The file is local, so we need to pass a file descriptor
      FileInputStream fis = null;
      // Offline files without valid rights are opened so that the request can carry the
      // descriptor. The stream is closed in finally once acquireDrmInfo and processDrmInfo have
      // returned.
      try {
        fis = new FileInputStream(fileSource);
        FileDescriptor fd = fis.getFD();

        if (fd.valid()) {
          Log.d("drmRequest", "Valid File Descriptor");
          drmInfoRequest.put("FileDescriptorKey", fd.toString());
        }

        DrmInfo drmInfo = client.acquireDrmInfo(drmInfoRequest);
        if (drmInfo != null) {
          // Get the provisioned status
          String provisionedStatus = "no Status available";
          if (drmInfo.get("WVDrmInfoRequestStatusKey") != null) {
            Long drmInfoReqStatusKey = (Long) drmInfo
                .get("WVDrmInfoRequestStatusKey");
            provisionedStatus = Long.toString(drmInfoReqStatusKey);
          }

          Log.d("drmRequest", "provisioned state is " + provisionedStatus);

          acquireRightsResponse = client.processDrmInfo(drmInfo);
        }

      } catch (IOException e) {
        Log.d("drmRequest",
            "exception thrown getting file descriptor -" + e.getMessage());
        // The handler toasts this empty message as a playback error with type and info both 0.
        mHandler.sendEmptyMessage(WIDEVINE_PLAYBACK_ERROR);
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    /**
     * Used only for offline mode and only on the first call. Streaming starts through onEvent
     * instead.
     */
    private void treatAsRightsValid() {
      if (playMode == PlayMode.Offline && rightsValid == false) {
        rightsValid = true;
        mHandler.sendEmptyMessage(START_PLAYING_MSG); // Start playing
      }
    }

    @Override
    public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
      Log.d("MediaPlayerController - Widevine DRMClient",
          "InfoEvent Received - " + event.getMessage());
      // The toast message is posted before treatAsRightsValid, so in offline mode the
      // START_PLAYING_MSG it may post is queued after it.
      if (event.getType() == DrmInfoEvent.TYPE_RIGHTS_INSTALLED) {

        Log.d("MediaPlayerController - Widevine", "Rights installed");
        mHandler.sendEmptyMessage(RIGHTS_INSTALLED_MSG);
        treatAsRightsValid();
      }
    }

    @Override
    public void onEvent(DrmManagerClient client, DrmEvent event) {
      Log.d("MediaPlayerController - Widevine DRMClient",
          "Event Received - " + event.getMessage());
      // Only TYPE_DRM_INFO_PROCESSED is acted on, and only for streams. Offline requests wait for
      // the rights-installed info event.
      switch (event.getType()) {
      case DrmEvent.TYPE_DRM_INFO_PROCESSED:
        Log.d("MediaPlayerController - Widevine", "Info Processed");

        // Start the stream
        if (playMode == PlayMode.Stream) {
          mHandler.sendEmptyMessage(START_STREAMING_MSG); // Start streaming
        }

        break;

      }
    }

    @Override
    public void onError(DrmManagerClient client, DrmErrorEvent event) {
      // Most error types are only logged. Three branches post to mHandler: process failure as code
      // 6, acquire failure with its text, and any unlisted type as its raw value.
      switch (event.getType()) {
      case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
        Log.d("MediaPlayerController - Widevine",
            "Remove All Rights failed\n");
        break;
      case DrmEvent.TYPE_DRM_INFO_PROCESSED:
        Log.d("MediaPlayerController - Widevine", "Info Processed failed\n");
        break;
      case DrmErrorEvent.TYPE_NOT_SUPPORTED:
        Log.d("MediaPlayerController - Widevine", "Not Supported\n");
        break;
      case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
        Log.d("MediaPlayerController - Widevine", "No Internet Connection\n");
        break;
      case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
        Log.d("MediaPlayerController - Widevine", "Out of Memory\n");
        break;
      case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
        Log.d("MediaPlayerController - Widevine",
            "Process DRM Info failed\n");
        mHandler.sendEmptyMessage(6);
        break;
      case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
        Log.d("MediaPlayerController - Widevine",
            "Remove all rights\n");
        break;
      case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
        Log.d("MediaPlayerController - Widevine", "Rights not installed\n");
        break;
      case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
        Log.d("MediaPlayerController - Widevine",
            "Rights renewal not allowed\n");
        break;
      case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
        Log.d("MediaPlayerController - Widevine",
            "Acquire Drm Info failed\n");

        // The fallback text is used only when getConstraints returns null. Otherwise the value of
        // WVLastErrorKey is passed on as it is.
        ContentValues constraintValues = client.getConstraints(fileSource,
            DrmStore.Action.PLAY);
        String lastError = "WVLastErrorKey Not found";
        if (constraintValues != null) {
          lastError = (String) constraintValues.get("WVLastErrorKey");
        }

        Log.d("Acquire Drm Info failed", "Last Error is " + lastError);

        Message msg = Message.obtain(mHandler, ACQUIRE_DRM_INFO_FAILED_MSG,
            lastError);
        mHandler.sendMessage(msg);
        break;
      default:
        Integer errorInt = event.getType();
        Log.d("MediaPlayerController - Widevine", "Unknown DRM Request Error ("
            + errorInt.toString() + ") Returned \n");
        // The raw event type becomes the message code, and the handler's default case shows it as
        // "Error code" followed by the type.
        mHandler.sendEmptyMessage(event.getType());
      }
    }

  }

  /**
   * The listeners are cleared first so that an older DrmRequest receives no further callbacks.
   * release() is called only on API 16 (JELLY_BEAN) and later, and below that the client is only
   * detached. Every caller holds the controller's lock.
   */
  @SuppressLint("NewApi")
  private void deleteDrmManagerClient(DrmManagerClient client) {

    client.setOnErrorListener(null);
    client.setOnEventListener(null);
    client.setOnInfoListener(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      client.release();
    }
    Log.d("MediaPlayerController", "DrmManagerClient deleted ");
  }

  /**
   * Kept on the controller so that they outlast a playlist. setPlaylist copies both onto each new
   * playlist.
   */
  private Boolean shuffleState = false;
  private Playlist.PlaylistRepeat repeatState = Playlist.PlaylistRepeat.Off;
  /**
   * Flipped by requestFullScreenToggle and passed to the full-screen listeners.
   */
  public Boolean isFullScreen = false;

  /**
   * When true, the next onPrepared leaves the player paused and clears the flag, and
   * playItemInternal skips its "Content Item Played" log.
   */
  public Boolean getPreloadItemOnly() {
    return preloadItemOnly;
  }

  public void setPreloadItemOnly(Boolean preloadItemOnly) {
    this.preloadItemOnly = preloadItemOnly;
  }

  /**
   * Each new player reports its prepare, completion, size, error and info callbacks back to this
   * controller. The only call, in playItemInternal, passes false.
   */
  private MediaPlayerWrapper getNewPlayer(Boolean useDrmPlayer) {
    MediaPlayerWrapper player = null;

    if (useDrmPlayer) {
      player = new BuyDrmMediaPlayerWrapper();
    } else {
      player = new AndroidMediaPlayerWrapper();
    }

    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnVideoSizeChangedListener(this);
    player.setOnErrorListener(this);
    player.setOnInfoListener(this);
    return player;
  }

  private Playlist playlist;

  public void addNowPlayingChangedListener(OnNowPlayingChangedListener listener) {
    nowPlayingChangedListeners.add(listener);
  }

  public void removeNowPlayingChangedListener(
      OnNowPlayingChangedListener listener) {
    nowPlayingChangedListeners.remove(listener);
  }

  /**
   * The new listener is told the current state before it is added, so it starts in sync and does
   * not receive that initial call twice.
   */
  public void addPlayStateChangedListener(OnPlayStateChangedListener listener) {
    listener.onPlayStateChanged(getPlayState());
    playStateChangedListeners.add(listener);
  }

  public void removePlayStateChangedListener(
      OnPlayStateChangedListener listener) {
    playStateChangedListeners.remove(listener);
  }

  public void addOnFullScreenRequestedListener(
      OnFullScreenToggleRequestedListener listener) {
    onFullScreenRequestedListeners.add(listener);
  }

  public void removeOnFullScreenRequestedListener(
      OnFullScreenToggleRequestedListener listener) {
    onFullScreenRequestedListeners.remove(listener);
  }

  public void removeOnPreparedListener(
      MediaPlayerWrapper.OnPreparedListener listener) {
    preparedListeners.remove(listener);
  }

  public void addOnPreparedListener(
      MediaPlayerWrapper.OnPreparedListener listener) {
    preparedListeners.add(listener);
  }

  public void addOnVideoSizeChangedListener(
      MediaPlayerWrapper.OnVideoSizeChangedListener listener) {
    onVideoSizeChangedListeners.add(listener);
    Log.d("addOnVideoSizeChangedListener",
        "Number of listeners is "
            + Integer.toString(onVideoSizeChangedListeners.size()));
  }

  public void removeOnVideoSizeChangedListener(
      MediaPlayerWrapper.OnVideoSizeChangedListener listener) {
    onVideoSizeChangedListeners.remove(listener);
  }

  /**
   * Wraps a single item in a System playlist so that completion and next or previous go through
   * the same playlist path. It goes through setPlaylist so that the shuffle and repeat state
   * apply.
   */
  private void setSingleItemPlaylist(ContentItem item) {
    Playlist singleItemPlaylist = new Playlist();
    singleItemPlaylist.setPlaylistType(Playlist.PlaylistType.System);
    singleItemPlaylist.addItem(item);
    setPlaylist(singleItemPlaylist);
  }

  /**
   * The public entry point. A null holder means the item is played without a display surface.
   */
  public void playItem(ContentItem contentItem, String fileSource,
      String fileType, Long fileId, SurfaceHolder holder,
      Boolean isFromPlaylist, PlayMode playMode) {

    this.playItemInternal(contentItem, fileSource, fileType, fileId, holder,
        isFromPlaylist, playMode);
  }

  /**
   * A null playlist is allowed, and then next, previous and completion do not advance.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;

    if (this.playlist != null) {
      this.playlist.setShouldShuffle(shuffleState);
      this.playlist.setRepeat(repeatState);
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * If isFromPlaylist is false, the playlist is replaced first. The old item is then stopped, and
   * the new state is set before the player is built. With "Widevine Media", playback starts later
   * from DrmRequest. With any other type in Offline mode, the file is prepared synchronously here.
   */
  private void playItemInternal(ContentItem contentItem, String fileSource,
      String fileType, Long fileId, SurfaceHolder holder,
      Boolean isFromPlaylist, PlayMode playMode) {

    if (isFromPlaylist == false) {
      this.setSingleItemPlaylist(contentItem);
    }

    // Must run before currentItem and currentItemCompleted are overwritten, because its
    // stop-position log describes the outgoing item.
    stop();

    this.currentItem = contentItem;
    currentItemCompleted = false;
    currentFilePath = fileSource;
    currentPlayMode = playMode;
    endedInError = false;

    if (getPreloadItemOnly() == false) {
      // Placed after the assignment because the log is tagged with the new currentItem.
      storeDeviceEventLog("Content Item Played", null);
    }

    player = getNewPlayer(false);

    // if the holder isn't null it will be a video
    if (holder != null) {
      try {
        player.setDisplay(holder);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        return;
      } catch (SecurityException e) {
        e.printStackTrace();
        return;
      } catch (IllegalStateException e) {
        e.printStackTrace();
        return;
      } catch (Throwable e) {
        e.printStackTrace();
        return;
      }
    }

    try {
      if (fileType.equals("Widevine Media")) {
        // Clear any existing requests before initiating a new one
        drmRequest = null;

        drmRequest = new DrmRequest(contentItem.getContentId(), fileId,
            fileSource, playMode, this);
        drmRequest.start();
      }

      // Keeps the screen on for video and Widevine files but not for other types.
      if (fileType.equals("Widevine Media") || fileType.equals("Video")) {
        player.setScreenOnDuringPlayback(true);
      } else {
        player.setScreenOnDuringPlayback(false);
      }

      // Non-DRM offline files are prepared on the calling thread. Widevine offline files wait for
      // the rights check.
      if (playMode == PlayMode.Offline && !fileType.equals("Widevine Media")) {
        startPlaying();
      }

    } catch (IOException e) {
      e.printStackTrace();
      // An IOException becomes a playback-error toast with type and info both 0.
      mHandler.sendEmptyMessage(WIDEVINE_PLAYBACK_ERROR);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Plain lists. Adding the same listener twice gets it notified twice, and each remove drops one
   * entry.
   */
  private ArrayList<OnNowPlayingChangedListener> nowPlayingChangedListeners = new ArrayList<OnNowPlayingChangedListener>();
  private ArrayList<MediaPlayerWrapper.OnPreparedListener> preparedListeners = new ArrayList<MediaPlayerWrapper.OnPreparedListener>();
  private ArrayList<OnPlayStateChangedListener> playStateChangedListeners = new ArrayList<OnPlayStateChangedListener>();
  private ArrayList<MediaPlayerWrapper.OnVideoSizeChangedListener> onVideoSizeChangedListeners = new ArrayList<MediaPlayerWrapper.OnVideoSizeChangedListener>();
  private ArrayList<OnFullScreenToggleRequestedListener> onFullScreenRequestedListeners = new ArrayList<OnFullScreenToggleRequestedListener>();
  /**
   * Null when nothing is loaded. stop() releases and nulls it, so every control method checks it
   * first.
   */
  private MediaPlayerWrapper player = null;
  private ContentItem currentItem = null;
  /**
   * Set by onCompletion and reset for each new item. After a natural end it stops stop() from
   * logging a final position.
   */
  private Boolean currentItemCompleted = false;
  private String currentFilePath = "";
  /**
   * Set by onError and reset for each new item. It stops onCompletion from logging "Content Item
   * Finished" after a failure.
   */
  private Boolean endedInError = false;

  private PlayMode currentPlayMode = PlayMode.Offline;
  private Boolean preloadItemOnly = false;

  public ContentItem getNowPlaying() {
    return currentItem;
  }

  /**
   * Any state that is not actively playing, including having no player, is reported as Paused.
   */
  public PlayState getPlayState() {
    return (this.player != null && player.isPlaying()) ? PlayState.Playing
        : PlayState.Paused;
  }

  /**
   * Toggles the player and notifies listeners. With no player, listeners are still told Paused.
   */
  public void playPause() {
    PlayState playState = PlayState.Paused;

    if (player != null) {
      if (player.isPlaying()) {
        player.pause();
      } else {
        player.start();
        playState = PlayState.Playing;
      }
    }

    onPlayStateChanged(playState);
  }

  /**
   * Plays the previous item offline with a null holder. When there is no previous item, the
   * current one restarts from 0 only if it is playing.
   */
  public void playPrevious() {
    if (playlist != null) {
      ContentItem previousItem = playlist.getPrevious();

      if (previousItem != null) {
        PlaylistItem item = Playlist.getPlaylistItemFile(previousItem);
        playItemInternal(previousItem, item.getFilePath(), item.getFileType(),
            item.getFileId(), null, true, PlayMode.Offline);
      } else {
        if (isPlaying()) {
          seekTo(0);
        }
      }
    }
  }

  /**
   * Does nothing when the playlist returns no next item.
   */
  public void playNext() {
    if (playlist != null) {
      ContentItem nextItem = playlist.getNext(currentItem);

      if (nextItem != null) {
        PlaylistItem item = Playlist.getPlaylistItemFile(nextItem);
        playItemInternal(nextItem, item.getFilePath(), item.getFileType(),
            item.getFileId(), null, true, PlayMode.Offline);
      }
    }
  }

  /**
   * Before release, the position is logged unless the item completed. In the paused branch,
   * preload-only loads also skip the log. Listeners always hear Paused at the end.
   */
  public void stop() {
    if (player != null && player.isPlaying()) {
      int finalPosition = player.getCurrentPosition();
      player.stop();
      if (!currentItemCompleted) {
        // Save the playback position to the Player Log - if the media file
        // didn't complete
        Property[] values = { new Property("Final Position",
            Integer.toString(finalPosition)) };
        storeDeviceEventLog("Content Item Playback Stopped", values);
      }
    } else if (player != null) {
      if (getPlayState() == PlayState.Paused) {
        int finalPosition = player.getCurrentPosition();
        if (!currentItemCompleted && getPreloadItemOnly() == false) {
          // Save the playback position to the Player Log - if the media file
          // didn't complete
          Property[] values = { new Property("Final Position",
              Integer.toString(finalPosition)) };
          storeDeviceEventLog("Content Item Playback Stopped", values);
        }
      }
    }

    // Uses the same lock as DrmRequest.run, so a client cannot be installed by a request while it
    // is being deleted here.
    synchronized (this) {
      if (drmManagerClient != null) {
        deleteDrmManagerClient(drmManagerClient);
      }
    }

    if (player != null) {
      player.release();
      player = null;
    }

    onPlayStateChanged(PlayState.Paused);
  }

  /**
   * Listeners receive a placeholder item with content id 0 and empty author and name rather than
   * null. currentItem becomes null and the playlist becomes an empty one.
   */
  public void terminateAllActivity() {
    stop();

    synchronized (this) {
      if (drmManagerClient != null) {
        deleteDrmManagerClient(drmManagerClient);
      }
    }

    if (player != null) {
      player.release();
      player = null;
    }

    ContentItem emptyContentItem = new ContentItem();
    emptyContentItem.setContentId(0L);
    emptyContentItem.setAuthor("");
    emptyContentItem.setName("");
    currentItem = null;
    playlist = new Playlist();
    onNowPlayingChanged(emptyContentItem);
  }

  /**
   * Flips the flag, passes it to any current playlist, and refreshes the button image.
   */
  public void shuffleButtonPressed(View v) {
    ImageButton shuffleButton = (ImageButton) v;

    if (shuffleState) {
      shuffleState = false;
      if (playlist != null) {
        playlist.setShouldShuffle(shuffleState);
      }
    } else {
      shuffleState = true;
      if (playlist != null) {
        playlist.setShouldShuffle(shuffleState);
      }
    }

    setShuffleButtonDisplayState(shuffleButton);
  }

  /**
   * Cycles Off to RepeatOne to Repeat and back to Off. For example, starting from Off, three
   * presses return it to Off.
   */
  public void repeatButtonPressed(View v) {
    ImageButton repeatButton = (ImageButton) v;

    switch (repeatState) {
    case Off:
      repeatState = Playlist.PlaylistRepeat.RepeatOne;
      if (playlist != null) {
        playlist.setRepeat(Playlist.PlaylistRepeat.RepeatOne);
      }
      break;
    case Repeat:
      repeatState = Playlist.PlaylistRepeat.Off;
      if (playlist != null) {
        playlist.setRepeat(Playlist.PlaylistRepeat.Off);
      }
      break;

    case RepeatOne:
      repeatState = Playlist.PlaylistRepeat.Repeat;
      if (playlist != null) {
        playlist.setRepeat(Playlist.PlaylistRepeat.Repeat);
      }
      break;

    }

    setRepeatButtonDisplayState(repeatButton);
  }

  /**
   * Maps each repeat state to its image. This is also called after each press.
   */
  public void setRepeatButtonDisplayState(ImageButton repeatButton) {

    switch (repeatState) {
    case Off:
      repeatButton.setImageResource(R.drawable.ic_repeat_off);
      break;
    case Repeat:
      repeatButton.setImageResource(R.drawable.ic_repeat_on);
      break;

    case RepeatOne:
      repeatButton.setImageResource(R.drawable.ic_repeat_one);
      break;

    }
  }

  public void setShuffleButtonDisplayState(ImageButton shuffleButton) {
    shuffleButton
        .setImageResource((shuffleState) ? R.drawable.ic_shuffle_on
            : R.drawable.ic_shuffle_off);
  }

  /**
   * Items with video files end here. Other items advance to the next playlist item, which is
   * played offline with a null holder. Because currentItemCompleted is already true, the stop()
   * inside playItemInternal logs no position for the finished item.
   */
  @Override
  public void onCompletion(MediaPlayerWrapper mediaPlayer) {
    if (!endedInError) {
      storeDeviceEventLog("Content Item Finished", null);
    }

    currentItemCompleted = true;

    if (currentItem != null) {
      // This is a video - do not continue, as there's nothing that
      // comes after a video
      if (currentItem.hasVideoFiles()) {
        currentItem = null;
        onPlayStateChanged(PlayState.Paused);
        onNowPlayingChanged(null);
      } else {

        ContentItem nextItem = null;

        if (playlist != null) {
          nextItem = playlist.getNext(currentItem);
        }

        if (nextItem != null) {
          PlaylistItem item = Playlist.getPlaylistItemFile(nextItem);
          playItemInternal(nextItem, item.getFilePath(), item.getFileType(),
              item.getFileId(), null, true, PlayMode.Offline);
        } else {
          currentItem = null;
          onPlayStateChanged(PlayState.Paused);
          onNowPlayingChanged(null);
        }
      }
    }
  }

  /**
   * The prepared listeners run first. After a prepare the player is not playing, so playPause
   * starts it and notifies Playing, unless this was a preload. Now-playing is announced in both
   * cases.
   */
  @Override
  public void onPrepared(MediaPlayerWrapper player) {
    for (final MediaPlayerWrapper.OnPreparedListener listener : preparedListeners) {
      listener.onPrepared(player);
    }

    if (getPreloadItemOnly() == true) {
      setPreloadItemOnly(false);
    } else {
      playPause();

    }

    onNowPlayingChanged(currentItem);
  }

  private void onPlayStateChanged(PlayState playState) {
    for (final OnPlayStateChangedListener listener : playStateChangedListeners) {
      listener.onPlayStateChanged(playState);
    }
  }

  /**
   * Returns true whenever a player exists, even before it is prepared.
   */
  @Override
  public boolean canPause() {
    return (this.player != null) ? true : false;
  }

  @Override
  public boolean canSeekBackward() {
    return (this.player != null) ? true : false;
  }

  @Override
  public boolean canSeekForward() {
    return (this.player != null) ? true : false;
  }

  @Override
  public int getAudioSessionId() {
    // Returns 0 when no player exists.
    return (this.player != null) ? player.getAudioSessionId() : 0;
  }

  @Override
  public int getBufferPercentage() {
    if (this.player != null) {
    }

    return 0;
  }

  @Override
  public int getCurrentPosition() {
    return (this.player != null) ? player.getCurrentPosition() : 0;
  }

  @Override
  public int getDuration() {
    return (this.player != null) ? player.getDuration() : 0;
  }

  @Override
  public boolean isPlaying() {
    return (this.player != null) ? player.isPlaying() : false;
  }

  @Override
  public void pause() {
    if (this.player != null) {
      player.pause();
    }
  }

  @Override
  public void seekTo(int pos) {
    if (this.player != null) {
      player.seekTo(pos);
    }
  }

  @Override
  public void start() {
    if (this.player != null) {
      player.start();
    }
  }

  @Override
  public void onVideoSizeChanged(MediaPlayerWrapper mp, int width, int height) {
    for (final MediaPlayerWrapper.OnVideoSizeChangedListener listener : onVideoSizeChangedListeners) {
      listener.onVideoSizeChanged(mp, width, height);
    }
  }

  /**
   * The playlist's now-playing marker is updated before the listeners run, so they can read it. A
   * null item passes straight through.
   */
  public void onNowPlayingChanged(ContentItem item) {
    if (playlist != null) {
      this.playlist.setNowPlaying(item);
    }

    for (final OnNowPlayingChangedListener listener : nowPlayingChangedListeners) {
      listener.onNowPlayingChanged(item);
    }
  }

  /**
   * The text is only logged; the toast shows the raw what/extra.
   */
  @Override
  public boolean onError(MediaPlayerWrapper mp, int what, int extra) {
    String message = "Unknown error";
    switch (what) {
    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
      message = "Unable to play media";
      break;

    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
      message = "Server failed";
      break;

    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
      message = "Invalid media";
      break;
    }
    Log.d("MediaPlayerController - Widevine", message);
    // The what and extra values travel as arg1 and arg2 for the playback-error toast.
    Message msg = Message.obtain(mHandler, WIDEVINE_PLAYBACK_ERROR, what, extra);

    mHandler.sendMessage(msg);

    // Set before returning false. With android.media.MediaPlayer, an unhandled error is followed
    // by onCompletion, which reads this flag.
    endedInError = true;

    return false;
  }

  public static interface OnNowPlayingChangedListener {
    public void onNowPlayingChanged(ContentItem item);
  }

  public static interface OnPlayStateChangedListener {
    public void onPlayStateChanged(PlayState playState);
  }

  /**
   * Passes the current player, which may be null, along with the new flag.
   */
  public void requestFullScreenToggle() {
    isFullScreen = !isFullScreen;
    onFullScreenToggleRequested(isFullScreen, player);
  }

  public static interface OnFullScreenToggleRequestedListener {
    public void onFullScreenToggleRequested(Boolean fullScreen,
        MediaPlayerWrapper mpw);
  }

  public void onFullScreenToggleRequested(Boolean fullScreen,
      MediaPlayerWrapper mpw) {
    for (final OnFullScreenToggleRequestedListener listener : onFullScreenRequestedListeners) {
      listener.onFullScreenToggleRequested(fullScreen, mpw);
    }
  }

  /**
   * Records nothing without a currentItem. Each event is added to the user's ContentCache and then
   * a send is triggered right away.
   */
  private void storeDeviceEventLog(String eventId, Property[] properties) {
    if (currentItem != null) {
      DeviceEvent event = new DeviceEvent();
      event.setDeviceToken(ZalnoTecApplication.getDeviceToken());
      event.setEventId(eventId);
      event.setContentItemId(currentItem.getContentId());

      if (properties != null) {
        event.setProperties(properties);
      }

      ContentCache contentCache = new ContentCache(
          ZalnoTecApplication.getContext(),
          ZalnoTecApplication.getUserName());
      contentCache.addDeviceEvent(event);

      Log.d("storeDeviceEventLog",
          event.getEventId() + "-" + event.getContentItemId());

      DeviceEventTransmitter eventTransmitter = new DeviceEventTransmitter(
          ZalnoTecApplication.getContext());

      eventTransmitter.SendEvents();
    }
  }

  /**
   * Only 701 and 703 are forwarded. For 703 the extra value goes into arg1 for the bitrate toast.
   * Returning false marks the info as not handled.
   */
  @Override
  public boolean onInfo(MediaPlayerWrapper mpw, int what, int extra) {

    if (what == MEDIA_INFO_BUFFERING_START) {
      mHandler.sendEmptyMessage(what);
    }

    if (what == MEDIA_INFO_NETWORK_BANDWIDTH) {
      Message msg = Message.obtain(mHandler, MEDIA_INFO_NETWORK_BANDWIDTH,
          extra, 0);
      mHandler.sendMessage(msg);
    }

    return false;
  }

}
