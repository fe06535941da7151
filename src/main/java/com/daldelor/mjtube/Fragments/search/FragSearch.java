/*
 * Shows a pageable list of videos: either the trending list for the device's region, or results
 * for a typed query, a pasted link or a tapped suggestion. A tapped row goes to MainActivity to
 * play or download. Search takes two requests: SearchMusicData fetches one page of matches and
 * collects their video ids, then getDetail fetches details for those ids and appends Movie rows.
 * getTrending gets details in one request. mMovieList, mPagesToken, mUrl, mSearchType, mPage and
 * isLoading are shared by every request and listener; a new query or refresh clears the list and
 * token before its first request, and the scroll listener asks for each following page.
 */
package com.daldelor.mjtube.Fragments.search;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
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
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own listener for suggestion taps, submits in the upper search box, that box's
 * focus and text edits, and pull-to-refresh; onCreateView registers it for each.
 */
public class FragSearch extends Fragment implements ListView.OnItemClickListener, SearchView.OnQueryTextListener, View.OnFocusChangeListener, TextWatcher, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Suggestion strings wrapped by mSearchlistAdapter; created in onCreateView and emptied and
     * refilled by each suggestion response.
     */
    private ArrayList<String> mSearchData;
    /**
     * The same list object is handed to mAdapter, so rows appended here appear after
     * notifyDataSetChanged. Pages are appended in order, with a null row inside each page, and the
     * list is cleared by a new query or a refresh.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    /**
     * Set in both onAttach overloads; the cast means the fragment only works hosted by
     * MainActivity, whose dialog, progress bar, bars and playback methods it uses throughout.
     */
    private MainActivity mActivity;
    /**
     * Set in onCreate; together with isVisible it gates adding the scroll and touch listeners in
     * onCreateView.
     */
    private boolean isLoaded = false;
    /**
     * Set when the view is built and cleared in onDestroy.
     */
    private boolean isVisible = false;
    private EditText mSearchEditText;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SearchView mSearch;
    private ListView mSearchlist;
    private AppBarLayout mAppBarLayout;
    private RecyclerView mRecyclerView;
    private EditText mSearchAdddressEditText;
    private LinearLayout nativeAdContainer;
    private ArrayAdapter mSearchlistAdapter;
    private SearchView mSearchAddress;
    /**
     * Gate for scroll paging; starts open so the first scroll to the end may request the next
     * page.
     */
    private boolean isLoading = true;
    /**
     * Token for the next page, copied from the last response; an empty string asks for the first
     * page.
     */
    private String mPagesToken = "";
    /**
     * Count of page responses read since the last refresh; only onRefresh resets it. While it is 0
     * a request shows the shimmer placeholder instead of relying on the bottom progress bar.
     */
    private int mPage = 0;
    /**
     * Current query text or pasted link; when empty, callApi loads the trending list instead of a
     * search.
     */
    private String mUrl = "";
    /**
     * Either "trending" or "search"; read by the scroll listener to pick the endpoint for the next
     * page.
     */
    private String mSearchType = "trending";
    private boolean mIsloaded = false;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private LinearLayoutManager mLayoutManager;
    public TrendAdapter mAdapter;
    /**
     * Root view, inflated in onCreateView and returned from it; onPause empties it when the
     * fragment is being removed.
     */
    private View v;
    private ShimmerFrameLayout mShimmerViewContainer;
    private DbHelper mDbHelper;
    /**
     * URL of the most recent page request, passed on to playback together with mPagesToken.
     */
    private String mYoutubeUrl = "";


    /**
     * Requests one page of matches for mUrl, using mPagesToken to pick the page, and passes the
     * video ids found to getDetail, which builds and appends the rows. Each call reads a single
     * page; the scroll listener calls again for more.
     */
    private void SearchMusicData() {


        // The first page shows the shimmer placeholder; later pages rely on the bottom progress
        // bar the scroll listener makes visible.
        if (mPage == 0) {
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }

        String countryCode = Locale.getDefault().getCountry();
        // Config.search holds two "%@" placeholders. The query is URI encoded, so "lo fi" becomes
        // "q=lo%20fi", while the token is inserted as it stands.
        mYoutubeUrl = Config.search.replace("q=%@", "q=" + Uri.encode(mUrl)).replace("Token=%@", "Token=" + mPagesToken);
        Request strReq = new StringRequest(Request.Method.GET, mYoutubeUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ArrayList<String> ids = new ArrayList();

                // Counted before parsing, so even an unreadable response makes the next request
                // skip the shimmer.
                mPage++;


                ids.clear();

                mAdapter.notifyDataSetChanged();

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONArray items = jsonObj.getJSONArray("items");

                    // isLoading is the gate for scroll-triggered paging. An empty page or a
                    // missing nextPageToken sets it to false and ends paging for this query. A
                    // successful page response or a network error sets it back to true.
                    if (items.length() <= 0) {
                        isLoading = false;
                    } else {
                        isLoading = true;
                    }

                    // The token is only replaced when present; its absence closes the paging gate,
                    // so the old token is never reused by the scroll listener.
                    if (jsonObj.has("nextPageToken")) {
                        mPagesToken = jsonObj.getString("nextPageToken");
                    } else {
                        isLoading = false;
                    }
                    for (int i = 0; i < items.length(); i++) {

                        JSONObject c = items.getJSONObject(i);
                        JSONObject id = c.getJSONObject("id");

                        // Results whose id object has no videoId are skipped, so a page can give
                        // fewer ids than it has items.
                        if (id.has("videoId")) {
                            String videoId = id.getString("videoId");
                            ids.add(videoId);
                        }

                    }

                    // Called even when no id was found. The list's toString form, such as "[a1,
                    // b2]", is the format getDetail unpacks.
                    getDetail(ids.toString());

                } catch (final Exception e) {

                    // A parse failure ends the refresh spinner, dialog and progress bar here, and
                    // no getDetail request is sent.
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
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
                VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                error.printStackTrace();
                mActivity.mProgress.setVisibility(View.GONE);
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }

                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);


            }
        });


        // Caching is off so every page is fetched fresh; the retry policy is the activity's shared
        // one and the request goes onto the app-wide queue under the tag "string_req".
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);

        AppController.getInstance().addToRequestQueue(strReq, "string_req");


    }

    /**
     * Fetches completion suggestions for the text and shows them in mSearchlist. The response is a
     * JSON array whose element at index 1 is the list of strings, for example ["lo", ["lo fi",
     * "love"]] gives two rows.
     */
    private void SearchSuggestion(String search) {


        String mYtUrl = Config.searchSuggestion + Uri.encode(search);

        Request strReq = new StringRequest(Request.Method.GET, mYtUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Old suggestions are dropped before parsing, so a response that fails to parse
                // leaves the list empty. Each edit sends its own request, and whichever response
                // is delivered last fills the list.
                if (mSearchData != null) {
                    mSearchData.clear();
                    mSearchlistAdapter.notifyDataSetChanged();
                }
                try {
                    JSONArray jsonobj1 = new JSONArray(response);

                    JSONArray jsonarry = jsonobj1.getJSONArray(1);

                    for (int j = 0; j < jsonarry.length(); j++) {
                        String objList = jsonarry.getString(j);
                        // mSearchData is the list the adapter wraps, so adding here and notifying
                        // below updates the shown rows.
                        mSearchData.add(objList);
                    }
                    mSearchlistAdapter.notifyDataSetChanged();
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                error.printStackTrace();

            }
        });

        strReq.setShouldCache(false);
        // Shares the activity's retry policy and the same queue tag as the page requests.
        strReq.setRetryPolicy(mActivity.mPolicy);

        AppController.getInstance().addToRequestQueue(strReq, "string_req");


    }

    /**
     * Called once from onCreateView to fill the view. A list that already has rows only collapses
     * the app bar; an empty list loads the first page, as a search when mUrl is set and as
     * trending otherwise. Nothing is requested offline or when Config.isDownload is not "1".
     */
    private void callApi() {
        initCollapsingToolbar();
        // The text watcher is registered before callApi runs, so this setText fires
        // afterTextChanged, which may show the suggestion list; the next two lines put the results
        // back in view.
        mSearchEditText.setText(mUrl);
        mSearchlist.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        if (mMovieList != null && mMovieList.size() > 0) {
            mAppBarLayout.setExpanded(false);
        } else {
            if (Internet.internetConnectivity(mActivity)) {
                if (Config.isDownload.equalsIgnoreCase("1")) {

                    if (mMovieList != null && mMovieList.size() == 0) {
                        mPagesToken = "";
                        // The dialog is dismissed by whichever response or error handler ends the
                        // request chain.
                        mActivity.mPdialog.show();
                        if (!mUrl.equalsIgnoreCase("")) {
                            SearchMusicData();
                        } else {
                            getTrending();
                        }
                    }
                }
            } else {
                Internet.InternetAlert(mActivity);
            }
        }
    }

    //Converts a ytDuration string to a readable 'hh:MM:ss' format.
    public static String convertYouTubeDuration(String ytDuration) {
        String duration = "";
        // Cleared so that fields the pattern does not set stay zero; every pattern below then
        // reads only hours, minutes and seconds.
        Calendar c = new GregorianCalendar();
        // A part that is zero may be left out ("PT5M", "PT1H", "PT1H5S"); it is put back so that
        // a pattern reads the rest. What no pattern reads, such as a live item's "P0D", comes
        // out as 00:00.
        ytDuration = ytDuration.replaceAll("(?<=[HM])$", "0S").replaceAll("(?<=H)(?=\\d+S$)", "0M");
        c.clear();
        SimpleDateFormat df = new SimpleDateFormat();
        try {
            // Patterns are tried from the commonest form down. "PT4M13S" matches this one.
            // "PT1H2M3S" fails here on the "H" after "1" and matches the next. "PT45S" fails both
            // and matches the seconds-only pattern.
            df = new SimpleDateFormat("'PT'mm'M'ss'S'");
            c.setTime(df.parse(ytDuration));
        } catch (ParseException e) {
            try {
                df = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");
                c.setTime(df.parse(ytDuration));
            } catch (ParseException e2) {
                try {
                    df = new SimpleDateFormat("'PT'ss'S'");
                    c.setTime(df.parse(ytDuration));
                } catch (ParseException e3) {
                    //unknown format
                }
            }
        }
        // The parser and this calendar both use the default zone, so the fields below read back
        // the parsed hour, minute and second.
        c.setTimeZone(TimeZone.getDefault());
        // Hours get a field only when above zero, so under an hour gives mm:ss. A one-digit value
        // is padded with a "0": "PT1H2M3S" gives "01:02:03", "PT4M13S" gives "04:13".
        if (c.get(Calendar.HOUR_OF_DAY) > 0) {
            duration = String.valueOf(c.get(Calendar.HOUR_OF_DAY)).length() == 1 ? "0" + c.get(Calendar.HOUR_OF_DAY) : c.get(Calendar.HOUR_OF_DAY) + "";
            duration += ":";
        }
        duration += String.valueOf(c.get(Calendar.MINUTE)).length() == 1 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE) + "";
        duration += ":";
        duration += String.valueOf(c.get(Calendar.SECOND)).length() == 1 ? "0" + c.get(Calendar.SECOND) : c.get(Calendar.SECOND) + "";
        return duration;
    }

    /**
     * The position counts the null rows, as it comes straight from the adapter; a null row or an
     * out-of-range position does nothing. The activity is asked in "download" mode for the video's
     * id, image and title.
     */
    private void downloadVideo(int position) {
        if (position >= 0 && position < mMovieList.size()) {
            Movie movies = mMovieList.get(position);
            if (Internet.internetConnectivity(mActivity)) {
                if (movies != null) {
                    mActivity.getVideoSizeN(movies.getId(), "download", movies.getImages(), movies.getTitle());
                }
            } else {
                Internet.InternetAlert(mActivity);

            }
        }
    }

    /**
     * Fetches details for the comma list of ids from SearchMusicData and appends one Movie per
     * returned item. The id string is unpacked for the URL: "[a1, b2]" loses its brackets, each
     * comma becomes "&id=" and spaces are removed, giving "id=a1&id=b2". It leaves isLoading,
     * mPage and the token to SearchMusicData.
     */
    private void getDetail(final String id) {

        String mYtUrl = Config.searchDetail.replace("id=%@", "id=" + id.replace("[", "").replace("]", "").replaceAll(",", "&id=").replaceAll(" ", ""));
        Request strReq = new StringRequest(Request.Method.GET, mYtUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONArray items = jsonObj.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject c = items.getJSONObject(i);

                        String videoId = c.getString("id");

                        JSONObject contentDetails = c.getJSONObject("contentDetails");
                        String duration = contentDetails.getString("duration");
                        // Turns the ISO 8601 form such as "PT4M13S" into "04:13" for display.
                        duration = convertYouTubeDuration(duration);

                        JSONObject snippet = c.getJSONObject("snippet");

                        String publishedAt = snippet.getString("publishedAt");
                        String title = snippet.getString("title");
                        // Stays empty when the snippet lacks the field, which makes the row a
                        // non-live one.
                        String liveBroadcastContent = "";

                        if (snippet.has("liveBroadcastContent")) {
                            liveBroadcastContent = snippet.getString("liveBroadcastContent");
                        }

                        JSONObject thumbnail = snippet.getJSONObject("thumbnails");
                        // Picks the first size present in the order standard, high, medium,
                        // default. A missing field anywhere in an item throws, which skips the
                        // rest of the page while rows already added stay in the list.
                        String imageurl;
                        if (thumbnail.has("standard")) {
                            JSONObject standard = thumbnail.getJSONObject("standard");
                            imageurl = standard.getString("url");
                        } else if (thumbnail.has("high")) {
                            JSONObject standard = thumbnail.getJSONObject("high");
                            imageurl = standard.getString("url");
                        } else if (thumbnail.has("medium")) {
                            JSONObject standard = thumbnail.getJSONObject("medium");
                            imageurl = standard.getString("url");
                        } else {
                            JSONObject standard = thumbnail.getJSONObject("default");
                            imageurl = standard.getString("url");
                        }


                        String channelName = snippet.getString("channelTitle");

                        JSONObject statistics = c.getJSONObject("statistics");
                        // Counts default to "0" when the statistics object leaves them out.
                        String viewCount = "0";
                        if (statistics.has("viewCount")) {
                            viewCount = statistics.getString("viewCount");
                        }
                        String likeCount = "0";
                        if (statistics.has("likeCount")) {
                            likeCount = statistics.getString("likeCount");
                        }


                        Movie movies;

                        // The last Movie argument flags live items with "1"; all others get "0".
                        if (liveBroadcastContent.equalsIgnoreCase("live")) {
                            movies = new Movie(videoId, title, channelName, viewCount, likeCount, duration, imageurl, publishedAt, videoId, videoId, "1");
                        } else {
                            movies = new Movie(videoId, title, channelName, viewCount, likeCount, duration, imageurl, publishedAt, videoId, videoId, "0");
                        }

                        // A null row goes before every fourth item of this page. For 10 items, i =
                        // 4 and i = 8 add nulls, so the list grows by 12 rows: four movies, null,
                        // four movies, null, two movies. The count restarts with each page.
                        if (i > 0 && i % 4 == 0) {
                            mMovieList.add(null);
                        }
                        mMovieList.add(movies);
                    }

                    mAdapter.notifyDataSetChanged();


                    mSwipeRefreshLayout.setRefreshing(false);


                } catch (Exception e) {

                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }


                // Runs after both success and a parse failure, so the shimmer, progress bar and
                // dialog are always ended once the response arrives.
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
                mActivity.mProgress.setVisibility(View.GONE);

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                error.printStackTrace();
                mActivity.mProgress.setVisibility(View.GONE);
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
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
     * Fetches one page of the region's trending list, using mPagesToken for the page. Its items
     * already carry details, so rows are built directly without a getDetail step.
     */
    private void getTrending() {

        if (mPage == 0) {
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        } else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }

        // The region comes from the network's country code, and falls back to the locale's country
        // when that is empty.
        String countryCode = "";
        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();

        if (!countryCodeValue.equalsIgnoreCase("")) {
            countryCode = countryCodeValue;
        } else {
            countryCode = Locale.getDefault().getCountry();
        }
        // Config.trending holds "%@" placeholders for the page token and region code, filled here
        // as they stand.
        mYoutubeUrl = Config.trending.replace("pageToken=%@", "pageToken=" + mPagesToken).replace("regionCode=%@", "regionCode=" + countryCode);

        Request strReq = new StringRequest(Request.Method.GET, mYoutubeUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Counted before parsing, as in SearchMusicData, so the next page request shows no
                // shimmer.
                mPage++;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONArray items = jsonObj.getJSONArray("items");
                    // Same paging rules as in SearchMusicData: an empty page or a missing
                    // nextPageToken closes the gate.
                    if (items.length() <= 0) {
                        isLoading = false;
                    } else {
                        isLoading = true;
                    }

                    if (jsonObj.has("nextPageToken")) {
                        mPagesToken = jsonObj.getString("nextPageToken");
                    } else {
                        isLoading = false;
                    }
                    for (int i = 0; i < items.length(); i++) {

                        JSONObject c = items.getJSONObject(i);
                        String videoId = c.getString("id");

                        JSONObject contentDetails = c.getJSONObject("contentDetails");
                        String duration = contentDetails.getString("duration");
                        duration = convertYouTubeDuration(duration);

                        JSONObject snippet = c.getJSONObject("snippet");

                        String publishedAt = snippet.getString("publishedAt");
                        String title = snippet.getString("title");

                        JSONObject thumbnail = snippet.getJSONObject("thumbnails");
                        String imageurl;
                        if (thumbnail.has("standard")) {
                            JSONObject standard = thumbnail.getJSONObject("standard");
                            imageurl = standard.getString("url");
                        } else if (thumbnail.has("high")) {
                            JSONObject standard = thumbnail.getJSONObject("high");
                            imageurl = standard.getString("url");
                        } else if (thumbnail.has("medium")) {
                            JSONObject standard = thumbnail.getJSONObject("medium");
                            imageurl = standard.getString("url");
                        } else {
                            JSONObject standard = thumbnail.getJSONObject("default");
                            imageurl = standard.getString("url");
                        }


                        String channelName = snippet.getString("channelTitle");

                        JSONObject statistics = c.getJSONObject("statistics");

                        JSONObject contentDetx = c.getJSONObject("contentDetails");
                        Boolean licensedContent = contentDetx.getBoolean("licensedContent");

                        String viewCount = "0";
                        if (statistics.has("viewCount")) {
                            viewCount = statistics.getString("viewCount");
                        }
                        String likeCount = "0";
                        if (statistics.has("likeCount")) {
                            likeCount = statistics.getString("likeCount");
                        }


                        // Trending rows are always flagged "0", as the live status is not read
                        // here.
                        Movie movies = new Movie(videoId, title, channelName, viewCount, likeCount, duration, imageurl, publishedAt, videoId, videoId, "0");


                        // Same spacing of null rows as in getDetail: one before items 4, 8, 12 and
                        // so on of this page.
                        if (i > 0 && i % 4 == 0) {
                            mMovieList.add(null);
                        }
                        mMovieList.add(movies);
                    }

                    mAdapter.notifyDataSetChanged();

                    mSwipeRefreshLayout.setRefreshing(false);


                } catch (Exception e) {

                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }

                // Runs after both success and a parse failure, ending the dialog, progress bar and
                // shimmer.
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
                // The page was not read, so scrolling to the end asks for it again.
                isLoading = true;
                mSwipeRefreshLayout.setRefreshing(false);
                VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                error.printStackTrace();

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                mSwipeRefreshLayout.setRefreshing(false);
                mActivity.mProgress.setVisibility(View.GONE);

                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);

            }
        });

        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);

        AppController.getInstance().addToRequestQueue(strReq, "string_req");


    }

    /**
     * Expands the app bar and adds the listener that switches the collapsed search bar and status
     * bar; called from callApi.
     */
    private void initCollapsingToolbar() {


        mAppBarLayout.setExpanded(true);

        // show the search bar when the toolbar is collapsed, hide it when expanded
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {


            // isShow records whether the collapsed state was last applied; scrollRange is read
            // once, on the first offset change.
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // The offset runs from 0 when expanded to minus the scroll range when collapsed,
                // so with a range of 300 an offset of -300 gives 0 and counts as fully collapsed.
                if (scrollRange + verticalOffset == 0) {
                    mSearch.setVisibility(View.VISIBLE);
                    mActivity.showStatusBar();
                    // The keyboard is hidden only if the upper box is not focused and the link box
                    // is empty, so typing in either is not interrupted.
                    if (!mSearchEditText.hasFocus() && mSearchAdddressEditText.getText().toString().length() == 0) {
                        Internet.hideSoftKeyboard(v);
                    }
                    isShow = true;
                } else if (isShow) {
                    mCollapsingToolbar.setTitle(" ");
                    mSearch.setVisibility(View.GONE);
                    mActivity.hideStatusBar();
                    isShow = false;
                }
            }
        });
    }

    /**
     * Needs mLayoutManager and mAdapter created first; the scroll listener later reads positions
     * from the same layout manager.
     */
    private void initRecyclerView() {

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

    }

    private void keyboardListener() {

        // Tied to the view's lifecycle, so the listener goes when the view is destroyed.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(), getViewLifecycleOwner(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // hide the tab and ad bars while the keyboard is open
                        if (isOpen) {
                            mActivity.mTabLay.setVisibility(View.GONE);
                            mActivity.mAdLay.setVisibility(View.GONE);
                        } else {
                            mActivity.mTabLay.setVisibility(View.VISIBLE);
                            mActivity.mAdLay.setVisibility(View.VISIBLE);

                        }
                    }
                });
    }

    /**
     * Rebuilds the stored playing list from every non-null row before playback starts. The
     * position passed on leaves the null rows out, so it indexes that playing list.
     */
    private void playVideo(int position) {
        if (position >= 0 && position < mMovieList.size()) {
            Movie movies = mMovieList.get(position);
            // The stored playing list is replaced before the null check below, so even a tap that
            // plays nothing rewrites it.
            mDbHelper.deletePlayingList();

            for (Movie song : mMovieList) {
                if (song != null) {
                    mDbHelper.insertPlayingList(song.getTitle(), song.getImages(), song.getDuration(),
                            song.getId(), song.getDownloadurl());
                }
            }


            if (Internet.internetConnectivity(mActivity)) {
                if (movies != null) {
                    // Subtracting the nulls above the row maps the adapter position to the playing
                    // list. With rows m0 to m3, null, m4, m5, tapping position 6 (m5) counts one
                    // null and passes 5, which is m5 in the stored list.
                    mActivity.getVideoPlaySize(movies.getId(), movies.getImages(), movies.getTitle(), mPagesToken, mYoutubeUrl, position - Collections.frequency(mMovieList.subList(0, position), null));
                }
            } else {
                Internet.InternetAlert(mActivity);

            }
        }
    }

    /**
     * A tap does not play or download by itself. It attaches click listeners to the tapped row's
     * card, thumbnail and download views, each holding that row's position for playVideo or
     * downloadVideo.
     */
    private void setRecyclerListener() {

        if (mActivity != null && mRecyclerView != null) {
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {

                    // Negative positions are ignored.
                    if (position >= 0) {

                        RelativeLayout card_view = (RelativeLayout) view.findViewById(R.id.card_view);
                        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);


                        RelativeLayout download = (RelativeLayout) view.findViewById(R.id.download);

                        // Each view is looked up by id and wired only when the row's layout has
                        // it.
                        if (download != null) {
                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadVideo(position);
                                }
                            });
                        }


                        if (card_view != null) {
                            card_view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playVideo(position);
                                }
                            });
                        }

                        if (thumbnail != null) {
                            thumbnail.setOnClickListener(new View.OnClickListener() {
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
     * Asks the input method service to show the keyboard for the given view; a missing service is
     * skipped.
     */
    private void showInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Every edit requests suggestions, empty text included. Non-empty text shows the suggestion
     * list in place of the results; empty text shows the results again. Offline, each edit raises
     * the connectivity alert instead.
     */
    @Override
    public void afterTextChanged(Editable s) {

        if (Internet.internetConnectivity(mActivity)) {
            String search = mSearchEditText.getText().toString();
            SearchSuggestion(search);
            if (search.length() > 0) {
                mSearchlist.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);

            } else {
                mSearchlist.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            Internet.InternetAlert(mActivity);
        }

    }

    /**
     * Required by TextWatcher; all the work happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Starts a fresh search for the upper box's text: the list is emptied, mSearchType becomes
     * "search", the dialog is shown and the first page is requested. The token is cleared even
     * when no request follows. Returning true tells SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        mPagesToken = "";
        if (Internet.internetConnectivity(mActivity)) {
            if (Config.isDownload.equalsIgnoreCase("1")) {
                mSearchlist.setVisibility(View.GONE);
                mUrl = mSearchEditText.getText().toString();
                if (mMovieList != null) {
                    mMovieList.clear();
                    mAdapter.notifyDataSetChanged();
                }


                mRecyclerView.setVisibility(View.VISIBLE);
                mSearchType = "search";
                mActivity.mPdialog.show();

                SearchMusicData();
                // Clearing focus on both boxes and hiding the keyboard returns the screen to the
                // results.
                mSearch.clearFocus();
                mSearchAddress.clearFocus();
                Internet.hideSoftKeyboard(getView());
            }
        } else {
            Internet.InternetAlert(mActivity);
        }

        return true;
    }

    /**
     * Returns false and does nothing here; suggestions are driven by the TextWatcher instead.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Drops any query and resets paging, then reloads the first trending page. The cleared token
     * and mPage of 0 make getTrending request page one with the shimmer.
     */
    @Override
    public void onRefresh() {

        mPage = 0;
        if (mMovieList != null && !mMovieList.isEmpty()) {
            mMovieList.clear();
            // notify adapter about data changes
            mAdapter.notifyDataSetChanged();
        }
        mPagesToken = "";
        mUrl = "";
        mSearchType = "trending";
        if (Internet.internetConnectivity(mActivity)) {
            if (Config.isDownload.equalsIgnoreCase("1")) {
                getTrending();
            }
        } else {
            Internet.InternetAlert(mActivity);
            // Offline no request is sent, so the spinner must be stopped here.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Both onAttach overloads store the host as mActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks creation done for the listener gate in onCreateView.
        isLoaded = true;

    }

    /**
     * Builds the view, finds the widgets and sets up both adapters. The recycler, then the scroll
     * and touch listeners, then the widget listeners are set before callApi loads data, so the
     * first responses find everything wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity.hideStatusBar();
        if (!mIsloaded) {
            v = inflater.inflate(R.layout.fragment_frag_search, container, false);
            mIsloaded = false;
            // Locks the host activity to portrait.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isVisible = true;
            mDbHelper = DbHelper.getHelper(mActivity);

            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            mActivity.setSupportActionBar(toolbar);
            mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
            mCollapsingToolbar = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);

            mShimmerViewContainer = (ShimmerFrameLayout) v.findViewById(R.id.shimmer_view_container);

            mCollapsingToolbar.setTitle(" ");

            mLayoutManager = new LinearLayoutManager(mActivity);

            mSearchlist = (ListView) v.findViewById(R.id.searchlist);
            mSearchData = new ArrayList<>();
            // Each suggestion row uses the searchadapter layout and shows its string in the
            // seachdata text view.
            mSearchlistAdapter = new ArrayAdapter(mActivity, R.layout.searchadapter, R.id.seachdata, mSearchData);
            mSearchlist.setAdapter(mSearchlistAdapter);

            mSearch = (SearchView) v.findViewById(R.id.search);
            mSearchAddress = (SearchView) v.findViewById(R.id.search_address);

            // The SearchView's inner text field, found by the appcompat id; the same id is looked
            // up again inside mSearchAddress below.
            mSearchEditText = (EditText) mSearch.findViewById(R.id.search_src_text);
            ImageView magImage = (ImageView) mSearch.findViewById(R.id.search_mag_icon);
            magImage.setImageResource(R.mipmap.search_hint);

            ImageView closeImage = (ImageView) mSearch.findViewById(R.id.search_close_btn);
            closeImage.setImageResource(R.mipmap.clear_button);

            mSearchEditText.setTextIsSelectable(true);

            mSearchEditText.setTextColor(ContextCompat.getColor(mActivity, R.color.black));
            mSearchEditText.setHintTextColor(ContextCompat.getColor(mActivity, R.color.album_title));


            mSearchAdddressEditText = (EditText) mSearchAddress.findViewById(R.id.search_src_text);
            ImageView addressmagImage = (ImageView) mSearchAddress.findViewById(R.id.search_mag_icon);
            addressmagImage.setImageResource(R.mipmap.search_hint);

            ImageView addressclosetImage = (ImageView) mSearchAddress.findViewById(R.id.search_close_btn);
            addressclosetImage.setImageResource(R.mipmap.clear_button);


            mSearchAdddressEditText.setTextColor(ContextCompat.getColor(mActivity, R.color.black));
            mSearchAdddressEditText.setHintTextColor(ContextCompat.getColor(mActivity, R.color.album_title));


            mAppBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
            mRecyclerView = (RecyclerView) v.findViewById(R.id.albums);
            // The adapter is given mMovieList itself, so later changes to that list show after a
            // notify.
            mAdapter = new TrendAdapter(mActivity, mMovieList, "trending");


            initRecyclerView();
            addressQueryListener();

            // Both flags are true at this point, because isLoaded is set in onCreate and isVisible
            // just above.
            if (isLoaded && isVisible) {
                onScrollListener();
                setRecyclerListener();
            }

            mSearch.clearFocus();

            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSearchEditText.setOnFocusChangeListener(this);
            // Registered before callApi, whose setText therefore triggers afterTextChanged.
            mSearchEditText.addTextChangedListener(this);
            mSearch.setOnQueryTextListener(this);
            mSearchlist.setOnItemClickListener(this);

            callApi();
            keyboardListener();


            return v;
        }
        return v;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
        // Clears the query so no search text is kept after the fragment is destroyed.
        mUrl = "";
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only the upper box's text field is handled: gaining focus shows the suggestion list and
        // keyboard, losing it shows the results.
        if (view.getId() == R.id.search_src_text) {
            if (hasFocus) {
                showInputMethod(view.findFocus());
                mSearchlist.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard up in addition to showSoftInput above.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                mSearchlist.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tapping a suggestion runs it as a new search, the same way a submit does. The setText below
     * fires afterTextChanged, which shows the suggestion list again; the clearFocus calls that
     * follow let onFocusChange hide it when the box held focus.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (Internet.internetConnectivity(mActivity)) {
            if (Config.isDownload.equalsIgnoreCase("1")) {
                mPagesToken = "";
                if (adapterView.getId() == R.id.searchlist) {
                    mUrl = mSearchlist.getItemAtPosition(position).toString();
                    mSearchlist.setVisibility(View.GONE);
                    if (mMovieList != null) {
                        mMovieList.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    mRecyclerView.setVisibility(View.VISIBLE);
                    mSearchType = "search";
                    mSearchEditText.setText(mUrl);
                    mActivity.mPdialog.show();

                    SearchMusicData();
                    mSearch.clearFocus();
                    mSearchAddress.clearFocus();
                    Internet.hideSoftKeyboard(getView());
                }
            }
        } else {
            Internet.InternetAlert(mActivity);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only while the fragment is being removed is the root view emptied of its children.
        if (this.isRemoving()) {
            if (v != null) {
                ((ViewGroup) v).removeAllViews();
            }
        }
        if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
            mActivity.mPdialog.dismiss();
        }
        // Clearing the boxes fires afterTextChanged with empty text for the upper one; mUrl keeps
        // the last query, so paging is unaffected.
        mSearchEditText.setText("");
        mSearchAdddressEditText.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.colorChange(3);
        // The floating button is shown only when Config.isDownload is "1".
        if (Config.isDownload.equalsIgnoreCase("1")) {
            mActivity.mFab.show();
        } else {
            mActivity.mFab.hide();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Sets mActivity only when the context is an activity.
        if (context instanceof Activity) {
            mActivity = (MainActivity) context;
        }
    }

    /**
     * Wires the second search box, which takes either a video link or a plain query. Text
     * containing "youtube.com/" or "youtu.be/" goes to the activity's getYoutubeVideo and leaves
     * the list as it is; anything else starts a fresh search like a submit in the upper box.
     * Returning false leaves SearchView free to run its default submit action as well.
     */
    private void addressQueryListener() {
        mSearchAddress.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (Internet.internetConnectivity(mActivity)) {
                    if (Config.isDownload.equalsIgnoreCase("1")) {
                        mUrl = mSearchAdddressEditText.getText().toString();
                        // The link is stored in mUrl too, as the whole text of the box.
                        if (mUrl.contains("youtube.com/") || mUrl.contains("youtu.be/")) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mActivity.getYoutubeVideo(mUrl);
                            mSearch.clearFocus();
                            mSearchAddress.clearFocus();
                            Internet.hideSoftKeyboard(getView());
                        } else {
                            mSearchlist.setVisibility(View.GONE);
                            mUrl = mSearchAdddressEditText.getText().toString();
                            if (mMovieList != null) {
                                mMovieList.clear();
                                mAdapter.notifyDataSetChanged();
                            }


                            mRecyclerView.setVisibility(View.VISIBLE);
                            mSearchType = "search";
                            mActivity.mPdialog.show();

                            SearchMusicData();
                            mSearch.clearFocus();
                            mSearchAddress.clearFocus();
                            Internet.hideSoftKeyboard(getView());
                        }
                    }
                } else {
                    Internet.InternetAlert(mActivity);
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
     * Loads the next page when the last row comes into view, using whichever endpoint mSearchType
     * names.
     */
    private void onScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up hides the bottom progress bar.
                if (dy < 0) {
                    mActivity.mProgress.setVisibility(View.GONE);
                }

                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                // With 20 rows and row 19 last visible, and the gate open, the next page is
                // requested. More than one row is needed, so an empty or single-row list never
                // pages.
                if (totalItemCount > 1 && totalItemCount - 1 == lastVisibleItem && isLoading) {

                    // The gate is closed before sending, so further scroll events cannot send the
                    // same page twice. It stays closed until a page response or error opens it,
                    // including when no request is sent below.
                    isLoading = false;

                    if (Internet.internetConnectivity(mActivity)) {
                        if (Config.isDownload.equalsIgnoreCase("1")) {
                            // mSearchType decides which endpoint supplies the next page. It is set
                            // to "search" on every submit or suggestion tap and back to "trending"
                            // by a refresh.
                            if (mSearchType.equalsIgnoreCase("search")) {
                                mActivity.mProgress.setVisibility(View.VISIBLE);
                                SearchMusicData();
                            } else {
                                mActivity.mProgress.setVisibility(View.VISIBLE);
                                getTrending();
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
