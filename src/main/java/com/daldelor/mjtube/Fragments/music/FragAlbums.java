/*
 * Shows a paged list of videos fetched from a URL passed in the arguments, and plays or downloads
 * audio for a tapped row. onCreateView reads the arguments, sets the title and, when downloads are
 * switched on and the list is empty, calls getVideos. getVideos fetches one page of ids and the
 * next page token, and getDetail fetches details for those ids and appends rows, with a null row
 * before every fourth item of a page. Scrolling to the last row calls getVideos again while
 * isLoading is true, and a swipe refresh clears the list and token and starts over. A tapped row
 * is first saved with the whole list as the playing list in DbHelper; then a YouTubeExtractor
 * lists the streams, and checkUrl or a quality dialog picks one for MainActivity or the Downloads
 * activity.
 */
package com.daldelor.mjtube.Fragments.music;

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
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.daldelor.mjtube.Adapter.YoutubeMusicAdapter;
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

import static android.content.ContentValues.TAG;

/**
 * Handles its own back button through onClick and pull-to-refresh through onRefresh. It drives the
 * host MainActivity's progress bar, progress dialog, retry policy and floating button directly, so
 * mActivity must be set by onAttach before any other method runs.
 */
public class FragAlbums extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared with the scroll listener, which reads its item count and last visible position to
     * decide when to load the next page.
     */
    private LinearLayoutManager mLayoutManager;
    /**
     * Rows shown by the adapter, in order: Movie items with null entries inserted by getDetail. As
     * a field it outlives the view, so a recreated view sees the rows already loaded, and
     * onCreateView fetches again only if the list is empty.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    private DbHelper mDbHelper;
    private Bundle mBundle;
    private MainActivity mActivity;
    private ImageView mBack;
    private TextView mTitle;
    public YoutubeMusicAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Holds the last extractor started by getVideoSizeN or getAudioPlaySize. The progress dialog's
     * cancel listener cancels whatever is stored here, so only the most recent extraction is
     * cancelled.
     */
    private YouTubeExtractor mNYouTubeUriExtractor;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set in onCreate; together with isVisible it gates attaching the scroll and touch listeners
     * in onCreateView.
     */
    private boolean isLoaded = false;
    /**
     * Set true in onCreateView and false in onDestroy.
     */
    private boolean isVisible = false;
    /**
     * True while another page is expected. getVideos clears it when a page has no items or no
     * nextPageToken. The scroll listener clears it before each request, so one arrival at the
     * bottom sends one request. It also decides whether the player gets the page token and source
     * URL.
     */
    private boolean isLoading = true;
    private String mType = "";
    /**
     * Appended as is to the argument URL, so that URL must end where a page token value belongs.
     * Empty means the first page.
     */
    private String mPagesToken = "";
    /**
     * Count of page responses since the last refresh. Zero makes getVideos show the shimmer
     * placeholder; later pages hide it and rely on the activity's progress bar instead.
     */
    private int mPage = 0;
    /**
     * Index of the tapped row among the non-null rows, passed to the player as position.
     */
    private int mPosition = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only this flag and isVisible are checked before listeners are attached; onCreate runs
        // before onCreateView, so by then both are normally true.
        isLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity.showStatusBar();
        View v = inflater.inflate(R.layout.fragment_frag_video_view, container, false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;

        // Used by playVideo to replace the playing list.
        mDbHelper = DbHelper.getHelper(mActivity);

        mTitle = (TextView) v.findViewById(R.id.title);
        mBack = (ImageView) v.findViewById(R.id.toolback);

        mLayoutManager = new LinearLayoutManager(mActivity);
        mShimmerViewContainer = (ShimmerFrameLayout) v.findViewById(R.id.shimmer_view_container);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.albums);
        // The adapter gets this same list object, so appending to mMovieList and notifying is all
        // a new page needs.
        mAdapter = new YoutubeMusicAdapter(mActivity, mMovieList, "trending");

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // getArguments may return null. In that case nothing is fetched and no scroll or touch
        // listeners are attached; only the back button is wired.
        mBundle = getArguments();
        initRecyclerView();

        if (mBundle != null) {
            mType = mBundle.getString("musicType");

            // The title argument must be present and non-empty, since its first character is read.
            // One leading digit is dropped and every dot removed: "1. Pop Hits" becomes ". Pop
            // Hits" and then " Pop Hits".
            String str = mBundle.getString("title");
            if (Character.isDigit(str.charAt(0))) {
                str = str.substring(1);
            }
            str = str.replace(".", "");
            mTitle.setText(str);
            // Fetching needs a connection, the Config download switch set to "1" and an empty
            // list. The progress dialog shown here is dismissed by the response or error handlers
            // of getVideos and getDetail.
            if (Internet.internetConnectivity(mActivity)) {
                if (Config.isDownload.equalsIgnoreCase("1")) {
                    if (mMovieList != null && mMovieList.size() == 0) {
                        // An empty token makes the first request fetch the first page.
                        mPagesToken = "";
                        mActivity.mPdialog.show();
                        getVideos();
                    }
                }

            } else {
                Internet.InternetAlert(mActivity);
            }
            // Listeners are attached every time this branch runs with both flags set.
            if (isLoaded && isVisible) {
                onScrollListener();
                setRecyclerListener();
            }

        }

        mBack.setOnClickListener(this);
        return v;
    }

    /**
     * Requests one page of the list at the argument URL plus mPagesToken. The response must hold
     * an items array whose entries have snippet.resourceId. The video ids found there are
     * collected and passed to getDetail, which adds the rows; this method adds none itself.
     * Entries without a videoId are skipped.
     */
    private void getVideos() {
        // Only the first page uses the full-screen shimmer; later pages show the activity's
        // progress bar, which the scroll listener turns on.
        if (mPage == 0) {
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        String str = mBundle.getString("url");
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Example: with token "ABC" the request goes to the argument URL with "ABC" appended; with
        // an empty token the argument URL is used unchanged.
        String url = str + mPagesToken;

        Request stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<String> idList = new ArrayList<>();
                        // mPage is increased before parsing, so even a page that fails to parse
                        // counts, and later calls skip the shimmer.
                        mPage++;
                        idList.clear();
                        mAdapter.notifyDataSetChanged();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jmain = jsonObject.getJSONArray("items");
                            // Both checks can only clear isLoading. A page with items but no
                            // nextPageToken is treated as the last, and the previous token stays
                            // in mPagesToken.
                            if (jmain.length() > 0) {
                                isLoading = true;
                            } else {
                                isLoading = false;
                            }
                            if (jsonObject.has("nextPageToken")) {
                                mPagesToken = jsonObject.getString("nextPageToken");
                            } else {
                                isLoading = false;
                            }
                            for (int i = 0; i < jmain.length(); i++) {
                                JSONObject object1 = jmain.getJSONObject(i);
                                JSONObject json_snippet = object1.getJSONObject("snippet");
                                JSONObject jsonresource = json_snippet.getJSONObject("resourceId");
                                if (jsonresource.has("videoId")) {
                                    idList.add(jsonresource.getString("videoId"));
                                }
                            }

                            // List.toString gives "[id1, id2]", and getDetail strips the brackets.
                            // An empty page still calls getDetail, with an empty id string.
                            getDetail(idList.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                                mActivity.mPdialog.dismiss();
                            mActivity.mProgress.setVisibility(View.GONE);
                            mShimmerViewContainer.stopShimmer();
                            mShimmerViewContainer.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error all progress indicators are hidden. isLoading is set again,
                // so scrolling to the end asks for the failed page once more.
                isLoading = true;
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                error.printStackTrace();
                mSwipeRefreshLayout.setRefreshing(false);
                mActivity.mProgress.setVisibility(View.GONE);

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);

            }
        });

        // Adding request to request queue
        stringRequest.setShouldCache(false);

        // With caching turned off just above, each page request goes to the network. Retries
        // follow the activity's retry policy, which getDetail uses as well.
        stringRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");
    }

    /**
     * Fetches details for a comma-separated list of ids and appends one Movie per returned item to
     * mMovieList. Config.searchDetail must contain the placeholder "id=%@", which is replaced by
     * the encoded ids. For example "[a, b]" becomes "a, b", and Uri.encode percent-encodes the
     * comma and the space.
     */
    private void getDetail(String ids) {
        String newtxt = ids.replace("[", "");
        ids = newtxt.replace("]", "");
        String url = Config.searchDetail.replace("id=%@", "id=" + Uri.encode(ids));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jmain = jsonObject.getJSONArray("items");
                            // Rows follow the order of the detail response. The loop index i also
                            // drives the null-row placement below.
                            for (int i = 0; i < jmain.length(); i++) {
                                JSONObject object = jmain.getJSONObject(i);
                                String videoId = object.getString("id");
                                JSONObject contentDetails = object.getJSONObject("contentDetails");
                                String duration = contentDetails.getString("duration");
                                // Turns the ISO 8601 duration into a clock string such as 04:13
                                // before it is stored in the row.
                                duration = convertYouTubeDuration(duration);
                                JSONObject snippet = object.getJSONObject("snippet");
                                String publishedAt = snippet.getString("publishedAt");
                                String title = snippet.getString("title");
                                JSONObject thumbnail = snippet.getJSONObject("thumbnails");
                                String imgUrl = "";
                                // Thumbnail size falls back from standard to high to medium.
                                // default is read last and must exist, or parsing of this item
                                // fails.
                                if (thumbnail.has("standard")) {
                                    JSONObject standard = thumbnail.getJSONObject("standard");
                                    imgUrl = standard.getString("url");
                                } else if (thumbnail.has("high")) {
                                    JSONObject high = thumbnail.getJSONObject("high");
                                    imgUrl = high.getString("url");
                                } else if (thumbnail.has("medium")) {
                                    JSONObject medium = thumbnail.getJSONObject("medium");
                                    imgUrl = medium.getString("url");
                                } else {
                                    JSONObject high = thumbnail.getJSONObject("default");
                                    imgUrl = high.getString("url");
                                }

                                String channelTitle = snippet.getString("channelTitle");
                                JSONObject statistics = object.getJSONObject("statistics");
                                // Counts missing from statistics are stored as "0" rather than
                                // left out.
                                String viewCount = "0";

                                if (statistics.has("viewCount")) {
                                    viewCount = statistics.getString("viewCount");
                                }

                                String likeCount = "0";
                                if (statistics.has("likeCount")) {
                                    likeCount = statistics.getString("likeCount");
                                }

                                // Each Movie is built from the detail item alone, so an id that
                                // the detail call does not return produces no row.
                                Movie mList = new Movie(videoId, title, channelTitle, viewCount, likeCount,
                                        duration, imgUrl, publishedAt, videoId, videoId, "0");

                                // A null row goes before the items at i = 4, 8, 12 and so on, and
                                // i restarts for each page. A page of 10 items gets nulls before
                                // its 5th and 9th items, giving 12 rows. Every reader of
                                // mMovieList must allow these nulls.
                                if (i > 0) {
                                    if (i % 4 == 0) {
                                        mMovieList.add(null);
                                    }
                                }
                                mMovieList.add(mList);
                            }
                            // A single notify after the whole page is added refreshes the view
                            // once per page.
                            mAdapter.notifyDataSetChanged();
                            mSwipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            e.printStackTrace();
                        }

                        // These lines run on both the success and the parse-error path, closing
                        // the indicators opened by getVideos or the scroll listener.
                        mActivity.mProgress.setVisibility(View.GONE);
                        if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                            mActivity.mPdialog.dismiss();

                        }
                        mShimmerViewContainer.stopShimmer();
                        mShimmerViewContainer.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                error.printStackTrace();
                mSwipeRefreshLayout.setRefreshing(false);
                mActivity.mProgress.setVisibility(View.GONE);

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
            }
        });

        // Adding request to request queue
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");
    }

    /**
     * Must run after mRecyclerView, mLayoutManager and mAdapter are set in onCreateView.
     */
    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * This Activity overload and the Context overload below both store the host. The cast fails if
     * the host is not a MainActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    /**
     * Only the toolbar back image is registered with this listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.toolback:
                goBack();
                break;
        }
    }

    /**
     * RecyclerTouchListener reports taps with a row position. On each tap this attaches click
     * handlers to that row's download area, card and thumbnail, and each handler captures that
     * position. A row lacking one of these views gets fewer handlers, and the long-click callback
     * does nothing.
     */
    private void setRecyclerListener() {

        if (mRecyclerView != null) {

            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity,
                    mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {

                    if (position >= 0) {
                        LinearLayout llVideoLay = (LinearLayout) view.findViewById(R.id.card_view);
                        ImageView img = (ImageView) view.findViewById(R.id.thumbnail);
                        RelativeLayout rlDownload = (RelativeLayout) view.findViewById(R.id.download);

                        if (rlDownload != null) {
                            rlDownload.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    downloadVideo(position);
                                }

                            });
                        }
                        if (llVideoLay != null) {
                            llVideoLay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    playVideo(position);
                                }

                            });
                        }
                        if (img != null) {
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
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
     * Ignores positions outside the list and null rows. For a real row it starts the extractor
     * with type "download", which ends in the quality dialog.
     */
    private void downloadVideo(int position) {
        if (position >= 0 && position < mMovieList.size()) {
            Movie item = mMovieList.get(position);
            if (Internet.internetConnectivity(mActivity)) {
                if (item != null) {
                    getVideoSizeN(item.getId(), "download", item.getImages(), item.getTitle());
                }
            } else {
                Internet.InternetAlert(mActivity);
            }
        }
    }

    /**
     * Runs each time the fragment returns to the front. The floating button follows the current
     * Config switch, and the activity's colour and video layout are reset for this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Config.isDownload.equalsIgnoreCase("1"))
            mActivity.mFab.show();
        else
            mActivity.mFab.hide();
        mActivity.colorChange(0);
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
     * Clears the rows, token and page count, so the next getVideos fetches page one with the
     * shimmer. With no connection, mPage is still reset but the rows are kept. With downloads
     * switched off or no connection, the refresh spinner is stopped here, since no response would
     * stop it.
     */
    @Override
    public void onRefresh() {
        mPage = 0;
        if (Internet.internetConnectivity(mActivity)) {
            if (mMovieList != null && !mMovieList.isEmpty()) {
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }
            mPagesToken = "";
            if (Config.isDownload.equalsIgnoreCase("1"))
                getVideos();
            else
                mSwipeRefreshLayout.setRefreshing(false);
        } else {
            Internet.InternetAlert(mActivity);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Loads the next page when the last row in the adapter becomes visible. Scrolling up hides the
     * activity's progress bar.
     */
    private void onScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0) {
                    mActivity.mProgress.setVisibility(View.GONE);
                }

                int itemCount = mLayoutManager.getItemCount();
                int lastposition = mLayoutManager.findLastVisibleItemPosition();

                // A list of zero or one row never triggers loading. With 12 rows, the request
                // fires once position 11 is visible.
                if (itemCount > 1) {
                    if (itemCount - 1 == lastposition) {
                        // isLoading is cleared before the request starts, so further scroll events
                        // at the bottom do not send duplicate requests. The next successful
                        // response or a network error sets it back to true.
                        if (isLoading) {
                            isLoading = false;
                            // The title is compared with the raw argument, including its leading
                            // space. For that title isLoading is still cleared, so such a list
                            // never loads more.
                            if (!mBundle.getString("title").equalsIgnoreCase(" Top 10 Videos")) {
                                mActivity.mProgress.setVisibility(View.VISIBLE);
                                if (Config.isDownload.equalsIgnoreCase("1"))
                                    getVideos();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Converts a duration such as "PT1H2M3S" into "01:02:03", or "PT4M13S" into "04:13". Each
     * field is padded to two digits, and hours are shown only when non-zero.
     */
    public static String convertYouTubeDuration(String youtubeDuration) {
        Calendar c = new GregorianCalendar();
        // A part that is zero may be left out ("PT5M", "PT1H", "PT1H5S"); it is put back so that
        // a pattern reads the rest. What no pattern reads, such as a live item's "P0D", comes
        // out as 00:00.
        youtubeDuration = youtubeDuration.replaceAll("(?<=[HM])$", "0S").replaceAll("(?<=H)(?=\\d+S$)", "0M");
        // Traced: "PT5M" becomes "PT5M0S"; "PT1H" becomes "PT1H0S" and then "PT1H0M0S"; "PT1H5S"
        // becomes "PT1H0M5S". Clearing the calendar leaves hour, minute and second at zero if no
        // pattern matches.
        c.clear();
        // Patterns are tried in turn: minutes and seconds, then with hours, then seconds alone.
        // Each fails at the first mismatched letter. "PT45S" fails the first pattern because mm
        // takes 45 and then meets S instead of M. It fails the second because HH takes 45 and
        // meets S instead of H. The third parses it as 00:45.
        try {
            c.setTime(new SimpleDateFormat("'PT'mm'M'ss'S'").parse(youtubeDuration));
        } catch (ParseException ex) {
            try {
                c.setTime(new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'").parse(youtubeDuration));
            } catch (ParseException ex2) {
                try {
                    c.setTime(new SimpleDateFormat("'PT'ss'S'").parse(youtubeDuration));
                } catch (ParseException ex3) {
                }
            }
        }
        // The parsers also use the default time zone, so the hour, minute and second fields read
        // back as they were parsed.
        c.setTimeZone(TimeZone.getDefault());
        String time = "";
        // Hours are left out when zero, so durations under an hour give mm:ss.
        if (c.get(Calendar.HOUR_OF_DAY) > 0) {
            //Getting the hour in first position
            if (String.valueOf(c.get(Calendar.HOUR_OF_DAY)).length() == 1) {
                time = time + ("0" + c.get(Calendar.HOUR_OF_DAY));
            } else {
                time = time + (c.get(Calendar.HOUR_OF_DAY));
            }
            //Adding separator
            time = time + (":");
        }
        //Getting the minutes
        if (String.valueOf(c.get(Calendar.MINUTE)).length() == 1) {
            time = time + ("0" + c.get(Calendar.MINUTE));
        } else {
            time = time + (c.get(Calendar.MINUTE));
        }
        //Adding separator
        time = time + (":");
        //Adding seconds
        if (String.valueOf(c.get(Calendar.SECOND)).length() == 1) {
            time = time + ("0" + c.get(Calendar.SECOND));
        } else {
            time = time + (c.get(Calendar.SECOND));
        }
        // Example: 3 minutes 7 seconds gives "03:07", and 1 hour 0 minutes 5 seconds gives
        // "01:00:05".
        return time;
    }

    /**
     * Hides the activity's progress bar first so it does not remain over the previous screen, then
     * pops this fragment from the activity's back stack.
     */
    private void goBack() {
        if (mActivity.mProgress.isShown())
            mActivity.mProgress.setVisibility(View.GONE);
        mActivity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Handles a tap on a row. The playing list in DbHelper is replaced with every non-null row in
     * list order, even when the tap is on a null row or there is no connection. The extraction
     * that follows runs only for a real row with a connection.
     */
    private void playVideo(int position) {
        if (position >= 0 && position < mMovieList.size()) {
            Movie item = mMovieList.get(position);
            mDbHelper.deletePlayingList();
            for (Movie lists : mMovieList) {
                if (lists != null)
                    mDbHelper.insertPlayingList(lists.getTitle(), lists.getImages(), lists.getDuration(),
                            lists.getId(), lists.getDownloadurl());
            }
            if (Internet.internetConnectivity(mActivity)) {
                if (item != null) {
                    // The player's queue holds only the real rows, so the ad rows above are not counted.
                    mPosition = position - Collections.frequency(mMovieList.subList(0, position), null);
                    getAudioPlaySize(item.getId(), item.getImages(), item.getTitle());
                }
            } else {
                Internet.InternetAlert(mActivity);
            }
        }
    }

    /**
     * Hands a chosen stream to MainActivity's view 2 with the row's details. The second argument
     * is stored under "type"; checkUrl passes the stream's bitrate label there.
     */
    private void playVideo(String url, String type, String image, String title, String videoId) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("image", image);
        bundle.putString("title", title);
        bundle.putString("type", type);
        bundle.putString("videoId", videoId);
        bundle.putInt("position", mPosition);
        // The page token and source URL are sent only while more pages are expected; after the
        // last page the bundle has neither.
        if (isLoading) {
            bundle.putString("token", mPagesToken);
            bundle.putString("youtubeUrl", mBundle.getString("url"));
        }
        mActivity.displayViewOther(2, bundle);
    }

    /**
     * Picks one stream from six url/title slots and plays it. getAudioPlaySize fills slot zero
     * with empty strings and slots one to five from its five audio variables. With no preferred
     * type set in the activity, the first usable slot in the order 1, 2, 5, 4, 3, 0 is played.
     * Slot 2 is judged by its title, the others by their url.
     */
    private void checkUrl(String mUrl, String mTitle, String mUrl1, String mTitle1, String mUrl2, String mTitle2,
                          String mUrl3, String mTitle3, String mUrl4, String mTitle4, String mUrl5, String mTitle5,
                          String title, String image, String videoId) {
        if (TextUtils.isEmpty(mActivity.mMusicType) && mActivity.mMusicType.equalsIgnoreCase("")) {
            // Check for URL not blank then select that
            if (!TextUtils.isEmpty(mUrl1) && !mUrl1.equalsIgnoreCase("")) {
                playVideo(mUrl1, mTitle1, image, title, videoId);
            } else if (!TextUtils.isEmpty(mTitle2) && !mTitle2.equalsIgnoreCase("")) {
                playVideo(mUrl2, mTitle2, image, title, videoId);
            } else if (!TextUtils.isEmpty(mUrl5) && !mUrl5.equalsIgnoreCase("")) {
                playVideo(mUrl5, mTitle5, image, title, videoId);
            } else if (!TextUtils.isEmpty(mUrl4) && !mUrl4.equalsIgnoreCase("")) {
                playVideo(mUrl4, mTitle4, image, title, videoId);
            } else if (!TextUtils.isEmpty(mUrl3) && !mUrl3.equalsIgnoreCase("")) {
                playVideo(mUrl3, mTitle3, image, title, videoId);
            } else if (!TextUtils.isEmpty(mUrl) && !mUrl.equalsIgnoreCase("")) {
                playVideo(mUrl, mTitle, image, title, videoId);
            } else {
                Toast.makeText(mActivity, "This song can't be play", Toast.LENGTH_SHORT).show();
            }
        } else {
            // With a preferred type, the first slot whose title equals it, ignoring case, wins,
            // checked in the order 1 to 5 and then 0. A preference of "160 kbps" picks the first
            // slot labelled that way. Empty titles cannot match, since the preference is non-empty
            // in this branch.
            boolean isFound = false;
            if (mActivity.mMusicType.equalsIgnoreCase(mTitle1)) {
                playVideo(mUrl1, mTitle1, image, title, videoId);
                isFound = true;
            } else if (mActivity.mMusicType.equalsIgnoreCase(mTitle2)) {
                playVideo(mUrl2, mTitle2, image, title, videoId);
                isFound = true;
            } else if (mActivity.mMusicType.equalsIgnoreCase(mTitle3)) {
                playVideo(mUrl3, mTitle3, image, title, videoId);
                isFound = true;
            } else if (mActivity.mMusicType.equalsIgnoreCase(mTitle4)) {
                playVideo(mUrl4, mTitle4, image, title, videoId);
                isFound = true;
            } else if (mActivity.mMusicType.equalsIgnoreCase(mTitle5)) {
                playVideo(mUrl5, mTitle5, image, title, videoId);
                isFound = true;
            } else if (mActivity.mMusicType.equalsIgnoreCase(mTitle)) {
                playVideo(mUrl, mTitle, image, title, videoId);
                isFound = true;
            }

            // No title matched the preference, so the same fallback order as in the first branch
            // is used, ending in a toast if every slot is empty.
            if (!isFound) {
                // Check for URL not blank then select that
                if (!TextUtils.isEmpty(mUrl1) && !mUrl1.equalsIgnoreCase("")) {
                    playVideo(mUrl1, mTitle1, image, title, videoId);
                } else if (!TextUtils.isEmpty(mTitle2) && !mTitle2.equalsIgnoreCase("")) {
                    playVideo(mUrl2, mTitle2, image, title, videoId);
                } else if (!TextUtils.isEmpty(mUrl5) && !mUrl5.equalsIgnoreCase("")) {
                    playVideo(mUrl5, mTitle5, image, title, videoId);
                } else if (!TextUtils.isEmpty(mUrl4) && !mUrl4.equalsIgnoreCase("")) {
                    playVideo(mUrl4, mTitle4, image, title, videoId);
                } else if (!TextUtils.isEmpty(mUrl3) && !mUrl3.equalsIgnoreCase("")) {
                    playVideo(mUrl3, mTitle3, image, title, videoId);
                } else if (!TextUtils.isEmpty(mUrl) && !mUrl.equalsIgnoreCase("")) {
                    playVideo(mUrl, mTitle, image, title, videoId);
                } else {
                    Toast.makeText(mActivity, "This song can't be play", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Shows a dialog with one button per entry of mList, labelled by its title, with the entry's
     * url and mime stored as view tags. Type "play" sends the chosen stream to MainActivity as
     * playVideo does, but puts the mime under "type". Any other type starts the Downloads activity
     * with the stream details and puts the label under "type".
     */
    public void alertVideoDialog(final ArrayList<HashMap<String, String>> mList, final String type, final String image,
                                 final String title, final String id) {
        final Dialog dialog = new Dialog(mActivity);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.download_dialog);
        dialog.setCancelable(true);
        TextView mTvVideo;
        TextView mTvDownload;
        TextView mTvTitle;

        mTvVideo = (TextView) dialog.findViewById(R.id.video);
        mTvTitle = (TextView) dialog.findViewById(R.id.title);
        mTvDownload = (TextView) dialog.findViewById(R.id.download);

        mTvVideo.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setText("Select Download Quality");
        mTvDownload.setVisibility(View.GONE);

        LinearLayout mLinearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_lay);

        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins, and the width, height and padding set below, are raw pixel values.
        mParams.setMargins(10, 10, 10, 10);

        final Button[] btnTag = new Button[mList.size()];
        for (int i = 0; i < mList.size(); i++) {

            // create buttons
            btnTag[i] = new Button(mActivity);
            btnTag[i].setText(mList.get(i).get("title"));
            btnTag[i].setId(i);
            btnTag[i].setTextSize(14f);
            btnTag[i].setBackground(ContextCompat.getDrawable(mActivity, R.drawable.rounded_buton));
            btnTag[i].setTextColor(Color.WHITE);

            btnTag[i].setWidth(250);
            btnTag[i].setHeight(40);
            btnTag[i].setGravity(Gravity.CENTER);
            btnTag[i].setPadding(5, 5, 5, 5);
            btnTag[i].setLayoutParams(mParams);

            btnTag[i].setTag(R.id.url, mList.get(i).get("url"));
            btnTag[i].setTag(R.id.mime, mList.get(i).get("mime"));
            // index is copied into a final local so that each click handler reads its own button's
            // tags.
            final int index = i;
            btnTag[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog closes first. The action is skipped if the fragment is no longer
                    // added, because starting an activity from a detached fragment throws.
                    dialog.dismiss();
                    if (isAdded()) {
                        if (type.equalsIgnoreCase("play")) {
                            String url = btnTag[index].getTag(R.id.url).toString();
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putString("image", image);
                            bundle.putString("title", title);
                            bundle.putString("type", btnTag[index].getTag(R.id.mime).toString());
                            bundle.putString("videoId", id);
                            bundle.putInt("position", mPosition);
                            if (isLoading) {
                                bundle.putString("token", mPagesToken);
                                bundle.putString("youtubeUrl", mBundle.getString("url"));
                            }
                            mActivity.displayViewOther(2, bundle);
                        } else {
                            if (mList != null) {
                                String url = btnTag[index].getTag(R.id.url).toString();
                                String mime = btnTag[index].getTag(R.id.mime).toString();
                                Intent mIntent = new Intent(mActivity, Downloads.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("url", url);
                                bundle.putString("videoId", id);
                                bundle.putString("title", title);
                                bundle.putString("image", image);
                                bundle.putString("mime", mime);
                                bundle.putString("type", mList.get(index).get("title"));
                                mIntent.putExtras(bundle);
                                startActivity(mIntent);
                            } else {
                                Toast.makeText(mActivity, "Not available for download", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

            // add button to the layout
            mLinearLayout.addView(btnTag[i]);
        }
        dialog.show();

    }

    /**
     * Extracts one video's streams and keeps those whose format tag is in one of two fixed sets:
     * audio-only formats (height -1) with tags 140, 141, 249, 250 or 251, and formats with a
     * height and tags 91 to 95. Each kept stream becomes a map of title, url and mime, labelled by
     * its audio bitrate, and the list goes to alertVideoDialog. The progress dialog stays up until
     * extraction finishes, and cancelling it cancels this extraction.
     */
    @SuppressLint("StaticFieldLeak")
    public void getVideoSizeN(final String videoid, final String type, final String image, final String title) {
        String mUrl = Config.PLAYVIDEO + videoid;
        mActivity.mPdialog.setMessage("Please wait...");
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNYouTubeUriExtractor.cancel(true);
            }
        });

        mActivity.mPdialog.show();

        final ArrayList<HashMap<String, String>> mList = new ArrayList<>();
        mNYouTubeUriExtractor = new YouTubeExtractor(mActivity) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> sparseArray, VideoMeta videoMeta) {
                // A null result means extraction failed: the dialog is closed and nothing else
                // runs.
                if (sparseArray == null) {
                    mActivity.mPdialog.dismiss();
                    Toast.makeText(mActivity, "There are some problem. Please try after some.", Toast.LENGTH_SHORT).show();
                    return;
                }

                for (int i = 0; i < sparseArray.size(); i++) {
                    HashMap<String, String> mTempList = new HashMap<>();
                    YtFile ytFile = sparseArray.get(sparseArray.keyAt(i));
                    if (ytFile.getFormat().getHeight() == -1) {
                        if (ytFile.getFormat().getItag() == 140 || ytFile.getFormat().getItag() == 141 || ytFile.getFormat().getItag() == 249
                                || ytFile.getFormat().getItag() == 250 || ytFile.getFormat().getItag() == 251) {
                            String title = ytFile.getFormat().getAudioBitrate() + " kbps";
                            mTempList.put("title", title);
                            mTempList.put("url", ytFile.getUrl());
                            mTempList.put("mime", ytFile.getFormat().getExt());
                            mList.add(mTempList);
                        }
                    } else {
                        if (ytFile.getFormat().getItag() == 91 || ytFile.getFormat().getItag() == 92 || ytFile.getFormat().getItag() == 93
                                || ytFile.getFormat().getItag() == 94 || ytFile.getFormat().getItag() == 95) {
                            String title = ytFile.getFormat().getAudioBitrate() + " kbps";

                            mTempList.put("title", title);
                            mTempList.put("url", ytFile.getUrl());
                            mTempList.put("mime", ytFile.getFormat().getExt());
                            mList.add(mTempList);
                        }

                    }
                }
                mActivity.mPdialog.dismiss();

                // When nothing matched, the toast wording depends on type. Otherwise the quality
                // dialog is shown only if the fragment is still added.
                if (mList.size() == 0) {
                    if (type.equalsIgnoreCase("play")) {
                        Toast.makeText(mActivity, "This audio can't be play", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, "This audio can't be download", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (isAdded())
                        alertVideoDialog(mList, type, image, title, videoid);
                }
            }
        };
        mNYouTubeUriExtractor.extract(mUrl, true, true);
    }

    /**
     * Extracts streams for playback and sorts them into five slots instead of a list. Audio-only
     * tags 140, 141, 249, 250 and 251 fill slots one to five in that order. Tags 93, 95 and 92
     * with a height fill slots one, two and three. Tags 91 and 94 pass the outer check but fill no
     * slot, and a later stream written to the same slot replaces the earlier one.
     */
    @SuppressLint("StaticFieldLeak")
    public void getAudioPlaySize(final String id, final String image, final String atitle) {
        String mUrl = Config.PLAYVIDEO + id;
        mActivity.mPdialog.setMessage("Please wait...");
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNYouTubeUriExtractor.cancel(true);
            }
        });

        mActivity.mPdialog.show();
        mNYouTubeUriExtractor = new YouTubeExtractor(mActivity) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> sparseArray, VideoMeta videoMeta) {
                if (sparseArray == null) {
                    mActivity.mPdialog.dismiss();
                    Toast.makeText(mActivity, "There are some problem. Please try after some time.", Toast.LENGTH_SHORT).show();
                    return;
                }

                String mAlpUrl = "";
                String mAlpTitle = "";
                String mLowUrl = "";
                String mLowTitle = "";
                String mMedUrl = "";
                String mMedTitle = "";
                String mHighUrl = "";
                String mHighTitle = "";
                String mHdUrl = "";
                String mHdTitle = "";
                for (int i = 0; i < sparseArray.size(); i++) {
                    HashMap<String, String> mTempList = new HashMap<>();
                    YtFile ytFile = sparseArray.get(sparseArray.keyAt(i));
                    if (ytFile.getFormat().getHeight() == -1) {
                        if (ytFile.getFormat().getItag() == 140 || ytFile.getFormat().getItag() == 141 || ytFile.getFormat().getItag() == 249
                                || ytFile.getFormat().getItag() == 250 || ytFile.getFormat().getItag() == 251) {
                            if (ytFile.getFormat().getItag() == 140) {
                                mAlpUrl = ytFile.getUrl();
                                mAlpTitle = ytFile.getFormat().getAudioBitrate() + " kbps";
                            } else if (ytFile.getFormat().getItag() == 141) {
                                mLowUrl = ytFile.getUrl();
                                mLowTitle = ytFile.getFormat().getAudioBitrate() + " kbps";
                            } else if (ytFile.getFormat().getItag() == 249) {
                                mMedUrl = ytFile.getUrl();
                                mMedTitle = ytFile.getFormat().getAudioBitrate() + " kbps";
                            } else if (ytFile.getFormat().getItag() == 250) {
                                mHighUrl = ytFile.getUrl();
                                mHighTitle = ytFile.getFormat().getAudioBitrate() + " kbps";
                            } else if (ytFile.getFormat().getItag() == 251) {
                                mHdUrl = ytFile.getUrl();
                                mHdTitle = ytFile.getFormat().getAudioBitrate() + " kbps";
                            }

                        }
                    } else {
                        if (ytFile.getFormat().getItag() == 91 || ytFile.getFormat().getItag() == 92 || ytFile.getFormat().getItag() == 93
                                || ytFile.getFormat().getItag() == 94 || ytFile.getFormat().getItag() == 95) {
                            if (ytFile.getFormat().getItag() == 93) {
                                mAlpUrl = ytFile.getUrl();
                                mAlpTitle = ytFile.getFormat().getAudioBitrate() + " kbps";
                            } else if (ytFile.getFormat().getItag() == 92) {
                                mMedUrl = ytFile.getUrl();
                                mMedTitle = ytFile.getFormat().getAudioBitrate() + " kbps";
                            } else if (ytFile.getFormat().getItag() == 95) {
                                mLowUrl = ytFile.getUrl();
                                mLowTitle = ytFile.getFormat().getAudioBitrate() + " kbps";
                            }
                        }
                    }
                }
                // Slot zero is passed as empty strings, so it is never chosen. checkUrl then plays
                // its pick or shows a toast, and the progress dialog is closed afterwards.
                checkUrl("", "", mAlpUrl, mAlpTitle, mLowUrl, mLowTitle, mMedUrl, mMedTitle, mHighUrl, mHighTitle, mHdUrl, mHdTitle, atitle, image, id);
                mActivity.mPdialog.dismiss();
            }
        };
        mNYouTubeUriExtractor.extract(mUrl, true, true);
    }

    /**
     * Only isVisible is cleared; the list, token and page count stay with the instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }
}
