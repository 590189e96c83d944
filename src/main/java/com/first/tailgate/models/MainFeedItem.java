/*
 * Holds one feed entry's text fields, image links and photo gallery bucket id, and lets it cross
 * Android component boundaries as a Parcelable or be copied with cloneMfi. The Parcel constructor
 * reads fields in the same order writeToParcel writes them, and CREATOR rebuilds items through
 * that constructor.
 */
package com.first.tailgate.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Defines model for data coming from videos/news RSS feed
 */
public class MainFeedItem implements Parcelable, Cloneable{

    public String title;
    public String description;
    public String content;
    public String thumbnailLink;
    public String imageLink;
    public String link;

    // holds photos gallery bucket id
    public int photosBucketId;


    /**
     * Leaves every string null and photosBucketId 0, so callers fill the public fields directly
     * afterwards.
     */
    public MainFeedItem(){
    }

    /**
     * Parcelling constructor
     * @param in parcel to read the fields from
     */
    public MainFeedItem(Parcel in){
        // Must mirror writeToParcel exactly; reading link before title here would swap those two
        // values on the receiving side.
        title = in.readString();
        link = in.readString();
        description = in.readString();
        content = in.readString();
        imageLink = in.readString();
        thumbnailLink = in.readString();
        photosBucketId = in.readInt();
    }

    /**
     * Return a clone of {@link MainFeedItem}, or this item if cloning fails.
     */
    public MainFeedItem cloneMfi(){
        MainFeedItem item = null;
        try {
            // Object.clone makes a shallow copy, so the new item shares the same String references
            // as this one.
            item = (MainFeedItem) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("MainFeedItem","Cloning not allowed");
            // The fallback returns this same instance, so changes made through the result would
            // also change the original.
            item = this;
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(description);
        dest.writeString(content);
        dest.writeString(imageLink);
        dest.writeString(thumbnailLink);
        dest.writeInt(photosBucketId);
    }

    public static final Parcelable.Creator<MainFeedItem> CREATOR = new Parcelable.Creator<MainFeedItem>() {
        @Override
        public MainFeedItem createFromParcel(Parcel in) {
            return new MainFeedItem(in);
        }

        @Override
        public MainFeedItem[] newArray(int size) {
            return new MainFeedItem[size];
        }
    };

}
