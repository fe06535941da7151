/*
 * Shows three horizontal lists of music album categories (Punjabi, Hindi and English), each filled
 * by its own GET request to Config.homeurl whose JSON array rows become AlbumCategory items.
 * onCreateView builds the lists, adapters and RecyclerViews in that order and then starts all
 * three requests; swipe-to-refresh starts them again. The response handlers clear and refill the
 * same list objects the adapters hold, then hide that section's progress bar, stop the refresh
 * spinner and dismiss the host activity's progress dialog. Tapping an item hands its url, title
 * and music type to MainActivity.displayViewOther(0, bundle).
 */
package com.daldelor.mjtube.Fragments.music;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Adapter.BollywoodMusicAdapt;
import com.daldelor.mjtube.Adapter.HollywoodMusicAdapt;
import com.daldelor.mjtube.Adapter.PunjabiMusicAdapt;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;
import com.daldelor.mjtube.Utils.AppController;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Internet;
import com.daldelor.mjtube.Utils.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be attached to a MainActivity, because both onAttach overloads cast the host to it and the
 * fragment uses its mPdialog, mPolicy, mFab and navigation methods.
 */
public class FragMusic extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private MainActivity mActivity;
    /**
     * Created in onCreateView and passed to the adapters; the handlers clear and refill them in
     * place instead of reassigning, so each adapter keeps reading the list that is being updated.
     */
    private List<AlbumCategory> mPunjabiList, mBollywoodList, mHollywoodList;
    private PunjabiMusicAdapt mPunjabiAdapter;
    private BollywoodMusicAdapt mBollywoodAdapter;
    private HollywoodMusicAdapt mHollywoodAdapter;
    private ProgressBar mPunjabiProgress, mBollywoodProgress, mHollywoodProgress;
    private RecyclerView mPunjabirView, mHindiView, mHollywodView;
    private TextView mPunjabiLabel, mHindiLabel;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView mBack;

    /**
     * isVisible is set true in onCreateView and false in onDestroy; isLoaded is set true in
     * onCreate.
     */
    private boolean isVisible = false, isLoaded = false;

    /**
     * Requests punjabiSongs.php and expects a JSON array of objects with name, url and image keys;
     * the result feeds mPunjabiList, shown in mPunjabirView.
     */
    private void getPunjabiCategories() {
        String url = Config.homeurl + "punjabiSongs.php";
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Clearing before parsing makes a refresh replace the section instead of appending
                // to it; notifying at once keeps the RecyclerView from binding positions that no
                // longer exist.
                if (mPunjabiList != null) {
                    mPunjabiList.clear();
                    mPunjabiAdapter.notifyDataSetChanged();
                }
                try {
                    JSONArray jsonarray = new JSONArray(response);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        // getString throws JSONException when a key is missing, which jumps to the
                        // catch and keeps only the rows added before the bad one.
                        String name = jsonobject.getString("name");
                        String url = jsonobject.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                        String imageurl = jsonobject.getString("image");
                        AlbumCategory category = new AlbumCategory(name, url, imageurl);
                        mPunjabiList.add(category);
                    }

                    // A well-formed but empty array leaves the list empty, so the user gets a
                    // toast instead of a blank row.
                    if (mPunjabiList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no data available for this category.", Toast.LENGTH_SHORT).show();
                    }
                    // The progress bar is hidden here, and also after a parse exception or a
                    // network error.
                    mPunjabiProgress.setVisibility(View.GONE);
                    mPunjabiAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mPunjabiProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                // Runs after both the success path and the parse-failure path, so the
                // activity-wide dialog closes whether or not parsing worked; the isShowing check
                // skips a dialog that is already closed.
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Called on a network failure or an error status; the list is not cleared here, so
                // the section keeps the items from the last successful load.
                mPunjabiProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                e.printStackTrace();
            }
        });
        // With caching off, every call, including a refresh, goes to the network instead of
        // returning a stored response.
        strReq.setShouldCache(false);
        // The retry policy comes from the activity, so all three sections share the same timeout
        // and retry settings.
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Works like getPunjabiCategories, against bollywoodSongs.php, filling mBollywoodList, which
     * is shown in mHindiView.
     */
    private void getBollywoodCategories() {
        String url = Config.homeurl + "bollywoodSongs.php";
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mBollywoodList != null) {
                    mBollywoodList.clear();
                    mBollywoodAdapter.notifyDataSetChanged();
                }
                try {
                    JSONArray jsonarray = new JSONArray(response);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        String name = jsonobject.getString("name");
                        String url = jsonobject.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                        String imageurl = jsonobject.getString("image");
                        AlbumCategory category = new AlbumCategory(name, url, imageurl);
                        mBollywoodList.add(category);
                    }

                    if (mBollywoodList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no data available for this category.", Toast.LENGTH_SHORT).show();
                    }
                    mBollywoodProgress.setVisibility(View.GONE);
                    mBollywoodAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mBollywoodProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                mBollywoodProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                e.printStackTrace();
            }
        });
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Works like getPunjabiCategories, against hollywoodSongs.php, filling mHollywoodList, which
     * is shown in mHollywodView.
     */
    private void getHollywoodCategories() {
        String url = Config.homeurl + "hollywoodSongs.php";
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mHollywoodList != null) {
                    mHollywoodList.clear();
                    mHollywoodAdapter.notifyDataSetChanged();
                }
                try {
                    JSONArray jsonarray = new JSONArray(response);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        String name = jsonobject.getString("name");
                        String url = jsonobject.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                        String imageurl = jsonobject.getString("image");
                        AlbumCategory category = new AlbumCategory(name, url, imageurl);
                        mHollywoodList.add(category);

                    }

                    if (mHollywoodList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no data available for this category.", Toast.LENGTH_SHORT).show();
                    }
                    mHollywoodProgress.setVisibility(View.GONE);
                    mHollywoodAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mHollywoodProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                mHollywoodProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing())
                    mActivity.mPdialog.dismiss();
                e.printStackTrace();
            }
        });
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Each RecyclerView gets its own LayoutManager, because RecyclerView throws if a LayoutManager
     * is already attached to another view. The adapters must already exist, so onCreateView calls
     * this only after creating them.
     */
    private void initRecyclerView() {

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager mLayoutManager3 = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mPunjabirView.setLayoutManager(mLayoutManager);
        mHindiView.setLayoutManager(mLayoutManager2);
        mHollywodView.setLayoutManager(mLayoutManager3);

        mPunjabirView.setItemAnimator(new DefaultItemAnimator());
        mHindiView.setItemAnimator(new DefaultItemAnimator());
        mHollywodView.setItemAnimator(new DefaultItemAnimator());

        mPunjabirView.setAdapter(mPunjabiAdapter);
        mHindiView.setAdapter(mBollywoodAdapter);
        mHollywodView.setAdapter(mHollywoodAdapter);
    }

    /**
     * Registers one tap handler per row. Each handler reads the list behind its own view, so a
     * position always indexes the list its adapter displays.
     */
    private void onTochlistener() {
        mPunjabirView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mPunjabirView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Negative positions are ignored; any other position is looked up directly, e.g.
                // position 2 opens the third item in mPunjabiList.
                if (position >= 0) {
                    AlbumCategory category = mPunjabiList.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", category.getUrl());
                    bundle.putString("title", category.getTitle());
                    // musicType names the section that was tapped: "Punjabi" here, "Hindi" for
                    // mHindiView and "English" for mHollywodView.
                    bundle.putString("musicType", "Punjabi");
                    mActivity.displayViewOther(0, bundle);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        mHindiView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mHindiView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position >= 0) {
                    AlbumCategory category = mBollywoodList.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", category.getUrl());
                    bundle.putString("title", category.getTitle());
                    bundle.putString("musicType", "Hindi");
                    mActivity.displayViewOther(0, bundle);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        mHollywodView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mHollywodView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position >= 0) {
                    AlbumCategory category = mHollywoodList.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", category.getUrl());
                    bundle.putString("title", category.getTitle());
                    bundle.putString("musicType", "English");
                    mActivity.displayViewOther(0, bundle);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Both onAttach overloads assign mActivity, so either path leaves it set before onCreate and
     * onCreateView read it. The cast throws ClassCastException for any other host.
     */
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

    /**
     * Order matters here: the lists must exist before the adapters, the adapters before
     * initRecyclerView, and the progress bars and swipe layout before any request, because the
     * response handlers touch them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity.showStatusBar();
        View view = inflater.inflate(R.layout.fragment_frag_music, container, false);
        // Locks the activity to portrait while this screen is shown.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isVisible = true;
        mBack = (ImageView) view.findViewById(R.id.toolback);
        mBack.setVisibility(View.GONE);
        mPunjabiLabel = (TextView) view.findViewById(R.id.punjabi_label);
        mHindiLabel = (TextView) view.findViewById(R.id.hindi_label);

        mPunjabirView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mHindiView = (RecyclerView) view.findViewById(R.id.hindi_view);
        mHollywodView = (RecyclerView) view.findViewById(R.id.english_view);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The fragment is its own refresh listener, so a swipe calls onRefresh below.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mHollywoodList = new ArrayList<>();
        mPunjabiList = new ArrayList<>();
        mBollywoodList = new ArrayList<>();

        mPunjabiProgress = (ProgressBar) view.findViewById(R.id.punjabiprogres);
        mBollywoodProgress = (ProgressBar) view.findViewById(R.id.bollywoodprogres);
        mHollywoodProgress = (ProgressBar) view.findViewById(R.id.hollywoodprogres);

        mPunjabiAdapter = new PunjabiMusicAdapt(mActivity, mPunjabiList);
        mBollywoodAdapter = new BollywoodMusicAdapt(mActivity, mBollywoodList);
        mHollywoodAdapter = new HollywoodMusicAdapt(mActivity, mHollywoodList);

        initRecyclerView();
        onTochlistener();

        // Progress bars are made visible only for this first load; a refresh relies on the swipe
        // spinner instead. With no connection, an alert is shown, no request is sent and the lists
        // stay empty.
        if (Internet.internetConnectivity(mActivity)) {
            mHollywoodProgress.setVisibility(View.VISIBLE);
            getHollywoodCategories();
            mPunjabiProgress.setVisibility(View.VISIBLE);
            getPunjabiCategories();
            mBollywoodProgress.setVisibility(View.VISIBLE);
            getBollywoodCategories();
        } else Internet.InternetAlert(mActivity);
        return view;
    }

    /**
     * Clears the flag that onCreateView set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    /**
     * Each of the three requests calls setRefreshing(false) when it finishes, so the spinner stops
     * at the first reply rather than the last. For example, if the Hollywood reply comes first,
     * the spinner disappears while the other two sections are still loading.
     */
    @Override
    public void onRefresh() {
        if (Internet.internetConnectivity(mActivity)) {
            getHollywoodCategories();
            getPunjabiCategories();
            getBollywoodCategories();
        } else {
            Internet.InternetAlert(mActivity);
            // No request is sent here, so no handler will stop the spinner; it is stopped
            // directly.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs on every return to this screen: the floating button is shown only when
     * Config.isDownload equals "1" (case is ignored), and the activity's colour scheme is set with
     * colorChange(0).
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Config.isDownload.equalsIgnoreCase("1")) {
            mActivity.mFab.show();
        } else mActivity.mFab.hide();
        mActivity.colorChange(0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context is cast, and it still has to be a MainActivity or the cast
        // throws; any other context leaves mActivity unchanged.
        if (context instanceof Activity){
            mActivity = (MainActivity) context;
        }
    }
}
