/*
 * Shows a paged list of videos read from the URL passed in the fragment's arguments, and lets each
 * row be played or downloaded. getMovies fetches one page, collects its video ids and hands them
 * to getDetail, which fetches the details of those ids in one request and appends Movie entries to
 * mMovieList, with a null slot after every four items of a page. The scroll listener asks for the
 * next page with mPagesToken when the last row shows, and isLoading stops it from starting a
 * second request at the same time. A tap on a row either stores the whole list as the playing list
 * and passes the video to the host activity, or uses YouTubeExtractor to list quality options and
 * starts Downloads with the one picked. The host must be MainActivity, and onAttach must run
 * before onCreateView because every step goes through mActivity.
 */
package com.daldelor.mjtube.Fragments.movies;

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

@SuppressWarnings("ALL")
public class FragMoviesView extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The adapter is given this same list, so entries added or cleared here show up after
     * notifyDataSetChanged. Null entries mark extra adapter slots, which is why positions in it
     * are not movie indexes.
     */
    private List<Movie> mMovieList = new ArrayList<>();
    public TrendAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private TextView mTitle;
    private ImageView mBack;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MainActivity mActivity;
    private YouTubeExtractor mNYouTubeUriExtractor;
    private Bundle mBundle;
    /**
     * isLoaded is set in onCreate and isVisible in onCreateView, and isVisible is cleared in
     * onDestroy. onResume restyles the host only when both are true.
     */
    private boolean isLoaded=false, isVisible=false;
    private ShimmerFrameLayout mShimmerViewContainer;
    private DbHelper mDbHelper;
    /**
     * True while another page may be requested. It is cleared when a page comes back empty or
     * without a next-page token, and while a scroll-triggered fetch is in flight.
     */
    private boolean isLoading=true;
    /**
     * Counts page responses received, so 0 means the first page is being loaded and the shimmer
     * placeholder is shown.
     */
    private int mPage=0;
    /**
     * Next-page token from the last response, appended directly to the base URL. It is empty for
     * the first page.
     */
    private String mPagesToken="";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks that onCreate has run, for the check in onResume.
        isLoaded=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mActivity is already set here because onAttach runs before onCreateView.
        mActivity.showStatusBar();
        View mRootView = inflater.inflate(R.layout.fragment_movies_view, container, false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible=true;
        mDbHelper = DbHelper.getHelper(mActivity);
        mTitle = (TextView) mRootView.findViewById(R.id.title);
        mBack = (ImageView) mRootView.findViewById(R.id.toolback);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mShimmerViewContainer = (ShimmerFrameLayout) mRootView.findViewById(R.id.shimmer_view_container);
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.albums);
        mAdapter = new TrendAdapter(mActivity, mMovieList, "movies");
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mBack.setOnClickListener(this);
        mBundle = this.getArguments();
        initRecyclerView();
        setRecyclerListener();
        onScrollListener();
        // Without arguments there is no title and no URL, so nothing is fetched.
        if (mBundle != null) {
            String mTitles = mBundle.getString("title");
            // A single leading digit is dropped and then every dot is removed, so "3Movies." is
            // shown as "Movies".
            if (Character.isDigit(mTitles.charAt(0))) {
                mTitles = mTitles.substring(1);
            }
            mTitle.setText(mTitles.replace(".",""));
            if (Internet.internetConnectivity(mActivity)) {
                mPage=0;
                // Config.isDownload must be "1" for any fetch. The same check guards refresh and
                // paging.
                if (Config.isDownload.equalsIgnoreCase("1")) {
                    // The list is a field, so when the view is rebuilt for the same fragment
                    // instance the earlier items are still there and no new request is made.
                    if (mMovieList != null && mMovieList.size() == 0) {
                        mPagesToken="";
                        mActivity.mPdialog.show();
                        getMovies();
                    }
                }
            } else {
                Internet.InternetAlert(mActivity);
            }
        }
        return mRootView;
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setRecyclerListener() {
        if (mRecyclerView != null) {
            // A row tap does not play anything by itself. It installs click listeners, bound to
            // the tapped position, on the row's card, thumbnail and download views, and those
            // listeners do the work. The position counts null slots, and playVideo and
            // downloadVideo check it against the list size.
            mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mRecyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    if (position >= 0) {
                        RelativeLayout cardView = (RelativeLayout) view.findViewById(R.id.card_view);
                        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        RelativeLayout download = (RelativeLayout) view.findViewById(R.id.download);

                        if (download != null) {
                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadVideo(position);
                                }
                            });
                        }
                        if (cardView != null) {
                            cardView.setOnClickListener(new View.OnClickListener() {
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
     * Replaces the stored playing list with every non-null entry, in list order, and then asks the
     * host to play the chosen one. The list is written even when there is no connection.
     */
    private void playVideo(final int position) {
        if(position >= 0 && position < mMovieList.size()) {
            final Movie mData = mMovieList.get(position);
            mDbHelper.deletePlayingList();
            for (Movie entry : mMovieList) {
                if(entry!=null) {
                    mDbHelper.insertPlayingList(entry.getTitle(), entry.getImages(), entry.getDuration(), entry.getId(), entry.getDownloadurl());
                }
            }
            if (Internet.internetConnectivity(mActivity)) {
                if (mData != null) {
                    if(isLoading) {
                        // The index passed is the item's place among real movies. For example,
                        // with items at 0 to 3, a null at 4 and the next item at 5, position 5 has
                        // one null before it and becomes 4, its index in the playing list. The
                        // page token and base URL are passed only while more pages may be loaded.
                        mActivity.getVideoPlaySize(mData.getId(), mData.getImages(), mData.getTitle(), mPagesToken, mBundle.getString("url"), position - Collections.frequency(mMovieList.subList(0, position), null));
                    }
                    else {
                        mActivity.getVideoPlaySize(mData.getId(), mData.getImages(), mData.getTitle(), "", "", position - Collections.frequency(mMovieList.subList(0, position), null));
                    }
                }
            } else {
                Internet.InternetAlert(mActivity);
            }
        }
    }

    /**
     * Starts quality extraction with the "download" action. The list of formats and the dialog
     * come later, from getVideoSizeN.
     */
    private void downloadVideo(int position) {
        if(position >= 0 && position < mMovieList.size()) {
            final Movie mData = mMovieList.get(position);
            if (Internet.internetConnectivity(mActivity)) {
                if (mData != null) {
                    getVideoSizeN(mData.getId(), "download", mData.getImages(), mData.getTitle());
                }
            } else {
                if(mActivity!=null) {
                    Internet.InternetAlert(mActivity);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The floating button follows the same isDownload flag that gates fetching.
        if(Config.isDownload.equalsIgnoreCase("1")){
            mActivity.mFab.show();
        }else {
            mActivity.mFab.hide();
        }
        // The host's styling and its movies layout are updated only when the fragment was created
        // and its view is still live.
        if(isLoaded && isVisible) {
            mActivity.colorChange(1);
            mActivity.mMoviesLay.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag so that a later onResume on a stale instance does not restyle the host.
        isVisible=false;
    }

    /**
     * Builds one button per entry of mDialogData, labelled with the entry's "title" and carrying
     * its "url" and "mime" as view tags. "play" opens the in-app player through
     * displayViewOther(2, ...). Any other action starts the Downloads activity with the same
     * details plus the mime type.
     */
    public void alertVideoDialog(final ArrayList<HashMap<String, String>> mDialogData, final String action, final String image, final String title, final String videoId) {
        final Dialog downloadDialog = new Dialog(mActivity);
        downloadDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setContentView(R.layout.download_dialog);
        downloadDialog.setCancelable(true);

        TextView titletext = (TextView) downloadDialog.findViewById(R.id.video);
        TextView title1 = (TextView) downloadDialog.findViewById(R.id.title);
        TextView download = (TextView) downloadDialog.findViewById(R.id.download);

        titletext.setVisibility(View.GONE);
        title1.setVisibility(View.VISIBLE);
        title1.setText("Select Download Quality");
        download.setVisibility(View.GONE);

        LinearLayout dialog_lay = (LinearLayout) downloadDialog.findViewById(R.id.dialog_lay);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 10);
        // The array is sized to the entries so each listener can look up its own button by index.
        final Button buttons[] = new Button[mDialogData.size()];

        for (int i = 0; i < mDialogData.size(); i++) {
            buttons[i] = new Button(mActivity);
            buttons[i].setText(mDialogData.get(i).get("title"));
            // Button ids are simply 0 to n-1, the entry's index.
            buttons[i].setId(i);
            buttons[i].setTextSize(14.0f);

            buttons[i].setBackground(ContextCompat.getDrawable(mActivity, R.drawable.rounded_buton));

            buttons[i].setTextColor(Color.WHITE);
            buttons[i].setWidth(250);
            buttons[i].setHeight(40);
            buttons[i].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            buttons[i].setPadding(5, 5, 5, 5);
            buttons[i].setLayoutParams(layoutParams);
            // The URL and mime are stored on the button and read back when it is clicked.
            buttons[i].setTag(R.id.url, mDialogData.get(i).get("url"));
            buttons[i].setTag(R.id.mime, mDialogData.get(i).get("mime"));
            // A final copy of i is needed for the anonymous listener to capture it.
            final int index = i;
            buttons[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before acting, so it is gone whichever branch runs.
                    downloadDialog.dismiss();
                    if (action.equalsIgnoreCase("play")) {
                        String url = buttons[index].getTag(R.id.url).toString();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("image", image);
                        bundle.putString("title", title);
                        bundle.putString("type", mDialogData.get(index).get("title"));
                        bundle.putString("videoId", videoId);
                        // The token and list URL are passed only while more pages can be loaded.
                        // Otherwise the player gets no paging data.
                        if(isLoading) {
                            bundle.putString("token", mPagesToken);
                            bundle.putString("youtubeUrl", mBundle.getString("url"));
                        }
                        mActivity.displayViewOther(2, bundle);

                    } else {
                        if(mDialogData!=null) {
                            String url = buttons[index].getTag(R.id.url).toString();
                            String mime = buttons[index].getTag(R.id.mime).toString();
                            // The download details go to the Downloads activity as intent extras.
                            // This fragment does not track the download after that.
                            Intent intent = new Intent(mActivity, Downloads.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putString("videoId", videoId);
                            bundle.putString("title", title);
                            bundle.putString("image", image);
                            bundle.putString("mime", mime);
                            bundle.putString("type", mDialogData.get(index).get("title"));
                            intent.putExtras(bundle);
                            startActivity(intent);

                        }else {
                            Toast.makeText(mActivity, "Not available for download", Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            });

            dialog_lay.addView(buttons[i]);
        }

        downloadDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads assign the host. A host that is not a MainActivity makes the
        // cast throw.
        if (context instanceof Activity){
            mActivity=(MainActivity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    /**
     * Shows the host's progress dialog and runs YouTubeExtractor on the video's link. The formats
     * it returns are filtered into labelled entries and shown with alertVideoDialog. Cancelling
     * the progress dialog cancels the extraction.
     */
    @SuppressLint("StaticFieldLeak")
    public void getVideoSizeN(final String id, final String action,final String image,final String title) {
        // The link is Config.PLAYVIDEO followed by the video id.
        final String youtubeLink = Config.PLAYVIDEO+id;
        mActivity.mPdialog.setMessage("Please wait...");
        // The listener reads the field when it is cancelled, so it cancels whichever extractor was
        // stored last.
        mActivity.mPdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNYouTubeUriExtractor.cancel(true);
            }
        });
        mActivity.mPdialog.show();
        final ArrayList<HashMap<String, String>> mDialogData = new ArrayList<>();

        // The extractor is stored in the field before extract is called, so a cancel from the
        // dialog can reach it.
        mNYouTubeUriExtractor = new YouTubeExtractor(mActivity) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                // A null result means extraction failed. The dialog is closed and the user is
                // told, and no options are shown.
                if (ytFiles == null) {
                    mActivity.mPdialog.dismiss();
                    Toast.makeText(mActivity, "There are some problem. Please try after some.",Toast.LENGTH_SHORT).show();
                    return;
                }

                // The SparseArray is keyed by itag, so it is walked with keyAt in ascending key
                // order. That order becomes the button order in the dialog.
                for (int i = 0, itag; i < ytFiles.size(); i++) {
                    HashMap<String, String> mMap = new HashMap<>();
                    itag = ytFiles.keyAt(i);
                    YtFile ytFile = ytFiles.get(itag);
                    // A height of -1 marks an audio-only format. Only itags 140, 141, 249, 250 and
                    // 251 are kept, labelled by bitrate, for example "Audio 128 kbps".
                    if (ytFile.getFormat().getHeight() == -1) {
                        if (ytFile.getFormat().getItag() == 140 || ytFile.getFormat().getItag() == 141 || ytFile.getFormat().getItag() == 249 || ytFile.getFormat().getItag() == 250 || ytFile.getFormat().getItag() == 251) {
                            mMap.put("title", "Audio " + ytFile.getFormat().getAudioBitrate() + " kbps");
                            mMap.put("url", ytFile.getUrl());
                            mMap.put("mime", ytFile.getFormat().getExt());
                            mDialogData.add(mMap);
                        }
                    } else if(ytFile.getFormat().getItag() == 17 || ytFile.getFormat().getItag() == 18 || ytFile.getFormat().getItag() == 22 || ytFile.getFormat().getItag() == 36 || ytFile.getFormat().getItag() == 84) {
                        mMap.put("title", ytFile.getFormat().getHeight() + "p");
                        mMap.put("url", ytFile.getUrl());
                        mMap.put("mime", ytFile.getFormat().getExt());
                        mDialogData.add(mMap);
                    }else if(ytFile.getFormat().getItag() == 91 || ytFile.getFormat().getItag() == 92 || ytFile.getFormat().getItag() == 93 || ytFile.getFormat().getItag() == 94 || ytFile.getFormat().getItag() == 95) {
                        mMap.put("title", ytFile.getFormat().getHeight() + "p");
                        mMap.put("url", ytFile.getUrl());
                        mMap.put("mime", ytFile.getFormat().getExt());
                        mDialogData.add(mMap);
                    }
                }

                 // The progress dialog is closed before the result check so it never stays open.
                 mActivity.mPdialog.dismiss();
                if (mDialogData.size() == 0) {
                    if (action.equalsIgnoreCase("play")) {
                        Toast.makeText(mActivity, "This video can't be play", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(mActivity, "This video can't be download", Toast.LENGTH_SHORT).show();
                    }
                } else if(isAdded()){
                    alertVideoDialog(mDialogData, action, image, title, id);
                }
            }
        };
        mNYouTubeUriExtractor.extract(youtubeLink, true, true);
    }

    /**
     * Only the toolbar back icon is handled, and only while the fragment is attached.
     */
    @Override
    public void onClick(View v) {
        if (isAdded()) {
            switch (v.getId()) {
                case R.id.toolback:
                    goBack();
                    break;
            }
        }
    }

    private void goBack() {
        mActivity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Turns a duration such as "PT1H2M3S" into "01:02:03" and "PT4M5S" into "04:05". Hours appear
     * only when greater than zero, and each part is padded to two digits.
     */
    public static String convertYouTubeDuration(String duration) {
        String parsedDate = "";
        Calendar cal1 = new GregorianCalendar();
        // A part that is zero may be left out ("PT5M", "PT1H", "PT1H5S"); it is put back so that
        // a pattern reads the rest. What no pattern reads, such as a live item's "P0D", comes
        // out as 00:00.
        duration = duration.replaceAll("(?<=[HM])$", "0S").replaceAll("(?<=H)(?=\\d+S$)", "0M");
        // Clearing the calendar sets every field to zero, so the parts no pattern fills stay 0.
        cal1.clear();
        try {
            // The minutes-and-seconds pattern is tried first. "PT1H2M3S" fails it at the "H",
            // which leads to the hours pattern.
            SimpleDateFormat parser = new SimpleDateFormat("'PT'mm'M'ss'S'");
            java.util.Date date = parser.parse(duration);
            cal1.setTime(date);
        } catch (ParseException e) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");
                java.util.Date date = parser.parse(duration);
                cal1.setTime(date);
            } catch (ParseException e1) {
                try {
                    // Only seconds, as in "PT45S", which fails both earlier patterns at the "S".
                    SimpleDateFormat parser = new SimpleDateFormat("'PT'ss'S'");
                    java.util.Date date = parser.parse(duration);
                    cal1.setTime(date);
                } catch (ParseException e2) {
                }
            }

        }
        // The parser and the calendar both use the default time zone, so the fields read back as
        // the parsed digits.
        cal1.setTimeZone(TimeZone.getDefault());

        // For "PT1H2M3S" the hour is 1, a single digit, so it becomes "01:".
        if (cal1.get(GregorianCalendar.HOUR_OF_DAY) > 0){
            if(String.valueOf(cal1.get(GregorianCalendar.HOUR_OF_DAY)).length() == 1){
                parsedDate =  parsedDate +"0"+cal1.get(GregorianCalendar.HOUR_OF_DAY) + ":";
            }else {
                parsedDate =  parsedDate +""+cal1.get(GregorianCalendar.HOUR_OF_DAY) + ":";
            }
        }

        // Minutes are always shown. A 5 becomes "05:" and a 12 stays "12:".
        if(String.valueOf(cal1.get(GregorianCalendar.MINUTE)).length() == 1){
            parsedDate =  parsedDate +"0"+cal1.get(GregorianCalendar.MINUTE) + ":" ;
        }else {
            parsedDate =   parsedDate +""+cal1.get(GregorianCalendar.MINUTE) + ":" ;
        }

        if(String.valueOf(cal1.get(GregorianCalendar.SECOND)).length() == 1){
            parsedDate =    parsedDate +"0"+cal1.get(GregorianCalendar.SECOND) ;
        }else {
            parsedDate =  parsedDate +""+ cal1.get(GregorianCalendar.SECOND) ;
        }

        return parsedDate;
    }

    /**
     * Requests the page at mPagesToken and, on success, passes its video ids to getDetail, which
     * fills the list. The first page shows the shimmer placeholder. Later pages rely on the
     * progress bar shown by the scroll listener.
     */
    private void getMovies() {
        if(mPage==0){
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            mShimmerViewContainer.startShimmer();
        }
        else {
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        if (mBundle != null) {
            String url = mBundle.getString("url");
            Locale.getDefault().getCountry();
            // The token is appended directly, so the stored URL has to end where a page token
            // belongs. For the first page the token is empty and the URL is used as is.
            url=url+mPagesToken;
            StringRequest strReq = new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ArrayList<String> mcategory = new ArrayList<>();
                    // mPage counts responses before parsing, so a response that fails to parse
                    // still moves off the first-page state.
                    mPage++;
                    mcategory.clear();
                    mAdapter.notifyDataSetChanged();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray array = jsonObject.getJSONArray("items");
                        // An empty page or a missing nextPageToken stops further paging. In the
                        // second case the old token stays in mPagesToken, but it is no longer
                        // passed on, because playVideo and the dialog check isLoading.
                        if(array.length()<=0){
                            isLoading=false;
                        }
                        else {
                            isLoading=true;
                        }
                        if(jsonObject.has("nextPageToken")){
                            mPagesToken = jsonObject.getString("nextPageToken");
                        }
                        else {
                            isLoading=false;
                        }
                        // Ids are collected only from items whose snippet.resourceId has a
                        // videoId. Other items are skipped.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            JSONObject snippet = object.getJSONObject("snippet");
                            JSONObject resourceId = snippet.getJSONObject("resourceId");
                            if(resourceId.has("videoId")) {
                                String Id = resourceId.getString("videoId");
                                mcategory.add(Id);
                            }
                        }
                        // Details for all ids of this page are fetched in one request
                        getDetail(mcategory.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        mSwipeRefreshLayout.setRefreshing(false);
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
                    VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                    error.printStackTrace();
                    mActivity.mProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                        mActivity.mPdialog.dismiss();
                    }
                    mShimmerViewContainer.stopShimmer();
                    mShimmerViewContainer.setVisibility(View.GONE);
                }
            });
            // Caching is off so that a refresh or a new page always goes to the network. Retry
            // settings come from the host.
            strReq.setShouldCache(false);
            strReq.setRetryPolicy(mActivity.mPolicy);
            AppController.getInstance().addToRequestQueue(strReq, "string_req");
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the list is kept and the refresh spinner is stopped at once.
        if (Internet.internetConnectivity(mActivity)) {
            mPage=0;
            // Clearing the list and the token starts paging again from the first page. isLoading
            // is set again by the response.
            if (mMovieList != null && !mMovieList.isEmpty()) {
                mMovieList.clear();
                mAdapter.notifyDataSetChanged();
            }
            mPagesToken="";
            if (Config.isDownload.equalsIgnoreCase("1")) {
                getMovies();
            }
        } else {
            Internet.InternetAlert(mActivity);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Receives the id list as an ArrayList string such as "[a, b]". It strips the brackets,
     * encodes "a, b" as "a%2C%20b" and puts it in place of "id=%@" in Config.searchDetail. Each
     * returned item becomes a Movie appended to mMovieList.
     */
    private void getDetail(final String ids) {
        String detail=ids.replace("[","");
        detail=detail.replace("]","");
        String searchDetail=Config.searchDetail;
        String id="id="+Uri.encode(detail);
        searchDetail=searchDetail.replace("id=%@", id);

        final StringRequest strReq = new StringRequest(Request.Method.GET,
                searchDetail, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray array = jsonObject.getJSONArray("items");
                    for (int i = 0; i< array.length(); i++){
                        JSONObject object = array.getJSONObject(i);
                        String Id = object.getString("id");
                        JSONObject contentDetails = object.getJSONObject("contentDetails");
                        String duration = convertYouTubeDuration(contentDetails.getString("duration"));
                        JSONObject snippet = object.getJSONObject("snippet");
                        String publishedAt = snippet.getString("publishedAt");
                        String title = snippet.getString("title");
                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                        String thumbnail;
                        // The largest thumbnail present is used, tried in the order standard,
                        // high, medium, default.
                        if(thumbnails.has("standard")){
                            thumbnail=thumbnails.getJSONObject("standard").getString("url");
                        }
                        else if(thumbnails.has("high")){
                            thumbnail=thumbnails.getJSONObject("high").getString("url");
                        }
                        else if(thumbnails.has("medium")){
                            thumbnail=thumbnails.getJSONObject("medium").getString("url");
                        }
                        else {
                            thumbnail=thumbnails.getJSONObject("default").getString("url");
                        }
                        String channelTitle = snippet.getString("channelTitle");
                        JSONObject statistics = object.getJSONObject("statistics");
                        // Counts that the response leaves out are shown as "0".
                        String viewCount="0";
                        String likeCount="0";
                        if(statistics.has("viewCount")){
                            viewCount=statistics.getString("viewCount");
                        }
                        if(statistics.has("likeCount")){
                            likeCount=statistics.getString("likeCount");
                        }
                        Movie mData = new Movie(Id, title, channelTitle, viewCount, likeCount, duration, thumbnail, publishedAt, Id, Id, "0");
                        // A null entry every fourth item marks an extra slot for the adapter
                        if (i > 0 && i % 4 == 0) {
                            mMovieList.add(null);
                        }
                        // The i counter restarts on each page, so nulls are placed per page. A
                        // page of 10 items adds nulls before items 4 and 8, 12 entries in all.
                        mMovieList.add(mData);
                    }
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                // These steps run on both the success and the parse-failure path, so the loading
                // indicators stop either way.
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
                VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                error.printStackTrace();
                mActivity.mProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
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
     * Handles paging and the bottom progress bar as the list scrolls.
     */
    private void onScrollListener(){
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up hides the bottom progress bar.
                if(dy <0)
                {
                    mActivity.mProgress.setVisibility(View.GONE);
                }
                int visibleItemCount = mLayoutManager.getItemCount();
                int lastInScreen = mLayoutManager.findLastVisibleItemPosition();
                // Despite its name, visibleItemCount holds the total item count, so this fires
                // when the last row comes into view. isLoading is cleared before the request so
                // further scroll events cannot start a second fetch. A getMovies response or a
                // network error sets it back to true.
                if ((visibleItemCount > 1) && ((visibleItemCount - 1) == lastInScreen) && isLoading) {
                    isLoading = false;
                    if (Config.isDownload.equalsIgnoreCase("1")) {
                        mActivity.mProgress.setVisibility(View.VISIBLE);
                        getMovies();
                    }
                }
            }
        });
    }

}
