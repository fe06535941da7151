/*
 * Shows a scrolling list of videos from a YouTube Data API playlist, loaded one page at a time
 * through Volley. getVideos asks for one page of playlist items, collects their video ids and
 * passes them to getDetail. getDetail fetches durations, thumbnails and statistics, appends Movie
 * rows to the shared mMovieList and notifies the TrendAdapter. The scroll listener calls getVideos
 * again when the last row is visible and isLoading is true, sending the mPagesToken saved from the
 * previous response; pull-to-refresh clears the list and the token and starts again from the first
 * page. Tapping a row's card, thumbnail or download area shows a dialog whose button opens
 * Config.ShareLink in a browser.
 */
package com.daldelor.mjtube.playstoreActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daldelor.mjtube.Adapter.TrendAdapter;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AppController;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Internet;
import com.daldelor.mjtube.Utils.Movie;
import com.daldelor.mjtube.Utils.MyProgressDialog;
import com.daldelor.mjtube.Utils.RecyclerTouchListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayStoreHomeActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ImageView mBack;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    /**
     * Blocking dialog shown only for the first load in onCreate; it is dismissed by whichever
     * callback ends the getVideos and getDetail chain.
     */
    public MyProgressDialog mPdialog;
    /**
     * Spinner shown when a further page is asked for on scroll; it is hidden when the chain ends
     * or when the user scrolls up.
     */
    public ProgressBar mProgress;
    private TextView mTitle;

    /**
     * Built in onCreate with a 60-second timeout per attempt and Volley's default retry count and
     * backoff; both requests use it.
     */
    public RetryPolicy mPolicy;
    /**
     * Passed to the TrendAdapter at creation. getDetail appends to it and onRefresh clears it, and
     * each change is followed by notifyDataSetChanged. It may hold null entries between real rows.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    public TrendAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private boolean isLoaded = false;
    private boolean isVisible = false;
    /**
     * Gate for the scroll-triggered fetch: true means another page may be asked for. It starts
     * true, is set false while a page is in flight, and getVideos' callbacks set it again.
     */
    private boolean isLoading = true;

    private String mType = "";
    /**
     * Empty asks for the first page. Otherwise it holds the nextPageToken of the last playlist
     * response and is appended to the next request URL; onCreate and onRefresh reset it.
     */
    private String mPagesToken = "";
    /**
     * Milliseconds, so 60 seconds.
     */
    private int socketTimeout = 60000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_store_home);

        mTitle = findViewById(R.id.title);
        mBack = findViewById(R.id.toolback);
        mProgress = findViewById(R.id.progres);
        mLayoutManager = new LinearLayoutManager(this);
        mPdialog = new MyProgressDialog(this);
        mPdialog.setMessage("Please Wait...");
        mPdialog.setCancelable(true);
        mPdialog.setCanceledOnTouchOutside(false);
        mRecyclerView = findViewById(R.id.albums);
        mAdapter = new TrendAdapter(this, mMovieList, "trending");
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Must run after mLayoutManager and mAdapter are created, because it attaches both to the
        // RecyclerView.
        initRecyclerView();
        mTitle.setText("MJ Tube");
        // The first page is requested only when online and the list is empty; offline, the alert
        // shows and the list stays empty until a refresh.
        if (Internet.internetConnectivity(this)) {
            if (mMovieList != null && mMovieList.size() == 0) {
                mPagesToken = "";
                // Later pages use mProgress instead of this dialog.
                mPdialog.show();
                getVideos();
            }
        } else {
            Internet.InternetAlert(this);
        }
        onScrollListener();
        setRecyclerListener();
        mBack.setVisibility(View.GONE);
    }

    // Converts a YouTube duration such as PT4M13S into mm:ss or hh:mm:ss.
    public static String convertYouTubeDuration(String youtubeTime) {
        Date time;
        Calendar calendar = new GregorianCalendar();
        // A part that is zero may be left out ("PT5M", "PT1H", "PT1H5S"); it is put back so that
        // a pattern reads the rest. What no pattern reads, such as a live item's "P0D", comes
        // out as 00:00.
        youtubeTime = youtubeTime.replaceAll("(?<=[HM])$", "0S").replaceAll("(?<=H)(?=\\d+S$)", "0M");
        // Clearing sets every field to zero, so a field the matching pattern lacks stays zero, and
        // if no pattern parses, the result is built from these cleared values.
        calendar.clear();
        try {
            // Patterns are tried in turn and the first that parses wins. "PT4M13S" matches here;
            // "PT1H2M3S" fails because 'H' follows the first number, and falls to the hours
            // pattern; "PT45S" fails both and is read by the seconds-only pattern.
            time = new SimpleDateFormat("'PT'mm'M'ss'S'").parse(youtubeTime);
            calendar.setTime(time);
        } catch (ParseException e) {
            try {
                time = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'").parse(youtubeTime);
                calendar.setTime(time);
            } catch (ParseException r) {
                try {
                    time = new SimpleDateFormat("'PT'ss'S'").parse(youtubeTime);
                    calendar.setTime(time);
                } catch (ParseException tt) {

                }
            }
        }
        TimeZone tz = TimeZone.getDefault();
        calendar.setTimeZone(tz);
        String duration = "";
        // The hour part is added only when Calendar.HOUR_OF_DAY, the 24-hour field, is above zero;
        // "PT4M13S" gives "04:13" and "PT1H2M3S" gives "01:02:03".
        if (calendar.get(Calendar.HOUR_OF_DAY) > 0) {
            // A single-digit hour gets a leading zero, so 1 becomes "01"; 10 or more is written as
            // it is.
            duration += calendar.get(Calendar.HOUR_OF_DAY) < 10 && String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)).length() == 1 ? "0" + (calendar.get(Calendar.HOUR_OF_DAY)) : (calendar.get(Calendar.HOUR_OF_DAY));
            duration += ":";
        }

        // Minutes and seconds are always padded to two digits, so 4 minutes and 3 seconds give
        // "04:03".
        duration += String.valueOf(calendar.get(Calendar.MINUTE)).length() == 1 ? "0" + (calendar.get(Calendar.MINUTE)) : (calendar.get(Calendar.MINUTE));
        duration += ":";

        duration += String.valueOf(calendar.get(Calendar.SECOND)).length() == 1 ? "0" + (calendar.get(Calendar.SECOND)) : (calendar.get(Calendar.SECOND));

        return duration.trim();
    }

    /**
     * Fetches details for the ids of one playlist page and appends them to the list. It ends the
     * loading chain started by getVideos: on success or failure it stops the refresh spinner,
     * hides mProgress and dismisses mPdialog.
     */
    private void getDetail(String ids) {
        // ids arrives as a List.toString() such as "[a, b]". The brackets are stripped to give "a,
        // b", and Uri.encode escapes the comma and space before the text replaces the "id=%@"
        // placeholder. An empty page gives an empty id value.
        String url = Config.searchDetail.replace("id=%@", "id=" + Uri.encode(ids.replace("[", "").replace("]", "")));
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject main = array.getJSONObject(i);
                        String videoId = main.getString("id");
                        JSONObject content = main.getJSONObject("contentDetails");
                        String duration = content.getString("duration");
                        duration = convertYouTubeDuration(duration);
                        JSONObject detail = main.getJSONObject("snippet");
                        String date = detail.getString("publishedAt");
                        String title = detail.getString("title");
                        String image = "";
                        JSONObject thumbObject = detail.getJSONObject("thumbnails");
                        // Takes the first thumbnail present among standard, high, medium and
                        // default. If none exists, getJSONObject throws, the catch ends the loop,
                        // and rows added before it remain in the list.
                        if (thumbObject.has("standard")) {
                            image = thumbObject.getJSONObject("standard").getString("url");
                        } else if (thumbObject.has("high")) {
                            image = thumbObject.getJSONObject("high").getString("url");
                        } else if (thumbObject.has("medium")) {
                            image = thumbObject.getJSONObject("medium").getString("url");
                        } else {
                            image = thumbObject.getJSONObject("default").getString("url");
                        }
                        String channel = detail.getString("channelTitle");
                        JSONObject staticsObject = main.getJSONObject("statistics");
                        // A missing view or like count is kept as "0".
                        String viewCount = "0";
                        String likeCount = "0";
                        if (staticsObject.has("viewCount")) {
                            viewCount = staticsObject.getString("viewCount");
                        }
                        if (staticsObject.has("likeCount")) {
                            likeCount = staticsObject.getString("likeCount");
                        }

                        Movie movie = new Movie(videoId, title, channel, viewCount, likeCount, duration, image, date, videoId, videoId, "0");
                        // A null entry is inserted before every fourth item
                        if (i > 0 && i % 4 == 0) {
                            mMovieList.add(null);
                        }
                        mMovieList.add(movie);
                    }
                    // One notification covers the whole appended page.
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                mProgress.setVisibility(View.GONE);
                if (mPdialog != null && mPdialog.isShowing()) {
                    mPdialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                mSwipeRefreshLayout.setRefreshing(false);
                error.printStackTrace();
                mProgress.setVisibility(View.GONE);
                if (mPdialog != null && mPdialog.isShowing()) {
                    mPdialog.dismiss();
                }
            }
        });
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mPolicy);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Requests one page of at most 10 playlist items starting at mPagesToken, updates isLoading
     * and the token, and hands the page's video ids to getDetail. On a parse failure or request
     * error, it ends the loading state itself, because getDetail is then never called.
     */
    private void getVideos() {
        Locale.getDefault().getCountry();
        String url = Config.videoApi + "playlistItems?part=snippet&playlistId=PLSSBJxSgBwVFrfnzbuE8zKBe6ASY0x2hY&maxResults=10&key=YOUR_API_KEY&pageToken=" + mPagesToken;
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                List<String> idlist = new ArrayList<>();
                idlist.clear();
                mAdapter.notifyDataSetChanged();
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("items");
                    if (array.length() > 0) {
                        isLoading = true;
                    } else {
                        isLoading = false;
                    }
                    // Only a non-empty page that carries nextPageToken leaves isLoading true. The
                    // last page has no token, so scrolling stops asking for more, though its items
                    // are still shown.
                    if (object.has("nextPageToken")) {
                        mPagesToken = object.getString("nextPageToken");
                    } else {
                        isLoading = false;
                    }

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject main = array.getJSONObject(i);
                        JSONObject detail = main.getJSONObject("snippet");
                        JSONObject object1 = detail.getJSONObject("resourceId");
                        // Items whose resourceId has no videoId are skipped, so a page can yield
                        // fewer than ten ids.
                        if (object1.has("videoId")) {
                            idlist.add(object1.getString("videoId"));
                        }
                    }
                    // The bracketed, comma-separated text from toString is what getDetail expects.
                    // mPdialog stays up until that second request finishes.
                    getDetail(idlist.toString());
                } catch (Exception e) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                    if (mPdialog != null && mPdialog.isShowing()) {
                        mPdialog.dismiss();
                    }
                    mProgress.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The page was not read, so scrolling to the end asks for it again.
                isLoading = true;
                mSwipeRefreshLayout.setRefreshing(false);
                error.printStackTrace();
                mProgress.setVisibility(View.GONE);
                if (mPdialog != null && mPdialog.isShowing()) {
                    mPdialog.dismiss();
                }
            }
        });
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mPolicy);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Hides mProgress if it is shown, then pops the fragment back stack; the activity itself is
     * not finished here.
     */
    private void goBack() {
        if (mProgress.isShown()) {
            mProgress.setVisibility(View.GONE);
        }
        getSupportFragmentManager().popBackStack();
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    private void onScrollListener() {
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Scrolling upward hides the footer spinner.
                    if (dy < 0) {
                        mProgress.setVisibility(View.GONE);
                    }
                    // getItemCount is the adapter's total item count, null rows included. With 12
                    // items, the fetch fires once the last visible position is 11; requiring more
                    // than one item keeps an empty or single-row list from triggering it.
                    int visibleItemCount = mLayoutManager.getItemCount();
                    int mLastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                    if (visibleItemCount > 1 && (visibleItemCount - 1 == mLastVisibleItemPosition) && isLoading) {
                        // Cleared before the request so further onScrolled calls during the same
                        // fetch don't queue duplicate pages; the next response or error sets it
                        // again.
                        isLoading = false;
                        mProgress.setVisibility(View.VISIBLE);
                        getVideos();
                    }
                }
            });
        }
    }

    private void setRecyclerListener() {
        if (mRecyclerView != null) {
            // When onClick is called for a row, click listeners are set on its card, thumbnail and
            // download views, and each passes the same position to playVideo.
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    // Negative positions are ignored.
                    if (position >= 0) {
                        RelativeLayout cardView = view.findViewById(R.id.card_view);
                        ImageView image = view.findViewById(R.id.thumbnail);

                        RelativeLayout load = view.findViewById(R.id.download);
                        load.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playVideo(position);
                            }
                        });
                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playVideo(position);
                            }
                        });
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playVideo(position);
                            }
                        });
                    }
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
        }
    }

    /**
     * The bounds check covers positions that no longer exist, for example after onRefresh has
     * emptied the list. Null rows do nothing, and every real row shows the same dialog; the Movie
     * is read only for the null check.
     */
    private void playVideo(int position) {
        if (position >= 0 && position < mMovieList.size()) {
            Movie movie = mMovieList.get(position);
            if (Internet.internetConnectivity(this)) {
                if (movie != null) {
                    showAlertDialog();
                }
            } else {
                Internet.InternetAlert(this);
            }
        }
    }

    /**
     * Its single button opens Config.ShareLink with an ACTION_VIEW intent and then dismisses the
     * dialog.
     */
    private void showAlertDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(PlayStoreHomeActivity.this).create();
        alertDialog.setTitle("MJ Tube");
        alertDialog.setMessage("Welcome to MJ Tube. Please install complete version from http://videoapp.example");
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.ShareLink));
                startActivity(browserIntent);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * When online, it clears the list and the token so getVideos starts from the first page. The
     * refresh spinner started by the swipe is stopped by whichever later callback ends the chain.
     * When offline, only the alert is shown and the list is kept.
     */
    @Override
    public void onRefresh() {
        if (Internet.internetConnectivity(this)) {
            if (mMovieList != null && !mMovieList.isEmpty()) {
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }
            mPagesToken = "";
            getVideos();
        } else {
            Internet.InternetAlert(this);
        }
    }
}
