/*
 * Shows a paged list of TV channels fetched from the server, with search, pull-to-refresh and
 * tap-to-play. onCreateView wires the views, an adapter over the shared mMovieList, and the touch,
 * scroll and search listeners, then asks for page 1 if the list is empty. Each page response
 * appends its channels to mMovieList and advances mPage, and the scroll listener requests further
 * pages while mPage is within mTotalPage. A refresh starts over from page 1, and a submitted
 * search replaces the list with its results. mActivity must be set by onAttach before
 * onCreateView, since nearly every step uses its dialog, progress view and retry policy.
 */
package com.daldelor.mjtube.Fragments.LiveTv;

import android.app.Activity;
import android.content.Context;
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
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Adapter.TvAdapter;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AppController;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Internet;
import com.daldelor.mjtube.Utils.Movie;
import com.daldelor.mjtube.Utils.RecyclerTouchListener;
import com.daldelor.mjtube.database.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvChannelsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Built in onCreateView over mMovieList itself, so every change to that list must be followed
     * by notifyDataSetChanged for the rows to match.
     */
    public TvAdapter mAdapter;
    private   ImageView mBack;
    private   TextView mTitle;
    private   SearchView mSearchView;
    private   RecyclerView mRecyclerView;
    private   SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Assigned in both onAttach overloads by a cast, so a host activity that is not MainActivity
     * fails with ClassCastException.
     */
    private   MainActivity mActivity;
    /**
     * Holds Movie entries with null entries mixed in, and the click handlers skip the nulls. It is
     * never reassigned, so it keeps its items across view recreation for as long as this fragment
     * instance lives.
     */
    private   List<Movie> mMovieList = new ArrayList<>();
    private   LinearLayoutManager mLayoutManager;
    private   ShimmerFrameLayout mShimmerViewContainer;
    private   DbHelper mDbHelper;
    /**
     * isLoading gates paging: true means no page request is waiting. The scroll listener sets it
     * false before asking for a page, and every response or error path but a search result sets it
     * back to true.
     */
    private   boolean isLoaded      = false, isVisible = false, isLoading = true;
    /**
     * mPage is the next page to request. mTotalPage comes from the first element of each page
     * response and stays 0 until one arrives, which keeps scroll paging off until then. With a
     * total of 3, pages 1 to 3 load, mPage becomes 4, and the check against mTotalPage stops
     * further requests.
     */
    private   int     mPage         = 1, mTotalPage = 0;

    public TvChannelsFragment () {

    }

    //search channels through API
    private void getSearchedChannel(final String SearchQuery) {
        // Posts the query as the form field searchQuery, which getParams supplies.
        String url = Config.homeurl + "tvsearch.php";
        mActivity.mPdialog.show();
        Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Search results are not a page, so the scroll gate stays closed until a refresh.
                isLoading = false;
                if (mMovieList != null) {
                    // The list is cleared before parsing, so results replace the paged channels
                    // rather than append to them; mPage is left as it was.
                    mMovieList.clear();
                    mAdapter.notifyDataSetChanged();
                }
                // The literal body "0 results" is checked before parsing because it is not a JSON
                // array.
                if (response.equalsIgnoreCase("0 results")) {
                    Toast.makeText(mActivity, "sorry no data found.", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            String title = obj.getString("title");
                            String url = obj.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                            String thumbnail = obj.getString("thumbnail");
                            Movie m = new Movie(title, url, thumbnail, "");
                            // Because i starts at 0 here, a null follows every four results:
                            // indexes 0 to 3, then a null, then 4 to 7, then another null.
                            if (i > 0 && i % 4 == 0) {
                                mMovieList.add(null);
                            }
                            mMovieList.add(m);
                        }
                        // This is reached only when the JSON array is empty.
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
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                mActivity.mProgress.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading = true;
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                mActivity.mProgress.setVisibility(View.GONE);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("searchQuery", SearchQuery);
                return params;
            }
        };
        // Caching is off, so a repeated query goes to the server again.
        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request);
    }

    //get channel data from API
    private void getTvChannels() {
        // The shimmer placeholder is used only for the first page. Later pages rely on
        // mActivity.mProgress, which the scroll listener shows.
        if (mPage == 1) {
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        // A GET request in which only the currentpage query value changes from one call to the
        // next.
        String url = Config.homeurl + "tvchannels.php?currentpage=" + mPage;
        Request<String> request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                isLoading = true;
                try {
                    //creating json array from string; first entry is the total page count
                    JSONArray jsonArray = new JSONArray(response);
                    // If element 0 is not a number, getInt throws and the catch block runs. There,
                    // only the refresh spinner is stopped and mPage is not advanced.
                    mTotalPage = jsonArray.getInt(0);
                    for (int i = 1; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String title = obj.getString("title");
                        String url = obj.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                        String thumbnail = obj.getString("thumbnail");
                        Movie m = new Movie(title, url, thumbnail, "");
                        // Here i starts at 1, so the first group per page holds three channels: 1,
                        // 2 and 3, then a null, then 4 to 7, then a null. The count restarts with
                        // each page.
                        if (i > 0 && i % 4 == 0) {
                            mMovieList.add(null);
                        }
                        mMovieList.add(m);
                    }
                    // Advanced only once a page is read, so a page that fails is asked for again.
                    mPage++;
                    // The size of the whole list is checked, not just this page, so the toast
                    // appears only when nothing at all has loaded.
                    if (mMovieList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no data available for this category.", Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                // Responses that arrive after a scroll never showed the dialog, hence the
                // isShowing check before dismissing.
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                mActivity.mProgress.setVisibility(View.GONE);
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading = true;
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                mActivity.mProgress.setVisibility(View.GONE);
                error.printStackTrace();
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
            }
        });
        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Needs mLayoutManager and mAdapter to be assigned first, and onCreateView creates both before
     * calling this.
     */
    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    //play video
    private void playVideo(String url, String image, String name) {
        // The channel is handed to the activity as a bundle with type video, an empty videoId and
        // tv set to true. displayViewOther then switches to the screen chosen by its first
        // argument.
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("image", image);
        b.putString("title", name);
        b.putString("type", "video");
        b.putString("videoId", "");
        b.putString("tv", "true");
        mActivity.displayViewOther(2, b);
    }

    /**
     * The touch listener does not start playback itself. On a touch it attaches click listeners to
     * the row's card and thumbnail, and those listeners play the item at the position captured at
     * touch time.
     */
    private void setRecyclerListener() {
        if (mRecyclerView != null) {
            //set onclick on channel item
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity,
                    mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    if (position >= 0) {
                        Internet.hideSoftKeyboard(view);
                        RelativeLayout mCard = (RelativeLayout) view.findViewById(R.id.card_view);
                        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

                        if (mCard != null) {
                            mCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The bounds and null checks guard against a list that was
                                    // cleared or refilled after the listener was attached, and
                                    // against the null entries.
                                    if (position < mMovieList.size()) {
                                        Movie m = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (m != null) {
                                                // Only the card path clears the playing list before
                                                // playback; the thumbnail path plays without
                                                // clearing it.
                                                mDbHelper.deletePlayingList();
                                                playVideo(m.getDownloadurl(), m.getImages(),
                                                        m.getTitle());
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
                                        Movie m = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (m != null) {
                                                playVideo(m.getDownloadurl(), m.getImages(),
                                                        m.getTitle());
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This older overload and the Context overload below both set mActivity, so it is set
        // whichever one the framework calls.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity.showStatusBar();
        View rootView = inflater.inflate(R.layout.fragment_tv_channels, container, false);
        // Locks this screen to portrait while the fragment's view is created.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;
        mDbHelper = DbHelper.getHelper(mActivity);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mBack = (ImageView) rootView.findViewById(R.id.toolback);
        mBack.setVisibility(View.GONE);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mSearchView = (SearchView) rootView.findViewById(R.id.search_movie);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.albums);
        mShimmerViewContainer = (ShimmerFrameLayout) rootView.findViewById(R.id.shimmer_view_container);
        mAdapter = new TvAdapter(mActivity, mMovieList, "movie");
        initRecyclerView();
        setRecyclerListener();
        onScrollListener();
        // The swipe layout is looked up after the listeners are added, but before getTvChannels
        // runs, so the responses can always reach it.
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mTitle.setText("TV Channels");
        if (Internet.internetConnectivity(mActivity)) {
            // The fetch runs only when the list is empty. A retained instance coming back keeps
            // its loaded channels and its page counter.
            if (mMovieList != null && mMovieList.size() == 0) {
                // The first load uses the blocking dialog, which both the response and the error
                // handler dismiss.
                mActivity.mPdialog.show();
                getTvChannels();
            }
        } else {
            Internet.InternetAlert(mActivity);
        }

        movieSearchListener();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    @Override
    public void onRefresh() {
        if (Internet.internetConnectivity(mActivity)) {
            // The page counter is reset and the list cleared before the request, so page 1
            // replaces the old rows instead of being appended to them.
            mPage = 1;
            if (mMovieList != null) {
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }
            getTvChannels();
            // Clearing the query with submit set to false empties the search box without starting
            // a search.
            mSearchView.setQuery("",false);
            mSearchView.clearFocus();
        } else {
            Internet.InternetAlert(mActivity);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //show fab icon
        if (Config.isDownload.equalsIgnoreCase("1"))
            mActivity.mFab.show();
        else
            mActivity.mFab.hide();
        mActivity.colorChange(5);
    }

    private void movieSearchListener() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // search channels when query submitted
                if (!TextUtils.isEmpty(query)) {
                    getSearchedChannel(query.trim());
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Typing alone does nothing; a search runs only on submit.
                return false;
            }
        });
    }

    private void onScrollListener() {
        //load the next page when the list is scrolled to its last item
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling upward hides the paging progress indicator.
                if (dy < 0) {
                    mActivity.mProgress.setVisibility(View.GONE);
                }
                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // Paging fires only when the last adapter item is the last visible one, the list
                // holds more than one item, and the gate is open. For example, with 12 items,
                // showing index 11 triggers it.
                if (totalItemCount > 1 && totalItemCount - 1 == lastVisibleItem && isLoading) {
                    // Closed before the page check, so once mPage passes mTotalPage it stays
                    // closed until a page response or error reopens it.
                    isLoading = false;
                    if (mPage <= mTotalPage) {
                        mActivity.mProgress.setVisibility(View.VISIBLE);
                        getTvChannels();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The instanceof check only covers non-activity contexts. An activity that is not
        // MainActivity still fails the cast.
        if (context instanceof Activity)
            this.mActivity = (MainActivity) context;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

}
