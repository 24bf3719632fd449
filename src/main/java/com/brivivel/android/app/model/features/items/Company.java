package com.brivivel.android.app.model.features.items;

/**
 * A sponsor item of the "company" type.
 */
public class Company extends Sponsor {
}
