/*
 * Exhibitor record filled from JSON and passed between Android components as a Parcelable. It
 * supplies search text, the exhibitor bookmark type, a priority map for ordering, and list display
 * text: company as the title, booth as the subtitle and the logo URL as the icon. writeToParcel
 * and the private Parcel constructor must handle the fields in exactly the same order.
 */
package com.brivivel.android.app.model.features.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.ads.AdsTarget;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Exhibitor implements SearchableItem, Bookmarkable, HasPriority, AdsTarget, Parcelable {

    public String profile;
    public String phone;
    public String address;
    public String booth;
    public String type;
    public String website;
    public String id;
    public String email;
    public String company;
    public Map<String, Double> priority;
    public String[] category;
    public Image logo;

    /**
     * Returns these six fields in this order, and null fields show up as null entries.
     */
    @Override
    public List<String> searchBy() {
        return Arrays.asList(profile, phone, address, website, email, company);
    }

    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.exhibitor;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    /**
     * Returns a fixed-size view backed by the category array, so category must be non-null.
     */
    public List<String> getCategories() {
        return Arrays.asList(category);
    }

    @Override
    public String getTitle() {
        return company;
    }

    @Override
    public String getSubtitle() {
        return booth;
    }

    @Override
    public String getSubsubtitle() {
        return null;
    }

    @Override
    public String getIconUrl() {
        // Requires logo to be non-null.
        return logo.getURL();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nine strings, then the priority map through Utils, then the category array, then the
     * logo with flags 0. Any change here must be mirrored in Exhibitor(Parcel), or every later
     * read will be misaligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.profile);
        dest.writeString(this.phone);
        dest.writeString(this.address);
        dest.writeString(this.booth);
        dest.writeString(this.type);
        dest.writeString(this.website);
        dest.writeString(this.id);
        dest.writeString(this.email);
        dest.writeString(this.company);
        Utils.saveMapToParcel(this.priority, dest);
        dest.writeStringArray(this.category);
        dest.writeParcelable(this.logo, 0);
    }

    /**
     * Needed because declaring the Parcel constructor removes the implicit no-argument
     * constructor.
     */
    public Exhibitor() {
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. A null category that was
     * written comes back as null.
     */
    private Exhibitor(Parcel in) {
        this.profile = in.readString();
        this.phone = in.readString();
        this.address = in.readString();
        this.booth = in.readString();
        this.type = in.readString();
        this.website = in.readString();
        this.id = in.readString();
        this.email = in.readString();
        this.company = in.readString();
        this.priority = Utils.readMapFromParcel(in);
        this.category = in.createStringArray();
        this.logo = in.readParcelable(Image.class.getClassLoader());
    }

    /**
     * The Parcelable factory, which Android looks up by the name CREATOR.
     */
    public static final Parcelable.Creator<Exhibitor> CREATOR = new Parcelable.Creator<Exhibitor>() {
        public Exhibitor createFromParcel(Parcel source) {
            return new Exhibitor(source);
        }

        public Exhibitor[] newArray(int size) {
            return new Exhibitor[size];
        }
    };
}
