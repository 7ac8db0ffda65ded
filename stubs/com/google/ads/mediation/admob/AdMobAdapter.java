package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter (Google Mobile Ads SDK, not available here): the key under which a request's
 * AdMob extras are filed.
 */
public class AdMobAdapter {
}
