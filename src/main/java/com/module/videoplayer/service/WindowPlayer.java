/*
 * Runs a video player inside a floating window as a service built on the StandOut window library.
 * A bundle of playback state (path or content Uri, position, speed, mirror, rotation, subtitle
 * settings) fills the fields. Once the window's views are inflated, MSG_CREATE_PLAYER builds
 * either an Android MediaPlayer or an FFMpegPlayer behind a GLVideoView. Nearly all later work
 * goes through PlayerHandler messages: two PlayingHandlerThread timers post position and subtitle
 * ticks, and closing sends MSG_FINISH_MAIN, which stops the service. onDestroy then calls
 * finishPlayer, which saves the position to MediaDatabase, releases the player and picks the next
 * screen from exitAction.
 */
package com.module.videoplayer.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.activity.FolderActivity;
import com.module.videoplayer.activity.PlayerActivity;
import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.config.SettingsPrefs;
import com.module.videoplayer.data.LanguageData;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.listener.PlayerEventListener;
import com.module.videoplayer.listener.SubtitleListener;
import com.module.videoplayer.listener.SurfaceListener;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.ffmpeg.InnerSubtitle;
import com.module.videoplayer.thread.PlayingHandlerThread;
import com.module.videoplayer.log.PathUtils;
import com.module.videoplayer.log.SubtitleParser;
import com.module.videoplayer.log.VideoUtils;
import com.module.videoplayer.view.GLVideoView;
import com.module.videoplayer.view.SubtitleTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import wei.mark.standout.StandOutWindow;

public class WindowPlayer extends StandOutWindow implements AudioManager.OnAudioFocusChangeListener {

    /**
     * The bundle should carry the KEYS_INTENT_* entries that the data-receiving override reads
     * when its requestCode is 1.
     */
    public static void startPlayer(Context context, Bundle contents) {
        a(context, WindowPlayer.class, -2, 1, contents, null, -2);
    }

    /**
     * This is the only way the window shuts itself down. Android then calls onDestroy, where
     * finishPlayer saves the position and chooses the follow-up screen.
     */
    public static void stopPlayer(Context context) {
        Intent intent = new Intent(context, WindowPlayer.class);
        context.stopService(intent);
    }

    /**
     * Both prepare methods create a fresh GLVideoView and add it to surfaceContainer. finishPlayer
     * takes it off again with removeAllViews.
     */
    private GLVideoView surfaceView = null;
    /**
     * Each MSG_CREATE_PLAYER creates just one of these two players, chosen by useFFmpeg. Every
     * caller tests mediaPlayer first and only then ffmpegPlayer.
     */
    private MediaPlayer mediaPlayer = null;
    private FFMpegPlayer ffmpegPlayer = null;

    /**
     * subtitleTimer posts MSG_DISPLAY_SUBTITLE every 500 ms and positionTimer posts
     * MSG_POSITION_UPDATE every 1000 ms. pausePlayback and resumePlayback pause and resume both,
     * and finishPlayer stops them and sets them to null.
     */
    private PlayingHandlerThread subtitleTimer = null;
    private PlayingHandlerThread positionTimer = null;

    /**
     * Created in onCreate, so any listener or button that posts to it must run after onCreate.
     */
    private PlayerHandler messageHandler = null;

    /**
     * Loaded from the video file or descriptor itself, while external files go through
     * subtitlePath and subtitleManager.
     */
    private InnerSubtitle innerSubtitle = null;
    /**
     * Set to null when loading or track parsing fails. Every subtitle display and styling step
     * then skips.
     */
    private SubtitleParser subtitleManager;

    private AudioManager audioManager;
    private GestureDetector gestureDetector;
    private DisplayMetrics displayMetrics = null;

    private RelativeLayout surfaceContainer = null;
    private RelativeLayout durationLayout = null;
    private RelativeLayout topButtonsLayout = null;
    private LinearLayout subtitleLayout = null;

    private SeekBar seekBar;
    /**
     * Starts empty and is replaced from the bundle. When usbContents is true, contentUri is used
     * as the source instead.
     */
    private String videoPath = "";
    private String subtitlePath = "";
    private Uri contentUri;


    private boolean useFFmpeg;
    private int videoWidth;
    private int videoHeight;
    /**
     * -1 while playback has not finished; both completion paths set it to 0. finishPlayer then
     * stores position 0 instead of the current position.
     */
    private int completionCode = -1;
    /**
     * Stays -1 until a player's onPrepared. resumePlayback does nothing until duration is
     * positive.
     */
    private int duration = -1;
    /**
     * Estimated FFmpeg position used to detect the end of playback. It grows on each position
     * tick, and 0 means the next tick copies the player's real position into it.
     */
    private int ffmpegPosition = -1;
    /**
     * Counts FFmpeg position ticks so the estimate in ffmpegPosition is resampled from the player
     * every 61st tick.
     */
    private int tickCount = 0;
    /**
     * Start position from the bundle, which onPrepared or onDecoded seeks to. finishPlayer
     * overwrites it with the last position before passing it on.
     */
    private int playedPosition = 0;
    /**
     * 0 opens nothing after closing. 1 returns to the folder list for local files. 2 reopens
     * playback full screen with the current state.
     */
    private int exitAction = 0;

    private int audioStreamIndex;
    /**
     * Ratio of window width to video width, which multiplies the subtitle text size. For example,
     * a 960 px window on a 1920 px video gives 0.5.
     */
    private float scale = 0.5f;
    /**
     * Applied when a player is prepared, and also the per-tick step of ffmpegPosition.
     */
    private float playbackSpeed = 1.0f;
    private float rotation = 0;
    private boolean mirrorMode;
    private boolean subtitleEnabled;
    /**
     * In seconds, multiplied by 1000 and added to the lookup position. For example, 1.5 makes the
     * cue lookup use position + 1500 ms.
     */
    private float subtitleSync;
    /* Languages getting from demux Only for inner subtitle indexes and languages arrays */
    private ArrayList<Integer> innerSubtitleIndexes = null;
    private String[] innerSubtitleLangs = null;

    /**
     * One entry per subtitle track. Its size sets how many SubtitleTextView children are built,
     * and each entry's getEnabled flag shows or hides the child at the same index.
     */
    private ArrayList<LanguageData> languageList = null;
    private MediaFileData mediaFile = null;
    /**
     * True while the user drags the seek bar. Subtitle ticks return early in the meantime.
     */
    private boolean seeking = false;
    /**
     * Recorded by pausePlayback so resumePlayback restarts only playback that was actually running
     * when it was paused.
     */
    private boolean wasPlaying = false;
    /**
     * When true, the source is opened through contentUri and the content resolver, and
     * finishPlayer never opens the folder list.
     */
    private boolean usbContents = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it is active for the life of the
     * service.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause the playback
            if (intent != null) {
                String action = intent.getAction();
                VideoUtils.logInfo("[BROADCAST] ACTION = " + action);
                // Android sends this broadcast when audio is about to move to the speaker, for
                // example when headphones are unplugged. Playback is not restarted automatically
                // afterwards.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    pausePlayback(0);
                }
            }
        }
    };

    /**
     * Fed by the touch override through gestureDetector, so every touch on the window reaches it.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // durationLayout is null until the window views are inflated; before that the
                    // tap falls through to the default handling.
                    if (durationLayout != null) {
                        // toggle the mini controller
                        if (durationLayout.getVisibility() == View.VISIBLE) {
                            durationLayout.setVisibility(View.GONE);
                            topButtonsLayout.setVisibility(View.GONE);
                        } else {
                            durationLayout.setVisibility(View.VISIBLE);
                            topButtonsLayout.setVisibility(View.VISIBLE);
                            // Dropping any pending hide before posting a new one keeps the
                            // controller up for a full 3 s after the latest tap rather than an
                            // earlier one.
                            messageHandler.removeMessages(MSG_HIDE_MINICONTROLLER);
                            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_MINICONTROLLER, 3000);
                        }
                        return true;
                    }
                    return super.onSingleTapConfirmed(e);
                }
            };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Last progress actually sent to the player. It is kept across drags and never reset when
        // a new drag starts.
        int lastSeekPosition = 0;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            VideoUtils.logInfo("[SEEKBAR][onStopTrackingTouch] PROGRESS = " + seekBar.getProgress());
            if (seeking) {
                seeking = false;
                // Resume is posted 100 ms later through the handler. It only restarts the player
                // if it was playing when the drag began.
                messageHandler.sendEmptyMessageDelayed(MSG_RESUME, 100);
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE_MINICONTROLLER, 3000);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            VideoUtils.logInfo("[SEEKBAR][onStartTrackingTouch]");
            seeking = true;
            // Records wasPlaying before the drag changes anything and pauses both timers.
            pausePlayback(0);
            messageHandler.removeMessages(MSG_HIDE_MINICONTROLLER);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                VideoUtils.logInfo("[SEEKBAR][onProgressChanged]");
                // Only jumps of more than 1000 progress units (milliseconds for MediaPlayer) cause
                // a seek. For example, with last 5000, dragging to 5800 does nothing, while 6200
                // seeks and becomes the new last value.
                if (Math.abs(progress - lastSeekPosition) > 1000) {
                    lastSeekPosition = progress;
                    if (mediaPlayer != null)
                        mediaPlayer.seekTo(progress);
                    else if (ffmpegPlayer != null) {
                        VideoUtils.logInfo("[SEEKBAR][onProgressChanged] progress = " + progress);
                        ffmpegPlayer.seekTo(progress, false);
                    }
                }
            }
        }
    };

    private SubtitleListener subtitleListener = new SubtitleListener() {

        // Receives subtitle load results and items from SubtitleParser and InnerSubtitle.
        @Override
        public void onSelect(int loadResult) {
            // A negative load result discards the parser, which turns off every later subtitle
            // step.
            if (loadResult < 0) {
                subtitleManager = null;
                return;
            }

            if (subtitleManager.parseTracks() < 0) {
                subtitleManager = null;
                return;
            }

            // On success, builds one text view per languageList entry and restyles them.
            createSubtitleViews();
        }

        @Override
        public void onAdd(int key, SubtitleItemData subtitleData) {
            // Items can arrive after the parser has been discarded, hence the null check.
            if (subtitleManager != null)
                subtitleManager.addSubtitle(key, subtitleData);
        }

        @Override
        public void onClear() {
            innerSubtitle = null;
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        // Called after prepareAsync in onSurfaceReady, once the MediaPlayer can report its
        // duration in milliseconds.
        @Override
        public void onPrepared(MediaPlayer mp) {
            duration = mp.getDuration();

            seekBar.setMax(duration);
            // The thumb shows the saved position at once, and seekTo restores it before start. For
            // example, playedPosition 90000 puts both at 1:30.
            seekBar.setProgress(playedPosition);
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_MINICONTROLLER, 3000);
            if (playedPosition > 0) {
                mp.seekTo(playedPosition);
            }

            // PlaybackParams exists only from API 23, so below that the bundle's speed is not
            // applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams params = new PlaybackParams();
                params.setSpeed(playbackSpeed);
                mp.setPlaybackParams(params);
            }

            // Playback starts only if audio focus is granted; otherwise the player stays prepared
            // and silent.
            if (audioManager != null) {
                int result = audioManager.requestAudioFocus(WindowPlayer.this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mp.start();
                }
            } else {
                mp.start();
            }

        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        // completionCode 0 makes finishPlayer save position 0, and exitAction 1 returns local
        // files to their folder list.
        @Override
        public void onCompletion(MediaPlayer mp) {
            VideoUtils.logInfo("[mp][onCompletion]");
            completionCode = 0;
            exitAction = 1;
            messageHandler.sendEmptyMessage(MSG_FINISH_MAIN);
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int whatError, int extra) {
            // For any error code that makes this return false, MediaPlayer goes on to call
            // completionListener, which closes the window.
            VideoUtils.logError("[mp][onError] whatError = " + whatError + ", extra = " + extra);

            // returning true marks these errors as handled
            return whatError == MediaPlayer.MEDIA_ERROR_UNKNOWN || whatError == -38
                    || whatError == MediaPlayer.MEDIA_ERROR_SERVER_DIED;
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener =
            new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    VideoUtils.logInfo("[mp][onVideoSizeChanged] W = " + width + ", H = " + height);
                }
            };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            int position = mp.getCurrentPosition();
            VideoUtils.logInfo("[mp][onSeekComplete] POS = " + position);
            seekBar.setProgress(position);
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener =
            new MediaPlayer.OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    VideoUtils.logInfo("[mp][onBufferingUpdate] PERCENT = " + percent);
                    // Integer arithmetic divides max by 100 first. For example, max 125000 at 40
                    // percent gives 1250 * 40 = 50000.
                    int secondProgress = seekBar.getMax() / 100 * percent;
                    seekBar.setSecondaryProgress(secondProgress);
                }
            };

    private SurfaceListener surfaceListener = new SurfaceListener() {

        // Only the MediaPlayer path gives GLVideoView this listener. prepareAsync therefore waits
        // until a surface exists.
        @Override
        public void onSurfaceReady(Surface surface) {
            mediaPlayer.setSurface(surface);
            mediaPlayer.setScreenOnWhilePlaying(true);

            // The local Surface object is released right after being handed to the player.
            // Preparation then runs asynchronously and preparedListener starts playback.
            surface.release();
            try {
                // Failures here are only logged, so the window stays open without video.
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                VideoUtils.logError("[onCreateSurface][IllegalStateException] = " + e);
            } catch (Exception e) {
                VideoUtils.logError("[onCreateSurface][IOException] = " + e);
            }
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_MINICONTROLLER, 3000);
        }
    };

    private PlayerEventListener ffmpegListener = new PlayerEventListener() {

        // Starts playback once FFmpeg reports decoding, then seeks to the saved position after
        // play has been requested.
        @Override
        public void onDecoded(FFMpegPlayer mp) {
            VideoUtils.logInfo("[WINDOW][fp][onDecoded]");
            int result = audioManager.requestAudioFocus(WindowPlayer.this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mp.play();
            }
            if (playedPosition > 0)
                mp.seekTo(playedPosition, false);
        }

        @Override
        public void onPlaying(FFMpegPlayer mp) {
        }

        @Override
        public void onPrepared(FFMpegPlayer mp) {
            // Setting ffmpegPosition to 0 makes the next position tick resample the
            // end-of-playback estimate from the player.
            duration = mp.getDuration();
            ffmpegPosition = 0;
            VideoUtils.logInfo("[WINDOW][fp][onPrepared] DURATION = " + duration);
            seekBar.setMax(duration);
            seekBar.setProgress(playedPosition);
            // As with MediaPlayer, speed is applied only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mp.setPlaybackSpeed(playbackSpeed);
            }
            messageHandler.sendEmptyMessageDelayed(MSG_HIDE_MINICONTROLLER, 3000);
        }

        @Override
        public void onSeekComplete(FFMpegPlayer mp) {
            VideoUtils.logInfo("[WINDOW][fp][onSeekComplete]");
            // Resetting the estimate after a seek restarts end detection from the new real
            // position.
            ffmpegPosition = 0;
        }

        @Override
        public void onCompletion(FFMpegPlayer mp) {
            VideoUtils.logInfo("[WINDOW][fp][onCompletion]");
            completionCode = 0;
            exitAction = 1;
            messageHandler.sendEmptyMessage(MSG_FINISH_MAIN);
        }
    };

    @Override
    public Notification a(int id) {
        return super.a(id);
    }

    @Override
    public String b(int id) {
        return getString(R.string.app_name);
    }

    /**
     * Sets up the handler, gesture detector and audio manager before any window view or player
     * exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        VideoUtils.logInfo("[WindowPlayer][onCreate]");

        displayMetrics = getResources().getDisplayMetrics();
        gestureDetector = new GestureDetector(this, gestureListener);
        messageHandler = new PlayerHandler(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    @Override
    public void onDestroy() {
        VideoUtils.logInfo("[WindowPlayer][onDestroy]");
        // finishPlayer runs first, while the players still exist, so their position can be read
        // and saved before release.
        finishPlayer();
        if (innerSubtitle != null) {
            innerSubtitle.release();
            innerSubtitle = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        unregisterReceiver(noisyReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the service is restarted by the system.
        if (intent != null) {
            VideoUtils.logInfo("[WindowPlayer][onStartCommand] ACTION = " + intent.getAction());
            // CLOSE follows the same path as the exit button. START_NOT_STICKY tells the system
            // not to recreate the service after it is killed.
            if (intent.getAction().equals("CLOSE")) {
                exitAction = 1;
                messageHandler.sendEmptyMessage(MSG_FINISH_MAIN);
                return START_NOT_STICKY;
            } else if (intent.getAction().equals("CLOSE_ALL")) {

            }
        }
        // Any other action goes to the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Routes every touch on the window to gestureDetector, and consumes nothing before onCreate
     * has built it.
     */
    @Override
    public boolean a(int id, wei.mark.standout.b.b swi, View view, MotionEvent event) {
        if (gestureDetector != null)
            return gestureDetector.onTouchEvent(event);
        else
            return false;
    }

    /**
     * Inflates the window layout into contentFrame, wires the buttons and seek bar, starts
     * subtitle loading, then posts MSG_CREATE_PLAYER 100 ms later, once these views exist.
     */
    @Override
    public void a(int id, FrameLayout contentFrame) {
        VideoUtils.logInfo("[WindowPlayer][createAndAttachView] id = " + id);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.standout_windowplayer, contentFrame, true);
        surfaceContainer = view.findViewById(R.id.window_rl_surface);
        topButtonsLayout = view.findViewById(R.id.window_rl_top_buttons);
        durationLayout = view.findViewById(R.id.window_rl_duration);
        subtitleLayout = view.findViewById(R.id.window_ll_subtitle);

        view.findViewById(R.id.window_iv_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expand button sets exitAction 2, so finishPlayer reopens playback full
                // screen with the current state.
                exitAction = 2;
                messageHandler.sendEmptyMessage(MSG_FINISH_MAIN);
            }
        });

        view.findViewById(R.id.window_iv_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAction = 1;
                messageHandler.sendEmptyMessage(MSG_FINISH_MAIN);
            }
        });

        seekBar = view.findViewById(R.id.window_sb_position);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // Get subtitle pre-configured values
        subtitleEnabled = SettingsPrefs.getSubtitleEnabled(this);
        // An external subtitle file takes precedence. Embedded tracks are used only when
        // subtitlePath is null or empty and the inner-subtitle preference is on.
        if (subtitleEnabled == true) {
            if (subtitlePath != null && subtitlePath.length() > 0) {
                if (subtitleManager == null)
                    subtitleManager = new SubtitleParser(this, subtitleListener);
                subtitleManager.loadSubtitle(subtitlePath);
            } else {

                // Subtitle loading for inner subtitles
                if (innerSubtitleIndexes != null && innerSubtitleIndexes.size() > 0 && SettingsPrefs.getInnerSubtitleEnabled(this) == true) {
                    if (subtitleManager == null) {
                        subtitleManager = new SubtitleParser(this, subtitleListener);
                    }
                    // Every embedded index is initialised and selected before the views are built.
                    subtitleManager.initTracks(innerSubtitleIndexes);
                    subtitleManager.setSelectedTracks(innerSubtitleIndexes);
                    recreateSubtitleViews();

                    innerSubtitle = InnerSubtitle.create(this);
                    // A negative track count means initialisation failed, and loading is skipped.
                    int trackCount = innerSubtitle.init();
                    if (trackCount >= 0) {
                        innerSubtitle.setListener(subtitleListener);
                        int sResult = -1;
                        // For content Uris, when the declared length is negative (unknown), offset
                        // 0 and a fixed large length are passed; otherwise the descriptor's start
                        // offset and length are.
                        if (usbContents) {
                            AssetFileDescriptor videoAsset = null;
                            try {
                                videoAsset = getContentResolver().openAssetFileDescriptor(contentUri, "r");
                                if (videoAsset != null) {
                                    long length = videoAsset.getDeclaredLength();
                                    if (length < 0) {
                                        sResult = innerSubtitle.loadFromDescriptor(videoAsset.getFileDescriptor(), 0, 576460752303423487L);
                                    } else {
                                        sResult = innerSubtitle.loadFromDescriptor(videoAsset.getFileDescriptor(), videoAsset.getStartOffset(), length);
                                    }
                                }
                            } catch (SecurityException ex) {
                            } catch (IOException ex) {
                            } finally {
                                // The descriptor is closed whether loading succeeded or threw.
                                // Security and IO errors leave sResult at -1, so start is skipped.
                                if (videoAsset != null) {
                                    try {
                                        videoAsset.close();
                                    } catch (IOException ex) {
                                    }
                                }
                            }
                        } else
                            sResult = innerSubtitle.loadFromPath(videoPath);
                        if (sResult >= 0)
                            innerSubtitle.start();
                    }
                }
            }
        }
        messageHandler.sendEmptyMessageDelayed(MSG_CREATE_PLAYER, 100);
    }

    /**
     * Only requestCode 1 is handled; it copies the whole bundle into the playback fields.
     */
    @Override
    public void a(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls,
                  int fromId) {
        VideoUtils.logInfo("[WindowPlayer][onReceiveData] requestCode = " + requestCode);
        if (requestCode == 1) {
            // Keys missing from the bundle yield Bundle defaults: null for strings and objects, 0,
            // false or 0f.
            videoPath = data.getString("KEYS_INTENT_VIDEO_PATH");
            useFFmpeg = data.getBoolean("KEYS_INTENT_FFMPEG_PLAYER");
            videoWidth = data.getInt("KEYS_INTENT_GL_WIDTH");
            videoHeight = data.getInt("KEYS_INTENT_GL_HEIGHT");
            usbContents = data.getBoolean("KEYS_INTENT_IS_USB_CONTENTS");
            contentUri = data.getParcelable("KEYS_INTENT_URI_CONTENTS");
            playedPosition = data.getInt("KEYS_INTENT_PLAYED_POSITION");
            audioStreamIndex = data.getInt("KEYS_INTENT_AUDIO_STREAM_INDEX");
            mirrorMode = data.getBoolean("KEYS_INTENT_MIRROR_MODE");
            rotation = data.getFloat("KEYS_INTENT_ROTATE");
            playbackSpeed = data.getFloat("KEYS_INTENT_PLAYBACK_SPEED");
            subtitlePath = data.getString("KEYS_INTENT_SUBTITLE_PATH");
            subtitleSync = data.getFloat("KEYS_INTENT_SUBTITLE_SYNC");
            languageList = data.getParcelableArrayList("KEYS_INTENT_PARCELABLE");
            innerSubtitleIndexes = data.getIntegerArrayList("KEYS_INTENT_INNERSUBTITLE_INDEX");
            innerSubtitleLangs = data.getStringArray("KEYS_INTENT_INNERSUBTITLE_LANG");
            subtitleEnabled = SettingsPrefs.getSubtitleEnabled(this);

            ArrayList<MediaFileData> mediaFiles = null;
            // Looks the file up by exact path and keeps the first match. With no match mediaFile
            // stays null, and finishPlayer skips the database write.
            MediaDatabase database = MediaDatabase.getInstance();
            // Single quotes are doubled so the path stays inside the quoted SQL selection.
            mediaFiles = database.getMediaFilesBySelection("DB_RECORD_FILEPATH = '" + videoPath.replace("'", "''") + "'");
            if (mediaFiles != null && mediaFiles.size() > 0) {
                mediaFile = mediaFiles.get(0);
            }

            try {
                p(0);
            } catch (IllegalStateException ex) {
            }
        }
    }

    @Override
    public int d(int id) {
        return super.d(id) | wei.mark.standout.a.a.f
                | wei.mark.standout.a.a.j
                | wei.mark.standout.a.a.h
                | wei.mark.standout.a.a.l
                | wei.mark.standout.a.a.n;
    }

    @Override
    public void b(int id, wei.mark.standout.b.b swi, View window, MotionEvent event) {
        VideoUtils.logInfo("[WindowPlayer][onResize]");
        super.b(id, swi, window, event);
    }

    /**
     * Recomputes this window's layout params with the params override and applies them through the
     * layout override, so the size is clamped again against the display.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        VideoUtils.logInfo("[WindowPlayer][onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);
        wei.mark.standout.b.b swi = v(0);
        if (swi != null) {
            swi.a().b();
            swi.a().a();
            a(0, a(0, swi));
        }
    }

    /**
     * Clamps the width to the screen and derives the height from the video's aspect ratio. If that
     * is too tall, fits the height to the screen minus a density-based margin and derives the
     * width back. It then stores scale and restyles the subtitles.
     */
    @Override
    public void a(int id, StandOutLayoutParams params) {
        VideoUtils.logInfo("[WindowPlayer][updateViewLayout] width = " + params.width + ", height = " + params.height);
        int sWidth = displayMetrics.widthPixels;
        int sHeight = displayMetrics.heightPixels;

        // For example, on a 1080x1920 portrait screen with a 1920x1080 video and width 960: width
        // stays, ratio 0.5625 gives height 540, which fits, and scale becomes 0.5.
        if (params.width >= sWidth)
            params.width = sWidth;
        // With both video sizes 0 the ratio is NaN, so the test fails and a 16:9 height is used.
        // For example, width 640 gives height 360.
        float vRatio = (float) videoHeight / (float) videoWidth;
        if (vRatio > 0)
            params.height = (int) ((float) params.width * vRatio);
        else
            params.height = params.width * 9 / 16;

        // For example, on a 1920x1080 landscape screen with a 1080x1920 video and width 1000:
        // height 1777 is too tall, so at DENSITY_XHIGH it becomes 1080 - 51 = 1029 and width
        // becomes 578.
        if (params.height >= sHeight) {
            // Densities not listed below keep this 38 px margin.
            int deductedHeight = 38;
            if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
                deductedHeight = 51;
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
                deductedHeight = 38;
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                deductedHeight = 25;
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW)
                deductedHeight = 19;
            params.height = sHeight - deductedHeight;
            vRatio = (float) videoWidth / (float) videoHeight;
            if (vRatio > 0)
                params.width = (int) ((float) params.height * vRatio);
            else
                params.width = params.height * 16 / 9;
        }

        // Relative to the video width, not the screen. MSG_CHANGE_SUBTITLE uses it to size
        // subtitle text.
        scale = (float) params.width / (float) videoWidth;

        messageHandler.sendEmptyMessage(MSG_CHANGE_SUBTITLE);
        super.a(id, params);
    }

    @Override
    public boolean a() {
        VideoUtils.logInfo("[WindowPlayer][onCloseAll]");
        return super.a();
    }

    /**
     * Both size pairs are derived from the video size. For example, a 1920x1080 video gives
     * 960x540 and then 480x270.
     */
    @Override
    public StandOutLayoutParams a(int id, wei.mark.standout.b.b window) {
        VideoUtils.logInfo("[WindowPlayer][getParams]");
        return new StandOutLayoutParams(id,
                videoWidth / 2, videoHeight / 2,
                Integer.MIN_VALUE,
                0,
                videoWidth / 4, videoHeight / 4);
    }

    @Override
    public String b() {
        return getString(R.string.app_name);
    }

    @Override
    public int c() {
        return R.drawable.ic_launcher;
    }

    @Override
    public String c(int id) {
        return getString(R.string.notify_popup_window_running);
    }

    /**
     * Ducking and transient gains are ignored. Transient and permanent losses both pause, and only
     * a later AUDIOFOCUS_GAIN resumes.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        VideoUtils.logInfo("[onAudioFocusChange] " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Focus back after a loss: what was playing then plays on.
                resumePlayback();
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayback(0);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pausePlayback(0);
                break;
        }
    }

    /**
     * Builds the MediaPlayer, attaches its listeners and sets the source, then adds a GLVideoView
     * whose surface callback triggers prepareAsync. Data-source errors are only logged.
     */
    private void prepareMediaPlayer() {
        VideoUtils.logInfo("[WindowPlayer][prepareMediaPlayer]");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        try {
            // Content from a Uri goes through the content resolver; other sources use the plain
            // path.
            if (usbContents)
                mediaPlayer.setDataSource(this, contentUri);
            else
                mediaPlayer.setDataSource(videoPath);
        } catch (IllegalArgumentException ex) {
            VideoUtils.logError("[WindowPlayer] IllegalArgumentException = " + ex);
        } catch (SecurityException ex) {
            VideoUtils.logError("[WindowPlayer] SecurityException = " + ex);
        } catch (IllegalStateException ex) {
            VideoUtils.logError("[WindowPlayer] IllegalStateException = " + ex);
        } catch (IOException ex) {
            VideoUtils.logError("[WindowPlayer] IOException = " + ex);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView = new GLVideoView(WindowPlayer.this, surfaceListener, 1001);
        surfaceView.setMirror(mirrorMode);
        surfaceView.setRotate(rotation);
        surfaceContainer.addView(surfaceView, params);

        // Timers are created only when absent, so a second call reuses the running ones.
        if (positionTimer == null) {
            positionTimer = new PlayingHandlerThread(messageHandler, 1000, MSG_POSITION_UPDATE);
            positionTimer.start();
        }

        // The subtitle timer starts only if a parser still exists at this point.
        if (subtitleEnabled && subtitleManager != null) {
            if (subtitleTimer == null) {
                subtitleTimer = new PlayingHandlerThread(messageHandler, 500, MSG_DISPLAY_SUBTITLE);
                subtitleTimer.start();
            }
        }
    }

    /**
     * Uses the shared FFMpegPlayer instance and sets its source and prepares it synchronously.
     * Either step failing closes the window with exitAction 0, so no other screen opens.
     */
    private void prepareFFMpegPlayer() {
        VideoUtils.logInfo("[WindowPlayer][prepareFFMpegPlayer]");
        ffmpegPlayer = FFMpegPlayer.getInstance();
        ffmpegPlayer.setListener(ffmpegListener);
        ffmpegPlayer.initialize(1002, -1);
        int sResult = -1;
        if (usbContents) {
            AssetFileDescriptor videoAsset = null;
            try {
                videoAsset = getContentResolver().openAssetFileDescriptor(contentUri, "r");
                if (videoAsset != null) {
                    long length = videoAsset.getDeclaredLength();
                    if (length < 0) {
                        sResult = ffmpegPlayer.setDataSource(videoAsset.getFileDescriptor(), 0, 576460752303423487L);
                    } else {
                        sResult = ffmpegPlayer.setDataSource(videoAsset.getFileDescriptor(), videoAsset.getStartOffset(), length);
                    }
                }
            } catch (SecurityException ex) {
            } catch (IOException ex) {
            } finally {
                if (videoAsset != null) {
                    try {
                        videoAsset.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } else
            sResult = ffmpegPlayer.setDataSource(videoPath);
        if (sResult < 0) {
            VideoUtils.logInfo("[ERROR HANDLE] setDataSource result = " + sResult);
            exitAction = 0;
            messageHandler.sendEmptyMessage(MSG_FINISH_MAIN);
            return;
        }
        sResult = ffmpegPlayer.prepare(audioStreamIndex);
        if (sResult < 0) {
            VideoUtils.logInfo("[ERROR HANDLE] prepare result = " + sResult);
            exitAction = 0;
            messageHandler.sendEmptyMessage(MSG_FINISH_MAIN);
            return;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView = new GLVideoView(WindowPlayer.this, null, 1002);
        surfaceView.setMirror(mirrorMode);
        surfaceView.setRotate(rotation);
        surfaceContainer.addView(surfaceView, params);
        // The display is handed to the player only after the view is in the container.
        ffmpegPlayer.setDisplay(surfaceView);

        if (positionTimer == null) {
            positionTimer = new PlayingHandlerThread(messageHandler, 1000, MSG_POSITION_UPDATE);
            positionTimer.start();
        }

        if (subtitleEnabled && subtitleManager != null) {
            VideoUtils.logInfo("[WindowPlayer][prepareFFMpegPlayer] SUBTITLEPATH = " + subtitlePath);
            if (subtitleTimer == null) {
                subtitleTimer = new PlayingHandlerThread(messageHandler, 500, MSG_DISPLAY_SUBTITLE);
                subtitleTimer.start();
            }
        }
    }

    /**
     * Saves the position, stops the timers, releases whichever player exists and clears the video
     * view. It then opens the next screen according to exitAction.
     */
    private void finishPlayer() {
        VideoUtils.logInfo("[WindowPlayer][finishPlayer]");
        MediaDatabase database = MediaDatabase.getInstance();
        if (mediaFile != null) {
            int posPlayed = 0;
            // For example, stopping at 125000 ms stores 125000, while finishing playback stores 0
            // so the next open starts at the beginning. Position 0 without completion writes
            // nothing.
            if (completionCode == -1) {
                if (mediaPlayer != null) posPlayed = mediaPlayer.getCurrentPosition();
                else if (ffmpegPlayer != null) posPlayed = ffmpegPlayer.getCurrentPosition();
            }
            if (posPlayed > 0 || completionCode == 0) {
                VideoUtils.logInfo("[WindowPlayer][finishPlayer] ADDMEDIAFILE played_position = " + posPlayed);
                mediaFile.setPlayedPosition(posPlayed);
                database.addMediaFile(mediaFile);
            }
        }

        // Both timers are stopped and set to null before the player is released.
        if (positionTimer != null) {
            positionTimer.stopTimer();
            positionTimer = null;
        }
        if (subtitleTimer != null) {
            subtitleTimer.stopTimer();
            subtitleTimer = null;
        }

        if (mediaPlayer != null) {
            // The last position is read before release and passed along by the exitAction 2
            // intents.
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
            surfaceContainer.removeAllViews();
        }

        if (exitAction == 0)
            return;
        else if (exitAction == 1) {
            boolean streamFile = false;
            // Any path starting with one of AppConstants.streamProtocols counts as a stream.
            for (int i = 0; i < AppConstants.streamProtocols.length; i++) {
                if (videoPath.startsWith(AppConstants.streamProtocols[i])) {
                    streamFile = true;
                    break;
                }
            }

            // Streams and content-Uri videos have no folder to return to. Local files open
            // FolderActivity at their parent folder with KEYS_INTENT_FROM 702.
            if (streamFile == true || usbContents == true) return;
            else {
                Intent intent = new Intent(this, FolderActivity.class);
                intent.putExtra("KEYS_INTENT_FROM", 702);
                intent.putExtra("KEYS_INTENT_FOLDER_PATH", PathUtils.getParentPath(videoPath));
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (exitAction == 2) {
            boolean streamFile = false;
            for (int i = 0; i < AppConstants.streamProtocols.length; i++) {
                if (videoPath.startsWith(AppConstants.streamProtocols[i])) {
                    streamFile = true;
                    break;
                }
            }
            // Streams and content-Uri videos go straight to PlayerActivity with the state as
            // extras. Local files open FolderActivity with the state in a nested bundle and
            // KEYS_INTENT_FROM 701.
            if (streamFile == true || usbContents == true) {
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("KEYS_INTENT_VIDEO_PATH", videoPath);
                intent.putExtra("KEYS_INTENT_PLAYED_POSITION", playedPosition);
                intent.putExtra("KEYS_INTENT_IS_USB_CONTENTS", usbContents);
                intent.putExtra("KEYS_INTENT_URI_CONTENTS", contentUri);
                intent.putExtra("KEYS_INTENT_AUDIO_STREAM_INDEX", audioStreamIndex);
                intent.putExtra("KEYS_INTENT_MIRROR_MODE", mirrorMode);
                intent.putExtra("KEYS_INTENT_PLAYBACK_SPEED", playbackSpeed);
                intent.putExtra("KEYS_INTENT_SUBTITLE_PATH", subtitlePath);
                intent.putExtra("KEYS_INTENT_SUBTITLE_SYNC", subtitleSync);
                intent.putExtra("KEYS_INTENT_PARCELABLE", languageList);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, FolderActivity.class);
                Bundle subData = new Bundle();
                subData.putString("KEYS_INTENT_VIDEO_PATH", videoPath);
                subData.putInt("KEYS_INTENT_PLAYED_POSITION", playedPosition);
                subData.putInt("KEYS_INTENT_AUDIO_STREAM_INDEX", audioStreamIndex);
                subData.putFloat("KEYS_INTENT_PLAYBACK_SPEED", playbackSpeed);
                subData.putString("KEYS_INTENT_SUBTITLE_PATH", subtitlePath);
                subData.putFloat("KEYS_INTENT_SUBTITLE_SYNC", subtitleSync);
                subData.putParcelableArrayList("KEYS_INTENT_PARCELABLE", languageList);
                subData.putBoolean("KEYS_INTENT_MIRROR_MODE", mirrorMode);
                subData.putBoolean("KEYS_INTENT_FFMPEG_PLAYER", useFFmpeg);
                intent.putExtra("KEYS_INTENT_BUNDLE", subData);
                intent.putExtra("KEYS_INTENT_FROM", 701);
                intent.putExtra("KEYS_INTENT_FOLDER_PATH", PathUtils.getParentPath(videoPath));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * The position argument reaches only FFmpeg's pause, and every caller here passes 0.
     */
    private void pausePlayback(int position) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                wasPlaying = true;
                mediaPlayer.pause();
            } else
                wasPlaying = false;
        } else if (ffmpegPlayer != null) {
            if (ffmpegPlayer.isPlaying()) {
                wasPlaying = true;
                ffmpegPlayer.pause(position);
            } else
                wasPlaying = false;
        }

        // The timers are paused even when no player exists.
        if (positionTimer != null) positionTimer.pauseTimer();
        if (subtitleTimer != null) subtitleTimer.pauseTimer();
    }

    /**
     * Does nothing to the players until duration is positive, which happens only after onPrepared.
     */
    private void resumePlayback() {
        if (mediaPlayer != null) {
            if (duration > 0) {
                if (wasPlaying) mediaPlayer.start();
            }
        } else if (ffmpegPlayer != null) {
            if (duration > 0) {
                if (wasPlaying) {
                    // While FFmpeg is not ready, this retries through MSG_RESUME every 100 ms.
                    if (ffmpegPlayer.isReady())
                        ffmpegPlayer.play();
                    else
                        messageHandler.sendEmptyMessageDelayed(MSG_RESUME, 100);
                }
            }
        }

        // The timers resume even when playback was not restarted.
        if (positionTimer != null) positionTimer.resumeTimer();
        if (subtitleTimer != null) subtitleTimer.resumeTimer();
    }

    /**
     * The layout is made visible and emptied before the null check. One SubtitleTextView is then
     * added per languageList entry, so child index i matches languageList index i.
     */
    private void createSubtitleViews() {
        subtitleLayout.setVisibility(View.VISIBLE);
        subtitleLayout.removeAllViews();

        if (subtitleManager == null)
            return;

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int trackCount = languageList.size();

        for (int i = 0; i < trackCount; i++) {
            SubtitleTextView subtitleView = (SubtitleTextView) inflater.inflate(R.layout.view_subtitle, null);
            subtitleLayout.addView(subtitleView, i);
        }
        messageHandler.sendEmptyMessage(MSG_CHANGE_SUBTITLE);
    }

    /**
     * Runs the same steps as createSubtitleViews. It is used during embedded-subtitle setup,
     * before the inner loader starts.
     */
    private void recreateSubtitleViews() {
        subtitleLayout.setVisibility(View.VISIBLE);
        subtitleLayout.removeAllViews();

        if (subtitleManager == null)
            return;

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int trackCount = languageList.size();

        for (int i = 0; i < trackCount; i++) {
            SubtitleTextView subtitleView = (SubtitleTextView) inflater.inflate(R.layout.view_subtitle, null);
            subtitleLayout.addView(subtitleView, i);
        }
        messageHandler.sendEmptyMessage(MSG_CHANGE_SUBTITLE);
    }

    private static final int MSG_DISPLAY_SUBTITLE = 304;
    private static final int MSG_POSITION_UPDATE = 307;
    private static final int MSG_HIDE_MINICONTROLLER = 306;
    private static final int MSG_FINISH_MAIN = 302;
    private static final int MSG_CHANGE_SUBTITLE = 305;
    private static final int MSG_CREATE_PLAYER = 301;
    private static final int MSG_RESUME = 300;

    /**
     * Runs on the main thread, since PlayerHandler is created in onCreate without an explicit
     * looper.
     */
    private void dispatchMessage(final Message msg) {
        if (msg.what == MSG_FINISH_MAIN) {
            // Only stops the service; all cleanup happens in onDestroy.
            stopPlayer(WindowPlayer.this);
        } else if (msg.what == MSG_HIDE_MINICONTROLLER) {
            topButtonsLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            durationLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            topButtonsLayout.setVisibility(View.GONE);
            durationLayout.setVisibility(View.GONE);
        } else if (msg.what == MSG_CREATE_PLAYER) {
            if (useFFmpeg) {
                prepareFFMpegPlayer();
            } else
                prepareMediaPlayer();
        } else if (msg.what == MSG_RESUME) {
            resumePlayback();
        } else if (msg.what == MSG_POSITION_UPDATE) {
            int position = -1;
            if (mediaPlayer != null) {
                position = mediaPlayer.getCurrentPosition();
            } else if (ffmpegPlayer != null) {
                position = ffmpegPlayer.getCurrentPosition();
                // On every 61st tick the counter resets and ffmpegPosition becomes 0, which copies
                // the player's real position into the estimate again.
                tickCount++;
                if (tickCount > 60) {
                    tickCount = 0;
                    ffmpegPosition = 0;
                }
                if (ffmpegPosition <= 0)
                    ffmpegPosition = position;
            }

            // Progress is set only while the position is below duration.
            if (position < duration)
                seekBar.setProgress(position);
            // The estimate grows by playbackSpeed * 1000 per 1000 ms tick, so 1.5 adds 1500. For
            // example, with duration 60000, an estimate above 61000 ends playback with
            // completionCode 0 and exitAction 1.
            if (ffmpegPlayer != null && ffmpegPosition > 0) {
                ffmpegPosition += (int) (playbackSpeed * 1000);
                if (ffmpegPosition > duration + 1000) {
                    completionCode = 0;
                    exitAction = 1;
                    messageHandler.sendEmptyMessage(MSG_FINISH_MAIN);
                }
            }
        } else if (msg.what == MSG_CHANGE_SUBTITLE) {
            // Text size is the preference size times scale, truncated to an int. For example, 20
            // sp at scale 0.5 gives 10 sp, and at scale 0.48 gives 9.
            if (subtitleManager != null && languageList != null) {
                int trackCount = languageList.size();
                for (int i = 0; i < trackCount; i++) {
                    SubtitleTextView subtitleTextView =
                            (SubtitleTextView) subtitleLayout.getChildAt(i);
                    if (subtitleTextView != null) {
                        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                (int) ((float) SettingsPrefs.getSubtitleTextSize(this) * scale));
                        subtitleTextView.setTextColor(SettingsPrefs.getSubtitleTextColor(this));
                        subtitleTextView.setBorderWidth(SettingsPrefs.getSubtitleBorderWidth(this));
                        subtitleTextView.setBorderColor(SettingsPrefs.getSubtitleBorderColor(this));
                        subtitleTextView.setMirror(mirrorMode);
                    }
                }
            }
        } else if (msg.what == MSG_DISPLAY_SUBTITLE) {
            int position = -1;
            if (mediaPlayer != null) {
                position = mediaPlayer.getCurrentPosition();
            } else if (ffmpegPlayer != null) {
                position = ffmpegPlayer.getCurrentPosition();
            }
            // Ticks during a seek-bar drag return before anything is shown.
            if (seeking)
                return;
            if (subtitleManager != null) {
                // The lookup time is shifted by subtitleSync; a negative sync looks up earlier
                // cues.
                ArrayList<SubtitleItemData> subDatas = subtitleManager.getSubtitles(position + (int) (subtitleSync * 1000));
                if (subDatas != null && subDatas.size() > 0) {
                    int count = languageList.size();
                    for (int i = 0; i < count; i++) {
                        // subDatas index i is used with languageList index i. Each enabled track
                        // shows its child view and disabled ones are hidden.
                        if (languageList.get(i).getEnabled() == 1) {
                            SubtitleTextView subtitleTextView = ((SubtitleTextView) subtitleLayout.getChildAt(i));
                            subtitleTextView.setVisibility(View.VISIBLE);
                            String text = subDatas.get(i).getText();
                            // Any cue text containing &nbsp; is replaced entirely by an empty
                            // string.
                            if (text != null && text.contains("&nbsp;"))
                                text = "";
                            subtitleTextView.setText(Html.fromHtml(text));
                        } else {
                            ((SubtitleTextView) subtitleLayout.getChildAt(i)).setVisibility(View.GONE);
                        }
                    }
                } else {
                    // With no cues, clears the text of as many children as the parser reports
                    // tracks.
                    int count = subtitleManager.getTrackCount();
                    for (int i = 0; i < count; i++) {
                        ((SubtitleTextView) subtitleLayout.getChildAt(i)).setText("");
                    }
                }
            }
        }
    }

    /**
     * Holds the service only weakly, so delayed messages still queued do not keep it alive.
     * Messages arriving after it is collected are dropped.
     */
    public static class PlayerHandler extends Handler {

        private final WeakReference<WindowPlayer> playerRef;

        public PlayerHandler(WindowPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(final Message msg) {
            WindowPlayer player = playerRef.get();
            if (player != null)
                player.dispatchMessage(msg);
        }
    }

}
