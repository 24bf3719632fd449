package com.brivivel.android.app.model.profile;

import java.util.Map;

/**
 * The user's profile. social maps a network name to the account id on it; settings holds string
 * values such as "disable_messaging" and "<network>_metadata" (a JSON string).
 */
public class Profile {
    public String id;
    public boolean isBanned;
    public Map<String, String> social;
    public Map<String, String> settings;
}
