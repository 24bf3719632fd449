/*
 * A day with a date and its sessions, which getItems returns as the same list object.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.model.features.HasItems;

import java.util.Date;
import java.util.List;

public class Day implements HasItems<Session> {
    public String id;
    public Date date;
    public List<Session> sessions;

    @Override
    public List<Session> getItems() {
        return sessions;
    }
}
