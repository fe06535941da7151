/*
 * Lists downloads still in progress, each with title, size, progress bar, speed, remaining time
 * and a pause/resume button. onBindViewHolder draws a row from the stored AlbumCategory values,
 * while MyAdapterView.updateProgress lets live figures overwrite a visible row without rebinding;
 * mRecyclerView, captured on attach, is exposed for reaching those holders. The button reads the
 * current status from DbHelper, sends a matching action with the download id to MyDownloadService
 * and switches its icon at once. The status strings "resume", "pause" and "failed" drive both the
 * icon and the action.
 */
package com.daldelor.mjtube.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.Activity.MyDownloadService;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;
import com.daldelor.mjtube.database.DbHelper;

import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.MyAdapterView> {

    private Context mContext;
    private List<AlbumCategory> mList;
    /**
     * Set in onAttachedToRecyclerView, so it is null until the adapter is attached to a list.
     */
    public RecyclerView mRecyclerView;
    private DbHelper mDbHelper;

    public class MyAdapterView extends RecyclerView.ViewHolder {
        public TextView mTitle, mTotalSize, mDownloaded, mTimrRemaning, mSpeed;
        public ImageView mImage, mPause;
        public ProgressBar mProgressBar;
        public RelativeLayout mPauseLayout;

        public MyAdapterView(View view)
        {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mTotalSize = view.findViewById(R.id.totalsize);
            mDownloaded = view.findViewById(R.id.downloaded);
            mTimrRemaning = view.findViewById(R.id.time_remaing);
            mSpeed = view.findViewById(R.id.speed);
            mImage = view.findViewById(R.id.img);
            mPause = view.findViewById(R.id.pause);
            mProgressBar = view.findViewById(R.id.progressBar);
            mPauseLayout = view.findViewById(R.id.pauseLay);
        }

        /**
         * Called with live values; e.g. downloaded "12 MB", total "40 MB" and speed "1.5 MB" show
         * "12 MB/40 MB" and "1.5 MB/s". A progress of 0 or less leaves the bar as it was, and the
         * icon is always set to pause, the one binding uses for "resume".
         */
        public void updateProgress(int position, String downloaded, String totalSize, int progress,
                                    String mspeed, String timeRemaning) {
            mDownloaded.setText(downloaded + "/" + totalSize);
            mSpeed.setText(mspeed + "/s");
            mTimrRemaning.setText(timeRemaning);
            if (progress > 0) {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(progress);
            }
            mPause.setImageResource(R.mipmap.pause_download);
        }
    }

    public DownloadAdapter(Downloads context, List<AlbumCategory> mList) {
        this.mContext = context;
        this.mList = mList;
        mDbHelper = DbHelper.getHelper(context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public MyAdapterView onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);

        return new MyAdapterView(itemView);
    }

    /**
     * Swaps in the new list reference rather than copying it, then rebinds every row, which resets
     * speed and remaining time until the next updateProgress.
     */
    public void updateListData(List<AlbumCategory> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final MyAdapterView holder, int position) {
        final AlbumCategory movie = mList.get(position);
        holder.mTitle.setText(movie.getTitle());
        holder.mDownloaded.setText(movie.getDownloaded() + "/" + movie.getTotalSize());
        // Live fields start at these defaults, as only updateProgress has speed and time figures.
        holder.mSpeed.setText("0 KB/s");
        holder.mTimrRemaning.setText("");

        // getProgress must hold an integer string, else parseInt throws. A value above 0 such as
        // "42" shows a determinate bar at 42, while 0 or less switches to indeterminate; both
        // branches set the bar so a recycled row never keeps an earlier row's state.
        int mProgress = Integer.parseInt(movie.getProgress());
        if (mProgress > 0) {
            holder.mProgressBar.setIndeterminate(false);
            holder.mProgressBar.setProgress(mProgress);
        } else {
            holder.mProgressBar.setIndeterminate(true);
            holder.mProgressBar.setProgress(0);
        }
        String status = movie.getStatus();
        // The icon shows the action a tap will send: "resume" shows the pause icon, "pause" the
        // resume icon and "failed" the failed icon.
        if (status.equalsIgnoreCase("resume")) {
            holder.mPause.setImageResource(R.mipmap.pause_download);
        }
        else if(status.equalsIgnoreCase("pause")){
            holder.mPause.setImageResource(R.mipmap.resume);
        }
        else if (status.equalsIgnoreCase("failed")) {
            holder.mPause.setImageResource(R.mipmap.failed);
        }

        holder.mPauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read from DbHelper at tap time, not from the bound item, so a
                // change made since binding decides the action.
                String status = mDbHelper.checkStatus(movie.getDownloadID());
                Intent intent = new Intent(mContext, MyDownloadService.class);
                if(status.equalsIgnoreCase("resume")) {
                    intent.putExtra("id", movie.getDownloadID());
                    intent.setAction("pause");
                    mContext.startService(intent);
                    holder.mPause.setImageResource(R.mipmap.resume);
                }
                else if(status.equalsIgnoreCase("pause")){
                    intent.putExtra("id", movie.getDownloadID());
                    intent.setAction("resume");
                    mContext.startService(intent);
                    holder.mPause.setImageResource(R.mipmap.pause_download);
                }
                else if(status.equalsIgnoreCase("failed")){
                    intent.putExtra("id", movie.getDownloadID());
                    intent.setAction("failed");
                    mContext.startService(intent);
                    holder.mPause.setImageResource(R.mipmap.pause_download);
                }
            }
        });

        //load Image
        RequestOptions options = new RequestOptions();
        options.placeholder(R.mipmap.spinner);
        Glide.with(mContext).setDefaultRequestOptions(options).load(movie.getThumbnail()).into(holder.mImage);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
