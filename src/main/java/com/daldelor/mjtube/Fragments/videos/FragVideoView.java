/*
 * Shows a paged list of videos fetched from the URL passed in the fragment arguments, and lets the
 * user play or download an entry. getVideos reads one page of video ids and the next-page token,
 * then getDetail fetches details for those ids, appends Movie rows to mMovieList with a null slot
 * between each group of four items of a page, and refreshes TrendAdapter. Scrolling to the last
 * row asks for the next page, with isLoading allowing one request at a time, and a swipe refresh
 * clears the list and starts again from the first page. Nothing is fetched unless
 * Config.isDownload is "1". A tap on a row's card or thumbnail hands the list to DbHelper and the
 * host MainActivity for playback, while its download area resolves stream files with
 * YouTubeExtractor and offers one button per quality.
 */
package com.daldelor.mjtube.Fragments.videos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Adapter.TrendAdapter;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AppController;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Internet;
import com.daldelor.mjtube.Utils.Movie;
import com.daldelor.mjtube.Utils.RecyclerTouchListener;
import com.daldelor.mjtube.database.DbHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragVideoView extends Fragment implements OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only used as the tag for VolleyLog in the two error listeners.
     */
    private static final String TAG = "ContentValues";

    /**
     * Set in onCreate and, together with isVisible, checked in onCreateView before the scroll and
     * tap listeners are added.
     */
    private boolean isLoaded = false;
    private boolean isVisible = false;
    /**
     * True while another page may be requested. The scroll listener clears it as a page request
     * starts; a response with items and a nextPageToken sets it again, as does a network error.
     * playVideo and alertVideoDialog also read it to decide whether the player gets the token for
     * further pages.
     */
    private boolean isLoading = true;
    private TextView mTitle;
    private String mType = "";
    /**
     * Rows shown by mAdapter, which may hold null entries between groups of four videos. Being a
     * field, it survives the view being rebuilt when the fragment returns from the back stack, and
     * onCreateView only fetches when it is empty.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    public TrendAdapter mAdapter;
    private DbHelper mDbHelper;
    private Bundle mBundle;
    /**
     * Token of the next page, appended straight to the bundle url; empty asks for the first page.
     */
    private String mPagesToken = "";
    /**
     * Number of detail responses since the last refresh; zero means the first page, which shows
     * the shimmer.
     */
    private int mPage = 0;
    private MainActivity mActivity;
    private ImageView mBack;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    private ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Player position of the tapped video with null slots not counted; set by playVideo and read
     * by the dialog's play branch.
     */
    private int mPosition = 0;
    /**
     * Latest extractor, kept in a field so the progress dialog's cancel listener can cancel it.
     */
    private YouTubeExtractor mNYouTubeUriExtractor;

    /**
     * Turns an ISO 8601 duration from a contentDetails entry into HH:MM:SS or MM:SS text by
     * parsing it into a cleared Calendar. Example: "PT4M13S" parses with the first pattern and
     * gives "04:13"; "PT1H5S" becomes "PT1H0M5S", fails the first pattern at the 'H', and the
     * second gives "01:00:05". "PT45S" fails both earlier patterns and the third gives "00:45".
     */
    public static String convertYouTubeDuration(String youtubeDuration) {
        Calendar c = new GregorianCalendar();
        // A part that is zero may be left out ("PT5M", "PT1H", "PT1H5S"); it is put back so that
        // a pattern reads the rest. What no pattern reads, such as a live item's "P0D", comes
        // out as 00:00.
        youtubeDuration = youtubeDuration.replaceAll("(?<=[HM])$", "0S").replaceAll("(?<=H)(?=\\d+S$)", "0M");
        c.clear();
        SimpleDateFormat df = new SimpleDateFormat("'PT'mm'M'ss'S'");
        SimpleDateFormat df2 = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");
        SimpleDateFormat df3 = new SimpleDateFormat("'PT'ss'S'");
        // Patterns are tried in this order. A string with hours fails the first one at the 'H' and
        // falls through to df2, and a seconds-only string falls through to df3. When none matches,
        // c keeps the cleared time, 00:00.
        try {
            c.setTime(df.parse(youtubeDuration));
        } catch (ParseException ce) {
            try {
                c.setTime(df2.parse(youtubeDuration));
            } catch (ParseException ce1) {
                try {
                    c.setTime(df3.parse(youtubeDuration));
                } catch (ParseException ce2) {
                }
            }
        }
        c.setTimeZone(TimeZone.getDefault());
        String duration = "";
        // The hour part only appears when above zero. Each field is left-padded to two digits by
        // checking its decimal length, so 5 minutes becomes "05".
        if (c.get(c.HOUR_OF_DAY) > 0) {
            if (String.valueOf(c.get(c.HOUR_OF_DAY)).length() == 1) {
                duration += "0" + c.get(c.HOUR_OF_DAY);
            } else {
                duration += c.get(c.HOUR_OF_DAY);
            }
            duration += ":";
        }
        if (String.valueOf(c.get(c.MINUTE)).length() == 1) {
            duration += "0" + c.get(c.MINUTE);
        } else {
            duration += c.get(c.MINUTE);
        }
        duration += ":";
        if (String.valueOf(c.get(c.SECOND)).length() == 1) {
            duration += "0" + c.get(c.SECOND);
        } else {
            duration += c.get(c.SECOND);
        }
        return duration;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mActivity is set in onAttach, which runs before this, and the host must be a
        // MainActivity.
        mActivity.showStatusBar();
        View rootView = inflater.inflate(R.layout.fragment_frag_video_view, container, false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;
        mDbHelper = DbHelper.getHelper(mActivity);
        mTitle = rootView.findViewById(R.id.title);
        mBack = rootView.findViewById(R.id.toolback);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView = rootView.findViewById(R.id.albums);
        // The adapter holds the same list object the loaders append to, so notifyDataSetChanged is
        // enough to show new rows.
        mAdapter = new TrendAdapter(mActivity, mMovieList, "trending");
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mShimmerViewContainer = rootView.findViewById(R.id.shimmer_view_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mBundle = getArguments();
        // Runs before the arguments are read, so the empty adapter is attached even when there are
        // no arguments.
        initRecyclerView();
        // Arguments carry musicType, title and url; without them no title is set, nothing is
        // fetched and no listeners are added.
        if (mBundle != null) {
            mType = mBundle.getString("musicType");
            String title = mBundle.getString("title");
            // The title must be non-empty. A leading digit and every dot are removed, e.g.
            // "1.Trending" becomes ".Trending" and then "Trending".
            if (Character.isDigit(title.charAt(0))) {
                title = title.substring(1);
            }
            title = title.replace(".", "");
            mTitle.setText(title);
            if (Internet.internetConnectivity(mActivity)) {
                // A fetch starts only when Config.isDownload is "1" and the list is empty, so
                // coming back to this fragment keeps the rows already loaded. The progress dialog
                // shown here is dismissed by whichever request callback ends the load.
                if (Config.isDownload.equalsIgnoreCase("1")) {
                    if (mMovieList != null) {
                        if (mMovieList.size() == 0) {
                            mPagesToken = "";
                            mActivity.mPdialog.show();
                            getVideos();
                        }
                    }
                }
            } else {
                Internet.InternetAlert(mActivity);
            }
            // isLoaded is set in onCreate and isVisible just above, so on this path both hold.
            if (isLoaded && isVisible) {
                onScrollListener();
                setRecyclerListener();
            }
        }
        mBack.setOnClickListener(this);
        return rootView;
    }

    /**
     * Requests the next page when the last row becomes visible. isLoading is cleared before the
     * request so further scroll events do nothing until a response or an error sets it again. A
     * list whose raw title is " Top 10 Videos" never pages, and scrolling up hides the activity's
     * progress view.
     */
    private void onScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0) {
                    mActivity.mProgress.setVisibility(View.GONE);
                }
                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // With 12 rows the request fires once position 11 is the last visible one; a list
                // of a single row never pages.
                if (totalItemCount > 1 && (totalItemCount - 1) == lastVisibleItem) {
                    if (isLoading) {
                        isLoading = false;
                        if (!mBundle.getString("title").equalsIgnoreCase(" Top 10 Videos")) {
                            if (Config.isDownload.equalsIgnoreCase("1")) {
                                mActivity.mProgress.setVisibility(View.VISIBLE);
                                getVideos();
                            }
                        }
                    }
                }
            }
        });
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * A tap seen by RecyclerTouchListener binds click listeners to that row's download area, card
     * and thumbnail, each capturing the tapped position. A row lacking any of those views gets no
     * listener for it. downloadVideo and playVideo check the position again, because the list can
     * change between binding and the click.
     */
    private void setRecyclerListener() {
        if (mRecyclerView != null) {
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity,
                    mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    if (position >= 0) {
                        RelativeLayout card = view.findViewById(R.id.card_view);
                        ImageView thumbnail = view.findViewById(R.id.thumbnail);
                        RelativeLayout download = view.findViewById(R.id.download);
                        if (download != null) {
                            download.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadVideo(position);
                                }
                            });
                        }
                        if (card != null) {
                            card.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playVideo(position);
                                }
                            });
                        }
                        if (thumbnail != null) {
                            thumbnail.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playVideo(position);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));
        }
    }

    /**
     * Null slots and out-of-range positions are ignored, and offline only the alert is shown. The
     * request type passed from here is always "download".
     */
    private void downloadVideo(int position) {
        if (position >= 0 && position < mMovieList.size()) {
            Movie movie = mMovieList.get(position);
            if (Internet.internetConnectivity(mActivity)) {
                if (movie != null) {
                    getVideoSizeN(movie.getId(), "download", movie.getImages(), movie.getTitle());
                }
            } else {
                Internet.InternetAlert(mActivity);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolback) {
            goBack();
        }
    }

    /**
     * Hides any paging progress left visible before popping this fragment off the back stack.
     */
    private void goBack() {
        if (mActivity.mProgress.isShown()) {
            mActivity.mProgress.setVisibility(View.GONE);
        }
        mActivity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Both attach callbacks store the host; the cast throws unless the host is a MainActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    /**
     * The floating button follows Config.isDownload each time the fragment comes back to the
     * front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Config.isDownload.equalsIgnoreCase("1")) {
            mActivity.mFab.show();
        } else {
            mActivity.mFab.hide();
        }
        mActivity.colorChange(2);
        mActivity.mVideoLay.setEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (MainActivity) context;
        }
    }

    /**
     * Restarts paging: mPage back to zero makes getDetail show the shimmer, the list is emptied
     * and the adapter told before the first page is requested again. Offline, the swipe spinner is
     * stopped here because no request callback will stop it.
     */
    @Override
    public void onRefresh() {
        mPage = 0;
        if (Internet.internetConnectivity(mActivity)) {
            if (mMovieList != null) {
                if (!mMovieList.isEmpty()) {
                    mMovieList.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
            mPagesToken = "";
            if (Config.isDownload.equalsIgnoreCase("1")) {
                getVideos();
            }
        } else {
            Internet.InternetAlert(mActivity);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Requests one page from the bundle url with the current token appended. The listener collects
     * snippet.resourceId.videoId of each item, skipping items without it, and passes the ids to
     * getDetail in the list's toString form, e.g. "[a, b]".
     */
    private void getVideos() {
        String url = mBundle.getString("url");
        String local = Locale.getDefault().getCountry();
        url = url + mPagesToken;
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ArrayList<String> moviesArray = new ArrayList<String>();
                moviesArray.clear();
                mAdapter.notifyDataSetChanged();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jArray = jObj.getJSONArray("items");
                    // After these two checks isLoading is true only when the page has items and a
                    // nextPageToken; when the token is missing the old one is kept.
                    if (jArray.length() > 0) {
                        isLoading = true;
                    } else {
                        isLoading = false;
                    }
                    if (jObj.has("nextPageToken")) {
                        mPagesToken = jObj.getString("nextPageToken");
                    } else {
                        isLoading = false;
                    }
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject object = jArray.getJSONObject(i).getJSONObject("snippet");
                        JSONObject resource = object.getJSONObject("resourceId");
                        if (resource.has("videoId")) {
                            moviesArray.add(resource.getString("videoId"));
                        }
                    }
                    getDetail(moviesArray.toString());
                } catch (Exception e) {
                    // A parse failure clears every loading indicator, the same as a network error
                    // below. Only the network error sets isLoading back to true.
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                    if (mActivity.mPdialog != null) {
                        if (mActivity.mPdialog.isShowing()) {
                            mActivity.mPdialog.dismiss();
                        }
                    }
                    mActivity.mProgress.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The page was not read, so scrolling to the end asks for it again.
                isLoading = true;
                mSwipeRefreshLayout.setRefreshing(false);
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                error.printStackTrace();
                mActivity.mProgress.setVisibility(View.GONE);
                if (mActivity.mPdialog != null) {
                    if (mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                }
            }
        });
        // Caching is off so every page, including the first page asked for again after a refresh,
        // is fetched anew.
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Fetches details for the given ids and appends one Movie per returned item. Example: "[a, b]"
     * loses its brackets to "a, b", which Uri.encode turns into "a%2C%20b" in place of "id=%@" in
     * Config.searchDetail.
     */
    private void getDetail(String moviesArray) {
        if (mPage == 0) {
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        String url = Config.searchDetail.replace("id=%@", "id=" + Uri.encode(moviesArray.replace("[", "").replace("]", "")));
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Counted before parsing, so even a failed parse moves past the first page and
                // later loads skip the shimmer.
                mPage++;
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jArray = jObj.getJSONArray("items");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject object = jArray.getJSONObject(i);
                        String id = object.getString("id");
                        String duration = object.getJSONObject("contentDetails").getString("duration");
                        duration = convertYouTubeDuration(duration);
                        object = object.getJSONObject("snippet");
                        String publishedAt = object.getString("publishedAt");
                        String title = object.getString("title");
                        String thumbnail = "";
                        JSONObject thumbs = object.getJSONObject("thumbnails");
                        // Thumbnail preference is standard, then high, then medium, then default.
                        if (thumbs.has("standard")) {
                            thumbs = thumbs.getJSONObject("standard");
                            thumbnail = thumbs.getString("url");
                        } else if (thumbs.has("high")) {
                            thumbs = thumbs.getJSONObject("high");
                            thumbnail = thumbs.getString("url");
                        } else if (thumbs.has("medium")) {
                            thumbs = thumbs.getJSONObject("medium");
                            thumbnail = thumbs.getString("url");
                        } else {
                            thumbs = thumbs.getJSONObject("default");
                            thumbnail = thumbs.getString("url");
                        }
                        String author = object.getString("channelTitle");
                        // Counts missing from statistics stay "0".
                        String viewCount = "0";
                        String ratingCount = "0";
                        JSONObject details = jArray.getJSONObject(i).getJSONObject("statistics");
                        if (details.has("viewCount")) {
                            viewCount = details.getString("viewCount");
                        }
                        if (details.has("likeCount")) {
                            ratingCount = details.getString("likeCount");
                        }
                        Movie movie = new Movie(id, title, author, viewCount, ratingCount, duration, thumbnail, publishedAt, id, id, "0");
                        // A null slot goes before items 4, 8 and so on of this page, so a page of
                        // 10 videos adds 12 rows; i restarts at zero for each page.
                        if (i > 0) {
                            if (i % 4 == 0) {
                                mMovieList.add(null);
                            }
                        }
                        mMovieList.add(movie);
                    }
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                // The progress view, dialog and shimmer are all cleared after a response, whether
                // or not parsing succeeded.
                mActivity.mProgress.setVisibility(View.GONE);
                if (mActivity.mPdialog != null) {
                    if (mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                }
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                error.printStackTrace();
                mActivity.mProgress.setVisibility(View.GONE);
                if (mActivity.mPdialog != null) {
                    if (mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                }
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
            }
        });
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Rewrites the stored playing list with every non-null movie, in list order, before the
     * connectivity check, so it is replaced even when offline. The position handed on leaves the
     * null slots out.
     */
    private void playVideo(int position) {
        if (position >= 0 && position < mMovieList.size()) {
            Movie movie = mMovieList.get(position);
            mDbHelper.deletePlayingList();
            for (Movie moviedb : mMovieList) {
                if (moviedb != null) {
                    mDbHelper.insertPlayingList(moviedb.getTitle(), moviedb.getImages(), moviedb.getDuration(), moviedb.getId(), moviedb.getDownloadurl());
                }
            }
            if (Internet.internetConnectivity(mActivity)) {
                if (movie != null) {
                    // The player's queue holds only the real rows, so the ad rows above are not counted.
                    mPosition = position - Collections.frequency(mMovieList.subList(0, position), null);
                    // While a page request is in flight or no more pages exist, isLoading is false
                    // and the player gets neither token nor url.
                    if (isLoading) {
                        mActivity.getVideoPlaySize(movie.getId(), movie.getImages(), movie.getTitle(), mPagesToken, mBundle.getString("url"), mPosition);
                    } else {
                        mActivity.getVideoPlaySize(movie.getId(), movie.getImages(), movie.getTitle(), "", "", mPosition);
                    }
                }
            } else {
                Internet.InternetAlert(mActivity);
            }
        }
    }

    /**
     * Shows one button per entry of list, labelled with its "title" and tagged with its url and
     * mime. For type "play" the choice opens the player screen through displayViewOther(2, ...)
     * with mPosition, plus the token and bundle url while more pages may follow; any other type
     * starts Downloads with the url, mime and video details.
     */
    public void alertVideoDialog(final ArrayList<HashMap<String, String>> list, final String type, final String image, final String title, final String videoId) {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.download_dialog);
        dialog.setCancelable(true);
        TextView video = dialog.findViewById(R.id.video);
        TextView title1 = dialog.findViewById(R.id.title);
        TextView download = dialog.findViewById(R.id.download);
        video.setVisibility(View.GONE);
        title1.setVisibility(View.VISIBLE);
        title1.setText("Select Download Quality");
        download.setVisibility(View.GONE);
        LinearLayout dialogLay = dialog.findViewById(R.id.dialog_lay);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        params.setMargins(10, 10, 10, 10);
        final Button b[] = new Button[list.size()];
        for (int i = 0; i < list.size(); i++) {
            b[i] = new Button(mActivity);
            b[i].setText(list.get(i).get("title"));
            // Button ids are the list indexes; the click listeners use the captured position
            // instead.
            b[i].setId(i);
            b[i].setTextSize(14);
            b[i].setBackground(ContextCompat.getDrawable(mActivity, R.drawable.rounded_buton));
            b[i].setTextColor(Color.WHITE);
            b[i].setWidth(250);
            b[i].setHeight(40);
            b[i].setGravity(Gravity.CENTER);
            b[i].setPadding(5, 5, 5, 5);
            b[i].setLayoutParams(params);
            b[i].setTag(R.id.url, list.get(i).get("url"));
            b[i].setTag(R.id.mime, list.get(i).get("mime"));
            final int position = i;
            b[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (type.equalsIgnoreCase("play")) {
                        String url = b[position].getTag(R.id.url).toString();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("image", image);
                        bundle.putString("title", title);
                        bundle.putString("type", list.get(position).get("title"));
                        bundle.putString("videoId", videoId);
                        bundle.putInt("position", mPosition);
                        if (isLoading) {
                            bundle.putString("token", mPagesToken);
                            bundle.putString("youtubeUrl", mBundle.getString("url"));
                        }
                        mActivity.displayViewOther(2, bundle);
                    } else {
                        if (list != null) {
                            String url = b[position].getTag(R.id.url).toString();
                            String mime = b[position].getTag(R.id.mime).toString();
                            Intent intent = new Intent(mActivity, Downloads.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putString("videoId", videoId);
                            bundle.putString("title", title);
                            bundle.putString("image", image);
                            bundle.putString("mime", mime);
                            bundle.putString("type", list.get(position).get("title"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            Toast.makeText(mActivity, "Not available for download", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            dialogLay.addView(b[i]);
        }
        dialog.show();
    }

    /**
     * Resolves the stream files of a video with YouTubeExtractor while the activity's progress
     * dialog is shown; cancelling that dialog cancels the extraction. Only formats with a known
     * height whose itag is in one of the two listed sets are kept, each as title "<height>p" (a
     * height of 720 gives "720p"), url and extension, and the result goes to alertVideoDialog or,
     * when nothing qualifies, to a toast.
     */
    @SuppressLint("StaticFieldLeak")
    public void getVideoSizeN(String video, final String type, final String image, final String title) {
        // The video id is appended to Config.PLAYVIDEO to form the link the extractor reads.
        String youtubeUrl = Config.PLAYVIDEO + video;
        final String videoId = video;
        mActivity.mPdialog.setMessage("Please wait...");
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNYouTubeUriExtractor.cancel(true);
            }
        });
        mActivity.mPdialog.show();
        final ArrayList<HashMap<String, String>> list = new ArrayList<>();
        mNYouTubeUriExtractor = new YouTubeExtractor(mActivity) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                // A null result dismisses the dialog and stops with a toast.
                if (ytFiles == null) {
                    mActivity.mPdialog.dismiss();
                    Toast.makeText(mActivity, "There are some problem. Please try after some.", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (int i = 0, itag; i < ytFiles.size(); i++) {
                    HashMap<String, String> pair = new HashMap<>();
                    itag = ytFiles.keyAt(i);
                    YtFile ytFile = ytFiles.get(itag);
                    // Entries reporting a height of -1 are skipped, as are those whose itag is in
                    // neither set below.
                    if (ytFile.getFormat().getHeight() != -1) {
                        if (!(ytFile.getFormat().getItag() != 17
                                && ytFile.getFormat().getItag() != 18
                                && ytFile.getFormat().getItag() != 22
                                && ytFile.getFormat().getItag() != 36
                                && ytFile.getFormat().getItag() != 84)) {
                            pair.put("title", ytFile.getFormat().getHeight() + "p");
                            pair.put("url", ytFile.getUrl());
                            pair.put("mime", ytFile.getFormat().getExt());
                            list.add(pair);
                        } else if (ytFile.getFormat().getItag() == 91
                                || ytFile.getFormat().getItag() == 92
                                || ytFile.getFormat().getItag() == 93
                                || ytFile.getFormat().getItag() == 94
                                || ytFile.getFormat().getItag() == 95) {
                            pair.put("title", ytFile.getFormat().getHeight() + "p");
                            pair.put("url", ytFile.getUrl());
                            pair.put("mime", ytFile.getFormat().getExt());
                            list.add(pair);
                        }
                    }
                }
                mActivity.mPdialog.dismiss();
                if (list.size() == 0) {
                    if (type.equalsIgnoreCase("play")) {
                        Toast.makeText(mActivity, "This video can't be play", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, "This video can't be download", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The dialog is only built while the fragment is still attached, since it uses
                    // the activity and may call startActivity.
                    if (isAdded()) {
                        alertVideoDialog(list, type, image, title, videoId);
                    }
                }
            }
        };
        mNYouTubeUriExtractor.extract(youtubeUrl, true, true);
    }
}
