/*
 * Shows a paged list of movies from the app's server in a RecyclerView, lets the user search for
 * titles, and turns a tapped movie into a video url to play or download. getLatestMovies posts a
 * page number and appends the results to a shared list. The scroll listener asks for the next page
 * when the last row is visible, gated by isLoading, and onRefresh starts again at page one. A tap
 * runs a chain of requests: getVideoSize posts the movie's link, getHtmlFromServer fetches the url
 * that comes back, and getAgainVideoSize posts that page to a second script and picks a stream
 * url, falling back to findUrl. All requests share MainActivity's progress dialog, its retry
 * policy and the app-wide Volley queue.
 */
package com.daldelor.mjtube.Fragments.movies;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Listens for its own swipe-to-refresh and toolbar clicks. The host must be a MainActivity, since
 * both onAttach overloads cast to it, and many steps use that activity's dialog, progress bar, FAB
 * and retry policy.
 */
public class FragAllMovies extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private MainActivity mActivity;
    public TrendAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private Bundle mBundle;

    private RecyclerView mRecyclerView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SearchView mSearchView;

    /**
     * The adapter reads this same list, which may hold null spacer slots, so every reader checks
     * for null. It is a field set when the fragment is built, so it survives when the view is
     * rebuilt.
     */
    private List<Movie> mMovieList = new ArrayList<>();

    private boolean isLoaded = false;
    private boolean isVisible = false;

    /**
     * Gate for paging. The scroll listener fetches only while this is true and clears it first, so
     * a burst of scroll events queues only one request. A page with movies sets it back to true.
     * An empty page or a search result leaves it false, and a failed request sets it true so the
     * same page can be tried again.
     */
    private boolean isLoading = true;

    /**
     * Number of the next page to request. It starts at 1, rises after each page that parses, and
     * onRefresh sets it back to 1.
     */
    private int mPage = 1;
    private int mTotalPage = 0;

    private TextView mTitle;
    private ImageView mBack;

    private ShimmerFrameLayout mShimmerViewContainer;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Stores the host; the cast throws ClassCastException if the fragment sits in any activity
        // other than MainActivity.
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = true;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        mActivity.showStatusBar();
        View view = inflater.inflate(R.layout.fragment_frag_mix_movies, container, false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;
        mTitle = view.findViewById(R.id.title);
        mBack = view.findViewById(R.id.toolback);
        mBack.setVisibility(View.VISIBLE);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mSearchView = view.findViewById(R.id.search_movie);
        mRecyclerView = view.findViewById(R.id.albums);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        // The adapter is built over the same list object that the requests fill, so calling
        // notifyDataSetChanged after each change is enough to redraw it.
        mAdapter = new TrendAdapter(mActivity, mMovieList, "movie");
        mBundle = getArguments();
        initRecyclerView();
        setRecyclerListener();
        onScrollListener();
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mBack.setOnClickListener(this);

        // The title and the first fetch happen only when arguments were given. Without them the
        // list stays empty until a refresh or a search.
        if (mBundle != null) {

            String title = mBundle.getString("title");

            // The "title" argument must be present and non-empty, because its first character is
            // read directly.
            char first = title.charAt(0);

            // drop a leading digit and all dots from the title
            if (Character.isDigit(first)) {

                title = title.substring(1);
            }

            // Example: "1.Hindi.Movies" loses its leading digit to give ".Hindi.Movies", and then
            // its dots to give "HindiMovies".
            title = title.replace(".", "");
            mTitle.setText(title);

            if (Internet.internetConnectivity(mActivity)) {

                // The first page loads only when Config.isDownload is "1", compared without case.
                // With any other value the list stays empty here.
                if (Config.isDownload.equalsIgnoreCase("1")) {

                    // The empty check matters when the user comes back from the back stack. The
                    // view is rebuilt but mMovieList is kept, so page one is not fetched again.
                    if (mMovieList != null && mMovieList.size() == 0) {

                        // The dialog is shown before the fetch; both of getLatestMovies' listeners
                        // dismiss it.
                        mActivity.mPdialog.show();
                        getLatestMovies();
                    }
                }
            } else {

                Internet.InternetAlert(mActivity);
            }
        }

        movieSearchListener();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }


    /**
     * Puts the stream url, image and title into a bundle and passes it to
     * MainActivity.displayViewOther. The type is fixed to "video" and videoId is left empty.
     */
    private void playVideo(String download, String image, String title) {

        Bundle bundle = new Bundle();
        bundle.putString("url", download);
        bundle.putString("image", image);
        bundle.putString("title", title);
        bundle.putString("type", "video");
        bundle.putString("videoId", "");
        Toast.makeText(mActivity, "Movie can take some time to play", Toast.LENGTH_SHORT).show();
        mActivity.displayViewOther(2, bundle);
    }

    /**
     * Fallback parser for the secondurl.php response. It scans elements of class "dowload" for a
     * link whose text names a quality, then plays or downloads the best one. A type of "play"
     * means playback; any other value means download.
     */
    private void findUrl(String data, String img, String title, String type) {

        String size_720 = null;
        String size_480 = null;
        String size_360 = null;

        try {

            Document doc = Jsoup.parse(data);
            Elements el2 = doc.getElementsByClass("dowload");

            for (int j = 0; j < el2.size(); j++) {

                Element e = el2.get(j);
                Elements l = e.select("a");
                String text = e.text();
                // l.first() is null when a block has no link, and the attr call then throws. The
                // catch runs, and the finally block still acts on any qualities found before the
                // failure.
                Element link = l.first();

                // The text is tested for 720, then 360, then 480, so a block whose text names both
                // 360 and 480 is stored as 360. A later block of the same quality overwrites an
                // earlier one.
                if (text.contains("720")) {

                    size_720 = link.attr("href");

                } else if (text.contains("360")) {

                    size_360 = link.attr("href");

                } else if (text.contains("480")) {

                    size_480 = link.attr("href");
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
            mActivity.mPdialog.dismiss();
        } finally {

            // prefer 720, then 480, then 360
            if (!TextUtils.isEmpty(size_720) && !"".equalsIgnoreCase(size_720)) {

                if (type.equalsIgnoreCase("play")) {

                    playVideo(size_720, img, title);
                } else {

                    // Urls containing ".m3u8" or ".ts" are streamed playlists or segments. They
                    // can be played but are refused for download, with a toast.
                    if (!size_720.contains(".m3u8") && !size_720.contains(".ts")) {

                        downloadVideo(size_720, img, title);
                    } else {

                        Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (TextUtils.isEmpty(size_720)
                    && !TextUtils.isEmpty(size_480)
                    && !"".equalsIgnoreCase(size_480)) {

                if (type.equalsIgnoreCase("play")) {

                    playVideo(size_480, img, title);
                } else {

                    if (!size_480.contains(".m3u8") && !size_480.contains(".ts")) {

                        downloadVideo(size_480, img, title);
                    } else {

                        Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (TextUtils.isEmpty(size_720)
                    && TextUtils.isEmpty(size_480)
                    && !TextUtils.isEmpty(size_360)
                    && !"".equalsIgnoreCase(size_360)) {

                if (type.equalsIgnoreCase("play")) {

                    playVideo(size_360, img, title);
                } else {

                    if (!size_360.contains(".m3u8") && !size_360.contains(".ts")) {

                        downloadVideo(size_360, img, title);
                    } else {

                        Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {

                Toast.makeText(mActivity, "Failed to get movie, Please try again later", Toast.LENGTH_SHORT).show();
            }
        }

        // Dismissed on every path, including after playVideo or downloadVideo has taken over.
        mActivity.mPdialog.dismiss();
    }

    /**
     * Third step of the tap chain: posts the page text fetched by getHtmlFromServer to
     * secondurl.php and searches the scripts in the reply for a player sources list. The first
     * file url found there is played or downloaded. If none is found and the fetched text contains
     * the host prefix tested below, findUrl parses the same reply instead; otherwise a failure
     * toast is shown.
     */
    private void getAgainVideoSize(final String dataUrl, final String img, final String title, final String type) {

        String url = Config.homeurl + "secondurl.php";
        mActivity.mPdialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {

                String qualityUrl = "";

                try {

                    Document doc = Jsoup.parse(data);
                    Elements el = doc.getElementsByTag("script");

                    // Every script is scanned, so when several hold a sources list, the last one
                    // parsed without error wins.
                    for (int j = 0; j < el.size(); j++) {

                        Element e = el.get(j);

                        // pull the first "file" url out of the player's sources list
                        if (el.get(j).data().contains("sources:[")) {

                            // Take a sources entry whose file value is a quoted https url followed
                            // by a comma and a label. Cutting from "https" up to "label" keeps the
                            // url plus its closing quote and comma. The split below drops the
                            // comma, and the endsWith check drops the quote.
                            StringBuilder sb = new StringBuilder(el.get(j).data());

                            StringBuilder sb2 = new StringBuilder(sb.substring(sb.indexOf("sources:[")));

                            StringBuilder sb3 = new StringBuilder(sb2.substring(sb2.indexOf("file")));

                            // If "https" is missing, or "label" comes before it in the remaining
                            // text, substring throws and the catch ends the scan.
                            qualityUrl = sb3.substring(sb3.indexOf("https"), sb3.indexOf("label"));

                            String qualityUrl2 = qualityUrl.split(",")[0];

                            // Turns percent escapes in the cut text back into characters before
                            // the checks below.
                            qualityUrl = URLDecoder.decode(qualityUrl2, "UTF-8");

                            if (qualityUrl.endsWith("'")) {

                                qualityUrl = qualityUrl.substring(0, qualityUrl.length() - 1);
                            }

                            // Anything that does not start with http after decoding is cleared, so
                            // the finally block falls through to the fallback.
                            if (!qualityUrl.startsWith("http")) {
                                qualityUrl = "";
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mActivity.mPdialog.dismiss();
                } finally {

                    if (!TextUtils.isEmpty(qualityUrl) && !"".equalsIgnoreCase(qualityUrl)) {

                        if (type.equalsIgnoreCase("play")) {

                            playVideo(qualityUrl, img, title);
                        } else {

                            if (!qualityUrl.contains(".m3u8") && !qualityUrl.contains(".ts")) {

                                downloadVideo(qualityUrl, img, title);
                            } else {

                                Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else if (dataUrl.contains("https://vidcloud.icu/")) {

                        findUrl(data, img, title, type);
                    } else {

                        Toast.makeText(mActivity, "Failed to get movie, Please try again later", Toast.LENGTH_SHORT).show();
                    }

                }

                mActivity.mPdialog.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
                error.printStackTrace();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // Posts the text returned by the GET in getHtmlFromServer, under the same key that
                // the other server scripts use.
                params.put("searchQuery", dataUrl);
                return params;
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(request);

        // Setting this replaces any earlier listener on the shared dialog, so cancelling the
        // dialog cancels only the request registered last.
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                request.cancel();
            }
        });
    }

    /**
     * Second step of the tap chain: fetches, with a GET, the url that firsturl.php returned and
     * passes the body straight to getAgainVideoSize. On error it clears the dialog, progress bar,
     * shimmer and refresh spinner.
     */
    private void getHtmlFromServer(final String url, final String img, final String title, final String type) {

        final StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String dataUrl) {

                getAgainVideoSize(dataUrl, img, title, type);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
                error.printStackTrace();
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                request.cancel();
            }
        });

        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Requests page mPage from newmovies.php, expecting a JSON array of objects with title, url
     * and image keys, and appends the movies to mMovieList. Page one clears the list and shows the
     * shimmer placeholder. Later pages rely on the progress bar that the scroll listener shows.
     */
    private void getLatestMovies() {

        if (mPage == 1) {

            if (mMovieList != null && mMovieList.size() > 0) {

                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }

            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {

            mShimmerViewContainer.setVisibility(View.GONE);
        }

        String url = Config.homeurl + "newmovies.php";

        final StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {

                try {

                    List<Movie> mList = new ArrayList<Movie>();

                    if (!TextUtils.isEmpty(data)) {

                        // A body that is not a JSON array throws here. The catch stops the spinner
                        // but leaves mPage and isLoading as they were. After a fetch started by
                        // scrolling, isLoading is then false, so paging stops until a successful
                        // refresh.
                        JSONArray jsonArray = new JSONArray(data);

                        if (jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // getString throws when a key is missing, which sends the whole
                                // response to the catch before mPage moves on.
                                String title = jsonObject.getString("title");
                                String download = jsonObject.getString("url");
                                String img = jsonObject.getString("image");

                                // Entries with an empty url are skipped, but i still counts them,
                                // so spacer positions follow the JSON index rather than the number
                                // of movies added.
                                if (!TextUtils.isEmpty(download)) {

                                    Movie mMovie = new Movie(title, download, img, "");

                                    // an empty slot goes before every fourth entry
                                    if (i > 0 && i % 4 == 0) {

                                        // Example: nine valid entries give m0 m1 m2 m3 null m4 m5
                                        // m6 m7 null m8. i restarts at 0 for each page, so an
                                        // appended page never starts with a null.
                                        mMovieList.add(null);
                                    }

                                    mMovieList.add(mMovie);
                                    // mList holds only this page's movies. It is used below to
                                    // tell an empty page apart from an empty list.
                                    mList.add(mMovie);
                                }
                            }
                        }
                    }

                    // The page is read, so the next request asks for the following one.
                    mPage++;
                    isLoading = true;

                    // An empty page means there are no more pages, so scrolling stops asking.
                    if (mList.size() == 0) {

                        isLoading = false;
                    }

                    // Nothing at all is loaded, whether from this page or earlier ones, so paging
                    // stays off and the user is told.
                    if (mMovieList.size() == 0) {

                        isLoading = false;
                        Toast.makeText(mActivity, "sorry no data found.", Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {

                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                    mActivity.mPdialog.dismiss();
                }

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);

                mActivity.mPdialog.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Reopens the gate so that scrolling to the end again asks for the same page,
                // since mPage was not advanced.
                isLoading = true;
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
                error.printStackTrace();
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // The page advances once it is read, so the first call posts "1" and a failed page
                // is asked for again. Anything that wants page 1 again must reset mPage before
                // queueing this request, as onRefresh does.
                params.put("searchQuery", String.valueOf(mPage));
                return params;
            }
        };

        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                request.cancel();
            }
        });

        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Posts a search url built from the query to scrap.php and replaces the list with the items
     * parsed from the HTML reply. Paging is switched off for the results, so scrolling to the end
     * does not append latest-movie pages to them. A successful refresh brings the latest list
     * back.
     */
    private void getSearchedMovies(final String query) {

        String url = Config.homeurl + "scrap.php";
        mActivity.mPdialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {

                isLoading = false;
                // The old list is cleared only once a reply arrives; on error it stays on screen.
                if (mMovieList != null) {
                    mMovieList.clear();
                    mAdapter.notifyDataSetChanged();
                }

                try {

                    Document doc = Jsoup.parse(data);
                    Elements el2 = doc.getElementsByClass("ml-item");

                    for (int i = 0; i < el2.size(); i++) {

                        Element e = el2.get(i);
                        Elements l = e.select("a");
                        // Each item needs an a and an img element. If one is missing, first() is
                        // null, the call throws, and parsing stops at that item.
                        String download = l.first().attr("href");

                        if (!TextUtils.isEmpty(download)) {

                            // Keeps only the last path segment of the link and appends "/0".
                            // Example: a link ending in "/some-film" becomes "some-film/0".
                            download = download.substring(download.lastIndexOf("/") + 1) + "/0";
                        }

                        Elements photo = e.select("img");
                        String img = photo.first().absUrl("src");

                        Elements head = e.select("h2");
                        String title = head.text();

                        if (!TextUtils.isEmpty(download)) {

                            Movie mMovie = new Movie(title, download, img, "");

                            // Same spacer rule as the latest list: a null slot before each item
                            // whose index is a positive multiple of 4.
                            if (i > 0 && i % 4 == 0) {

                                mMovieList.add(null);
                            }

                            mMovieList.add(mMovie);
                        }
                    }

                    if (mMovieList.size() == 0) {

                        Toast.makeText(mActivity, "sorry no any movie found.", Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Results replace the list, so the view jumps back to the top.
                    mRecyclerView.smoothScrollToPosition(0);
                } catch (Exception e) {

                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                    mActivity.mPdialog.dismiss();
                }

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // On error the old list is left as it was and paging is switched back on.
                isLoading = true;
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
                error.printStackTrace();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // The query becomes the last path segment of a fixed search url.
                params.put("searchQuery", "https://www.worldfree4u.ws/search/" + query);
                return params;
            }
        };

        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                request.cancel();
            }
        });

        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(request);
    }


    /**
     * First step of the tap chain: posts the movie's stored link to firsturl.php. A non-empty
     * reply is taken as the url to fetch next; an empty one just closes the dialog. type passes
     * through unchanged and decides at the end between play and download.
     */
    private void getVideoSize(final String dataUrl, final String img, final String title, final String type) {

        String url = Config.homeurl + "firsturl.php";
        mActivity.mPdialog.show();

        StringRequest firstRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {

                if (!TextUtils.isEmpty(data)) {

                    getHtmlFromServer(data, img, title, type);
                } else {

                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                    mActivity.mProgress.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
                error.printStackTrace();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("searchQuery", dataUrl);
                return params;
            }
        };

        firstRequest.setShouldCache(false);
        firstRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(firstRequest);

        // Registered after the request is queued; like the other requests, this replaces the
        // dialog's previous cancel listener.
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                firstRequest.cancel();
            }
        });
    }

    /**
     * Opens the Downloads activity with the chosen url, title and image. The mime is fixed to
     * "mp4" and the type to "video".
     */
    private void downloadVideo(String download, String image, String title) {

        Intent ii = new Intent(mActivity, Downloads.class);
        Bundle b = new Bundle();
        b.putString("url", download);
        b.putString("videoId", "");
        b.putString("title", title);
        b.putString("image", image);
        b.putString("mime", "mp4");
        b.putString("type", "video");
        ii.putExtras(b);
        startActivity(ii);
    }

    /**
     * Attaches click handlers to a row's views from inside the touch listener's callback, each one
     * capturing the tapped position. The download view starts the tap chain with type "download";
     * the card and thumbnail start it with "play".
     */
    private void setRecyclerListener() {

        if (mRecyclerView != null) {

            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mRecyclerView, new RecyclerTouchListener.ClickListener() {

                @Override
                public void onClick(View view, final int position) {

                    if (position >= 0) {

                        Internet.hideSoftKeyboard(view);
                        RelativeLayout cardView = view.findViewById(R.id.card_view);
                        ImageView thumbnail = view.findViewById(R.id.thumbnail);
                        RelativeLayout download = view.findViewById(R.id.download);

                        if (download != null) {

                            download.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {

                                    // Checked again at click time because a refresh or search may
                                    // have shrunk the list since the handler was attached. Null
                                    // spacer slots are ignored below.
                                    if (position < mMovieList.size()) {

                                        Movie movie = mMovieList.get(position);

                                        if (Internet.internetConnectivity(mActivity)) {

                                            if (movie != null) {

                                                getVideoSize(movie.getDownloadurl(), movie.getImages(), movie.getTitle(), "download");
                                            }
                                        } else {

                                            Internet.InternetAlert(mActivity);
                                        }
                                    }
                                }
                            });
                        }

                        if (cardView != null) {

                            cardView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {

                                    if (position < mMovieList.size()) {

                                        Movie movie = mMovieList.get(position);

                                        if (Internet.internetConnectivity(mActivity)) {

                                            if (movie != null) {

                                                getVideoSize(movie.getDownloadurl(), movie.getImages(), movie.getTitle(), "play");
                                            }
                                        } else {

                                            Internet.InternetAlert(mActivity);
                                        }
                                    }
                                }
                            });
                        }

                        if (thumbnail != null) {

                            thumbnail.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {

                                    if (position < mMovieList.size()) {

                                        Movie movie = mMovieList.get(position);

                                        if (Internet.internetConnectivity(mActivity)) {

                                            if (movie != null) {

                                                getVideoSize(movie.getDownloadurl(), movie.getImages(), movie.getTitle(), "play");
                                            }
                                        } else {

                                            Internet.InternetAlert(mActivity);
                                        }
                                    }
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
     * Must run after mLayoutManager and mAdapter are created, as onCreateView arranges.
     */
    private void initRecyclerView() {

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {

        if (Internet.internetConnectivity(mActivity)) {

            // Reset before getLatestMovies builds its request, since that request posts mPage.
            mPage = 1;

            if (mMovieList != null) {
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }

            getLatestMovies();
            // Clears the search box without submitting it, so no search runs.
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
        } else {

            Internet.InternetAlert(mActivity);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Pops this fragment off the activity's back stack and hides the keyboard for the tapped view.
     */
    private void goBack(View v) {

        mActivity.getSupportFragmentManager().popBackStack();
        Internet.hideSoftKeyboard(v);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.toolback) {
            goBack(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On each resume, the activity's FAB is shown only when Config.isDownload is "1".
        if (Config.isDownload.equalsIgnoreCase("1")) {

            mActivity.mFab.show();
        } else {

            mActivity.mFab.hide();
        }
        mActivity.colorChange(1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Same cast as the Activity overload; it runs only when the context is an Activity.
        if (context instanceof Activity) {

            mActivity = (MainActivity) context;
        }
    }

    /**
     * Only a submitted, non-empty query starts a search; typing alone does nothing. Returning
     * false leaves the SearchView's default submit handling in place.
     */
    private void movieSearchListener() {

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                if (!TextUtils.isEmpty(query)) {

                    getSearchedMovies(query.trim());
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String arg0) {

                return false;
            }
        });
    }

    private void onScrollListener() {

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Scrolling up hides the progress bar used for page loads.
                if (dy < 0) {

                    mActivity.mProgress.setVisibility(View.GONE);
                }

                // getItemCount returns the adapter's total count, spacers included, not the number
                // of rows on screen.
                int visibleItemCount = mLayoutManager.getItemCount();
                int lastItem = mLayoutManager.findLastVisibleItemPosition();

                // load the next page once the last item is visible
                if (visibleItemCount > 1 && visibleItemCount - 1 == lastItem) {

                    // Example: with 11 items and position 10 visible, a fetch starts only if the
                    // gate is open, and the gate is closed at once.
                    if (isLoading) {

                        isLoading = false;
                        mActivity.mProgress.setVisibility(View.VISIBLE);
                        getLatestMovies();
                    }
                }

            }
        });
    }
}
