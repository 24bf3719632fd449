package com.brivivel.android.app.model.profile;

import java.util.Map;

/**
 * settings holds flags such as "disable_<network>".
 */
public class Badge {
    public String id;
    public String rev;
    public Attributes attrs;
    public Map<String, Boolean> settings;
}
