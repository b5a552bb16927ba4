/*
 * Builds a shareable image of a Quran passage: text received through intent extras is laid over a
 * background drawable, and the user can toggle each text part, resize the text, drag the text
 * block vertically and show or hide a badge. computeTextSizes picks a starting size from the
 * combined text length and the screen class. Every checkbox or size button writes a field and then
 * calls updateViews, which re-renders all texts from those fields. Sharing draws the image
 * container into a JPEG in a QuranShare folder, offers it through a send chooser and asks the
 * media scanner to index it.
 */
package com.prirovio.alquran;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import com.prirovio.alquran.arabic.TextViewArabic;
import com.prirovio.alquran.helpers.FontHelper;
import com.prirovio.alquran.tajweed.MyTajweed;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Screen state lives in fields that the listeners change and updateViews reads, so any new option
 * needs a field, a listener that sets it, and a branch in updateViews.
 */
public class ActivityImageShareDetail extends AppCompatActivity {
    private Context context;
    private RelativeLayout imageContainer;
    private RelativeLayout transparentContainer;
    /**
     * Drawable resource id from the "imgResID" extra; it is loaded as the background and also
     * chooses the overlay color.
     */
    private int imageResId;
    private ImageView imageBg, badgeImage;
    private TextViewArabic tvArabic;
    private TextView tvLatin;
    private AppCompatTextView tvTranslation, tvQs, tvSays, badgeDomain;
    private AppCompatImageButton btnPlus, btnMinus;

    /**
     * Flags for each optional text part; showLatin can be switched off by computeTextSizes before
     * the checkboxes are initialised from it.
     */
    private boolean showArabic = true, showTajweed = true, showArabicNumber = true, showLatin = true, showTranslation = true, showBadge = true, lightTheme;
    private AppCompatCheckBox checkArabic, checkTajweed, checkArabicNumber, checkLatin, checkTranslation, checkBadge;
    /**
     * The initial values are placeholders: computeTextSizes replaces textSize and sets the bounds
     * to six either side of it, and sizeBoost stays 0 unless the screen is large or extra large.
     */
    private int textSize = 14, minTextSize = 14 - 5, maxTextSize = 14 + 5, sizeBoost=0;
    /**
     * Start as empty strings so the text exists before the intent extras are read; only says is
     * filled from resources rather than extras.
     */
    private String says = "", arabic = "", arabicNumber = "", latin = "", translation = "", qs = "";
    private RelativeLayout textContainer;

    // ===== DRAGGABLE TEXT VIEW =====
    private float dragOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings must be loaded first because the theme, full-screen mode, Arabic font type and
        // Latin mode below all read from them.
        App.instance.settings.load(ActivityImageShareDetail.this);
        lightTheme = App.instance.settings.isLightTheme(ActivityImageShareDetail.this);
        // setTheme has to run before super.onCreate and setContentView, otherwise the dark theme
        // would not apply to the inflated views.
        if (!lightTheme) {
            setTheme(R.style.AndiThemeWithHeaderDark);
        }
        super.onCreate(savedInstanceState);
        // Zero transition animations on entry, matched by the same call in onPause for the exit.
        this.overridePendingTransition(0, 0);
        setContentView(R.layout.activity_image_share_detail);
        context = ActivityImageShareDetail.this;

        // Make UI full screen for images if enabled
        Window window = getWindow();
        // Android 11 and later use the insets controller to hide or show system bars, while older
        // versions toggle the legacy FLAG_FULLSCREEN window flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                if (App.instance.settings.fullScreen) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // With bars hidden, a swipe shows them briefly and they hide again on their
                    // own.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (App.instance.settings.fullScreen) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            window.setAttributes(attrs);
        }

        // INIT DATA
        says = getResources().getString(R.string.msg_share_say);
        if (getIntent().getExtras() != null) {
            // Extra keys read here are imgResID, arabic, arabicNumber, latin, translation and qs;
            // a missing string extra yields null.
            imageResId = Objects.requireNonNull(getIntent().getExtras()).getInt("imgResID");
            arabic = Objects.requireNonNull(getIntent().getExtras()).getString("arabic");
            arabicNumber = Objects.requireNonNull(getIntent().getExtras()).getString("arabicNumber");
            latin = Objects.requireNonNull(getIntent().getExtras()).getString("latin");
            translation = Objects.requireNonNull(getIntent().getExtras()).getString("translation");
            qs = Objects.requireNonNull(getIntent().getExtras()).getString("qs");
        } else {
            finish();
        }

        // TOOLBAR
        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setCustomView(R.layout.toolbar_image_share);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher_back);
                TextView tv = getSupportActionBar().getCustomView().findViewById(R.id.titleBar);
                // Removes every round bracket from the reference before showing it as the toolbar
                // title, wherever the brackets appear.
                tv.setText(qs.replaceAll("[()]", ""));
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // IMAGE CONTAINER & BG
        imageContainer = findViewById(R.id.imageContainer);
        transparentContainer = findViewById(R.id.transparentContrainer);
        imageBg = findViewById(R.id.imageBg);
        // Glide loads the drawable and center-crops it, so the background fills the container
        // without distortion.
        Glide.with(ActivityImageShareDetail.this).load(imageResId).centerCrop().into(imageBg);
        // Background bg1 gets a plain white overlay, and any other background gets the bgShare80
        // color instead.
        if (imageResId == R.drawable.bg1) {
            transparentContainer.setBackgroundColor(App.getColorCompat(ActivityImageShareDetail.this, R.color.white));
        } else {
            transparentContainer.setBackgroundColor(App.getColorCompat(ActivityImageShareDetail.this, R.color.bgShare80));
        }
        // Both badge views must be found before computeTextSizes, which resizes them on tablets.
        badgeImage = findViewById(R.id.badgeImage);
        badgeDomain = findViewById(R.id.badgeDomain);

        // SCREEN DIMENSIONS & DENSITY
        computeTextSizes();

        // TEXT CONTAINER & CONTROL
        textContainer = findViewById(R.id.textContainer);
        checkArabic = findViewById(R.id.checkArabic);
        checkTajweed = findViewById(R.id.checkTajweed);
        checkArabicNumber = findViewById(R.id.checkArabicNumber);
        checkLatin = findViewById(R.id.checkLatin);
        checkTranslation = findViewById(R.id.checkTranslation);
        checkBadge = findViewById(R.id.checkBadge);
        // TEXTS
        tvSays = findViewById(R.id.tvSays);
        tvArabic = findViewById(R.id.tvArabic);
        tvLatin = findViewById(R.id.tvLatin);
        tvTranslation = findViewById(R.id.tvTranslation);
        tvQs = findViewById(R.id.tvQs);
        // Called after computeTextSizes so the first render already uses the fitted size and any
        // Latin hiding.
        updateViews(); // SET TEXT, SIZE, VISIBILITY

        // DRAGGABLE TEXT CONTAINER (VERTICAL ONLY)
        textContainer.setOnTouchListener(new DragUpDownTextView());

        // CHECK FUNCTION
        checkArabic.setChecked(showArabic);
        checkArabic.setOnCheckedChangeListener(this::onArabicToggled);
        checkTajweed.setChecked(showTajweed);
        checkTajweed.setOnCheckedChangeListener(this::onTajweedToggled);
        checkArabicNumber.setChecked(showArabicNumber);
        checkArabicNumber.setOnCheckedChangeListener(this::onArabicNumberToggled);
        checkLatin.setChecked(showLatin);
        checkLatin.setOnCheckedChangeListener(this::onLatinToggled);
        checkTranslation.setChecked(showTranslation);
        checkTranslation.setOnCheckedChangeListener(this::onTranslationToggled);
        checkBadge.setChecked(showBadge);
        checkBadge.setOnCheckedChangeListener(this::setBadgeVisible);
        // SIZE ADJUSTMENT BUTTON
        btnPlus = findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(this::increaseTextSize);
        btnMinus = findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(this::decreaseTextSize);
        // BUTTON SHARE
        ExtendedFloatingActionButton fab = findViewById(R.id.fabShare);
        fab.setOnClickListener(this::shareImage);
    }


    // ===========================================================
    // HELPER FUNCTIONS
    // ===========================================================
    private void onArabicToggled(CompoundButton button, boolean isChecked) {
        showArabic = isChecked;
        // Tajweed colouring and the verse-number suffix only affect the Arabic line, so their
        // checkboxes are disabled while Arabic is hidden.
        checkTajweed.setEnabled(isChecked);
        checkArabicNumber.setEnabled(isChecked);
        updateViews();
    }

    private void onTajweedToggled(CompoundButton button, boolean isChecked) {
        showTajweed = isChecked;
        updateViews();
    }

    private void onArabicNumberToggled(CompoundButton button, boolean isChecked) {
        showArabicNumber = isChecked;
        updateViews();
    }

    private void onLatinToggled(CompoundButton button, boolean isChecked) {
        showLatin = isChecked;
        updateViews();
    }

    private void onTranslationToggled(CompoundButton button, boolean isChecked) {
        showTranslation = isChecked;
        updateViews();
    }

    private void setBadgeVisible(CompoundButton button, boolean isChecked) {
        // Changes only the visibility of the two badge views; the showBadge field is not written,
        // and updateViews is not involved.
        if (isChecked) {
            badgeImage.setVisibility(View.VISIBLE);
            badgeDomain.setVisibility(View.VISIBLE);
        } else {
            badgeImage.setVisibility(View.GONE);
            badgeDomain.setVisibility(View.GONE);
        }
    }

    private void increaseTextSize(View view) {
        // Stays within bounds set by computeTextSizes; with a fitted size of 12 the buttons move
        // it between 6 and 18.
        if (textSize < maxTextSize) textSize++;
        updateViews();
    }

    private void decreaseTextSize(View view) {
        if (textSize > minTextSize) textSize--;
        updateViews();
    }

    private void shareImage(View view) {
        // Passes the whole image container, so the snapshot includes the background, overlay,
        // badge and the text block wherever it has been dragged.
        saveAndShareImage(imageContainer);
    }

    private void computeTextSizes() {
        int totalLength = (arabic + arabicNumber + latin + translation).length();
        // Both flags test the same masked size class against different constants, so at most one
        // of them is true.
        boolean isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isTablet10 = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        DisplayMetrics metrics = new DisplayMetrics();
        // The same metrics give density for the badge choice below and pixel width for the
        // small-screen check further down.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        // On large screens Arabic gets 3 extra sp; badge width and height are set in raw pixels,
        // with a larger pair on screens denser than medium.
        if (isTablet) {
            sizeBoost = 3;
            if (densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
                badgeImage.getLayoutParams().width = 217;
                badgeImage.getLayoutParams().height = 36;
                badgeImage.requestLayout();
                badgeDomain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                badgeImage.getLayoutParams().width = 133;
                badgeImage.getLayoutParams().height = 22;
                badgeImage.requestLayout();
                badgeDomain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        }
        // Extra-large screens get 4 extra sp for Arabic and their own badge pixel sizes and label
        // text sizes.
        if (isTablet10) {
            sizeBoost = 4;
            if (densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
                badgeImage.getLayoutParams().width = 424;
                badgeImage.getLayoutParams().height = 70;
                badgeImage.requestLayout();
                badgeDomain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            } else {
                badgeImage.getLayoutParams().width = 224;
                badgeImage.getLayoutParams().height = 37;
                badgeImage.requestLayout();
                badgeDomain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }
        }
        // COMPUTE SIZE TEXT TO FIT THE SCREEN AUTOMATICALLY
        if (totalLength > 3000) {
            showLatin = false;
            textSize = 6;
            if (isTablet) textSize = 11;           // Tablet 7"
            if (isTablet10) textSize = 16;         // Tablet ≥10"
        } else if (totalLength < 100) {
            textSize = 14;
            if (isTablet) textSize = 30;           // Tablet 7"
            if (isTablet10) textSize = 36;         // Tablet ≥10"
        } else if (totalLength < 420) {
            textSize = 13;
            if (isTablet) textSize = 26;
            if (isTablet10) textSize = 33;
        } else if (totalLength < 800) {
            textSize = 12;
            if (isTablet) textSize = 18;
            if (isTablet10) textSize = 28;
        } else if (totalLength < 1050) {
            textSize = 11;
            if (isTablet) textSize = 17;
            if (isTablet10) textSize = 26;
        } else if (totalLength < 1300) {
            textSize = 10;
            if (isTablet) textSize = 16;
            if (isTablet10) textSize = 24;
        } else if (totalLength < 1600) {
            textSize = 9;
            if (isTablet) textSize = 14;
            if (isTablet10) textSize = 22;
        } else if (totalLength < 2000) {
            textSize = 8;
            if (isTablet) textSize = 12;
            if (isTablet10) textSize = 20;
        } else if (totalLength <= 3000) {
            showLatin = false;
            textSize = 7;
            if (isTablet) textSize = 11;
            if (isTablet10) textSize = 18;
        }

        // SHRINK TEXT ON SMALL SCREENS
        float dpWidth = metrics.widthPixels / metrics.density;
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_SMALL
                || (size == Configuration.SCREENLAYOUT_SIZE_NORMAL && dpWidth <= 320)) {
            // This is typically a smaller phone
            textSize = textSize - 4;
        }

        // SIZE ADJUSTMENTS
        minTextSize = textSize - 6;
        maxTextSize = textSize + 6;
    }

    // SAVE IMAGE TO STORAGE AND SHARE
    private void saveAndShareImage(View view) {
        // VALIDATION
        if (!showArabic && !showTranslation) {
            App.showToast(context, getResources().getString(R.string.share_image_no_arabic_or_trans));
            return;
        }
        // CREATE FILE FOLDER QURANSHARE
        File saveDir;
        // Android 11 and later save under the app's storage path from App, while older versions
        // use the root of external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+
            saveDir = new File(App.getStoragePath(context) + File.separator + "QuranShare" + File.separator);
        } else {
            // Android 10 and below
            saveDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "QuranShare" + File.separator);
        }
        // mkdirs also creates any missing parent folders; its result is not checked.
        if (!saveDir.exists()) saveDir.mkdirs();

        @SuppressLint("SimpleDateFormat") DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        Date date = new Date();
        // The name has one-second resolution, so two shares within the same second write to the
        // same file, and the new stream replaces the earlier content.
        File newfile = new File(saveDir, "IMG_" + fileDateFormat.format(date) + ".jpg");
        //noinspection TryFinallyCanBeTryWithResources
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(newfile);
            Bitmap bitmap = createBitmapFromView(view);
            // Quality 100 is the highest JPEG setting; the bitmap is written straight into the
            // open stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (Exception exception) {
            App.showToast(context, getResources().getString(R.string.msg_share_image_error));
            App.showToast(context, exception.getLocalizedMessage());
        } finally {
            try {
                // Sharing runs in finally, so it still happens after a failed compress as long as
                // the stream had already created the file.
                if (newfile.exists()) {
                    Uri uri;
                    // From Android 7 a file URI handed to another app raises an exception, so a
                    // FileProvider content URI is used there, and a plain file URI below that
                    // version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(context, "com.prirovio.alquran.bangla.provider", newfile);
                    } else {
                        uri = Uri.fromFile(newfile);
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.msg_share_image_appendlink_on_text));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.msg_share_title, qs));
                    // Read and write access to the URI is granted to each activity the package
                    // manager resolves for the chooser intent, in addition to the flags set on the
                    // intent.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(chooser);
                }
                if (outputStream != null) {
                    // The stream is closed only after the chooser has been started.
                    outputStream.close();
                }
            } catch (Exception e) {
                App.showToast(context, e.getLocalizedMessage());
            }
            try {
                // Asks the media scanner to index the JPEG so it shows up in gallery apps; a null
                // callback means no completion notice.
                MediaScannerConnection.scanFile(context, new String[]{newfile.getPath()}, new String[]{"image/jpeg"}, null);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void updateViews() {
        // Rebuilds every text view from the fields on each call, so the order of toggles does not
        // matter, and sizes stay relative to textSize: the header is 3 sp smaller and the
        // reference 1 sp smaller.
        tvSays.setText(says);
        tvSays.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 3);
        if (showArabic) {
            tvArabic.setVisibility(View.VISIBLE);
            tvArabic.setGravity(Gravity.CENTER);
            // The single-argument setTextSize uses sp; Arabic adds 3 for font type 0 or 5
            // otherwise, plus sizeBoost, so with textSize 12 on a large tablet with font 0 the
            // result is 18.
            tvArabic.setTextSize(textSize + (App.instance.settings.arabicFontType == 0 ? 3 : 5) + sizeBoost);
            // The verse-number suffix is appended straight after the Arabic text, before any
            // tajweed colouring is applied.
            String textComplete = showArabicNumber ? arabic + arabicNumber : arabic;
            if (showTajweed) {
                SpannableString spannableColored = MyTajweed.highlight(context, textComplete, true, true, true, true, true, true, true, true, true);
                tvArabic.setText(spannableColored);
            } else {
                tvArabic.setText(textComplete);
            }
            // The font file follows the same font-type setting that chose the size offset above.
            FontHelper.applyFontToArabicTextView(tvArabic, App.instance.settings.arabicFontType == 0 ? "qalammajeed3.ttf" : "hafs.ttf", context);
        } else {
            tvArabic.setVisibility(View.GONE);
        }
        if (showLatin) {
            tvLatin.setVisibility(View.VISIBLE);
            // Any Latin mode other than 1 treats the transliteration as HTML markup; mode 1 shows
            // it as plain text with the simple line-break strategy.
            if (App.instance.settings.latinMode != 1) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // FROM_HTML_MODE_LEGACY from Android 7 gives the same result as the older
                    // one-argument call used below.
                    tvLatin.setText(Html.fromHtml(latin, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    //noinspection deprecation
                    tvLatin.setText(Html.fromHtml(latin));
                }
                tvLatin.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                FontHelper.applyFontToTextView(tvLatin, "rr.ttf", context);
            } else {
                tvLatin.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                FontHelper.applyFontToTextView(tvLatin, "rr.ttf", context);
                tvLatin.setText(latin);
                // Any exception from setting the break strategy is ignored, leaving the default
                // line breaking.
                try {
                    tvLatin.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                } catch (Exception ignore) {
                }
            }
        } else {
            tvLatin.setVisibility(View.GONE);
        }
        if (showTranslation) {
            tvTranslation.setVisibility(View.VISIBLE);
            tvTranslation.setText(translation);
            tvTranslation.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            FontHelper.applyFontToAppCompatTextView(tvTranslation, "rr.ttf", context);
        } else {
            tvTranslation.setVisibility(View.GONE);
        }
        tvQs.setText(qs);
        tvQs.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 1);
    }

    // CREATE BITMAP FROM VIEW
    private Bitmap createBitmapFromView(View view) {
        // Uses the measured size, so the view must already have been laid out; a zero width or
        // height makes createBitmap throw, which the caller's catch reports.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Re-lays the view at its current bounds so draw renders it exactly as it appears on
        // screen, including the dragged text position.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the activity and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the exit transition, matching the zero-animation entry set in onCreate.
        overridePendingTransition(0, 0);
    }

    //DRAGGABLE VIEW IN CONTAINER
    @SuppressLint("ClickableViewAccessibility")
    private class DragUpDownTextView implements View.OnTouchListener {
        /**
         * Vertical-only dragging: DOWN stores in dragOffset the distance between the view's top
         * and the finger, and MOVE keeps that distance. For example, with the view at y 200 and
         * the finger at raw y 500 the offset is -300; moving the finger to 560 puts the view at
         * 260.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are relative to the screen, so they stay stable while the
                    // view itself moves; view-relative coordinates would shift with every step.
                    dragOffset = (view.getY() - event.getRawY());
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A zero-duration animation sets y at once; x is never changed, so the block
                    // cannot move sideways.
                    view.animate()
                            .y(event.getRawY() + dragOffset)
                            .setDuration(0)
                            .start();
                    break;
                default:
                    // Unhandled actions return false, while handled ones return true so the view
                    // keeps receiving the MOVE events of the gesture.
                    return false;
            }
            return true;
        }
    }

}
