/*
 * Hides one ad as a briefcase entry whose id is built from the ad id alone, so hiding the same ad
 * again replaces the earlier entry rather than adding one.
 */
package com.brivivel.android.app.model.briefcase;

/**
 * Hides the ad whose id is attrs.targetId.
 */
public class AdsHideBriefcase extends Briefcase<AdsHideBriefcase.AdsHideAttrs> {

    public static class AdsHideAttrs {
        public String targetId;
    }

    /**
     * The no-argument constructor lets the entry be read back from JSON, with every field filled
     * by the reader.
     */
    public AdsHideBriefcase() {
    }

    public AdsHideBriefcase(String adId) {
        // For ad a1 the id is "ads.hide_a1"; there is no event, and active is true, so the entry
        // starts not hidden.
        super("ads.hide", "ads.hide_" + adId, null, true, new AdsHideAttrs());
        attrs.targetId = adId;
    }
}
