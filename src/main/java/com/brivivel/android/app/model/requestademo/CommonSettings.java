/*
 * Application-wide display settings; showPoweredBy is false on a new instance.
 */
package com.brivivel.android.app.model.requestademo;

public class CommonSettings {
    public boolean showPoweredBy;
}
