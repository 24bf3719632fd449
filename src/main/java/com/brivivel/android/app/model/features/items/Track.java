package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;

public class Track implements SearchableItem {

    /**
     * The "all tracks" entry of the track picker. It is not part of any schedule.
     */
    public static final Track ALL = new Track();

    static {
        ALL.title = "All";
    }

    public String id;
    public String title;
    public String color;

    @JsonIgnore
    public boolean isChecked;

    @Override
    public List<String> searchBy() {
        return Arrays.asList(title);
    }
}
