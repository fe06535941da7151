/*
 * Shows albums in album_adapt rows whose thumbnails are sized from the screen height and loaded
 * through a custom Glide target. Binding also sets each row's bottom margin so the last row has
 * extra space. When an image is ready it is compared pixel by pixel with Config.DjJohalBitmap when
 * mInstance is "English" (any case), or with Config.bitmap otherwise, and then shown in the row.
 * The holder casts the adapter's Context to Activity, which the MainActivity constructor parameter
 * makes possible.
 */
package com.daldelor.mjtube.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daldelor.mjtube.Activity.MainActivity;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.AlbumCategory;
import com.daldelor.mjtube.Utils.Config;

import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MyViewHolder> {

    private Context mContext;
    private List<AlbumCategory> moviesList;
    /**
     * Chooses which Config bitmap loaded images are compared against; it is read with
     * equalsIgnoreCase, so it must not be null.
     */
    private String mInstance;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count;
        public ImageView thumbnail, overflow;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels / 3;
            // Each thumbnail is a third of the display height, e.g. a 1920 px tall display gives
            // 640 px, fixed once when the holder is created.
            int height = displayMetrics.heightPixels / 3;
            thumbnail.getLayoutParams().height = height;
        }
    }

    public MusicAdapter(MainActivity mContext, List<AlbumCategory> moviesList, String mInstance) {
        this.mContext = mContext;
        this.moviesList = moviesList;
        this.mInstance = mInstance;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_adapt, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Returns false for a null bitmap or differing sizes, otherwise true only if every pixel
     * matches. It stops at the first difference, but two identical 300x300 images cost 90,000
     * getPixel calls on each bitmap.
     */
    private static boolean compareImages(Bitmap imgA, Bitmap imgB) {
        // The images must be the same size.
        if (imgA == null || imgB == null || imgA.getWidth() != imgB.getWidth() || imgA.getHeight() != imgB.getHeight())
            return false;

        int width  = imgA.getWidth();
        int height = imgA.getHeight();

        // Loop over every pixel.
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // Compare the pixels for equality.
                int p1 = imgA.getPixel(x, y), p2 = imgB.getPixel(x, y);
                if (p1 != p2)
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final AlbumCategory movie = moviesList.get(position);
        // The last row gets 60 dp converted with the system density, e.g. 120 px at density 2.0,
        // and other rows get 25 px. Both branches are needed because a recycled holder keeps its
        // earlier margin.
        if (position + 1 == getItemCount()) {
            int add = ((int) (60 * Resources.getSystem().getDisplayMetrics().density));
            setBottomMargin(holder.itemView, add);
        } else {
            int add = 25;
            setBottomMargin(holder.itemView, add);
        }
        holder.title.setText(movie.getTitle());

        //load Image
        RequestOptions options = new RequestOptions();
        options.placeholder(R.mipmap.spinner);
        // A custom target sets the image itself, so the thumbnail only changes in onResourceReady.
        // It is bound to the thumbnail view, so a recycled row's earlier load is cancelled.
        Glide.with(mContext).setDefaultRequestOptions(options).load(movie.getThumbnail()).into(new CustomViewTarget<ImageView, Drawable>(holder.thumbnail) {
            @Override
            protected void onResourceCleared(Drawable placeholder) {
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // Glide calls this on the main thread, so the pixel comparison below runs there
                // too.
                Bitmap bitmapRemote = ((BitmapDrawable) resource).getBitmap();
                boolean bitmapsEqual;
                if (mInstance.equalsIgnoreCase("English")) {
                    bitmapsEqual = compareImages(Config.DjJohalBitmap, bitmapRemote);
                }
                else {
                    bitmapsEqual = compareImages(Config.bitmap, bitmapRemote);
                }

                holder.thumbnail.setImageBitmap(bitmapRemote);
            }
        });
    }

    @Override
    public int getItemCount() {
        return moviesList.size();
    }

    /**
     * Works only on views whose layout params carry margins and leaves others untouched. Left, top
     * and right margins are kept, and requestLayout applies the change.
     */
    public static void setBottomMargin(View view, int bottomMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
            view.requestLayout();
        }
    }
}
