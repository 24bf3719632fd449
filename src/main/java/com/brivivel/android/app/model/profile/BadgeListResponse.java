/*
 * Holds the badges read from one badge list answer, in items.
 */
package com.brivivel.android.app.model.profile;

import java.util.List;

public class BadgeListResponse {
    public List<Badge> items;
}
