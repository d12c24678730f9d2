/*
 * Full-screen video playback screen that opens a video from an intent, probes its codecs and plays
 * it with either the platform MediaPlayer or an FFMpegPlayer, moving to the other decoder on
 * failure or on request. The lifecycle callbacks, the touch and gesture listeners, the button
 * handler and four Handler subclasses all share playback state held in fields. The Handler
 * subclasses turn timer ticks and delayed actions into calls back on this activity. Setup runs
 * handleIntent, then initViews, which calls loadMediaInfo, loadSubtitle and one of the prepare
 * methods. Moving to another file in the same folder repeats finishPlayer, loadMediaInfo,
 * loadSubtitle and a delayed prepare. Subtitles come from a sibling file, a chosen file or
 * embedded tracks, and a half-second tick draws them into one text view per language.
 */
package com.module.videoplayer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.adapter.LanguageAdapter;
import com.module.videoplayer.adapter.ListMenuAdapter;
import com.module.videoplayer.adapter.OptionMenuAdapter;
import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.config.SettingsPrefs;
import com.module.videoplayer.data.LanguageData;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.OptionMenuData;
import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.ffmpeg.ContentInfo;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.ffmpeg.InnerSubtitle;
import com.module.videoplayer.listener.PlayerEventListener;
import com.module.videoplayer.listener.SubtitleListener;
import com.module.videoplayer.listener.SurfaceListener;
import com.module.videoplayer.log.AppContextHolder;
import com.module.videoplayer.log.PathUtils;
import com.module.videoplayer.log.SubtitleParser;
import com.module.videoplayer.log.VideoUtils;
import com.module.videoplayer.service.WindowPlayer;
import com.module.videoplayer.thread.PlayingHandlerThread;
import com.module.videoplayer.view.GLVideoView;
import com.module.videoplayer.view.SubtitleTextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Audio focus changes pause playback, every on-screen button routes through onClick, and
 * SurfaceListener lets the GL view hand its surface back for the MediaPlayer path.
 */
public class PlayerActivity extends FragmentActivity implements AudioManager.OnAudioFocusChangeListener, View.OnClickListener, SurfaceListener {
    private GLVideoView glView = null;
    /**
     * Video size in pixels. Under FFmpeg, width and height are swapped for 90 and 270 degree
     * rotation. The size stays zero until a player reports it, and changeVideoView does nothing
     * while either value is zero.
     */
    private int videoWidth, videoHeight;
    /**
     * Screen size read in setupVideoSize. It is zero until then, which makes the video size
     * listener run the full setup instead of only reapplying the ratio.
     */
    private int displayWidth, displayHeight;
    /**
     * Size handed to the GL view by the current ratio mode, also passed on to the floating player
     * bundle.
     */
    private int glWidth, glHeight;

    private AudioManager audioManager;
    private WindowManager windowManager;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private PopupWindow popupWindow;

    /**
     * Code checks mediaPlayer first and then ffmpegPlayer. The flows here release the current one
     * through finishPlayer before the other is created.
     */
    private MediaPlayer mediaPlayer = null;
    private FFMpegPlayer ffmpegPlayer = null;

    /**
     * Tick sources posting WHAT_MEASURE_PROGRESS every 1000 ms and WHAT_MEASURE_SUBTITLE every 500
     * ms to progressHandler. Each is created only while null and set back to null when stopped, so
     * at most one of each runs.
     */
    private PlayingHandlerThread progressTimer = null;
    private PlayingHandlerThread subtitleTimer = null;

    /**
     * All four handlers are created in initViews and hold this activity only weakly.
     */
    private DelayHandler delayHandler = null;
    private ProgressHandler progressHandler = null;
    private HideHandler hideHandler = null;
    private ExtraHandler extraHandler = null;

    /**
     * Data URI from the launching intent, or the content URI passed in extras for descriptor-based
     * sources. Every descriptor open in this class reads it.
     */
    private Uri uri;
    private Display display = null;
    private DisplayMetrics displayMetrics = null;

    private SubtitleParser subtitleParser = null;
    private InnerSubtitle innerSubtitle = null;

    private String videoPath = "";
    private String subtitlePath = "";

    /**
     * Duration in ms, -1 until a player reports it. resumePlayback only restarts once it is above
     * zero.
     */
    private int duration = -1;
    /**
     * Running guess of the FFmpeg playback position in ms, used to detect the end of the file. A
     * value of zero or less means it has not been seeded yet.
     */
    private int estimatedPosition = -1;
    /**
     * Counts progress ticks under FFmpeg; once it passes 60, the estimate is reseeded from the
     * real position.
     */
    private int tickCount = 0;

    /**
     * Smaller screen side in pixels, set in setupVideoSize. It is the base that volume and
     * brightness drags are divided by.
     */
    private int minDisplaySize = 0;
    /**
     * Touch-down point of the current gesture. onScroll measures the total displacement from it,
     * not the per-event distance.
     */
    private float touchDownX = 0, touchDownY = 0;
    /**
     * Window brightness at the start of a drag, kept in the 0.01 to 1 range that adjustBrightness
     * clamps to.
     */
    private float startBrightness = 0.01F;

    /**
     * Position in ms reached by the current horizontal drag. The final seek on touch-up uses it.
     */
    private int seekTarget = 0;
    /**
     * Stream volume at touch-down and the stream maximum. The maximum is also a divisor in
     * adjustVolume.
     */
    private int startVolume = 0, maxVolume = 0;
    /**
     * Music volume read in initViews and restored in onDestroy. The value -1 means it was never
     * read, so nothing is restored.
     */
    private int originalVolume = -1;

    /**
     * Position when a drag or seek bar touch began. It is the base for the forward or backward
     * range text.
     */
    private int seekStartPosition = 0;
    /**
     * -1 while a file is playing and 0 once it reached its end. finishPlayer saves position 0
     * instead of the live position when this is 0.
     */
    private int completionState = -1;

    /**
     * Pinch zoom, clamped to 0.5 to 3.0. Both changeVideoView and the sphere toggle reset it to 1.
     */
    private float scaleFactor = 1.0F;
    /**
     * Ratio mode 0 to 3, cycled by the ratio button and applied by changeVideoView.
     */
    private int ratioIndex = 0;

    /**
     * Subtitle offset in seconds, changed in 0.1 steps. The subtitle tick adds it times 1000 to
     * the playback position.
     */
    private float subtitleSync = 0;
    /**
     * Speed factor, stepped by 0.1 between 0.5 and 2.0 by the buttons and loaded from the database
     * record when one exists.
     */
    private float playbackSpeed = 1.0F;
    /**
     * Rotation in degrees passed to the GL view, derived in setupVideoSize from the stream's
     * rotate tag.
     */
    private float rotation = 0.0F;

    /**
     * Selected audio stream index. The value -1 lets loadMediaInfo pick the first stream listed
     * for the file.
     */
    private int audioStreamIndex = -1;
    /**
     * Position in ms to start from. It comes from the intent, is captured by finishPlayer before
     * release, and is reset to 0 when moving to another file.
     */
    private int playedPosition = -1;
    /**
     * Text of the warning toast for missing or unplayable audio. When several codecs match, the
     * last one checked in loadMediaInfo wins.
     */
    private String toastMessage = "";

    /**
     * Embedded subtitle stream indexes, and in the next field their labels, built in the same loop
     * so position i refers to the same track in both.
     */
    private ArrayList<Integer> innerSubtitleIndexes = null;
    private String[] innerSubtitleLangs = null;
    /**
     * One entry per subtitle text view with an enabled flag. The subtitle tick indexes views,
     * items and these entries by the same position.
     */
    private ArrayList<LanguageData> subtitleLanguages = null;
    /**
     * Database record for the current file. It is null when the file is not in the folder list or
     * its stored video codec is null.
     */
    private MediaFileData mediaFileData = null;

    /**
     * Native probe result, used only when no usable database record exists.
     */
    private ContentInfo contentInfo = null;
    /**
     * Folder contents sorted by name, with the index of the playing file. Forward, backward and
     * end-of-file move through this list.
     */
    private ArrayList<MediaFileData> mediaFileList = null;
    private int mediaFileIndex = -1;

    private TextView currentTimeText, totalTimeText;
    private SeekBar seekBar;
    private TextView seekPositionText, seekRangeText;
    private TextView volumeText, brightnessText;
    private TextView titleText, speedText;
    private ImageView audioButton, decoderButton;
    private ImageView orientationButton, playButton;
    private ImageView sphereButton, sensorButton, cardboardButton, ratioButton;

    /**
     * Last range text shown during a gesture seek, kept so the clamped ends can reuse it.
     */
    private String seekText = "";

    /**
     * Gesture state. isSeeking and isSeekBarTracking hold back auto-hide and subtitle updates; the
     * volume and brightness flags keep a vertical drag bound to one control.
     */
    private boolean isSeeking = false;
    private boolean isSeekBarTracking = false;
    private boolean isVolumeGesture = false;
    private boolean isBrightnessGesture = false;

    /**
     * Which decoder the next prepare uses. loadMediaInfo decides it and the decoder-change message
     * flips it.
     */
    private boolean useFFmpeg = true;
    /**
     * Codec findings from loadMediaInfo that steer the decoder choice, the button visibility and
     * the fallbacks on error.
     */
    private boolean hasNonFreeAudio = false;
    private boolean hasUnknownAudioCodec = false;
    private boolean hasNoAudioStream = false;

    /**
     * Sphere mode routes single touches to the GL view and disables the horizontal seek and
     * vertical drag gestures.
     */
    private boolean isSphereMode = false;
    private boolean isSensorEnabled = true;
    /**
     * Set by pausePlayback from whether the player was actually playing, so resumePlayback
     * restarts only what it paused.
     */
    private boolean wasPlayingBeforePause = false;
    /**
     * While locked, touches only reveal the unlock control for 3 s.
     */
    private boolean isScreenLocked = false;
    /**
     * Turned off by multi-touch and turned back on 300 ms after the last multi-pointer event.
     */
    private boolean isTouchEnabled = true;

    /**
     * Copy of the subtitle-enabled setting. The prepare methods read it to decide whether to start
     * the subtitle timer.
     */
    private boolean subtitleEnabled = true;
    private boolean isMirrorMode = false;
    /**
     * Asks the next prepare to seek to the saved or passed position even when the resume setting
     * is off. It is consumed there.
     */
    private boolean needRestorePosition = false;
    /**
     * True when a custom codec file is set and exists, which lets FFmpeg handle the audio codecs
     * marked as nonfree.
     */
    private boolean useCustomCodec = false;
    /**
     * Hardware support flags from the codec checks, both true when no check ran.
     */
    private boolean audioHwSupported = true;
    private boolean videoHwSupported = true;
    /**
     * Set when the intent supplied subtitle languages. The next refresh keeps them instead of
     * rebuilding, then clears the flag.
     */
    private boolean keepSubtitleLanguages = false;
    /**
     * Set only by the play button. onResume keeps the screen on only when the user has not paused.
     */
    private boolean isPaused = false;
    /**
     * True for sources read through a file descriptor from the URI instead of by path.
     */
    private boolean isUsbContent = false;

    private RelativeLayout controlsLayout = null;
    private RelativeLayout surfaceContainer = null;
    private RelativeLayout topButtonsLayout = null;
    private RelativeLayout topBelowButtonsLayout = null;
    private RelativeLayout middleButtonsLayout = null;
    private RelativeLayout bottomButtonsLayout = null;
    private RelativeLayout durationLayout = null;

    private LinearLayout subtitleContainer = null;
    private LinearLayout speedLayout = null;

    private RelativeLayout seekInfoLayout = null;
    private RelativeLayout volumeInfoLayout = null;
    private RelativeLayout brightnessInfoLayout = null;
    private RelativeLayout screenLockLayout = null;

    private ImageView volumeIcon, brightnessIcon;
    /**
     * Sensor orientation chosen in setupVideoSize, restored when the orientation lock is released.
     */
    private int orientation;

    /**
     * Launching intent saved while storage permissions are requested, then handled once they are
     * granted.
     */
    private Intent pendingIntent;

    /**
     * System bar sizes in pixels. showSystemUi uses them to pad the controls.
     */
    private int statusBarHeight;
    private int navigationBarHeight;
    private int navigationBarWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Resources resources = getResources();
        // Each system dimension is looked up by name. An id of 0 means it is missing, and the
        // field keeps its default of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        // A navigation bar is assumed unless the system config flag says there is none.
        boolean hasNavigationBar = true;
        resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            hasNavigationBar = resources.getBoolean(resourceId);
        }

        // The height doubles as the width when navigation_bar_width is not found.
        navigationBarHeight = 0;
        navigationBarWidth = 0;
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && hasNavigationBar) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
            navigationBarWidth = navigationBarHeight;
        }

        resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0 && hasNavigationBar) {
            navigationBarWidth = resources.getDimensionPixelSize(resourceId);
        }

        // The landscape height caps the right-hand inset. For example, a width of 63 and a
        // landscape height of 48 give 48.
        resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        if (resourceId > 0) {
            int landscapeHeight = resources.getDimensionPixelSize(resourceId);
            if (navigationBarWidth > landscapeHeight) {
                navigationBarWidth = landscapeHeight;
            }
        }

        // REGISTER RECEIVER
        IntentFilter filter = new IntentFilter();
        // Registered before the permission check so the unregister in onDestroy always has a
        // matching registration, even if setup stops here.
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noiseReceiver, filter);

        // Without both storage permissions the intent is kept and setup waits for
        // onRequestPermissionsResult.
        if (!checkPermissions()) {
            pendingIntent = getIntent();
            showRightsDialog();
            return;
        }

        // handleIntent must come first because initViews reads videoPath, the folder list and the
        // values taken from the extras.
        handleIntent(getIntent());
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 6000 is the request code used by showRightsDialog. A refusal closes the screen after a
        // toast.
        switch (requestCode) {
            case 6000:
                if (checkPermissions()) {
                    handleIntent(pendingIntent);
                    initViews();
                } else {
                    Toast.makeText(this, R.string.toast_must_accept_required, Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Zero marks the FFmpeg end estimate as unseeded, so it is taken from the real position
        // again after resuming.
        estimatedPosition = 0;
        // CLEAR AWAKE FLAG
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // REMOVE AUDIO FOCUS
        if (audioManager != null) {
            // Focus is given up on every pause and requested again in onResume.
            audioManager.abandonAudioFocus(this);
        }
        // PAUSE PLAYING
        pausePlayback(3);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first start and after each return to the screen; at first start, no player
        // exists yet, so resumePlayback changes nothing.
        VideoUtils.logInfo("[PlayerActivity][onResume]");

        // SET AWAKE FLAG
        if (!isPaused) {
            // The screen is kept on only when the user has not paused with the play button.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // REQUEST AUDIO FOCUS
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Resume happens only when focus is granted, and resumePlayback restarts only a player
            // that was playing and has a known duration.
            resumePlayback(0);
        }
    }

    @Override
    protected void onDestroy() {
        VideoUtils.logInfo("[PlayerActivity][onDestroy]");

        // An open popup is dismissed before the window goes away.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (audioManager != null) {
            try {
                // The volume changed by gestures is set back to the value read when the player
                // opened, if it got that far.
                if (originalVolume >= 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            } catch (SecurityException e) {
                VideoUtils.logInfo("[PlayerActivity][onDestroy] SecurityException " + e);
            }
            audioManager.abandonAudioFocus(this);
        }

        // The embedded subtitle reader is stopped before it is released.
        if (innerSubtitle != null) {
            innerSubtitle.stop();
            innerSubtitle.release();
            innerSubtitle = null;
        }

        // The players and timers go too when the screen is left other than by back or close.
        finishPlayer(-1, false);

        // UNREGISTER RECEIVER
        unregisterReceiver(noiseReceiver);
        // The receiver registered in onCreate is removed before the superclass teardown.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a popup. When the screen is locked it only reveals the unlock control
        // for 3 s. Otherwise it saves the position and closes.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else if (isScreenLocked) {
            screenLockLayout.setVisibility(View.VISIBLE);
            screenLockLayout.bringToFront();
            hideHandler.removeMessages(HideHandler.WHAT_HIDE_SCREEN_LOCK);
            hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_SCREEN_LOCK, HideHandler.DELAY_HIDE_SCREEN_LOCK);
        } else {
            finishPlayer(0, true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 400 is the file chooser result started from the subtitle menu; 401 is the overlay
        // permission screen.
        if (requestCode == 400) {
            if (resultCode == RESULT_OK) {
                // An empty or missing path drops the chosen file. The branch below looks for a
                // same-named subtitle next to the video and then for embedded tracks.
                String filePath = data.getStringExtra("KEY_INTENT_FILE_VALUE");
                VideoUtils.logInfo("[onActivityResult] SUBTITLE = " + filePath);

                if (filePath == null || filePath.length() == 0) {
                    // USE EXTENSION FILE
                    if (subtitlePath != null && subtitlePath.length() != 0) {
                        String oldPath = subtitlePath;
                        subtitlePath = "";

                        File subtitleFile;
                        // The first extension in AppConstants.subtitleExtensions order whose file
                        // exists wins. For /v/movie.mp4, each /v/movie.<extension> is tried in
                        // turn.
                        for (String extension : AppConstants.subtitleExtensions) {
                            subtitleFile = new File(PathUtils.stripExtension(videoPath) + "." + extension);
                            if (subtitleFile.exists()) {
                                subtitlePath = subtitleFile.getAbsolutePath();
                                break;
                            }
                        }

                        // Finding the same file that was already active leaves everything as it
                        // is.
                        if (oldPath.equals(subtitlePath)) {
                            return;
                        }

                        // A sibling file takes precedence over embedded tracks, the same order
                        // loadSubtitle uses.
                        if (subtitlePath.length() > 0) {
                            if (subtitleParser == null) {
                                subtitleParser = new SubtitleParser(this, subtitleListener);
                            }
                            subtitleParser.loadSubtitle(subtitlePath);
                        } else if (innerSubtitleIndexes != null && innerSubtitleIndexes.size() > 0
                                && SettingsPrefs.getInnerSubtitleEnabled(this)) {
                            // Embedded tracks are used only when the inner-subtitle setting allows
                            // them.
                            if (subtitleParser == null) {
                                subtitleParser = new SubtitleParser(this, subtitleListener);
                            }
                            // All embedded tracks are registered and selected.
                            // refreshInnerSubtitles then shows only the first one by default.
                            subtitleParser.initTracks(innerSubtitleIndexes);
                            subtitleParser.setSelectedTracks(innerSubtitleIndexes);
                            refreshInnerSubtitles();
                            innerSubtitle = InnerSubtitle.create(this);
                            // A negative init result leaves no reader feeding the parser, so no
                            // embedded subtitle text arrives.
                            if (innerSubtitle.init() >= 0) {
                                innerSubtitle.setListener(subtitleListener);

                                int result = -1;
                                // Descriptor-based sources are read from the URI, exactly as the
                                // player itself reads them.
                                if (isUsbContent) {
                                    AssetFileDescriptor assetFileDescriptor = null;
                                    try {
                                        assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
                                        if (assetFileDescriptor != null) {
                                            // A negative declared length means the length is
                                            // unknown, so a fixed length constant is passed with
                                            // offset zero.
                                            if (assetFileDescriptor.getDeclaredLength() < 0) {
                                                result = innerSubtitle.loadFromDescriptor(assetFileDescriptor.getFileDescriptor(), 0, 576460752303423487L);
                                            } else {
                                                result = innerSubtitle.loadFromDescriptor(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
                                            }
                                        }
                                    } catch (SecurityException e) {
                                    } catch (IOException e) {
                                    } finally {
                                        // On any exception result stays -1 and start is skipped.
                                        // The descriptor is closed in every case once the load
                                        // call returns.
                                        if (assetFileDescriptor != null) {
                                            try {
                                                assetFileDescriptor.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                } else {
                                    result = innerSubtitle.loadFromPath(videoPath);
                                }

                                // The reader starts only after a successful load. Its items arrive
                                // through subtitleListener.onAdd.
                                if (result >= 0) {
                                    innerSubtitle.start();
                                }
                            }
                        }

                        // The new path, possibly empty, is saved so the next open of this file
                        // uses it. loadSubtitle ignores an empty or missing path.
                        MediaDatabase db = MediaDatabase.getInstance();
                        if (mediaFileData != null) {
                            mediaFileData.setSubtitlePath(subtitlePath);
                            db.addMediaFile(mediaFileData);
                        }
                    }
                } else {
                    // USE FILECHOOSER FILE
                    if (filePath.equals(subtitlePath)) {
                        // Picking the file that is already active does nothing.
                        return;
                    }

                    subtitlePath = filePath;
                    if (subtitlePath != null && subtitlePath.length() > 0) {
                        if (subtitleParser == null) {
                            subtitleParser = new SubtitleParser(this, subtitleListener);
                        }
                        // Parsing finishes through subtitleListener.onSelect, which builds the
                        // text views.
                        subtitleParser.loadSubtitle(subtitlePath);
                        // A video opened without subtitles has no subtitle timer yet.
                        if (SettingsPrefs.getSubtitleEnabled(this) && subtitleTimer == null) {
                            subtitleTimer = new PlayingHandlerThread(progressHandler, 500, ProgressHandler.WHAT_MEASURE_SUBTITLE);
                            subtitleTimer.start();
                        }

                        // The chosen file is stored in the record so the next open of this video
                        // loads it again.
                        MediaDatabase db = MediaDatabase.getInstance();
                        if (mediaFileData != null) {
                            mediaFileData.setSubtitlePath(subtitlePath);
                            db.addMediaFile(mediaFileData);
                        }
                    }
                }
            }
        } else if (requestCode == 401) {
            // HANDLE FOR DRAW OVERLAYS PERMISSION RESULT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When permission is granted, the same message the option menu sends is posted, so
                // the floating player starts now. A refusal only shows a toast.
                if (Settings.canDrawOverlays(this)) {
                    // START STANDOUT VIDEO PLAYER
                    extraHandler.sendEmptyMessage(ExtraHandler.WHAT_PLAY_STANDOUT_VIDEO);
                } else {
                    Toast.makeText(this, R.string.snackbar_permission_deny_draw_overlays, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        VideoUtils.logInfo("[onAudioFocusChange] " + focusChange);

        switch (focusChange) {
            // Regaining focus does not restart playback; the user resumes with the play button.
            case AudioManager.AUDIOFOCUS_GAIN:
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Transient and permanent loss both pause. Unlisted changes, such as ducking, are
                // ignored.
                pausePlayback(0);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                pausePlayback(0);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In sphere mode, a pinch goes to the scale detector and a single touch rotates the GL
        // view. The single touch then still goes through the touch-up and gesture handling below.
        if (isSphereMode) {
            if (ev.getPointerCount() > 1) {
                if (scaleGestureDetector != null) {
                    return scaleGestureDetector.onTouchEvent(ev);
                } else {
                    return false;
                }
            } else {
                // A locked screen swallows the touch and shows the unlock control for 3 s.
                if (isScreenLocked) {
                    screenLockLayout.setVisibility(View.VISIBLE);
                    screenLockLayout.bringToFront();
                    hideHandler.removeMessages(HideHandler.WHAT_HIDE_SCREEN_LOCK);
                    hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_SCREEN_LOCK, HideHandler.DELAY_HIDE_SCREEN_LOCK);
                    return true;
                } else {
                    // PASS SINGLE TOUCH TO THE SPHERE VIEW
                    glView.handleTouch(ev);
                }
            }
        }

        // TOUCH UP
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Touch-up ends whichever gesture was running. A gesture seek issues one final seek to
            // the last target, with true for FFmpeg here where the drag itself passed false.
            if (isSeeking) {
                // SEEK
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekTarget);
                } else if (ffmpegPlayer != null) {
                    ffmpegPlayer.seekTo(seekTarget, true);
                }

                // NOTIFY SEEK COMPLETED
                seekTarget = 0;
                isSeeking = false;
                seekText = "";
                delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_NOTIFY_SEEK_COMPLETED, DelayHandler.DELAY_NOTIFY_SEEK_COMPLETED);

                // HIDE INFO VIEWS
                if (topButtonsLayout.getVisibility() == View.VISIBLE) {
                    hideHandler.removeMessages(HideHandler.WHAT_HIDE_CONTROLS);
                    hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_CONTROLS, HideHandler.DELAY_HIDE_CONTROLS);
                } else {
                    hideHandler.removeMessages(HideHandler.WHAT_HIDE_SEEK_INFO);
                    hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_SEEK_INFO, HideHandler.DELAY_HIDE_SEEK_INFO);
                }
            } else if (isVolumeGesture) {
                // Clearing the flag first lets the delayed hide pass its own not-in-gesture check.
                isVolumeGesture = false;
                hideHandler.removeMessages(HideHandler.WHAT_HIDE_VOLUME_INFO);
                hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_VOLUME_INFO, HideHandler.DELAY_HIDE_VOLUME_INFO);
            } else if (isBrightnessGesture) {
                isBrightnessGesture = false;
                hideHandler.removeMessages(HideHandler.WHAT_HIDE_BRIGHTNESS_INFO);
                hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_BRIGHTNESS_INFO, HideHandler.DELAY_HIDE_BRIGHTNESS_INFO);
            }
        }

        if (ev.getPointerCount() > 1) {
            // Single-touch handling stays off until 300 ms after the last multi-pointer event, so
            // the finger that lifts last is not read as a drag or tap.
            isTouchEnabled = false;
            delayHandler.removeMessages(DelayHandler.WHAT_NOTIFY_ENABLE_TOUCH);
            delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_NOTIFY_ENABLE_TOUCH, DelayHandler.DELAY_NOTIFY_ENABLE_TOUCH);
            if (scaleGestureDetector != null) {
                return scaleGestureDetector.onTouchEvent(ev);
            } else {
                return false;
            }
        } else {
            // Single touches that arrive inside that window are swallowed.
            if (!isTouchEnabled) {
                return true;
            }
        }

        // The gesture detector drives taps, drags and touch-down through gestureListener.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        // SurfaceListener callback from the GL view created in prepareMediaPlayer. Only the
        // MediaPlayer path uses it; FFmpeg gets the view through setDisplay.
        try {
            if (mediaPlayer == null) {
                VideoUtils.logError("[onCreateSurface] MEDIAPLAYER NULL");
                return;
            }
            // This method releases its own Surface reference after handing it to the player.
            // prepareAsync then leads to preparedListener or errorListener.
            mediaPlayer.setSurface(surface);
            surface.release();
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure follows the same rule as errorListener. An audio codec that cannot be
            // played closes the screen with a toast; otherwise the player is torn down and the
            // other decoder is tried after 1 s.
            VideoUtils.logError("[onCreateSurface][Exception] e = " + e);
            // Posted to the UI thread because it touches views, Toast and finishPlayer.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decoderButton.setVisibility(View.GONE);
                    if ((hasNonFreeAudio && !useCustomCodec) || hasUnknownAudioCodec) {
                        Toast.makeText(PlayerActivity.this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                        finishPlayer(-1, true);
                    } else {
                        finishPlayer(-1, false);
                        delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                    }
                }
            });
        }

        // The 3 s auto-hide of the controls starts on both the success and the failure path.
        hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_CONTROLS, HideHandler.DELAY_HIDE_CONTROLS);
    }

    private boolean checkPermissions() {
        // Both read and write storage must be granted; either one missing counts as not granted.
        int readStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (readStorage == PackageManager.PERMISSION_GRANTED && writeStorage == PackageManager.PERMISSION_GRANTED);
    }

    private void showRightsDialog() {
        // The listener passed to a and the cancel listener both request the storage permissions
        // with code 6000, so either way the flow reaches onRequestPermissionsResult.
        com.gc.materialdesign.b.b dialog = new com.gc.materialdesign.b.b(this, getString(R.string.dialog_title_rights), getString(R.string.dialog_format_desc_access_rights), getString(R.string.dialog_btn_ok), null);
        dialog.a(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.ActivityCompat.requestPermissions(PlayerActivity.this, AppConstants.storagePermissions, 6000);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                android.support.v4.app.ActivityCompat.requestPermissions(PlayerActivity.this, AppConstants.storagePermissions, 6000);
            }
        });
        dialog.show();
    }

    private void handleIntent(Intent intent) {
        // A data URI comes from outside the app. Without one, the extras carry the path and
        // playback state, for example from the floating player.
        uri = intent.getData();
        if (uri != null) {
            // For content URIs the resolved file path is tried first. Otherwise the URI path is
            // cut to start at /storage, so /x/storage/emulated/0/a.mp4 becomes
            // /storage/emulated/0/a.mp4, while a path already starting there is kept.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                videoPath = VideoUtils.getContentPath(this, uri);
                if (videoPath == null || videoPath.length() == 0) {
                    videoPath = uri.getPath();
                    if (videoPath != null && videoPath.length() > 0) {
                        int startIndex = videoPath.indexOf("/storage");
                        if (startIndex > 0) {
                            videoPath = videoPath.substring(startIndex);
                        }
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                videoPath = uri.getPath();
            } else {
                // Other schemes keep the whole URI string as the path.
                videoPath = uri.toString();
            }
        } else {
            // Descriptor-based sources also carry the URI to open.
            isUsbContent = intent.getBooleanExtra("KEYS_INTENT_IS_USB_CONTENTS", false);
            if (isUsbContent) {
                uri = intent.getParcelableExtra("KEYS_INTENT_URI_CONTENTS");
            }

            videoPath = intent.getStringExtra("KEYS_INTENT_VIDEO_PATH");
            playedPosition = intent.getIntExtra("KEYS_INTENT_PLAYED_POSITION", -1);
            audioStreamIndex = intent.getIntExtra("KEYS_INTENT_AUDIO_STREAM_INDEX", -1);
            playbackSpeed = intent.getFloatExtra("KEYS_INTENT_PLAYBACK_SPEED", 1.0F);
            isMirrorMode = intent.getBooleanExtra("KEYS_INTENT_MIRROR_MODE", false);
            subtitleSync = intent.getFloatExtra("KEYS_INTENT_SUBTITLE_SYNC", 0.0F);
            // Languages passed with the intent can be reused once by the subtitle refresh.
            subtitleLanguages = intent.getParcelableArrayListExtra("KEYS_INTENT_PARCELABLE");
            // The default is 700; 701 asks for the position to be restored and for passed
            // languages to be kept.
            int from = intent.getIntExtra("KEYS_INTENT_FROM", 700);
            if (from == 701) {
                needRestorePosition = true;
                if (subtitleLanguages != null && subtitleLanguages.size() > 0) {
                    keepSubtitleLanguages = true;
                }
            }
        }

        // A null videoPath makes new File throw NullPointerException, which shows the unsupported
        // toast and closes.
        try {
            VideoUtils.logInfo("[getVideoPath] VIDEOPATH = " + videoPath);
            VideoUtils.logInfo("[getVideoPath] PLAYED_POSITION = " + playedPosition);

            File file = new File(videoPath);
            // For an existing file, the folder's records are loaded from the database and sorted
            // by name, so forward, backward and end-of-file follow name order.
            if (file.exists()) {
                // ESCAPE QUOTES FOR THE SQL LITERAL
                String folderPath = String.valueOf(PathUtils.getParentPath(videoPath)).replace("'", "''");
                mediaFileList = MediaDatabase.getInstance().getMediaFilesBySelection("DB_RECORD_FOLDERPATH = '" + folderPath + "'");
                if (mediaFileList != null) {
                    Collections.sort(mediaFileList, new VideoUtils.MediaNameComparator());
                }
            } else {
                // A missing file behind a content URI is treated as a descriptor-based source.
                if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    isUsbContent = true;
                }
            }
        } catch (NullPointerException e) {
            Toast.makeText(this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initViews() {
        // The views are looked up in initViews, not onCreate, so with permissions pending the
        // layout stays idle until onRequestPermissionsResult.
        surfaceContainer = (RelativeLayout) findViewById(R.id.player_rl_surface);
        controlsLayout = (RelativeLayout) findViewById(R.id.player_rl_controls);
        topButtonsLayout = (RelativeLayout) findViewById(R.id.player_rl_top_buttons);
        topBelowButtonsLayout = (RelativeLayout) findViewById(R.id.player_rl_topbelow_buttons);
        middleButtonsLayout = (RelativeLayout) findViewById(R.id.player_rl_middle_buttons);
        bottomButtonsLayout = (RelativeLayout) findViewById(R.id.player_rl_bottom_buttons);
        durationLayout = (RelativeLayout) findViewById(R.id.player_rl_duration);

        subtitleContainer = (LinearLayout) findViewById(R.id.player_ll_subtitle);

        currentTimeText = (TextView) findViewById(R.id.player_tv_current);
        totalTimeText = (TextView) findViewById(R.id.player_tv_total);
        seekBar = (SeekBar) findViewById(R.id.player_sb_position);
        // Drags on the bar seek live and pause playback while the bar is held.
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        seekInfoLayout = (RelativeLayout) findViewById(R.id.player_rl_info_seek);
        seekPositionText = (TextView) findViewById(R.id.player_tv_seek_position);
        seekRangeText = (TextView) findViewById(R.id.player_tv_seek_range);

        volumeInfoLayout = (RelativeLayout) findViewById(R.id.player_rl_info_volume);
        volumeIcon = (ImageView) findViewById(R.id.player_iv_volume);
        volumeText = (TextView) findViewById(R.id.player_tv_volume);

        brightnessInfoLayout = (RelativeLayout) findViewById(R.id.player_rl_info_brightness);
        brightnessIcon = (ImageView) findViewById(R.id.player_iv_brightness);
        brightnessText = (TextView) findViewById(R.id.player_tv_brightness);

        speedLayout = (LinearLayout) findViewById(R.id.player_ll_playback_speed);
        speedText = (TextView) findViewById(R.id.player_tv_playback_speed);
        findViewById(R.id.player_iv_button_speed_up).setOnClickListener(this);
        findViewById(R.id.player_iv_button_speed_down).setOnClickListener(this);

        // Speed controls are shown only on API 23 and up, where PlaybackParams exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            speedLayout.setVisibility(View.VISIBLE);
        } else {
            speedLayout.setVisibility(View.GONE);
        }

        titleText = (TextView) findViewById(R.id.player_tv_title);
        findViewById(R.id.player_iv_button_finish).setOnClickListener(this);
        audioButton = (ImageView) findViewById(R.id.player_iv_button_audio_change);
        audioButton.setOnClickListener(this);
        decoderButton = (ImageView) findViewById(R.id.player_iv_button_decoder_change);
        decoderButton.setOnClickListener(this);
        findViewById(R.id.player_iv_button_option).setOnClickListener(this);

        screenLockLayout = (RelativeLayout) findViewById(R.id.player_rl_screen_lock);
        findViewById(R.id.player_iv_button_lock_screen_on).setOnClickListener(this);
        findViewById(R.id.player_iv_button_lock_screen_off).setOnClickListener(this);
        orientationButton = (ImageView) findViewById(R.id.player_iv_button_lock_orientation);
        orientationButton.setOnClickListener(this);

        playButton = (ImageView) findViewById(R.id.player_iv_button_play);
        playButton.setOnClickListener(this);
        findViewById(R.id.player_iv_button_forward).setOnClickListener(this);
        findViewById(R.id.player_iv_button_backward).setOnClickListener(this);

        sphereButton = (ImageView) findViewById(R.id.player_iv_button_sphere);
        sphereButton.setOnClickListener(this);
        sensorButton = (ImageView) findViewById(R.id.player_iv_button_sensor);
        sensorButton.setOnClickListener(this);
        cardboardButton = (ImageView) findViewById(R.id.player_iv_button_cardboard);
        cardboardButton.setOnClickListener(this);
        // The cardboard button stays hidden; its handler in onClick is reachable only if something
        // shows it.
        cardboardButton.setVisibility(View.GONE);
        ratioButton = (ImageView) findViewById(R.id.player_iv_button_ratio);
        ratioButton.setOnClickListener(this);

        // The handlers are created before loadMediaInfo, which may post WHAT_NOTIFY_EXCEPTION.
        delayHandler = new DelayHandler(this);
        progressHandler = new ProgressHandler(this);
        hideHandler = new HideHandler(this);
        extraHandler = new ExtraHandler(this);

        display = getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();

        // VOLUME CONTROL
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // This volume is restored in onDestroy.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // BRIGHTNESS CONTROL
        startBrightness = 0.3F;
        try {
            startBrightness = Math.max((float) Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255, startBrightness);
        } catch (Settings.SettingNotFoundException e) {
            VideoUtils.logError("[initContentView] SettingNotFoundException " + e);
        }
        VideoUtils.logInfo("[initContentView] BRIGHTNESS = " + startBrightness);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = startBrightness;
        // Setting screenBrightness affects this window only; the system setting is left as it is.
        getWindow().setAttributes(layoutParams);

        gestureDetector = new GestureDetector(this, gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(this, scaleListener);

        String customCodec = SettingsPrefs.getCustomCodec(this);
        // A configured codec file counts only if it exists on disk.
        if (customCodec != null && customCodec.length() > 0 && new File(customCodec).exists()) {
            useCustomCodec = true;
        }

        // LOAD MEDIA INFORMATION; a restore asked for by the intent outlasts its reset there
        boolean restorePosition = needRestorePosition;
        // A negative result means loadMediaInfo already queued the exception message, so no player
        // is prepared.
        if (loadMediaInfo() < 0) {
            return;
        }
        needRestorePosition = restorePosition;

        subtitleEnabled = SettingsPrefs.getSubtitleEnabled(this);
        // Subtitles load before the player so that prepare can start the subtitle timer when a
        // parser exists.
        loadSubtitle();
        if (useFFmpeg) {
            prepareFFMpegPlayer(audioStreamIndex);
        } else {
            prepareMediaPlayer();
        }

        // Playback starts full screen, with the immersive flag on KitKat and up.
        hideSystemUi();
    }

    private int loadMediaInfo() {
        // Every per-file flag is reset, because this also runs when moving to another file in the
        // folder.
        mediaFileData = null;
        contentInfo = null;

        useFFmpeg = true;
        hasNonFreeAudio = false;
        hasUnknownAudioCodec = false;
        hasNoAudioStream = false;
        audioHwSupported = true;
        videoHwSupported = true;
        needRestorePosition = false;
        innerSubtitleIndexes = null;
        innerSubtitleLangs = null;

        // GET MEDIA FILE INFO
        if (mediaFileList != null && mediaFileList.size() > 0) {
            int count = mediaFileList.size();
            for (int i = 0; i < count; i++) {
                if (videoPath.equals(mediaFileList.get(i).getFilePath())) {
                    mediaFileData = mediaFileList.get(i);
                    mediaFileIndex = i;
                    if (mediaFileData.getVideoCodec() == null) {
                        mediaFileData = null;
                    }
                    break;
                }
            }
        }

        // Without a record the file is probed natively, by path or through a descriptor set
        // beforehand.
        if (mediaFileData == null) {
            if (isUsbContent) {
                AssetFileDescriptor assetFileDescriptor = null;
                try {
                    assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
                    if (assetFileDescriptor != null) {
                        if (assetFileDescriptor.getDeclaredLength() < 0) {
                            ContentInfo.native_set_file_descriptor(assetFileDescriptor.getFileDescriptor(), 0, 576460752303423487L);
                        } else {
                            ContentInfo.native_set_file_descriptor(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
                        }
                    }
                    // The null argument follows the descriptor set just above, so the probe reads
                    // that descriptor.
                    contentInfo = ContentInfo.native_get_content_info(null);
                } catch (SecurityException e) {
                } catch (IOException e) {
                } finally {
                    if (assetFileDescriptor != null) {
                        try {
                            assetFileDescriptor.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                contentInfo = ContentInfo.native_get_content_info(videoPath);
            }
        }

        MediaDatabase db = MediaDatabase.getInstance();
        if (mediaFileData != null) {
            if (mediaFileData.getVideoCodec() == null) {
                extraHandler.sendEmptyMessage(ExtraHandler.WHAT_NOTIFY_EXCEPTION);
                return -1;
            }

            String codec;
            // A null codec list means the file has no audio stream, so the toast explains the
            // silence.
            if (mediaFileData.getAudioCodecs() == null) {
                hasNoAudioStream = true;
                audioHwSupported = false;
                toastMessage = getResources().getString(R.string.toast_not_audio_stream);
            } else {
                // Any audio codec without hardware support clears audioHwSupported. The named
                // codecs mark nonfree audio, and unknown or none marks unplayable audio.
                // toastMessage keeps the last match.
                for (int i = 0, count = mediaFileData.getAudioCodecs().length; i < count; i++) {
                    codec = mediaFileData.getAudioCodecs()[i].toLowerCase();
                    VideoUtils.logError("[CODEC][MEDIAFILE] AUDIO = " + codec);

                    // The hardware check runs only on API 16 and up. Below that, the flags stay
                    // true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (!db.isCodecSupported(codec, "audio/")) {
                            audioHwSupported = false;
                        }
                    }

                    if (codec.equals("eac3") || codec.equals("dca")
                            || codec.equals("dts") || codec.equals("truehd")) {
                        toastMessage = String.format(getResources().getString(R.string.format_not_support_audio_codec), codec);
                        hasNonFreeAudio = true;
                    }

                    if (codec.equals("unknown") || codec.equals("none")) {
                        toastMessage = String.format(getResources().getString(R.string.format_not_support_audio_codec), codec);
                        hasUnknownAudioCodec = true;
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Only the video codec decides videoHwSupported.
                codec = mediaFileData.getVideoCodec();
                VideoUtils.logError("[CODEC][MEDIAFILE] VIDEO = " + codec + ", PLAYED POS = " + mediaFileData.getPlayedPosition());
                videoHwSupported = db.isCodecSupported(codec, "video/");
            }

            if (mediaFileData.getAudioIndexes() != null && audioStreamIndex == -1) {
                // With no stream requested, the first listed audio stream is used.
                audioStreamIndex = mediaFileData.getAudioIndexes()[0];
            }

            int[] subtitleIndexes = mediaFileData.getSubtitleIndexes();
            String[] subtitleNames = mediaFileData.getSubtitleNames();
            String[] subtitleLangs = mediaFileData.getSubtitleLangs();
            // Embedded tracks are kept only when their name matches a subtitle extension, ignoring
            // case. For names [A, B] with indexes [2, 3] where only B matches, the result is [3]
            // with B's language, or the track label for 3 when no language is listed.
            if (subtitleNames != null && subtitleIndexes != null) {
                if (innerSubtitleIndexes == null) {
                    innerSubtitleIndexes = new ArrayList<>();
                } else {
                    innerSubtitleIndexes.clear();
                }

                ArrayList<String> langs = new ArrayList<>();
                for (int i = 0; i < subtitleNames.length; i++) {
                    for (String extension : AppConstants.subtitleExtensions) {
                        if (subtitleNames[i].equalsIgnoreCase(extension)) {
                            innerSubtitleIndexes.add(subtitleIndexes[i]);
                            if (subtitleLangs != null && subtitleLangs.length > i) {
                                langs.add(subtitleLangs[i]);
                            } else {
                                langs.add(String.format(getString(R.string.format_track), subtitleIndexes[i]));
                            }
                            break;
                        }
                    }
                }

                innerSubtitleLangs = langs.toArray(new String[langs.size()]);
            }

            // Speed and mirror mode come from the record, which is saved again with setNewTag(2).
            playbackSpeed = mediaFileData.getPlaybackSpeed();
            isMirrorMode = mediaFileData.getMirrorMode() == 1;
            mediaFileData.setNewTag(2);
            db.addMediaFile(mediaFileData);
        } else if (contentInfo != null) {
            if (contentInfo.getVideoCodec() == null) {
                extraHandler.sendEmptyMessage(ExtraHandler.WHAT_NOTIFY_EXCEPTION);
                return -1;
            }

            String codec;
            if (contentInfo.getAudioCodec() == null) {
                hasNoAudioStream = true;
                audioHwSupported = false;
                toastMessage = getResources().getString(R.string.toast_not_audio_stream);
            } else {
                for (int i = 0, count = contentInfo.getAudioCodec().length; i < count; i++) {
                    codec = contentInfo.getAudioCodec()[i].toLowerCase();
                    VideoUtils.logError("[CODEC][CONTENTINFO] AUDIO = " + codec);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (!db.isCodecSupported(codec, "audio/")) {
                            audioHwSupported = false;
                        }
                    }

                    if (codec.equals("eac3") || codec.equals("dca")
                            || codec.equals("dts") || codec.equals("truehd")) {
                        toastMessage = String.format(getResources().getString(R.string.format_not_support_audio_codec), codec);
                        hasNonFreeAudio = true;
                    }

                    if (codec.equals("unknown") || codec.equals("none")) {
                        toastMessage = String.format(getResources().getString(R.string.format_not_support_audio_codec), codec);
                        hasUnknownAudioCodec = true;
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                codec = contentInfo.getVideoCodec();
                VideoUtils.logError("[CODEC][CONTENTINFO] VIDEO = " + codec);
                videoHwSupported = db.isCodecSupported(codec, "video/");
            }

            if (contentInfo.getAudioIndex() != null && audioStreamIndex == -1) {
                audioStreamIndex = contentInfo.getAudioIndex()[0];
            }

            int[] subtitleIndex = contentInfo.getSubtitleIndex();
            String[] subtitleNames = contentInfo.getSubtitleName();
            String[] subtitleLangs = contentInfo.getSubtitleLang();
            if (subtitleNames != null && subtitleIndex != null) {
                if (innerSubtitleIndexes == null) {
                    innerSubtitleIndexes = new ArrayList<>();
                } else {
                    innerSubtitleIndexes.clear();
                }

                ArrayList<String> langs = new ArrayList<>();
                for (int i = 0; i < subtitleNames.length; i++) {
                    for (String extension : AppConstants.subtitleExtensions) {
                        if (subtitleNames[i].equalsIgnoreCase(extension)) {
                            innerSubtitleIndexes.add(subtitleIndex[i]);
                            if (subtitleLangs != null && subtitleLangs.length > i) {
                                langs.add(subtitleLangs[i]);
                            } else {
                                langs.add(String.format(getString(R.string.format_track), subtitleIndex[i]));
                            }
                            break;
                        }
                    }
                }

                innerSubtitleLangs = langs.toArray(new String[langs.size()]);
            }
        } else {
            // A descriptor source with no information carries on with the default flags, which the
            // table below turns into MediaPlayer.
            if (isUsbContent) {
                // CONTINUE FOR USB FILE ACCESS
            } else {
                extraHandler.sendEmptyMessage(ExtraHandler.WHAT_NOTIFY_EXCEPTION);
                return -1;
            }
        }

        // Decoder choice. No audio with hardware video uses MediaPlayer. Hardware audio and video
        // use MediaPlayer. Hardware audio with software video uses FFmpeg unless nonfree audio has
        // no custom codec. Software audio uses FFmpeg unless nonfree audio has no custom codec or
        // the codec is unknown.
        if (hasNoAudioStream) {
            if (videoHwSupported) {
                useFFmpeg = false;
            }
        } else {
            if (audioHwSupported) {
                if (videoHwSupported) {
                    useFFmpeg = false;
                } else {
                    if (hasNonFreeAudio && !useCustomCodec) {
                        useFFmpeg = false;
                    } else {
                        useFFmpeg = true;
                    }
                }
            } else {
                if ((hasNonFreeAudio && !useCustomCodec) || hasUnknownAudioCodec) {
                    useFFmpeg = false;
                } else {
                    useFFmpeg = true;
                }
            }
        }

        // The decoder switch is offered only when both decoders could play the file: hardware
        // support on both sides and playable audio.
        if (audioHwSupported && videoHwSupported && (!hasNonFreeAudio || useCustomCodec) && !hasUnknownAudioCodec) {
            decoderButton.setVisibility(View.VISIBLE);
        } else {
            decoderButton.setVisibility(View.GONE);
        }

        // The audio track button is hidden when there is no audio or it cannot be played.
        if ((hasNonFreeAudio && !useCustomCodec) || hasUnknownAudioCodec || hasNoAudioStream) {
            audioButton.setVisibility(View.GONE);
        } else {
            audioButton.setVisibility(View.VISIBLE);
        }

        titleText.setText(PathUtils.getFileNameWithoutExtension(videoPath));
        // Speed is shown with one decimal, for example 1.5x.
        speedText.setText(String.format("%.1fx", playbackSpeed));

        VideoUtils.logInfo("[loadMediaInfo][RESULT] m_b_supported_audio_codec_hw = " + audioHwSupported + ", m_b_supported_video_codec_hw = " + videoHwSupported);
        VideoUtils.logInfo("[loadMediaInfo][RESULT] m_b_use_custom_codec = " + useCustomCodec + ", m_b_including_nonfree_codec = " + hasNonFreeAudio + ", m_b_usb_contents = " + isUsbContent);
        return 0;
    }

    private void loadSubtitle() {
        VideoUtils.logInfo("[loadSubtitle]");
        // Precedence: the saved path if its file still exists, then a same-named sibling file,
        // then embedded tracks if the setting allows them.
        subtitlePath = "";
        if (mediaFileData != null && mediaFileData.getSubtitlePath() != null && mediaFileData.getSubtitlePath().length() > 0) {
            if (new File(mediaFileData.getSubtitlePath()).exists()) {
                subtitlePath = mediaFileData.getSubtitlePath();
            }
        }
        if (subtitlePath == null || subtitlePath.length() == 0) {
            File mediaPathFile = new File(videoPath);
            File subtitleFile;
            for (String extension : AppConstants.subtitleExtensions) {
                // For /v/movie.mp4 this tries /v/movie.<extension> for each extension in order.
                subtitleFile = new File(PathUtils.stripExtension(mediaPathFile.getAbsolutePath()) + "." + extension);
                if (subtitleFile.exists()) {
                    subtitlePath = subtitleFile.getAbsolutePath();
                    break;
                }
            }
        }

        if (subtitlePath.length() > 0) {
            if (subtitleParser == null) {
                subtitleParser = new SubtitleParser(this, subtitleListener);
            }
            // The listener's onSelect finishes parsing and builds the text views.
            subtitleParser.loadSubtitle(subtitlePath);
        } else if (innerSubtitleIndexes != null && innerSubtitleIndexes.size() > 0 && SettingsPrefs.getInnerSubtitleEnabled(this)) {
            if (subtitleParser == null) {
                subtitleParser = new SubtitleParser(this, subtitleListener);
            }

            // All embedded tracks are registered and selected, and the first one is shown by
            // default.
            subtitleParser.initTracks(innerSubtitleIndexes);
            subtitleParser.setSelectedTracks(innerSubtitleIndexes);

            refreshInnerSubtitles();

            innerSubtitle = InnerSubtitle.create(this);
            // A negative init result skips loading; the parser keeps its tracks but receives no
            // items.
            if (innerSubtitle.init() >= 0) {
                innerSubtitle.setListener(subtitleListener);

                int result = -1;
                if (isUsbContent) {
                    AssetFileDescriptor assetFileDescriptor = null;
                    try {
                        assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
                        if (assetFileDescriptor != null) {
                            // A negative declared length means the length is unknown, so a fixed
                            // length constant is passed from offset zero.
                            if (assetFileDescriptor.getDeclaredLength() < 0) {
                                result = innerSubtitle.loadFromDescriptor(assetFileDescriptor.getFileDescriptor(), 0, 576460752303423487L);
                            } else {
                                result = innerSubtitle.loadFromDescriptor(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
                            }
                        }
                    } catch (SecurityException e) {
                    } catch (IOException e) {
                    } finally {
                        // The descriptor is closed once loading returns, whether it succeeded or
                        // not.
                        if (assetFileDescriptor != null) {
                            try {
                                assetFileDescriptor.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    result = innerSubtitle.loadFromPath(videoPath);
                }

                if (result >= 0) {
                    // Items then reach the parser through subtitleListener.onAdd.
                    innerSubtitle.start();
                }
            }
        }
    }

    private void hideSystemUi() {
        // The window is left alone while the activity is finishing.
        if (isFinishing()) {
            return;
        }

        // SET FULL SCREEN AND IMMERSIVE FLAG
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout flags let the video draw under the hidden bars, so showing them later does
        // not resize the video.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive mode keeps the bars hidden until the user reveals them.
            flag |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    private void showSystemUi() {
        if (isFinishing()) {
            return;
        }

        // CANCEL FULL SCREEN AND IMMERSIVE FLAG
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout flags stay on, so the bars overlap the video instead of pushing it.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flag);

        // Padding keeps the controls clear of the bars: the navigation bar is on the right in
        // landscape and at the bottom in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlsLayout.setPadding(0, statusBarHeight, navigationBarWidth, 0);
        } else {
            controlsLayout.setPadding(0, statusBarHeight, 0, navigationBarHeight);
        }
    }

    private BroadcastReceiver noiseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                VideoUtils.logInfo("[BROADCAST] ACTION = " + action);
                // Audio becoming noisy, such as headphones being unplugged, pauses playback;
                // nothing resumes it automatically.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    pausePlayback(0);
                }
            }
        }
    };

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on a locked screen reveals the unlock control. Otherwise the five control
            // groups toggle together: they are shown only when all five are hidden, and any
            // visible one hides them all.
            VideoUtils.logInfo("[GESTURE][onSingleTapUp] LOCK = " + isScreenLocked + ", TOPBUTTONS VISIBILITY = " + topButtonsLayout.getVisibility());

            if (isScreenLocked) {
                if (screenLockLayout.getVisibility() == View.GONE || screenLockLayout.getVisibility() == View.INVISIBLE) {
                    screenLockLayout.setVisibility(View.VISIBLE);
                    screenLockLayout.bringToFront();
                    hideHandler.removeMessages(HideHandler.WHAT_HIDE_SCREEN_LOCK);
                    hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_SCREEN_LOCK, HideHandler.DELAY_HIDE_SCREEN_LOCK);
                }
            } else {
                if ((topButtonsLayout.getVisibility() == View.GONE || topButtonsLayout.getVisibility() == View.INVISIBLE)
                        && (topBelowButtonsLayout.getVisibility() == View.GONE || topBelowButtonsLayout.getVisibility() == View.INVISIBLE)
                        && (middleButtonsLayout.getVisibility() == View.GONE || middleButtonsLayout.getVisibility() == View.INVISIBLE)
                        && (bottomButtonsLayout.getVisibility() == View.GONE || bottomButtonsLayout.getVisibility() == View.INVISIBLE)
                        && (durationLayout.getVisibility() == View.GONE || durationLayout.getVisibility() == View.INVISIBLE)) {
                    topButtonsLayout.setVisibility(View.VISIBLE);
                    topBelowButtonsLayout.setVisibility(View.VISIBLE);
                    middleButtonsLayout.setVisibility(View.VISIBLE);
                    bottomButtonsLayout.setVisibility(View.VISIBLE);
                    durationLayout.setVisibility(View.VISIBLE);
                    topButtonsLayout.bringToFront();
                    topBelowButtonsLayout.bringToFront();
                    middleButtonsLayout.bringToFront();
                    bottomButtonsLayout.bringToFront();
                    durationLayout.bringToFront();
                    // The controls hide again after 3 s unless a popup or seek holds them.
                    hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_CONTROLS, HideHandler.DELAY_HIDE_CONTROLS);
                    showSystemUi();
                } else {
                    topButtonsLayout.setVisibility(View.GONE);
                    topBelowButtonsLayout.setVisibility(View.GONE);
                    middleButtonsLayout.setVisibility(View.GONE);
                    bottomButtonsLayout.setVisibility(View.GONE);
                    durationLayout.setVisibility(View.GONE);
                    seekInfoLayout.setVisibility(View.GONE);
                    hideHandler.removeMessages(HideHandler.WHAT_HIDE_CONTROLS);
                    hideSystemUi();
                }
            }
            // Returning false leaves the event unconsumed.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Sphere mode and the lock screen turn off drag gestures.
            if (isSphereMode) {
                return false;
            }

            if (isScreenLocked) {
                return false;
            }

            if (e2.getAction() == MotionEvent.ACTION_MOVE) {
                // The total displacement from touch-down, not the per-event distance, drives the
                // controls.
                float gestureX = e2.getX() - touchDownX;
                float gestureY = e2.getY() - touchDownY;

                // A drag is vertical when |dy/dx| > 2, for example dx 10 and dy -50 give 5. It
                // stays vertical once started, and a running seek stays horizontal. A dx of 0
                // gives an infinite ratio, which counts as vertical.
                if ((Math.abs(gestureY / gestureX) > 2 && !isSeeking) || isVolumeGesture || isBrightnessGesture) {
                    // With only volume or only brightness enabled the whole screen drives it. With
                    // both, the right half drives volume and the left half brightness.
                    if (SettingsPrefs.getVolumeControl(PlayerActivity.this) && !SettingsPrefs.getBrightnessControl(PlayerActivity.this)) {
                        adjustVolume(gestureY);
                    } else if (!SettingsPrefs.getVolumeControl(PlayerActivity.this) && SettingsPrefs.getBrightnessControl(PlayerActivity.this)) {
                        adjustBrightness(gestureY);
                    } else if (SettingsPrefs.getVolumeControl(PlayerActivity.this) && SettingsPrefs.getBrightnessControl(PlayerActivity.this)) {
                        if (touchDownX > displayMetrics.widthPixels / 2) {
                            adjustVolume(gestureY);
                        } else {
                            adjustBrightness(gestureY);
                        }
                    }
                } else {
                    // With seeking enabled, the first horizontal move records the start position
                    // and pauses; each move then seeks by displacement.
                    if (SettingsPrefs.getSeeking(PlayerActivity.this)) {
                        if (!isSeeking) {
                            if (mediaPlayer != null) {
                                seekStartPosition = mediaPlayer.getCurrentPosition();
                            } else if (ffmpegPlayer != null) {
                                seekStartPosition = ffmpegPlayer.getCurrentPosition();
                            }

                            pausePlayback(0);
                        }
                        seekByGesture(gestureX);
                    }
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Touch-down records the start point and the start volume or brightness for whichever
            // control this touch will drive, using the same half-screen rule as onScroll.
            if (isSphereMode) {
                return false;
            }

            if (isScreenLocked) {
                screenLockLayout.setVisibility(View.VISIBLE);
                screenLockLayout.bringToFront();
                hideHandler.removeMessages(HideHandler.WHAT_HIDE_SCREEN_LOCK);
                hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_SCREEN_LOCK, HideHandler.DELAY_HIDE_SCREEN_LOCK);
            } else {
                touchDownX = e.getX();
                touchDownY = e.getY();

                if (SettingsPrefs.getVolumeControl(PlayerActivity.this) && !SettingsPrefs.getBrightnessControl(PlayerActivity.this)) {
                    startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                } else if (!SettingsPrefs.getVolumeControl(PlayerActivity.this) && SettingsPrefs.getBrightnessControl(PlayerActivity.this)) {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    startBrightness = attributes.screenBrightness;
                } else if (SettingsPrefs.getVolumeControl(PlayerActivity.this) && SettingsPrefs.getBrightnessControl(PlayerActivity.this)) {
                    if (touchDownX > displayMetrics.widthPixels / 2) {
                        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    } else {
                        WindowManager.LayoutParams attributes = getWindow().getAttributes();
                        startBrightness = attributes.screenBrightness;
                    }
                }
            }
            return false;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinching on a locked screen only reveals the unlock control.
            if (isScreenLocked) {
                screenLockLayout.setVisibility(View.VISIBLE);
                screenLockLayout.bringToFront();
                hideHandler.removeMessages(HideHandler.WHAT_HIDE_SCREEN_LOCK);
                hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_SCREEN_LOCK, HideHandler.DELAY_HIDE_SCREEN_LOCK);
                return true;
            }

            float scale = detector.getScaleFactor();
            // The zoom accumulates across events and is clamped; for example, 2.5 times 1.5 gives
            // 3.75, which becomes 3.0.
            scaleFactor *= scale;
            scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 3.0f));
            glView.setScaleFactor(scaleFactor);
            return true;
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // The last position actually sought to, kept across drags.
        int lastSeekPosition = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act; setProgress calls from the ticks are ignored.
            if (fromUser) {
                VideoUtils.logInfo("[SEEKBAR][onProgressChanged]");

                currentTimeText.setText(VideoUtils.formatDuration(progress));
                totalTimeText.setText(VideoUtils.formatDuration(duration));

                String currentText = VideoUtils.formatDuration(progress);
                // For a start at 60000 and a thumb at 185000, the difference is 125 s, shown as 2
                // min 5 s forward.
                int minutes = Math.abs(seekStartPosition - progress) / 1000 / 60;
                int seconds = Math.abs(seekStartPosition - progress) / 1000 % 60;
                String rangeText;
                if (seekStartPosition > progress) {
                    rangeText = String.format(getResources().getString(R.string.format_seek_backward), minutes, seconds);
                } else {
                    rangeText = String.format(getResources().getString(R.string.format_seek_forward), minutes, seconds);
                }
                showSeekInfo(currentText, rangeText);

                // SEEK (MIN 1 SEC)
                if (Math.abs(progress - lastSeekPosition) > 1000) {
                    lastSeekPosition = progress;

                    // SEEK
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    } else if (ffmpegPlayer != null) {
                        VideoUtils.logInfo("[SEEKBAR][onProgressChanged] progress = " + progress);
                        ffmpegPlayer.seekTo(progress, false);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            VideoUtils.logInfo("[SEEKBAR][onStartTrackingTouch]");
            // The flag holds back auto-hide and subtitle updates while the bar is held.
            isSeekBarTracking = true;

            if (mediaPlayer != null) {
                seekStartPosition = mediaPlayer.getCurrentPosition();
            } else if (ffmpegPlayer != null) {
                seekStartPosition = ffmpegPlayer.getCurrentPosition();
            }

            // Playback pauses for the drag; resumePlayback(1) restarts it after release.
            pausePlayback(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            VideoUtils.logInfo("[SEEKBAR][onStopTrackingTouch] PROGRESS = " + seekBar.getProgress());

            // The resume after 100 ms goes through WHAT_NOTIFY_SEEK_COMPLETED, the same as a
            // gesture seek.
            if (isSeekBarTracking) {
                isSeekBarTracking = false;

                seekText = "";
                delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_NOTIFY_SEEK_COMPLETED, DelayHandler.DELAY_NOTIFY_SEEK_COMPLETED);

                // HIDE INFO VIEWS
                if (topButtonsLayout.getVisibility() == View.VISIBLE) {
                    hideHandler.removeMessages(HideHandler.WHAT_HIDE_CONTROLS);
                    hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_CONTROLS, HideHandler.DELAY_HIDE_CONTROLS);
                } else {
                    hideHandler.removeMessages(HideHandler.WHAT_HIDE_SEEK_INFO);
                    hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_SEEK_INFO, HideHandler.DELAY_HIDE_SEEK_INFO);
                }
            }
        }
    };

    private SubtitleListener subtitleListener = new SubtitleListener() {
        @Override
        public void onSelect(int loadResult) {
            // A negative load or parse result means no subtitles are usable. The parser is
            // dropped, which also disables the select menu entry.
            if (loadResult < 0) {
                subtitleParser = null;
                return;
            }

            // CHECK IF SUBTITLES ARE LOADED
            int parseResult = subtitleParser.parseTracks();
            if (parseResult < 0) {
                subtitleParser = null;
                return;
            }

            refreshExternalSubtitles();
        }

        @Override
        public void onAdd(int trackIndex, SubtitleItemData subtitleItemData) {
            // Embedded items are fed to the parser while a parser exists; after it is dropped they
            // are ignored.
            if (subtitleParser != null) {
                subtitleParser.addSubtitle(trackIndex, subtitleItemData);
            }
        }

        @Override
        public void onClear() {
            // Releases the embedded reader without calling stop.
            if (innerSubtitle != null) {
                innerSubtitle.release();
                innerSubtitle = null;
            }
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Runs after prepareAsync, once the surface was set in onSurfaceReady.
            duration = mp.getDuration();
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            VideoUtils.logInfo("[mp][onPrepared] DURATION = " + duration + ", WIDTH = " + videoWidth + ", HEIGHT = " + videoHeight);
            // A negative duration or a zero size counts as failed preparation and takes the same
            // fallback as errorListener.
            if (duration >= 0 && videoWidth != 0 && videoHeight != 0) {
                // setupVideoSize needs the video size just read and the player still set, to
                // choose the rotation source.
                setupVideoSize();

                seekBar.setMax(duration);
                currentTimeText.setText(VideoUtils.formatDuration(0));
                totalTimeText.setText(VideoUtils.formatDuration(duration));

                // A passed position takes precedence over the saved one. Either is used only
                // between 1000 ms and the duration, so 800 starts from the beginning.
                if (playedPosition > 0) {
                    // PLAYED POSITION FROM PREVIOUS
                    if (playedPosition > 1000 && playedPosition < duration) {
                        mp.seekTo(playedPosition);
                    }
                } else {
                    // RESTORE PLAYED POSITION IF NEEDED
                    if (SettingsPrefs.getPlayResume(PlayerActivity.this) || needRestorePosition) {
                        needRestorePosition = false;
                        if (mediaFileData != null) {
                            int savedPosition = mediaFileData.getPlayedPosition();
                            if (savedPosition > 1000 && savedPosition < duration) {
                                VideoUtils.logInfo("[mp][onPrepared] getPlayedPosition = " + savedPosition);
                                mp.seekTo(savedPosition);
                            }
                        }
                    }
                }

                // NOTIFY IMPOSSIBLE TO PLAY EXCEPTIONAL MEDIA
                if ((hasNonFreeAudio && !audioHwSupported) || hasUnknownAudioCodec || hasNoAudioStream) {
                    Toast.makeText(PlayerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                }

                // REQUEST AUDIO FOCUS
                if (audioManager.requestAudioFocus(PlayerActivity.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mp.start();
                    playButton.setImageResource(R.drawable.btn_pause_selector);
                }
            } else {
                decoderButton.setVisibility(View.GONE);
                if ((hasNonFreeAudio && !useCustomCodec) || hasUnknownAudioCodec) {
                    Toast.makeText(PlayerActivity.this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                    finishPlayer(-1, true);
                } else {
                    finishPlayer(-1, false);
                    delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                }
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            VideoUtils.logInfo("[mp][onCompletion]");
            // Marking the end makes finishPlayer store position 0, so the finished file starts
            // over next time.
            completionState = 0;
            // The back-to-list setting, or having no folder list, closes the screen at the end.
            if (SettingsPrefs.getBackToList(PlayerActivity.this) || mediaFileList == null) {
                finishPlayer(0, true);
            } else {
                int count = mediaFileList.size();
                mediaFileIndex++;
                if (mediaFileIndex >= 0 && count > mediaFileIndex) {
                    // The next path is built from the record's folder and name.
                    videoPath = mediaFileList.get(mediaFileIndex).getFolderPath() + "/" + mediaFileList.get(mediaFileIndex).getName();
                    finishPlayer(0, false);
                    // The position captured by finishPlayer is cleared so the next file starts at
                    // 0 with its first audio stream.
                    playedPosition = 0;
                    audioStreamIndex = -1;
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    if (subtitleParser != null) {
                        if (subtitleContainer != null) {
                            subtitleContainer.setVisibility(View.GONE);
                            subtitleContainer.removeAllViews();
                        }

                        subtitleParser = null;
                    }
                    if (innerSubtitle != null) {
                        innerSubtitle.stop();
                        innerSubtitle.release();
                        innerSubtitle = null;
                    }

                    // LOAD MEDIA INFORMATION
                    if (loadMediaInfo() < 0) {
                        return;
                    }
                    loadSubtitle();

                    // After 300 ms, WHAT_NEXT_PLAY resets completionState and prepares the decoder
                    // that loadMediaInfo chose for the new file.
                    delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_NEXT_PLAY, DelayHandler.DELAY_NEXT_PLAY);
                } else {
                    finishPlayer(0, true);
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int whatError, int extra) {
            // Only these three codes trigger the fallback; other codes are logged and left to the
            // player.
            switch (whatError) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                case -38:
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    VideoUtils.logError("[mp][onError] whatError = " + whatError + ", extra = " + extra);
                    decoderButton.setVisibility(View.GONE);
                    if ((hasNonFreeAudio && !useCustomCodec) || hasUnknownAudioCodec) {
                        Toast.makeText(PlayerActivity.this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                        finishPlayer(-1, true);
                    } else {
                        finishPlayer(-1, false);
                        delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                    }
                    // Returning true marks the error handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;

                default:
                    VideoUtils.logError("[mp][onError] whatError = " + whatError + ", extra = " + extra);
                    break;
            }
            return false;
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            VideoUtils.logInfo("[mp][onVideoSizeChanged] W = " + width + ", H = " + height);
            // After the first setup only the ratio is reapplied; before it, the full setup runs.
            if (width != 0 && height != 0) {
                videoWidth = width;
                videoHeight = height;
                if (displayWidth > 0 && displayHeight > 0) {
                    changeVideoView(ratioIndex);
                } else {
                    setupVideoSize();
                }
            } else {
                decoderButton.setVisibility(View.GONE);
                if ((!hasNonFreeAudio || useCustomCodec) && !hasUnknownAudioCodec) {
                    finishPlayer(-1, false);
                    delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                }
            }
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            int position = mp.getCurrentPosition();
            VideoUtils.logInfo("[mp][onSeekComplete] POS = " + position);

            // The bar and time labels jump to where the seek actually landed.
            seekBar.setProgress(position);
            currentTimeText.setText(VideoUtils.formatDuration(position));
            totalTimeText.setText(VideoUtils.formatDuration(duration));
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            VideoUtils.logInfo("[mp][onBufferingUpdate] PERCENT = " + percent);
            // Integer math: a max of 123456 gives 1234 per percent, so 50 percent marks 61700.
            int bufferedProgress = seekBar.getMax() / 100 * percent;
            seekBar.setSecondaryProgress(bufferedProgress);
        }
    };

    private PlayerEventListener ffmpegListener = new PlayerEventListener() {
        @Override
        public void onCompletion(FFMpegPlayer ffMpegPlayer) {
            VideoUtils.logInfo("[fp][onCompletion]");

            // The same end-of-file rule as MediaPlayer's: the next file of the folder, or back.
            completionListener.onCompletion(null);
        }

        @Override
        public void onPlaying(FFMpegPlayer ffMpegPlayer) {
            // Records the stream the player actually picked, which the audio dialog and the
            // floating player bundle read.
            audioStreamIndex = ffMpegPlayer.getAudioIndex();
        }

        @Override
        public void onPrepared(FFMpegPlayer ffMpegPlayer) {
            // A missing rotation tag counts as 0. For 90 or 270, width and height are swapped so a
            // 1920x1080 frame tagged 90 is handled as 1080x1920. Any other value keeps the
            // previous sizes.
            String rotateText = ffMpegPlayer.getRotation();
            if (rotateText == null) {
                rotateText = "0";
            }
            if (rotateText.equalsIgnoreCase("0") || rotateText.equalsIgnoreCase("180")) {
                videoWidth = ffMpegPlayer.getWidth();
                videoHeight = ffMpegPlayer.getHeight();
            } else if (rotateText.equalsIgnoreCase("90") || rotateText.equalsIgnoreCase("270")) {
                videoWidth = ffMpegPlayer.getHeight();
                videoHeight = ffMpegPlayer.getWidth();
            }

            duration = ffMpegPlayer.getDuration();
            // The end estimate restarts unseeded for this file.
            estimatedPosition = 0;
            VideoUtils.logInfo("[fp][onPrepared] DURATION = " + duration + ", WIDTH = " + videoWidth + ", HEIGHT = " + videoHeight);

            seekBar.setMax(duration);
            currentTimeText.setText(VideoUtils.formatDuration(0));
            totalTimeText.setText(VideoUtils.formatDuration(duration));
            setupVideoSize();

            // RESTORE PLAYED POSITION IF NECESSARY
            if (SettingsPrefs.getPlayResume(PlayerActivity.this) || needRestorePosition) {
                needRestorePosition = false;
                if (playedPosition > 0) {
                    // PLAYED POSITION FROM PREVIOUS
                    if (playedPosition > 1000 && playedPosition < duration) {
                        VideoUtils.logInfo("[fp][onPrepared] m_played_position = " + playedPosition);
                        ffMpegPlayer.seekTo(playedPosition, false);
                    }
                } else {
                    if (mediaFileData != null) {
                        int savedPosition = mediaFileData.getPlayedPosition();
                        if (savedPosition > 1000 && savedPosition < duration) {
                            VideoUtils.logInfo("[fp][onPrepared] getPlayedPosition = " + savedPosition);
                            ffMpegPlayer.seekTo(savedPosition, false);
                        }
                    }
                }
            }

            // NOTIFY IMPOSSIBLE TO PLAY EXCEPTIONAL MEDIA
            if (hasNoAudioStream) {
                Toast.makeText(PlayerActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onDecoded(FFMpegPlayer ffMpegPlayer) {
            VideoUtils.logInfo("[fp][onDecoded]");
            // Playback starts once decoding is ready and audio focus is granted.
            if (audioManager.requestAudioFocus(PlayerActivity.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                ffMpegPlayer.play();
                playButton.setImageResource(R.drawable.btn_pause_selector);
            }
        }

        @Override
        public void onSeekComplete(FFMpegPlayer ffMpegPlayer) {
            VideoUtils.logInfo("[fp][onSeekComplete]");
            // After a seek the estimate is reseeded from the real position.
            estimatedPosition = 0;
        }
    };

    /**
     * Each handler holds the activity through a WeakReference, so queued messages do not keep a
     * destroyed activity alive, and messages arriving after it is collected are dropped.
     */
    public static class HideHandler extends Handler {
        /**
         * The message codes are unique across all four handlers, and each handler forwards to its
         * own dispatch method.
         */
        private static final int WHAT_HIDE_CONTROLS = 310;
        private static final int WHAT_HIDE_SCREEN_LOCK = 311;
        private static final int WHAT_HIDE_SEEK_INFO = 312;
        private static final int WHAT_HIDE_VOLUME_INFO = 313;
        private static final int WHAT_HIDE_BRIGHTNESS_INFO = 314;

        /**
         * Delays in ms.
         */
        private static final int DELAY_HIDE_CONTROLS = 3000;
        private static final int DELAY_HIDE_SCREEN_LOCK = 3000;
        private static final int DELAY_HIDE_SEEK_INFO = 100;
        private static final int DELAY_HIDE_VOLUME_INFO = 100;
        private static final int DELAY_HIDE_BRIGHTNESS_INFO = 100;

        private final WeakReference<PlayerActivity> mActivity;

        public HideHandler(PlayerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity activity = mActivity.get();
            if (activity != null)
                activity.handleHideMessage(msg);
        }
    }

    public static class ProgressHandler extends Handler {
        /**
         * The same handler serves both timers and tells them apart by these codes.
         */
        private static final int WHAT_MEASURE_PROGRESS = 300;
        private static final int WHAT_MEASURE_SUBTITLE = 301;

        private final WeakReference<PlayerActivity> mActivity;

        public ProgressHandler(PlayerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity activity = mActivity.get();
            if (activity != null)
                activity.handleProgressMessage(msg);
        }
    }

    public static class DelayHandler extends Handler {
        /**
         * Switching decoders waits 1 s and next-file playback waits 300 ms, after finishPlayer
         * tore the old player down.
         */
        private static final int WHAT_CHANGE_DECODER = 320;
        private static final int WHAT_NEXT_PLAY = 321;
        private static final int WHAT_NOTIFY_ENABLE_TOUCH = 322;
        private static final int WHAT_NOTIFY_SEEK_COMPLETED = 323;
        private static final int WHAT_FINISH_ACTIVITY = 324;
        private static final int WHAT_BECOME_STANDOUT_VIDEO = 325;

        private static final int DELAY_CHANGE_DECODER = 1000;
        private static final int DELAY_NEXT_PLAY = 300;
        private static final int DELAY_NOTIFY_ENABLE_TOUCH = 300;
        private static final int DELAY_NOTIFY_SEEK_COMPLETED = 100;

        private final WeakReference<PlayerActivity> mActivity;

        public DelayHandler(PlayerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity activity = mActivity.get();
            if (activity != null)
                activity.handleDelayedMessage(msg);
        }
    }

    public static class ExtraHandler extends Handler {
        private static final int WHAT_TOGGLE_MIRROR_MODE = 330;
        private static final int WHAT_SHOW_SUBTITLE_MENU = 331;
        private static final int WHAT_CHANGE_SUBTITLE_TEXT = 332;
        private static final int WHAT_PLAY_STANDOUT_VIDEO = 333;
        private static final int WHAT_NOTIFY_EXCEPTION = 334;

        private final WeakReference<PlayerActivity> mActivity;

        public ExtraHandler(PlayerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity activity = mActivity.get();
            if (activity != null)
                activity.handleExtraMessage(msg);
        }
    }

    private void handleDelayedMessage(Message msg) {
        VideoUtils.logInfo("[delayHandleMessage] what = " + msg.what);
        // The flag is flipped and the other decoder prepared. The stream index carries over to
        // FFmpeg.
        if (msg.what == DelayHandler.WHAT_CHANGE_DECODER) {
            if (useFFmpeg) {
                useFFmpeg = false;
                prepareMediaPlayer();
            } else {
                useFFmpeg = true;
                prepareFFMpegPlayer(audioStreamIndex);
            }
        } else if (msg.what == DelayHandler.WHAT_NEXT_PLAY) {
            // A new file is playing again, so finishPlayer reads the live position from now on.
            completionState = -1;
            if (useFFmpeg) {
                prepareFFMpegPlayer(audioStreamIndex);
            } else {
                prepareMediaPlayer();
            }
        } else if (msg.what == DelayHandler.WHAT_NOTIFY_ENABLE_TOUCH) {
            isTouchEnabled = true;
        } else if (msg.what == DelayHandler.WHAT_NOTIFY_SEEK_COMPLETED) {
            // The seek has finished, so playback resumes; type 1 retries until FFmpeg is ready.
            resumePlayback(1);
        } else if (msg.what == DelayHandler.WHAT_FINISH_ACTIVITY) {
            finish();
        } else if (msg.what == DelayHandler.WHAT_BECOME_STANDOUT_VIDEO) {
            // The bundle carries everything the floating player needs to continue. playedPosition
            // was captured by finishPlayer before release.
            Bundle bundle = new Bundle();
            bundle.putString("KEYS_INTENT_VIDEO_PATH", videoPath);
            bundle.putBoolean("KEYS_INTENT_FFMPEG_PLAYER", useFFmpeg);
            bundle.putBoolean("KEYS_INTENT_IS_USB_CONTENTS", isUsbContent);
            bundle.putParcelable("KEYS_INTENT_URI_CONTENTS", uri);
            bundle.putInt("KEYS_INTENT_GL_WIDTH", glWidth);
            bundle.putInt("KEYS_INTENT_GL_HEIGHT", glHeight);
            bundle.putInt("KEYS_INTENT_PLAYED_POSITION", playedPosition);
            bundle.putInt("KEYS_INTENT_AUDIO_STREAM_INDEX", audioStreamIndex);
            bundle.putBoolean("KEYS_INTENT_MIRROR_MODE", isMirrorMode);
            bundle.putFloat("KEYS_INTENT_PLAYBACK_SPEED", playbackSpeed);
            bundle.putFloat("KEYS_INTENT_ROTATE", rotation);
            bundle.putString("KEYS_INTENT_SUBTITLE_PATH", subtitlePath);
            bundle.putFloat("KEYS_INTENT_SUBTITLE_SYNC", subtitleSync);
            bundle.putParcelableArrayList("KEYS_INTENT_PARCELABLE", subtitleLanguages);
            bundle.putIntegerArrayList("KEYS_INTENT_INNERSUBTITLE_INDEX", innerSubtitleIndexes);
            bundle.putStringArray("KEYS_INTENT_INNERSUBTITLE_LANG", innerSubtitleLangs);
            // Every activity of this task closes, and the floating player starts with the
            // application context because this activity is finishing.
            finishAffinity();
            WindowPlayer.startPlayer(AppContextHolder.getContext(), bundle);
        }
    }

    private void handleProgressMessage(Message msg) {
        // With no player the position stays -1.
        int position = -1;
        if (mediaPlayer != null) {
            position = mediaPlayer.getCurrentPosition();
        } else if (ffmpegPlayer != null) {
            position = ffmpegPlayer.getCurrentPosition();
            // After more than 60 ticks the estimate is reset, so it is reseeded from the real
            // position and drift cannot build up.
            tickCount++;
            if (tickCount > 60) {
                tickCount = 0;
                estimatedPosition = 0;
            }

            // A zero or negative estimate means "not seeded". The first tick after prepare, a seek
            // or a pause seeds it from the current position.
            if (estimatedPosition <= 0) {
                estimatedPosition = position;
            }
        }

        if (msg.what == ProgressHandler.WHAT_MEASURE_PROGRESS) {
            // Positions at or past the duration leave the bar and labels at their last values.
            if (position < duration) {
                seekBar.setProgress(position);
                currentTimeText.setText(VideoUtils.formatDuration(position));
                totalTimeText.setText(VideoUtils.formatDuration(duration));
            }

            // ESTIMATE THE END OF PLAYBACK FOR THE FFMPEG PLAYER
            if (ffmpegPlayer != null && estimatedPosition > 0) {
                estimatedPosition += (int) (playbackSpeed * 1000.0F);
                if (estimatedPosition > duration + 1000) {
                    completionState = 0;
                    // The end handling repeats completionListener: back to the list, the next file
                    // in the folder, or close at the end.
                    if (SettingsPrefs.getBackToList(PlayerActivity.this) || mediaFileList == null) {
                        finishPlayer(0, true);
                    } else {
                        int count = mediaFileList.size();
                        mediaFileIndex++;
                        if (mediaFileIndex >= 0 && count > mediaFileIndex) {
                            videoPath = mediaFileList.get(mediaFileIndex).getFolderPath() + "/" + mediaFileList.get(mediaFileIndex).getName();
                            finishPlayer(0, false);
                            playedPosition = 0;
                            audioStreamIndex = -1;
                            if (popupWindow != null && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                            if (subtitleParser != null) {
                                if (subtitleContainer != null) {
                                    subtitleContainer.setVisibility(View.GONE);
                                    subtitleContainer.removeAllViews();
                                }

                                subtitleParser = null;
                            }
                            if (innerSubtitle != null) {
                                innerSubtitle.stop();
                                innerSubtitle.release();
                                innerSubtitle = null;
                            }

                            // LOAD MEDIA INFORMATION
                            if (loadMediaInfo() < 0) {
                                return;
                            }
                            loadSubtitle();

                            delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_NEXT_PLAY, DelayHandler.DELAY_NEXT_PLAY);
                        } else {
                            finishPlayer(0, true);
                        }
                    }
                }
            }
        } else if (msg.what == ProgressHandler.WHAT_MEASURE_SUBTITLE) {
            // Subtitles are not updated while seeking.
            if (isSeeking || isSeekBarTracking) {
                return;
            }

            if (subtitleParser != null) {
                // The sync offset shifts the lookup time, so a sync of -0.5 s looks up position
                // minus 500 ms.
                ArrayList<SubtitleItemData> subtitleItems = subtitleParser.getSubtitles(position + (int) (subtitleSync * 1000.0F));
                if (subtitleItems != null && subtitleItems.size() > 0) {
                    // Item, language entry and text view all share position i, so the parser must
                    // return one item per language entry.
                    int size = subtitleLanguages.size();
                    for (int i = 0; i < size; i++) {
                        if (subtitleLanguages.get(i).getEnabled() == 1) {
                            SubtitleTextView textView = (SubtitleTextView) subtitleContainer.getChildAt(i);
                            textView.setVisibility(View.VISIBLE);
                            String text = subtitleItems.get(i).getText();
                            // Any text containing &nbsp; is blanked as a whole.
                            if (text != null && text.contains("&nbsp;")) {
                                text = "";
                            }
                            textView.setText(Html.fromHtml(text));
                        } else {
                            SubtitleTextView textView = (SubtitleTextView) subtitleContainer.getChildAt(i);
                            textView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // With nothing due, every track's view is cleared.
                    for (int i = 0, count = subtitleParser.getTrackCount(); i < count; i++) {
                        SubtitleTextView textView = (SubtitleTextView) subtitleContainer.getChildAt(i);
                        textView.setText("");
                    }
                }
            }
        }
    }

    private void handleHideMessage(Message msg) {
        VideoUtils.logInfo("[hideContainerHandleMessage] WHAT = " + msg.what);
        if (msg.what == HideHandler.WHAT_HIDE_CONTROLS) {
            // The controls stay while a popup is open or a seek is running; the popup's dismiss
            // restarts the timer.
            if (popupWindow != null && popupWindow.isShowing()) {
                return;
            }

            if (isSeeking || isSeekBarTracking)
                return;

            if (topButtonsLayout.getVisibility() == View.VISIBLE) {
                topButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                topButtonsLayout.setVisibility(View.GONE);
            }
            if (topBelowButtonsLayout.getVisibility() == View.VISIBLE) {
                topBelowButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                topBelowButtonsLayout.setVisibility(View.GONE);
            }
            if (middleButtonsLayout.getVisibility() == View.VISIBLE) {
                middleButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                middleButtonsLayout.setVisibility(View.GONE);
            }
            if (bottomButtonsLayout.getVisibility() == View.VISIBLE) {
                bottomButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                bottomButtonsLayout.setVisibility(View.GONE);
            }
            if (durationLayout.getVisibility() == View.VISIBLE) {
                durationLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                durationLayout.setVisibility(View.GONE);
            }
            if (seekInfoLayout.getVisibility() == View.VISIBLE) {
                seekInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                seekInfoLayout.setVisibility(View.GONE);
            }

            // Hiding the controls also hides the system bars again.
            hideSystemUi();
        } else if (msg.what == HideHandler.WHAT_HIDE_SCREEN_LOCK) {
            // The unlock control is made invisible, not gone, so a later tap can show it again.
            if (isScreenLocked && screenLockLayout.getVisibility() == View.VISIBLE) {
                screenLockLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                screenLockLayout.setVisibility(View.INVISIBLE);
            }
        } else if (msg.what == HideHandler.WHAT_HIDE_SEEK_INFO) {
            // Seek info hides only after the seek ended and while it and the duration row are both
            // visible.
            if (!isSeeking && !isSeekBarTracking && seekInfoLayout.getVisibility() == View.VISIBLE
                    && durationLayout.getVisibility() == View.VISIBLE) {
                seekInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                durationLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                seekInfoLayout.setVisibility(View.INVISIBLE);
                durationLayout.setVisibility(View.INVISIBLE);
            }
        } else if (msg.what == HideHandler.WHAT_HIDE_VOLUME_INFO) {
            if (!isVolumeGesture && volumeInfoLayout.getVisibility() == View.VISIBLE) {
                volumeInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                volumeInfoLayout.setVisibility(View.INVISIBLE);
            }
        } else if (msg.what == HideHandler.WHAT_HIDE_BRIGHTNESS_INFO) {
            if (!isBrightnessGesture && brightnessInfoLayout.getVisibility() == View.VISIBLE) {
                brightnessInfoLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                brightnessInfoLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void handleExtraMessage(Message msg) {
        VideoUtils.logInfo("[extraHandleMessage] what = " + msg.what);
        if (msg.what == ExtraHandler.WHAT_TOGGLE_MIRROR_MODE) {
            // Mirror mode applies to the video, the saved record and every subtitle view.
            isMirrorMode = !isMirrorMode;
            glView.setMirror(isMirrorMode);

            if (mediaFileData != null) {
                MediaDatabase db = MediaDatabase.getInstance();
                mediaFileData.setMirrorMode(isMirrorMode ? 1 : 0);
                db.addMediaFile(mediaFileData);
            }

            if (subtitleParser != null) {
                int count = subtitleParser.getTrackCount();
                // A count of 0 means one untracked external file, which has a single text view.
                if (count == 0) {
                    SubtitleTextView view = (SubtitleTextView) subtitleContainer.getChildAt(0);
                    view.setMirror(isMirrorMode);
                } else {
                    for (int i = 0; i < count; i++) {
                        SubtitleTextView view = (SubtitleTextView) subtitleContainer.getChildAt(i);
                        view.setMirror(isMirrorMode);
                    }
                }
            }
        } else if (msg.what == ExtraHandler.WHAT_SHOW_SUBTITLE_MENU) {
            // The subtitle menu replaces the option menu in the same popup slot, top right.
            View popupView = createOptionMenu(1001);
            popupWindow.showAtLocation(popupView, Gravity.TOP | Gravity.RIGHT, -16, 64);
        } else if (msg.what == ExtraHandler.WHAT_CHANGE_SUBTITLE_TEXT) {
            // Current size, color and border settings are applied to every subtitle view.
            if (subtitleParser != null && subtitleLanguages != null) {
                for (int i = 0, count = subtitleLanguages.size(); i < count; i++) {
                    SubtitleTextView view = (SubtitleTextView) subtitleContainer.getChildAt(i);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsPrefs.getSubtitleTextSize(this));
                    view.setTextColor(SettingsPrefs.getSubtitleTextColor(this));
                    view.setBorderWidth(SettingsPrefs.getSubtitleBorderWidth(this));
                    view.setBorderColor(SettingsPrefs.getSubtitleBorderColor(this));
                    view.setMirror(isMirrorMode);
                }
            }
        } else if (msg.what == ExtraHandler.WHAT_PLAY_STANDOUT_VIDEO) {
            // On API 23 and up, drawing over other apps needs permission; without it, the popup
            // closes and the user is asked to grant it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        hideHandler.removeMessages(HideHandler.WHAT_HIDE_CONTROLS);
                        hideHandler.sendEmptyMessage(HideHandler.WHAT_HIDE_CONTROLS);
                    }

                    com.gc.materialdesign.b.b dialog = new com.gc.materialdesign.b.b(this, getString(R.string.dialog_title_rights),
                            getString(R.string.snackbar_permission_require_draw_overlays), getString(R.string.dialog_btn_ok), null);
                    dialog.a(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the overlay permission screen for this package; the result
                            // returns as request 401.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 401);
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    dialog.show();
                } else {
                    // The player stops, with its position captured, and the embedded reader is
                    // released. After 300 ms, WHAT_BECOME_STANDOUT_VIDEO hands off to the floating
                    // player.
                    finishPlayer(0, false);
                    if (innerSubtitle != null) {
                        innerSubtitle.stop();
                        innerSubtitle.release();
                        innerSubtitle = null;
                    }
                    delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_BECOME_STANDOUT_VIDEO, 300);
                }
            } else {
                finishPlayer(0, false);
                if (innerSubtitle != null) {
                    innerSubtitle.stop();
                    innerSubtitle.release();
                    innerSubtitle = null;
                }
                delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_BECOME_STANDOUT_VIDEO, 300);
            }
        } else if (msg.what == ExtraHandler.WHAT_NOTIFY_EXCEPTION) {
            Toast.makeText(this, R.string.toast_play_exception, Toast.LENGTH_SHORT).show();
            // An error exit saves no position and closes.
            finishPlayer(-1, true);
        }
    }

    private void refreshExternalSubtitles() {
        // The container is cleared before each rebuild, so views always match the current
        // languages.
        subtitleContainer.setVisibility(View.VISIBLE);
        subtitleContainer.removeAllViews();
        if (subtitleParser != null) {
            // Languages passed with the intent are kept once, instead of being rebuilt from the
            // parser.
            if (keepSubtitleLanguages) {
                keepSubtitleLanguages = false;
            } else {
                int trackCount = subtitleParser.getTrackCount();
                if (subtitleLanguages == null) {
                    subtitleLanguages = new ArrayList<>();
                } else {
                    subtitleLanguages.clear();
                }

                // A file without tracks gets a single language entry named by its extension,
                // enabled.
                if (trackCount == 0) {
                    LanguageData languageData = new LanguageData(PathUtils.getExtension(subtitlePath), 1);
                    subtitleLanguages.add(languageData);
                } else {
                    ArrayList<String> languageNames = subtitleParser.getLanguageNames();
                    for (int i = 0, count = languageNames.size(); i < count; i++) {
                        LanguageData languageData = new LanguageData(languageNames.get(i), 1);
                        subtitleLanguages.add(languageData);
                    }
                }
            }

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One text view per language, added in order so view i matches entry i.
            for (int i = 0, count = subtitleLanguages.size(); i < count; i++) {
                SubtitleTextView textView = (SubtitleTextView) inflater.inflate(R.layout.view_subtitle, null);
                subtitleContainer.addView(textView, i);
            }

            // Styling happens through the message, after the views exist.
            extraHandler.sendEmptyMessage(ExtraHandler.WHAT_CHANGE_SUBTITLE_TEXT);
        }
    }

    private void refreshInnerSubtitles() {
        subtitleContainer.setVisibility(View.VISIBLE);
        subtitleContainer.removeAllViews();
        if (subtitleParser != null) {
            if (keepSubtitleLanguages) {
                keepSubtitleLanguages = false;
            } else {
                if (subtitleLanguages == null) {
                    subtitleLanguages = new ArrayList<>();
                } else {
                    subtitleLanguages.clear();
                }

                // Labels come from innerSubtitleLangs at the same index, so the two must have the
                // same length.
                if (innerSubtitleIndexes != null && innerSubtitleIndexes.size() > 0) {
                    for (int i = 0, count = innerSubtitleIndexes.size(); i < count; i++) {
                        // ONLY THE FIRST TRACK IS ENABLED BY DEFAULT
                        int defaultEnabled = 0;
                        // Only the first embedded track starts enabled; the others can be turned
                        // on in the select popup.
                        if (i == 0) {
                            defaultEnabled = 1;
                        }

                        LanguageData languageData = new LanguageData(innerSubtitleLangs[i], defaultEnabled);
                        subtitleLanguages.add(languageData);
                    }
                }
            }

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0, count = subtitleLanguages.size(); i < count; i++) {
                SubtitleTextView textView = (SubtitleTextView) inflater.inflate(R.layout.view_subtitle, null);
                subtitleContainer.addView(textView, i);
            }

            // The same styling message as for external files.
            extraHandler.sendEmptyMessage(ExtraHandler.WHAT_CHANGE_SUBTITLE_TEXT);
        }
    }

    private void finishPlayer(int exitStatus, boolean finished) {
        // A negative status marks an error exit, and no progress is written.
        if (exitStatus >= 0) {
            // SAVE PLAY POSITION TO DATABASE
            MediaDatabase db = MediaDatabase.getInstance();
            if (mediaFileData != null) {
                int playedTime = 0;
                // While playing, the live position is saved; after the end, 0 is saved.
                if (completionState == -1) {
                    if (mediaPlayer != null) {
                        playedTime = mediaPlayer.getCurrentPosition();
                    } else if (ffmpegPlayer != null) {
                        playedTime = ffmpegPlayer.getCurrentPosition();
                    }
                }

                // A position of 0 while playing is not saved, so an early exit keeps the earlier
                // saved value.
                if (playedTime > 0 || completionState == 0) {
                    VideoUtils.logInfo("[finishPlayer] ADDMEDIAFILE played_position = " + playedTime);
                    mediaFileData.setPlayedPosition(playedTime);
                    db.addMediaFile(mediaFileData);
                }
            }
        }

        // Queued ticks are removed before the timer stops, so no stale update reaches a released
        // player.
        if (progressTimer != null) {
            if (progressHandler != null) {
                progressHandler.removeMessages(ProgressHandler.WHAT_MEASURE_PROGRESS);
            }

            progressTimer.stopTimer();
            progressTimer = null;
        }
        if (subtitleTimer != null) {
            if (progressHandler != null) {
                progressHandler.removeMessages(ProgressHandler.WHAT_MEASURE_SUBTITLE);
            }

            subtitleTimer.stopTimer();
            subtitleTimer = null;
        }

        if (mediaPlayer != null) {
            // The position is captured before release for the floating player hand-off.
            playedPosition = mediaPlayer.getCurrentPosition();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        } else if (ffmpegPlayer != null) {
            playedPosition = ffmpegPlayer.getCurrentPosition();
            ffmpegPlayer.release();
            ffmpegPlayer = null;
        }

        if (surfaceContainer != null) {
            // The GL view is removed, and each prepare adds a new one.
            surfaceContainer.removeAllViews();
        }

        VideoUtils.logInfo("[finishPlayer] FINISH = " + finished);
        if (finished) {
            // The close waits 100 ms, on a handler created on the calling thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        }

        VideoUtils.logInfo("[finishPlayer] DONE");
    }

    private void pausePlayback(int type) {
        // wasPlayingBeforePause records whether this call paused anything, so a resume does not
        // start a player the user had paused.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                wasPlayingBeforePause = true;

                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.btn_play_selector);
            } else {
                wasPlayingBeforePause = false;
            }
        } else if (ffmpegPlayer != null) {
            if (ffmpegPlayer.isPlaying()) {
                wasPlayingBeforePause = true;

                // The type value is passed through to FFMpegPlayer.pause.
                ffmpegPlayer.pause(type);
                playButton.setImageResource(R.drawable.btn_play_selector);
            } else {
                wasPlayingBeforePause = false;
            }
        }

        if (progressTimer != null) {
            // The timers pause along with the player.
            progressTimer.pauseTimer();
        }
        if (subtitleTimer != null) {
            subtitleTimer.pauseTimer();
        }
    }

    private void resumePlayback(int type) {
        if (mediaPlayer != null) {
            // Playback restarts only when a duration is known and this pause had stopped it.
            if (duration > 0 && wasPlayingBeforePause) {
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.btn_pause_selector);
            }
        } else if (ffmpegPlayer != null) {
            if (duration > 0 && wasPlayingBeforePause) {
                // Type 0 plays at once. Type 1 polls isReady every 100 ms through
                // WHAT_NOTIFY_SEEK_COMPLETED until FFmpeg can play.
                if (type == 0) {
                    ffmpegPlayer.play();
                    playButton.setImageResource(R.drawable.btn_pause_selector);
                } else if (type == 1) {
                    // RETRY UNTIL THE PLAYER CAN RESUME
                    if (ffmpegPlayer.isReady()) {
                        ffmpegPlayer.play();
                        playButton.setImageResource(R.drawable.btn_pause_selector);
                    } else {
                        delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_NOTIFY_SEEK_COMPLETED, DelayHandler.DELAY_NOTIFY_SEEK_COMPLETED);
                    }
                }
            }
        }

        // The timers resume even when the player stays paused; their ticks only read the position.
        if (progressTimer != null) {
            progressTimer.resumeTimer();
        }
        if (subtitleTimer != null) {
            subtitleTimer.resumeTimer();
        }
    }

    private void seekByGesture(float diffX) {
        isSeeking = true;

        // Each pixel moves 100 ms, so a start of 60000 with dx -250 reaches 35000. The result is
        // clamped to 0 and the duration.
        int toSeek = seekStartPosition + (int) (diffX * 100);
        if (toSeek >= duration) {
            toSeek = duration;
        } else if (toSeek <= 0) {
            toSeek = 0;
        }
        seekTarget = toSeek;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(toSeek);
        } else if (ffmpegPlayer != null) {
            // The drag seeks pass false; the final seek on touch-up passes true.
            ffmpegPlayer.seekTo(toSeek, false);
        }
        seekBar.setProgress(toSeek);
        currentTimeText.setText(VideoUtils.formatDuration(toSeek));

        // UPDATE SEEK INFO
        String currentText = VideoUtils.formatDuration(toSeek);
        // The range uses 0.1 s per pixel, matching the 100 ms above; a dx of 300 shows 0 min 30 s.
        int minutes = Math.abs((int) (0.1 * diffX)) / 60;
        int seconds = Math.abs((int) (0.1 * diffX)) % 60;

        if (seekStartPosition > toSeek) {
            // At the 0 or end clamp the previous text is kept, and an empty one becomes 0:00 in
            // that direction.
            if (toSeek != 0) {
                seekText = String.format(getResources().getString(R.string.format_seek_backward), minutes, seconds);
            }
            if (seekText == null || seekText.length() == 0) {
                seekText = String.format(getResources().getString(R.string.format_seek_backward), 0, 0);
            }
        } else {
            if (toSeek != duration) {
                seekText = String.format(getResources().getString(R.string.format_seek_forward), minutes, seconds);
            }
            if (seekText == null || seekText.length() == 0) {
                seekText = String.format(getResources().getString(R.string.format_seek_forward), 0, 0);
            }
        }

        showSeekInfo(currentText, seekText);
    }

    private void showSeekInfo(String current, String range) {
        // Seek info replaces the volume and brightness panels.
        seekInfoLayout.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);
        volumeInfoLayout.setVisibility(View.INVISIBLE);
        brightnessInfoLayout.setVisibility(View.INVISIBLE);

        seekPositionText.setText(current);
        seekRangeText.setText(range);
    }

    private void adjustVolume(float diffY) {
        try {
            isVolumeGesture = true;
            // Steps are pixels divided by pixels per step. With a side of 1080 and a max of 15,
            // that is 72 px per step, so dragging up 144 px adds 2. Integer division by zero
            // throws ArithmeticException, which is caught.
            int volume = (int) (diffY * -1.0F) / (minDisplaySize / maxVolume);
            // The result is clamped to 0 and the stream maximum.
            volume = Math.min(Math.max(startVolume + volume, 0), maxVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            showVolumeInfo(String.valueOf(volume));
        } catch (ArithmeticException e) {
            VideoUtils.logError("[touchControlVolume] ArithmeticException " + e);
        } catch (SecurityException e) {
            VideoUtils.logError("[touchControlVolume] SecurityException " + e);
        }
    }

    private void showVolumeInfo(String volumeStr) {
        seekInfoLayout.setVisibility(View.INVISIBLE);
        volumeInfoLayout.setVisibility(View.VISIBLE);
        brightnessInfoLayout.setVisibility(View.INVISIBLE);

        // Zero shows the mute icon.
        if (volumeStr.equals("0")) {
            volumeIcon.setImageResource(R.drawable.ic_volume_mute);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume);
        }

        volumeText.setText(volumeStr);
    }

    private void adjustBrightness(float diffY) {
        try {
            isBrightnessGesture = true;
            // The drag is scaled so the full short side is about 1.0. With a side of 1080, the
            // divisor is 10, so dragging up 200 px adds 0.2.
            float brightnessDelta = (diffY * -1 / (minDisplaySize / 100)) / 100;
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Clamped to 0.01 and 1; the level is shown on a 0 to 15 scale, so 0.5 shows 8.
            attributes.screenBrightness = Math.min(Math.max(startBrightness + brightnessDelta, 0.01F), 1);
            getWindow().setAttributes(attributes);
            showBrightnessInfo(String.valueOf(Math.round(attributes.screenBrightness * 15)));
        } catch (ArithmeticException e) {
            VideoUtils.logError("[touchControlBrightness] ArithmeticException = " + e);
        }
    }

    private void showBrightnessInfo(String brightnessStr) {
        seekInfoLayout.setVisibility(View.INVISIBLE);
        volumeInfoLayout.setVisibility(View.INVISIBLE);
        brightnessInfoLayout.setVisibility(View.VISIBLE);

        brightnessIcon.setImageResource(R.drawable.ic_brightness);
        brightnessText.setText(brightnessStr);
    }

    private void setupVideoSize() {
        // GET ROTATE (DEFAULT IS "0")
        String rotateStr = "0";
        // Under MediaPlayer the rotate tag comes from the record or the probe; under FFmpeg from
        // the player, with null meaning 0.
        if (mediaPlayer != null) {
            if (mediaFileData != null) {
                rotateStr = mediaFileData.getRotate();
            } else if (contentInfo != null) {
                rotateStr = contentInfo.getRotate();
            }
        } else if (ffmpegPlayer != null) {
            rotateStr = ffmpegPlayer.getRotation();
            if (rotateStr == null) {
                rotateStr = "0";
            }
        }

        rotation = 0.0F;
        // A wider video locks to sensor landscape; square and taller ones lock to sensor portrait.
        if (videoWidth > videoHeight) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            setRequestedOrientation(orientation);

            Point point = new Point();
            // getRealSize includes the system bars; when the method is missing, getSize is used
            // instead.
            try {
                display.getRealSize(point);
                displayWidth = point.x;
                displayHeight = point.y;
            } catch (NoSuchMethodError e) {
                display.getSize(point);
                displayWidth = point.x;
                displayHeight = point.y;
            }

            try {
                // A tag that does not parse leaves the rotation at 0.
                rotation = Float.parseFloat(rotateStr);
            } catch (Exception e) {
            }
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            setRequestedOrientation(orientation);

            Point point = new Point();
            try {
                display.getRealSize(point);
                displayWidth = point.x;
                displayHeight = point.y;
            } catch (NoSuchMethodError e) {
                display.getSize(point);
                displayWidth = point.x;
                displayHeight = point.y;
            }

            try {
                // In portrait, 180 is subtracted, so 90 gives -90 and 270 gives 90; a tag of 0
                // stays 0.
                if (!rotateStr.equalsIgnoreCase("0")) {
                    rotation = Float.parseFloat(rotateStr) - 180.0F;
                }
            } catch (Exception e) {
            }
        }

        if (isUsbContent) {
            // Descriptor-based sources never offer the decoder switch.
            decoderButton.setVisibility(View.GONE);
        }

        // The metrics supply the density for the GL view and the width that the gestures split in
        // half.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        minDisplaySize = Math.min(displayWidth, displayHeight);

        // The GL view must exist; each prepare method creates it before any prepared callback can
        // arrive.
        glView.setDensity(displayMetrics.density);
        glView.setMirror(isMirrorMode);
        glView.setGLSphere(isSphereMode);
        glView.setDisplaySize(displayWidth, displayHeight);
        glView.setRotate(rotation);
        changeVideoView(ratioIndex);
    }

    private void changeVideoView(int ratioIndex) {
        VideoUtils.logInfo("[PlayerActivity][changeVideoView] VIDEO W = " + videoWidth + ", H = " + videoHeight);
        VideoUtils.logInfo("[PlayerActivity][changeVideoView] DISPLAY W = " + displayWidth + ", H = " + displayHeight);
        VideoUtils.logInfo("[PlayerActivity][changeVideoView] SCALE_INDEX = " + ratioIndex);

        // Without a screen or video size there is nothing to fit.
        if (displayWidth == 0 || displayHeight == 0) {
            return;
        }

        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        // CALCULATE VIDEO RATIO
        float displayRatio = (float) displayWidth / displayHeight;
        float videoRatio = (float) videoWidth / videoHeight;
        VideoUtils.logInfo("[PlayerActivity][changeVideoView] DISPLAY R = " + displayRatio + ", VIDEO R = " + videoRatio);

        // Each ratio change drops any pinch zoom.
        scaleFactor = 1.0F;
        // Mode 0 fits inside the screen. A 640x480 video on 1920x1080 becomes 1440x1080.
        if (ratioIndex == 0) {
            if (videoRatio > displayRatio) {
                glWidth = displayWidth;
                glHeight = (int) (displayWidth / videoRatio);
            } else {
                glWidth = (int) (displayHeight * videoRatio);
                glHeight = displayHeight;
            }
            ratioButton.setImageResource(R.drawable.ic_ratio_full);
        } else if (ratioIndex == 1) {
            // Mode 1 stretches to the full screen.
            glWidth = displayWidth;
            glHeight = displayHeight;
            ratioButton.setImageResource(R.drawable.ic_ratio_crop);
        } else if (ratioIndex == 2) {
            // Mode 2 fills the screen and crops the overflow; the same video becomes 1920x1440.
            if (videoRatio > displayRatio) {
                glWidth = (int) (displayHeight * videoRatio);
                glHeight = displayHeight;
            } else {
                glWidth = displayWidth;
                glHeight = (int) (displayWidth / videoRatio);
            }
            ratioButton.setImageResource(R.drawable.ic_ratio_matrix);
        } else if (ratioIndex == 3) {
            // Mode 3 uses the native video size, 640x480 in the example.
            glWidth = videoWidth;
            glHeight = videoHeight;
            ratioButton.setImageResource(R.drawable.ic_ratio_fit);
        }
        VideoUtils.logInfo("[PlayerActivity][changeVideoView] GL W = " + glWidth + ", H = " + glHeight);

        if (glView != null) {
            glView.setScaleFactor(scaleFactor);
            glView.setGLSize(glWidth, glHeight);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.player_iv_button_play) {
            // Play toggles the player and the timers together. isPaused and the keep-screen-on
            // flag follow the user's choice across onPause and onResume.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    // PAUSE VIDEO
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.btn_play_selector);
                    if (progressTimer != null) {
                        progressTimer.pauseTimer();
                    }
                    if (subtitleTimer != null) {
                        subtitleTimer.pauseTimer();
                    }

                    // SET PAUSE FLAG
                    isPaused = true;
                    // CLEAR AWAKE FLAG
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    // RESUME VIDEO
                    mediaPlayer.start();
                    playButton.setImageResource(R.drawable.btn_pause_selector);
                    if (progressTimer != null) {
                        progressTimer.resumeTimer();
                    }
                    if (subtitleTimer != null) {
                        subtitleTimer.resumeTimer();
                    }

                    // CANCEL PAUSE FLAG
                    isPaused = false;
                    // SET AWAKE FLAG
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else if (ffmpegPlayer != null) {
                if (ffmpegPlayer.isPlaying()) {
                    // PAUSE VIDEO
                    ffmpegPlayer.pause(3);
                    playButton.setImageResource(R.drawable.btn_play_selector);
                    if (progressTimer != null) {
                        progressTimer.pauseTimer();
                    }
                    if (subtitleTimer != null) {
                        subtitleTimer.pauseTimer();
                    }

                    // SET PAUSE FLAG
                    isPaused = true;
                    // CLEAR AWAKE FLAG
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    // RESUME VIDEO
                    ffmpegPlayer.play();
                    playButton.setImageResource(R.drawable.btn_pause_selector);
                    if (progressTimer != null) {
                        progressTimer.resumeTimer();
                    }
                    if (subtitleTimer != null) {
                        subtitleTimer.resumeTimer();
                    }

                    // CANCEL PAUSE FLAG
                    isPaused = false;
                    // SET AWAKE FLAG
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } else if (v.getId() == R.id.player_iv_button_forward) {
            // Forward moves to the next file in the folder. At the end, the index is put back and
            // nothing else changes.
            if (mediaFileList != null) {
                int count = mediaFileList.size();
                mediaFileIndex++;
                if (mediaFileIndex >= 0 && count > mediaFileIndex) {
                    videoPath = mediaFileList.get(mediaFileIndex).getFolderPath() + "/" + mediaFileList.get(mediaFileIndex).getName();
                    // The current position is saved before switching, and the old subtitles are
                    // cleared.
                    finishPlayer(0, false);
                    playedPosition = 0;
                    audioStreamIndex = -1;
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    if (subtitleParser != null) {
                        if (subtitleContainer != null) {
                            subtitleContainer.setVisibility(View.GONE);
                            subtitleContainer.removeAllViews();
                        }

                        subtitleParser = null;
                    }
                    if (innerSubtitle != null) {
                        innerSubtitle.stop();
                        innerSubtitle.release();
                        innerSubtitle = null;
                    }

                    // LOAD MEDIA INFORMATION
                    if (loadMediaInfo() < 0) {
                        return;
                    }
                    loadSubtitle();

                    delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_NEXT_PLAY, DelayHandler.DELAY_NEXT_PLAY);
                } else {
                    // Undoes the increment, so the index still points at the playing file.
                    mediaFileIndex--;
                    return;
                }
            }
        } else if (v.getId() == R.id.player_iv_button_backward) {
            // Backward mirrors forward, and stops at the first file.
            if (mediaFileList != null) {
                int count = mediaFileList.size();
                mediaFileIndex--;
                if (mediaFileIndex >= 0 && count > mediaFileIndex) {
                    videoPath = mediaFileList.get(mediaFileIndex).getFolderPath() + "/" + mediaFileList.get(mediaFileIndex).getName();
                    finishPlayer(0, false);
                    playedPosition = 0;
                    audioStreamIndex = -1;
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    if (subtitleParser != null) {
                        if (subtitleContainer != null) {
                            subtitleContainer.setVisibility(View.GONE);
                            subtitleContainer.removeAllViews();
                        }

                        subtitleParser = null;
                    }
                    if (innerSubtitle != null) {
                        innerSubtitle.stop();
                        innerSubtitle.release();
                        innerSubtitle = null;
                    }

                    // LOAD MEDIA INFORMATION
                    if (loadMediaInfo() < 0) {
                        return;
                    }
                    loadSubtitle();

                    delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_NEXT_PLAY, DelayHandler.DELAY_NEXT_PLAY);
                } else {
                    // Undoes the decrement at the start of the list.
                    mediaFileIndex++;
                    return;
                }
            }
        } else if (v.getId() == R.id.player_iv_button_sphere) {
            // Sphere mode hides the ratio button, and its scale restarts at 1.
            if (isSphereMode) {
                // DISABLE SPHERE VIDEO PLAYING
                isSphereMode = false;
                ratioButton.setVisibility(View.VISIBLE);
                sphereButton.setImageResource(R.drawable.ic_sphere_off);
            } else {
                // ENABLE SPHERE VIDEO PLAYING
                isSphereMode = true;
                ratioButton.setVisibility(View.GONE);
                sphereButton.setImageResource(R.drawable.ic_sphere_on);
            }

            scaleFactor = 1.0F;
            glView.setGLSphere(isSphereMode);
            glView.setScaleFactor(scaleFactor);
        } else if (v.getId() == R.id.player_iv_button_sensor) {
            if (isSensorEnabled) {
                // DISABLE MOTION SENSOR
                isSensorEnabled = false;
                sensorButton.setImageResource(R.drawable.ic_sensor_off);
            } else {
                // ENABLE MOTION SENSOR
                isSensorEnabled = true;
                sensorButton.setImageResource(R.drawable.ic_sensor_on);
            }
        } else if (v.getId() == R.id.player_iv_button_cardboard) {
            PackageManager pm = getPackageManager();
            // If the separate package is installed, its activity opens with the video and subtitle
            // paths and this screen closes. Otherwise its store page is opened, and a missing
            // store app is ignored.
            try {
                pm.getPackageInfo("kr.co.erin.cardboard", PackageManager.GET_ACTIVITIES);
                Intent cardboardIntent = new Intent();
                cardboardIntent.setComponent(new ComponentName("kr.co.erin.cardboard", "com.module.videoplayer.activity.ActivityGvr"));
                cardboardIntent.putExtra("KEYS_INTENT_VIDEO_PATH", videoPath);
                cardboardIntent.putExtra("KEYS_INTENT_SUBTITLE_PATH", subtitlePath);
                cardboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(cardboardIntent);
                finishPlayer(0, true);
            } catch (PackageManager.NameNotFoundException e) {
                Uri marketUri = Uri.parse("market://details?id=kr.co.erin.cardboard");
                Intent accessIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(accessIntent);
                } catch (Exception exception) {

                }
            }
        } else if (v.getId() == R.id.player_iv_button_ratio) {
            // The ratio cycles 0, 1, 2, 3 and back to 0.
            if (ratioIndex == 0) {
                ratioIndex = 1;
            } else if (ratioIndex == 1) {
                ratioIndex = 2;
            } else if (ratioIndex == 2) {
                ratioIndex = 3;
            } else if (ratioIndex == 3) {
                ratioIndex = 0;
            }

            changeVideoView(ratioIndex);
        } else if (v.getId() == R.id.player_iv_button_lock_screen_on) {
            // Locking hides every control group and the bars. The unlock control fades after 3 s
            // and comes back on a touch.
            isScreenLocked = true;
            screenLockLayout.setVisibility(View.VISIBLE);

            topButtonsLayout.setVisibility(View.GONE);
            topBelowButtonsLayout.setVisibility(View.GONE);
            middleButtonsLayout.setVisibility(View.GONE);
            bottomButtonsLayout.setVisibility(View.GONE);
            durationLayout.setVisibility(View.GONE);
            hideSystemUi();
            hideHandler.removeMessages(HideHandler.WHAT_HIDE_SCREEN_LOCK);
            hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_SCREEN_LOCK, HideHandler.DELAY_HIDE_SCREEN_LOCK);
        } else if (v.getId() == R.id.player_iv_button_lock_screen_off) {
            // Unlocking shows the controls again with the usual 3 s auto-hide.
            isScreenLocked = false;
            screenLockLayout.setVisibility(View.GONE);
            hideHandler.removeMessages(HideHandler.WHAT_HIDE_SCREEN_LOCK);

            topButtonsLayout.setVisibility(View.VISIBLE);
            topBelowButtonsLayout.setVisibility(View.VISIBLE);
            middleButtonsLayout.setVisibility(View.VISIBLE);
            bottomButtonsLayout.setVisibility(View.VISIBLE);
            durationLayout.setVisibility(View.VISIBLE);
            topButtonsLayout.bringToFront();
            topBelowButtonsLayout.bringToFront();
            middleButtonsLayout.bringToFront();
            bottomButtonsLayout.bringToFront();
            durationLayout.bringToFront();
            hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_CONTROLS, HideHandler.DELAY_HIDE_CONTROLS);
            showSystemUi();
        } else if (v.getId() == R.id.player_iv_button_lock_orientation) {
            // The orientation lock switches between LOCKED and the sensor orientation chosen for
            // this video.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                orientationButton.setImageResource(R.drawable.ic_lock_orientation_off);
                setRequestedOrientation(orientation);
            } else {
                orientationButton.setImageResource(R.drawable.ic_lock_orientation_on);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        } else if (v.getId() == R.id.player_iv_button_finish) {
            finishPlayer(0, true);
        } else if (v.getId() == R.id.player_iv_button_audio_change) {
            final com.gc.materialdesign.b.c dialog = new com.gc.materialdesign.b.c(this, getString(R.string.dialog_title_audiotrack), getString(R.string.dialog_btn_cancel), "");
            dialog.show();
            ArrayList<String> languages = new ArrayList<>();
            // The dialog highlights the stream currently playing; it defaults to the first when
            // none matches.
            int current = 0;
            if (mediaFileData != null) {
                for (int i = 0, count = mediaFileData.getAudioIndexes().length; i < count; i++) {
                    // A label comes from the language list, or from a formatted track number when
                    // there is none.
                    if (mediaFileData.getAudioLangs() == null) {
                        languages.add(String.format(
                                getResources().getString(R.string.dialog_format_audio_track),
                                mediaFileData.getAudioIndexes()[i]));
                    } else {
                        languages.add(mediaFileData.getAudioLangs()[i]);
                    }

                    if (audioStreamIndex == mediaFileData.getAudioIndexes()[i]) {
                        current = i;
                    }
                }
            } else if (contentInfo != null) {
                for (int i = 0, count = contentInfo.getAudioIndex().length; i < count; i++) {
                    if (contentInfo.getAudioLang() == null) {
                        languages.add(String.format(
                                getResources().getString(R.string.dialog_format_audio_track),
                                contentInfo.getAudioIndex()[i]));
                    } else {
                        languages.add(contentInfo.getAudioLang()[i]);
                    }

                    if (audioStreamIndex == contentInfo.getAudioIndex()[i]) {
                        current = i;
                    }
                }
            }

            ListMenuAdapter adapter = new ListMenuAdapter(PlayerActivity.this, R.layout.items_mdlg_menu, current,
                    android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.text_dlg_primary, null));
            String[] items = languages.toArray(new String[languages.size()]);
            adapter.addAll(items);
            ListView listView = dialog.a();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int audioIndex = -1;
                    if (mediaFileData != null) {
                        audioIndex = mediaFileData.getAudioIndexes()[position];
                    } else if (contentInfo != null) {
                        audioIndex = contentInfo.getAudioIndex()[position];
                    }

                    // Choosing the playing stream only closes the dialog.
                    if (audioStreamIndex != audioIndex) {
                        audioStreamIndex = audioIndex;
                        if (useFFmpeg) {
                            // FFmpeg switches streams in place at the current position.
                            int playedTime = ffmpegPlayer.getCurrentPosition();
                            ffmpegPlayer.switchAudio(audioStreamIndex, playedTime);
                        } else {
                            // MediaPlayer is torn down with its position saved. The decoder-change
                            // message flips useFFmpeg, so playback restarts on FFmpeg with the
                            // chosen stream.
                            finishPlayer(0, false);
                            needRestorePosition = true;
                            delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                        }
                    }

                    dialog.dismiss();
                }
            });
        } else if (v.getId() == R.id.player_iv_button_decoder_change) {
            // PAUSE VIDEO WHILE THE DIALOG IS SHOWN
            pausePlayback(0);
            // SHOW CHANGE DECODER DIALOG
            String message;
            if (useFFmpeg) {
                message = String.format(getResources().getString(R.string.dialog_format_change_decoder), "SW");
            } else {
                message = String.format(getResources().getString(R.string.dialog_format_change_decoder), "HW");
            }

            com.gc.materialdesign.b.b dialog = new com.gc.materialdesign.b.b(this, getString(R.string.dialog_title_info), message,
                    getString(R.string.dialog_btn_ok), getString(R.string.dialog_btn_cancel));
            dialog.a(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirm action saves the position, tears down and switches after 1 s;
                    // needRestorePosition makes the new player seek back.
                    finishPlayer(0, false);
                    needRestorePosition = true;
                    delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                }
            });
            dialog.b(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // RESUME VIDEO
                    resumePlayback(0);
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.player_iv_button_option) {
            View popupView = createOptionMenu(1000);
            popupWindow.showAtLocation(popupView, Gravity.TOP | Gravity.RIGHT, -16, 64);
        } else if (v.getId() == R.id.player_iv_button_speed_up) {
            // Speed rises by 0.1 up to 2.0. Float steps are shown rounded, so 1.0 becomes 1.1x.
            playbackSpeed += 0.1F;
            if (playbackSpeed > 2.0F) {
                playbackSpeed = 2.0F;
            }
            speedText.setText(String.format("%.1fx", playbackSpeed));

            // SAVE PLAY SPEED TO DATABASE
            if (mediaFileData != null) {
                MediaDatabase db = MediaDatabase.getInstance();
                mediaFileData.setPlaybackSpeed(playbackSpeed);
                db.addMediaFile(mediaFileData);
            }

            // Changing MediaPlayer speed can throw. If the audio cannot be played, the speed
            // controls are hidden; otherwise playback moves to the other decoder.
            if (mediaPlayer != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        PlaybackParams params = new PlaybackParams();
                        params.setSpeed(playbackSpeed);
                        mediaPlayer.setPlaybackParams(params);
                    } catch (Exception e) {
                        if ((hasNonFreeAudio && !useCustomCodec) || hasUnknownAudioCodec) {
                            Toast.makeText(this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                            speedLayout.setVisibility(View.GONE);
                        } else {
                            finishPlayer(0, false);
                            delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                        }
                    }
                }
            } else if (ffmpegPlayer != null) {
                ffmpegPlayer.setPlaybackSpeed(playbackSpeed);
            }
        } else if (v.getId() == R.id.player_iv_button_speed_down) {
            // Speed falls by 0.1 down to 0.5, with the same saving and fallback as speeding up.
            playbackSpeed -= 0.1F;
            if (playbackSpeed < 0.5) {
                playbackSpeed = 0.5F;
            }

            speedText.setText(String.format("%.1fx", playbackSpeed));

            // SAVE PLAY SPEED TO DATABASE
            if (mediaFileData != null) {
                MediaDatabase db = MediaDatabase.getInstance();
                mediaFileData.setPlaybackSpeed(playbackSpeed);
                db.addMediaFile(mediaFileData);
            }

            if (mediaPlayer != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        PlaybackParams params = new PlaybackParams();
                        params.setSpeed(playbackSpeed);
                        mediaPlayer.setPlaybackParams(params);
                    } catch (Exception e) {
                        if ((hasNonFreeAudio && !useCustomCodec) || hasUnknownAudioCodec) {
                            Toast.makeText(this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
                            speedLayout.setVisibility(View.GONE);
                        } else {
                            finishPlayer(0, false);
                            delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                        }
                    }
                }
            } else if (ffmpegPlayer != null) {
                ffmpegPlayer.setPlaybackSpeed(playbackSpeed);
            }
        }

        // Any button press restarts the 3 s auto-hide of the controls.
        hideHandler.removeMessages(HideHandler.WHAT_HIDE_CONTROLS);
        hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_CONTROLS, HideHandler.DELAY_HIDE_CONTROLS);
    }

    private View createOptionMenu(int type) {
        // Only one menu popup exists at a time; the old one is dismissed and replaced.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }
        popupWindow = new PopupWindow();

        View contentView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_option_menu, null);
        ListView listView = (ListView) contentView.findViewById(R.id.popup_lv_menu);
        final OptionMenuAdapter adapter = new OptionMenuAdapter(PlayerActivity.this, R.layout.listview_popupitem_menu, type);
        // Type 1000 is the main menu: subtitles, mirror and floating player.
        if (type == 1000) {
            ArrayList<OptionMenuData> items = new ArrayList<>();
            items.add(new OptionMenuData(getString(R.string.player_option_subtitle), 1));
            items.add(new OptionMenuData(getString(R.string.player_option_mirror), 1));
            items.add(new OptionMenuData(getString(R.string.player_option_standout), 1));
            adapter.addAll(items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        // OPEN SUBTITLE MENU
                        extraHandler.sendEmptyMessage(ExtraHandler.WHAT_SHOW_SUBTITLE_MENU);
                    } else if (position == 1) {
                        // REVERSE VIDEO PLAYING
                        extraHandler.sendEmptyMessage(ExtraHandler.WHAT_TOGGLE_MIRROR_MODE);
                        // Only mirror closes the popup here. The subtitle entry replaces it with
                        // the subtitle menu, and the floating player path closes it itself.
                        popupWindow.dismiss();
                    } else if (position == 2) {
                        // PLAY IN FLOATING WINDOW
                        extraHandler.sendEmptyMessage(ExtraHandler.WHAT_PLAY_STANDOUT_VIDEO);
                    }
                }
            });
        } else if (type == 1001) {
            // Type 1001 is the subtitle menu. Select is disabled while no parser exists.
            final ArrayList<OptionMenuData> items = new ArrayList<>();
            items.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_enable), 1));
            items.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_select), subtitleParser == null ? 0 : 1));
            items.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_open), 1));
            items.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_sync), 1));
            items.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_text), 1));
            items.add(new OptionMenuData(getString(R.string.popup_menu_subtitle_encoding), 1));
            adapter.addAll(items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps on disabled entries are ignored.
                    if (items != null && items.size() > position) {
                        OptionMenuData menuData = items.get(position);
                        if (menuData != null && menuData.getEnabled() == 0)
                            return;
                    }

                    if (position == 0) {
                        // TOGGLE SUBTITLE DISPLAY
                        boolean enabled = SettingsPrefs.getSubtitleEnabled(PlayerActivity.this);
                        SettingsPrefs.setSubtitleEnabled(PlayerActivity.this, !enabled);
                        subtitleEnabled = !enabled;
                        if (!enabled) {
                            if (subtitleParser != null && subtitleTimer == null) {
                                subtitleTimer = new PlayingHandlerThread(progressHandler, 500, ProgressHandler.WHAT_MEASURE_SUBTITLE);
                                subtitleTimer.start();
                            }
                        } else {
                            if (subtitleTimer != null) {
                                subtitleTimer.stopTimer();
                                subtitleTimer = null;
                            }
                            for (int i = 0; i < subtitleContainer.getChildCount(); i++) {
                                ((SubtitleTextView) subtitleContainer.getChildAt(i)).setText("");
                            }
                        }
                    } else if (position == 1) {
                        // SELECT SUBTITLES TO SHOW
                        View contentView = getLayoutInflater().inflate(R.layout.popup_option_menu_subtitle_select, null);
                        final PopupWindow popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        TextView textView = (TextView) contentView.findViewById(R.id.popupsubtitleselect_tv_name);
                        if (subtitlePath != null && subtitlePath.length() > 0) {
                            textView.setText(PathUtils.getFileName(subtitlePath));
                        } else {
                            textView.setText(R.string.player_option_subtitle_embedded);
                        }

                        final LanguageAdapter adapter = new LanguageAdapter(PlayerActivity.this, R.layout.listview_popupitem_subtitle_select);
                        adapter.addAll(subtitleLanguages);

                        ListView listView = (ListView) contentView.findViewById(R.id.popupsubtitleselect_lv_language);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Each tap toggles one language's enabled flag, which the next
                                // subtitle tick reads.
                                subtitleLanguages.get(position).setEnabled(subtitleLanguages.get(position).getEnabled() == 1 ? 0 : 1);
                                adapter.notifyDataSetChanged();
                            }
                        });

                        popWindow.setOutsideTouchable(true);
                        popWindow.setBackgroundDrawable(new BitmapDrawable());
                        popWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                    } else if (position == 2) {
                        // CHOOSE SUBTITLE FILE
                        Intent intent = new Intent(PlayerActivity.this, FileChooserActivity.class);
                        // The chooser starts in the video's folder, and its result returns as
                        // request 400.
                        intent.putExtra("KEY_INTENT_DIR_START", PathUtils.getParentPath(videoPath));
                        intent.putExtra("KEY_INTENT_CURRENT_ACTION", 102);
                        startActivityForResult(intent, 400);
                    } else if (position == 3) {
                        // ADJUST SUBTITLE SYNC
                        View contentView = getLayoutInflater().inflate(R.layout.popup_option_menu_subtitle_sync, null);
                        final PopupWindow popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        ImageView minusButton = (ImageView) contentView.findViewById(R.id.popupsubtitlesync_iv_minus);
                        ImageView plusButton = (ImageView) contentView.findViewById(R.id.popupsubtitlesync_iv_plus);
                        final TextView secText = (TextView) contentView.findViewById(R.id.popupsubtitlesync_tv_sec);
                        // Sync changes in 0.1 s steps without bounds, and the tick reads the new
                        // value.
                        secText.setText(String.format("%.1f", subtitleSync));

                        minusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                subtitleSync -= 0.1F;
                                secText.setText(String.format("%.1f", subtitleSync));
                            }
                        });

                        plusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                subtitleSync += 0.1F;
                                VideoUtils.logInfo("[SYNC] PLUS = " + subtitleSync);
                                secText.setText(String.format("%.1f", subtitleSync));
                            }
                        });

                        popWindow.setOutsideTouchable(true);
                        popWindow.setBackgroundDrawable(new BitmapDrawable());
                        popWindow.showAtLocation(contentView, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 3, 0);
                    } else if (position == 4) {
                        // CHANGE SUBTITLE TEXT (SIZE/COLOR/BORDER)
                        View contentView = getLayoutInflater().inflate(R.layout.popup_option_menu_subtitle_text, null);
                        final PopupWindow popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        SeekBar sizeBar = (SeekBar) contentView.findViewById(R.id.popupsubtitletext_sb_size);
                        final TextView sizeText = (TextView) contentView.findViewById(R.id.popupsubtitletext_tv_size);
                        final ImageView fontColorButton = (ImageView) contentView.findViewById(R.id.popupsubtitletext_iv_fontcolor);
                        int textSize = SettingsPrefs.getSubtitleTextSize(PlayerActivity.this);
                        // The bar starts at size 16, so size 24 is progress 8.
                        sizeBar.setProgress(textSize - 16);
                        sizeText.setText(String.format("%2d", textSize));
                        fontColorButton.setBackgroundColor(SettingsPrefs.getSubtitleTextColor(PlayerActivity.this));
                        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                int textSize = progress + 16;
                                // Each move saves the size and restyles the views at once.
                                SettingsPrefs.setSubtitleTextSize(PlayerActivity.this, textSize);
                                sizeText.setText(String.format("%2d", textSize));
                                extraHandler.sendEmptyMessage(ExtraHandler.WHAT_CHANGE_SUBTITLE_TEXT);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        fontColorButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                com.gc.materialdesign.b.a colorDialog = new com.gc.materialdesign.b.a(PlayerActivity.this, SettingsPrefs.getSubtitleTextColor(PlayerActivity.this),
                                        new com.gc.materialdesign.b.a.a_2() {
                                            @Override
                                            public void a(int color) {
                                                SettingsPrefs.setSubtitleTextColor(PlayerActivity.this, color);
                                                fontColorButton.setBackgroundColor(color);
                                                extraHandler.sendEmptyMessage(ExtraHandler.WHAT_CHANGE_SUBTITLE_TEXT);
                                            }
                                        });
                                colorDialog.show();
                            }
                        });

                        SeekBar borderBar = (SeekBar) contentView.findViewById(R.id.popupsubtitletext_sb_border);
                        final TextView borderText = (TextView) contentView.findViewById(R.id.popupsubtitletext_tv_border);
                        final ImageView borderColorButton = (ImageView) contentView.findViewById(R.id.popupsubtitletext_iv_bordercolor);
                        // Border width is shown in tenths, so 1.5 is progress 15.
                        int borderWidth = (int) (SettingsPrefs.getSubtitleBorderWidth(PlayerActivity.this) * 10);
                        borderBar.setProgress(borderWidth);
                        borderText.setText(String.format("%d", borderWidth));
                        borderColorButton.setBackgroundColor(SettingsPrefs.getSubtitleBorderColor(PlayerActivity.this));
                        borderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                SettingsPrefs.setSubtitleBorderWidth(PlayerActivity.this, progress * 0.1F);
                                borderText.setText(String.format("%d", progress));
                                extraHandler.sendEmptyMessage(ExtraHandler.WHAT_CHANGE_SUBTITLE_TEXT);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        borderColorButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                com.gc.materialdesign.b.a colorDialog = new com.gc.materialdesign.b.a(PlayerActivity.this, SettingsPrefs.getSubtitleBorderColor(PlayerActivity.this),
                                        new com.gc.materialdesign.b.a.a_2() {
                                            @Override
                                            public void a(int color) {
                                                SettingsPrefs.setSubtitleBorderColor(PlayerActivity.this, color);
                                                borderColorButton.setBackgroundColor(color);
                                                extraHandler.sendEmptyMessage(ExtraHandler.WHAT_CHANGE_SUBTITLE_TEXT);
                                            }
                                        });
                                colorDialog.show();
                            }
                        });

                        popWindow.setOutsideTouchable(true);
                        popWindow.setBackgroundDrawable(new BitmapDrawable());
                        popWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                    } else if (position == 5) {
                        // CHANGE CHARACTER ENCODING
                        View contentView = getLayoutInflater().inflate(R.layout.popup_option_menu_subtitle_encoding, null);
                        final PopupWindow popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        ListMenuAdapter adapter = new ListMenuAdapter(PlayerActivity.this, R.layout.items_mdlg_menu,
                                1001,
                                android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.text_pop_primary, null));
                        String[] items = getResources().getStringArray(R.array.encoding_charset_display);
                        adapter.addAll(items);
                        ListView listView = (ListView) contentView.findViewById(R.id.popupsubtitleencoding_lv_character);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                // The encoding index is saved, and the external file is reloaded
                                // with a new parser that reads it.
                                SettingsPrefs.setSubtitleEncoding(PlayerActivity.this, position);

                                // RELOAD SUBTITLE
                                subtitleParser = null;
                                subtitleParser = new SubtitleParser(PlayerActivity.this, subtitleListener);
                                subtitleParser.loadSubtitle(subtitlePath);

                                popWindow.dismiss();
                            }
                        });

                        popWindow.setOutsideTouchable(true);
                        popWindow.setBackgroundDrawable(new BitmapDrawable());
                        popWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                    }

                    // The subtitle menu closes after any enabled entry; child popups stay open.
                    popupWindow.dismiss();
                }
            });
        }

        popupWindow.setContentView(contentView);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Dismissing restarts the controls' 3 s hide timer, which is held back while the popup is
        // open.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // DISMISS CONTROLS
                hideHandler.removeMessages(HideHandler.WHAT_HIDE_CONTROLS);
                hideHandler.sendEmptyMessageDelayed(HideHandler.WHAT_HIDE_CONTROLS, HideHandler.DELAY_HIDE_CONTROLS);
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // The returned view is used as the anchor for showAtLocation.
        return contentView;
    }

    private void prepareMediaPlayer() {
        // The decoder button shows the hardware icon for MediaPlayer.
        decoderButton.setImageResource(R.drawable.ic_decoder_change_hw);

        mediaPlayer = new MediaPlayer();
        // Listeners are set before the data source, so every callback is in place before
        // preparation starts.
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        try {
            // SET DATASOURCE
            if (isUsbContent) {
                mediaPlayer.setDataSource(this, uri);
            } else {
                mediaPlayer.setDataSource(videoPath);
            }
        } catch (IllegalArgumentException e) {
            VideoUtils.logError("[PlayerActivity][prepareMediaPlayer] IllegalArgumentException = " + e);
        } catch (SecurityException e) {
            VideoUtils.logError("[PlayerActivity][prepareMediaPlayer] SecurityException = " + e);
        } catch (IllegalStateException e) {
            VideoUtils.logError("[PlayerActivity][prepareMediaPlayer] IllegalStateException = " + e);
        } catch (IOException e) {
            VideoUtils.logError("[PlayerActivity][prepareMediaPlayer] IOException = " + e);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Mode 1001 makes the GL view call onSurfaceReady, which sets the surface and starts async
        // preparation.
        glView = new GLVideoView(PlayerActivity.this, PlayerActivity.this, 1001);
        surfaceContainer.addView(glView, params);

        // Speed is applied on API 23 and up. A failure follows the same fallback as the speed
        // buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // APPLY PLAYBACK SPEED WHEN SUPPORTED
            try {
                PlaybackParams playbackParams = new PlaybackParams();
                playbackParams.setSpeed(playbackSpeed);
                mediaPlayer.setPlaybackParams(playbackParams);
            } catch (Exception e) {
                VideoUtils.logError("[PlayerActivity][prepareMediaPlayer] Exception = " + e);
                if ((hasNonFreeAudio && !useCustomCodec) || hasUnknownAudioCodec) {
                    speedLayout.setVisibility(View.GONE);
                } else {
                    finishPlayer(-1, false);
                    delayHandler.sendEmptyMessageDelayed(DelayHandler.WHAT_CHANGE_DECODER, DelayHandler.DELAY_CHANGE_DECODER);
                }
            }
        }

        // The progress timer always starts; the subtitle timer starts only with subtitles enabled
        // and a parser.
        if (progressTimer == null) {
            progressTimer = new PlayingHandlerThread(progressHandler, 1000, ProgressHandler.WHAT_MEASURE_PROGRESS);
            progressTimer.start();
        }

        if (subtitleEnabled && subtitleParser != null && subtitleTimer == null) {
            subtitleTimer = new PlayingHandlerThread(progressHandler, 500, ProgressHandler.WHAT_MEASURE_SUBTITLE);
            subtitleTimer.start();
        }
    }

    private void prepareFFMpegPlayer(int audioIndex) {
        VideoUtils.logInfo("[prepareFFMpegPlayer] AUDIO INDEX = " + audioIndex);
        // The decoder button shows the software icon for FFmpeg.
        decoderButton.setImageResource(R.drawable.ic_decoder_change_sw);

        // FFMpegPlayer is shared through getInstance, and this activity's listener replaces any
        // earlier one.
        ffmpegPlayer = FFMpegPlayer.getInstance();
        ffmpegPlayer.setListener(ffmpegListener);
        ffmpegPlayer.initialize(1002, -1L);

        // SET DATASOURCE
        int result = -1;
        // Descriptor sources are opened from the URI, with the same unknown-length rule as the
        // probe.
        if (isUsbContent) {
            AssetFileDescriptor assetFileDescriptor = null;
            try {
                assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
                if (assetFileDescriptor != null) {
                    if (assetFileDescriptor.getDeclaredLength() < 0) {
                        result = ffmpegPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), 0, 576460752303423487L);
                    } else {
                        result = ffmpegPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
                    }
                }
            } catch (SecurityException e) {
            } catch (IOException e) {
            } finally {
                if (assetFileDescriptor != null) {
                    try {
                        assetFileDescriptor.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            result = ffmpegPlayer.setDataSource(videoPath);
        }
        // A failed source or prepare closes the screen with a toast, with no fallback to
        // MediaPlayer.
        if (result < 0) {
            VideoUtils.logInfo("[prepareFFMpegPlayer][ERROR HANDLE] setDataSource result = " + result);
            Toast.makeText(this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
            finishPlayer(-1, true);
            return;
        }

        // PREPARE DECODING
        result = ffmpegPlayer.prepare(audioIndex);
        if (result < 0) {
            VideoUtils.logInfo("[prepareFFMpegPlayer][ERROR HANDLE] prepare result = " + result);
            Toast.makeText(this, R.string.toast_not_supported_video, Toast.LENGTH_SHORT).show();
            finishPlayer(-1, true);
            return;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Mode 1002 hands the view to FFmpeg through setDisplay, instead of the surface callback.
        glView = new GLVideoView(this, this, 1002);
        surfaceContainer.addView(glView, params);
        ffmpegPlayer.setDisplay(glView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Speed is set only on API 23 and up.
            ffmpegPlayer.setPlaybackSpeed(playbackSpeed);
        }

        // The timers start the same way as for MediaPlayer, once each.
        if (progressTimer == null) {
            progressTimer = new PlayingHandlerThread(progressHandler, 1000, ProgressHandler.WHAT_MEASURE_PROGRESS);
            progressTimer.start();
        }

        if (subtitleEnabled && subtitleParser != null && subtitleTimer == null) {
            subtitleTimer = new PlayingHandlerThread(progressHandler, 500, ProgressHandler.WHAT_MEASURE_SUBTITLE);
            subtitleTimer.start();
        }
    }
}
