/*
 * Binds a list of AlbumCategory items to musicadapt rows, putting the title in a text view and
 * loading the thumbnail with Glide over a spinner placeholder. The caller's list is used directly,
 * so getItemCount and binding read whatever that list holds, and edits to it appear only after the
 * caller notifies the adapter.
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
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;

import java.util.List;

public class HollywoodMusicAdapt extends RecyclerView.Adapter<HollywoodMusicAdapt.MyViewHolder> {

    private Context mContext;
    private List<AlbumCategory> moviesList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count;
        public ImageView thumbnail, overflow;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            // Binding uses just these two views; no others in the row are looked up.
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }


    /**
     * The activity is kept as the Context for Glide.with, so thumbnail loads stop with that
     * activity's lifecycle.
     */
    public HollywoodMusicAdapt(MainActivity mContext, List<AlbumCategory> moviesList) {
        this.mContext = mContext;
        this.moviesList = moviesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.musicadapt, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        AlbumCategory movie = moviesList.get(position);
        holder.title.setText(movie.getTitle());

        //load Image
        RequestOptions options = new RequestOptions();
        options.placeholder(R.mipmap.spinner);
        Glide.with(mContext).setDefaultRequestOptions(options).load(movie.getThumbnail()).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return moviesList.size();
    }
}
