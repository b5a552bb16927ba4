/*
 * Shows a three-page list screen (suras, juz, bookmarks) in a ViewPager2 and keeps the pager and a
 * TabLayout in step with each other. onCreate loads the settings first, because they decide
 * whether the dark theme is set before the views are inflated. It then builds the tabs, the pager,
 * a popup action menu and the header buttons, and may start a cloud export. onResume reloads the
 * settings and applies the full-screen mode, and onPause saves them. The go-to-sura dialog
 * collects a sura and a verse and opens ActivityQuran with them as extras.
 */
package com.prirovio.alquran;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.prirovio.alquran.bookmarkonline.AuthExport;
import com.prirovio.alquran.utils.InputFilterMinMax;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Objects;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ActivityList extends ActivityBase {
    ImageButton buttonSortBookmark, buttonReloadImport, buttonGoToSura, buttonMenu;
    View dividerDark;
    private ViewPager2 pager;
    /**
     * Starts true and is set false only in onCreate when the settings report a dark theme. It
     * later selects the tab colours, the dark divider and the dialog icon.
     */
    private boolean lightTheme = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings must be loaded and setTheme called before super.onCreate and
        // setContentView; otherwise the inflated views would keep the light style.
        App.instance.settings.load(ActivityList.this);
        if (!App.instance.settings.isLightTheme(ActivityList.this)) {
            setTheme(R.style.AndiThemeNoHeaderDark);
            lightTheme = false;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listsurajuz);

        Toolbar toolbar = findViewById(R.id.toolbarCustom);
        toolbar.setNavigationOnClickListener(this::closeActivity);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The tab order here (sura, juz, bookmark) must match the positions 0, 1 and 2 in
        // PagerAdapter.createFragment, because tabs and pages are linked only by index.
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_sura)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_juz)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.tab_bookmark)));

        // Tablets get centred, scrollable tabs, while phones stretch the three tabs to fill the
        // bar.
        if (getResources().getBoolean(R.bool.isTablet)) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        dividerDark = findViewById(R.id.dividerOnlyForDark);
        // In the dark theme the indicator, text colours and divider are overridden; the light
        // theme keeps the layout's defaults.
        if (!lightTheme) {
            tabLayout.setSelectedTabIndicatorColor(App.getColorCompat(ActivityList.this, R.color.accentTwoDark));
            tabLayout.setTabTextColors(App.getColorCompat(ActivityList.this, R.color.textTranslationDark), App.getColorCompat(ActivityList.this, R.color.accentTwoDark));
            dividerDark.setVisibility(View.VISIBLE);
        }

        pager = findViewById(R.id.pagerList);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), getLifecycle());
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Swiping the pager selects the matching tab, which in turn fires onTabSelected
                // below with the same position.
                tabLayout.selectTab(tabLayout.getTabAt(position), true);
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping a tab moves the pager to the same index, completing the two-way link
                // with onPageSelected.
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //action popup menu bar quicklink
        QuickAction quickAction = new QuickAction(this, 1);
        // The numeric ids 1 to 5 given to these items are what onMenuActionSelected compares
        // against. Renumbering an item here requires the same change there.
        ActionItem actionSearch = new ActionItem(1, getResources().getString(R.string.go_to_search), App.getDrawableCompat(this, R.drawable.ic_search));
        ActionItem actionLast = new ActionItem(2, getResources().getString(R.string.go_to_last_read), App.getDrawableCompat(this, R.drawable.ic_mark_lastread));
        ActionItem actionSetting = new ActionItem(3, getResources().getString(R.string.go_to_setting), App.getDrawableCompat(this, R.drawable.ic_settings));
        ActionItem actionRate = new ActionItem(4, getResources().getString(R.string.go_to_rate), App.getDrawableCompat(this, R.drawable.ic_rateapp));
        ActionItem actionInfo = new ActionItem(5, getResources().getString(R.string.go_to_about), App.getDrawableCompat(this, R.drawable.ic_info));
        quickAction.addActionItem(actionSearch);
        quickAction.addActionItem(actionLast);
        quickAction.addActionItem(actionSetting);
        quickAction.addActionItem(actionRate);
        quickAction.addActionItem(actionInfo);
        quickAction.setOnActionItemClickListener(this::onMenuActionSelected);

        buttonSortBookmark = findViewById(R.id.buttonSortBookmark);
        // The sort and reload buttons in the shared header are hidden on this screen, and only
        // go-to-sura and the menu are shown.
        buttonSortBookmark.setVisibility(View.GONE);

        buttonReloadImport = findViewById(R.id.buttonReloadImport);
        buttonReloadImport.setVisibility(View.GONE);

        buttonGoToSura = findViewById(R.id.buttonGoToSura);
        buttonGoToSura.setVisibility(View.VISIBLE);
        buttonGoToSura.setOnClickListener(this::onGoToSuraClicked);

        buttonMenu = findViewById(R.id.buttonMenu);
        buttonMenu.setVisibility(View.VISIBLE);
        buttonMenu.setOnClickListener(v -> {
            quickAction.show(v);
            quickAction.setAnimStyle(4);
        });

        // Runs last, once the views exist, so an export started here cannot affect the setup
        // above.
        syncCloudIfNeeded();
    }

    @Override
    protected void onPause() {
        // Settings are saved when the screen leaves the foreground. onResume reloads them, so
        // changes made in another activity meanwhile take effect here.
        App.instance.settings.save(ActivityList.this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.instance.settings.load(ActivityList.this);

        final Window window = getWindow();
        // On API 30 and above, both the status and navigation bars are hidden through
        // WindowInsetsController. Older versions use FLAG_FULLSCREEN, which hides only the status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Hide/show status bar & navigation bar
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                if (App.instance.settings.fullScreen) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // With bars hidden, a swipe shows them temporarily instead of leaving
                    // full-screen mode.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
        } else {
            // Hide/show status bar (display full screen)
            final WindowManager.LayoutParams attrs = window.getAttributes();
            if (App.instance.settings.fullScreen) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                // Clears only the full-screen bit and leaves the other window flags unchanged.
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // The attributes object is applied back to the window, since changing its flags alone
            // is not enough.
            window.setAttributes(attrs);
        }
    }

    /**
     * Exports only when all four conditions hold: the private preference flag cloudNeedChange is
     * true, cloud sync is enabled, the device is online and a Firebase user is signed in. Any
     * exception is printed and swallowed, so a failed export never aborts onCreate.
     */
    private void syncCloudIfNeeded() {
        SharedPreferences sharedPref = getSharedPreferences("remote_config_by_dev", MODE_PRIVATE);
        boolean cloudNeedChange = sharedPref.getBoolean("cloudNeedChange", false);
        if (cloudNeedChange && App.isCloudSyncEnabled(ActivityList.this) && App.isOnline(ActivityList.this)) {
            try {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser currentUser = auth.getCurrentUser();
                if (currentUser != null) {
                    AuthExport exp = new AuthExport();
                    exp.exportData(ActivityList.this, currentUser, false, true, this::onExportFinished);
                }
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the dialog from the dialog_gotosura layout. The spinner lists sura names and the edit
     * field takes a verse number that the chosen sura limits.
     */
    private void showGoToSuraDialog() {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_gotosura, viewGroup, false);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ActivityList.this);
        builder.setView(dialogView);
        builder.setTitle(getResources().getString(R.string.dialog_title_gotosura));
        builder.setIcon((lightTheme) ? R.drawable.ic_menu_gotosura_black : R.drawable.ic_menu_gotosura);
        final AppCompatSpinner spinner = dialogView.findViewById(R.id.spinner_sura);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ActivityList.this, R.layout.custom_spinner_item, App.getSuraNames(ActivityList.this));
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        final AppCompatTextView infoText = dialogView.findViewById(R.id.info_aya_goto);
        final AppCompatEditText ayaEdit = dialogView.findViewById(R.id.edit_aya);
        // The 1-7 hint and filter are placeholders until the selection listener below replaces
        // them for the selected sura.
        infoText.setText(getResources().getString(R.string.ayat_goto, "1-7"));
        ayaEdit.setHint("1-7");
        ayaEdit.setFilters(new InputFilter[]{new InputFilterMinMax(1, 7)});

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Spinner positions start at 0 while sura numbers start at 1. For example,
                // position 1 gives sura 2, and the hint becomes "1-" followed by that sura's
                // ayaCount from the metadata.
                int sura = position + 1;
                if (ayaEdit.getText() != null)
                    ayaEdit.setText("");
                int maxAya = App.instance.metaData.getSura(sura).ayaCount;
                infoText.setText(getResources().getString(R.string.ayat_goto, "1-" + maxAya));
                ayaEdit.setHint("1-" + maxAya);
                // The input filter limits typed values to 1..maxAya for the selected sura.
                ayaEdit.setFilters(new InputFilter[]{new InputFilterMinMax(1, maxAya)});
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        builder.setPositiveButton(getResources().getString(R.string.ok), (dialogInterface, i) -> {
            int sura = spinner.getSelectedItemPosition() + 1;
            Editable ayaText = ayaEdit.getText();
            // Throws NullPointerException when the field has no Editable instead of continuing
            // with a null.
            Objects.requireNonNull(ayaText);
            // An empty field defaults to verse 1; otherwise the text is parsed, so "5" gives aya
            // 5. The sura comes from the spinner position plus one, as in the listener above.
            int aya = ayaText.toString().matches("") ? 1 : Integer.parseInt(ayaEdit.getText().toString());
            Intent intent = new Intent(ActivityList.this, ActivityQuran.class);
            // ActivityQuran receives three extras: PAGING fixed at 1, plus the chosen SURA and AYA
            // numbers.
            intent.putExtra("PAGING", 1);
            intent.putExtra("SURA", sura);
            intent.putExtra("AYA", aya);
            startActivity(intent);
        });

        // Cancel only dismisses the dialog, and nothing is started.
        builder.setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());

        builder.show();
    }

    /**
     * Used as the toolbar navigation handler, so the back arrow simply finishes this activity.
     */
    private void closeActivity(View v) {
        finish();
    }

    /**
     * Supplies the pager's three pages. FragmentStateAdapter creates each fragment on demand
     * through the activity's fragment manager and ties it to the activity lifecycle.
     */
    private static class PagerAdapter extends FragmentStateAdapter {
        public PagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new FragmentSurah();
                case 1:
                    return new FragmentJuz();
                case 2:
                    return new FragmentBookmark();
                // Positions outside 0 to 2 fall back to the sura list. getItemCount returns 3, so
                // the pager itself never asks for them.
                default:
                    return new FragmentSurah();
            }
        }

        @Override
        public int getItemCount() {
            // Must stay equal to the number of tabs added in onCreate, or tabs and pages would go
            // out of step.
            return 3;
        }
    }

    /**
     * A package-visible static accessor that lets other classes reach the private pager of a given
     * ActivityList instance.
     */
    static ViewPager2 getPager(ActivityList activity) {
        return activity.pager;

    }

    /**
     * The callback passed to exportData. It posts an empty runnable to the UI thread, so the
     * export result value is not used.
     */
    private void onExportFinished(Integer value) {
        ActivityList.this.runOnUiThread(() -> {
        });
    }

    /**
     * Dispatches on the action id set when the menu items were built, not on the position, and
     * calls the matching navigation method. Ids other than 1 to 5 do nothing.
     */
    private void onMenuActionSelected(QuickAction source, int pos, int actionId) {
        if (actionId == 1) {
            openSearch();
        } else if (actionId == 2) {
            showLastRead(false, false);
        } else if (actionId == 3) {
            openSettings();
        } else if (actionId == 4) {
            openRateApp();
        } else if (actionId == 5) {
            openAbout();
        }
    }

    /**
     * Adapts the button's click-listener signature to showGoToSuraDialog, which takes no view.
     */
    private void onGoToSuraClicked(View v) {
        showGoToSuraDialog();
    }
}
