/*
 * Lists movie sources fetched from the address in Config.Movies and opens the chosen one through
 * MainActivity. The fragment owns the list and shares it with the adapter, so getSources refills
 * it in place and then notifies the adapter. Sources load when the view is created, if a
 * connection exists, and again on each pull-to-refresh; each response replaces the whole list. The
 * fragment must be attached to MainActivity, whose status bar, orientation, FAB, retry policy and
 * screen switching it uses.
 */
package com.daldelor.mjtube.Fragments.movies;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import com.daldelor.mjtube.Adapter.PunjabiMusicAdapt;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;
import com.daldelor.mjtube.Utils.AppController;
import com.daldelor.mjtube.Utils.Config;
import com.daldelor.mjtube.Utils.Internet;
import com.daldelor.mjtube.Utils.RecyclerTouchListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the Movies tab. It lists the movie sources that api.php names in Config.Movies. A
 * source's name starts with the number of the screen that shows it, for example "9.New Movies"
 * opens FragNewMovies through MainActivity.displayViewOther.
 */
public class FragMovies extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private MainActivity mActivity;
    private final List<AlbumCategory> mSourceList = new ArrayList<>();
    private PunjabiMusicAdapt mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public FragMovies() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Because of this cast, attaching the fragment to any other activity throws a
        // ClassCastException.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frag_video_view, container, false);
        // These run on every view creation, so coming back to this tab resets the status bar and
        // the portrait lock.
        mActivity.showStatusBar();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.movies);
        view.findViewById(R.id.toolback).setVisibility(View.GONE);

        RecyclerView recyclerView = view.findViewById(R.id.albums);
        // The adapter holds the same list object that getSources clears and fills, so a load only
        // needs notifyDataSetChanged afterwards.
        mAdapter = new PunjabiMusicAdapt(mActivity, mSourceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position >= 0) {
                    AlbumCategory source = mSourceList.get(position);
                    Bundle args = new Bundle();
                    args.putString("title", source.getTitle());
                    args.putString("url", source.getUrl());
                    // The title and url go to the chosen screen in the bundle. The screen number
                    // is the numeric value of the title's first character: a non-digit such as '-'
                    // gives -1, and a letter gives its letter value, for example 'A' gives 10.
                    mActivity.displayViewOther(Character.getNumericValue(source.getTitle().charAt(0)), args);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // When offline, only the alert shows and the list stays as it was; a later pull-to-refresh
        // requests again without this check.
        if (Internet.internetConnectivity(mActivity)) {
            getSources();
        } else {
            Internet.InternetAlert(mActivity);
        }
        return view;
    }

    /**
     * The body is a JSON array of {"name", "url", "image"}, as the music and video categories.
     */
    private void getSources() {
        Request<String> request = new StringRequest(Config.Movies, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The list is cleared before parsing, so a body that fails part way leaves only
                // the entries read before the error.
                mSourceList.clear();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        mSourceList.add(new AlbumCategory(jsonObject.getString("name"), jsonObject.getString("url"), jsonObject.getString("image")));
                    }
                    // An empty array shows a toast, and the list is still cleared and the adapter
                    // notified.
                    if (mSourceList.size() == 0) {
                        Toast.makeText(mActivity, "sorry no data available for this category.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs after both a successful parse and a parse error, so the spinner stops
                // once any response arrives.
                mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error keeps the previous list and only stops the spinner.
                mSwipeRefreshLayout.setRefreshing(false);
                error.printStackTrace();
            }
        });
        // Not cached, so every refresh reaches the server instead of a stored body.
        request.setShouldCache(false);
        request.setRetryPolicy(mActivity.mPolicy);
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onRefresh() {
        getSources();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The FAB appears only when the downloads setting is "1" in any case; the setting starts
        // as "0" until api.php answers.
        if (Config.isDownload.equalsIgnoreCase("1")) {
            mActivity.mFab.show();
        } else {
            mActivity.mFab.hide();
        }
        mActivity.colorChange(1);
    }
}
