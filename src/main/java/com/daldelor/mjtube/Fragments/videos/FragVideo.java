/*
 * Shows three horizontal rows of video album categories, each filled from its own server endpoint,
 * with pull-to-refresh and tap-to-open. onCreateView creates the three lists and their adapters,
 * binds them to the rows and attaches click handlers. When online it also fires the three
 * requests, and each response clears and refills its own list, then notifies its adapter. A tap
 * reads the item at that position from the matching list and hands its url, title and a language
 * tag to the host activity. The host must be MainActivity, whose progress dialog, retry policy and
 * floating button are used here, and the three requests share one swipe spinner.
 */
package com.daldelor.mjtube.Fragments.videos;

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

public class FragVideo extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Each list is passed to its adapter when the view is created and is then changed in place by
     * the response handlers, never replaced; the click handlers index into the same list by row
     * position.
     */
    private List<AlbumCategory> mHollywoodList, mPunjabiList, mBollywoodList;
    private HollywoodMusicAdapt mHollywoodAdapter;
    private PunjabiMusicAdapt mPunjabiAdapter;
    private boolean isLoaded = false, isVisible = false;
    /**
     * Host activity, set by both onAttach overloads; the cast throws ClassCastException if the
     * fragment is attached to any other activity type.
     */
    private MainActivity mActivity;
    private TextView mTitle;
    private ImageView mBack;
    private RecyclerView mPunjabirView, mHindiView, mHollywodView;
    private BollywoodMusicAdapt mBollywoodAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mPunjabiLabel, mHindiLabel;
    private ProgressBar mPunjabiProgress, mBollywoodProgress, mHollywoodProgress;

    /**
     * androidx Fragment's onAttach(Context) calls this older overload through super, so the field
     * is set here first and again in the Context overload below, to the same object.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, so coming back to this screen shows the status bar again
        // and locks portrait even if an earlier screen changed them.
        mActivity.showStatusBar();
        View view = inflater.inflate(R.layout.fragment_frag_video, container, false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mPunjabiProgress = view.findViewById(R.id.punjabiprogres);
        mBollywoodProgress = view.findViewById(R.id.bollywoodprogres);
        mHollywoodProgress = view.findViewById(R.id.hollywoodprogres);

        isVisible = true;

        mTitle = view.findViewById(R.id.title);
        mBack =
                view.findViewById(R.id.toolback);
        mBack.setVisibility(View.GONE);
        mTitle.setText(getString(R.string.videos));
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mPunjabiLabel = view.findViewById(R.id.punjabi_label);
        mHindiLabel = view.findViewById(R.id.hindi_label);
        mPunjabirView = view.findViewById(R.id.recycler_view);
        mHindiView = view.findViewById(R.id.hindi_view);
        mHollywodView = view.findViewById(R.id.english_view);
        // Lists and adapters must exist before initRecyclerView, which attaches the adapters, and
        // before the requests, whose callbacks fill these lists; they are rebuilt each time the
        // view is created.
        mHollywoodList = new ArrayList<>();
        mPunjabiList = new ArrayList<>();
        mBollywoodList = new ArrayList<>();
        mPunjabiAdapter = new PunjabiMusicAdapt(mActivity, mPunjabiList);
        mBollywoodAdapter = new BollywoodMusicAdapt(mActivity, mBollywoodList);
        mHollywoodAdapter = new HollywoodMusicAdapt(mActivity, mHollywoodList);

        initRecyclerView();
        onTochlistener();

        // Offline, no request is sent, no progress bar appears and all three rows stay empty
        // behind the alert. Online, each progress bar is shown just before its request is queued
        // and is hidden only by that request's own callback.
        if (Internet.internetConnectivity(mActivity)) {
            mHollywoodProgress.setVisibility(View.VISIBLE);
            getHollywoodCategories();
            mPunjabiProgress.setVisibility(View.VISIBLE);
            getPunjabiCategories();
            mBollywoodProgress.setVisibility(View.VISIBLE);
            getBollywoodCategories();

        } else {
            Internet.InternetAlert(mActivity);
        }

        return view;
    }

    /**
     * Fetches the Bollywood categories and fills the row shown in mHindiView.
     */
    private void getBollywoodCategories() {

        // Creating volley request results for the bollywood category
        String url = Config.homeurl + "bollywoodVideos.php";
        // Volley delivers both callbacks on the main thread, so they can touch views and the list
        // directly; StringRequest built without a method argument sends a GET.
        Request<String> request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Old items are cleared and the adapter told before parsing, so a refresh whose
                // body then fails to parse leaves this row empty rather than showing the previous
                // items.
                if (mBollywoodList != null) {
                    mBollywoodList.clear();
                    mBollywoodAdapter.notifyDataSetChanged();
                }

                try {
                    // The body must be a top-level JSON array whose items each have "name", "url"
                    // and "image"; any missing key throws and lands in the catch below, which
                    // stops the swipe spinner and hides the progress bar.
                    final JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String title = jsonObject.getString("name");
                        String url = jsonObject.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                        String imageurl = jsonObject.getString("image");
                        // Result album category model list
                        AlbumCategory alluresult = new AlbumCategory(title, url, imageurl);
                        mBollywoodList.add(alluresult);
                    }
                    // Reached when the body is an empty array such as []: the toast shows and the
                    // row stays empty.
                    if (mBollywoodList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no data available for this category.", Toast.LENGTH_SHORT).show();
                    }

                    mBollywoodProgress.setVisibility(View.GONE);

                    mBollywoodAdapter.notifyDataSetChanged();
                    // Each of the three requests stops the shared spinner on its own, so during a
                    // pull-to-refresh the spinner stops when the first of them finishes, not the
                    // last.
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mBollywoodProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }

                // The host's progress dialog, when one is open, is dismissed after success and
                // after a parse failure alike.
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mBollywoodProgress.setVisibility(View.GONE);
                // On a network error the list keeps what it already held, the progress bar is
                // hidden and no message is shown.
                mSwipeRefreshLayout.setRefreshing(false);
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                error.printStackTrace();
            }
        });

        // With caching off, every call, each pull-to-refresh included, goes to the network. The
        // retry policy is the single object held by the host and used by all three requests. The
        // requests share one app-wide queue but run independently, so rows fill in whatever order
        // responses arrive.
        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Same flow as getBollywoodCategories against hollywoodVideos.php, filling the row shown in
     * mHollywodView, with the same clearing, parsing, empty-list and spinner rules.
     */
    private void getHollywoodCategories() {
        String url = Config.homeurl + "hollywoodVideos.php";
        Request<String> request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mHollywoodList != null) {
                    mHollywoodList.clear();
                    mHollywoodAdapter.notifyDataSetChanged();
                }
                try {
                    final JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String title = jsonObject.getString("name");
                        String url = jsonObject.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                        String imageurl = jsonObject.getString("image");
                        // Result album category model list
                        AlbumCategory alluresult = new AlbumCategory(title, url, imageurl);
                        mHollywoodList.add(alluresult);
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

                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mHollywoodProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                error.printStackTrace();
            }
        });

        // Adding request to request queue
        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Same flow again for punjabiVideos.php, feeding the row shown in mPunjabirView, whose layout
     * id is recycler_view.
     */
    private void getPunjabiCategories() {

        // Creating volley request results for the punjabi category
        String url = Config.homeurl + "punjabiVideos.php";
        Request<String> request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mPunjabiList != null) {
                    mPunjabiList.clear();
                    mPunjabiAdapter.notifyDataSetChanged();
                }
                try {
                    final JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String title = jsonObject.getString("name");
                        String url = jsonObject.getString("url").replace("https:\\/\\/", "https://").replace("\\/", "/");
                        String imageurl = jsonObject.getString("image");
                        // Result album category model list
                        AlbumCategory alluresult = new AlbumCategory(title, url, imageurl);
                        mPunjabiList.add(alluresult);
                    }

                    if (mPunjabiList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no data available for this category.", Toast.LENGTH_SHORT).show();
                    }
                    mPunjabiProgress.setVisibility(View.GONE);
                    mPunjabiAdapter.notifyDataSetChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    mPunjabiProgress.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mPunjabiProgress.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                if (mActivity.mPdialog != null && mActivity.mPdialog.isShowing()) {
                    mActivity.mPdialog.dismiss();
                }
                error.printStackTrace();
            }
        });



        // Adding request to request queue
        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(request);
    }

    // Initializing the Recyclerview
    private void initRecyclerView() {
        // Creating the layoutmanager for the recyclerview
        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        // Each RecyclerView needs its own LayoutManager, because RecyclerView throws
        // IllegalArgumentException when one manager is attached to a second view, so the three
        // rows cannot share one.
        LinearLayoutManager mLayoutManagerhindi =
                new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager mLayoutManagerhollywood =
                new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);

        mPunjabirView.setLayoutManager(mLayoutManager);
        mHindiView.setLayoutManager(mLayoutManagerhindi);
        mHollywodView.setLayoutManager(mLayoutManagerhollywood);

        mPunjabirView.setItemAnimator(new DefaultItemAnimator());

        mHindiView.setItemAnimator(new DefaultItemAnimator());

        mHollywodView.setItemAnimator(new DefaultItemAnimator());

        /* Setting the adapter object to the recyclerview */
        mPunjabirView.setAdapter(mPunjabiAdapter);
        // The pairing matters: the view named for Hindi shows the Bollywood adapter, and the click
        // handler on that view must read mBollywoodList to stay in step with it.
        mHindiView.setAdapter(mBollywoodAdapter);
        mHollywodView.setAdapter(mHollywoodAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVisible = false;
    }

    /**
     * Triggered by the swipe gesture, which already shows the spinner; unlike onCreateView it
     * shows no per-row progress bar, and each response both replaces its row and stops the
     * spinner.
     */
    @Override
    public void onRefresh() {
        if (Internet.internetConnectivity(mActivity)) {
            /* Initializing all list requests */
            getPunjabiCategories();
            getBollywoodCategories();
            getHollywoodCategories();
        } else {
            Internet.InternetAlert(mActivity);
            // With no request queued, nothing else would stop the spinner, so it is stopped here.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    // Detecting the touch on Recyclerview items
    private void onTochlistener() {
        // Each row gets its own touch listener tied to its own list; a click passes the tapped
        // item's url and title, a language tag and the fixed value 5 to the host's
        // displayViewOther.
        mPunjabirView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mPunjabirView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Negative positions are skipped; any other position is used directly as an index
                // into mPunjabiList, so that list must not change without the adapter being
                // notified or a click could read the wrong item or go out of range.
                if (position >= 0) {
                    AlbumCategory model = mPunjabiList.get(position);
                    Bundle args = new Bundle();
                    args.putString("url", model.getUrl());
                    args.putString("title", model.getTitle());
                    // The tag differs per row: Punjabi here, Hindi for the Bollywood row and
                    // English for the Hollywood row.
                    args.putString("musicType", "Punjabi");
                    mActivity.displayViewOther(5, args);
                }
            }

            // Long presses do nothing in any of the three rows.
            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        mHindiView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mHindiView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position >= 0) {
                    AlbumCategory model = mBollywoodList.get(position);
                    Bundle args = new Bundle();
                    args.putString("url", model.getUrl());
                    args.putString("title", model.getTitle());
                    args.putString("musicType", "Hindi");
                    mActivity.displayViewOther(5, args);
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
                    AlbumCategory model = mHollywoodList.get(position);
                    Bundle args = new Bundle();
                    args.putString("url", model.getUrl());
                    args.putString("title", model.getTitle());
                    args.putString("musicType", "English");
                    mActivity.displayViewOther(5, args);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, not only on creation, so a change to Config.isDownload takes
        // effect when the user returns; the floating button shows only for the value 1, compared
        // ignoring case, and is hidden for any other value.
        if (Config.isDownload.equalsIgnoreCase("1")) {
            mActivity.mFab.show();
        } else {
            mActivity.mFab.hide();
        }

        // The host's colorChange is called with 2 each time this screen resumes, after the button
        // state is set.
        mActivity.colorChange(2);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The instanceof check only skips a context that is not an activity; an activity that is
        // not MainActivity still fails the cast.
        if (context instanceof Activity) {
            mActivity = (MainActivity) context;
        }
    }
}
