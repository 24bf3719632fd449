package com.brivivel.android.app.model.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An uploaded image. origin.cropUrl is the address of the image to show.
 */
public class Image implements Parcelable {

    public static class Origin {
        public String cropUrl;
    }

    public Origin origin;

    public String getURL() {
        return origin != null ? origin.cropUrl : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the url is written; a missing origin is written as null and read back as null.
        dest.writeString(origin != null ? origin.cropUrl : null);
    }

    public Image() {
    }

    private Image(Parcel in) {
        String cropUrl = in.readString();
        if (cropUrl != null) {
            origin = new Origin();
            origin.cropUrl = cropUrl;
        }
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
