/*
 * Carries one video's details between Android components as a Parcelable: eleven string fields for
 * title, channel, counts, duration, thumbnail, publish time, stream, download link, download flag
 * and id, plus two selection flags. Each of the three constructors fills a different subset and
 * leaves the other strings null. writeToParcel and the Parcel constructor go through the same
 * thirteen fields in the same order, and CREATOR rebuilds an instance through that constructor.
 */
package com.daldelor.mjtube.Utils;

import android.os.Parcel;
import android.os.Parcelable;

public class Movie implements Parcelable {

    private String title;
    private String writer;
    private String view;
    private String like;
    private String duration;
    private String image;
    private String publish;
    private String stream;
    private String downloadurl;
    private String isdownload;
    private String id;
    /**
     * Per-item selection state kept with the data; it is written to and read from the parcel, so
     * it survives being passed between components.
     */
    private boolean isSelected = false;
    /**
     * Public, yet also reached through ismultiselect and setMultiselect; both routes change the
     * same field.
     */
    public boolean multiselect = false;

    /**
     * Fills only title, downloadurl, image and duration, with the download link as the second
     * argument. Every other string stays null, so getters such as getWriter or getId return null
     * for these instances.
     */
    public Movie(String title,String downloadurl,String image,String duration) {
        this.title=title;
        this.duration=duration;
        this.image=image;
        this.downloadurl=downloadurl;

    }

    /**
     * Fills every string field: likes goes to like, images to image, publish_time to publish and
     * video_id to id.
     */
    public Movie(String video_id,String title,String writer,String view, String likes,String duration,String images,String publish_time,String stream,String downloadurl, String isdownload) {
        this.title = title;
        this.writer = writer;
        this.view = view;
        this.like = likes;
        this.duration = duration;
        this.image = images;
        this.publish = publish_time;
        this.stream = stream;
        this.downloadurl = downloadurl;
        this.isdownload = isdownload;
        this.id = video_id;
    }

    /**
     * Takes the download link first and stores channel_name as writer; like, publish, isdownload
     * and id stay null. The three constructors are told apart by argument count (4, 11 or 7), not
     * by argument order.
     */
    public Movie(String strDowmloadUrl, String strTitle, String strImages, String channel_name, String stream, String duration,String view) {

        this.downloadurl=strDowmloadUrl;
        this.title=strTitle;
        this.image=strImages;
        this.writer=channel_name;
        this.duration=duration;
        this.stream=stream;
        this.view=view;

    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public String getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    /**
     * Reads the image field despite the plural name; likewise getLikes reads like and getViews
     * reads view.
     */
    public String getImages() {
        return image;
    }

    public String getIsdownload() {
        return isdownload;
    }

    public String getLikes() {
        return like;
    }

    public String getPublish() {
        return publish;
    }

    public String getStream() {
        return stream;
    }

    public String getTitle() {
        return title;
    }

    public String getViews() {
        return view;
    }

    public String getWriter() {
        return writer;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean ismultiselect() {
        return multiselect;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImages(String images) {
        this.image = images;
    }

    public void setIsdownload(String isdownload) {
        this.isdownload = isdownload;
    }

    public void setLikes(String likes) {
        this.like = likes;
    }

    public void setMultiselect(boolean selectable) {
        this.multiselect = selectable;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setViews(String views) {
        this.view = views;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is part of the format: Movie(Parcel) reads the same fields in the same
        // order, so adding or moving a field on one side only shifts every later value into the
        // wrong field. Null strings are written as null and read back as null.
        dest.writeString(this.title);
        dest.writeString(this.writer);
        dest.writeString(this.view);
        dest.writeString(this.like);
        dest.writeString(this.duration);
        dest.writeString(this.image);
        dest.writeString(this.publish);
        dest.writeString(this.stream);
        dest.writeString(this.downloadurl);
        dest.writeString(this.isdownload);
        dest.writeString(this.id);
        // Each flag is stored as one byte, 1 for true and 0 for false.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.multiselect ? (byte) 1 : (byte) 0);
    }

    protected Movie(Parcel in) {
        this.title = in.readString();
        this.writer = in.readString();
        this.view = in.readString();
        this.like = in.readString();
        this.duration = in.readString();
        this.image = in.readString();
        this.publish = in.readString();
        this.stream = in.readString();
        this.downloadurl = in.readString();
        this.isdownload = in.readString();
        this.id = in.readString();
        // Any non-zero byte reads back as true.
        this.isSelected = in.readByte() != 0;
        this.multiselect = in.readByte() != 0;
    }

    /**
     * Android looks this field up by the exact name CREATOR when unparceling, so it must stay
     * public static final.
     */
    public static final Parcelable.Creator<Movie> CREATOR = new Parcelable.Creator<Movie>() {
        @Override
        public Movie createFromParcel(Parcel source) {
            return new Movie(source);
        }

        @Override
        public Movie[] newArray(int size) {
            // Returns an array of the given size filled with nulls, used when a parcel holds an
            // array of Movie.
            return new Movie[size];
        }
    };
}
