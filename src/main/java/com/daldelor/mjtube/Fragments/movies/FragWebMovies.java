/*
 * Shows a paged list of movies for the source given in the fragment arguments. Pages are fetched
 * by POST from a server endpoint and appended to one list that the adapter draws. onCreateView
 * reads the "title" and "url" arguments and loads the first page, the scroll listener asks for the
 * next page once the last row is visible, and onRefresh starts again at page zero. mPage and
 * isLoading track which page to request and whether another request may start. Tapping a row
 * resolves its link through a second endpoint, then either opens the player through the host
 * activity or starts the Downloads screen.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own refresh listener and back-button listener, and must be attached to a
 * MainActivity, whose dialog, progress bar, retry policy and FAB it drives.
 */
public class FragWebMovies extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {


    private Bundle mBundle;
    public TrendAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * The adapter is given this same list instance, so each add or clear here, followed by
     * notifyDataSetChanged, is what the screen shows. The list can hold null slots between movies.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    private boolean isLoaded = false;
    private ImageView mBack;
    /**
     * Gates scroll-triggered loads. It is cleared when a page request starts and set again when a
     * page arrives with items or any request fails. It stays false after an empty page, which
     * stops paging until a later response sets it.
     */
    private boolean isLoading = true;
    private ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Zero-based index of the next page to ask for; zero also means the list is starting over.
     */
    private int mPage = 0;
    private TextView mTitle;
    private MainActivity mActivity;
    private int mTotalPage = 0;
    private boolean isVisible = false;
    private SearchView mSearchView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String searchClick = "";

    @Override
    public void onClick(View v) {
        // Only the toolbar back arrow is handled; other ids fall through.
        switch (v.getId()) {
            case R.id.toolback:
                goBack(v);
                break;

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mActivity.showStatusBar();
        View view = inflater.inflate(R.layout.fragment_frag_mix_movies, container, false);
        // Locks the host to portrait while this list is shown.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;
        mTitle = (TextView) view.findViewById(R.id.title);
        mBack = (ImageView) view.findViewById(R.id.toolback);
        mBack.setVisibility(View.VISIBLE);
        // The scroll listener reads the item count and last visible position from this manager, so
        // it must be the one given to the recycler.
        mLayoutManager = new LinearLayoutManager(mActivity);
        mSearchView = (SearchView) view.findViewById(R.id.search_movie);
        mSearchView.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.albums);
        mShimmerViewContainer = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
        // The adapter is built before initRecyclerView runs so that setAdapter receives it and not
        // null.
        mAdapter = new TrendAdapter(mActivity, mMovieList, "movie");
        mBundle = getArguments();


        // These three calls need mRecyclerView, mLayoutManager and mAdapter from the lines above.
        initRecyclerView();
        setRecyclerListener();
        onScrollListener();
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mBack.setOnClickListener(this);



        if (mBundle != null) {
            String title = mBundle.getString("title");

            // Drops one leading digit and then every period, so "3The.Movie" becomes "TheMovie";
            // charAt(0) needs a non-empty title.
            if (Character.isDigit(title.charAt(0))) {
                title = title.substring(1);
            }
            title = title.replace(".", "");
            mTitle.setText(title);
            if (Internet.internetConnectivity(mActivity)) {
                if (Config.isDownload.equalsIgnoreCase("1")) {
                    // Only an empty list triggers the first load. When the view is rebuilt for a
                    // fragment whose list already holds items, those items are shown again without
                    // a new request.
                    if (mMovieList != null && mMovieList.size() == 0) {
                        mActivity.mPdialog.show();
                        String url = mBundle.getString("url");
                        if (!TextUtils.isEmpty(url)) {
                            // With an empty flag, the response keeps paging enabled for as long as
                            // pages return items.
                            getLatestMovies(url, "");
                        }
                    }
                }

            } else {
                Internet.InternetAlert(mActivity);
            }

        }
        return view;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }


    private void onScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //scrole To Hide Load More

                if (dy < 0) {
                    // Scrolling up hides the footer spinner, even if a page request is still
                    // running.
                    mActivity.mProgress.setVisibility(View.GONE);

                }

                //scrol to bottom load more

                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // Fires when the last row, null slots included, is on screen. Requiring more than
                // one row stops an empty or single-row list from paging.
                if (totalItemCount > 1 && (totalItemCount - 1) == lastVisibleItem) {
                    // End has been reached

                    if (isLoading) {
                        // you have to set it false for loading once
                        // else it will call web service multiple times
                        isLoading = false;
                        // The host's progress bar serves as the footer, since later pages hide the
                        // shimmer.
                        mActivity.mProgress.setVisibility(View.VISIBLE);
                        String url = mBundle.getString("url");
                        getLatestMovies(url, "");


                    }

                }
            }
        });
    }

    @Override
    public void onRefresh() {
        if (Internet.internetConnectivity(mActivity)) {
            // Resetting mPage before the call makes getLatestMovies show the shimmer and makes
            // getParams send page "0".
            mPage = 0;
            if (mMovieList != null) {
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }
            getLatestMovies(mBundle.getString("url"), "");
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
        } else {
            Internet.InternetAlert(mActivity);
            // Without a network the spinner is stopped here, because no response will arrive to
            // stop it.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Prepares the screen for a page. Page zero clears any rows and shows the shimmer placeholder,
     * while later pages hide it so the rows already loaded stay visible. The flag is passed on to
     * getMovies, which stores it on every Movie it builds.
     */
    private void getLatestMovies(String url, String flag) {
        if (mPage == 0) {
            if (mMovieList != null && mMovieList.size() > 0) {
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }

            // The shimmer stays on until the response or error handler stops it.
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }

        getMovies(url, flag);


    }

    /**
     * Posts to movieslist.php and parses a JSON array of objects with "title", "url" and "image".
     * The url argument goes out as a form field, not as the request address. Each call replaces
     * the dialog's cancel listener, so cancelling the dialog cancels only the most recent request.
     */
    private void getMovies(String url, String flag) {
        String homeurl = Config.homeurl + "movieslist.php";
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                homeurl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    // Holds only this page's movies, to tell an empty page apart from an empty
                    // overall list.
                    List<Movie> list = new ArrayList<>();
                    if (!TextUtils.isEmpty(response)) {

                        JSONArray arrayResponse = new JSONArray(response);
                        if (arrayResponse.length() > 0) {
                            for (int i = 0; i < arrayResponse.length(); i++) {
                                JSONObject tmprecord = arrayResponse.getJSONObject(i);
                                String title = tmprecord.getString("title");
                                String movieurl = tmprecord.getString("url");
                                String image = tmprecord.getString("image");


                                // Records with an empty url are dropped, but i still counts them
                                // for the slot rule below.
                                if (!TextUtils.isEmpty(movieurl)) {
                                    Movie movie = new Movie(title, movieurl, image, flag);

                                    // Adds a null slot before each record whose index in this page
                                    // is a nonzero multiple of four. A page of ten records gets
                                    // slots before indices 4 and 8, giving twelve entries. The
                                    // click handlers skip null items.
                                    if (i > 0 && (i % 4) == 0) {
                                        mMovieList.add(null);
                                    }
                                    mMovieList.add(movie);
                                    list.add(movie);
                                }
                            }
                        }

                    }
                    // The page is read, so the next request asks for the following one.
                    mPage++;
                    // With the empty flag that every shown caller passes, paging stays enabled;
                    // any other flag turns it off after one page.
                    isLoading = TextUtils.isEmpty(flag) ? true : false;
                    // An empty page ends paging, even though mPage has already advanced.
                    if (list.size() == 0) {
                        isLoading = false;
                    }

                    // Only a wholly empty list gets the toast; an empty later page is silent.
                    if (mMovieList.size() == 0) {
                        isLoading = false;
                        Toast.makeText(mActivity, "sorry no data found.", Toast.LENGTH_SHORT).show();
                    }

                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    // The page was not read, so scrolling to the bottom asks for it again.
                    isLoading = true;
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                    mActivity.mPdialog.dismiss();
                }


                // Runs after both the success path and the parse-failure path, so every response
                // stops the shimmer, hides the footer spinner and closes the dialog.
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
                // A network or server error re-enables paging without advancing mPage, so the next
                // scroll to the bottom asks for the same page again.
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
                // Volley calls this when it builds the request body, so mBundle and mPage are read
                // as they are at send time.
                String title = mBundle.getString("title");

                Map<String, String> params = new HashMap<>();
                // The page number goes out as "searchQuery". It advances once a page is read, so
                // the first load sends "0", the first scroll-triggered load sends "1", and a failed
                // page is asked for again with the same number.
                params.put("searchQuery", String.valueOf(mPage));
                params.put("url", url);
                params.put("title", title);
                return params;
            }

        };
        // Set once the request object exists, so that cancelling the dialog can cancel this
        // request.
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                strReq.cancel();
            }
        });

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Uses the host's shared retry policy. The response is never cached, so a refresh always
        // reaches the server.
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void goBack(View v) {
        // Pops this fragment off the host's back stack and hides any open keyboard.
        mActivity.getSupportFragmentManager().popBackStack();
        Internet.hideSoftKeyboard(v);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads store the host, and the cast throws if the host is not a
        // MainActivity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            mActivity = (MainActivity) context;
        }

    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Asks redirect.php to turn a movie link into a playable address. The link is sent as both
     * "searchQuery" and "url", with a desktop browser User-Agent header. A non-empty body is taken
     * as that address and routed by action: "play" opens the player and anything else goes to
     * download. An empty body only closes the dialog.
     */
    private void getVideoSize(final String url, final String ima, final String title, final String action, final String flag) {
        String homeurl = Config.homeurl + "redirect.php";
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                homeurl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (!TextUtils.isEmpty(response)) {
                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();

                    }
                    if (action.equalsIgnoreCase("play")) {
                        playVideo(response, ima, title);
                    } else {
                        // Stream playlists and segments (.m3u8, .ts) can be played but are not
                        // offered for download; any other address opens the Downloads screen.
                        if (response.contains(".m3u8") || response.contains(".ts")) {
                            Toast.makeText(mActivity, "This movie is not available for download.Click play to watch.", Toast.LENGTH_SHORT).show();
                        } else {
                            downloadVideo(response, ima, title);
                        }

                    }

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

                // Only failures get a toast here; an empty success body closes the dialog
                // silently.
                Toast.makeText(mActivity, "Failed to connect with server, Please try again later", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("searchQuery", url);
                params.put("url", url);

                return params;
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36");
                return headers;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq);
        // Registered after queueing. Volley delivers responses by posting to the main thread,
        // which this code runs on, so the listener is in place before any response is handled.
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                strReq.cancel();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // The FAB follows the same Config.isDownload switch that gates the first load in
        // onCreateView.
        if (Config.isDownload.equalsIgnoreCase("1")) {
            mActivity.mFab.show();
        } else {
            mActivity.mFab.hide();
        }
        // Applied on every resume, so returning from the player or the Downloads screen sets it
        // again.
        mActivity.colorChange(1);

    }


    private void setRecyclerListener() {
        // The recycler is found in onCreateView before this is called, so listeners are attached
        // only once it exists.
        if (mRecyclerView != null) {
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {

                    // Each tap reported for a row installs listeners on that row's card, thumbnail
                    // and download views. The chosen action runs on the later click of those
                    // views, using the position captured here.
                    if (position >= 0) {
                        Internet.hideSoftKeyboard(view);


                        final RelativeLayout linearLayout = (RelativeLayout) view.findViewById(R.id.card_view);
                        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        RelativeLayout download = (RelativeLayout) view.findViewById(R.id.download);
                        if (download != null) {
                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The captured position is checked against the current size,
                                    // because the list may have been cleared or reloaded since the
                                    // listener was installed; null slots are ignored.
                                    if (position < mMovieList.size()) {

                                        Movie item = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (item != null) {
                                                mActivity.mPdialog.show();
                                                searchClick = item.getDuration();
                                                // The download button asks for "download"; the card
                                                // and thumbnail below start the same lookup with
                                                // "play".
                                                getVideoSize(item.getDownloadurl(), item.getImages(), item.getTitle(), "download", "1");
                                            }

                                        } else {
                                            Internet.InternetAlert(mActivity);
                                        }

                                    }
                                }
                            });

                        }
                        if (linearLayout != null) {
                            linearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (position < mMovieList.size()) {
                                        Movie item = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (item != null) {

                                                mActivity.mPdialog.show();
                                                searchClick = item.getDuration();
                                                getVideoSize(item.getDownloadurl(), item.getImages(), item.getTitle(), "play", "1");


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
                                        Movie item = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (item != null) {

                                                mActivity.mPdialog.show();
                                                searchClick = item.getDuration();
                                                getVideoSize(item.getDownloadurl(), item.getImages(), item.getTitle(), "play", "1");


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
     * Passes the resolved address to the Downloads activity as an mp4 video with an empty videoId.
     */
    private void downloadVideo(String url, String image, String title) {
        Intent myIntent = new Intent(mActivity, Downloads.class);
        Bundle bundle = new Bundle();

        bundle.putString("url", url);
        bundle.putString("videoId", "");
        bundle.putString("title", title);
        bundle.putString("image", image);
        bundle.putString("mime", "mp4");
        bundle.putString("type", "video");
        myIntent.putExtras(bundle);
        startActivity(myIntent);
    }

    /**
     * Hands playback to the host through displayViewOther(2, ...), with the same keys as a
     * download except "mime".
     */
    private void playVideo(String url, String image, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("image", image);
        bundle.putString("title", title);
        bundle.putString("type", "video");
        bundle.putString("videoId", "");
        Toast.makeText(mActivity, "Movie can take some time to play", Toast.LENGTH_SHORT).show();
        mActivity.displayViewOther(2, bundle);
    }


}
