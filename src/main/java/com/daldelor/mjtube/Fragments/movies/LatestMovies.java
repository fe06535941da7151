/*
 * Shows a paged list of movies fetched from the app's server, with search, pull-to-refresh, and
 * tapping to play or download. onCreateView binds the RecyclerView to a TrendAdapter over
 * mMovieList and loads page 1 when that list is empty. After that, the scroll listener fetches
 * later pages while mPage <= mTotalPage, and each page response appends to the same list. The
 * isLoading flag gates scroll loads: a load clears it when it starts, and the page callbacks set
 * it again. A successful search replaces the list and keeps paging off until onRefresh resets
 * mPage to 1 and reloads; some taps first pull a direct video link out of HTML returned by the
 * server.
 */
package com.daldelor.mjtube.Fragments.movies;

import android.app.Activity;
import android.content.Context;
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
import org.jsoup.select.Elements;

public class LatestMovies extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Built in onCreateView over mMovieList itself, so every change to that list must be followed
     * by a notifyDataSetChanged call on this adapter.
     */
    public TrendAdapter mAdapter;
    private MainActivity mActivity;
    /**
     * Holds Movie rows plus null entries that the parsers insert after every fourth item. Click
     * handlers skip nulls, and the list outlives the fragment's view, so a recreated view reuses
     * the rows already loaded.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    private TextView mTitle;
    private ImageView mBack;
    private boolean isLoaded = false;
    private boolean isVisible = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SearchView mSearchView;
    /**
     * True means a scroll to the bottom may start a load. The scroll listener clears it, and the
     * page response and error callbacks set it again, so only one page request runs at a time.
     */
    private boolean isLoading = true;
    /**
     * Next page to request, starting at 1; it is incremented only after a page response parses.
     */
    private int mPage = 1;
    /**
     * Total page count read from element 0 of the page response. It starts at 0, so no scroll load
     * can happen before page 1 arrives.
     */
    private int mTotalPage = 0;
    private ShimmerFrameLayout mShimmerViewContainer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call resets shared activity chrome (status bar, portrait lock), because other
        // screens in the same activity may have changed it.
        mActivity.showStatusBar();
        View v = inflater.inflate(R.layout.fragment_latest_movies, container, false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;
        mTitle = v.findViewById(R.id.title);
        mBack = v.findViewById(R.id.toolback);
        mBack.setVisibility(View.VISIBLE);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mSearchView = v.findViewById(R.id.search_movie);
        mRecyclerView = v.findViewById(R.id.albums);
        mShimmerViewContainer = v.findViewById(R.id.shimmer_view_container);

        // The adapter is created again with each view but wraps the same list, so rows survive
        // when the view is recreated from the back stack.
        mAdapter = new TrendAdapter(mActivity, mMovieList, "movie");

        initRecyclerView();
        setRecyclerListener();
        onScrollListener();
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mBack.setOnClickListener(this);

        mTitle.setText("Latest Movies");
        if (Internet.internetConnectivity(mActivity)) {
            // The first load happens only when the list is empty; when returning to this screen
            // with rows already loaded, no request is sent and the old rows are shown again.
            if (mMovieList != null && mMovieList.size() == 0) {
                // The activity's progress dialog is shown here and is dismissed by either callback
                // of getLatestMovies.
                mActivity.mPdialog.show();
                getLatestMovies();
            }
        } else {
            Internet.InternetAlert(mActivity);
        }

        movieSearchListener();

        return v;
    }

    @Override
    public void onRefresh() {
        if (Internet.internetConnectivity(mActivity)) {
            mPage = 1;
            if (mMovieList != null) {
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }
            getLatestMovies();
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
        } else {
            Internet.InternetAlert(mActivity);
            // Without this call the spinner started by the swipe would keep spinning, because no
            // request callback will stop it.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The download fab is shown only when the config flag equals "1", ignoring case; for any
        // other value it is hidden.
        if (Config.isDownload.equalsIgnoreCase("1")) {
            mActivity.mFab.show();
        } else {
            mActivity.mFab.hide();
        }
        mActivity.colorChange(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    private void goBack(View view) {
        mActivity.getSupportFragmentManager().popBackStack();
        Internet.hideSoftKeyboard(view);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolback:
                goBack(view);
                break;
        }
    }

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
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    /**
     * Recycler view functions
     */

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setRecyclerListener() {
        // Each tap rebinds click listeners on the tapped row's card, thumbnail and download views,
        // with the tapped position captured. The size checks inside guard against the list having
        // shrunk since, for example after a refresh or a search.
        if (mRecyclerView != null) {
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    if (position >= 0) {
                        Internet.hideSoftKeyboard(view);
                        RelativeLayout cardView = view.findViewById(R.id.card_view);
                        ImageView thumbnail = view.findViewById(R.id.thumbnail);
                        RelativeLayout downloadbutton = view.findViewById(R.id.download);

                        if (downloadbutton != null) {
                            downloadbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (position < mMovieList.size()) {
                                        Movie movie = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (movie != null) {
                                                downloadVideo(movie.getDownloadurl(), movie.getImages(), movie.getTitle());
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
                                public void onClick(View v) {
                                    if (position < mMovieList.size()) {
                                        Movie movie = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (movie != null) {
                                                // URLs with this host are not played directly:
                                                // getVideoSize first asks the server for the page
                                                // and pulls the playable link out of it.
                                                if (movie.getDownloadurl().contains("worldfree4u.ws")) {
                                                    getVideoSize(movie.getDownloadurl(), movie.getImages(), movie.getTitle());
                                                } else {
                                                    playVideo(movie.getDownloadurl(), movie.getImages(), movie.getTitle());
                                                }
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
                                public void onClick(View v) {
                                    if (position < mMovieList.size()) {
                                        Movie movie = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (movie != null) {
                                                if (movie.getDownloadurl().contains("worldfree4u.ws")) {
                                                    getVideoSize(movie.getDownloadurl(), movie.getImages(), movie.getTitle());
                                                } else {
                                                    playVideo(movie.getDownloadurl(), movie.getImages(), movie.getTitle());
                                                }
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
     * Starts the Downloads activity with the URL, title and image, an empty videoId, a fixed "mp4"
     * mime and type "video".
     */
    private void downloadVideo(String vidurl, String image, String title) {
        Intent p = new Intent(mActivity, Downloads.class);
        Bundle b = new Bundle();
        b.putString("url", vidurl);
        b.putString("videoId", "");
        b.putString("title", title);
        b.putString("image", image);
        b.putString("mime", "mp4");
        b.putString("type", "video");
        p.putExtras(b);
        startActivity(p);
    }

    private void getLatestMovies() {
        // Page 1 shows the full shimmer placeholder. For later pages the shimmer stays hidden, and
        // the activity's progress bar, turned on by the scroll listener, shows the load.
        if (mPage == 1) {
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        // Page numbers are 1-based. mPage advances once a page is read, so a page that fails is
        // asked for again. For example, with mTotalPage = 3, pages 1, 2 and 3 are read, and then
        // mPage = 4 stops further scroll loads.
        String home_url = Config.homeurl + "mixmovies.php?currentpage=" + mPage;
        StringRequest strReq = new StringRequest(home_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String ServerResponse) {
                // Turns scroll loads back on whether or not parsing succeeds. If parsing fails,
                // mPage is unchanged, so the same page is requested on the next bottom scroll.
                isLoading = true;
                try {
                    JSONArray all = new JSONArray(ServerResponse);
                    // The response is a JSON array. Element 0 is the total page count, and
                    // elements 1 and on are movie objects with title, url, thumbnail and duration.
                    mTotalPage = all.getInt(0);
                    for (int i = 1; i < all.length(); i++) {
                        JSONObject catObj = all.getJSONObject(i);
                        String title = catObj.getString("title");
                        String url = catObj.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                        String thumbnail = catObj.getString("thumbnail");
                        String duration = catObj.getString("duration");

                        Movie a = new Movie(title, url, thumbnail, duration);
                        // Since i starts at 1 here, a null goes in just before the item at i=4, 8
                        // and so on. For five movies the list gets m1, m2, m3, null, m4, m5.
                        if (i > 0 && i % 4 == 0) {
                            mMovieList.add(null);
                        }
                        mMovieList.add(a);
                    }
                    mPage++;
                    // The size is checked across the whole list, so this notice appears only when
                    // nothing at all has been loaded, not when a later page is empty.
                    if (mMovieList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no data available for this category.", Toast.LENGTH_SHORT).show();
                    }

                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);

                } catch (Exception e) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                // Runs after both success and parse failure, so the dialog, progress bar and
                // shimmer are always cleared once the response arrives.
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Scroll loads are turned on again without moving mPage, so the next scroll to the
                // bottom retries the page that failed.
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
        });
        // Caching is off, so each page and each refresh fetch fresh data; the retry policy is
        // shared with the activity's other requests.
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq);


    }

    /**
     * get movies matching the user search term
     * @param query is user search term
     */

    private void getSearchedMovies(final String query) {

        // The term is sent as the POST field searchQuery. The server answers either with the
        // literal text "0 results" or with a JSON array of movie objects that has no page count in
        // front.
        String home_url = Config.homeurl + "moviesearch.php";
        mActivity.mPdialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, home_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String ServerResponse) {
                // Search results are not a page, so paging stays off until a refresh.
                isLoading = false;
                // The current rows are removed only once a response arrives; if the request fails,
                // the list shown before the search stays.
                if (mMovieList != null) {
                    mMovieList.clear();
                    mAdapter.notifyDataSetChanged();
                }
                if (ServerResponse.equalsIgnoreCase("0 results")) {
                    Toast.makeText(mActivity, "sorry no data found.", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray all = new JSONArray(ServerResponse);
                        for (int i = 0; i < all.length(); i++) {
                            JSONObject catObj = all.getJSONObject(i);
                            String title = catObj.getString("title");
                            String url = catObj.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                            String thumbnail = catObj.getString("thumbnail");
                            String duration = catObj.getString("duration");

                            Movie a = new Movie(title, url, thumbnail, duration);
                            // Since i starts at 0 here, the first null follows the first four
                            // results. For six results the list is r0, r1, r2, r3, null, r4, r5.
                            if (i > 0 && i % 4 == 0) {
                                mMovieList.add(null);
                            }
                            mMovieList.add(a);
                        }
                        if (mMovieList.size() == 0) {
                            Toast.makeText(mActivity, "sorry no data found.", Toast.LENGTH_SHORT).show();
                        }

                        mAdapter.notifyDataSetChanged();
                        mSwipeRefreshLayout.setRefreshing(false);

                    } catch (Exception e) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        e.printStackTrace();
                    }
                }
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mActivity.mProgress.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After a failed search paging works again, because the list still holds the paged
                // rows.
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("searchQuery", query);
                return params;
            }
        };
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq);

    }

    private void onScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up hides the activity's progress bar, even while a page load is still
                // running.
                if (dy < 0) {
                    mActivity.mProgress.setVisibility(View.GONE);
                }
                // This is the adapter's total item count, not only the visible ones, so the test
                // below fires when the last row comes into view. With 10 items, that is when
                // position 9 is visible.
                int visibleItemCount = mLayoutManager.getItemCount();
                int lastItem = mLayoutManager.findLastVisibleItemPosition();
                if (visibleItemCount > 1 && visibleItemCount - 1 == lastItem && isLoading) {
                    isLoading = false;
                    // Past the last page, isLoading stays false, so further scrolls do nothing
                    // until a page callback or a refresh resets it.
                    if (mPage <= mTotalPage) {
                        mActivity.mProgress.setVisibility(View.VISIBLE);
                        getLatestMovies();
                    }
                }
            }
        });
    }

    /**
     * Hands the URL, title and image to the activity's screen switcher with an empty videoId and
     * type "video", and shows a toast first.
     */
    private void playVideo(String movieUrl, String image, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("url", movieUrl);
        bundle.putString("image", image);
        bundle.putString("title", title);
        bundle.putString("type", "video");
        bundle.putString("videoId", "");
        Toast.makeText(mActivity, "Movie can take some time to play", Toast.LENGTH_SHORT).show();
        mActivity.displayViewOther(2, bundle);
    }

    private void getVideoSize(final String url, final String image, final String title) {

        // Posts the movie's page URL under the field name searchQuery; the reply is HTML that
        // Jsoup parses.
        String home_url = Config.homeurl + "scrap.php";
        mActivity.mPdialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, home_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String videoUrl = "";
                try {
                    org.jsoup.nodes.Document doc = Jsoup.parse(response);
                    Elements body = doc.getElementsByTag("script");
                    // Every script tag is checked, so if more than one holds a sources block, the
                    // last match gives the URL.
                    for (int i = 0; i < body.size(); i++) {
                        if (body.get(i).data().contains("sources: [{")) {
                            StringBuilder linkBuilder = new StringBuilder(body.get(i).data());
                            linkBuilder = new StringBuilder(linkBuilder.substring(linkBuilder.indexOf("sources: [{")));
                            linkBuilder = new StringBuilder(linkBuilder.substring(linkBuilder.indexOf("file")));
                            videoUrl = linkBuilder.substring(linkBuilder.indexOf("https"), linkBuilder.indexOf("label"));
                            if (videoUrl.contains(",")) {
                                videoUrl = videoUrl.split(",")[0];
                            }
                            videoUrl = URLDecoder.decode(videoUrl, "UTF-8");
                            if (videoUrl.endsWith("\"")) {
                                videoUrl = videoUrl.substring(0, videoUrl.length() - 1);
                            }
                            if (!videoUrl.startsWith("http")) {
                                videoUrl = "";
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mActivity.mPdialog.dismiss();
                } finally {
                    // Either way the dialog is dismissed. A usable link is played; otherwise the
                    // user sees a failure toast.
                    if (!TextUtils.isEmpty(videoUrl) && !"".equalsIgnoreCase(videoUrl)) {
                        playVideo(videoUrl, image, title);
                        mActivity.mPdialog.dismiss();
                    } else {
                        Toast.makeText(mActivity, "Failed to get movie, Please try again later", Toast.LENGTH_SHORT).show();
                        mActivity.mPdialog.dismiss();
                    }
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("searchQuery", url);
                return params;
            }
        };
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (MainActivity) context;
        }
    }

}
