/*
 * Binds a list of AlbumCategory entries into RecyclerView rows inflated from the musicadapt
 * layout. Each row shows the album title and a thumbnail that Glide loads with a spinner
 * placeholder.
 */
package com.daldelor.mjtube.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;

import java.util.List;

/**
 * The adapter keeps the caller's list itself, not a copy, so later changes to that list show up
 * only after the adapter is notified of them.
 */
public class PunjabiMusicAdapt extends RecyclerView.Adapter<PunjabiMusicAdapt.MyViewHolder> {
    private List<AlbumCategory> moviesList;
    private Context mContext;

    /**
     * The MainActivity is kept as the Glide context, while rows are inflated from the parent's
     * context.
     */
    public PunjabiMusicAdapt(MainActivity mainActivity, List<AlbumCategory> moviesList) {
        mContext = mainActivity;
        this.moviesList = moviesList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView count;
        public ImageView overflow;
        public TextView title;
        public ImageView thumbnail;

        /**
         * Looks up the title and thumbnail views once per inflated row, so binding does not repeat
         * findViewById.
         */
        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // position has to fall in 0..size-1 of the list as it stands when the row is bound.
        AlbumCategory album = this.moviesList.get(position);
        holder.title.setText(album.getTitle());
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.mipmap.spinner);
        // The spinner shows until the thumbnail URL finishes loading. Calling into() on a recycled
        // ImageView makes Glide replace the request left over from the earlier row.
        Glide.with(this.mContext).setDefaultRequestOptions(requestOptions).load(album.getThumbnail()).into(holder.thumbnail);
    }

    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.musicadapt, parent, false));
    }

    public int getItemCount() {
        return this.moviesList.size();
    }
}
