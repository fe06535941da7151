/*
 * Shows a scrolling list of movies that it loads page by page from a server endpoint, with
 * pull-to-refresh, load-on-scroll and a search submit all feeding one shared list. Taps on a row
 * turn the movie's stored link into a final video link through further server requests. That link
 * is then either played inside the host activity or handed to the Downloads activity. The list,
 * the page counter, the paging flag and the host's progress dialog are shared by all requests. The
 * dialog's cancel listener is replaced by each new request, so cancelling stops only the latest
 * one. The host must be MainActivity and must be attached before onCreateView runs, because nearly
 * every step reaches its dialog, progress bar and retry policy.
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

/**
 * Listens for the swipe-to-refresh gesture and for the toolbar back arrow, which is the only view
 * whose click is routed to onClick.
 */
public class FragNewMovies extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private TextView mTitle;
    private ImageView mBack;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    public TrendAdapter mAdapter;
    /**
     * The same list object is handed to TrendAdapter, so every change here becomes visible after
     * notifyDataSetChanged. Besides Movie objects it holds null entries inserted every fourth
     * item, which the tap handlers skip.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    private MainActivity mActivity;
    private boolean isLoaded = false;
    private boolean isVisible = false;
    private LinearLayoutManager mLayoutManager;
    private SearchView mSearchView;
    /**
     * True when scrolling to the end may ask for another page. The scroll listener clears it
     * before it sends a request, so repeated scroll events cannot start the same page twice.
     */
    private boolean isLoading=true;
    /**
     * Page number sent to the listing endpoint. It starts at 1 and goes up by one after each page
     * that is read.
     */
    private int mPage=1,mTotalPage=0;
    /**
     * Fragment arguments. The "title" and "url" keys are read from it on the first load, on
     * refresh and on scroll.
     */
    private Bundle mBundle;
    private ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Set from the tapped movie's duration field, which is "" for listing items and "search" for
     * items from a search submit. getVideoData picks its level-1 endpoint by whether this is
     * empty.
     */
    private String searchClick="";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not MainActivity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.toolback) {
            goBack(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = true;
    }

    /**
     * Builds the view and wires the adapter, touch, scroll, refresh and search listeners. The
     * adapter is created before initRecyclerView, which attaches it. The first load runs only when
     * all of these hold: arguments are present, the device is online, Config.isDownload is "1" and
     * the list is empty. mMovieList is a field that outlives the view, so a view rebuilt from the
     * back stack keeps its items and skips the reload.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity.showStatusBar();
        View view = inflater.inflate(R.layout.fragment_frag_mix_movies,container, false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;
        mTitle = view.findViewById(R.id.title);
        mBack = view.findViewById(R.id.toolback);
        mBack.setVisibility(View.VISIBLE);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mSearchView = view.findViewById(R.id.search_movie);
        mSearchView.setVisibility(View.GONE);
        mRecyclerView = view.findViewById(R.id.albums);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        mAdapter = new TrendAdapter(mActivity, mMovieList,"movie");
        mBundle = getArguments();
        initRecyclerView();
        setRecyclerListener();
        onScrollListener();
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mBack.setOnClickListener(this);
        if(mBundle!=null){
            String title = mBundle.getString("title");
            // title must be non-null and non-empty, or charAt(0) throws. A leading digit is
            // dropped and then every dot is removed, for example "1.Latest" becomes ".Latest" and
            // then "Latest".
            Character firstLetter = title.charAt(0);
            if (Character.isDigit(firstLetter)) title = title.substring(1);
            title = title.replace(".","");
            mTitle.setText(title);
            if(Internet.internetConnectivity(mActivity)) {
                if(Config.isDownload.equalsIgnoreCase("1")){
                    if(mMovieList!=null && mMovieList.size()==0){
                        mActivity.mPdialog.show();
                        String mUrl = mBundle.getString("url");
                        // With an empty url no request is sent.
                        if(!TextUtils.isEmpty(mUrl)) {
                            getLatestMovies(mUrl,"");
                        }
                    }
                }
            }
            else {
                Internet.InternetAlert(mActivity);
            }
        }
        movieSearchListener();
        return view;
    }

    /**
     * On page 1 the list is emptied and the shimmer placeholder is shown while the first page
     * loads. On later pages the shimmer stays hidden, because rows are already on screen and the
     * scroll listener shows the host's progress bar instead.
     */
    private void getLatestMovies(String finalUrl, String duration) {
        if(mPage == 1){
            if(mMovieList!=null && mMovieList.size()>0){
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        }else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        getMovies(finalUrl,duration);
    }

    /**
     * POSTs the page number and the listing url to the newmovies endpoint. It expects a JSON array
     * of objects with title, url and image, and appends each one with a non-empty url to
     * mMovieList. Afterwards it sets isLoading to control whether scrolling may fetch another
     * page. The dialog, progress bar, shimmer and refresh spinner are cleared on both success and
     * failure.
     */
    private void getMovies(String finalUrl, String duration) {
        String url = Config.homeurl+"newmovies.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    List<Movie> mTempList = new ArrayList<>();
                    if(!TextUtils.isEmpty(response)){
                        // A body that is not a JSON array, or an object missing one of the three
                        // keys, throws. The catch below handles it, and mPage is not advanced in
                        // that case.
                        JSONArray mArray = new JSONArray(response);
                        if(mArray.length()>0){
                            for(int i=0;i<mArray.length();i++){
                                JSONObject mObject = mArray.getJSONObject(i);
                                String title = mObject.getString("title");
                                String downurl = mObject.getString("url");
                                String image = mObject.getString("image");
                                if(!TextUtils.isEmpty(downurl)) {
                                    // The duration argument is stored in the movie. A tap later
                                    // copies it into searchClick.
                                    Movie mMovie = new Movie(title,downurl, image, duration);
                                    // The test uses the index in the JSON array, not the list
                                    // size, and skipped entries still count. For nine valid
                                    // entries the list gets items 0–3, a null, items 4–7, a null
                                    // and item 8, so eleven slots.
                                    if (i > 0 && i % 4 == 0)
                                        mMovieList.add(null);
                                    mMovieList.add(mMovie);
                                    mTempList.add(mMovie);
                                }
                            }
                        }
                    }
                    // The page is read, so the next request asks for the following one.
                    mPage++;
                    // A listing load ("") allows further pages, while a search submit ("search")
                    // stops paging. The next two checks also stop paging when a page adds nothing
                    // or when the whole list is still empty.
                    isLoading = TextUtils.isEmpty(duration);
                    if(mTempList.size() == 0) isLoading = false;
                    if(mMovieList.size() == 0) {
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
                // mPage is unchanged here, so the next scroll to the end asks for the same page
                // again.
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
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("searchQuery", String.valueOf(mPage));
                params.put("url", finalUrl);
                // The page number advances once a page is read, so a failed page is asked for
                // again. onRefresh and a search submit reset it to 1.
                return params;
            }
        };
        // The dialog is shared, so this replaces the previous cancel listener. Cancelling the
        // dialog stops only this request.
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stringRequest.cancel();
            }
        });
        // Each page is fetched fresh instead of from Volley's cache. The retry policy is the
        // host's shared one.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(stringRequest);
    }


    /*** Volley Request for searching Movie list */
    private void getSearchedMovies(String query) {
        // POSTs a site search URL ending in the raw query to Config.SearchMovies and parses the
        // returned HTML with Jsoup. Every element with class "ml-item" becomes a Movie from its
        // first link, first image and h2 text. The list is emptied first, and paging is switched
        // off because search results are not paged.
        String url = Config.SearchMovies;
        mActivity.mPdialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                isLoading = false;
                if (mMovieList != null) {
                    mMovieList.clear();
                    mAdapter.notifyDataSetChanged();
                }
                try {
                    Document mDocument = Jsoup.parse(response);
                    // Jsoup's Elements type extends ArrayList<Element>, which is why this
                    // assignment compiles.
                    ArrayList<Element> mList = mDocument.getElementsByClass("ml-item");
                    for (int i = 0; i < mList.size(); i++) {
                        Element mElement = mList.get(i);
                        // An item with no anchor or no img makes first() return null. The attr or
                        // absUrl call then throws, and the catch ends the parse with the items
                        // added so far.
                        Element thumbnail_url = mElement.select("a").first();
                        String mUrlThumb = thumbnail_url.attr("href");
                        if(!TextUtils.isEmpty(mUrlThumb)){
                            // Keeps only the last path segment and appends "/0", so an href ending
                            // "a/b/name" becomes "name/0". getVideoData later swaps "/0" for "/1"
                            // when the first variant is not found.
                            mUrlThumb = mUrlThumb.substring(mUrlThumb.lastIndexOf("/") + 1);
                            mUrlThumb = mUrlThumb + "/0";
                        }
                        Element thumbnail_img = mElement.select("img").first();
                        String mImageThumb = thumbnail_img.absUrl("src");
                        String mName = mElement.select("h2").text();
                        if(!TextUtils.isEmpty(mUrlThumb)) {
                            Movie mMovie = new Movie(mName,mUrlThumb, mImageThumb, "");
                            if (i > 0 && i % 4 == 0)
                                mMovieList.add(null);
                            mMovieList.add(mMovie);
                        }
                    }
                    if(mMovieList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no any movie found.", Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Results replace the list, so the view scrolls back to the first row.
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
                // The query is appended to the search URL as typed, without URL encoding.
                params.put("searchQuery", "https://www.worldfree4u.ws/search/"+query);
                return params;
            }
        };
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stringRequest.cancel();
            }
        });
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /** Get HREF Links of Video */
    private void getVideoData(String page, String thumbnail, String title, String type, String level, String posturl) {
        // A one-element array, so the anonymous listener can replace the URL before it retries.
        final String[] finalUrl = {posturl};
        String mUrl = null;
        // Level 1 uses the search endpoint when the tapped movie came from a search, and the
        // second-url endpoint otherwise. Levels 2 and 3 share one endpoint. Any other level leaves
        // mUrl null.
        if(level.equalsIgnoreCase("1")){
            if(TextUtils.isEmpty(searchClick)) mUrl = Config.homeurl+"secondurl.php";
            else mUrl = Config.homeurl+"searchurl.php";
        }else if(level.equalsIgnoreCase("2")){
            mUrl = Config.homeurl+"thirdurl.php";
        }else if(level.equalsIgnoreCase("3")){
            mUrl = Config.homeurl+"thirdurl.php";
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                mUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty response ends the chain with a toast whose error code (100, 200 or 300)
                // shows the level that failed.
                if(TextUtils.isEmpty(response) || "".equalsIgnoreCase(response)) {
                    if(level.equalsIgnoreCase("1")){
                        Toast.makeText(mActivity, "Failed to get movie(Error 100), Please try again later", Toast.LENGTH_SHORT).show();
                    }else if(level.equalsIgnoreCase("2")){
                        Toast.makeText(mActivity, "Failed to get movie(Error 200), Please try again later", Toast.LENGTH_SHORT).show();
                    }else if(level.equalsIgnoreCase("3")) {
                        Toast.makeText(mActivity, "Failed to get movie(Error 300), Please try again later", Toast.LENGTH_SHORT).show();
                    }
                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                }else {
                    if(level.equalsIgnoreCase("1")){
                        if(response.contains("url=")) {
                            // Removes the "url=" prefix and all double quotes, so url="X" becomes
                            // X. Level 2 below removes only the prefix and keeps the quotes.
                            String replace = response.replace("url=", "").replace("\"", "");
                            if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                                mActivity.mPdialog.dismiss();
                            }
                            if(type.equalsIgnoreCase("play")) playVideo(replace,thumbnail,title);
                            else {
                                // Links containing ".m3u8" or ".ts" are streams. They can be
                                // played but are refused for download.
                                if(!replace.contains(".m3u8") && !replace.contains(".ts")) downloadVideo(replace,thumbnail,title);
                                else Toast.makeText(mActivity, "This movie is not available for download.Click play to watch.", Toast.LENGTH_SHORT).show();
                            }
                        }else if(response.equalsIgnoreCase("not found")) {
                            // Retries once with the "/1" variant of the same item. The test is a
                            // plain substring check, so a "/1" anywhere in the URL stops the
                            // retry. replace changes every "/0" occurrence.
                            if(!finalUrl[0].contains("/1")) {
                                finalUrl[0] = finalUrl[0].replace("/0", "/1");
                                getVideoPage(finalUrl[0], thumbnail, title, type, "1");
                            }else {
                                Toast.makeText(mActivity, "Failed to get movie(Error 100), Please try again later", Toast.LENGTH_SHORT).show();
                                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                                    mActivity.mPdialog.dismiss();
                                }
                            }
                        }else {
                            // Any other level-1 body is taken as the URL of the next page to
                            // fetch, at level 2.
                            getVideoPage(response, thumbnail, title, type, "2");
                        }
                    }else if(level.equalsIgnoreCase("2")){
                        if(response.contains("url=")) {
                            String replace = response.replace("url=","");
                            if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                                mActivity.mPdialog.dismiss();
                            }
                            if(type.equalsIgnoreCase("play")) playVideo(replace,thumbnail,title);
                            else {
                                if(!replace.contains(".m3u8") && !replace.contains(".ts")) downloadVideo(replace,thumbnail,title);
                                else Toast.makeText(mActivity, "This movie is not available for download.Click play to watch.", Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            // A level-2 body without "url=" is fetched as a page, and that page is
                            // resolved at level 3.
                            getVideoPage(response, thumbnail, title, type, "3");
                        }
                    }else if(level.equalsIgnoreCase("3")){
                        if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                            mActivity.mPdialog.dismiss();
                        }
                        if(type.equalsIgnoreCase("play")) playVideo(response,thumbnail,title);
                        else {
                            if(!response.contains(".m3u8") && !response.contains(".ts")) downloadVideo(response,thumbnail,title);
                            else Toast.makeText(mActivity, "This movie is not available for download.Click play to watch.", Toast.LENGTH_SHORT).show();
                        }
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
                Toast.makeText(mActivity, "Failed to connect with server, Please try again later", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The scraped page HTML goes under "searchQuery" and the page's own URL goes under
                // "url".
                params.put("searchQuery", page);
                params.put("url", posturl);
                return params;
            }

            @Override
            public Map<String, String> getHeaders(){
                HashMap<String, String> header = new HashMap<>();
                // Sends a fixed desktop-browser User-Agent instead of Volley's default.
                // getVideoPage and getVideoSize send the same header.
                header.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36");
                return header;
            }
        };
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(stringRequest);
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stringRequest.cancel();
            }
        });
    }

    /** Loading the page at posturl and resolving its video link */
    private void getVideoPage(String posturl, String thumbnail, String title, String type, String level) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                posturl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(TextUtils.isEmpty(response) || "".equalsIgnoreCase(response)) {
                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                }else {
                    getVideoData(response,thumbnail,title,type,level,posturl);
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
                Toast.makeText(mActivity, "Failed to connect with server, Please try again later", Toast.LENGTH_SHORT).show();
            }
        }){

            @Override
            public Map<String, String> getHeaders(){
                HashMap<String, String> header = new HashMap<>();
                header.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36");
                return header;
            }
        };
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(stringRequest);
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stringRequest.cancel();
            }
        });
    }

    /**
     * POSTs the movie's stored link, under both parameter names, to the redirect endpoint. It
     * treats any non-empty response as the final video link and then plays or downloads it
     * according to type. Every row tap goes through this method. The level argument is not read
     * here.
     */
    private void getVideoSize(String posturl, String thumbnail, String title, String type, String level) {
        String mUrl = Config.homeurl+"redirect.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                mUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(TextUtils.isEmpty(response) || "".equalsIgnoreCase(response)) {
                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                }else {
                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                    if(type.equalsIgnoreCase("play")) playVideo(response,thumbnail,title);
                    else {
                        if(!response.contains(".m3u8") && !response.contains(".ts")) downloadVideo(response,thumbnail,title);
                        else Toast.makeText(mActivity, "This movie is not available for download.Click play to watch.", Toast.LENGTH_SHORT).show();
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
                Toast.makeText(mActivity, "Failed to connect with server, Please try again later", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("searchQuery", posturl);
                params.put("url", posturl);
                return params;
            }

            @Override
            public Map<String, String> getHeaders(){
                HashMap<String, String> header = new HashMap<>();
                header.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36");
                return header;
            }
        };
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(stringRequest);
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stringRequest.cancel();
            }
        });
    }

    /** Scraping the video link from the "sources:[" block of the page scripts */
    private void getAgainVideoSize(String posturl, String thumbnail, String title, String type) {
        String mUrl = Config.homeurl+"scrap.php";
        mActivity.mPdialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                mUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String videoUrl = "";
                try {
                    Document mDocument = Jsoup.parse(response);
                    ArrayList<Element> mList = mDocument.getElementsByTag("script");
                    for (int i = 0; i < mList.size(); i++) {
                        String data = mList.get(i).data();
                        if (data.contains("sources:[")) {
                            StringBuilder builder = new StringBuilder(data);
                            StringBuilder sources = new StringBuilder(builder.substring(builder.indexOf("sources:[")));
                            StringBuilder file = new StringBuilder(sources.substring(sources.indexOf("file")));
                            // Slices from the first "https" after "file" up to "label", cuts at
                            // the first comma and URL-decodes the result. For file:'https…',label
                            // the slice is https…', and the trailing quote is removed below. If a
                            // marker is missing, indexOf gives -1 and substring throws, which the
                            // catch handles.
                            videoUrl = file.substring(file.indexOf("https"), file.indexOf("label"));
                            videoUrl = videoUrl.split(",")[0];
                            videoUrl = URLDecoder.decode(videoUrl, "UTF-8");
                            if (videoUrl.endsWith("'")) {
                                videoUrl = videoUrl.substring(0, videoUrl.length() - 1);
                            }
                            // A result that does not start with "http" is discarded, so the
                            // finally block falls back or shows a toast.
                            if (!videoUrl.startsWith("http")) {
                                videoUrl = "";
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mActivity.mPdialog.dismiss();
                } finally {
                    // finally runs after a parse exception as well. The choice between play,
                    // download, the findUrl fallback and the failure toast is therefore always
                    // made, using whatever videoUrl holds at that point.
                    if (!TextUtils.isEmpty(videoUrl) && !"".equalsIgnoreCase(videoUrl)) {
                        if (type.equalsIgnoreCase("play")) playVideo(videoUrl, thumbnail, title);
                        else {
                            if(!videoUrl.contains(".m3u8") && !videoUrl.contains(".ts")) downloadVideo(videoUrl, thumbnail, title);
                            else Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (posturl.contains("https://vidcloud.icu/")) findUrl(response, thumbnail, title, type);
                    else Toast.makeText(mActivity, "Failed to get movie, Please try again later", Toast.LENGTH_SHORT).show();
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
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("searchQuery", posturl);
                return params;
            }
        };
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(stringRequest);
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stringRequest.cancel();
            }
        });
    }

    /**
     * Restarts the listing from page 1 with the fragment's own url and clears any typed search, so
     * a refresh always leaves search results. Offline, it only stops the spinner and shows the
     * alert.
     */
    @Override
    public void onRefresh() {
        if(Internet.internetConnectivity(mActivity)) {
            mPage=1;
            if(mMovieList!=null){
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }
            // The fragment's own listing, as on the first load; the page goes in the body.
            String mUrl = mBundle.getString("url");
            getLatestMovies(mUrl,"");
            mSearchView.setQuery("",false);
            mSearchView.clearFocus();
        }else {
            Internet.InternetAlert(mActivity);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Pops this fragment off the host's back stack and hides the soft keyboard for the clicked
     * view.
     */
    private void goBack(View view) {
        mActivity.getSupportFragmentManager().popBackStack();
        Internet.hideSoftKeyboard(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    /**
     * Shows the host's floating button only while Config.isDownload is "1". This check runs on
     * every resume, not only on the first load.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(Config.isDownload.equalsIgnoreCase("1")){
            mActivity.mFab.show();
        }else {
            mActivity.mFab.hide();
        }
        mActivity.colorChange(1);
    }


    /** Setting Recycler View */
    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }


    /**
     * RecyclerTouchListener reports the tapped position. Each report installs click listeners on
     * that row's download area, card and thumbnail, and those listeners carry the position from
     * the tap that set them. Download requests a download link and the other two request a
     * playable link, all through getVideoSize at level 1.
     */
    private void setRecyclerListener() {
        if (mRecyclerView != null){
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    if (position >= 0) {
                        Internet.hideSoftKeyboard(view);
                        RelativeLayout cardLayout = view.findViewById(R.id.card_view);
                        ImageView thumbnail = view.findViewById(R.id.thumbnail);
                        RelativeLayout download = view.findViewById(R.id.download);
                        if (download != null) {
                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The position is checked again when the child is clicked,
                                    // because a refresh or search may have shortened the list
                                    // since the tap. Null slots fail the mMovie != null test and
                                    // do nothing.
                                    if(position<mMovieList.size()){
                                        final Movie mMovie = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (mMovie != null) {
                                                mActivity.mPdialog.show();
                                                // Records whether the movie came from a search, for
                                                // the level-1 endpoint choice in getVideoData.
                                                searchClick = mMovie.getDuration();
                                                getVideoSize(mMovie.getDownloadurl(), mMovie.getImages(), mMovie.getTitle(),"download","1");
                                            }
                                        }
                                        else {
                                            Internet.InternetAlert(mActivity);
                                        }
                                    }
                                }
                            });
                        }
                        if (cardLayout != null) {
                            cardLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(position<mMovieList.size()){
                                        final Movie mMovie = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (mMovie != null) {
                                                mActivity.mPdialog.show();
                                                searchClick = mMovie.getDuration();
                                                getVideoSize(mMovie.getDownloadurl(), mMovie.getImages(), mMovie.getTitle(),"play","1");
                                            }
                                        }
                                        else {
                                            Internet.InternetAlert(mActivity);
                                        }

                                    }
                                }
                            });
                        }
                        if (thumbnail != null) {
                            thumbnail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(position<mMovieList.size()){
                                        final Movie mMovie = mMovieList.get(position);
                                        if (Internet.internetConnectivity(mActivity)) {
                                            if (mMovie != null) {
                                                mActivity.mPdialog.show();
                                                searchClick = mMovie.getDuration();
                                                getVideoSize(mMovie.getDownloadurl(), mMovie.getImages(), mMovie.getTitle(),"play","1");
                                            }
                                        }
                                        else {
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


    /** Passing data to Downloads Activity */
    private void downloadVideo(String id, String image, String Title) {
        Intent intent = new Intent(mActivity, Downloads.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("url", id);
        mBundle.putString("videoId", "");
        mBundle.putString("title", Title);
        mBundle.putString("image", image);
        mBundle.putString("mime","mp4");
        mBundle.putString("type", "video");
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /**
     * Hands the link to the host, which shows view 2 with these arguments, after a toast warning
     * that playback may be slow to start.
     */
    private void playVideo(String replace, String thumbnail, String title) {
        Bundle mBundle = new Bundle();
        mBundle.putString("url", replace);
        mBundle.putString("image", thumbnail);
        mBundle.putString("title", title);
        mBundle.putString("type", "video");
        mBundle.putString("videoId", "");
        Toast.makeText(mActivity, "Movie can take some time to play", Toast.LENGTH_SHORT).show();
        mActivity.displayViewOther(2, mBundle);
    }

    /**
     * Assigns the host the same way as the Activity overload, but casts only after the instanceof
     * test.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            mActivity =(MainActivity) context;
        }
    }

    /**
     * Reads quality links from elements of class "dowload". Each element's text is tested for
     * "720", then "360", then "480", so text that mentions both 720 and 360 counts as 720. A later
     * matching element overwrites an earlier one. The link chosen is 720 first, then 480, then
     * 360. For example, if only 480 and 360 are found, the 480 link is used.
     */
    private void findUrl(String response, String thumbnail, String title, String type) {
        String url720 = "",url480 = "", url360 = "";
        try {
            Document mDocument = Jsoup.parse(response);
            // An element with no anchor makes url1 null and attr throw. The catch stops the scan,
            // but the finally block still uses any links found before it.
            ArrayList<Element> mList = mDocument.getElementsByClass("dowload");
            for (int i = 0; i < mList.size(); i++) {
                Element mElement = mList.get(i);
                Element url1 = mElement.select("a").first();
                String text = mElement.text();
                if (text.contains("720")) url720 = url1.attr("href");
                else if(text.contains("360")) url360 = url1.attr("href");
                else if(text.contains("480")) url480 = url1.attr("href");
            }
        }catch (Exception e){
            e.printStackTrace();
            mActivity.mPdialog.dismiss();
        }finally {
            if (!TextUtils.isEmpty(url720) && !"".equalsIgnoreCase(url720)) {
                if (type.equalsIgnoreCase("play")) playVideo(url720, thumbnail, title);
                else {
                    if(!url720.contains(".m3u8") && !url720.contains(".ts")) downloadVideo(url720, thumbnail, title);
                    else Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                }
            }
            else if(TextUtils.isEmpty(url720) && (!TextUtils.isEmpty(url480) && !"".equalsIgnoreCase(url480))){
                if (type.equalsIgnoreCase("play")) playVideo(url480, thumbnail, title);
                else {
                    if(!url480.contains(".m3u8") && !url480.contains(".ts")) downloadVideo(url480, thumbnail, title);
                    else Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                }
            } else if (TextUtils.isEmpty(url720) && TextUtils.isEmpty(url480)
                    && !TextUtils.isEmpty(url360) && !"".equalsIgnoreCase(url360)){
                if (type.equalsIgnoreCase("play")) playVideo(url360, thumbnail, title);
                else {
                    if(!url360.contains(".m3u8") && !url360.contains(".ts")) downloadVideo(url360, thumbnail, title);
                    else Toast.makeText(mActivity, "This movie is not available for download", Toast.LENGTH_SHORT).show();
                }
            }
            else Toast.makeText(mActivity, "Failed to get movie, Please try again later", Toast.LENGTH_SHORT).show();
        }
        mActivity.mPdialog.dismiss();
    }

    /**
     * On a non-empty submit, the trimmed query is inserted after "query=" in Config.SearchMovies.
     * The page is reset to 1 and the result loads through the listing path tagged "search", which
     * clears the list and stops scroll paging. Returning false leaves SearchView's own submit
     * handling in place.
     */
    private void movieSearchListener() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(!TextUtils.isEmpty(query)){
                    String url = Config.SearchMovies;
                    String birthUrl = url.replace("query=","query="+query.trim());
                    mPage = 1;
                    mActivity.mPdialog.show();
                    getLatestMovies(birthUrl,"search");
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
     * Scrolling up hides the host's bottom progress bar. When the last adapter position is on
     * screen and isLoading allows it, the flag is cleared at once, the progress bar is shown and
     * the next page of the fragment's url is requested.
     */
    private void onScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx,int dy) {
                if (dy<0){ // scrolling up
                    mActivity.mProgress.setVisibility(View.GONE);
                }
                int totalItems = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // With an empty list, findLastVisibleItemPosition returns -1, which equals 0 - 1,
                // so requiring more than one item stops an empty list from starting a load. With
                // eleven items and position 10 visible, the load fires.
                if(totalItems>1 && (totalItems-1)==lastVisibleItem) {
                    if(isLoading) {
                        isLoading = false;
                        mActivity.mProgress.setVisibility(View.VISIBLE);
                        String url1 = mBundle.getString("url");
                        getLatestMovies(url1,"");
                    }
                }
            }
        });
    }

}
