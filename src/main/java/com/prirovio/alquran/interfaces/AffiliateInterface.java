/*
 * GetAffiliate calls it with the banner's image, link and track id, or with an error text.
 */
package com.prirovio.alquran.interfaces;

public interface AffiliateInterface {
    void onAffiliateLoaded(String imageUrl, String targetUrl, String trackId);
    void onAffiliateFailed(String error);
}
