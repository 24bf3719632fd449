package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.model.features.HasItems;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;
import java.util.List;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Day implements HasItems<Session> {
    public String id;
    public Date date;
    public List<Session> sessions;

    @Override
    public List<Session> getItems() {
        return sessions;
    }
}
