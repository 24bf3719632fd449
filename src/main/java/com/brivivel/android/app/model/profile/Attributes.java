package com.brivivel.android.app.model.profile;

/**
 * What a badge shows. icon is an image url.
 */
public class Attributes {
    public String name;
    public String icon;
    public String company;
    public String position;
    public String objective;
}
