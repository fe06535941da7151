/*
 * Runs the app's main screen: a single fragment frame switched by a bottom tab bar and a floating
 * action menu, plus the one ExoPlayer instance that the now-playing screen drives and whose state
 * is pushed into FragNowPlay's static views. YouTube links are resolved by YouTubeExtractor into
 * lists of format maps (keys "title", "url", "mime") that feed a quality dialog, the Downloads
 * activity or a FragNowPlay argument bundle. At startup a Volley request fills Config fields from
 * the server, may show an update dialog, adds a banner and starts a repeating full-screen ad on a
 * static handler, which a local "adrun" broadcast can stop or restart. Phone-call listeners pause
 * playback when the phone rings. onDestroy undoes these registrations, releases the player and
 * empties FragNowPlay's static playlist.
 */
package com.daldelor.mjtube.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.daldelor.mjtube.Fragments.LiveTv.TvChannelsFragment;
import com.daldelor.mjtube.Fragments.movies.FragAllMovies;
import com.daldelor.mjtube.Fragments.movies.FragMovies;
import com.daldelor.mjtube.Fragments.movies.FragMoviesView;
import com.daldelor.mjtube.Fragments.movies.FragNewMovies;
import com.daldelor.mjtube.Fragments.movies.FragWebMovies;
import com.daldelor.mjtube.Fragments.movies.LatestMovies;
import com.daldelor.mjtube.Fragments.movies.WatchVideoFragment;
import com.daldelor.mjtube.Fragments.music.FragAlbums;
import com.daldelor.mjtube.Fragments.music.FragMusic;
import com.daldelor.mjtube.Fragments.player.FragNowPlay;
import com.daldelor.mjtube.Fragments.search.FragSearch;
import com.daldelor.mjtube.Fragments.videos.FragVideo;
import com.daldelor.mjtube.Fragments.videos.FragVideoView;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AppController;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Internet;
import com.daldelor.mjtube.Utils.MyProgressDialog;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the click listener for every tab and FAB view, as the event listener of mMusicPlayer,
 * and as the connectivity listener registered with InternetAvailabilityChecker in onCreate.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, Player.EventListener, InternetConnectivityListener {
    /**
     * Static, so runnables posted here belong to no single activity instance; onDestroy clears
     * them with removeMessages(0), which works because posted runnables carry message code 0.
     */
    public static Handler mAdHandler = new Handler();
    /**
     * Static flag that is true between onStart and onStop; the update dialog is only built and
     * shown while it is set.
     */
    private static boolean active = false;
    public MyProgressDialog mPdialog;
    public Toolbar mToolbar;
    public TextView mTitle;
    public ProgressBar mProgress;
    public FloatingActionButton mFab, mDownload, mShare, mRating, mAbout;
    public LinearLayout mMoviesLay, mVideoLay, mMusicLay, mTvLay, mSearchLay, mPlayingLay, mTabLay, mAboutlay, mSharelay, mDownloadLay,
            mRatelay, mAdLay;
    /**
     * Created in onCreate and released in onDestroy; public so fragments can drive it, while this
     * activity receives its state changes and errors.
     */
    public SimpleExoPlayer mMusicPlayer;
    /**
     * mMusicType is the preferred quality title that checkUrl compares, case-insensitively,
     * against titles such as "360p"; the empty string means no preference.
     */
    public String mMusicType = "", mSongTitle = "", mImage = "", mVideoId = "", mTv = "";
    public SharedPreferences mSharedPreferences;
    public String imageUrl = Config.homeurl + "images/logo.png";
    /**
     * isAdLoaded becomes true on the first received banner and stays true, so later banner
     * failures no longer hide mAdLay; isPlaying follows the player state, true only in
     * STATE_READY.
     */
    public boolean isAdLoaded = false, isPlaying = false;
    /**
     * Built in onCreate with the same 60 s timeout as adViewApi's request; public so other screens
     * can apply it to their own Volley requests.
     */
    public RetryPolicy mPolicy;
    private TextView mMusictext, mMoviestext, mVideotext, mSearchtext, mPlayingtext, mShareTxt, mDownloadTxt, mRatingTxt,
            mAboutText,mTvText;
    private ImageView mPlayingImage, mMusicImage, mMoviesImage, mVideoImage, mSearchImage, mBack,mTvImage;
    private Boolean isFabOpen = false;
    private Animation mFab_open, mFab_close, mFabRotate_forward, mFabRotate_backward;
    private InternetAvailabilityChecker mInternetAvailabilityChecker;
    private YouTubeExtractor mYouTubeUriExtractor;
    /**
     * Timeout in milliseconds for each Volley attempt, used by both adViewApi and mPolicy.
     */
    private int socketTimeout = 60000;    // 60 seconds
    /**
     * doubleBackToExitPressedOnce is armed by the first Back press on the movies root and reset
     * 2000 ms later. isAdLoad turns true only after a successful config response; until then the
     * repeating ad runnables skip loadFulAd.
     */
    private boolean doubleBackToExitPressedOnce = false, isAdLoad = false;
    private StartAppAd mStartAppAd;
    /**
     * Both listener objects are kept as fields so onDestroy can unregister the same instances that
     * callReciever registered.
     */
    private CallStateListener callStateListener;
    private PhoneStateListener phoneStateListener;
    /**
     * Carries the delayed status-bar re-hide from setStatusbarVisibility; showStatusBar and
     * onDestroy clear it with removeMessages(0).
     */
    private Handler mControlHandler = new Handler();
    /**
     * mIsStateAlreadySaved is set by onNewIntent for a "player" intent and consumed once in
     * onResume. isFirstLoad makes the first connectivity callback do nothing else, and
     * isErrorOccur records a player error so a later reconnect can retry.
     */
    private boolean mIsStateAlreadySaved = false,isFirstLoad=false,isErrorOccur=false;
    /**
     * Shows a full-screen ad only when the server config has arrived; it reads isAdLoad each time
     * it runs.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (isAdLoad) {
                loadFulAd();
            }
        }
    };

    /**
     * Registered in onCreate for the local action "adrun" and removed in onDestroy; the "appkey"
     * extra decides whether the ad chain is started or stopped.
     */
    private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String foreground=intent.getStringExtra("appkey");
            checkForegroundApp(foreground);
        }
    };

    /**
     * With Config.IsAvailableOnStore equal to "true", it tries the store app URI first and then
     * the store web page, each through MyStartActivity, which turns a missing handler into false;
     * only if both fail is a toast shown. Otherwise it opens Config.RateAppLink directly, without
     * that fallback.
     */
    private void RateApp() {
        if (Config.IsAvailableOnStore.equalsIgnoreCase("true")) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("market://details?id=com.demodev.mjtube"));
            if (!MyStartActivity(rateIntent)) {
                rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.sampledev.mjtube"));
                if (!MyStartActivity(rateIntent)) {
                    Toast.makeText(this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse(Config.RateAppLink));
            startActivity(rateIntent);
        }
    }

    /**
     * Builds a call listener for both API paths but registers only one: TelephonyCallback on API S
     * and later, PhoneStateListener.listen below. It runs in onCreate before mMusicPlayer is
     * created; because onCreate runs on the main thread and both callbacks are delivered there, no
     * callback can run and read mMusicPlayer until onCreate has returned.
     */
    private void callReciever() {
        phoneStateListener=new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {

                // Only the ringing state acts; clearing playWhenReady pauses without losing the
                // position, and the play icon is reset only if the now-playing button currently
                // exists.
                if(state == TelephonyManager.CALL_STATE_RINGING && mMusicPlayer.getPlayWhenReady()){//Incoming call: Pause music
                    mMusicPlayer.setPlayWhenReady(false);
                    if (FragNowPlay.mPlay!=null) {
                        FragNowPlay.mPlay.setImageResource(R.mipmap.play);
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // The CallStateListener subclass is marked for API S, so it is only created there; on
        // older devices the field stays null, which onDestroy checks before unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callStateListener=new CallStateListener() {
                @RequiresApi(api = Build.VERSION_CODES.S)
                @Override
                public void onCallStateChanged(int state) {
                    if(state == TelephonyManager.CALL_STATE_RINGING && mMusicPlayer.getPlayWhenReady()){//Incoming call: Pause music
                        mMusicPlayer.setPlayWhenReady(false);
                        if (FragNowPlay.mPlay!=null) {
                            FragNowPlay.mPlay.setImageResource(R.mipmap.play);
                        }
                    }
                }
            };
        }
        TelephonyManager telephonyManager=((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without the phone-state permission on API S or later, the method returns here and
            // incoming calls do not pause playback.
            if (telephonyManager==null || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                return;

            telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateListener);
        }
        else{
            if (telephonyManager!=null){
                telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * "foreground" calls setAdHandler, so each such broadcast starts one more repeating ad
     * runnable; "background" removes every runnable posted on mAdHandler, including the first 60 s
     * ad from onCreate. Empty or other values change nothing.
     */
    private void checkForegroundApp(String appKey) {
        if (!TextUtils.isEmpty(appKey)){
            if (appKey.equalsIgnoreCase("foreground")){
                if (mAdHandler!=null)
                setAdHandler();
            }
            else if (appKey.equalsIgnoreCase("background")){
                if (mAdHandler!=null)
                mAdHandler.removeMessages(0);
            }
        }
    }

    /**
     * The "bundle" preferences file can hold one pending play request. When a URL is present, its
     * fields go into a FragNowPlay bundle (the stored key "id" becomes "videoId") and the whole
     * file is cleared, so the request plays once. onResume calls this before anything else.
     */
    private void checkSharedPref() {
        SharedPreferences sharedPreferences=getSharedPreferences("bundle",MODE_PRIVATE);
        if (sharedPreferences!=null){
            String url=sharedPreferences.getString("url","");
            if (!TextUtils.isEmpty(url) && url.length()>0){
                Bundle bundle=new Bundle();
                bundle.putString("url",sharedPreferences.getString("url",""));
                bundle.putString("type",sharedPreferences.getString("type",""));
                bundle.putString("image",sharedPreferences.getString("image",""));
                bundle.putString("title",sharedPreferences.getString("title",""));
                bundle.putString("download",sharedPreferences.getString("download",""));
                bundle.putString("videoId",sharedPreferences.getString("id",""));
                displayViewOther(2,bundle);
                sharedPreferences.edit().clear().apply();
            }
        }
    }

    // Plays the quality matching mMusicType if there is one, otherwise the first available of high, other, custom, low.
    private void checkUrl(String low, String lowtitle, String high, String hightitle, String other, String othertitle,
                          String custom, String customtitle, String title, String image,String videoId) {
        // The empty-preference branch. Example with no preference, high empty and other set: the
        // other URL plays under othertitle. With mMusicType "720p" matching only customtitle, the
        // custom URL plays even if high is also present.
        if (TextUtils.isEmpty(mMusicType) && mMusicType.equalsIgnoreCase("")) {
            if (!TextUtils.isEmpty(high) && !high.equalsIgnoreCase("")) {
                playVideo(high, hightitle, image, title,videoId);
            } else if (!TextUtils.isEmpty(other) && !other.equalsIgnoreCase("")) {
                playVideo(other, othertitle, image, title,videoId);
            } else if (!TextUtils.isEmpty(custom) && !custom.equalsIgnoreCase("")) {
                playVideo(custom, customtitle, image, title,videoId);
            } else if (!TextUtils.isEmpty(low) && !low.equalsIgnoreCase("")) {
                playVideo(low, lowtitle, image, title,videoId);
            } else {
                Toast.makeText(MainActivity.this, "This video can't be play", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Records whether the preferred title matched one of the four; an unmatched
            // preference, such as "1080p" here, falls through to the default order below.
            boolean playing = false;
            if (mMusicType.equalsIgnoreCase(hightitle)) {
                playVideo(high, hightitle, image, title,videoId);
                playing = true;
            } else if (mMusicType.equalsIgnoreCase(othertitle)) {
                playVideo(other, othertitle, image, title,videoId);
                playing = true;
            } else if (mMusicType.equalsIgnoreCase(customtitle)) {
                playVideo(custom, customtitle, image, title,videoId);
                playing = true;
            } else if (mMusicType.equalsIgnoreCase(lowtitle)) {
                playVideo(low, lowtitle, image, title,videoId);
                playing = true;
            }
            if (!playing) {
                if (!TextUtils.isEmpty(high) && !high.equalsIgnoreCase("")) {
                    playVideo(high, hightitle, image, title,videoId);
                } else if (!TextUtils.isEmpty(other) && !other.equalsIgnoreCase("")) {
                    playVideo(other, othertitle, image, title,videoId);
                } else if (!TextUtils.isEmpty(custom) && !custom.equalsIgnoreCase("")) {
                    playVideo(custom, customtitle, image, title,videoId);
                } else if (!TextUtils.isEmpty(low) && !low.equalsIgnoreCase("")) {
                    playVideo(low, lowtitle, image, title,videoId);
                } else {
                    Toast.makeText(MainActivity.this, "This video can't be play", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so it can be called from onDestroy
     * whether or not a dialog was ever opened.
     */
    private void dismissProgressDialog() {
        if (mPdialog != null && mPdialog.isShowing())
            mPdialog.dismiss();
    }

    /**
     * Fetches a fixed cover image in the background and stores its bitmap in a static Config field
     * for other screens. The field keeps its earlier value until the image arrives, and the cast
     * assumes Glide returns a BitmapDrawable.
     */
    private void glideDjJohalDownload()
    {
        Glide.with(this)
                .load("http://lq.djring.com/covers/52269.jpg")
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                        Config.DjJohalBitmap=bitmap;
                    }
                });
    }

    /**
     * Same as the other cover download, but the result goes into Config.bitmap.
     */
    private void glideDownload()
    {
        Glide.with(this)
                .load("https://static.jatt.link/thumbs/100_100/necvi.jpg")
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                        Config.bitmap=bitmap;
                    }
                });
    }
    /**
     * Calls popBackStack count+1 times; each call only schedules a pop, and scheduled pops run in
     * order before any transaction committed afterwards, so displayReplace's replace lands on an
     * emptied stack. Nothing is scheduled while the activity is finishing.
     */
    private void goBack(){
            if (!MainActivity.this.isFinishing()) {
                FragmentManager fm = getSupportFragmentManager();
                for (int i=0;i<=fm.getBackStackEntryCount();i++) {
                    fm.popBackStack();
                }
            }
    }

    /**
     * The banner is added to mAdLay, which is shown at once; on failure it is hidden again only if
     * no banner has ever loaded in this activity.
     */
    private void loadAd() {
        Banner banner = new Banner(this, new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                isAdLoaded = true;
                if (mAdLay.getVisibility() == View.GONE) {
                    mAdLay.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                if (!isAdLoaded && mAdLay.getVisibility() == View.VISIBLE) {
                    mAdLay.setVisibility(View.GONE);
                }
            }
            @Override
            public void onImpression(View view) {
            }
            @Override
            public void onClick(View view) {
            }
        });
        RelativeLayout.LayoutParams bannerParameters =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        banner.loadAd();
        mAdLay.setVisibility(View.VISIBLE);
        mAdLay.addView(banner, bannerParameters);
    }

    /**
     * Packs one chosen stream into FragNowPlay's arguments along with the list position. The
     * paging token and list URL are added only when mYoutubeUrl is non-empty, which happens only
     * after getVideoPlaySize was called with a list URL.
     */
    private void playVideo(String previousUrl, String previousQuality, String image, String title,String videoId) {
        Bundle bundle = new Bundle();
        bundle.putString("url", previousUrl);
        bundle.putString("image", image);
        bundle.putString("title", title);
        bundle.putString("type", previousQuality);
        bundle.putString("videoId", videoId);
        bundle.putInt("position", mPosition);
        if (!TextUtils.isEmpty(mYoutubeUrl)) {
            bundle.putString("token", mNextToken);
            bundle.putString("youtubeUrl", mYoutubeUrl);
        }
        displayViewOther(2, bundle);
    }

    /**
     * Same back-stack clearing as goBack, but without the finishing check and with any exception
     * logged instead of thrown.
     */
    private void removeAll() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                for (int i = 0; i <= fm.getBackStackEntryCount(); i++) {
                    fm.popBackStack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a plain-text share through the system chooser; the text is the store page when Config
     * says the app is on the store, otherwise Config.ShareLink.
     */
    private void shareApp() {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        String share;

        if (Config.IsAvailableOnStore.equalsIgnoreCase("true")) {
            share = "https://play.google.com/store/apps/details?id=com.sampledev.mjtube";
        } else {
            share = Config.ShareLink;
        }
        i.putExtra(Intent.EXTRA_SUBJECT, "Music Junction App");
        i.putExtra(Intent.EXTRA_TEXT, share);
        startActivity(Intent.createChooser(i, "Share via"));

    }

    /**
     * The dialog cannot be dismissed by Back or an outside tap, only by its two buttons. Update
     * opens the store page for this app's own package name when Config.IsAvailableOnStore is
     * "true", otherwise Config.ShareLink. It is shown only while the activity is started.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.youAreNotUpdatedTitle));
        builder.setMessage(getString(R.string.youAreNotUpdatedMessage));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setData(Uri.parse(Config.ShareLink));
                if (Config.IsAvailableOnStore.equalsIgnoreCase("true")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } else {
                    startActivity(shareIntent);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (active) {
            builder.show();
        }
    }

    /**
     * Fetches the server config without caching. A response whose "success" is "1" fills Config
     * and starts both ads; a missing key or unparsable body throws into the catch, so nothing
     * further is applied and no retry follows. Only a network or HTTP failure reaches the error
     * listener and its 60 s retry.
     */
    public void adViewApi() {
        String url = Config.homeurl + "api.php";
        StringRequest jsObjRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsobj = new JSONObject(response);
                    if (jsobj.getString("success").equalsIgnoreCase("1")) {
                        String bannerId = jsobj.getString("bannerID");
                        String fullBannerId = jsobj.getString("fullBannerID");
                        String listBannerId = jsobj.getString("listBannerID");
                        String timer = jsobj.getString("timer");
                        String movies = jsobj.getString("movies");
                        String watchVideoMovies = jsobj.getString("watchvideomovie");
                        String searchMovies = jsobj.getString("search");
                        String watchvideosearch = jsobj.getString("watchvideosearch");
                        String versionCode = jsobj.getString("version");
                        String isvarified = jsobj.getString("isvarified");
                        String isavailable = jsobj.getString("isavailable");
                        // The version check runs before the Config fields are set, so the update
                        // dialog reads Config.IsAvailableOnStore as it was before this response.
                        showForceUpdateDialog(versionCode);
                        Config.IsVerified = isvarified;
                        Config.IsAvailableOnStore = isavailable;
                        Config.Movies = movies;
                        Config.BollywoddMovies="https://filmyhit.lol/";
                        Config.WatchVideoMovies = watchVideoMovies;
                        Config.SearchMovies = searchMovies;
                        Config.WatchVideoSearch = watchvideosearch;
                        Config.isDownload = jsobj.getString("isDownload");
                        Config.BannerID = bannerId;
                        Config.ListBannerID = listBannerId;
                        // Config.timer is later used as a postDelayed delay, so it is in
                        // milliseconds: "120000" means a full-screen ad every two minutes. A
                        // non-numeric value throws here, after the earlier Config fields are set
                        // but before isAdLoad, so ads stay off.
                        Config.timer = Integer.parseInt(timer);
                        Config.FullScreenID = fullBannerId;
                        // isAdLoad must be set before setAdHandler so that the first timed run,
                        // and the 60 s ad from onCreate, actually show an ad.
                        isAdLoad = true;
                        setAdHandler();
                        loadAd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request issues a fresh one a minute later, while this activity lives.
                // The chain continues until some response arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            adViewApi();
                        }
                    }
                }, 60000);
                error.printStackTrace();
            }
        });

        // Each attempt may take up to 60 s, and Volley's default retries and backoff run before
        // the error listener, and its 60 s re-request, is reached.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(retryPolicy);
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * One button is built per format map, in list order, labelled with its "title". With action
     * "play", a tap opens FragNowPlay with that stream; any other action starts Downloads with
     * url, mime, title, image, videoId and the quality title. The dialog is dismissed before
     * either step.
     */
    public void alertVideoDialog(final ArrayList<HashMap<String, String>> formats, final String action, final String image, final String title,final String videoId) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.download_dialog);
        dialog.setCancelable(true);

        TextView mVideoTitle = dialog.findViewById(R.id.video);
        TextView mVideoText = dialog.findViewById(R.id.title);
        TextView mDownload = dialog.findViewById(R.id.download);
        mVideoTitle.setVisibility(View.GONE);
        mVideoText.setVisibility(View.VISIBLE);
        mVideoText.setText("Select Download Quality");
        mDownload.setVisibility(View.GONE);

        final LinearLayout layout =dialog.findViewById(R.id.dialog_lay);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(10, 10, 10, 10);

        // The array is kept so each click handler can read its own button's url and mime tags
        // through the captured index.
        final Button[] buttons = new Button[formats.size()];
        for (int i = 0; i < formats.size(); i++) {
            buttons[i] = new Button(this);
            buttons[i].setText(formats.get(i).get("title"));
            buttons[i].setId(i);
            buttons[i].setTextSize(14);
            final int index = i;
            buttons[i].setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.rounded_buton));
            buttons[i].setTextColor(Color.WHITE);
            buttons[i].setWidth(250);
            buttons[i].setHeight(40);
            buttons[i].setGravity(Gravity.CENTER);
            buttons[i].setPadding(5, 5, 5, 5);
            buttons[i].setLayoutParams(buttonLayoutParams);
            buttons[i].setTag(R.id.url, formats.get(i).get("url"));
            buttons[i].setTag(R.id.mime, formats.get(i).get("mime"));
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (action.equalsIgnoreCase("play")) {
                        String tag = buttons[index].getTag(R.id.url).toString();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", tag);
                        bundle.putString("image", image);
                        bundle.putString("title", title);
                        bundle.putString("type", formats.get(index).get("title"));
                        bundle.putString("videoId", videoId);
                        displayViewOther(2, bundle);
                    } else {
                        if (formats != null) {
                            String tag = buttons[index].getTag(R.id.url).toString();
                            String mime = buttons[index].getTag(R.id.mime).toString();
                            Intent intent = new Intent(MainActivity.this, Downloads.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", tag);
                            bundle.putString("videoId", videoId);
                            bundle.putString("title", title);
                            bundle.putString("image", image);
                            bundle.putString("mime", mime);
                            bundle.putString("type", formats.get(index).get("title"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            if (!isFinishing()){
                                Toast.makeText(MainActivity.this, "Not available for download", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            layout.addView(buttons[i]);
        }
        dialog.show();
    }

    /**
     * Shows the video thumbnail and title: tapping the thumbnail plays a stream at once, while
     * tapping the download row reveals one download button per format. Download buttons go
     * straight to the Downloads activity, with no play option.
     */
    public void alertYoutubeDialog(final ArrayList<HashMap<String, String>> formats, final String imageUrl, final String title, final String videoId) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.search_diaog);
        dialog.setCancelable(true);
        ImageView imageView = dialog.findViewById(R.id.videoImage);
        TextView textView = dialog.findViewById(R.id.title);
        RelativeLayout text = dialog.findViewById(R.id.download);

        RequestOptions options = new RequestOptions();
        options.placeholder(R.mipmap.spinner);
        Glide.with(this).setDefaultRequestOptions(options).load(imageUrl).into(imageView);
        textView.setText(title);

        final LinearLayout layout =dialog.findViewById(R.id.dialog_lay);
        // The quality buttons stay hidden until the download row is tapped.
        layout.setVisibility(View.GONE);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.setVisibility(View.VISIBLE);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Picks by title in the order 360p, 240p, 720p, 144p. Example: titles "720p" and
                // "360p" play the 360p stream. Audio entries never match, and when two entries
                // share a title the later one wins.
                String low = "", mediumUrl = "", highUrl = "", customUrl = "", lowtitle = "", mediumUrltitle = "", highUrltitle = "", customUrltitle = "";
                for (int i = 0; i < formats.size(); i++) {
                    if (formats.get(i).get("title").equalsIgnoreCase("240p")) {
                        mediumUrl = formats.get(i).get("url");
                        mediumUrltitle = formats.get(i).get("title");
                    } else if (formats.get(i).get("title").equalsIgnoreCase("360p")) {
                        low = formats.get(i).get("url");
                        lowtitle = formats.get(i).get("title");
                    } else if (formats.get(i).get("title").equalsIgnoreCase("720p")) {
                        highUrl = formats.get(i).get("url");
                        highUrltitle = formats.get(i).get("title");
                    } else if (formats.get(i).get("title").equalsIgnoreCase("144p")) {
                        customUrl = formats.get(i).get("url");
                        customUrltitle = formats.get(i).get("title");
                    }
                }
                if (!TextUtils.isEmpty(low) && !low.equalsIgnoreCase("")) {
                    playVideo(low, lowtitle, imageUrl, title,videoId);
                } else if (!TextUtils.isEmpty(mediumUrl) && !mediumUrl.equalsIgnoreCase("")) {
                    playVideo(mediumUrl, mediumUrltitle, imageUrl, title,videoId);
                } else if (!TextUtils.isEmpty(highUrl) && !highUrl.equalsIgnoreCase("")) {
                    playVideo(highUrl, highUrltitle, imageUrl, title,videoId);
                } else if (!TextUtils.isEmpty(customUrl) && !customUrl.equalsIgnoreCase("")) {
                    playVideo(customUrl, customUrltitle, imageUrl, title,videoId);
                } else {
                    Toast.makeText(MainActivity.this, "not able to play this video", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(10, 10, 10, 10);
        final Button[] buttons = new Button[formats.size()];
        for (int i = 0; i < formats.size(); i++) {
            buttons[i] = new Button(this);
            buttons[i].setText(formats.get(i).get("title"));
            buttons[i].setId(i);
            final int index = i;
            buttons[i].setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.rounded_buton));
            buttons[i].setTextColor(Color.WHITE);
            buttons[i].setWidth(250);
            buttons[i].setHeight(40);
            buttons[i].setGravity(Gravity.CENTER);
            buttons[i].setPadding(10, 10, 10, 10);
            buttons[i].setLayoutParams(buttonLayoutParams);
            buttons[i].setTag(R.id.url, formats.get(i).get("url"));
            buttons[i].setTag(R.id.mime, formats.get(i).get("mime"));
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    String tag = buttons[index].getTag(R.id.url).toString();
                    Intent intent = new Intent(MainActivity.this, Downloads.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", tag);
                    bundle.putString("videoId", videoId);
                    bundle.putString("title", title);
                    bundle.putString("image", imageUrl);
                    bundle.putString("mime", buttons[index].getTag(R.id.mime).toString());
                    bundle.putString("type", formats.get(index).get("title"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            layout.addView(buttons[i]);
        }

        dialog.show();
    }

    /**
     * Toggles the speed-dial menu. The four row layouts are clickable only while the menu is open,
     * so taps on the hidden rows do nothing. Each FAB action in onClick calls this again
     * afterwards, which closes the open menu.
     */
    public void animateFAB() {
        if (isFabOpen) {
            mDownload.hide();
            mShare.hide();
            mAbout.hide();
            mRating.hide();
            mFab.startAnimation(mFabRotate_backward);
            mShareTxt.startAnimation(mFab_close);
            mAboutText.startAnimation(mFab_close);
            mDownloadTxt.startAnimation(mFab_close);
            mRatingTxt.startAnimation(mFab_close);
            mDownloadLay.setClickable(false);
            mSharelay.setClickable(false);
            mRatelay.setClickable(false);
            mAboutlay.setClickable(false);
            isFabOpen = false;
            Log.d("Sam", "close");
        } else {

            mDownload.show();
            mShare.show();
            mAbout.show();
            mRating.show();
            mShareTxt.startAnimation(mFab_open);
            mAboutText.startAnimation(mFab_open);
            mDownloadTxt.startAnimation(mFab_open);
            mRatingTxt.startAnimation(mFab_open);
            mDownloadLay.setClickable(true);
            mSharelay.setClickable(true);
            mRatelay.setClickable(true);
            mAboutlay.setClickable(true);
            isFabOpen = true;
            Log.d("Sam", "open");
        }
    }

    /**
     * Flags 0 to 5 stand for music, movies, video, search, now playing and TV. The chosen tab's
     * icon and text turn green200 and all others white, and the chosen tab is disabled so tapping
     * it again does not reload it; any other flag changes nothing.
     */
    public void colorChange(int flag) {
        switch (flag) {
            case 0:
                mMusicImage.setColorFilter(mMusicImage.getContext().getResources().getColor(R.color.green200), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMoviesImage.setColorFilter(mMoviesImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mTvImage.setColorFilter(mTvImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mVideoImage.setColorFilter(mVideoImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mSearchImage.setColorFilter(mSearchImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mPlayingImage.setColorFilter(mPlayingImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMusictext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green200));
                mMoviestext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mTvText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mVideotext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mSearchtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mPlayingtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMusicLay.setEnabled(false);
                mVideoLay.setEnabled(true);
                mMoviesLay.setEnabled(true);
                mSearchLay.setEnabled(true);
                mPlayingLay.setEnabled(true);
                mTvLay.setEnabled(true);
                break;
            case 1:
                mMusicImage.setColorFilter(mMusicImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMoviesImage.setColorFilter(mMoviesImage.getContext().getResources().getColor(R.color.green200), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mVideoImage.setColorFilter(mVideoImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mSearchImage.setColorFilter(mSearchImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mPlayingImage.setColorFilter(mPlayingImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mTvImage.setColorFilter(mTvImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMusictext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMoviestext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green200));
                mVideotext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mSearchtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mPlayingtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mTvText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMusicLay.setEnabled(true);
                mVideoLay.setEnabled(true);
                mMoviesLay.setEnabled(false);
                mSearchLay.setEnabled(true);
                mPlayingLay.setEnabled(true);
                mTvLay.setEnabled(true);
                break;
            case 2:
                mMusicImage.setColorFilter(mMusicImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMoviesImage.setColorFilter(mMoviesImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mVideoImage.setColorFilter(mVideoImage.getContext().getResources().getColor(R.color.green200), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mTvImage.setColorFilter(mTvImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mSearchImage.setColorFilter(mSearchImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mPlayingImage.setColorFilter(mPlayingImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMusictext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMoviestext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mVideotext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green200));
                mSearchtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mPlayingtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mTvText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMusicLay.setEnabled(true);
                mVideoLay.setEnabled(false);
                mMoviesLay.setEnabled(true);
                mSearchLay.setEnabled(true);
                mPlayingLay.setEnabled(true);
                mTvLay.setEnabled(true);
                break;
            case 3:
                mMusicImage.setColorFilter(mMusicImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMusictext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMoviestext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mVideotext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mSearchtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green200));
                mPlayingtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mTvText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMoviesImage.setColorFilter(mMoviesImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mVideoImage.setColorFilter(mVideoImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mSearchImage.setColorFilter(mSearchImage.getContext().getResources().getColor(R.color.green200), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mTvImage.setColorFilter(mTvImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mPlayingImage.setColorFilter(mPlayingImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMusicLay.setEnabled(true);
                mVideoLay.setEnabled(true);
                mMoviesLay.setEnabled(true);
                mSearchLay.setEnabled(false);
                mPlayingLay.setEnabled(true);
                mTvLay.setEnabled(true);
                break;
            case 4:
                mMusicImage.setColorFilter(mMusicImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMoviesImage.setColorFilter(mMoviesImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mVideoImage.setColorFilter(mVideoImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mSearchImage.setColorFilter(mSearchImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mPlayingImage.setColorFilter(mPlayingImage.getContext().getResources().getColor(R.color.green200), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mTvImage.setColorFilter(mTvImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMusictext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMoviestext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mVideotext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mSearchtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mTvText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mPlayingtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green200));
                mMusicLay.setEnabled(true);
                mVideoLay.setEnabled(true);
                mMoviesLay.setEnabled(true);
                mSearchLay.setEnabled(true);
                mTvLay.setEnabled(true);
                mPlayingLay.setEnabled(false);
                break;
            case 5:
                mPlayingImage.setColorFilter(mPlayingImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMusicImage.setColorFilter(mMusicImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMoviesImage.setColorFilter(mMoviesImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mVideoImage.setColorFilter(mVideoImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mSearchImage.setColorFilter(mSearchImage.getContext().getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mTvImage.setColorFilter(mTvImage.getContext().getResources().getColor(R.color.green200), android.graphics.PorterDuff.Mode.SRC_ATOP);
                mMusictext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMoviestext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mTvText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green200));
                mVideotext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mSearchtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mPlayingtext.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                mMusicLay.setEnabled(true);
                mVideoLay.setEnabled(true);
                mMoviesLay.setEnabled(true);
                mTvLay.setEnabled(false);
                mSearchLay.setEnabled(true);
                mPlayingLay.setEnabled(true);
                break;
        }
    }

    /**
     * Clears the back stack, then replaces the frame without adding a back-stack entry, so Back on
     * the new screen reaches onBackPressed's root handling. Flags 4 and 5 both open the TV
     * channels list. The bundle is not passed on, and an unknown flag only clears the stack.
     */
    public void displayReplace(int fragnum, Bundle bundle) {
        goBack();
        Fragment fragment = null;
        switch (fragnum) {
            case 0:
                fragment = new FragMusic();
                break;
            case 1:
                fragment = new FragMovies();
                break;
            case 2:
                fragment = new FragVideo();
                break;
            case 3:
                fragment = new FragSearch();
                break;
            case 4:
            case 5:
                fragment = new TvChannelsFragment();
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            fragmentTransaction.replace(R.id.frame, fragment, "")
                    .commit();
        }
    }

    public void displayViewOther(int fragnum, Bundle bundle) {
        // The FAB menu is closed and the FAB hidden even when fragnum opens nothing. Case 4 leaves
        // fragment null.
        if (isFabOpen) {
            animateFAB();
        }
        mFab.hide();
        Fragment fragment = null;
        switch (fragnum) {
            case 0:
                fragment = new FragAlbums();
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new FragAllMovies();
                fragment.setArguments(bundle);
                break;
            case 2:
                // Opening the player also moves the tab highlight to Now Playing.
                colorChange(4);
                fragment = new FragNowPlay();
                fragment.setArguments(bundle);
                break;
            case 3:
                fragment = new WatchVideoFragment();
                fragment.setArguments(bundle);
                break;
            case 4:
                break;
            case 5:
                fragment = new FragVideoView();
                fragment.setArguments(bundle);
                break;
            case 6:
                fragment = new FragMoviesView();
                fragment.setArguments(bundle);
                break;
            case 7:
                fragment = new FragWebMovies();
                fragment.setArguments(bundle);
                break;
            case 8:
                fragment = new LatestMovies();
                fragment.setArguments(bundle);
                break;
            case 9:
                fragment = new FragNewMovies();
                fragment.setArguments(bundle);
                break;
        }

        // The transaction goes on the back stack, so Back returns to the previous screen. Errors,
        // such as a commit after the state has been saved (which throws IllegalStateException),
        // are logged instead of crashing.
        if (fragment != null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                fragmentTransaction.addToBackStack(null).replace(R.id.frame, fragment, "")
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Context from the last play request that came from a list: list position, paging token and
     * list URL, consumed by playVideo.
     */
    private String mYoutubeUrl="",mNextToken="";
    private int mPosition;
    /**
     * Resolves Config.PLAYVIDEO plus the id, sorts the streams into four slots by tag, and lets
     * checkUrl choose one. Example: with only tags 18 and 22 present, hd and hd720 are filled and
     * passed as "other" and "custom"; with no preference the tag-18 stream plays. Cancelling the
     * progress dialog cancels the extraction.
     */
    @SuppressLint("StaticFieldLeak")
    public void getVideoPlaySize(final String url, final String image, final String title,final String token, final String youtubeUrl, final int position) {
        // playVideo reads these three fields rather than taking them as parameters. A play
        // started from alertYoutubeDialog finds them cleared by getYoutubeVideo.
        mPosition=position;
        mYoutubeUrl=youtubeUrl;
        mNextToken=token;
        String youtubeLink = Config.PLAYVIDEO + url;
        mPdialog.setMessage("Please wait...");
        mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mYouTubeUriExtractor.cancel(true);
            }
        });
        mPdialog.show();
        mYouTubeUriExtractor = new YouTubeExtractor(MainActivity.this) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
                // A null result means extraction failed: the dialog closes, a toast is shown and
                // nothing plays.
                if (ytFiles == null) {
                    mPdialog.dismiss();
                    Toast.makeText(MainActivity.this, "There are some problem. Please try after some.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String low = "", high = "", hd = "", hd720 = "", low_title = "", high_title = "", hd_title = "", hd720_title = "";
                for (int i = 0; i < ytFiles.size(); i++) {
                    int itag = ytFiles.keyAt(i);
                    YtFile ytFile = ytFiles.get(itag);
                    // Entries with height -1 are skipped, so only video streams can be picked
                    // here.
                    if (ytFile.getFormat().getHeight() != -1) {
                        // SparseArray iterates keys in ascending order, so a slot shared by
                        // several tags keeps the last one. Example: with tags 17 and 84 both
                        // present, low ends up with 84's URL and title.
                        if (ytFile.getFormat().getItag() == 17 || ytFile.getFormat().getItag() == 18 || ytFile.getFormat().getItag() == 22 || ytFile.getFormat().getItag() == 36 || ytFile.getFormat().getItag() == 84) {
                            if (ytFile.getFormat().getItag() == 36) {
                                high = ytFile.getUrl();
                                high_title = ytFile.getFormat().getHeight() + "p";
                            } else if (ytFile.getFormat().getItag() == 18) {
                                hd = ytFile.getUrl();
                                hd_title = ytFile.getFormat().getHeight() + "p";
                            } else if (ytFile.getFormat().getItag() == 22) {
                                hd720 = ytFile.getUrl();
                                hd720_title = ytFile.getFormat().getHeight() + "p";
                            } else {
                                low = ytFile.getUrl();
                                low_title = ytFile.getFormat().getHeight() + "p";
                            }
                        } else if (ytFile.getFormat().getItag() == 91 || ytFile.getFormat().getItag() == 92 || ytFile.getFormat().getItag() == 93 || ytFile.getFormat().getItag() == 94 || ytFile.getFormat().getItag() == 95) {
                            if (ytFile.getFormat().getItag() == 92) {
                                high = ytFile.getUrl();
                                high_title = ytFile.getFormat().getHeight() + "p";
                            } else if (ytFile.getFormat().getItag() == 93) {
                                hd = ytFile.getUrl();
                                hd_title = ytFile.getFormat().getHeight() + "p";
                            } else if (ytFile.getFormat().getItag() == 95) {
                                hd720 = ytFile.getUrl();
                                hd720_title = ytFile.getFormat().getHeight() + "p";
                            } else {
                                low = ytFile.getUrl();
                                low_title = ytFile.getFormat().getHeight() + "p";
                            }
                        }
                    }
                }
                // The id that was passed in doubles as the videoId for the player bundle.
                checkUrl(low, low_title, high, high_title, hd, hd_title, hd720, hd720_title, title, image, url);
                mPdialog.dismiss();
            }
        };
        mYouTubeUriExtractor.extract(youtubeLink, true, true);
    }

    /**
     * Lists every accepted stream, both audio and video, and opens alertVideoDialog with them;
     * action "play" plays the chosen stream and anything else downloads it. Cancelling the
     * progress dialog cancels the extraction.
     */
    @SuppressLint("StaticFieldLeak")
    public void getVideoSizeN(final String url,final String action, final String image, final String title) {
        final String youtubeLink = Config.PLAYVIDEO + url;
        mPdialog.setMessage("Please wait...");

        mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mYouTubeUriExtractor.cancel(true);
            }
        });
        mPdialog.show();
        // A new list for each call, filled only inside the callback; this extraction does not
        // change the list-context fields that playVideo reads.
        final ArrayList<HashMap<String, String>> formats = new ArrayList<>();
        mYouTubeUriExtractor = new YouTubeExtractor(this) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
                if (ytFiles == null) {
                    mPdialog.dismiss();
                    Toast.makeText(MainActivity.this, "There are some problem. Please try after some.", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (int i = 0; i < ytFiles.size(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    int itag = ytFiles.keyAt(i);
                    YtFile ytFile = ytFiles.get(itag);
                    // Audio entries get a bitrate title, for example 128 gives "Audio 128 kbps".
                    // Video entries get height plus "p". Because keys are sorted, video formats
                    // come first in the list and audio ones after, and the dialog buttons appear
                    // in that order.
                    if (ytFile.getFormat().getHeight() == -1) {
                        if (ytFile.getFormat().getItag() == 140 || ytFile.getFormat().getItag() == 141 || ytFile.getFormat().getItag() == 249 || ytFile.getFormat().getItag() == 250 || ytFile.getFormat().getItag() == 251) {
                            map.put("title", "Audio " + ytFile.getFormat().getAudioBitrate() + " kbps");
                            map.put("url", ytFile.getUrl());
                            map.put("mime", ytFile.getFormat().getExt());
                            formats.add(map);
                        }
                    } else {
                        if (ytFile.getFormat().getItag() == 17 || ytFile.getFormat().getItag() == 18 || ytFile.getFormat().getItag() == 22 || ytFile.getFormat().getItag() == 36 || ytFile.getFormat().getItag() == 84) {
                            map.put("title", ytFile.getFormat().getHeight() + "p");
                            map.put("url", ytFile.getUrl());
                            map.put("mime", ytFile.getFormat().getExt());
                            formats.add(map);
                        } else if (ytFile.getFormat().getItag() == 91 || ytFile.getFormat().getItag() == 92 || ytFile.getFormat().getItag() == 93 || ytFile.getFormat().getItag() == 94 || ytFile.getFormat().getItag() == 95) {
                            map.put("title", ytFile.getFormat().getHeight() + "p");
                            map.put("url", ytFile.getUrl());
                            map.put("mime", ytFile.getFormat().getExt());
                            formats.add(map);
                        }
                    }
                }
                mPdialog.dismiss();
                // No accepted formats means a toast whose wording depends on the action, and no
                // dialog.
                if (formats.size() == 0) {
                    if (action.equalsIgnoreCase("play")) {
                        Toast.makeText(MainActivity.this, "This video can't be play", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "This video can't be download", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The dialog is skipped if the activity finished while extraction ran, since a
                    // dialog cannot be shown in a finishing window.
                    if (!MainActivity.this.isFinishing())
                    alertVideoDialog(formats, action, image, title,url);
                }
            }
        };
        mYouTubeUriExtractor.extract(youtubeLink, true, true);
    }

    /**
     * Handles a full link entered by the user; unlike the id-based methods, it adds no
     * Config.PLAYVIDEO prefix. Thumbnail, title and id for the dialog come from the extractor's
     * VideoMeta, not from the caller.
     */
    @SuppressLint("StaticFieldLeak")
    public void getYoutubeVideo(String url) {
        // Removes that one parameter with its trailing ampersand, so a query
        // "?feature=youtu.be&v=X" becomes "?v=X" before extraction.
        url = url.replace("feature=youtu.be&", "");
        // A pasted link is played on its own, with no list position, paging token or list URL.
        mPosition = 0;
        mYoutubeUrl = "";
        mNextToken = "";
        mPdialog.setMessage("Please wait...");
        mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mYouTubeUriExtractor.cancel(true);
            }
        });
        mPdialog.show();
        final ArrayList<HashMap<String, String>> formats = new ArrayList<>();
        mYouTubeUriExtractor = new YouTubeExtractor(this) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
                // A failed extraction here is treated as an incomplete or wrong link, so the toast
                // suggests entering the full URL or using search.
                if (ytFiles == null) {
                    mPdialog.dismiss();
                    Toast.makeText(MainActivity.this, "Please enter complete url or scroll above to search.", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (int i = 0; i < ytFiles.size(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    int itag = ytFiles.keyAt(i);
                    YtFile ytFile = ytFiles.get(itag);
                    if (ytFile.getFormat().getHeight() == -1) {
                        if (ytFile.getFormat().getItag() == 140 || ytFile.getFormat().getItag() == 141 || ytFile.getFormat().getItag() == 249 || ytFile.getFormat().getItag() == 250 || ytFile.getFormat().getItag() == 251) {
                            map.put("title", "Audio " + ytFile.getFormat().getAudioBitrate() + " kbps");
                            map.put("url", ytFile.getUrl());
                            map.put("mime", ytFile.getFormat().getExt());
                            formats.add(map);
                        }
                    } else {
                        if (ytFile.getFormat().getItag() == 17 || ytFile.getFormat().getItag() == 18 || ytFile.getFormat().getItag() == 22 || ytFile.getFormat().getItag() == 36 || ytFile.getFormat().getItag() == 84) {
                            map.put("title", ytFile.getFormat().getHeight() + "p");
                            map.put("url", ytFile.getUrl());
                            map.put("mime", ytFile.getFormat().getExt());
                            formats.add(map);
                        } else if (ytFile.getFormat().getItag() == 91 || ytFile.getFormat().getItag() == 92 || ytFile.getFormat().getItag() == 93 || ytFile.getFormat().getItag() == 94 || ytFile.getFormat().getItag() == 95) {
                            map.put("title", ytFile.getFormat().getHeight() + "p");
                            map.put("url", ytFile.getUrl());
                            map.put("mime", ytFile.getFormat().getExt());
                            formats.add(map);
                        }
                    }
                }
                mPdialog.dismiss();
                if (formats.size() == 0) {
                    Toast.makeText(MainActivity.this, "This video can't be download", Toast.LENGTH_SHORT).show();
                } else {
                    alertYoutubeDialog(formats, videoMeta.getHqImageUrl(), videoMeta.getTitle(),videoMeta.getVideoId());
                }
            }
        };
        mYouTubeUriExtractor.extract(url, true, true);
    }

    /**
     * Hides the status bar; whenever the system shows it again (the fullscreen bit is cleared),
     * setStatusbarVisibility hides it again after 3 s. This replaces any visibility listener set
     * by showStatusBar.
     */
    public void hideStatusBar() {
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setStatusbarVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN, decorView);

                }
            }
        });
    }

    /**
     * With an empty back stack, the movies root needs two presses to exit, and any other root
     * screen switches to the movies tab instead of closing. With entries, Back pops normally. The
     * ad object is told about Back before each call to the system handler.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount()==0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
            if (fragment instanceof FragMovies) {
                if (doubleBackToExitPressedOnce) {
                    mStartAppAd.onBackPressed();
                    super.onBackPressed();
                    return;
                }
                // Arms the second press for 2000 ms. Example: presses at 0 s and 1.5 s exit the
                // app; presses at 0 s and 2.5 s only show the toast twice.
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else {
                colorChange(1);
                displayReplace(1, null);
            }
        } else {
            mStartAppAd.onBackPressed();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any action, for every view that routes here.
        Internet.hideSoftKeyboard(view);
        switch (view.getId()) {
            // Each tab clears the back stack, closes an open FAB menu, moves the highlight and
            // replaces the root screen; the order matters because displayReplace's replace must
            // follow the scheduled pops.
            case R.id.musiclay:
                removeAll();
                if (isFabOpen) {
                    animateFAB();
                }
                colorChange(0);
                displayReplace(0, null);
                break;
            case R.id.tvlay:
                removeAll();
                if (isFabOpen) {
                    animateFAB();
                }
                colorChange(5);
                displayReplace(5, null);
                break;
            case R.id.movieslay:
                removeAll();
                if (isFabOpen) {
                    animateFAB();
                }
                colorChange(1);
                displayReplace(1, null);
                break;
            case R.id.videolay:
                removeAll();
                if (isFabOpen) {
                    animateFAB();
                }
                colorChange(2);
                displayReplace(2, null);
                break;
            case R.id.searchlay:
                removeAll();
                if (isFabOpen) {
                    animateFAB();
                }
                colorChange(3);
                displayReplace(3, null);
                break;
            // Now Playing leaves the highlight to displayViewOther, whose case 2 calls
            // colorChange(4), and pushes the player on an emptied stack.
            case R.id.nowplaylay:
                removeAll();
                displayViewOther(2, null);
                break;
            // The mini FAB and its row share one action; animateFAB afterwards toggles the menu,
            // which is open whenever these views can be tapped, so it closes.
            case R.id.downld_lay:
            case R.id.download:
                startActivity(new Intent(this, Downloads.class));
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                Log.d("Alex", "Fab 1");
                animateFAB();
                break;
            case R.id.share:
            case R.id.share_lay:
                shareApp();
                Log.d("Alex", "Fab 2");
                animateFAB();
                break;
            case R.id.about:
            case R.id.about_lay:
                startActivity(new Intent(this, AboutUsActivity.class));
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                Log.d("Alex", "Fab 3");
                animateFAB();
                break;
            case R.id.rating:
            case R.id.rate_lay:
                RateApp();
                Log.d("Alex", "Fab 2");
                animateFAB();
                break;
            case R.id.fab:
                animateFAB();
                break;
        }
    }

    /**
     * The ad SDK is initialized before the layout is set. Views are bound before listeners and the
     * player are set up, and the first root fragment is added only on a fresh start, since after
     * recreation the fragment manager restores the previous one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, getString(R.string.accountId), getString(R.string.appId), true);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        callReciever();

        mStartAppAd = new StartAppAd(this);
        // The interstitial is requested in automatic mode for the later showAd calls in loadFulAd.
        mStartAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
        mStartAppAd.loadAd();

        // The request is asynchronous; its listener later uses mAdLay and the ad handler.
        adViewApi();
        mInternetAvailabilityChecker = InternetAvailabilityChecker.getInstance();
        mInternetAvailabilityChecker.addInternetConnectivityListener(this);
        // App-wide "type" preferences exposed to fragments; separate from the "bundle" file read
        // by checkSharedPref.
        mSharedPreferences = getApplicationContext().getSharedPreferences("type", MODE_PRIVATE);
        mPdialog = new MyProgressDialog(this);
        mPdialog.setMessage("Please Wait...");

        FirebaseMessaging.getInstance().subscribeToTopic("all");

        // The progress dialog can be cancelled with Back but not by an outside tap; cancelling
        // runs the listener each extraction method installs, which cancels that extraction.
        mPdialog.setCancelable(true);
        mPdialog.setCanceledOnTouchOutside(false);
        mPolicy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        mAdLay = findViewById(R.id.adView);
        mProgress = findViewById(R.id.progres);
        mToolbar = findViewById(R.id.toolbar);
        mBack = findViewById(R.id.toolback);
        mMusicImage = findViewById(R.id.musicimage);
        mTvImage = findViewById(R.id.tvimage);
        mMoviesImage = findViewById(R.id.movieimage);
        mVideoImage = findViewById(R.id.videoimage);
        mSearchImage = findViewById(R.id.searchImage);
        mPlayingImage = findViewById(R.id.nowPlayImage);
        mTitle = findViewById(R.id.title);
        mMusictext = findViewById(R.id.musictext);
        mTvText = findViewById(R.id.tvtext);
        mMoviestext = findViewById(R.id.movieText);
        mVideotext = findViewById(R.id.videotext);
        mSearchtext = findViewById(R.id.searchText);
        mPlayingtext = findViewById(R.id.nowPlayText);

        mShareTxt = findViewById(R.id.sharetxt);
        mDownloadTxt = findViewById(R.id.downloadtxt);
        mRatingTxt = findViewById(R.id.ratingtxt);
        mAboutText = findViewById(R.id.about_txt);

        mMusicLay = findViewById(R.id.musiclay);
        mTvLay = findViewById(R.id.tvlay);
        mSearchLay = findViewById(R.id.searchlay);
        mMoviesLay = findViewById(R.id.movieslay);
        mVideoLay = findViewById(R.id.videolay);
        mPlayingLay = findViewById(R.id.nowplaylay);
        mTabLay = findViewById(R.id.tabLay);

        mAboutlay = findViewById(R.id.about_lay);
        mSharelay = findViewById(R.id.share_lay);
        mRatelay = findViewById(R.id.rate_lay);
        mDownloadLay = findViewById(R.id.downld_lay);

        mFab = findViewById(R.id.fab);
        mDownload = findViewById(R.id.download);
        mShare = findViewById(R.id.share);
        mAbout = findViewById(R.id.about);
        mRating = findViewById(R.id.rating);

        mFab_open = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        mFab_close = AnimationUtils.loadAnimation(this, R.anim.fab_close);

        mFabRotate_forward = AnimationUtils.loadAnimation(this, R.anim.rotate_forward);
        mFabRotate_backward = AnimationUtils.loadAnimation(this, R.anim.rotate_backward);

        // Music and video tabs are hidden, but notification intents can still open those screens
        // through setNotificationScreen.
        mMusicLay.setVisibility(View.GONE);
        mVideoLay.setVisibility(View.GONE);

        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        // The player is built with an adaptive track selector, and this activity is added as its
        // listener so the now-playing views follow its state.
        mMusicPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        mMusicPlayer.addListener(this);

        mFab.setOnClickListener(this);
        mDownload.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        mRating.setOnClickListener(this);

        mDownloadLay.setOnClickListener(this);
        mSharelay.setOnClickListener(this);
        mAboutlay.setOnClickListener(this);
        mRatelay.setOnClickListener(this);

        mMusicLay.setOnClickListener(this);
        mTvLay.setOnClickListener(this);
        mSearchLay.setOnClickListener(this);
        mMoviesLay.setOnClickListener(this);
        mVideoLay.setOnClickListener(this);
        mPlayingLay.setOnClickListener(this);

        // The rows start unclickable to match the closed FAB menu.
        mDownloadLay.setClickable(false);
        mSharelay.setClickable(false);
        mRatelay.setClickable(false);
        mAboutlay.setClickable(false);

        if (savedInstanceState == null) {

            FragMovies fragMovies=new FragMovies();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame, fragMovies).commit();
        }
        // Notification extras can replace the movies root right after it was committed.
        final Intent intent = getIntent();
        if (intent != null) {
            setNotificationScreen(intent);
        }

        // Both image loads complete asynchronously and only fill static Config bitmaps.
        glideDownload();
        glideDjJohalDownload();
        // Both are added once: the back-stack listener goes with this activity's fragment
        // manager, and the receiver is removed in onDestroy.
        checkFragmentOpen();
        // Registered once per activity and removed in onDestroy, so foreground and background
        // messages reach only a live instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,new IntentFilter("adrun"));

        // The first full-screen ad appears after 60 s whether or not the server config has
        // arrived. It is posted on mAdHandler, so onDestroy drops it with the ad chain.
        mAdHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        loadFulAd();
                    }
                },
                60000);

    }

    /**
     * Unregisters the phone listeners, tells the now-playing notification service to stop its
     * foreground state, releases the player and clears both handlers. FragNowPlay's static
     * playlist is reset so a new activity starts with an empty queue.
     */
    @Override
    protected void onDestroy() {
        mInternetAvailabilityChecker.removeInternetConnectivityChangeListener(this);
        dismissProgressDialog();
        TelephonyManager telephonyManager=((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager!=null && phoneStateListener!=null){
            telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
        }
        if (telephonyManager!=null && callStateListener!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            telephonyManager.unregisterTelephonyCallback(callStateListener);
        }
        super.onDestroy();
        // The "action.stopforeground" action is delivered through startService to the now-playing
        // notification service.
        Intent intent = new Intent(this, FragNowPlay.MusicPlayerNotificationService.class);
        intent.setAction("action.stopforeground");
        startService(intent);
        // stop comes before release; after release the player cannot be used again, so
        // mMusicPlayer must not be touched after this point.
        mMusicPlayer.stop();
        mMusicPlayer.release();
        if (mControlHandler!=null)
        mControlHandler.removeMessages(0);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        FragNowPlay.mCurrentSongIndex = 0;
        FragNowPlay.urlList.clear();
        FragNowPlay.titleList.clear();
        FragNowPlay.mUrl = "";
        mAdHandler.removeMessages(0);
    }

    /**
     * The first callback only sets isFirstLoad. From the second on, a connection that returns
     * after a player error calls FragNowPlay.onErrorRetry once with its isRetry cleared, then
     * resets the error flag.
     */
    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        if (isFirstLoad){
            if (isConnected && isErrorOccur){
                FragNowPlay.isRetry=false;
                FragNowPlay.onErrorRetry();
                isErrorOccur=false;
            }
        }
        else{
            isFirstLoad=true;
        }
    }

    /**
     * A "screen" extra of "player" only sets a flag; onResume, which follows, then clears the
     * stack and opens the player.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent!=null){
            String screen=intent.getStringExtra("screen");
            if (!TextUtils.isEmpty(screen) && screen.equalsIgnoreCase("player")){
                mIsStateAlreadySaved=true;
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStartAppAd.onPause();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * Hides the player spinner, shows a play button, asks the player screen to retry and records
     * the error, so a later reconnect can trigger one more retry.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        FragNowPlay.mPdialog.setVisibility(View.GONE);
        FragNowPlay.mPlay.setVisibility(View.VISIBLE);
        FragNowPlay.mPlay.setImageResource(R.mipmap.play);
        FragNowPlay.onErrorRetry();
        isErrorOccur=true;
    }

    /**
     * Buffering shows the spinner and hides the controls' surface flag; ready hides the spinner,
     * shows the pause icon only while playWhenReady is set, and resets the controller timer; ended
     * hands over to FragNowPlay.onSongComplete; idle only clears isPlaying.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case SimpleExoPlayer.STATE_BUFFERING:
                isPlaying = false;
                FragNowPlay.mPdialog.setVisibility(View.VISIBLE);
                FragNowPlay.mPlay.setVisibility(View.GONE);
                FragNowPlay.mSurfaceView = false;
                FragNowPlay.controlDisplay();
                break;
            case SimpleExoPlayer.STATE_ENDED:
                FragNowPlay.onSongComplete();
                break;
            case SimpleExoPlayer.STATE_IDLE:
                isPlaying = false;
                break;
            case SimpleExoPlayer.STATE_READY:
                isPlaying = true;
                FragNowPlay.mPdialog.setVisibility(View.GONE);
                FragNowPlay.mPlay.setVisibility(View.VISIBLE);
                if (mMusicPlayer.getPlayWhenReady()) {
                    FragNowPlay.mPlay.setImageResource(R.mipmap.pause);
                }
                FragNowPlay.mSurfaceView = true;
                FragNowPlay.controlHandler.removeMessages(0);
                FragNowPlay.setControllerVisibility();
                break;
            default:
                break;
        }

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The ad object restores its state before the activity's own restore runs.
        mStartAppAd.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A pending play request from preferences is taken before super.onResume; the notification
     * "player" flag is handled after it.
     */
    @Override
    protected void onResume() {
        checkSharedPref();
        super.onResume();
        if (mIsStateAlreadySaved) {
            mIsStateAlreadySaved = false;
            removeAll();
            displayViewOther(2, null);
        }
        mStartAppAd.onResume();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ad object saves its state into the same bundle after the activity's own state.
        mStartAppAd.onSaveInstanceState(outState);

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Maps the "mjtube" extra "music", "movie", "video" or "tv" to a root screen without changing
     * the tab highlight; an empty or unknown value does nothing.
     */
    public void setNotificationScreen(Intent intent) {
        String mjtube = intent.getStringExtra("mjtube");
        if (!TextUtils.isEmpty(mjtube)) {
            if (mjtube.equalsIgnoreCase("music")) {
                displayReplace(0, null);
            } else if (mjtube.equalsIgnoreCase("movie")) {
                displayReplace(1, null);
            } else if (mjtube.equalsIgnoreCase("video")) {
                displayReplace(2, null);
            }else if (mjtube.equalsIgnoreCase("tv")) {
                displayReplace(5, null);
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    /**
     * Any difference between the server string and the installed versionCode, lower as well as
     * higher, triggers the dialog; the comparison is a case-insensitive string match. Lookup
     * errors are logged and no dialog is shown.
     */
    public void showForceUpdateDialog(String versionCode) {
        PackageManager packageManager = getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(
                    getPackageName(), 0);
            if (!versionCode.equalsIgnoreCase(String.valueOf(info.versionCode))) {
                if (active) {
                    showDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels a pending re-hide first, then shows the status bar and keeps it visible whenever the
     * system reports the fullscreen bit as cleared.
     */
    public void showStatusBar() {
        mControlHandler.removeMessages(0);
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
    }

    /**
     * Returns false instead of throwing when no app handles the intent, which lets RateApp try its
     * next URI.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * On every back-stack change, the ad area is shown and each fragment present updates the FAB:
     * FragNowPlay makes it unclickable and any other fragment makes it clickable and shows the tab
     * bar. The last fragment in the list decides; for example, [movies, player] leaves the FAB
     * unclickable.
     */
    private void checkFragmentOpen() {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager() != null) {
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof FragNowPlay){
                              mFab.setClickable(false);
                              mAdLay.setVisibility(View.VISIBLE);
                        }
                        else{
                            mTabLay.setVisibility(View.VISIBLE);
                            mFab.setClickable(true);
                            mAdLay.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the interstitial requested in onCreate; each caller checks isAdLoad itself, except the
     * first 60 s runnable in onCreate.
     */
    private void loadFulAd() {
        mStartAppAd.showAd();
    }

    /**
     * The 3 s delay is posted on mControlHandler so showStatusBar and onDestroy can drop it.
     */
    private void setStatusbarVisibility(final int visibility, final View decorView) {
        mControlHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                decorView.setSystemUiVisibility(visibility);
            }
        }, 3000);
    }

    /**
     * Abstract bridge type so one anonymous instance is both a TelephonyCallback and its
     * call-state listener, which registerTelephonyCallback requires.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static abstract class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener{
        @Override
        public abstract void onCallStateChanged(int state);
    }

    /**
     * Posts a runnable that reposts itself, reading Config.timer each time, so a new timer value
     * applies from the next cycle. Example: with 90000, ads are attempted at 90 s, 180 s and so
     * on. It keeps running while isAdLoad is false and stops only when mAdHandler's messages are
     * removed.
     */
    public void setAdHandler()
    {
        mAdHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdLoad) {
                    loadFulAd();
                }
                mAdHandler.postDelayed(this,Config.timer);
            }
        },Config.timer);
    }
    /**
     * Runs on a Timer thread but posts its work to a handler made when the task is constructed, so
     * the ad is shown on that handler's looper thread, and only once the config has loaded.
     */
    private class DisplayToastTimerTask extends TimerTask {
        Handler handler = new Handler();

        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    if (isAdLoad) {
                        loadFulAd();
                    }
                }
            });
        }
    }
}
