/*
 * Feeds a RecyclerView from a list of Movie entries in which a null entry marks an ad slot, so
 * each position shows either a video row or an ad row. getItemViewType picks the row type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills video rows with
 * title, writer, duration and a Glide-loaded thumbnail. Ad holders request native ads as soon as
 * they are constructed, and every ad holder shares one static counter that rotates through the ads
 * each request returns. Both holder types read screen metrics from the Activity given to the
 * constructor.
 */
package com.daldelor.mjtube.Adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daldelor.mjtube.R;
import com.daldelor.mjtube.Utils.Movie;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

public class YoutubeMusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so it is shared by every ad holder of every adapter instance; it points at the next
     * native ad to show and wraps to 0 once it reaches the number of loaded ads, e.g. with 4 ads
     * successive holders take ads 0, 1, 2, 3, then 0 again.
     */
    private static int index = 0;
    private Activity mContext;
    private List<Movie> mMoviesList;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; the two
     * values must stay different.
     */
    private int AD_TYPE = 0;
    private int VIEW_TYPE_ITEM = 1;
    public RecyclerView mRecyclerView;
    private String mInstance = "";

    /**
     * Holds one ad row; the ad is requested and bound in the constructor, so a recycled holder
     * keeps the ad it first received and binding does not reload it.
     */
    public class ViewHolderAdMob extends RecyclerView.ViewHolder {

        public LinearLayout mAdLay;
        public ImageView imgFreeApp = null;
        public TextView txtFreeApp = null;
        public TextView txtDesApp = null;
        public Button install = null;
        NativeAdDetails adDetails = null;
        public ViewHolderAdMob(View view) {
            super(view);
            mAdLay = (LinearLayout) view.findViewById(R.id.list_ad);
            imgFreeApp = (ImageView) view.findViewById(R.id.imgFreeApp);
            txtFreeApp = (TextView) view.findViewById(R.id.txtFreeApp);
            txtDesApp = (TextView) view.findViewById(R.id.txtDesApp);
            install = (Button) view.findViewById(R.id.installApp);

            // set the Text to loading ad
            if (txtFreeApp != null) {
                txtFreeApp.setText("Loading Native Ad...");
            }
            // Final so the listener can read this request's loaded ads when they arrive.
            final StartAppNativeAd nativeAd = new StartAppNativeAd(mContext);
            AdEventListener adListener = new AdEventListener() {

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    // On failure the whole ad row is collapsed, so the error text set below is
                    // only visible if the row is shown again later.
                    if (mAdLay.getVisibility() == View.VISIBLE) {
                        mAdLay.setVisibility(View.GONE);
                    }
                    if (txtFreeApp != null) {
                        txtFreeApp.setText("Error while loading Native Ad");
                    }
                }

                @Override
                public void onReceiveAd(Ad ad) {

                    if (mAdLay.getVisibility() == View.GONE) {
                        mAdLay.setVisibility(View.VISIBLE);
                    }

                    // Rotate through the loaded ads across holders
                    ArrayList<NativeAdDetails> ads = nativeAd.getNativeAds();
                    // Worked case: 4 ads loaded and index already 4 from earlier holders, so the
                    // else branch resets to 0, binds ad 0 and leaves index at 1. If no ads came
                    // back, adDetails stays null and nothing is bound.
                    if(ads.size() > 0){
                        if(index < ads.size()) {
                            adDetails = ads.get(index);
                            index++;
                        }
                        else {
                            index = 0;
                            adDetails = ads.get(index);
                            index++;
                        }
                    }

                    if(adDetails != null) {
                        // Both the row container and the install button are registered, so
                        // interaction with either counts as interaction with this ad.
                        adDetails.registerViewForInteraction(mAdLay);
                        adDetails.registerViewForInteraction(install);
                        // The ad text and image are filled only when all three views exist in the
                        // inflated layout.
                        if (imgFreeApp != null && txtFreeApp != null && txtDesApp != null) {
                            imgFreeApp.setEnabled(true);
                            txtFreeApp.setEnabled(true);
                            txtDesApp.setEnabled(true);
                            install.setEnabled(true);
                            imgFreeApp.setImageBitmap(adDetails.getImageBitmap());
                            txtFreeApp.setText(adDetails.getTitle());
                            txtDesApp.setText(adDetails.getDescription());
                        }
                    }
                }
            };
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            // Screens at least 720 pixels wide ask for image size code 3, narrower ones code 2;
            // both request 4 ads with bitmaps downloaded automatically so getImageBitmap has an
            // image ready in onReceiveAd.
            if(width >= 720){
                nativeAd.loadAd(new NativeAdPreferences()
                        .setAdsNumber(4)
                        .setAutoBitmapDownload(true)
                        .setPrimaryImageSize(3), adListener);
            }
            else {
                nativeAd.loadAd(new NativeAdPreferences()
                        .setAdsNumber(4)
                        .setAutoBitmapDownload(true)
                        .setPrimaryImageSize(2), adListener);
            }
        }

        /**
         * Builds a banner ad inside the ad row, centred at the bottom, and shows or collapses the
         * row depending on whether the banner loads.
         */
        private void loadAd(){
            Banner banner = new Banner(mContext, new BannerListener() {
                @Override
                public void onReceiveAd(View view) {
                    if (mAdLay.getVisibility() == View.GONE) {
                        mAdLay.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailedToReceiveAd(View view) {
                    if (mAdLay.getVisibility() == View.VISIBLE) {
                        mAdLay.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onClick(View view) {

                }

                @Override
                public void onImpression(View view) {

                }
            });

            RelativeLayout.LayoutParams bannerParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mAdLay.addView(banner, bannerParameters);
        }
    }

    /**
     * Holds one video row and sizes its thumbnail area from the screen height when the holder is
     * created.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle, mDuration, mView;
        public ImageView mImage;
        private RelativeLayout mRelativeLayout;
        public MyViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.title);
            mView = (TextView) view.findViewById(R.id.view);
            mDuration = (TextView) view.findViewById(R.id.duration);
            mImage = (ImageView) view.findViewById(R.id.thumbnail);
            mRelativeLayout = view.findViewById(R.id.thumbLay);

            int width, height;
            // Calculate width and height of the screen
            DisplayMetrics metrics = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            // Worked case: a 1080 by 1920 screen gives width 360 and height 480 pixels.
            width = (width / 3);
            height = metrics.heightPixels;
            height = (height / 4);
            ViewGroup.LayoutParams layoutParams = mRelativeLayout.getLayoutParams();
            // The existing layout params object is changed in place, giving the thumbnail area a
            // quarter of the screen height.
            layoutParams.height = height; // = setting height in pixels
        }
    }

    /**
     * The Activity is needed for the window manager in both holders and for Glide; null entries in
     * moviesList become ad rows.
     */
    public YoutubeMusicAdapter(Activity mContext, List<Movie> moviesList, String mInstance) {
        this.mContext = mContext;
        this.mMoviesList = moviesList;
        this.mInstance = mInstance;
    }

    /**
     * Shows the spinner placeholder until Glide finishes loading the thumbnail; Glide.with the
     * Activity ties the request to that Activity's lifecycle.
     */
    private void setImage(String url, ImageView imageView) {
        RequestOptions options = new RequestOptions();
        options.placeholder(R.mipmap.spinner);
        Glide.with(mContext).setDefaultRequestOptions(options).load(url).into(imageView);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is what makes a position an ad slot.
        return (mMoviesList.get(position) == null) ? AD_TYPE : VIEW_TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps the attached RecyclerView in a public field for use by code outside the adapter.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only video rows are filled here; ad rows are filled by their own ad listener.
        if (holder instanceof MyViewHolder) {
            Movie movie = mMoviesList.get(position);
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            myViewHolder.mTitle.setText(movie.getTitle());
            // The writer is shown with a "by: " prefix, e.g. "by: Name".
            myViewHolder.mView.setText("by: "+movie.getWriter());
            myViewHolder.mDuration.setText(movie.getDuration());
            setImage(movie.getImages(), myViewHolder.mImage);

        } else if (holder instanceof ViewHolderAdMob) {
            final ViewHolderAdMob viewHolderAdMob = (ViewHolderAdMob) holder;

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AD_TYPE) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ads, parent, false);
            return new ViewHolderAdMob(view);
        }else if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_music, parent, false);
            return new MyViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // The count includes ad slots, since they are the null entries in the same list.
        return mMoviesList.size();
    }

}
