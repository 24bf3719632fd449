/*
 * Briefcase entries of one response; each element is read as the subclass named by its type
 * property.
 */
package com.brivivel.android.app.model.briefcase;

import java.util.List;

public class BriefcaseListResponse {
    public List<Briefcase> items;
}
