/*
 * Sponsor record deserialized from JSON, with "sponsor" and "company" listed as subtypes. The keys
 * "name", "description" and "category" fill company, profile and level. processedLevel is ignored
 * by JSON and is used only to build the subtitle. It is Parcelable, with writeToParcel and the
 * private Parcel constructor sharing a single field order.
 */
package com.brivivel.android.app.model.features.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.ads.AdsTarget;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.utils.JsonUtils;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@JsonSubTypes({@JsonSubTypes.Type(name = "sponsor", value = Sponsor.class),
               @JsonSubTypes.Type(name = "company", value = Company.class)})
public class Sponsor implements Bookmarkable, SearchableItem, HasPriority, AdsTarget, Parcelable {

    public String id;
    public String company;
    public String website;
    public String email;
    public String phone;
    public String address;
    public String profile;
    public String type;
    public Map<String, Double> priority;
    // Reads "level" as a String[] through SafeStringArrayDeserializer. setCategory writes the same
    // field, so whichever of the two keys Jackson handles last wins.
    @JsonDeserialize(as = String[].class, using = JsonUtils.SafeStringArrayDeserializer.class)
    public String[] level;
    public Image logo;

    // Stays null after deserialization until it is assigned. Unlike most derived values, it is
    // written to and read from parcels.
    @JsonIgnore
    public String processedLevel;

    // The "name" key fills company, which also serves as the title and as the toString text.
    @JsonProperty("name")
    public void setName(String company) {
        this.company = company;
    }

    // The "description" key fills profile.
    @JsonProperty("description")
    public void setDescription(String profile) {
        this.profile = profile;
    }

    // The "category" key fills level.
    @JsonProperty("category")
    public void setCategory(String[] levels) {
        this.level = levels;
    }

    @Override
    public String toString() {
        return company;
    }

    @Override
    public List<String> searchBy() {
        return Arrays.asList(company, website, email, phone, address, profile);
    }

    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.sponsor;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    // Returns a fixed-size view of the level array, so level must be non-null.
    public List<String> getLevels() {
        return Arrays.asList(level);
    }

    @Override
    public String getTitle() {
        return company;
    }

    @Override
    public String getSubtitle() {
        // For example, processedLevel "Gold" gives "Gold Sponsor", and null gives no subtitle.
        return processedLevel != null ? processedLevel + " Sponsor" : null;
    }

    @Override
    public String getSubsubtitle() {
        return null;
    }

    // Requires logo to be non-null.
    @Override
    public String getIconUrl() {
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

    // Writes eight strings, then priority through Utils, then the level array, then
    // processedLevel, then logo with flags 0. Because processedLevel is included, the subtitle
    // survives the trip through a parcel. Any change here must be mirrored in Sponsor(Parcel).
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.company);
        dest.writeString(this.website);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.address);
        dest.writeString(this.profile);
        dest.writeString(this.type);
        Utils.saveMapToParcel(this.priority, dest);
        dest.writeStringArray(this.level);
        dest.writeString(this.processedLevel);
        dest.writeParcelable(this.logo, 0);
    }

    // Needed because declaring the Parcel constructor removes the implicit no-argument
    // constructor.
    public Sponsor() {
    }

    // Reads the fields back in the order writeToParcel wrote them.
    private Sponsor(Parcel in) {
        this.id = in.readString();
        this.company = in.readString();
        this.website = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.address = in.readString();
        this.profile = in.readString();
        this.type = in.readString();
        this.priority = Utils.readMapFromParcel(in);
        this.level = in.createStringArray();
        this.processedLevel = in.readString();
        this.logo = in.readParcelable(Image.class.getClassLoader());
    }

    // The Parcelable factory, which Android looks up by the name CREATOR.
    public static final Parcelable.Creator<Sponsor> CREATOR = new Parcelable.Creator<Sponsor>() {
        public Sponsor createFromParcel(Parcel source) {
            return new Sponsor(source);
        }

        public Sponsor[] newArray(int size) {
            return new Sponsor[size];
        }
    };
}
