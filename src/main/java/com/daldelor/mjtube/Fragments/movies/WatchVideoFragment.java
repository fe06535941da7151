/*
 * Shows a paged, searchable list of videos as a fragment of MainActivity and turns a chosen entry
 * into a stream to play or download. Listing takes two requests: getLatestMovies fetches a listing
 * page by GET, then getMovies posts that raw body to the app server, which returns a JSON array
 * that is appended to mMovieList, the list the TrendAdapter draws. Scroll, search and
 * pull-to-refresh all lead into getLatestMovies and share mPage and the isLoading gate; page 1
 * means the list is cleared first. A tap on a row's card, thumbnail or download view runs
 * getVideoPage and getVideoData, which post the fetched page to server scripts through numbered
 * stages until a stream URL comes back, then hand it to playVideo or downloadVideo. Every request
 * goes through the app's shared Volley queue with the activity's retry policy, and they share the
 * activity's progress dialog and progress bar.
 */
package com.daldelor.mjtube.Fragments.movies;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as its own pull-to-refresh listener and click listener for the back arrow. It needs a
 * MainActivity host, because most methods use that activity's dialog, progress bar, FAB and retry
 * policy.
 */
public class WatchVideoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private MainActivity mActivity;
    /**
     * Backing list passed to the TrendAdapter. Later code changes it in place and then calls
     * notifyDataSetChanged. Pages pile up here, and it can hold null filler entries as well as
     * Movie rows.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    private boolean isLoaded = false;
    private boolean isVisible = false;
    /**
     * Used by the RecyclerView and by the scroll listener's end-of-list test.
     */
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    public TrendAdapter mAdapter;
    /**
     * Gate for scroll paging. The scroll listener fires only while it is true and clears it first.
     * A parsed page or a failed list request sets it back to true. getMovies leaves it false after
     * a search, an empty page or an empty list, so no more pages are requested.
     */
    private boolean isLoading = true;
    private SearchView mSearchView;
    /**
     * Placeholder animation that is shown only while a page-1 fetch is in flight.
     */
    private ShimmerFrameLayout mShimmerViewContainer;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mTitle;
    private ImageView mBack;
    /**
     * Page number appended to Config.WatchVideoMovies for the next fetch. Value 1 makes
     * getLatestMovies clear the list and start the shimmer, and each parsed response adds one to
     * it.
     */
    private int mPage = 1;
    private int mTotalPage = 0;
    /**
     * Fragment arguments. When present, their "title" entry sets the header and allows the first
     * load.
     */
    private Bundle mBundle;
    /**
     * Set from the tapped movie's getDuration() value just before resolution starts. getVideoData
     * posts stage 1 to the search script when it is non-empty and to the second-url script when it
     * is empty.
     */
    private String searchClick = "";



    public WatchVideoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = true;
    }

    /**
     * Builds the list screen and wires the recycler, refresh, back and search listeners. When
     * arguments exist, it also sets the header text and may start the first listing fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mActivity.showStatusBar();

        View v = inflater.inflate(R.layout.fragment_frag_mix_movies, container, false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;
        mTitle = (TextView) v.findViewById(R.id.title);
        mBack = (ImageView) v.findViewById(R.id.toolback);
        mBack.setVisibility(View.VISIBLE);

        mLayoutManager = new LinearLayoutManager(mActivity);
        mSearchView = (SearchView) v.findViewById(R.id.search_movie);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.albums);
        mShimmerViewContainer = (ShimmerFrameLayout) v.findViewById(R.id.shimmer_view_container);
        // mMovieList is handed to the adapter here; every later update changes that list and then
        // notifies the adapter.
        mAdapter = new TrendAdapter(mActivity, mMovieList,"movie");
        mBundle = getArguments();
        // The layout manager and adapter are attached before the touch and scroll listeners, and
        // the scroll listener reads mLayoutManager for its end-of-list test.
        initRecyclerView();
        setRecyclerListener();
        onScrollListener();
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mBack.setOnClickListener(this);
        // Without arguments the header stays unset and no first page is requested here, so the
        // list fills only through refresh or search.
        if(mBundle != null){
            String titleWithNumber = mBundle.getString("title");
            String title = titleWithNumber;
            // Drops one leading digit and then every dot: "1.Action" becomes "Action", while
            // "12.Drama" becomes "2Drama". The title argument must be non-null and non-empty, or
            // charAt throws.
            if(Character.isDigit(titleWithNumber.charAt(0))) {title = titleWithNumber.substring(1);}
            title = title.replace(".","");
            mTitle.setText(title);

            if (Internet.internetConnectivity(mActivity)) {
                // Loading starts only when Config.isDownload is "1" in any letter case, the list
                // is still empty, and a listing URL is configured. A recreated view on the same
                // instance therefore keeps the rows it already has.
                if (Config.isDownload.equalsIgnoreCase("1")) {
                if (mMovieList != null && mMovieList.size() == 0) {
                    if (!TextUtils.isEmpty(Config.WatchVideoMovies)) {
                        mActivity.mPdialog.show();
                    // mPage is 1 here, so the URL ends in 1 and getLatestMovies clears the list
                    // and shows the shimmer.
                    getLatestMovies(Config.WatchVideoMovies+mPage, "");
                    }
                }
                }
            } else {
                Internet.InternetAlert(mActivity);
            }

        }
        movieSearchListener();

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Contexts that are not Activities are rejected with a RuntimeException. An Activity that
        // is not a MainActivity fails the cast with ClassCastException.
        if (context instanceof Activity) {
            mActivity = (MainActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Deprecated Activity overload; it sets mActivity the same way, so either callback path leaves
     * it assigned.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }
    /**
     * Pull-to-refresh restarts from page 1: it clears the rows, fetches the first listing page and
     * empties the search box, so a refresh also leaves search mode. When offline, it stops the
     * spinner at once, because no response will come to stop it.
     */
    @Override
    public void onRefresh() {
        if (Internet.internetConnectivity(mActivity)) {
            mPage = 1;
            if(mMovieList != null){
            mMovieList.clear();
            mAdapter.notifyDataSetChanged();
            }
            getLatestMovies(Config.WatchVideoMovies+mPage, "");
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
        } else {
            Internet.InternetAlert(mActivity);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
    /**
     * The FAB follows the same Config.isDownload flag that gates the first load, and it is
     * re-evaluated on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Config.isDownload.equalsIgnoreCase("1")) {
            mActivity.mFab.show();
        } else {
            mActivity.mFab.hide();
        }
        mActivity.colorChange(1);
    }
    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }
    /**
     * Installs one touch listener on the RecyclerView. A row tap binds click handlers to that
     * row's download, card and thumbnail views, and those handlers capture the tapped position.
     */
    private void setRecyclerListener() {
        if (mRecyclerView != null) {
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity,
                    mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    // A negative position means no row is under the touch, so the tap is ignored.
                    if (position >= 0) {
                        Internet.hideSoftKeyboard(view);
                        final RelativeLayout cardView = view.findViewById(R.id.card_view);
                        final ImageView image = view.findViewById(R.id.thumbnail);
                        final RelativeLayout download = view.findViewById(R.id.download);
                        if(download != null){
                        download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is checked again when the inner click fires,
                                // because a refresh or search may have shrunk the list since
                                // binding. Null filler entries are skipped by the movie != null
                                // test.
                                if (position < mMovieList.size()) {
                                    final Movie movie = mMovieList.get(position);
                                    if (Internet.internetConnectivity(mActivity)) {
                                        if (movie != null) {
                                            mActivity.mPdialog.show();
                                            // The download view starts the same resolution chain
                                            // as play, but with action "download"; stage "1" is
                                            // where every chain begins.
                                            searchClick = movie.getDuration();
                                            getVideoSize(movie.getDownloadurl(),movie.getImages(), movie.getTitle(), "download","1");
                                        }
                                    } else {
                                        Internet.InternetAlert(mActivity);
                                    }
                                }
                            }
                            });
                        }
                        if(cardView != null){
                        // The card and the thumbnail both start resolution with action "play".
                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (position < mMovieList.size()) {
                                    final Movie movie = mMovieList.get(position);
                                    if (Internet.internetConnectivity(mActivity)) {
                                        if (movie != null) {
                                            mActivity.mPdialog.show();
                                            searchClick = movie.getDuration();
                                            getVideoSize(movie.getDownloadurl(),movie.getImages(), movie.getTitle(), "play","1");
                                        }
                                    } else {
                                        Internet.InternetAlert(mActivity);
                                    }
                                }
                            }
                            });
                        }

                        if(image != null){
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (position < mMovieList.size()) {
                                    final Movie movie = mMovieList.get(position);
                                    if (Internet.internetConnectivity(mActivity)) {
                                        if (movie != null) {
                                            mActivity.mPdialog.show();
                                            searchClick = movie.getDuration();
                                            getVideoSize(movie.getDownloadurl(),movie.getImages(), movie.getTitle(), "play","1");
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
                public void onLongClick(View view, int position) { }
            }));
        }
    }
    /**
     * Search submits a fresh page-1 fetch against the configured search URL instead of the listing
     * URL; typing alone does nothing.
     */
    private void movieSearchListener() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored.
                if (!TextUtils.isEmpty(query)) {
                    query = query.trim();
                    query = Uri.encode(query).replace("%20", "+");
                    // The query is inserted right after "k=" in the configured search URL, encoded,
                    // with spaces turned into '+': "big fish" gives k=big+fish.
                    String mURL = Config.WatchVideoSearch.replace("k=","k="+query);
                    // Page 1 makes getLatestMovies clear the current rows, so the results replace
                    // the list. The "search" flag then keeps scroll paging off after the response.
                    mPage = 1;
                    mActivity.mPdialog.show();
                    getLatestMovies(mURL, "search");
                }
                // Returning false lets SearchView carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }
    /**
     * Loads the next listing page when the user scrolls to the last row.
     */
    private void onScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up hides the activity's paging progress bar.
                if (dy < 0) {
                    mActivity.mProgress.setVisibility(View.GONE);
                }
                // getItemCount gives the adapter's total row count, null fillers included, not
                // just the rows on screen. The next page is requested when the row at index
                // total-1 is visible; for example, with 12 rows and last visible position 11.
                int visibleItemCount = mLayoutManager.getItemCount();
                int lastInScreen = mLayoutManager.findLastVisibleItemPosition();
                // At least two rows are needed, so an empty or single-row list never triggers
                // paging.
                if (visibleItemCount > 1) {
                    if ((visibleItemCount - 1) == lastInScreen) {
                        if (isLoading) {
                            // The gate is cleared before the request, so further scroll events
                            // cannot queue duplicates until the response or an error sets it
                            // again.
                            isLoading = false;
                            mActivity.mProgress.setVisibility(View.VISIBLE);
                            // Always pages the plain listing, never search results, which is why a
                            // search leaves isLoading false.
                            getLatestMovies(Config.WatchVideoMovies+mPage, "");
                        }
                    }
                }
            }
        });
    }
    /**
     * First listing request: it GETs the listing page and passes the raw body to getMovies. The
     * search argument is only carried through. On failure it reopens the paging gate and clears
     * every loading indicator.
     */
    private void getLatestMovies(String url, final String search) {
        // Page 1 means a fresh list (first load, refresh or search): old rows are removed and the
        // shimmer runs. Later pages keep the rows, hide the shimmer and rely on the progress bar.
        if (mPage == 1) {
            if (mMovieList != null) {
                if (mMovieList.size() > 0) {
                    mMovieList.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        StringRequest strRequest1 = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String str) {
                        getMovies(str, search);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
        // Cancelling the shared progress dialog cancels this request.
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                strRequest1.cancel();
            }
        });
        // Responses are not cached, and retries follow the activity's shared policy.
        strRequest1.setShouldCache(false);
        strRequest1.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strRequest1);
    }
    /**
     * Second listing request: it posts the listing page body as searchQuery to the server's
     * movie-list script. It parses the returned JSON array into Movie rows appended to mMovieList,
     * then updates the paging gate and the loading indicators.
     */
    private void getMovies(final String jsonResponse,final String search) {
        String url = Config.homeurl + "WatchvideoApi/movieslist.php";
        StringRequest strRequest1 = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String str) {
                        try {
                            // Holds only this page's rows, so an empty page can be detected;
                            // mMovieList receives the same rows plus null fillers.
                            List<Movie> movieList = new ArrayList<>();
                            // An empty body parses nothing but still advances mPage and runs the
                            // gate checks below.
                            if (!TextUtils.isEmpty(str)) {
                                JSONArray jsonArray = new JSONArray(str);
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        // getString throws if any of the four keys is missing. The
                                        // rest of the page then drops into the catch block, which
                                        // does not advance mPage, and rows already added stay in
                                        // mMovieList.
                                        String title = jsonObject.getString("title");
                                        String url = jsonObject.getString("url");
                                        String images = jsonObject.getString("image");
                                        String  season = jsonObject.getString("duration");
                                        // Newlines and tabs are removed from the duration text.
                                        season = season.replace("\n","").replace("\t","");
                                        // Keeps the text between the first and last single quote,
                                        // so url('p.jpg') gives p.jpg. A value with fewer than two
                                        // quotes makes substring throw, which ends the page in the
                                        // catch block.
                                        String image = images.substring(images.indexOf('\'') + 1, images.lastIndexOf('\''));
                                        // Items without a url are skipped, but i still counts them
                                        // when placing fillers.
                                        if(!TextUtils.isEmpty(url)) {
                                            Movie movie = new Movie(title, url, image,season);
                                            // A null filler goes in before JSON items 4, 8, 12 and
                                            // so on of each page. With ten items a page adds
                                            // m0..m3, null, m4..m7, null, m8, m9. Because i
                                            // restarts for each page, fillers are placed per page,
                                            // not across the whole list.
                                            if (i > 0 && i % 4 == 0) {
                                                mMovieList.add(null);
                                            }
                                            mMovieList.add(movie);
                                            movieList.add(movie);
                                        }
                                    }
                                }
                            }
                            // The page is read, so the next scroll fetch asks for the following
                            // one.
                            mPage++;
                            // A parsed page reopens the gate unless one of the checks below closes
                            // it again.
                            isLoading = true;
                            // A search gives one page of results, so paging stops after it.
                            if (!TextUtils.isEmpty(search)) {
                                isLoading = false;
                            }
                            if (movieList != null) {
                                // An empty page marks the end of the listing.
                                if (movieList.size() == 0) {
                                    isLoading = false;
                                }
                            }
                            if (mMovieList != null) {
                                // With nothing at all to show, paging stays off and the user is
                                // told that no data was found.
                                if (mMovieList.size() == 0) {
                                    isLoading = false;
                                    Toast.makeText(mActivity, "sorry no data found.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            mSwipeRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            e.printStackTrace();
                            mActivity.mPdialog.dismiss();
                        }
                        // Runs after both a successful parse and a caught failure, clearing the
                        // dialog, the paging progress bar and the shimmer.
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
                // The list POST failing also reopens the gate, and mPage stays on the failed page.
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
            // Form body of the POST: the whole listing page goes in the searchQuery field.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("searchQuery", jsonResponse);
                return params;
            }
        };
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                strRequest1.cancel();
            }
        });
        strRequest1.setShouldCache(false);
        strRequest1.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strRequest1);
    }
    /**
     * Pops this fragment off the activity's back stack and hides the soft keyboard.
     */
    private void goBack(View v) {
        mActivity.getSupportFragmentManager().popBackStack();
        Internet.hideSoftKeyboard(v);
    }
    @Override
    public void onClick(View v) {
        // Only the toolbar back arrow has this fragment as its click listener.
        int i = v.getId();
       if(i==R.id.toolback) {
            goBack(v);
        }
    }
    /**
     * Entry point of stream resolution for a tapped movie. It passes straight to getVideoPage with
     * the same stage value, which is "1" from every caller here.
     */
    private void getVideoSize(final String movieUrl,final String image, final String title, final String action,String count) {
        getVideoPage(movieUrl,image,title,action,count);
    }
    /**
     * Fetches a movie page by GET with a desktop browser User-Agent and passes a non-empty body to
     * getVideoData for the given stage. getVideoData calls it again for the "/1" retry and for
     * stages 2 and 3.
     */
    private void getVideoPage(final String movieUrl,final String image, final String title, final String action,String count) {
        StringRequest strRequest1 = new StringRequest(Request.Method.GET, movieUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String str) {
                        if(!TextUtils.isEmpty(str)){
                            getVideoData(str,image,title,action,count,movieUrl);
                        } else {
                            if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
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
                Toast.makeText(mActivity, "Failed to connect with server, Please try again later",
                        Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36");

                return params;
            }
        };
        strRequest1.setShouldCache(false);
        strRequest1.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strRequest1);
        // Cancelling the progress dialog cancels this page fetch.
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                strRequest1.cancel();
            }
        });
    }
    /**
     * Posts a fetched page body (searchQuery) and its source URL (url) to a server script chosen
     * by stage, then reads the reply. A "url=" reply carries the stream; any other reply is
     * treated as the next page URL and goes back through getVideoPage at the next stage. At stage
     * "3" the reply itself is the stream.
     */
    private void getVideoData(final String response,final String image, final String title, final String action,String count, final String movieUrl) {
        // A one-element array lets the anonymous listener rewrite the URL for the "/0" retry while
        // the captured variable stays final.
        final String[] urls = {movieUrl};
        String endpoint = null;

        // Stage 1 uses the search script when searchClick is non-empty and the second-url script
        // otherwise. Stages 2 and 3 share the third-url script, and any other stage value leaves
        // endpoint null.
        if(count.equalsIgnoreCase("1")){
            if(TextUtils.isEmpty(searchClick)) {
                endpoint = Config.homeurl + "secondurl.php";
                } else {
                endpoint = Config.homeurl + "searchurl.php";
                }
        } else if (count.equalsIgnoreCase("2")){ endpoint =  Config.homeurl + "thirdurl.php";
        } else if(count.equalsIgnoreCase("3")){ endpoint =  Config.homeurl + "thirdurl.php";
        }

        StringRequest strRequest1 = new StringRequest(Request.Method.POST, endpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response1) {
                        // An empty reply at any stage ends resolution with a stage-coded error
                        // toast in the else branch below.
                        if (!TextUtils.isEmpty(response1) && !"".equalsIgnoreCase(response1)) {
                            String videoUrl = "";
                            if (count.equalsIgnoreCase("1")) {
                                // On stage 1 success, the reply carries the stream as url=...;
                                // "url=" and every double quote are removed, so url="v.mp4" gives
                                // v.mp4.
                                if (response1.contains("url=")) {
                                    videoUrl = response1.replace("url=", "").replace("\"", "");
                                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                                        mActivity.mPdialog.dismiss();
                                    }
                                    // action is "play" or "download", depending on which row view
                                    // was tapped.
                                    if (action.equalsIgnoreCase("play")) {
                                        playVideo(videoUrl, image, title);
                                    } else {
                                            // A stream whose URL contains .m3u8 or .ts anywhere is
                                            // refused for download and offered only for play.
                                            if (videoUrl.contains(".m3u8") || videoUrl.contains(".ts")) {
                                                Toast.makeText(mActivity,"This movie is not available for download.Click play to watch.",Toast.LENGTH_SHORT).show();
                                            } else {
                                                downloadVideo(videoUrl, image, title);
                                            }
                                        }
                                    } else if (response1.equalsIgnoreCase("not found") ) {
                                    // Retry once with the alternate "/1" source, when the link has a
                                    // "/0" to switch
                                    if(urls[0].contains("/0")){
                                        // String.replace changes every "/0", so the rewritten URL
                                        // holds no "/0" and a second "not found" falls to the
                                        // toast. The retry fetches the page again and restarts at
                                        // stage 1 with the new URL as movieUrl.
                                        urls[0] = urls[0].replace("/0","/1");
                                        getVideoPage(urls[0],image,title,action,"1");
                                    } else {
                                        Toast.makeText(mActivity, "Failed to get movie(Error 100), Please try again later", Toast.LENGTH_SHORT).show();
                                        if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                                            mActivity.mPdialog.dismiss();
                                        }
                                    }

                                } else {
                                    // The reply is itself treated as a page URL. getVideoPage
                                    // fetches it and feeds the body back here with count 2.
                                    getVideoPage(response1, image, title, action, "2");
                                }

                            } else if (count.equalsIgnoreCase("2")) {
                                // Stage 2 strips only "url=" and, unlike stage 1, keeps any double
                                // quotes.
                                if (response1.contains("url=")) {
                                    videoUrl = response1.replace("url=", "");
                                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                                        mActivity.mPdialog.dismiss();
                                    }
                                    if (action.equalsIgnoreCase("play")) {
                                        playVideo(videoUrl, image, title);
                                    } else {
                                        if (videoUrl.contains(".m3u8") || videoUrl.contains(".ts")) {
                                            Toast.makeText(mActivity,"This movie is not available for download.Click play to watch.",Toast.LENGTH_SHORT).show();
                                        } else {
                                            downloadVideo(videoUrl, image, title);
                                        }
                                    }

                                } else {
                                    // Any other stage 2 reply is fetched as a page and resolved at
                                    // stage 3.
                                    getVideoPage(response1, image, title, action, "3");
                                }

                            } else if (count.equalsIgnoreCase("3")) {
                                // Stage 3 has no marker: the whole reply is used as the stream
                                // URL.
                                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                                    mActivity.mPdialog.dismiss();
                                }
                                if (action.equalsIgnoreCase("play")) {
                                    playVideo(response1, image, title);
                                } else {
                                    if (response1.contains(".m3u8") || response1.contains(".ts")) {
                                        Toast.makeText(mActivity,"This movie is not available for download.Click play to watch.",Toast.LENGTH_SHORT).show();
                                    } else {
                                        downloadVideo(response1, image, title);
                                    }
                                }
                            }
                        } else {
                            // Error codes 100, 200 and 300 show which stage got an empty reply.
                            if(count.equalsIgnoreCase("1")) {
                                Toast.makeText(mActivity, "Failed to get movie(Error 100), Please try again later", Toast.LENGTH_SHORT).show();
                            } else if(count.equalsIgnoreCase("2")) {
                                Toast.makeText(mActivity, "Failed to get movie(Error 200), Please try again later", Toast.LENGTH_SHORT).show();
                            } else if(count.equalsIgnoreCase("3")) {
                                Toast.makeText(mActivity, "Failed to get movie(Error 300), Please try again later", Toast.LENGTH_SHORT).show();
                            }
                            if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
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
                Toast.makeText(mActivity, "Failed to connect with server, Please try again later",
                        Toast.LENGTH_SHORT).show();
            }
        })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("searchQuery", response);
                params.put("url", movieUrl);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36");

                return params;
            }
        };
        strRequest1.setShouldCache(false);
        strRequest1.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strRequest1);
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                strRequest1.cancel();
            }
        });
    }
    /**
     * Opens the player screen inside MainActivity through displayViewOther(2, ...). It passes url,
     * image and title, with type "video" and an empty videoId.
     */
    private void playVideo(String url,String image,String title) {
        // Local bundle, separate from the mBundle field that holds the fragment arguments.
        Bundle mBundle = new Bundle();

        mBundle.putString("url", url);
        mBundle.putString("image", image);
        mBundle.putString("title", title);
        mBundle.putString("type", "video");
        mBundle.putString("videoId", "");

        Toast.makeText(this.mActivity, "Movie can take some time to play",
                Toast.LENGTH_SHORT).show();
        this.mActivity.displayViewOther(2, mBundle);
    }
    /**
     * Starts the Downloads activity with the stream URL, title and image as extras, type "video"
     * and mime "mp4" whatever the URL looks like. Every caller filters out .m3u8 and .ts links
     * before calling it.
     */
    private void downloadVideo(String videoUrl,String imageUrl,String title) {
        Intent intent = new Intent(this.mActivity, Downloads.class);
        Bundle mBundles = new Bundle();
        mBundles.putString("url", videoUrl);
        mBundles.putString("videoId", "");
        mBundles.putString("title", title);
        mBundles.putString("image", imageUrl);
        mBundles.putString("mime","mp4");
        mBundles.putString("type","video");
        intent.putExtras(mBundles);
        startActivity(intent);
    }

    // Scrapes the player page for a direct source, falling back to the download links
    private void getAgainVideoSize(final String movieUrl, final  String image,final  String title,final  String action) {
        // Posts movieUrl as searchQuery to the server's scrape script, then searches the reply as
        // HTML for a stream.
        String url = Config.homeurl + "scrap.php";
        // Shows the dialog itself, unlike the resolution chain, whose callers show it before
        // starting.
        mActivity.mPdialog.show();
        StringRequest strRequest2 = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String service) {
                        String mp4Url = "";
                        try {
                            Elements scriptElements;
                            scriptElements = Jsoup.parse(service).getElementsByTag("script");
                            // Every script is checked and each match overwrites mp4Url, so the
                            // last script holding "sources:[" decides the result.
                            for (int i = 0; i < scriptElements.size(); i++) {
                                Element item = scriptElements.get(i);
                                if (scriptElements.get(i).data().contains("sources:[")) {
                                    StringBuilder sb = new StringBuilder(scriptElements.get(i).data());
                                    // Narrows in steps: from "sources:[", then from the first
                                    // "file" after it, then the text from "https" up to "label".
                                    // For file:'<encoded link>',label the cut ends in "',", so the
                                    // comma split keeps the encoded link with a trailing quote,
                                    // which decoding and the quote trim then remove.
                                    StringBuilder data2 = new StringBuilder(sb.substring(sb.indexOf("sources:[")));
                                    StringBuilder data3 = new StringBuilder(data2.substring(data2.indexOf("file")));
                                    // If "https" or "label" is missing, substring throws and the
                                    // catch block ends the scan.
                                    mp4Url = data3.substring(data3.indexOf("https"), data3.indexOf("label"));
                                    String[] mp4Urls = mp4Url.split(",");
                                    mp4Url = mp4Urls[0];
                                    mp4Url = URLDecoder.decode(mp4Url,"UTF-8");
                                    if(mp4Url.endsWith("'")){
                                        mp4Url = mp4Url.substring(0,mp4Url.length()-1);
                                    }
                                    // A value that does not start with http is discarded, so the
                                    // fallback below runs.
                                    if(!mp4Url.startsWith("http")){
                                        mp4Url = "";
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mActivity.mPdialog.dismiss();
                        } finally {
                            // finally runs whether or not parsing threw, so a stream found before
                            // a later failure is still used.
                            if(!TextUtils.isEmpty(mp4Url) && !"".equalsIgnoreCase(mp4Url)) {
                                if (action.equalsIgnoreCase("play")) {
                                    playVideo(mp4Url, image, title);
                                } else {
                                    if (mp4Url.contains(".m3u8") || mp4Url.contains(".ts")) {
                                        Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                                    } else {
                                        downloadVideo(mp4Url, image, title);
                                    }
                                }
                            } else {
                                // When no stream is found, pages from one specific host are
                                // searched for download links by findUrl; any other page ends with
                                // a failure toast.
                                if(movieUrl.contains("https://vidcloud.icu/")){
                                findUrl(service,image,title,action);
                                }  else {
                                    Toast.makeText(mActivity, "Failed to get movie, Please try again later", Toast.LENGTH_SHORT).show();
                                }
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("searchQuery", movieUrl);
                return params;
            }
        };
        strRequest2.setShouldCache(false);
        strRequest2.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strRequest2);
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                strRequest2.cancel();
            }
        });
    }
    // Picks the 720p link, then 480p, then 360p from the page's download list
    private void findUrl(String service, final  String image,final  String title,final  String action) {
        // url480 starts as "" and the other two as null; TextUtils.isEmpty treats both as missing.
        String url720 = null;
        String url360 = null;
        String url480 = "";
        try {
            // Rows are elements of class "dowload": each row's text names the quality and its
            // first <a> holds the link.
            Elements elementsMap = Jsoup.parse(service).getElementsByClass("dowload");
            for (int i = 0; i < elementsMap.size(); i++) {
                Element element = elementsMap.get(i);
                // A row without an <a> leaves son null, so reading href throws and the catch block
                // ends the scan; finally still chooses among the links found so far.
                Element son = element.select("a").first();
                String url = element.text();
                // Text is tested with contains in the order 720, 360, 480, so a row naming two of
                // these counts once, under the first match. A later row of the same quality
                // overwrites an earlier one.
                if(url.contains("720")){
                    url720 =  son.attr("href");
                }else if(url.contains("360")){
                    url360 =  son.attr("href");
                }else if(url.contains("480")){
                   url480 =  son.attr("href");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.mPdialog.dismiss();
        } finally {
        // Whichever quality is chosen, a link that looks like an HLS playlist or segment is
        // refused for download, as on the other paths.
        if(!TextUtils.isEmpty(url720) && !"".equalsIgnoreCase(url720)) {
            if (action.equalsIgnoreCase("play")) {
                playVideo(url720, image, title);
            } else {
                if (url720.contains(".m3u8") || url720.contains(".ts")) {
                    Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                } else {
                    downloadVideo(url720, image, title);
                }
            }
        } else if(TextUtils.isEmpty(url720) && !TextUtils.isEmpty(url480) && !"".equalsIgnoreCase(url480)){
            if (action.equalsIgnoreCase("play")) {
                playVideo(url480, image, title);
            } else {
                if (url480.contains(".m3u8") || url480.contains(".ts")) {
                    Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                } else {
                    downloadVideo(url480, image, title);
                }
            }
        } else if(TextUtils.isEmpty(url720) && TextUtils.isEmpty(url480) && !TextUtils.isEmpty(url360) && !"".equalsIgnoreCase(url360)){
            if (action.equalsIgnoreCase("play")) {
                playVideo(url360, image, title);
            } else {
                if (url360.contains(".m3u8") || url360.contains(".ts")) {
                    Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                } else {
                    downloadVideo(url360, image, title);
                }
            }
        }
        else {
            // With no usable link of any quality, resolution ends with a failure toast.
            Toast.makeText(this.mActivity, "Failed to get movie, Please try again later",
                    Toast.LENGTH_SHORT).show();
        }
        }
        mActivity.mPdialog.dismiss();
    }


}
