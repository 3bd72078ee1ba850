/*
 * Stand-in for the Adivery ad SDK's own native ad (see com.adivery.sdk.Adivery): plain text
 * fields built from the placement id, and counts of the impressions and clicks recorded on it.
 */
package com.adivery.sdk.networks.adivery;

import com.adivery.sdk.NativeAd;

public class AdiveryNativeAd extends NativeAd {
    private final String placementId;
    private int impressions;
    private int clicks;

    public AdiveryNativeAd(String placementId) {
        this.placementId = placementId;
    }

    public String getHeadline() {
        return "Ad " + placementId;
    }

    public String getDescription() {
        return "An ad for placement " + placementId;
    }

    public String getAdvertiser() {
        return "Advertiser " + placementId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getIconUrl() {
        return "https://ads.invalid/" + placementId + "/icon.png";
    }

    public String getImageUrl() {
        return "https://ads.invalid/" + placementId + "/image.png";
    }

    public void recordImpression() {
        impressions++;
    }

    public void recordClick() {
        clicks++;
    }

    public int getImpressions() {
        return impressions;
    }

    public int getClicks() {
        return clicks;
    }
}
