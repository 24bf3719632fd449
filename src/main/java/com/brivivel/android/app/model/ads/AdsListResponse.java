/*
 * Response body that carries the ad list in items.
 */
package com.brivivel.android.app.model.ads;

import java.util.List;

public class AdsListResponse {
    public List<Advertisement> items;
}
