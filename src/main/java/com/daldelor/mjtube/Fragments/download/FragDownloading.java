/*
 * Shows downloads that are still in progress and forwards new download requests to
 * MyDownloadService. When the fragment's arguments carry a url that DbHelper.checkDataEntry does
 * not already report, a "download" intent with those details starts the service, and the arguments
 * are then cleared. The list is rebuilt from DbHelper.getDownloaded, keeping only rows whose
 * isdownload is "0". This happens on resume and on several local broadcasts, while "progress"
 * broadcasts update the matching visible row directly. A long press asks for confirmation, then
 * removes the row locally and in the database and sends a "delete" intent to the service.
 */
package com.daldelor.mjtube.Fragments.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MyDownloadService;
import com.daldelor.mjtube.Adapter.DownloadAdapter;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;
import com.daldelor.mjtube.Utils.RecyclerTouchListener;
import com.daldelor.mjtube.database.DbHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FragDownloading extends Fragment {
    /**
     * View references
     */
    private RecyclerView mDownloadingView;

    /**
     * Data object
     */
    private List<AlbumCategory> mDownloadList;
    /**
     * Set in both onAttach overloads. The cast requires the host to be a Downloads activity, or
     * attaching throws ClassCastException.
     */
    private Downloads mActivity;
    /**
     * Receives the rebuilt list through updateListData after every load. The receiver reads its
     * mRecyclerView field to find visible rows.
     */
    private DownloadAdapter mDownloadAdapter;

    /**
     * class reference
     */
    private DownloadManager mDownloadManager;
    private DbHelper mDbHelper;

    private String mPath;
    private long mDownloadReference;


    public FragDownloading() {
        // Required empty public constructor

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (Downloads) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_frag_downloading, container, false);

        /**
         * initialize data object
         */
        mDbHelper=DbHelper.getHelper(mActivity); //database class helper
        /**
         * initialize view references
         */

        mDownloadingView=(RecyclerView)rootView.findViewById(R.id.download_view);

        // Created before the adapter, and getDatabase clears and refills this same object on every
        // load.
        mDownloadList=new ArrayList<AlbumCategory>();
        mDownloadAdapter=new DownloadAdapter(mActivity,mDownloadList);

        /**
         * Initialize view reference
         */
        initRecyclerView();
        touchListener();
        // Only sends an intent to the service and adds no row itself. Rows appear in the list
        // through getDatabase.
        checkBundle();

        return rootView;
    }
    @Override
    public void onPause() {
        // Unregistered before super.onPause, matching the registration in onResume. Broadcasts
        // arriving while the fragment is paused are dropped, and the reload in onResume replaces
        // them.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("download");
        filter.addAction("pause");
        filter.addAction("resume");
        filter.addAction("reset");
        filter.addAction("progress");
        filter.addAction("started");
        filter.addAction("delete");
        filter.addAction("complete");
        filter.addAction("failed");
        filter.addAction("downloading");
        // The action strings here must match the ones the receiver compares against. Registration
        // lasts until onPause.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver, filter);

        getDatabase();
    }
    /**
     * Starts a download from the fragment arguments. Nothing is sent when there are no arguments
     * or the url is null or empty. A url that checkDataEntry already reports shows an "already
     * downloading" toast instead of calling the service a second time.
     */
    private void checkBundle(){
        Bundle bundle=getArguments();
        if (bundle!=null) {
            DateFormat.getDateTimeInstance().format(new Date());

            String url = bundle.getString("url");
            String title = bundle.getString("title");
            String image = bundle.getString("image");
            String mime = bundle.getString("mime");
            String type = bundle.getString("type");
            String videoId = bundle.getString("videoId");

            if (!TextUtils.isEmpty(url)){

                if (mDbHelper.checkDataEntry(url)){
                    Toast.makeText(mActivity, "already downloading", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent=new Intent(mActivity, MyDownloadService.class);
                    intent.putExtra("url",url);
                    intent.putExtra("title",title);
                    intent.putExtra("image",image);
                    intent.putExtra("mime",mime);
                    intent.putExtra("type",type);
                    intent.putExtra("videoId",videoId);
                    intent.setAction("download");
                    mActivity.startService(intent);
                }
            }
        }
        // Clearing the arguments means a later onCreateView for this same fragment instance, such
        // as after its view is recreated, finds no url and does not request the same download
        // again.
        if (getArguments()!=null){
            getArguments().clear();
        }
    }
    /**
     * Rebuilds the in-progress list from the same query FragDownloaded uses, keeping only rows
     * whose isdownload equals "0" ignoring case, which is the opposite of that screen's filter.
     * Each matching row becomes an AlbumCategory with download set to false. After the cursor is
     * closed the list is reversed, so the cursor's last row sits at index 0. The adapter then gets
     * the list through updateListData rather than a bare notify.
     */
    private void getDatabase(){
        if (mDownloadList!=null){
            mDownloadList.clear();
            mDownloadAdapter.notifyDataSetChanged();
        }
        Cursor cursor = mDbHelper.getDownloaded();
        if (cursor.moveToFirst()){
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                String totalsize = cursor.getString(cursor.getColumnIndex("totalsize"));
                String filedownloaded = cursor.getString(cursor.getColumnIndex("filedownloaded"));
                String downloadid = cursor.getString(cursor.getColumnIndex("downloadid"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                String progress = cursor.getString(cursor.getColumnIndex("progress"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String videotype = cursor.getString(cursor.getColumnIndex("videotype"));
                String isdownload = cursor.getString(cursor.getColumnIndex("isdownload"));
                boolean download=false;
                if (isdownload.equalsIgnoreCase("0")){
                    AlbumCategory category = new AlbumCategory(title,url,image,downloadid,
                            id,date,download,path,filedownloaded,totalsize,progress,
                            status,videotype);
                    mDownloadList.add(category);
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        Collections.reverse(mDownloadList);
        mDownloadAdapter.updateListData(mDownloadList);
    }
    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        mDownloadingView.setLayoutManager(layoutManager);
        mDownloadingView.setItemAnimator(new DefaultItemAnimator());
        mDownloadingView.setAdapter(mDownloadAdapter);
    }
    private void touchListener(){
        if (mDownloadingView!=null){
        // Taps do nothing on this screen. Only the long press is handled, and it checks the
        // position against the current list size.
        mDownloadingView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mDownloadingView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

            }

            @Override
            public void onLongClick(View view, final int position) {
                if (position>=0&& position < mDownloadList.size()){

                    // A 100 ms vibration confirms the long press before the dialog opens.
                    vibrateIt(mActivity);
                    final AlbumCategory category=mDownloadList.get(position);
                    AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
                    builder.setMessage("Are you sure,You want to remove from dowloading list?");
                    builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The list may have been rebuilt while the dialog was open, so the row
                            // is found again by its download id. The delete intent is sent to the
                            // service even when the row is no longer in the list.
                            Intent intent=new Intent(mActivity, MyDownloadService.class);
                            intent.putExtra("id",category.getDownloadID());
                            intent.setAction("delete");
                            // getPosition returns the list size when the id is no longer present,
                            // and the check below treats that value as not found.
                            int index=getPosition(category.getDownloadID());
                            if (index<mDownloadList.size()){
                                mDownloadList.remove(index);
                                // The list entry, the database row and the adapter are all updated
                                // before the service is told to delete.
                                mDbHelper.deleteDownloading(category.getDownloadID());
                                mDownloadAdapter.updateListData(mDownloadList);
                            }
                            mActivity.startService(intent);

                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog ad = builder.create();
                    ad.show();
                }
            }
        }));
        }
    }

    /**
     * Vibrates for 100 ms, using VibrationEffect on API 26 and above and the older duration-only
     * call below that.
     */
    private void vibrateIt(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }
    }

    /**
     * Only "progress" avoids a full reload; it updates one row in place. The "started", "pause",
     * "failed", "complete" and "downloading" actions each rebuild the list through getDatabase.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("progress")) {
                String downloadId = intent.getStringExtra("downloadId");
                String downloded =intent.getStringExtra("downloaded");
                String totalSize =intent.getStringExtra("totalSize");
                String speed =intent.getStringExtra("speed");
                String time =intent.getStringExtra("time");
                // percent defaults to 0 when the extra is missing. The other values are passed on
                // as the strings received, which may be null.
                int percent = intent.getIntExtra("percent",0);


                int position=getPosition(downloadId);

                // findViewHolderForLayoutPosition returns null for rows that are not laid out,
                // including the list-size position that getPosition gives for an unknown id. Such
                // rows are skipped, and their progress is not shown until the next reload.
                DownloadAdapter.MyAdapterView vh = (DownloadAdapter.MyAdapterView) mDownloadAdapter.mRecyclerView.findViewHolderForLayoutPosition(position);
                if (vh!=null){
                    vh.updateProgress(position,downloded,totalSize,percent,speed,time);
                }

            }else if (intent.getAction().equalsIgnoreCase("started")){
                getDatabase();
            }else if (intent.getAction().equalsIgnoreCase("pause")){
                getDatabase();
            }else if (intent.getAction().equalsIgnoreCase("failed")){
                getDatabase();
            }else if (intent.getAction().equalsIgnoreCase("complete")) {
                getDatabase();
            }else if (intent.getAction().equalsIgnoreCase("downloading")){
                getDatabase();
            }
        }
    };
    /**
     * Searches the list in order for a download id, compared ignoring case. Returns the index of
     * the first match, or the list size when nothing matches: with ids a, b, c, the id B gives 1
     * and x gives 3. Callers must treat the size as not found.
     */
    public int getPosition(String id) {
        int pos=0;
        for (AlbumCategory mdl : mDownloadList) {
            if (mdl.getDownloadID().equalsIgnoreCase(id)) {
                break;
            }
            ++pos;
        }
        return pos;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            // Only an Activity host is cast, and that Activity must still be a Downloads for the
            // cast to succeed.
            this.mActivity = (Downloads) context;
        }
    }

}
