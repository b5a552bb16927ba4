/*
 * Glide callback that places a loaded affiliate image into the home ad slot and makes it
 * clickable. A tap records the click through GetAffiliate and then opens the target link with an
 * ACTION_VIEW intent.
 */
package com.prirovio.alquran;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.prirovio.alquran.helpers.GetAffiliate;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class HomeAffiliateImageListener implements RequestListener<Drawable> {

    final ImageView view;
    final GetAffiliate affiliate;
    final String trackId;
    final String linkUrl;

    final HomeAffiliateBanner owner;

    HomeAffiliateImageListener(HomeAffiliateBanner banner, ImageView imageView, GetAffiliate getAffiliate, String trackId, String linkUrl) {
        this.owner = banner;
        this.view = imageView;
        this.affiliate = getAffiliate;
        this.trackId = trackId;
        this.linkUrl = linkUrl;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        View.OnClickListener affiliateClick = clicked -> {
            affiliate.trackClick(owner.activity, trackId);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            owner.activity.startActivity(intent);
        };
        // The view is added only while the slot is still attached to a window, so a closed home
        // screen is left alone; it then replaces whatever the slot held on a white background.
        if (ActivityHome.adsLayoutOf(owner.activity) != null && ActivityHome.adsLayoutOf(owner.activity).isAttachedToWindow()) {
            view.setOnClickListener(affiliateClick);
            ActivityHome.adsLayoutOf(owner.activity).removeAllViews();
            ActivityHome.adsLayoutOf(owner.activity).setBackgroundColor(Color.WHITE);
            ActivityHome.adsLayoutOf(owner.activity).addView(view);
        }
        // Returning false lets Glide set the drawable on the view as usual.
        return false;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Returning false lets Glide handle the failure normally; the view was never added, so the
        // slot is unchanged.
        return false;
    }
}
