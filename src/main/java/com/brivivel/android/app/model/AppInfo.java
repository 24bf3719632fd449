package com.brivivel.android.app.model;

/**
 * Build-time information about the application. single is true for a one-event app, social when
 * it has the social features. settings holds its access code gate.
 */
public class AppInfo {

    /**
     * With passwordProtection on, the app opens only after password (and username, when set) is
     * entered. email is the address users can write to for help.
     */
    public static class Settings {
        public boolean passwordProtection;
        public String password;
        public String username;
        public String email;
    }

    public String name;
    public String splashUrl;
    public boolean single;
    public boolean social;
    public Settings settings;
}
