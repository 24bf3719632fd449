/*
 * A named file attached to a session, given by its name and url.
 */
package com.brivivel.android.app.model.features.items;

public class FileItem {
    public String name;
    public String url;
}
