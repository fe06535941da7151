/*
 * Lists finished downloads in downloaded_view rows, each with title, total size and a Glide-loaded
 * thumbnail shown over a spinner placeholder. Rows only display data: no click listeners or
 * progress fields are bound, and the adapter reads the caller's list directly, so the item count
 * follows that list.
 */
package com.daldelor.mjtube.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daldelor.mjtube.Activity.Downloads;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;

import java.util.List;

public class DownloadedAdapter extends RecyclerView.Adapter<DownloadedAdapter.MyAdapterView> {

    private Context mContext;
    private List<AlbumCategory> mList;

    public class MyAdapterView extends RecyclerView.ViewHolder {
        public TextView mTitle, mTotalSize;
        public ImageView mImage;

        public MyAdapterView(View view)
        {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mTotalSize = view.findViewById(R.id.totalsize);
            mImage = view.findViewById(R.id.img);
        }
    }

    /**
     * The Downloads activity is the Context Glide.with uses, so loads follow that activity's
     * lifecycle; the list is kept as given, not copied.
     */
    public DownloadedAdapter(Downloads context, List<AlbumCategory> mList) {
        this.mContext = context;
        this.mList = mList;
    }

    @Override
    public MyAdapterView onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.downloaded_view, parent, false);

        return new MyAdapterView(itemView);
    }

    @Override
    public void onBindViewHolder(final MyAdapterView holder, int position) {
        final AlbumCategory movie = mList.get(position);
        holder.mTitle.setText(movie.getTitle());
        // The size string is shown as stored, without the downloaded/total pair that rows still in
        // progress display.
        holder.mTotalSize.setText(movie.getTotalSize());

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
