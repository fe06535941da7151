/*
 * Shows a mixed list of Movie rows and native ad rows in a RecyclerView. A null list entry marks
 * an ad slot: getItemViewType maps it to AD_TYPE, and onCreateViewHolder then inflates list_ads
 * with a ViewHolderAdMob. Non-null entries get youtube_layout with a MyViewHolder. Each ad holder
 * starts its own native ad request when it is created. The static index, shared by every ad holder
 * of this class across all adapter instances, rotates through the returned ads so that successive
 * slots show different ones. Movie rows are filled on each bind with title, writer, duration,
 * download badge and a Glide thumbnail.
 */
package com.daldelor.mjtube.Adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class TrendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Cursor into the list of ads that the ad holders read. Because it is static, it keeps
     * counting across every TrendAdapter instance and holder, and it wraps back to 0 once it
     * reaches the size of the current ad list.
     */
    private static int index = 0;

    private int VIEW_TYPE_ITEM = 1;
    private boolean isAdLoad = false;
    private List<Movie> mMoviesList;
    private Activity mContext;
    private String mInstance;

    /**
     * Changes only the bottom margin, and only when the view's layout params support margins;
     * otherwise the call does nothing. The value is in pixels, and requestLayout makes the new
     * margin take effect.
     */
    public static void setBottomMargin(View view, int bottomMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
            view.requestLayout();
        }
    }

    /**
     * The list may hold null entries, and each one becomes an ad slot.
     */
    public TrendAdapter(Activity mContext, List<Movie> mMoviesList, String instance) {
        this.mContext = mContext;
        this.mMoviesList = mMoviesList;
        this.mInstance=instance;
    }
    /**
     * Loads imgurl into imgview through Glide, tied to the activity, and shows the spinner mipmap
     * until the image arrives.
     */
    private void setImage(String imgurl, ImageView imgview)
    {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.mipmap.spinner);

        Glide.with(mContext).setDefaultRequestOptions(requestOptions).load(imgurl).into(imgview);
    }
    private int AD_TYPE=0;

    /**
     * A null entry gives AD_TYPE (0) and any Movie gives VIEW_TYPE_ITEM (1). These are the only
     * two values produced.
     */
    @Override
    public int getItemViewType(int position) {
        if (mMoviesList.get(position) == null) {
            return AD_TYPE;
        }
        return VIEW_TYPE_ITEM;
    }
    public RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps the RecyclerView this adapter is attached to in a public field for other code to
        // reach.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                 final int position) {
        if (viewHolder instanceof MyViewHolder) {
            // The last row gets 60 dp converted with the system density, so a density of 3.0 gives
            // 180 px. Every other row gets a fixed 25 px whatever the density. Both branches set
            // the margin because holders are recycled: a view that was once last would otherwise
            // keep the large margin.
            if(position + 1 == getItemCount())
            {
                setBottomMargin(viewHolder.itemView, (int) (60 * Resources.getSystem().getDisplayMetrics().density));
            }
            else
            {
                setBottomMargin(viewHolder.itemView,25);
            }

            Movie movie = mMoviesList.get(position);
            MyViewHolder holder = (MyViewHolder) viewHolder;
            holder.mTitle.setText(movie.getTitle());
            holder.mView.setText("by: "+movie.getWriter());
            // When the duration is "search", in any case, the duration view is left empty.
            if(!"search".equalsIgnoreCase(movie.getDuration())){
                holder.mDuration.setText(movie.getDuration());
            }else {
                holder.mDuration.setText("");
            }
            // "0" shows the download badge and any other non-empty value hides it. A null or empty
            // value leaves the visibility as the layout or an earlier bind left it.
            if(!TextUtils.isEmpty(movie.getIsdownload())) {
                if(movie.getIsdownload().equalsIgnoreCase("0")) {
                    holder.mDownload.setVisibility(View.VISIBLE);
                }else {
                    holder.mDownload.setVisibility(View.GONE);
                }
            }


            setImage(movie.getImages(), holder.mImage);

        }
        else if (viewHolder instanceof ViewHolderAdMob) {
            ViewHolderAdMob holder = (ViewHolderAdMob) viewHolder;
        }

        }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // View type 0 builds an ad row and view type 1 builds a movie row.
        if (viewType == AD_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ads, parent, false);
            return new ViewHolderAdMob(view);
        }else if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_layout, parent, false);
            return new MyViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mMoviesList.size();
    }

    /**
     * The constructor hides the ad container, shows a loading text and asks for four native ads.
     * The listener then reveals the container and fills the image, title and description from one
     * chosen ad. The request happens only at creation, so a recycled ad holder keeps the ad it
     * first received.
     */
    public class ViewHolderAdMob extends RecyclerView.ViewHolder {

       public ImageView imgFreeApp=null;
        public TextView txtFreeApp=null;
        public TextView txtDesApp=null;

        public Button install=null;

         /**
          * Stays null until onReceiveAd picks an ad from the response.
          */
         NativeAdDetails nativeAd=null;
        public LinearLayout mAdLay;
        public ViewHolderAdMob(@NonNull View itemView) {
            super(itemView);
            mAdLay=itemView.findViewById(R.id.list_ad);

            imgFreeApp=itemView.findViewById(R.id.imgFreeApp);
            txtFreeApp=itemView.findViewById(R.id.txtFreeApp);
            txtDesApp=itemView.findViewById(R.id.txtDesApp);
            install=itemView.findViewById(R.id.installApp);



            // Kept hidden until an ad arrives, so an empty slot takes up no space.
            mAdLay.setVisibility(View.GONE);

            if(txtFreeApp!=null)
                txtFreeApp.setText("Loading Native Ad...");

            final StartAppNativeAd nativeAds= new StartAppNativeAd(mContext);

            AdEventListener adListener= new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    // The container is shown before the ad list is checked; if the list turns out
                    // to be empty, it is hidden again below.
                    if(mAdLay.getVisibility()==View.GONE)
                        mAdLay.setVisibility(View.VISIBLE);

                    ArrayList<NativeAdDetails> nativeAds1= nativeAds.getNativeAds();
                    if (nativeAds1.size()>0)
                    {
                        // With four ads and index at 2, this slot takes ad 2 and index becomes 3.
                        // When index reaches 4, the else branch resets it, takes ad 0 and leaves
                        // index at 1. A later response with fewer ads than index also restarts at
                        // 0 through that branch.
                        if(index < nativeAds1.size())
                        {
                            nativeAd = nativeAds1.get(index);
                            index++;
                        }
                        else
                        {
                            index = 0;
                            nativeAd = nativeAds1.get(index);
                            index++;
                        }
                    }
                    else {
                        mAdLay.setVisibility(View.GONE);
                    }

                    // Views are wired only when an ad was picked; an empty response leaves
                    // nativeAd null and skips this block.
                    if (nativeAd != null){

                        // Registering both the container and the install button lets the ad SDK
                        // handle taps on either one.
                        nativeAd.registerViewForInteraction(mAdLay);
                        nativeAd.registerViewForInteraction(install);
                        if(imgFreeApp!=null && txtFreeApp!=null && txtDesApp!=null) {

                            imgFreeApp.setEnabled(true);
                            txtFreeApp.setEnabled(true);
                            txtDesApp.setEnabled(true);
                            install.setEnabled(true);
                            // The bitmap comes from the automatic bitmap download requested in the
                            // load preferences below.
                            imgFreeApp.setImageBitmap(nativeAd.getImageBitmap());
                            txtFreeApp.setText(nativeAd.getTitle());
                            txtDesApp.setText(nativeAd.getDescription());
                        }
                    }

                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    // A failed request hides the slot and swaps the loading text for an error
                    // message.
                    if(mAdLay.getVisibility()==View.VISIBLE)
                        mAdLay.setVisibility(View.GONE);
                    if(txtFreeApp!=null)
                        txtFreeApp.setText("Error while loading Native Ad");

                }
            };

            Display display = mContext.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics ();
            display.getMetrics(outMetrics);
            // The default display's width in pixels picks the primary image size option: 720 or
            // more uses 3, and smaller screens use 2. A 1080-pixel-wide screen, for example, takes
            // the first branch. Both branches ask for four ads with automatic bitmap download.
            float display_width = outMetrics.widthPixels;

            if(display_width>=720)
                nativeAds.loadAd(new NativeAdPreferences()
                        .setAdsNumber(4)
                        .setAutoBitmapDownload(true)
                        .setPrimaryImageSize(3),adListener);
            else
                nativeAds.loadAd(new NativeAdPreferences()
                        .setAdsNumber(4)
                        .setAutoBitmapDownload(true)
                        .setPrimaryImageSize(2),adListener);


        }
        /**
         * Builds a banner whose listener shows the ad container on success and hides it on
         * failure. The banner is then added to the container with rules for horizontal centering
         * and bottom alignment.
         */
        private void loadAd()

        {
             Banner banner = new Banner(mContext, new BannerListener() {
                 @Override
                 public void onReceiveAd(View view) {
                     if(mAdLay.getVisibility()==View.GONE)
                        mAdLay.setVisibility(View.VISIBLE);
                 }

                 @Override
                 public void onFailedToReceiveAd(View view) {
                     if(mAdLay.getVisibility()==View.VISIBLE)
                         mAdLay.setVisibility(View.GONE);

                 }

                 @Override
                 public void onClick(View view) {

                 }

                 @Override
                 public void onImpression(View view) {


                 }
             });

            // Set layout parameters, if required
            RelativeLayout.LayoutParams bannerParameters =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


            // Add the banner to the ad layout
            mAdLay.addView(banner, bannerParameters);

        }
    }




    /**
     * Caches the movie row's views and sizes the thumbnail container once, at creation rather than
     * on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

       private TextView mView;
        private TextView mDuration;
        public ImageView mImage;
        private RelativeLayout mDownload;
        private RelativeLayout mRelativeLayout;


        public MyViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.title);
            mView = (TextView) view.findViewById(R.id.view);
            mDuration = (TextView) view.findViewById(R.id.duration);
            mImage = (ImageView) view.findViewById(R.id.thumbnail);
            mDownload = (RelativeLayout) view.findViewById(R.id.download);
            mRelativeLayout = (RelativeLayout) view.findViewById(R.id.thumbLay);

            final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            Display mDisplay = mContext.getWindowManager().getDefaultDisplay();
            mDisplay.getMetrics(mDisplayMetrics);
            // The thumbnail height is a third of the display height, so a 1920-pixel-tall display
            // gives 640 px.
            int mScreenWidth = mDisplayMetrics.widthPixels/3;
            int mScreenHeight = mDisplayMetrics.heightPixels/3;
            mRelativeLayout.getLayoutParams().height = mScreenHeight;

        }
    }
}
