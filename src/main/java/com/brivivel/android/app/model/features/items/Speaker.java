/*
 * Person record read from JSON, where "type" selects Speaker for "speaker" or Member for "member".
 * It supplies search text, the speaker bookmark type, priority, and display text built from the
 * name, position, company and photo. It is Parcelable, with writeToParcel and the private Parcel
 * constructor sharing a single field order.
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
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * visible = true also stores the "type" value in the type field, which getType returns and
 * writeToParcel saves.
 */
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "speaker", value = Speaker.class),
        @JsonSubTypes.Type(name = "member", value = Member.class)
})
public class Speaker implements Bookmarkable, SearchableItem, HasPriority, AdsTarget, Parcelable {

    public String lastName;
    public Map<String, Double> priority;
    public String position;
    public String phone;
    public String type;
    public String id;
    public String firstName;
    public String email;
    public String description;
    public String company;
    public List<String> scheduleSessions;
    public String[] group;
    public Image photo;

    // For example, firstName "A", lastName "B" and priority {main=1.0} give "A B {{main=1.0}}",
    // and a null name part prints as "null".
    @Override
    public String toString() {
        return firstName + " " + lastName + " {" + priority + "}";
    }

    @Override
    public List<String> searchBy() {
        // The first entry joins first and last name with a space so that a search for the full
        // name can match, and a null part becomes the text "null".
        return Arrays.asList(firstName + " " + lastName, position, phone, email, description, company);
    }

    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.speaker;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    // Returns a fixed-size view of the group array, so group must be non-null.
    public List<String> getGroup() {
        return Arrays.asList(group);
    }

    @Override
    public String getTitle() {
        return firstName + " " + lastName;
    }

    @Override
    public String getSubtitle() {
        return position;
    }

    @Override
    public String getSubsubtitle() {
        return company;
    }

    // Requires photo to be non-null.
    @Override
    public String getIconUrl() {
        return photo.getURL();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Writes the fields in declaration order: priority goes through Utils, scheduleSessions
    // through writeList, group as a string array, and photo with the caller's flags. The Parcel
    // constructor must read them in this same sequence.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.lastName);
        Utils.saveMapToParcel(this.priority, dest);
        dest.writeString(this.position);
        dest.writeString(this.phone);
        dest.writeString(this.type);
        dest.writeString(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.email);
        dest.writeString(this.description);
        dest.writeString(this.company);
        dest.writeList(this.scheduleSessions);
        dest.writeStringArray(this.group);
        dest.writeParcelable(this.photo, flags);
    }

    // Needed because declaring the Parcel constructor removes the implicit no-argument
    // constructor.
    public Speaker() {
    }

    private Speaker(Parcel in) {
        this.lastName = in.readString();
        this.priority = Utils.readMapFromParcel(in);
        this.position = in.readString();
        this.phone = in.readString();
        this.type = in.readString();
        this.id = in.readString();
        this.firstName = in.readString();
        this.email = in.readString();
        this.description = in.readString();
        this.company = in.readString();
        // readList appends into an existing list, so a fresh list is created before it is called.
        this.scheduleSessions = new ArrayList<>();
        in.readList(this.scheduleSessions, List.class.getClassLoader());
        this.group = in.createStringArray();
        this.photo = in.readParcelable(Image.class.getClassLoader());
    }

    // Factory that rebuilds a Speaker from a parcel.
    public static final Parcelable.Creator<Speaker> CREATOR = new Parcelable.Creator<Speaker>() {
        public Speaker createFromParcel(Parcel source) {
            return new Speaker(source);
        }

        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };
}
