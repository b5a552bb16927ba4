/*
 * Shows an affiliate image in the home ad slot in place of a Mobile Ads banner. When GetAffiliate
 * reports a result, the image view is built on the UI thread and loaded with Glide, and
 * HomeAffiliateImageListener puts it into the slot once the image is ready.
 */
package com.prirovio.alquran;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prirovio.alquran.helpers.GetAffiliate;
import com.prirovio.alquran.interfaces.AffiliateInterface;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

class HomeAffiliateBanner implements AffiliateInterface {

    final ActivityHome activity;
    final GetAffiliate affiliate;

    HomeAffiliateBanner(ActivityHome activity, GetAffiliate getAffiliate) {
        this.activity = activity;
        this.affiliate = getAffiliate;
    }

    @Override
    public void onAffiliateLoaded(String imageUrl, String targetUrl, String trackId) {
        // Skipped when the activity is closing, since the view would never be shown.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> loadAffiliateImage(imageUrl, affiliate, trackId, targetUrl));
        }
    }

    private void loadAffiliateImage(String imageUrl, GetAffiliate getAffiliate, String trackId, String targetUrl) {
        ImageView imageAppAds = new ImageView(activity);

        float density = activity.getResources().getDisplayMetrics().density;
        int widthDp = activity.getResources().getConfiguration().screenWidthDp;
        // Banner sizes in dp: screens at least 400 dp wide get 400x60, others 320x50. For example,
        // at 411 dp and density 2.625 the view is 1050x157 px.
        int width = widthDp >= 400 ? 400 : 320;

        int height = (width == 320) ? 50 : 60;

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                (int) (width * density),
                (int) (height * density)
        );
        bannerParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageAppAds.setLayoutParams(bannerParams);
        imageAppAds.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            Glide.with(imageAppAds)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .listener(new HomeAffiliateImageListener(this, imageAppAds, getAffiliate, trackId, targetUrl))
                    .into(imageAppAds);
        } catch (Exception ignored){

        }
    }

    /**
     * On failure nothing is added, so the slot keeps whatever it held.
     */
    @Override
    public void onAffiliateFailed(String error) {

    }
}
