/*
 * Shows finished downloads in a vertical list and lets the user play or remove them. Each load
 * reads every row from DbHelper.getDownloaded, keeps those whose isdownload column is not "0",
 * reverses the cursor order and refreshes the DownloadedAdapter that was built around the same
 * list. The load runs on every resume, and on each local "complete" or "download" broadcast while
 * the fragment is resumed. A tap copies the whole list into the playing list, finds the file on
 * storage by its title, stores its details in the "bundle" preferences and restarts MainActivity.
 * A long press asks for confirmation before deleting the row and reloading.
 */
package com.daldelor.mjtube.Fragments.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.Adapter.DownloadedAdapter;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;
import com.daldelor.mjtube.Utils.RecyclerTouchListener;
import com.daldelor.mjtube.database.DbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragDownloaded extends Fragment {
    /**
     * View references
     */

    private RecyclerView mDownloadingView;
    /**
     * Set in both onAttach overloads. The cast means the host activity must be a Downloads, or
     * attaching throws ClassCastException.
     */
    private Downloads mActivity;
    /**
     * Built in onCreateView with mDownloadList, which getDatabase then clears and refills in place
     * instead of replacing.
     */
    private DownloadedAdapter mDownloadAdapter;
    /**
     * Data object
     */
    private List<AlbumCategory> mDownloadList;

    /**
     * class object
     */
    private DbHelper mDbHelper;

    private static final int READ_REQUEST_CODE = 42;

    /**
     * Reloads the whole list from the database on either action it handles, so a download that
     * finishes while this screen is resumed shows up without user action.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("complete")) {
                getDatabase();
            }else if (intent.getAction().equalsIgnoreCase("download")){
                getDatabase();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept alongside the Context overload further down, which makes the same assignment.
        mActivity = (Downloads) activity;
    }

    public FragDownloaded() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_frag_downloaded, container, false);

        /**
         * initialize data object
         */
        mDbHelper=DbHelper.getHelper(mActivity); //database class helper
        /**
         * initialize view references
         */

        mDownloadingView=(RecyclerView)rootView.findViewById(R.id.download_view);

        // Created before the adapter so both work on this one list object; every later load
        // changes its contents and never assigns a new list.
        mDownloadList=new ArrayList<AlbumCategory>();
        mDownloadAdapter=new DownloadedAdapter(mActivity,mDownloadList);

        /**
         * Initialize view reference
         */
        initRecyclerView();
        // Touch handling needs the RecyclerView found above, so it runs after initRecyclerView has
        // attached the adapter.
        onTouchListener();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; broadcasts sent while the fragment is paused
        // are not received, and the reload in onResume covers them.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("complete");
        filter.addAction("download");
        // The actions in the filter must be the same strings the receiver compares against.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver, filter);

        // Reloads on every resume so that downloads finished while the fragment was paused appear.
        getDatabase();
    }
    /**
     * Rebuilds the list of finished downloads. The list is emptied and the adapter notified first,
     * then each cursor row is copied into an AlbumCategory, and only rows whose isdownload value
     * is anything other than "0" (compared ignoring case) are kept. For example, rows with
     * isdownload 0, 1, 1 yield two items. The kept items are reversed so the cursor's last row
     * shows at the top, and the cursor is closed before the final notify.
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
                if (!isdownload.equalsIgnoreCase("0")){
                    download=true;
                }

                AlbumCategory category = new AlbumCategory(title,url,image,downloadid,
                        id,date,download,path,filedownloaded,totalsize,progress,
                        status,videotype);
                if (download){
                    mDownloadList.add(category);
                }
            }while (cursor.moveToNext());
        }
        Collections.reverse(mDownloadList);
        cursor.close();
        mDownloadAdapter.notifyDataSetChanged();
    }
    /**
     * Finds the stored file for a title in the app's download folder. The characters / : * ? " < >
     * | in the title become underscores, so "AC/DC: Live?" is searched as "AC_DC_ Live_". The
     * folder is "MJ Tube" under the app-specific external files directory on Android 10 and later,
     * and the public external storage directory of that name on older versions. The absolute path
     * of the first match is returned; an empty string means nothing matched.
     */
    private String getSdCardUrl(String title,String path){
        String filename = title.replaceAll("[\\/:*?\"<>|]", "_");
        File file ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // for Q and above
            String absolutePath =
                    mActivity.getExternalFilesDir(null).getAbsolutePath() + "/MJ Tube";
            file = new File(absolutePath );
        } else { // for lower android version
            file = Environment.getExternalStoragePublicDirectory("MJ Tube");
        }
        if (file != null && file.length()>0){
            File[] listFile = file.listFiles();
            for (File f:listFile){
                // Uses contains rather than equals, so a name with an extension or suffix still
                // matches. When several files match, the order returned by listFiles decides which
                // one wins.
                if (f.isFile() && f.getName().contains(filename)){
                    return f.getAbsolutePath();
                }
            }
        }
        return "";
    }
    private void initRecyclerView() {
        // Rows are laid out top to bottom, not reversed, so the order set by getDatabase is the
        // display order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        mDownloadingView.setLayoutManager(layoutManager);
        mDownloadingView.setItemAnimator(new DefaultItemAnimator());
        mDownloadingView.setAdapter(mDownloadAdapter);
    }
    private void onTouchListener(){
        if (mDownloadingView!=null){
        // Both callbacks check the position against the current list size before reading from the
        // list.
        mDownloadingView.addOnItemTouchListener(new RecyclerTouchListener(mActivity, mDownloadingView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (position >=0&& position < mDownloadList.size()) {
                    AlbumCategory album = mDownloadList.get(position);
                    if (album != null) {
                        // The playing list is cleared and then refilled with every downloaded item
                        // in display order, not only the tapped one. After this it mirrors the
                        // whole downloaded list.
                        mDbHelper.deletePlayingList();

                        for (AlbumCategory item : mDownloadList) {
                            if (item!=null){
                                mDbHelper.insertPlayingList(item.getTitle(),item.getThumbnail(),item.getTime(),item.getId(),item.getPath());
                            }
                        }
                        String path = album.getPath();
                        String title = album.getTitle();
                        String urlPath = getSdCardUrl(title, path);
                        // An empty result from getSdCardUrl means no file matched. In that case a
                        // toast is shown instead of starting playback.
                        if (!urlPath.equalsIgnoreCase("")) {
                            // update shared preference values.
                            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("bundle", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("url",urlPath);

                            String type = album.getType();
                            // A type containing "kbps", such as "128kbps", is stored as music.
                            // Anything else, including a null or empty type, is stored as video.
                            if (!TextUtils.isEmpty(type)&& type.contains("kbps")){
                                editor.putString("type","music");
                            }else {
                                editor.putString("type","video");
                            }

                            editor.putString("image",album.getThumbnail());
                            editor.putString("title",title);
                            editor.putString("download","download");
                            editor.putString("id",album.getId());
                            // apply writes to disk in the background, but the new values are
                            // already in memory when MainActivity reads these preferences.
                            editor.apply();

                            Intent intent=new Intent(mActivity,MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK replaces the whole task with a
                            // fresh MainActivity. The Downloads activity is then finished and
                            // given a right-to-left transition.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            mActivity.finish();
                            mActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);

                        }else {
                            Toast.makeText(mActivity, "File not exist on SD card.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }

            @Override
            public void onLongClick(View view, final int position) {

                if (position>=0&& position < mDownloadList.size()){

                    // A 100 ms vibration confirms the long press before the dialog opens.
                    vibrateIt(mActivity);
                    final AlbumCategory category=mDownloadList.get(position);
                    AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
                    builder.setMessage("Are you sure,You want to remove from dowload list?");
                    builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The list may have been reloaded while the dialog was open, so it is
                            // read again after the row is deleted.
                            mDbHelper.deleteDownloading(category.getDownloadID());
                            getDatabase();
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
