/*
 * Carries name, position, company and icon URL as a Parcelable, with factories that fill the
 * fields each source provides. Parceling writes and reads the four strings in one fixed order.
 */
package com.brivivel.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;

/**
 * Values that prefill a new badge.
 */
public class ProfileDataBundle implements Parcelable {

    public String name;
    public String position;
    public String company;
    public String iconUrl;

    public ProfileDataBundle() {
    }

    /**
     * Only name and icon URL are set, so position and company stay null.
     */
    public static ProfileDataBundle fromSocialPerson(SocialPerson person) {
        ProfileDataBundle bundle = new ProfileDataBundle();
        bundle.name = person.name;
        bundle.iconUrl = person.avatarURL;
        return bundle;
    }

    public static ProfileDataBundle fromEventbriteAttendee(EventbriteAttendee attendee) {
        // Only the name is set, so the other three fields stay null.
        ProfileDataBundle bundle = new ProfileDataBundle();
        bundle.name = attendee.name;
        return bundle;
    }

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel reads are positional, so this order must match the Parcel constructor.
        dest.writeString(this.name);
        // Null strings are written too, and readString gives them back as null.
        dest.writeString(this.position);
        dest.writeString(this.company);
        dest.writeString(this.iconUrl);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private ProfileDataBundle(Parcel in) {
        this.name = in.readString();
        this.position = in.readString();
        this.company = in.readString();
        this.iconUrl = in.readString();
    }

    /**
     * Android finds this field by its name CREATOR to rebuild bundles from a Parcel.
     */
    public static final Parcelable.Creator<ProfileDataBundle> CREATOR = new Parcelable.Creator<ProfileDataBundle>() {
        public ProfileDataBundle createFromParcel(Parcel source) {
            return new ProfileDataBundle(source);
        }

        public ProfileDataBundle[] newArray(int size) {
            return new ProfileDataBundle[size];
        }
    };
}
