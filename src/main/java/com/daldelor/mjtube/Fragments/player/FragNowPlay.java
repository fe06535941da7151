/*
 * Runs the player screen on top of the activity's shared ExoPlayer. It turns a track into a stream
 * URL, using a matching downloaded file when one exists and otherwise a format extracted from the
 * video page. It prepares that URL as a cached progressive source or an uncached HLS source, and a
 * 100 ms handler loop keeps the seek bar, time labels and buffer percentage current. Much of the
 * state sits in static fields (views, the queue in mMovieList and mCurrentSongIndex, and the
 * urlList and titleList filled by getQuality), so the static entry points and the nested
 * notification service can reach it. onAttach must set mActivity and onCreateView must bind the
 * views before those static methods run. Touch gestures on the player area change brightness,
 * volume and seek position, and a foreground service mirrors play, pause, next, previous and stop
 * in a notification.
 */
package com.daldelor.mjtube.Fragments.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.PlayerController.AppPreferences;
import com.daldelor.mjtube.PlayerController.Constants;
import com.daldelor.mjtube.PlayerController.animation.AnimationUtils;
import com.daldelor.mjtube.PlayerController.gestures.GestureListener;
import com.daldelor.mjtube.PlayerController.utils.AudioReactor;
import com.daldelor.mjtube.PlayerController.utils.HelperUtils;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AppController;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Movie;
import com.daldelor.mjtube.Utils.Utilities;
import com.daldelor.mjtube.database.DbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragNowPlay extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Host activity, set in onAttach and read by every static method and by the notification
     * service for the player, preferences, dialog and shared track fields (title, image, type,
     * video id); it must be set before any of them run.
     */
    @SuppressLint("StaticFieldLeak")
    private static MainActivity mActivity;
    /**
     * Rebuilt by each showNotification call; it opens the main activity on its player screen.
     */
    private static Intent notificationIntent;
    /**
     * Runs mUpdateTimeTask; removeCallbacks in onDestroy, onStopTrackingTouch and the gesture seek
     * is what stops that self-reposting loop.
     */
    private static Handler mHandler = new Handler();
    private static Utilities mUtils;
    private static TextView mCurrentDuration;
    private static TextView mTotalDuration;
    /**
     * Public so the notification service and other callers can switch its icon between play and
     * pause.
     */
    public static ImageView mPlay;
    private ImageView mRepeat;
    private static LinearLayout mBottomLay;
    /**
     * Holds the most recent extraction started by getVideoSizeN, so that cancelling the progress
     * dialog cancels that extraction and not an older one.
     */
    private static YouTubeExtractor mNYouTubeUriExtractor;
    private static RelativeLayout mTopLay;
    private static TextView mTitleSong;
    private static @SuppressLint("StaticFieldLeak") PlayerView mVideoview;
    /**
     * Loading spinner shown in place of the play button while a source prepares; it is separate
     * from the activity's progress dialog used during extraction.
     */
    public static @SuppressLint("StaticFieldLeak") RelativeLayout mPdialog;
    /**
     * True while the top and bottom control bars are shown; controlDisplay, onTap and the delayed
     * task in setControllerVisibility flip it.
     */
    public static boolean mSurfaceView = false;
    private static SeekBar mSongProgressBar;
    private static ImageView mImage;
    /**
     * True from upateData or onResume until onPause; it gates the spinner in playVideo and the
     * progress dialog in getVideoSizeN, so work done while the screen is hidden shows neither.
     */
    public static boolean isVisible = false;
    private SurfaceHolder vidHolder;
    private static TextView mPercent;
    private static @SuppressLint("StaticFieldLeak") TextView mPercentTv;
    private static View rootView;
    /**
     * Play queue of Movie entries, loaded from the database by getPlayingData and extended page by
     * page by getDetail; queue navigation indexes it with mCurrentSongIndex.
     */
    private static List<Movie> mMovieList = new ArrayList<>();
    /**
     * Position of the current track in mMovieList; next, previous and track completion wrap it
     * around at both ends.
     */
    public static int mCurrentSongIndex = 0;
    /**
     * Page token and URL template of the listing feed that getVideos pages through; an empty value
     * of either stops further paging.
     */
    private static String mNextToken, mYoutubeUrl;
    private static ImageView mDownload, mQuality;
    private ImageView mNext, mPrevious;
    private static ImageView mNextSong;
    private ImageView mPrevSong;
    public static Handler controlHandler = new Handler();
    /**
     * Set by each control tap and by releasing the track bar, so the next controlDisplay call only
     * clears it and leaves the control bars as they are.
     */
    private static boolean isButtonClick = false;
    /**
     * Parallel to titleList: the stream URL at index i is the one labelled by titleList at index
     * i. getQuality clears both and refills them asynchronously.
     */
    public static ArrayList<String> urlList = new ArrayList<>();
    public static ArrayList<String> titleList = new ArrayList<>();
    public static final int DEFAULT_CONTROLS_DURATION = 300;
    /**
     * Channel id used both to create the notification channel and to build notifications on API 26
     * and later.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "4566";
    private SeekBar mVolumeSeekbar = null;
    private AudioManager mAudioManager = null;
    private DbHelper mDbHelper;
    /**
     * Milliseconds moved by the forward and backward buttons, 15000 ms being 15 seconds each way.
     */
    private int seekForwardTime = 15000;
    private int seekBackwardTime = 15000;
    /**
     * Last "message" extra received by mMessageReceiver.
     */
    private String mMessage = "";
    /**
     * Becomes true once a "Start" play event has been received.
     */
    private boolean clickable = false;
    /**
     * Stream URL of the current remote track, read by the download dialog and by the HLS checks in
     * onResume and onErrorRetry; it is left empty while a downloaded file plays.
     */
    public static String mUrl = "";
    private TapTargetSequence sequence;
    /**
     * Set by the first non-HLS onErrorRetry that tries another format; from then on onErrorRetry
     * only shows a toast.
     */
    public static boolean isRetry = false;

    /**
     * Older attach callback; it casts the host to MainActivity, so attaching to any other activity
     * throws a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    /**
     * Attach callback for a Context; the cast to MainActivity is done only when the context is an
     * Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimpleExoPlayer mMusicPlayer = mActivity.mMusicPlayer;
    }


    /**
     * Requests the next page of the listing feed, collects its video ids and hands them to
     * getDetail, which appends the details to the queue. The token goes into the template's
     * "pageToken=%@" or "Token=%@" placeholder, or is appended when neither is present; for
     * example "...&pageToken=%@" with token "ABC" becomes "...&pageToken=ABC".
     */
    private static void getVideos() {
        String nextUrl = mYoutubeUrl;
        Locale.getDefault().getCountry();
        if (nextUrl.contains("pageToken=%@")) {
            nextUrl = nextUrl.replace("pageToken=%@", "pageToken=" + mNextToken);
        } else if (nextUrl.contains("Token=%@")) {
            nextUrl = nextUrl.replace("Token=%@", "Token=" + mNextToken);
        } else {
            nextUrl = nextUrl + mNextToken;
        }
        StringRequest strReq =
                new StringRequest(Request.Method.GET,
                        nextUrl, new Response.Listener<String>() {
                    @Override public void onResponse(String response) {
                        ArrayList<String> videoIds = new ArrayList<>();
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray feedArray = obj.getJSONArray("items");
                            if (feedArray.length() <= 0) {
                                mNextToken = "";
                            }
                            // A missing nextPageToken leaves the token empty, which stops
                            // playNextSong and onSongComplete from asking for further pages.
                            if (obj.has("nextPageToken")) {
                                mNextToken = obj.getString("nextPageToken");
                            } else {
                                mNextToken = "";
                            }
                            for (
                                    int i = 0;
                                    i < feedArray.length(); i++)
                            {
                                // Each item's snippet.resourceId carries the video id; items
                                // without one are skipped, while a missing snippet or resourceId
                                // throws and abandons the whole page through the catch below.
                                JSONObject snippet = feedArray.getJSONObject(i).getJSONObject("snippet")
                                        .getJSONObject("resourceId");
                                if (snippet.has("videoId")) {
                                    String videoid =
                                            snippet.getString("videoId");
                                    videoIds.add(videoid);
                                }
                            }
                            // The list's toString gives a bracketed, comma-separated form such as
                            // "[a, b]", which getDetail strips back to "a, b".
                            getDetail(videoIds.toString());
                        } catch (Exception e) {e.printStackTrace();}
                    }
                },
                        new Response.ErrorListener() {
                            @Override public void onErrorResponse(VolleyError error) {
                                VolleyLog.d(ContentValues.TAG,
                                        "Error: " + error.getMessage());
                                error.printStackTrace();
                            }
                        });
        // Caching is off so each page is fetched fresh, and the retry policy is shared with the
        // activity's other requests.
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        // Queued in the app-wide Volley queue under the "string_req" tag; Volley delivers the
        // listener callbacks on the main thread, where the views and queue are touched.
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Fetches details for a comma-separated list of video ids in one request and appends a Movie
     * per returned item to mMovieList, in the order the response lists them.
     */
    private static void getDetail(
            String videoId) {
        videoId =
                videoId.replace("[", "").replace("]", "");
        // the ids arrive as a list string, e.g. "[id1, id2]"
        videoId = Config.searchDetail.replace("id=%@", "id=" + Uri.encode(videoId));
        StringRequest strReq = new StringRequest(Request.Method.GET, videoId, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray feedArray = obj.getJSONArray("items");
                    for (int i = 0; i < feedArray.length(); i++) {
                        JSONObject music = feedArray.getJSONObject(i);
                        String veid = music.getString("id");
                        String videotime = music.getJSONObject("contentDetails").getString("duration");
                        JSONObject dateobj = music.getJSONObject("snippet");
                        String datetime = dateobj.getString("publishedAt");
                        String title = dateobj.getString("title");
                        JSONObject thumbnail = dateobj.getJSONObject("thumbnails");
                        String imgurl;
                        // Thumbnail preference runs standard, then high, then medium, then
                        // default; a response without even default throws and ends the loop
                        // through the catch.
                        if (thumbnail.has("standard")) {
                            imgurl = thumbnail.getJSONObject("standard").getString("url");
                        } else if (thumbnail.has("high")) {
                            imgurl = thumbnail.getJSONObject("high").getString("url");
                        } else if (thumbnail.has("medium")) {
                            imgurl = thumbnail.getJSONObject("medium").getString("url");
                        } else {
                            imgurl = thumbnail.getJSONObject("default").getString("url");
                        }
                        String Channelname = dateobj.getString("channelTitle");
                        JSONObject statistics = music.getJSONObject("statistics");
                        // View and like counts fall back to "0" when the statistics block omits
                        // them.
                        String viewCount = "0";
                        String likeCount = "0";
                        if (statistics.has("viewCount")) {
                            viewCount = statistics.getString("viewCount");
                        }
                        if (statistics.has("likeCount")) {
                            likeCount = statistics.getString("likeCount");
                        }
                        Movie movieList =
                                new Movie(veid, title, Channelname, viewCount, likeCount, "", imgurl, datetime, veid, veid,
                                        "0");
                        // New entries go after the existing ones, so the current index still
                        // points at the track being played.
                        mMovieList.add(movieList);
                    }
                } catch (Exception e) {e.printStackTrace();}
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                VolleyLog.d(ContentValues.TAG,
                        "Error: " + error.getMessage());
                error.printStackTrace();
            }
        });
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Moves playback 15 s ahead, clamped to the track length; at 170000 ms in a 180000 ms track,
     * 185000 would pass the end, so it seeks to 180000 instead.
     */
    private void forwardMusic() {
        int currentPosition = (int) mActivity.mMusicPlayer.getCurrentPosition(); // check if seekForward time is lesser than song duration
        if (currentPosition + seekForwardTime <= mActivity.mMusicPlayer.getDuration()) {
            mActivity.mMusicPlayer.seekTo(currentPosition + seekForwardTime);
        } else { // forward to end position
            mActivity.mMusicPlayer.seekTo(mActivity.mMusicPlayer.getDuration());
        }
        // Schedules a refresh of the time labels and seek bar after the jump.
        updateProgressBar();
    }

    /**
     * Moves playback 15 s back, clamped at the start; at 9000 ms, 9000 - 15000 is negative, so it
     * seeks to 0.
     */
    private void backwardMusic() {
        int currentPosition = (int) mActivity.mMusicPlayer.getCurrentPosition(); // check if seekBackward time is greater than 0 sec
        if (currentPosition - seekBackwardTime >= 0) {
            mActivity.mMusicPlayer.seekTo(currentPosition - seekBackwardTime);
        } else { // backward to starting position
            mActivity.mMusicPlayer.seekTo(0);
        }
        updateProgressBar();
    }

    /**
     * Toggles play and pause on the shared player, swaps the button icon to match, and restarts
     * the notification service so its play icon is rebuilt from the new state.
     */
    private void playMusic() {
        updateProgressBar();
        if (mActivity.mMusicPlayer.getPlayWhenReady()) {
            if (mActivity.mMusicPlayer != null) {
                mActivity.mMusicPlayer.setPlayWhenReady(false);
                mPlay.setImageResource(R.mipmap.play);
                startService();
            }
        } else {
            if (mActivity.mMusicPlayer != null) {
                mActivity.mMusicPlayer.setPlayWhenReady(true);
                mPlay.setImageResource(R.mipmap.pause);
                startService();
            }
        }
    }

    /**
     * Inflates the screen and binds its views into fields, many of them static and so replaced on
     * each new view. When arguments are present it reloads the queue and starts the requested
     * track, shows the tap tour once, and wires the gesture controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frag_now_play, container, false);
        // Preferences store used to save and restore the brightness chosen by the gesture.
        appPreferences = new AppPreferences(mActivity, Constants.BASE_PREF);

        // Hardware volume keys change the music stream while this activity is in front.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mUtils = new Utilities();
        mDbHelper = DbHelper.getHelper(mActivity);
        mVideoview = rootView.findViewById(R.id.VideoView);
        mImage = rootView.findViewById(R.id.song_image);
        mPdialog = rootView.findViewById(R.id.progressbar);
        mTopLay = rootView.findViewById(R.id.toplay);
        mPlayNow = rootView.findViewById(R.id.playnow);
        mBottomLay = rootView.findViewById(R.id.bottomlay);
        mSongProgressBar = rootView.findViewById(R.id.song_seek);
        mPlay = rootView.findViewById(R.id.play);
        mPrevious = rootView.findViewById(R.id.previous);
        mNext = rootView.findViewById(R.id.next);
        mNextSong = rootView.findViewById(R.id.nextSong);
        mQuality = rootView.findViewById(R.id.quality);
        mDownload = rootView.findViewById(R.id.download);
        mRepeat = rootView.findViewById(R.id.repeat);
        mPrevSong = rootView.findViewById(R.id.prevsong);
        mVolumeSeekbar = rootView.findViewById(R.id.volumeseek);
        mCurrentDuration = rootView.findViewById(R.id.start_time);
        mTotalDuration = rootView.findViewById(R.id.total_time);
        mPercentTv = rootView.findViewById(R.id.percent_tv);
        mTitleSong = rootView.findViewById(R.id.song_title);
        mPercent = rootView.findViewById(R.id.percent);

        brightnessRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.brightnessRelativeLayout);
        brightnessImageView = (ImageView) rootView.findViewById(R.id.brightnessImageView);
        brightnessProgressBar = (ProgressBar) rootView.findViewById(R.id.brightnessProgressBar);
        volumeRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.volumeRelativeLayout);
        volumeProgressBar = (ProgressBar) rootView.findViewById(R.id.volumeProgressBar);
        volumeImageView = (ImageView) rootView.findViewById(R.id.volumeImageView);

        seekStatusText = (TextView) rootView.findViewById(R.id.seek_ststus);

        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // The volume bar runs from 0 to the stream's maximum index, so its progress is used as a
        // stream volume directly in onProgressChanged.
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // Getting Maximum Volume
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // Getting Current Volume
        mVolumeSeekbar.setMax(maxVolume);
        mVolumeSeekbar.setProgress(currentVolume);
        mSongProgressBar.setOnSeekBarChangeListener(this);

        // Keeps the title of a track that is already playing when the screen is recreated.
        if (!mActivity.mSongTitle.equalsIgnoreCase("")) {
            mTitleSong.setText(mActivity.mSongTitle);
        }

        mPlay.setOnClickListener(this);
        mPrevious.setOnClickListener(this);
        mPrevSong.setOnClickListener(this);
        mNextSong.setOnClickListener(this);
        mRepeat.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mQuality.setOnClickListener(this);
        mDownload.setOnClickListener(this);
        mPercent.setVisibility(View.GONE);
        mVolumeSeekbar.setOnSeekBarChangeListener(this);

        // Arguments mean a new play request: mUrl is cleared, the queue is reloaded from the
        // database so the bundle's position indexes it, and upateData then starts playback.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.size() > 0) {
            mUrl = "";
            getPlayingData();
            upateData(bundle);
        }

        // show the help overlay only on the first launch
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        // The flag is saved before helpTapMenu runs, so the tour is not shown again even if the
        // user leaves partway through.
        boolean mTapMenu = mPrefs.getBoolean("Tap_menu",
                false);
        if (!mTapMenu) {
            SharedPreferences.Editor mEditor = mPrefs.edit();
            mEditor.putBoolean("Tap_menu",
                    true);
            mEditor.apply();
            helpTapMenu();
        }

        // Must run before the layout listener below, because the swipe seek needs the width it
        // records.
        setUpGestureControls();

        // Creates the AudioReactor and max volume that setInitialGestureValues reads when the
        // layout listener fires.
        initExoPlayer();

        // Runs on each size change of the player area, including rotation, so the gesture scale
        // follows the current size.
        mPlayNow.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
            {
                // The full gesture range is 75% of the shorter side; a 1080 by 608 area gives 608
                // * 0.75 = 456 px, so a 456 px drag sweeps the whole brightness or volume range.
                int shortestSide = (int) (Math.min(right - left, bottom - top) * MAX_GESTURE_LENGTH);
                gestureMaxLength = shortestSide;
                brightnessProgressBar.setMax(shortestSide);
                volumeProgressBar.setMax(gestureMaxLength);
                // Re-seeds both bars at the new scale from the current volume and the saved
                // brightness.
                setInitialGestureValues();
            }
        });

        return rootView;
    }

    /**
     * Builds a three-step tap-target tour over the download button, the quality button and the
     * bottom controls. The first two steps are not cancelable, so the user taps through them; the
     * last one can be dismissed.
     */
    private void helpTapMenu() {
        SpannableString downloadText = new SpannableString("Here you can download the music/video which is being played.");
        downloadText.setSpan(new StyleSpan(Typeface.ITALIC), downloadText.length() - 9, downloadText.length(), 0);
        SpannableString qualityText = new SpannableString("Here you can change the quality of music/video which is being played.");
        qualityText.setSpan(new StyleSpan(Typeface.ITALIC), qualityText.length() - 9, qualityText.length(), 0);
        SpannableString controllerText = new SpannableString("Here you can control the music/video which is being played. Eg. forward, backward, repeat, volume etc.");
        controllerText.setSpan(new StyleSpan(Typeface.ITALIC), controllerText.length() - 9, controllerText.length(), 0);
        sequence = new TapTargetSequence(mActivity)
                .targets(
                        TapTarget.forView(mDownload, "Download From Here",
                                "Here you can download the music/video which is being played.")
                                .id(1)
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.colorAccent)
                                .targetCircleColor(android.R.color.white)
                                .transparentTarget(true)
                                .cancelable(false)
                                .textColor(android.R.color.white),
                        TapTarget.forView(mQuality, "Change Quality",
                                "Here you can change the quality of music/video which is being played.")
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.colorAccent)
                                .targetCircleColor(android.R.color.white)
                                .transparentTarget(true)
                                .cancelable(false)
                                .textColor(android.R.color.white)
                                .id(2),
                        TapTarget.forView(mBottomLay, "Player Controller",
                                "Here you can control the music/video which is being played. Eg. forward, backward, repeat, volume etc.")
                                .dimColor(android.R.color.black)
                                .outerCircleColor(R.color.colorAccent)
                                .targetCircleColor(android.R.color.white)
                                .transparentTarget(true)
                                .cancelable(true)
                                .textColor(android.R.color.white)
                                .id(3));
        sequence.start();
    }

    /**
     * Brings the play button and spinner into line with the player. When play is requested, a
     * playing player shows the pause icon and an idle one shows the spinner as buffering; when
     * paused, the play icon shows and the spinner is hidden unless the activity still reports
     * playing. It also schedules a progress refresh.
     */
    public static void checkPlaying() {
        updateProgressBar();
        if (mActivity.mMusicPlayer.getPlayWhenReady()) {
            if (mActivity.mMusicPlayer != null) {
                if (mActivity.isPlaying) {
                    mPlay.setImageResource(R.mipmap.pause);
                    mPdialog.setVisibility(View.GONE);
                    mPlay.setVisibility(View.VISIBLE);
                } else {
                    mPlay.setImageResource(R.mipmap.play);
                    mPdialog.setVisibility(View.VISIBLE);
                    mPlay.setVisibility(View.GONE);
                }
            }
        } else {
            if (mActivity.mMusicPlayer != null) {
                mPlay.setImageResource(R.mipmap.play);
                if (!mActivity.isPlaying) {
                    mPdialog.setVisibility(View.GONE);
                    mPlay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fallback used after extraction: with no matched URL it plays the first usable format in the
     * array's key order, otherwise it plays the matched one. For an audio-like type only formats
     * with height -1 qualify and, if none exist, nothing plays; for a video type the first format
     * qualifies whatever its height.
     */
    private static void checkUrl(SparseArray<YtFile> ytFiles, String downloadUrl, String imageURrl) {
        mActivity.mImage = imageURrl;
        // The artwork is loaded before playback for either kind of track.
        setImage(imageURrl, mImage, "music");
        if (TextUtils.isEmpty(downloadUrl) || downloadUrl.equalsIgnoreCase("")) {
            // no matching format was found, fall back to the first usable one
            for (
                    int i = 0;
                    i < ytFiles.size(); i++)
            {
                YtFile ytFile = ytFiles.get(ytFiles.keyAt(i));
                // "48 " keeps its trailing space so a type such as "480p" is not treated as audio.
                if (mActivity.mMusicType.contains("kbps") || mActivity.mMusicType.contains("AUDIO") || mActivity.mMusicType.contains("music") ||
                        mActivity.mMusicType.contains("256") || mActivity.mMusicType.contains("128") || mActivity.mMusicType.contains("48 ") ||
                        mActivity.mMusicType.contains("64") || mActivity.mMusicType.contains("160")) {
                    if (ytFile.getFormat().getHeight() == -1) {
                        // The type is rewritten to the format's own label, for example "128 kbps",
                        // so the quality dialogs and later matches see the resolved value.
                        mActivity.mMusicType = ytFile.getFormat().getAudioBitrate() + " kbps";
                        String dUrl = ytFile.getUrl();
                        mUrl = dUrl;
                        playVideo(dUrl, 0, true);
                        getQuality();
                        return;
                    }
                } else {
                    // The first video entry is taken whatever its height, and the type becomes its
                    // height followed by "p".
                    mActivity.mMusicType = ytFile.getFormat().getHeight() + "p";
                    String dUrl = ytFile.getUrl();
                    mUrl = dUrl;
                    playVideo(dUrl, 0, true);
                    getQuality();
                    return;
                }
            }
        } else {
            mUrl = downloadUrl;
            playVideo(downloadUrl, 0, true);
            getQuality();
        }
    }

    /**
     * Public toggle for the top and bottom control bars. A tap that closely follows a control
     * button press only clears isButtonClick. Showing brings back the tab and ad bars in portrait;
     * hiding goes immersive in landscape and clears pending controlHandler messages, which is
     * where setControllerVisibility posts its auto-hide.
     */
    public static void controlDisplay() {
        if (!isButtonClick) {
            if (!mSurfaceView) {
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mActivity.mTabLay.setVisibility(View.VISIBLE);
                    if (mActivity.isAdLoaded) {
                        mActivity.mAdLay.setVisibility(View.VISIBLE);
                    }
                }
                mTopLay.setVisibility(View.VISIBLE);
                mBottomLay.setVisibility(View.VISIBLE);
                // showStatusBar is followed at once by hideStatusBar, so the status bar ends up
                // hidden while the bars are shown.
                mActivity.showStatusBar();
                mSurfaceView = true;
                mActivity.hideStatusBar();
            } else {
                int orientation = mActivity.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mActivity.mTabLay.setVisibility(View.GONE);
                    mActivity.mAdLay.setVisibility(View.GONE);
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mActivity.mTabLay.setVisibility(View.VISIBLE);
                    if (mActivity.isAdLoaded) {
                        mActivity.mAdLay.setVisibility(View.VISIBLE);
                    }
                }
                mTopLay.setVisibility(View.GONE);
                mBottomLay.setVisibility(View.GONE);
                mSurfaceView = false;
                controlHandler.removeMessages(0);
            }
        } else {
            isButtonClick = false;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    /**
     * Only the track bar seeks: on release its position is turned into milliseconds by
     * Utilities.progressToTimer and the player seeks there. isButtonClick is set so the same touch
     * does not also toggle the control bars.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.song_seek) {
            isButtonClick = true;
            // The refresh loop is removed first so it cannot move the bar back during the seek;
            // updateProgressBar restarts it afterwards.
            mHandler.removeCallbacks(mUpdateTimeTask);
            int totalDuration = (int) mActivity.mMusicPlayer.getDuration();
            int currentPosition = mUtils.progressToTimer(seekBar.getProgress(), totalDuration); // forward or backward to certain seconds
            mActivity.mMusicPlayer.seekTo(currentPosition); // update timer progress again
            updateProgressBar();
        }
    }

    /**
     * Self-reposting refresh run every 100 ms on mHandler. While play is requested it updates the
     * elapsed and remaining labels, the seek bar, its buffered part and the buffer percentage;
     * while paused it updates only the percentage. It reposts in both cases, so it runs until
     * removeCallbacks.
     */
    private static Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mActivity.mMusicPlayer.getPlayWhenReady()) {
                long totalDuration = mActivity.mMusicPlayer.getCurrentPosition();
                long duration = mActivity.mMusicPlayer.getDuration();
                // The local totalDuration holds the elapsed position; remaining is the length
                // minus that, so 200000 - 50000 = 150000 ms is shown as a countdown with a leading
                // "-".
                long remaining = mActivity.mMusicPlayer.getDuration() - totalDuration;
                String startDuration = mUtils.milliSecondsToTimer(totalDuration);
                mCurrentDuration.setText("" + startDuration);
                // An unknown length is C.TIME_UNSET, which is negative, so such a stream shows
                // "0:00" instead of a countdown.
                if (duration > 0) {
                    String endDuration = mUtils.milliSecondsToTimer(remaining);
                    mTotalDuration.setText("-" + endDuration);
                } else {
                    mTotalDuration.setText("0:00");
                }
                int progress = mUtils.getProgressPercentage(totalDuration, duration); // set current progress to song
                mSongProgressBar.setProgress(progress);
                // The buffered percentage already fits the bar's 0 to 100 scale set in playVideo.
                mSongProgressBar.setSecondaryProgress(mActivity.mMusicPlayer.getBufferedPercentage());
                int progress1 = getPercent();
                mPercentTv.setText(String.valueOf(progress1) + "%");
                mHandler.postDelayed(this, 100);
            } else {
                int progress1 = getPercent();
                mPercentTv.setText(String.valueOf(progress1) + "%");
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Posts mUpdateTimeTask to run 100 ms later; from then on the task reposts itself.
     */
    public static void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Only the volume bar reacts. Its progress becomes the music stream index with no flags, so no
     * system volume panel appears; setProgress calls from the volume keys and the volume gesture
     * also arrive here, which is how those paths change the real volume.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.volumeseek) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    /**
     * Leaving the screen cancels the auto-hide, marks the screen hidden, stops listening for play
     * events and hands screen brightness back to the system setting; playback itself is not paused
     * here.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The views are detached only when the fragment is being removed, not on an ordinary
        // pause.
        if (isRemoving() && rootView != null) {
            ((ViewGroup) rootView).removeAllViews();
        }
        controlHandler.removeMessages(0);
        isVisible = false;

        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver); // set screen brightness to system brightness
        int brightness = Settings.System.getInt(mActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1);
        WindowManager.LayoutParams windowLayoutParams = mActivity.getWindow().getAttributes();
        // The setting runs from 0 to 255 and the window field from 0 to 1; a missing setting (-1)
        // gives a negative value, which leaves the window to the system.
        windowLayoutParams.screenBrightness = brightness / 255f;
        mActivity.getWindow().setAttributes(windowLayoutParams);
    }

    /**
     * Stops the refresh loop and the pending auto-hide; the player belongs to the activity and
     * keeps its own state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateTimeTask);
        controlHandler.removeMessages(0);
    }

    /**
     * Reapplies the screen for whatever the shared player is already doing: icons, progress,
     * artwork or video surface, repeat mode, download visibility and saved brightness. It also
     * rebinds the play-event receiver and the volume-key handler.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.hideStatusBar();
        // The auto-hide is scheduled only when the player is ready, so controls stay visible while
        // a track loads.
        if (mActivity.mMusicPlayer.getPlaybackState() == Player.STATE_READY) {
            setControllerVisibility();
        }

        isVisible = true;
        mActivity.mFab.hide();
        mActivity.colorChange(4);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Paired with the unregister in onPause, so events arrive only while the screen is in
        // front.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver((mMessageReceiver), new IntentFilter(Config.PLAYEVENTNAME));

        setVolume();
        checkPlaying(); // set Progress bar values
        updateProgressBar();

        // An empty queue is reloaded from the database, so next and previous work after a return
        // to the screen.
        if (mMovieList != null && mMovieList.size() == 0) {
            getPlayingData();
        }

        // Audio-like types show the artwork in place of the video surface; other types attach the
        // player to the PlayerView.
        if (mActivity.mMusicType.equalsIgnoreCase("music") ||
                mActivity.mMusicType.contains("Audio") || mActivity.mMusicType.contains("256") ||
                mActivity.mMusicType.contains("128") || mActivity.mMusicType.contains("48 ") ||
                mActivity.mMusicType.contains("64") || mActivity.mMusicType.contains("160")) {

            mImage.setVisibility(View.VISIBLE);
            if (!mActivity.mImage.equalsIgnoreCase("")) {
                setImage(mActivity.mImage, mImage, "video");
                mVideoview.setVisibility(View.GONE);
            }

        } else {
            mImage.setVisibility(View.GONE);
            mVideoview.setPlayer(mActivity.mMusicPlayer);

        }
        // false applies the saved repeat setting without flipping it or showing a toast.
        checkRepeat(false);

        // Download is hidden for tv entries, and also for HLS URLs by the check below, which runs
        // last and so wins.
        if (!TextUtils.isEmpty(mActivity.mTv) &&
                mActivity.mTv.equalsIgnoreCase("true")) {
            mDownload.setVisibility(View.GONE);
        } else {
            mDownload.setVisibility(View.VISIBLE);
        }
        if (mUrl.contains(".m3u8")) {
            mDownload.setVisibility(View.GONE);
        }

        // -100 marks a brightness that was never set by the gesture
        if (appPreferences.getFloat(Constants.BRIGHTNESS_FLOAT_PREF) != -100.0F)
        {
            WindowManager.LayoutParams windowLayoutParams = mActivity.getWindow().getAttributes();
            windowLayoutParams.screenBrightness = appPreferences.getFloat(Constants.BRIGHTNESS_FLOAT_PREF);
            mActivity.getWindow().setAttributes(windowLayoutParams);
        }
    }

    /**
     * Reacts to play events from the local broadcast. A "Start" message hides the spinner for
     * audio-like types, including an empty type and "sd", syncs the icons, shows the remaining
     * time, restarts the refresh loop and marks the screen clickable.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            mMessage = intent.getStringExtra("message");
            if (mMessage.equalsIgnoreCase("Start")) {
                if (mActivity.mMusicType.equalsIgnoreCase("music") ||
                        mActivity.mMusicType.equalsIgnoreCase("") || mActivity.mMusicType.contains("Audio") || mActivity.mMusicType.contains("256") ||
                        mActivity.mMusicType.contains("128") || mActivity.mMusicType.contains("48 ") ||
                        mActivity.mMusicType.contains("64") || mActivity.mMusicType.contains("160") || mActivity.mMusicType.equalsIgnoreCase("sd")) {
                    if (mPdialog.isShown()) {
                        mPdialog.setVisibility(View.GONE);
                        mPlay.setVisibility(View.VISIBLE);
                    }
                }
                setVideoDisplay();
                checkPlaying();
                mActivity.mMusicPlayer.getDuration();
                // The countdown is shown straight away, for example 240000 - 0 ms at the start of
                // a four-minute track, instead of waiting for the first refresh.
                long remaining = mActivity.mMusicPlayer.getDuration() - mActivity.mMusicPlayer.getCurrentPosition();
                mTotalDuration.setText("-" + mUtils.milliSecondsToTimer(remaining)); // set Progress bar values
                updateProgressBar();
                FragNowPlay.this.clickable = true;
            }
            mMessage.equalsIgnoreCase("Stop");
        }
    };

    /**
     * Applies a play-request bundle: URL, artwork, title and type, plus an optional video id,
     * listing template with page token, queue position and tv flag. It saves the type, starts
     * playback, fetches the quality lists, then sets the title and artwork.
     */
    public void upateData(Bundle bundle) {
        if (bundle != null) {
            isVisible = true;
            String downloadUrl = bundle.getString("url");
            // Spaces in remote URLs are escaped, so " a b.mp4 " becomes "a%20b.mp4"; a bundle with
            // a "download" key is played as given and leaves mUrl unchanged.
            if (!bundle.containsKey("download") && downloadUrl != null) {
                downloadUrl = downloadUrl.trim().replaceAll(" ",
                        "%20");
                mUrl = downloadUrl;
            }
            mActivity.mImage = bundle.getString("image");
            mActivity.mSongTitle = bundle.getString("title");
            mActivity.mMusicType = bundle.getString("type");
            if (bundle.containsKey("videoId")) {
                mActivity.mVideoId = bundle.getString("videoId");
            }
            if (bundle.containsKey("youtubeUrl")) {
                // Token and template arrive together under "youtubeUrl"; without it the template
                // is emptied, which turns off paging.
                mNextToken = bundle.getString("token");
                mYoutubeUrl = bundle.getString("youtubeUrl");
            } else {
                mYoutubeUrl = "";
            }
            // Indexes mMovieList, which onCreateView reloads from the database just before this
            // call.
            if (bundle.containsKey("position")) {
                mCurrentSongIndex = bundle.getInt("position");
            }
            if (bundle.containsKey("tv")) {
                mActivity.mTv = bundle.getString("tv");
                // tv entries cannot be downloaded, so the button is hidden here and again in
                // onResume.
                mDownload.setVisibility(View.GONE);
            } else {
                mActivity.mTv = "";
                mDownload.setVisibility(View.VISIBLE);
            }

            // The requested type is saved under "type" in the activity's preferences.
            SharedPreferences.Editor mEditor = mActivity.mSharedPreferences.edit();
            mEditor.putString("type",
                    bundle.getString("type"));
            mEditor.apply();

            // getQuality runs in parallel with playback and refills urlList and titleList for the
            // same video id.
            playVideo(downloadUrl, 0, true);
            getQuality();
        }

        mTitleSong.setText(mActivity.mSongTitle);
        // The audio test here is narrower than in onResume: only "music", "Audio" or "256"; the
        // "instance" extra, when present, is passed to setImage as its last argument.
        if (mActivity.mMusicType.equalsIgnoreCase("music") ||
                mActivity.mMusicType.contains("Audio") || mActivity.mMusicType.contains("256")) {
            mImage.setVisibility(View.VISIBLE);
            if (!mActivity.mImage.equalsIgnoreCase("")) {
                if (bundle.containsKey("instance")) {
                    String mTitle1 = bundle.getString("instance");
                    setImage(mActivity.mImage, mImage, mTitle1);
                } else {
                    setImage(mActivity.mImage, mImage, "video");
                }
                mVideoview.setVisibility(View.GONE);
            }
        } else {
            mImage.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the queue from DbHelper.getPlayingData, reading the title, duration, url, image and
     * videoid columns of each row; an empty cursor leaves the queue empty, and the cursor is
     * closed afterwards.
     */
    private void getPlayingData() {
        if (mMovieList != null) {mMovieList.clear();}
        Cursor cursor = mDbHelper.getPlayingData();
        if (cursor.moveToFirst()) {
            do {
                String songName = cursor.getString(cursor.getColumnIndex("title"));
                String songDuration = cursor.getString(cursor.getColumnIndex("duration"));
                String songUrl = cursor.getString(cursor.getColumnIndex("url"));
                String songThumbnailUrl = cursor.getString(cursor.getColumnIndex("image"));
                String songId = cursor.getString(cursor.getColumnIndex("videoid"));
                // The video id is passed as both the first and the ninth argument, and the stored
                // URL as the tenth.
                Movie movie = new Movie(songId, songName, "", "", "", songDuration, songThumbnailUrl, "", songId, songUrl, "");
                mMovieList.add(movie);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Steps back one track, wrapping from the first to the last; with five entries at index 0 it
     * plays index 4. It resets the bar, stops the current playback, stores the entry's stream
     * under "videoId" and lets getVideoSizeN resolve and play it.
     */
    private static void playPreviousSong() {
        if (mMovieList != null && mMovieList.size() > 0) {
            mSongProgressBar.setSecondaryProgress(0);
            mSongProgressBar.setProgress(0);
            if (mActivity.mMusicPlayer.getPlayWhenReady()) {
                mActivity.mMusicPlayer.stop();
            }
            // The index changes only after getVideoSizeN has started, which reads mVideoId and not
            // the index.
            if (mCurrentSongIndex > 0) {
                Movie movie = mMovieList.get(mCurrentSongIndex - 1);
                mActivity.mSongTitle = movie.getTitle();
                mTitleSong.setText(mActivity.mSongTitle);
                getVideoSizeN(movie.getId(), movie.getImages(), movie.getTitle());
                SharedPreferences.Editor mEditor = mActivity.mSharedPreferences.edit();
                mEditor.putString("videoId", movie.getStream());
                mEditor.apply();
                mCurrentSongIndex = mCurrentSongIndex - 1;
            } else {
                Movie movie = mMovieList.get(mMovieList.size() - 1);
                mActivity.mSongTitle = movie.getTitle();
                mTitleSong.setText(mActivity.mSongTitle);
                getVideoSizeN(movie.getId(), movie.getImages(), movie.getTitle());
                SharedPreferences.Editor mEditor = mActivity.mSharedPreferences.edit();
                mEditor.putString("videoId", movie.getStream());
                mEditor.apply();
                mCurrentSongIndex = mMovieList.size() - 1;
            }
        }
    }

    /**
     * Steps forward one track, wrapping from the last to the first, with the same reset, stop and
     * store steps as playPreviousSong.
     */
    private static void playNextSong() {
        if (mMovieList != null && mMovieList.size() > 0) {
            mSongProgressBar.setSecondaryProgress(0);
            mSongProgressBar.setProgress(0);
            if (mActivity.mMusicPlayer.getPlayWhenReady()) {
                mActivity.mMusicPlayer.stop();
            }
            if (mCurrentSongIndex < (mMovieList.size() - 1)) {
                Movie movie = mMovieList.get(mCurrentSongIndex + 1);
                mActivity.mSongTitle = movie.getTitle();
                mTitleSong.setText(mActivity.mSongTitle);
                getVideoSizeN(movie.getId(), movie.getImages(), movie.getTitle());
                SharedPreferences.Editor mEditor = mActivity.mSharedPreferences.edit();
                mEditor.putString("videoId", movie.getStream());
                mEditor.apply();
                mCurrentSongIndex = mCurrentSongIndex + 1;
            } else {
                Movie movie = mMovieList.get(0);
                mActivity.mSongTitle = movie.getTitle();
                mTitleSong.setText(mActivity.mSongTitle);
                getVideoSizeN(movie.getId(), movie.getImages(), movie.getTitle());
                SharedPreferences.Editor mEditor = mActivity.mSharedPreferences.edit();
                mEditor.putString("videoId", movie.getStream());
                mEditor.apply();
                mCurrentSongIndex = 0;
            }
            // load the next page of the playlist when close to its end
            if ((mCurrentSongIndex + 4) == mMovieList.size()) {
                // Paging fires only when the new index is exactly four before the end: with 20
                // entries it fires at index 16, since 16 + 4 = 20, and a jump past 16 does not
                // fire it.
                if (!TextUtils.isEmpty(mYoutubeUrl) && !TextUtils.isEmpty(mNextToken)) {
                    getVideos();
                }
            }
        }
    }

    /**
     * The parameter mUrl hides the static field of the same name, so a URL played here does not
     * update the field. upateData stores it for a new screen, and checkUrl and getVideoSizeN for a
     * queued track, for the download button and the HLS checks in onResume and onErrorRetry.
     */
    private static void playVideo(String mUrl, long position, boolean playWhenReady) {
        // An empty URL only shows a toast and leaves the player as it was.
        if (!mUrl.equalsIgnoreCase("")) {
            // The notification is refreshed before preparing, so it shows the new title.
            startService();
            // The spinner is shown only while the screen is visible; checkPlaying and the "Start"
            // event hide it again.
            if (isVisible && !mPdialog.isShown()) {
                mPdialog.setVisibility(View.VISIBLE);
                mPlay.setVisibility(View.GONE);
            }
            try {
                if (mActivity.mMusicPlayer != null) {
                    // Download stays hidden for HLS URLs.
                    if (mUrl.contains(".m3u8")) {
                        mDownload.setVisibility(View.GONE);
                    } else {
                        mDownload.setVisibility(View.VISIBLE);
                    }
                    // Preparing a new source replaces whatever the player was playing before.
                    mActivity.mMusicPlayer.prepare(createMediaSource(mUrl));
                    mVideoview.setPlayer(mActivity.mMusicPlayer);
                    // Position and play state come from the caller: 0 and true for a new track,
                    // the current values for a quality switch or a retry.
                    mActivity.mMusicPlayer.seekTo(position);
                    mActivity.mMusicPlayer.setPlayWhenReady(playWhenReady);
                    int currentPosition = (int) mActivity.mMusicPlayer.getCurrentPosition();
                    mSongProgressBar.setProgress(currentPosition);
                    // The bar scale is fixed at 0 to 100 percent, matching mUpdateTimeTask and
                    // onStopTrackingTouch.
                    mSongProgressBar.setMax(100);
                    updateProgressBar();
                }
            } catch (Exception e) {
                // On failure the play button is brought back if the spinner had replaced it.
                if (isVisible && mPdialog.isShown()) {
                    mPdialog.setVisibility(View.GONE);
                    mPlay.setVisibility(View.VISIBLE);
                }
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mActivity, "Url not found Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public hook that moves to the next queue entry, wrapping to the first after the last, after
     * resetting the time labels. getVideoSizeN also calls it when extraction fails. With an empty
     * queue only the labels and icons are reset.
     */
    public static void onSongComplete() {
        mSongProgressBar.setSecondaryProgress(0);
        mCurrentDuration.setText("0:00");
        mTotalDuration.setText("0:00");
        checkPlaying();
        if (mMovieList.size() > 0) {
            if (mCurrentSongIndex < (mMovieList.size() - 1)) {
                Movie movie = mMovieList.get(mCurrentSongIndex + 1);
                mActivity.mSongTitle = movie.getTitle();
                mTitleSong.setText(mActivity.mSongTitle);
                getVideoSizeN(movie.getId(), movie.getImages(), movie.getTitle());
                SharedPreferences.Editor mEditor = mActivity.mSharedPreferences.edit();
                mEditor.putString("videoId", movie.getStream());
                mEditor.apply();
                mCurrentSongIndex = mCurrentSongIndex + 1;
            } else {
                mCurrentSongIndex = 0;
                Movie movie = mMovieList.get(0);
                mActivity.mSongTitle = movie.getTitle();
                mTitleSong.setText(mActivity.mSongTitle);
                getVideoSizeN(movie.getId(), movie.getImages(), movie.getTitle());
                SharedPreferences.Editor mEditor = mActivity.mSharedPreferences.edit();
                mEditor.putString("videoId", movie.getStream());
                mEditor.apply();
            }
            // The same look-ahead paging as playNextSong: it fires when the index is exactly four
            // before the end.
            if ((mCurrentSongIndex + 4) == mMovieList.size()) {
                if (!TextUtils.isEmpty(mYoutubeUrl) && !TextUtils.isEmpty(mNextToken)) {
                    getVideos();
                }
            }
        }
    }

    /**
     * Error recovery while play is requested. An HLS URL is re-prepared at the current position.
     * Otherwise, once per isRetry, it replays the quality whose title equals the current type, or
     * the first listed URL when none does. With titles ["144p","360p"] and type "360p" it plays
     * urlList at index 1, and the loop keeps the last match.
     */
    public static void onErrorRetry() {
        if (mUrl.contains(".m3u8")) {
            if (mActivity != null && mActivity.mMusicPlayer != null && mActivity.mMusicPlayer.getPlayWhenReady()) {
                long position = mActivity.mMusicPlayer.getCurrentPosition();
                boolean playWhenReady = mActivity.mMusicPlayer.getPlayWhenReady();
                if (mUrl != null && !mUrl.equalsIgnoreCase("")) {
                    playVideo(mUrl, position, playWhenReady);
                }
            }
        } else {
            if (!isRetry) {
                isRetry = true;
                try {
                    if (mActivity != null && mActivity.mMusicPlayer != null && mActivity.mMusicPlayer.getPlayWhenReady()) {
                        long position = mActivity.mMusicPlayer.getCurrentPosition();
                        boolean playWhenReady = mActivity.mMusicPlayer.getPlayWhenReady();
                        String playUrl = "";
                        if (titleList != null && titleList.size() > 0) {
                            for (
                                    int i = 0;
                                    i < titleList.size(); i++)
                            {
                                if (mActivity.mMusicType.equalsIgnoreCase(titleList.get(i))) {
                                    playUrl = urlList.get(i);
                                }
                            }
                        }
                        if (playUrl != null && !playUrl.equalsIgnoreCase("")) {
                            playVideo(playUrl, position, playWhenReady);
                        } else if (urlList != null && urlList.size() > 0) {
                            playVideo(urlList.get(0), position, playWhenReady);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(mActivity, "Please try later.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // how much is buffered ahead of the playback position, as a percentage of 2.4 seconds
    private static int getPercent() {
        // Example: buffered 61200 ms with the position at 60000 ms leaves 1200 ms ahead, 100 *
        // 1200 / 2400 = 50; 4800 ms or more clamps to 100, and an unknown buffer gives 0.
        long bufferedPosition = mActivity.mMusicPlayer.getBufferedPosition();
        long secondaryProgress;
        if (bufferedPosition != C.TIME_UNSET) {
            secondaryProgress = bufferedPosition - mActivity.mMusicPlayer.getCurrentPosition();
        } else {
            secondaryProgress = C.TIME_UNSET;
        }

        return (int) (secondaryProgress != C.TIME_UNSET ? Math.max(0, Math.min(100, ((100 * secondaryProgress) / 2400L))) : 0);
    }

    /**
     * Looks in the download folder for a file whose name contains the title, plus the type unless
     * the type is "music" or "video", and returns its absolute path or "" when none is found.
     * Title "Song: A" with type "128 kbps" searches for "Song_ A128 kbps".
     */
    private static String getSdCardUrl(String title, String folderName) {
        String path = "";
        if (title != null && !TextUtils.isEmpty(title)) {
            // downloaded files are named after the title plus the quality, with unsafe characters replaced
            String fileName = (!"music".equalsIgnoreCase(mActivity.mMusicType)
                    && !"video".equalsIgnoreCase(mActivity.mMusicType) ? title + mActivity.mMusicType : title)
                    .replaceAll("[\\/:*?\"<>|]", "_");
            File directory;
            // API 29 and later use the app's own external files folder; earlier versions use a
            // public external folder of the same name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String directoryPath = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/MJ Tube";
                directory = new File(directoryPath);
            } else {
                directory = Environment.getExternalStoragePublicDirectory("MJ Tube");
            }
            // The first match in listFiles order is returned.
            if (directory != null && directory.length() > 0) {
                for (File file : directory.listFiles()) {
                    if (file.isFile() && file.getName().contains(fileName)) {
                        return file.getAbsolutePath();
                    }
                }
                return path;
            }
        }
        return path;
    }

    /**
     * Plays a queue entry by video id. A matching downloaded file is played directly; otherwise
     * the video page is extracted and the format matching the current type is chosen. mVideoId is
     * set first, so the getQuality calls along either path use this id.
     */
    @SuppressLint("StaticFieldLeak")
    public static void getVideoSizeN(String videoId, final String imageUrl, String title) {
        mActivity.mVideoId = videoId;
        String sdCardUrl = getSdCardUrl(title, "MJ Tube");
        // An empty path means no downloaded file matched, so the network path below runs.
        if (!sdCardUrl.equalsIgnoreCase("")) {
            // play the already downloaded file, which, as in upateData, leaves mUrl empty
            mUrl = "";
            playVideo(sdCardUrl, 0, true);
            getQuality();
            // File names with ".mp3", "kbps" or "webm" are treated as audio, so the artwork is
            // shown in place of the video surface.
            if (sdCardUrl.contains(".mp3") || sdCardUrl.contains("kbps") || sdCardUrl.contains("webm")) {
                // Artwork replaces the video surface for files treated as audio.
                mImage.setVisibility(View.VISIBLE);
                mVideoview.setVisibility(View.GONE);
                mActivity.mImage = imageUrl;
                setImage(imageUrl, mImage, "music");
            } else {
                mImage.setVisibility(View.GONE);
                mVideoview.setVisibility(View.VISIBLE);
            }
        } else {
            // The page URL is Config.PLAYVIDEO followed by the id.
            String youtubeLink = Config.PLAYVIDEO + videoId;
            mActivity.mPdialog.setMessage("Please wait...");
            // The dialog message is set in every case, but the dialog is shown only while the
            // screen is visible; cancelling it cancels the extraction held in
            // mNYouTubeUriExtractor.
            if (isVisible) {
                mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mNYouTubeUriExtractor.cancel(true);
                    }
                });
                mActivity.mPdialog.show();
            }
            // The field is overwritten before extract starts, so a cancel always reaches the
            // newest extraction.
            mNYouTubeUriExtractor = new YouTubeExtractor(mActivity) {
                @Override
                public void onExtractionComplete(
                        SparseArray<YtFile> ytFiles,
                        VideoMeta vMeta) {
                    // A failed extraction moves on through onSongComplete, which itself starts the
                    // next entry's extraction.
                    if (ytFiles == null) {
                        mActivity.mPdialog.dismiss();
                        Toast.makeText(mActivity, "There are some problem. Please try after some.", Toast.LENGTH_SHORT)
                                .show();
                        onSongComplete();
                        return;
                    }
                    // look for the format matching the selected quality
                    String downloadUrl = "";
                    // The first format matching the type ends the loop, and the type is rewritten
                    // to that format's label so later matches and the dialogs see the resolved
                    // value. An audio type containing "256" is matched only by itag 141.
                    for (
                            int i = 0;
                            i < ytFiles.size(); i++)
                    {
                        YtFile ytFile = ytFiles.get(ytFiles.keyAt(i));
                        if (mActivity.mMusicType.contains("kbps") || mActivity.mMusicType.contains("AUDIO") || mActivity.mMusicType.contains("music") ||
                                mActivity.mMusicType.contains("256") || mActivity.mMusicType.contains("128") || mActivity.mMusicType.contains("48 ") ||
                                mActivity.mMusicType.contains("64") || mActivity.mMusicType.contains("160")) {
                            if (ytFile.getFormat().getHeight() == -1) {
                                // Either 128 kbps format, itag 140 or 171, matches a "128" type.
                                if (mActivity.mMusicType.contains("128") && (ytFile.getFormat().getItag() == 140
                                        || ytFile.getFormat().getItag() == 171)) {
                                    mActivity.mMusicType = ytFile.getFormat().getAudioBitrate() + " kbps";
                                    downloadUrl = ytFile.getUrl();
                                    break;
                                }
                                if (mActivity.mMusicType.contains("256") && ytFile.getFormat().getItag() == 141) {
                                    mActivity.mMusicType = ytFile.getFormat().getAudioBitrate() + " kbps";
                                    downloadUrl = ytFile.getUrl();
                                    break;
                                }
                                // Inside this audio branch "48" needs no trailing space, since
                                // video labels never reach it.
                                if (mActivity.mMusicType.contains("48") && ytFile.getFormat().getItag() == 249) {
                                    mActivity.mMusicType = ytFile.getFormat().getAudioBitrate() + " kbps";
                                    downloadUrl = ytFile.getUrl();
                                    break;
                                }
                                if (mActivity.mMusicType.contains("64") && ytFile.getFormat().getItag() == 250) {
                                    mActivity.mMusicType = ytFile.getFormat().getAudioBitrate() + " kbps";
                                    downloadUrl = ytFile.getUrl();
                                    break;
                                }
                                if (mActivity.mMusicType.contains("160") && ytFile.getFormat().getItag() == 251) {
                                    mActivity.mMusicType = ytFile.getFormat().getAudioBitrate() + " kbps";
                                    downloadUrl = ytFile.getUrl();
                                    break;
                                }
                            }
                        } else {
                            // Video types are matched by substring of their height label, each
                            // paired with one itag number; a type such as "1080p" matches none of
                            // these and falls through to checkUrl's first-entry choice.
                            if (mActivity.mMusicType.contains("144") && ytFile.getFormat().getItag() == 17) {
                                mActivity.mMusicType = ytFile.getFormat().getHeight() + "p";
                                downloadUrl = ytFile.getUrl();
                                break;
                            }
                            if (mActivity.mMusicType.contains("360") && ytFile.getFormat().getItag() == 18) {
                                mActivity.mMusicType = ytFile.getFormat().getHeight() + "p";
                                downloadUrl = ytFile.getUrl();
                                break;
                            }
                            if (mActivity.mMusicType.contains("720") && ytFile.getFormat().getItag() == 22) {
                                mActivity.mMusicType = ytFile.getFormat().getHeight() + "p";
                                downloadUrl = ytFile.getUrl();
                                break;
                            }
                            if (mActivity.mMusicType.contains("240") && ytFile.getFormat().getItag() == 36) {
                                mActivity.mMusicType = ytFile.getFormat().getHeight() + "p";
                                downloadUrl = ytFile.getUrl();
                                break;
                            }
                        }
                    }
                    // checkUrl plays the matched URL or falls back to the first usable format.
                    checkUrl(ytFiles, downloadUrl, imageUrl);
                    if (mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                }
            };
            mNYouTubeUriExtractor.extract(youtubeLink, true, true);
        }
    }

    /**
     * Touch handler for the player area built on GestureListener. Vertical deltas drive the
     * brightness and volume overlays, horizontal scrolls compute a seek target applied on finger
     * up, and a tap toggles the control bars. isScrolling keeps a seek swipe from also changing
     * brightness or volume.
     */
    private class ExVidPlayerGestureListener extends GestureListener {
        ExVidPlayerGestureListener(
                Context context,
                View view) {
            super(context, view);
        }

        @SuppressLint("ClickableViewAccessibility") @Override
        public boolean onTouch(View v, MotionEvent event) {
            // During a horizontal scroll the seek label is faded, and on finger up the player
            // seeks to seekPosition from seekToGesture; the event is passed to the base handler in
            // every case.
            if (isScrolling) {
                if (seekStatusText.getVisibility() == View.VISIBLE) {
                    AnimationUtils.animateView(seekStatusText,
                            AnimationUtils.Type.SCALE_AND_ALPHA,
                            false,
                            200,
                            200);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(ContentValues.TAG,
                            "yes got new index" + windowIndex);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // apply the position chosen by the horizontal swipe
                    if (mActivity.mMusicPlayer != null) {
                        // The refresh loop is removed before the seek and restarted after it, so
                        // the bar does not jump back in between.
                        try {
                            isButtonClick = false;
                            mHandler.removeCallbacks(mUpdateTimeTask);
                            mActivity.mMusicPlayer.getDuration();
                            mActivity.mMusicPlayer.seekTo(seekPosition); // update timer progress again
                            updateProgressBar();
                            Log.d(ContentValues.TAG,
                                    seekPosition + "yes got new index" + seekIndex);
                        } catch (Exception e) {
                            Log.d(ContentValues.TAG,
                                    "yes error");
                        }
                    }
                    // Clearing the flag lets brightness and volume gestures respond again.
                    isScrolling = false;
                }
            }
            return super.onTouch(v,
                    event);
        }

        /**
         * Toggles the control bars like controlDisplay but without the isButtonClick check.
         * Showing in landscape also hides the tab and ad bars, and a ready player gets the
         * seven-second auto-hide.
         */
        @Override
        public void onTap() {
            if (!mSurfaceView) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mActivity.mTabLay.setVisibility(View.VISIBLE);
                    if (mActivity.isAdLoaded) {
                        mActivity.mAdLay.setVisibility(View.VISIBLE);
                    }
                } else {
                    mActivity.mAdLay.setVisibility(View.GONE);
                    mActivity.mTabLay.setVisibility(View.GONE);
                }
                mTopLay.setVisibility(View.VISIBLE);
                mBottomLay.setVisibility(View.VISIBLE);
                mActivity.showStatusBar();
                mSurfaceView = true;
                mActivity.hideStatusBar();
                if (mActivity.mMusicPlayer.getPlaybackState() == Player.STATE_READY) {
                    setControllerVisibility();
                }
            } else {
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mActivity.mTabLay.setVisibility(View.GONE);
                    mActivity.mAdLay.setVisibility(View.GONE);
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (mActivity.isAdLoaded) {
                        mActivity.mAdLay.setVisibility(View.VISIBLE);
                    }
                    mActivity.mTabLay.setVisibility(View.VISIBLE);
                }
                mTopLay.setVisibility(View.GONE);
                mBottomLay.setVisibility(View.GONE);
                mSurfaceView = false;
                controlHandler.removeMessages(0);
            }
        }

        /**
         * Moves the brightness bar by delta and sets window brightness to progress /
         * gestureMaxLength; 342 / 456 = 0.75 picks the high icon, since 0.75 is not below 0.75.
         * The value is saved so onResume and setInitialGestureValues can restore it.
         */
        @Override
        public void brightness(int delta) {
            Log.d("Brigthnesss",
                    delta + ">>>");
            // Ignored while a horizontal seek swipe is in progress.
            if (!isScrolling) {
                brightnessProgressBar.incrementProgressBy(delta);
                float brightness = brightnessProgressBar.getProgress() / (float) gestureMaxLength;
                WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                lp.screenBrightness = brightness;
                mActivity.getWindow().setAttributes(lp);
                if (appPreferences != null) {appPreferences.saveFloatData(Constants.BRIGHTNESS_FLOAT_PREF,
                        brightness);}
                int drawable;
                if (brightness < 0.25) {
                    drawable = R.drawable.ic_brightness_low_white_72dp;
                } else if (brightness < 0.75) {drawable = R.drawable.ic_brightness_medium_white_72dp;} else {drawable =
                        R.drawable.ic_brightness_high_white_72dp;}
                brightnessImageView.setImageDrawable(AppCompatResources.getDrawable(mActivity,
                        drawable));
                if (brightnessRelativeLayout.getVisibility() != View.VISIBLE) {
                    AnimationUtils.animateView(brightnessRelativeLayout,
                            AnimationUtils.Type.SCALE_AND_ALPHA,
                            true,
                            200);
                }
            }
        }

        /**
         * Turns a horizontal swipe into a seek offset. The multiplier is
         * HelperUtils.SECOUND_TO_SPLIT divided by the area width in whole numbers, so a swipe
         * across the full width comes to about SECOUND_TO_SPLIT ms, and an area wider than that
         * constant gives a multiplier of 0 and no seek.
         */
        @SuppressLint("SetTextI18n") @Override
        public void onHorizontalScroll(
                MotionEvent event,
                float delta) {
            if (seekStatusText.getVisibility() != View.VISIBLE) {
                AnimationUtils.animateView(seekStatusText,
                        AnimationUtils.Type.SCALE_AND_ALPHA,
                        true,
                        200);
            }
            isScrolling = true;
            windowIndex = mActivity.mMusicPlayer.getCurrentWindowIndex();
            Log.d(ContentValues.TAG,
                    playNowWidth + "swiping horizontaly" + delta + ">>>>motion" + event.getAction());
            // A width of 0 before the first layout skips the seek computation.
            if (playNowWidth > 0) {
                // scale the swipe distance to milliseconds over the view width
                long yh = HelperUtils.SECOUND_TO_SPLIT / playNowWidth;
                // The scaled offset is in milliseconds and is shown and passed on in whole
                // seconds; a negative delta seeks backward and is shown with a leading "-".
                delta = delta * yh;
                if (delta < 0) {
                    float seconds = 0 - delta;
                    seekStatusText.setText("-" + TimeUnit.MILLISECONDS.toSeconds((long) seconds));
                    Log.d(ContentValues.TAG,
                            delta + "Scroll to incrise= Minus" + (HelperUtils.SECOUND_TO_SPLIT + (delta)));
                    seekToGesture(TimeUnit.MILLISECONDS.toSeconds((long) seconds),
                            false);
                } else {
                    Log.d(ContentValues.TAG,
                            yh + "Scroll to incrise= Adding " + delta);
                    seekStatusText.setText("+" + TimeUnit.MILLISECONDS.toSeconds((long) delta));
                    seekToGesture(TimeUnit.MILLISECONDS.toSeconds((long) delta),
                            true);
                }
            }
        }

        /**
         * Fades out whichever overlays are still shown when the scroll ends.
         */
        @Override
        public void onScrollEnd() {
            onScrollOver();
        }

        /**
         * Moves the volume bar by delta and maps it to a stream index: val = progress /
         * gestureMaxLength, so 228 / 456 = 0.5 with maxVolume 15 gives (int) 7.5 = 7. The index is
         * set through AudioReactor and mirrored on mVolumeSeekbar, whose change callback also
         * applies it.
         */
        @Override
        public void volume(int delta) {
            if (!isScrolling) {
                volumeProgressBar.incrementProgressBy(delta);
                float val = (volumeProgressBar.getProgress()) / (float) gestureMaxLength;
                int volume = (int) (maxVolume * val);
                if (audioReactor != null) {
                    Log.d(ContentValues.TAG,
                            volume + ">>>>chappa" + maxVolume);
                    audioReactor.setVolume(volume);
                }
                int drawable;
                // Icons run off at 0, mute below 0.25, down below 0.75 and up from there.
                if (val <= 0.0F) {drawable = R.drawable.ic_volume_off_white_72dp;}
                else if (val < 0.25) {drawable = R.drawable.ic_volume_mute_white_72dp;} else if (val < 0.75) {drawable =
                        R.drawable.ic_volume_down_white_72dp;} else {drawable = R.drawable.ic_volume_up_white_72dp;}
                volumeImageView.setImageDrawable(AppCompatResources.getDrawable(mActivity,
                        drawable));
                mVolumeSeekbar.setProgress(volume);
                if (volumeRelativeLayout.getVisibility() != View.VISIBLE) {
                    AnimationUtils.animateView(volumeRelativeLayout,
                            AnimationUtils.Type.SCALE_AND_ALPHA,
                            true,
                            200);
                }
                // Only one overlay is shown at a time, so the brightness overlay is hidden while
                // volume changes.
                if (brightnessRelativeLayout.getVisibility() == View.VISIBLE) {
                    brightnessRelativeLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onSwipeTop() {}

        @Override
        public void onSwipeRight() {}

        @Override
        public void onSwipeLeft() {}

        @Override
        public void onSwipeBottom() {}

        /**
         * Fades out the volume, brightness and seek overlays that are still visible.
         */
        private void onScrollOver() {
            if (volumeRelativeLayout.getVisibility() == View.VISIBLE) {
                AnimationUtils.animateView(volumeRelativeLayout,
                        AnimationUtils.Type.SCALE_AND_ALPHA,
                        false,
                        200,
                        200);
            }
            if (brightnessRelativeLayout.getVisibility() == View.VISIBLE) {
                AnimationUtils.animateView(brightnessRelativeLayout,
                        AnimationUtils.Type.SCALE_AND_ALPHA,
                        false,
                        200,
                        200);
            }
            if (seekStatusText.getVisibility() == View.VISIBLE) {
                AnimationUtils.animateView(seekStatusText,
                        AnimationUtils.Type.SCALE_AND_ALPHA,
                        false,
                        200,
                        200);
            }
        }

        /**
         * Stores the target position, current position plus or minus value seconds; at 60000 ms
         * with value 12 and isAdd true that is 72000 ms. seekIndex is that target divided by
         * SECOUND_TO_SPLIT, rounded down. Nothing seeks here: onTouch applies seekPosition on
         * finger up.
         */
        private void seekToGesture(
                long value,
                boolean isAdd) {
            Log.d(ContentValues.TAG,
                    "/////////////////////////////////////start////////////////////////////");
            long mPosition;
            if (windowIndex == 0) {
                mPosition = mActivity.mMusicPlayer.getCurrentPosition();
            } else {
                mPosition = mActivity.mMusicPlayer.getCurrentPosition();
                mPosition = windowIndex + 1 * HelperUtils.SECOUND_TO_SPLIT;
            }
            long currentTime = mActivity.mMusicPlayer.getCurrentPosition();
            long seconds; // in millis
            if (isAdd) {
                seconds =
                        currentTime + TimeUnit.SECONDS.toMillis((value));
            } else {
                seconds = currentTime - TimeUnit.SECONDS.toMillis((value));
            }
            int index = (int) Math.floor(seconds / HelperUtils.SECOUND_TO_SPLIT);
            seekIndex = index;
            seekPosition = seconds;
        }
    }

    /**
     * Rebuilds urlList and titleList from an extraction of the current video id. For audio-like
     * types it collects audio-only itags 140, 141, 249, 250 and 251, labelled "Audio N kbps"; for
     * other types it collects video itags, labelled by height plus "p". The lists stay empty until
     * the callback runs, and stay empty for an empty id.
     */
    @SuppressLint("StaticFieldLeak")
    private static void getQuality() {
        urlList.clear();
        titleList.clear();
        if (!mActivity.mVideoId.equalsIgnoreCase("")) {
            String mUrl = Config.PLAYVIDEO + mActivity.mVideoId;
            new YouTubeExtractor(mActivity) {
                @Override
                public void onExtractionComplete(
                        SparseArray<YtFile> sparseArray,
                        VideoMeta vMeta) {
                    // A failed extraction only dismisses the activity's dialog; the lists stay
                    // empty, so the quality buttons show their try-again toasts.
                    if (sparseArray == null) {
                        mActivity.mPdialog.dismiss();
                        return;
                    }
                    // collect the formats offered in the quality dialogs
                    for (
                            int i = 0;
                            i < sparseArray.size(); i++)
                    {
                        YtFile ytFile = sparseArray.get(sparseArray.keyAt(i));
                        if (mActivity.mMusicType.contains("kbps") || mActivity.mMusicType.contains("AUDIO") || mActivity.mMusicType.contains("music") ||
                                mActivity.mMusicType.contains("256") || mActivity.mMusicType.contains("128") || mActivity.mMusicType.contains("48 ") ||
                                mActivity.mMusicType.contains("64") || mActivity.mMusicType.contains("160")) {
                            if (ytFile.getFormat().getHeight() == -1) {
                                if (ytFile.getFormat().getItag() == 140 || ytFile.getFormat().getItag() == 141 || ytFile.getFormat().getItag() == 249 ||
                                        ytFile.getFormat().getItag() == 250 || ytFile.getFormat().getItag() == 251) {
                                    urlList.add(ytFile.getUrl());
                                    titleList.add("Audio" + " " + ytFile.getFormat().getAudioBitrate() + " kbps");
                                }
                            }
                        } else {
                            if (ytFile.getFormat().getItag() == 17 || ytFile.getFormat().getItag() == 18 || ytFile.getFormat().getItag() == 22 ||
                                    ytFile.getFormat().getItag() == 36 || ytFile.getFormat().getItag() == 84) {
                                urlList.add(ytFile.getUrl());
                                titleList.add(ytFile.getFormat().getHeight() + "p");
                            } else if (ytFile.getFormat().getItag() == 91 || ytFile.getFormat().getItag() == 92 || ytFile.getFormat().getItag() == 93 ||
                                    ytFile.getFormat().getItag() == 94 || ytFile.getFormat().getItag() == 95) {
                                urlList.add(ytFile.getUrl());
                                titleList.add(ytFile.getFormat().getHeight() + "p");
                            }
                        }
                    }
                }
            }.extract(mUrl,
                    true,
                    true);
        }
    }

    /**
     * Sends the "action.startforeground" command, which makes the service rebuild and post its
     * notification from the current player state.
     */
    private static void startService() {
        Intent serviceIntent = new Intent(mActivity,
                MusicPlayerNotificationService.class);
        serviceIntent.setAction("action.startforeground");
        mActivity.startService(serviceIntent);
    }

    /**
     * Sends the "action.stop" command, which pauses playback and removes the notification.
     */
    private void stopService() {
        Intent serviceIntent = new Intent(mActivity,
                MusicPlayerNotificationService.class);
        serviceIntent.setAction("action.stop");
        mActivity.startService(serviceIntent);
    }

    /**
     * Loads an image URL through Volley's ImageLoader into the view. Volley can call onResponse
     * first with an empty container and again once the bitmap arrives, so only a non-null bitmap
     * is applied.
     */
    private static void setImage(
            String url,
            final ImageView view,
            final String from) {
        ImageLoader mImageLoader = AppController.getInstance().getImageLoader();
        mImageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(
                    ImageLoader.ImageContainer response,
                    boolean arg1) {
                if (response.getBitmap() != null) {
                    Bitmap bi = response.getBitmap();
                    view.setImageBitmap(bi);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(ContentValues.TAG,
                        "Image Load Error: " + error.getMessage());
            }
        });
    }

    /**
     * Reads "repeat" from the "player" preferences. With isClick false it applies the stored state
     * to the icon and player; with isClick true it flips the state, saves it and shows a toast, so
     * stored true plus a click turns repeat off.
     */
    private void checkRepeat(boolean isClick) {
        SharedPreferences mPrefs = mActivity.getSharedPreferences("player",
                Context.MODE_PRIVATE);
        if (mPrefs != null) {
            boolean isChecked = mPrefs.getBoolean("repeat",
                    false);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            if (isChecked == true) {
                if (isClick == true) {
                    mRepeat.setImageResource(R.mipmap.unrepeat);
                    mActivity.mMusicPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                    Toast.makeText(mActivity,
                            "Repeat off",
                            Toast.LENGTH_SHORT).show();
                    mEditor.putBoolean("repeat",
                            false);
                    mEditor.apply();
                } else {
                    mRepeat.setImageResource(R.mipmap.repeat);
                    mActivity.mMusicPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                }
            } else {
                if (isClick == true) {
                    mRepeat.setImageResource(R.mipmap.repeat);
                    mActivity.mMusicPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                    Toast.makeText(mActivity,
                            "Repeat on",
                            Toast.LENGTH_SHORT).show();
                    mEditor.putBoolean("repeat",
                            true);
                    mEditor.apply();
                } else {
                    mRepeat.setImageResource(R.mipmap.unrepeat);
                    mActivity.mMusicPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                }
            }
        }
    }

    /**
     * Offers the formats collected by getQuality. Choosing one replays its URL at the current
     * position and play state and sets the type to its label, such as "Audio 128 kbps"; empty
     * lists only show a toast.
     */
    private void selectQuality() {
        int options = urlList.size();
        final String[] qualityTitles = new String[options];
        final String[] qualityUrls = new String[urlList.size()];
        for (
                int i = 0;
                i < titleList.size(); i++)
        {
            qualityTitles[i] = titleList.get(i);
            qualityUrls[i] = urlList.get(i);
        }
        if (options == 0) {
            Toast.makeText(mActivity,
                    "Fetching audio/video quality please try again later.",
                    Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(mActivity);
            if (TextUtils.isEmpty(mActivity.mMusicType) && mActivity.mMusicType.equalsIgnoreCase("")) {
                aBuilder.setTitle("Select Play Quality");
            } else {aBuilder.setTitle("Now Playing (" + mActivity.mMusicType + ")");}
            aBuilder.setSingleChoiceItems(qualityTitles,
                    -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int itemPosition) {
                            long position = mActivity.mMusicPlayer.getCurrentPosition();
                            boolean playWhenReady = mActivity.mMusicPlayer.getPlayWhenReady();
                            playVideo(qualityUrls[itemPosition], position, playWhenReady);
                            mActivity.mMusicType = qualityTitles[itemPosition];
                            dialog.dismiss();
                        }
                    });
            aBuilder.create().show();
        }
    }

    /**
     * Offers the collected formats for download. The choice opens Downloads with its URL and label
     * plus the current id, title and image; mime is "mp3" when the current type contains "kbps"
     * and "mp4" otherwise. With empty lists it falls back to a confirm dialog for mUrl, or a toast
     * when mUrl is empty.
     */
    private void selectDownloadQuality() {
        int options = urlList.size();
        final String[] qualityTitles = new String[options];
        final String[] qualityUrls = new String[urlList.size()];
        for (
                int i = 0;
                i < titleList.size(); i++)
        {
            qualityTitles[i] = titleList.get(i);
            qualityUrls[i] = urlList.get(i);
        }
        if (options == 0) {
            if (!mUrl.equalsIgnoreCase("")) {showDownloadDialog();}
            else {Toast.makeText(mActivity,
                    "Fetching download quality please try again later.",
                    Toast.LENGTH_SHORT).show();}
        } else {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(mActivity);
            aBuilder.setTitle("Select Download Quality");
            aBuilder.setSingleChoiceItems(qualityTitles,
                    -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int itemPosition) {
                            Intent intent = new Intent(mActivity,
                                    Downloads.class);
                            Bundle b = new Bundle();
                            b.putString("url",
                                    qualityUrls[itemPosition]);
                            b.putString("videoId",
                                    mActivity.mVideoId);
                            b.putString("title",
                                    mActivity.mSongTitle);
                            b.putString("image",
                                    mActivity.mImage);
                            if (mActivity.mMusicType.contains("kbps")) {b.putString("mime",
                                    "mp3");} else {b.putString("mime",
                                    "mp4");}
                            b.putString("type",
                                    qualityTitles[itemPosition]);
                            intent.putExtras(b);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
            aBuilder.create().show();
        }
    }

    /**
     * Confirm dialog that opens Downloads for mUrl with mime "mp4" and the current type; it cannot
     * be dismissed by tapping outside.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(mActivity);
        aBuilder.setTitle(mActivity.mSongTitle);
        aBuilder.setMessage("Are you sure you want to download");
        aBuilder.setCancelable(false);
        aBuilder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(mActivity,
                        Downloads.class);
                Bundle b = new Bundle();
                b.putString("url",
                        mUrl);
                b.putString("videoId",
                        mActivity.mVideoId);
                b.putString("title",
                        mActivity.mSongTitle);
                b.putString("image",
                        mActivity.mImage);
                b.putString("mime",
                        "mp4");
                b.putString("type",
                        mActivity.mMusicType);
                intent.putExtras(b);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        aBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        aBuilder.show();
    }

    private void setVideoDisplay() {}

    /**
     * Hides the control bars after 7000 ms; in landscape it also hides the tab bar and goes
     * immersive, and in portrait it shows the tab bar. Each call posts another delayed task, and
     * the controlHandler.removeMessages(0) calls in onPause, onDestroy and the hide paths clear
     * pending ones.
     */
    public static void setControllerVisibility() {
        // hide the player controls after a few seconds
        controlHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mActivity.mTabLay.setVisibility(View.GONE);
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
                } else {
                    mActivity.mTabLay.setVisibility(View.VISIBLE);
                }
                mTopLay.setVisibility(View.GONE);
                mBottomLay.setVisibility(View.GONE);
                mSurfaceView = false;
            }
        }, 7000);
    }

    /**
     * Network data source factory built from the activity and the user agent;
     * buildDataSourceFactory uses it as the cache's upstream.
     */
    private static DataSource.Factory buildMyDataSourceFactory(
            final boolean useBandwidthMeter,
            final String userAgent) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        return new DefaultDataSourceFactory(mActivity,
                userAgent);
    }

    /**
     * Picks the source type by URL: anything containing ".m3u8" or ".ts" is played as HLS without
     * the cache, and everything else as a progressive stream read through the shared disk cache.
     */
    private static MediaSource createMediaSource(String songUrl) {
        String userAgent = Util.getUserAgent(mActivity,
                "MJ Tube");
        final Uri uri = Uri.parse(songUrl);
        DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(true,
                userAgent);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (uri.toString().contains(".m3u8") || uri.toString().contains(".ts"))
        {
            // HLS streams are played without the cache
            DefaultBandwidthMeter factory = new DefaultBandwidthMeter();
            // The HLS source uses its own factory with a separate user agent and a bandwidth
            // meter.
            DefaultDataSourceFactory hlsDataSourceFactory = new DefaultDataSourceFactory(mActivity,
                    Util.getUserAgent(mActivity,
                            "mjtube"),
                    factory);
            return new HlsMediaSource.Factory(hlsDataSourceFactory).createMediaSource(uri);
        } else {
            return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        }
    }

    /**
     * Disk cache shared by the whole process, created on first use inside buildDataSourceFactory.
     */
    private static SimpleCache mediaCache;

    private static DataSource.Factory buildDataSourceFactory(
            final boolean useBandwidthMeter,
            final String userAgent) {
        return new DataSource.Factory() {
            @Override public DataSource createDataSource() {
                // Eviction limit 100 * 1024 * 1024 = 104857600 bytes. The last argument, 10 * 1024
                // * 1024 = 10485760, caps the size of each cache file. FLAG_BLOCK_ON_CACHE makes a
                // read wait while another reader is writing the same cached span.
                // One cache for the process: a second SimpleCache on the same folder is refused.
                if (mediaCache == null) {
                    LeastRecentlyUsedCacheEvictor maxBytesCached = new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024);
                    mediaCache = new SimpleCache(new File(mActivity.getCacheDir(),
                            "media_cache"),
                            maxBytesCached);
                }
                // Cached spans are read back through FileDataSource, misses are fetched from the
                // network source, and CacheDataSink writes them to the cache as they stream.
                return new CacheDataSource(mediaCache,
                        buildMyDataSourceFactory(useBandwidthMeter,
                                userAgent).createDataSource(),
                        new FileDataSource(), new CacheDataSink(mediaCache, 10 * 1024 * 1024),
                        CacheDataSource.FLAG_BLOCK_ON_CACHE, null);
            }
        };
    }

    /**
     * Rotation shows the ad (when loaded) and tab bars in portrait and hides them in landscape;
     * both orientations keep the status bar hidden.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mActivity.isAdLoaded) {
                mActivity.mAdLay.setVisibility(View.VISIBLE);
            }
            setVideoDisplay();
            mActivity.mTabLay.setVisibility(View.VISIBLE);
            mBottomLay.isShown();
            mActivity.hideStatusBar();
        } else {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setVideoDisplay();
                mActivity.hideStatusBar();
                mActivity.mAdLay.setVisibility(View.GONE);
                mActivity.mTabLay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every handled button sets isButtonClick first, so the next controlDisplay call does not
     * toggle the bars. "previous" and "next" seek 15 s within the track, while "prevsong" and
     * "nextSong" move through the queue.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                isButtonClick = true;
                playMusic();
                setVideoDisplay();
                break;
            case R.id.previous:
                isButtonClick = true;
                backwardMusic();
                break;
            case R.id.prevsong:
                isButtonClick = true;
                playPreviousSong();
                break;
            case R.id.nextSong:
                isButtonClick = true;
                playNextSong();
                break;
            case R.id.repeat:
                isButtonClick = true;
                checkRepeat(true);
                break;
            case R.id.next:
                isButtonClick = true;
                forwardMusic();
                break;
            case R.id.download:
                isButtonClick = true;
                selectDownloadQuality();
                break;
            case R.id.quality:
                isButtonClick = true;
                selectQuality();
                break;
        }
    }

    /**
     * Attaches the gesture handler and records the player area's size once, at the first layout;
     * the listener removes itself, so later size changes do not update playNowWidth.
     */
    private void setUpGestureControls() {
        mPlayNow.setOnTouchListener(new ExVidPlayerGestureListener(mActivity, mPlayNow));
        mPlayNow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPlayNow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                playNowWidth = mPlayNow.getWidth();
                playNowHeight = mPlayNow.getHeight();
            }
        });
    }

    /**
     * Wraps the shared player in an AudioReactor and caches its maximum volume for the volume
     * gesture.
     */
    private void initExoPlayer() {
        audioReactor = new AudioReactor(mActivity, mActivity.mMusicPlayer);
        maxVolume = audioReactor.getMaxVolume();
    }

    /**
     * Seeds the gesture bars from real values: volume 5 of 15 on a 456-step bar gives (int) (456 *
     * 5 / 15) = 152. Brightness is seeded only when a value was saved, not the -100 marker.
     */
    private void setInitialGestureValues() {
        if (audioReactor != null) {
            float percentage = (float) audioReactor.getVolume() / audioReactor.getMaxVolume();
            volumeProgressBar.setProgress((int) (volumeProgressBar.getMax() * percentage));
        }
        if (appPreferences != null)
        {
            Float brightnessValue = appPreferences.getFloat(Constants.BRIGHTNESS_FLOAT_PREF);
            if (brightnessValue != -100.0F)
            {
                brightnessProgressBar.setProgress((int) (brightnessProgressBar.getMax() * appPreferences.getFloat(Constants.BRIGHTNESS_FLOAT_PREF)));
            }
        }
    }

    /**
     * Routes the volume keys through the volume bar. The root view must take focus to receive key
     * events; each key sets the bar to the stream index plus or minus one, the bar clamps it to 0
     * through max, and its change callback applies it. Returning true stops the default volume
     * handling.
     */
    private void setVolume() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(
                    View view,
                    int keyCode,
                    KeyEvent event) { // volume keys move the volume seekbar and consume the event
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    int val = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                    mVolumeSeekbar.setProgress(val);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    int val = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                    mVolumeSeekbar.setProgress(val);
                    return true;
                } else {return false;}
            }
        });
    }

    /**
     * Foreground service behind the playback notification. Its buttons send prev, play, next and
     * stop actions back to this service, which handles them in onStartCommand on the shared player
     * and the fragment's static views, so those must already be set. It cannot be bound.
     */
    public static class MusicPlayerNotificationService extends Service {
        private static final String LOG_TAG = "Android";
        /**
         * Last notification built; setRemoteImage posts it again once the artwork loads.
         */
        public Notification status;
        RemoteViews contentView;
        RemoteViews bigContentView;

        @Nullable
        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }

        /**
         * Loads the artwork, falling back to the activity's imageUrl when mImage is empty, and
         * sets it on both layouts. It then calls startForeground again with id 101, which updates
         * the notification already shown.
         */
        private void setRemoteImage(
                final RemoteViews remoteView,
                final RemoteViews bigremoteView) {
            ImageLoader mImageLoader = AppController.getInstance().getImageLoader();
            String imageUrl = mActivity.mImage;
            if (imageUrl.equalsIgnoreCase("")) {
                imageUrl = mActivity.imageUrl;
            }
            mImageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(
                        ImageLoader.ImageContainer response,
                        boolean arg1) {
                    if (response.getBitmap() != null) {
                        Bitmap bm = response.getBitmap();
                        remoteView.setImageViewBitmap(R.id.status_bar_album_art,
                                bm);
                        bigremoteView.setImageViewBitmap(R.id.status_bar_album_art,
                                bm);
                        // refresh the notification with the loaded artwork
                        if (status != null) {
                            startForeground(101,
                                    status);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(ContentValues.TAG,
                            "Image Load Error: " + error.getMessage());
                }
            });
        }

        /**
         * Builds and posts the foreground notification: creates the channel on API 26 and later,
         * inflates the status bar layout for both sizes, sets the play or pause icon, wires the
         * four buttons and the tap action, and starts the artwork load.
         */
        private void showNotification() {
            // Creating a channel that already exists with the same id does not create a second
            // one, so this can run on every rebuild.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        "player",
                        importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
            if (mActivity.mMusicPlayer != null) {
                if (mActivity.mMusicPlayer.getPlayWhenReady()) {
                    contentView = new RemoteViews(getPackageName(),
                            R.layout.statusbar);
                    bigContentView = new RemoteViews(getPackageName(),
                            R.layout.statusbar);
                } else {
                    contentView = new RemoteViews(getPackageName(),
                            R.layout.statusbar);
                    bigContentView = new RemoteViews(getPackageName(),
                            R.layout.statusbar);
                }
            } else {
                contentView = new RemoteViews(getPackageName(),
                        R.layout.statusbar);
                bigContentView = new RemoteViews(getPackageName(),
                        R.layout.statusbar);
            }
            // The button shows pause while play is requested and play otherwise, including when
            // there is no player.
            if (mActivity.mMusicPlayer != null) {
                if (mActivity.mMusicPlayer.getPlayWhenReady()) {
                    contentView.setImageViewResource(R.id.status_bar_play,
                            R.mipmap.pause);
                    bigContentView.setImageViewResource(R.id.status_bar_play,
                            R.mipmap.pause);
                } else {
                    contentView.setImageViewResource(R.id.status_bar_play,
                            R.mipmap.play);
                    bigContentView.setImageViewResource(R.id.status_bar_play,
                            R.mipmap.play);
                }
            } else {
                contentView.setImageViewResource(R.id.status_bar_play,
                        R.mipmap.play);
                bigContentView.setImageViewResource(R.id.status_bar_play,
                        R.mipmap.play);
            }
            contentView.setViewVisibility(R.id.status_bar_album_art,
                    View.VISIBLE);
            // Tapping the notification opens the main activity on its player screen; CLEAR_TOP
            // with SINGLE_TOP brings back an existing instance instead of stacking a new one.
            notificationIntent = new Intent(this,
                    MainActivity.class);
            notificationIntent.putExtra("screen",
                    "player");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent;
            // The immutable flag is set from API 23, where it exists; newer Android releases
            // require a mutability flag on every PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivities(this,
                        0,
                        new Intent[]{notificationIntent},
                        PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivities(this,
                        0,
                        new Intent[]{notificationIntent},
                        0);
            }
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All four button intents use request code 0, but their actions differ, so each gets
            // its own PendingIntent.
            Intent previousIntent = new Intent(this,
                    MusicPlayerNotificationService.class);
            previousIntent.setAction("action.prev");
            PendingIntent ppreviousIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ppreviousIntent = PendingIntent.getService(this,
                        0,
                        previousIntent,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);}
            Intent play = new Intent(this,
                    MusicPlayerNotificationService.class);
            play.setAction("action.play");
            PendingIntent pplayIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pplayIntent = PendingIntent.getService(this,
                        0,
                        play,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {pplayIntent = PendingIntent.getService(this, 0, play, 0);}
            Intent close = new Intent(this,
                    MusicPlayerNotificationService.class);
            close.setAction("action.stop");
            PendingIntent pcloseIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pcloseIntent = PendingIntent.getService(this,
                        0,
                        close,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {pcloseIntent = PendingIntent.getService(this, 0, close, 0);}
            Intent next = new Intent(this,
                    MusicPlayerNotificationService.class);
            next.setAction("action.next");
            PendingIntent pnextIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pnextIntent = PendingIntent.getService(this, 0, next, PendingIntent.FLAG_IMMUTABLE);
            } else {pnextIntent = PendingIntent.getService(this, 0, next, 0);}
            contentView.setOnClickPendingIntent(R.id.status_bar_stop,
                    pcloseIntent);
            bigContentView.setOnClickPendingIntent(R.id.status_bar_stop,
                    pcloseIntent);
            contentView.setOnClickPendingIntent(R.id.status_bar_play,
                    pplayIntent);
            bigContentView.setOnClickPendingIntent(R.id.status_bar_play,
                    pplayIntent);
            contentView.setOnClickPendingIntent(R.id.status_bar_next,
                    pnextIntent);
            bigContentView.setOnClickPendingIntent(R.id.status_bar_next,
                    pnextIntent);
            contentView.setOnClickPendingIntent(R.id.status_bar_prev,
                    ppreviousIntent);
            bigContentView.setOnClickPendingIntent(R.id.status_bar_prev,
                    ppreviousIntent);
            // The artwork loads asynchronously: the notification is posted now without it and
            // posted again by setRemoteImage when it arrives.
            setRemoteImage(contentView,
                    bigContentView);
            contentView.setTextViewText(R.id.status_bar_track_name,
                    mActivity.mSongTitle);
            bigContentView.setTextViewText(R.id.status_bar_track_name,
                    mActivity.mSongTitle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                status = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setChannelId(NOTIFICATION_CHANNEL_ID).build();
            } else {status = new Notification.Builder(this).build();}
            // The local name points at the same object as the field, so setRemoteImage later posts
            // this configured notification.
            Notification status = this.status;
            status.contentView = contentView;
            status.bigContentView = bigContentView;
            status.flags = Notification.FLAG_AUTO_CANCEL;
            status.icon = R.mipmap.logo;
            status.contentIntent = pendingIntent;
            // Id 101 is shared with setRemoteImage, so later posts replace this notification
            // instead of adding another.
            startForeground(101,
                    status);
        }

        /**
         * Dispatches on the intent action. "action.play" toggles only after a notification has
         * been built, "action.stop" pauses and removes the notification, and next and prev move
         * through the queue and rebuild it. START_STICKY lets the system restart the service with
         * a null intent, which is ignored.
         */
        @Override
        public int onStartCommand(
                Intent intent,
                int flags,
                int startId) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals("action.startforeground")) {
                        showNotification();
                    } else if (action.equals("action.play")) {
                        if (mActivity.mMusicPlayer != null && contentView != null && bigContentView != null) {
                            if (mActivity.mMusicPlayer.getPlayWhenReady()) {
                                mActivity.mMusicPlayer.setPlayWhenReady(false);
                                contentView.setImageViewResource(R.id.status_bar_play,
                                        R.mipmap.play);
                                bigContentView.setImageViewResource(R.id.status_bar_play,
                                        R.mipmap.play);
                                // The fragment's play button is kept in step with the
                                // notification.
                                mPlay.setImageResource(R.mipmap.play);
                                showNotification();
                            } else {
                                mActivity.mMusicPlayer.setPlayWhenReady(true);
                                contentView.setImageViewResource(R.id.status_bar_play,
                                        R.mipmap.pause);
                                bigContentView.setImageViewResource(R.id.status_bar_play,
                                        R.mipmap.pause);
                                mPlay.setImageResource(R.mipmap.pause);
                                showNotification();
                            }
                        }
                    } else if (action.equals("action.stop")) {
                        if (mActivity.mMusicPlayer != null) {
                            mActivity.mMusicPlayer.setPlayWhenReady(false);
                            mPlay.setImageResource(R.mipmap.play);
                            stopForeground(true);
                            stopSelf();
                        }
                    } else if (action.equals("action.next")) {
                        if (mActivity.mMusicPlayer != null) {
                            playNextSong();
                            showNotification();
                        }
                    } else if (action.equals("action.prev")) {
                        if (mActivity.mMusicPlayer != null) {
                            playPreviousSong();
                            showNotification();
                        }
                    } else if (action.equals("action.stopforeground")) {
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
            return START_STICKY;
        }
    }

    /**
     * Gesture overlay views bound in onCreateView; brightness and volume each have a layout, an
     * icon and a progress bar.
     */
    RelativeLayout brightnessRelativeLayout;
    RelativeLayout volumeRelativeLayout;
    ImageView brightnessImageView;
    ProgressBar brightnessProgressBar;
    ProgressBar volumeProgressBar;
    ImageView volumeImageView;
    /**
     * Pixel length of a full-range gesture, set by the layout listener in onCreateView and used as
     * the divisor for brightness and volume.
     */
    int gestureMaxLength;
    TextView seekStatusText;
    /**
     * Fraction of the player area's shorter side that makes up a full-range gesture.
     */
    private final float MAX_GESTURE_LENGTH = 0.75F;

    /**
     * Size of the player area recorded at its first layout; onHorizontalScroll seeks only when the
     * width is above 0.
     */
    int playNowWidth;
    int playNowHeight;
    private RelativeLayout mPlayNow;
    /**
     * Player window index read at the latest horizontal scroll.
     */
    int windowIndex = 0;
    float mStartTimeTouched = 0.0F;
    /**
     * Maximum volume index taken from the AudioReactor in initExoPlayer, scaled by the volume
     * gesture.
     */
    int maxVolume = 0;
    AudioReactor audioReactor;
    /**
     * True from the first horizontal scroll until finger up; while set, brightness and volume
     * deltas are ignored.
     */
    boolean isScrolling = false;

    /**
     * Results of seekToGesture; seekPosition is the millisecond target that onTouch seeks to on
     * finger up.
     */
    int seekIndex = 0;
    long seekPosition = 0L;
    /**
     * Holds the brightness chosen by the gesture under Constants.BRIGHTNESS_FLOAT_PREF.
     */
    AppPreferences appPreferences;
}
