/*
 * Shows the Quran in a pager with one page per sura when paging is 1 or one per juz when paging is
 * 2, and adapter positions run in reverse order. From the same screen it controls recitation
 * playback, downloads of sura audio, and the auto-scroll of the visible FragmentAlQuran. The
 * playback position, the repeat range and the repeat counters live in the SharedPreferences file
 * opened in onCreate. Each step writes those keys and then calls startPlayback, which reads them
 * before telling MurattalService to play. Downloads start with CheckServerIsOn, whose answer
 * arrives in onCheckServerIsDone; SingleDownloadService then reports progress through the listener
 * methods at the end of the class, bound in onStart and released in onStop. Broadcast receivers
 * registered in onResume and unregistered in onPause refresh the icons and pages.
 */
package com.prirovio.alquran;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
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
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirovio.alquran.bookmarkonline.AuthExport;
import com.prirovio.alquran.customviews.MyViewPager;
import com.prirovio.alquran.data.MetaData;
import com.prirovio.alquran.interfaces.CheckServerInterface;
import com.prirovio.alquran.interfaces.MsgDownloadInterface;
import com.prirovio.alquran.items.dm.CurrentProgressItem;
import com.prirovio.alquran.items.dm.ErrorOccurredItem;
import com.prirovio.alquran.items.dm.GenericItem;
import com.prirovio.alquran.items.dm.ToDownloadItem;
import com.prirovio.alquran.services.MurattalService;
import com.prirovio.alquran.services.SingleDownloadService;
import com.prirovio.alquran.tasks.CheckServerIsOn;
import com.prirovio.alquran.utils.AndiUtil;
import com.prirovio.alquran.utils.DLUtils;
import com.prirovio.alquran.utils.InputFilterMinMax;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ActivityQuran extends ActivityBase implements CheckServerInterface, MsgDownloadInterface {
	/**
	 * Holds the playback position, the repeat range and the counters under short keys; prefsEditor
	 * is the single editor used for every write, and each batch of puts ends with apply().
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Bound to the main looper and used only to post clearFlagsRunnable for the keep-screen-on
	 * timeout.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private MyViewPager pager;
	private ViewerAdapter adapter;
	/**
	 * 1 means one page per sura and 2 one page per juz; getCount, getMarkAt, getPageTitle and
	 * toAdapterPosition each switch on it.
	 */
	private int paging; // Page
	/**
	 * Target of the last navigateTo; getItem gives this exact sura and aya only to the page whose
	 * position matches them, and updateActionIcon checks the download state of this sura.
	 */
	public int sura, aya; // sura, aya
	/**
	 * Number of the most recently selected page; the go-to-sura dialog preselects its spinner
	 * entry from it.
	 */
	private int initialSura;
	private Context context = this;

	/**
	 * Cleared in onCreate when the settings ask for the dark theme; every dialog, icon and
	 * progress style below picks its light or dark variant from it.
	 */
	private boolean lightTheme = true;

	private LinearLayout playerArea;
	private AppCompatTextView repeaterInfo;
	private LinearLayout autoScrollArea;
	private ImageButton playButton;
	private ImageButton scrollPauseButton;
	private ImageButton mainActionButton;
	private ImageButton scrollPlusButton;
	private ImageButton scrollMinusButton;
	private AppCompatTextView titleView;
	/**
	 * Shown by onCheckServerIsDone and fed by update(); successDownload closes it and opens
	 * extractDialog, which stays up until successExtract or error closes it.
	 */
	private ProgressDialog downloadDialog;
	private ProgressDialog extractDialog;
	/**
	 * Assigned when the binding connects; serviceBound tells onStop whether a listener was added
	 * and must be removed.
	 */
	private SingleDownloadService downloadService;
	private boolean serviceBound = false;

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {

			// Taken before any state changes; null only when the adapter has no pages.
			FragmentAlQuran fragment = getCurrentFragment();
			// Subtracting 1 before reversing yields the 1-based page number: with a count of 114,
			// position 112 gives reversePosition(111) = 2, which is sura 2 in sura paging.
			int currentPage = reversePosition(position - 1);

			// While playback runs, the page only moves the sura field and redraws its marks;
			// otherwise the page becomes the stored start (paging, page number, aya 1) that the
			// next startPlayback reads.
			if (MurattalService.isRunning) {
				ActivityQuran.this.sura = currentPage;
				if (fragment != null) {
					fragment.refresh();
				}
			} else {
				// save last position
				ActivityQuran.this.prefsEditor.putInt("jdskj", ActivityQuran.this.paging);
				ActivityQuran.this.prefsEditor.putInt("uwnsl", currentPage);
				ActivityQuran.this.prefsEditor.putInt("mskdj", 1);
				ActivityQuran.this.prefsEditor.apply();
			}

			// In sura paging the field must follow the page so that updateActionIcon shows the
			// download or playing state of the sura now on screen.
			if (ActivityQuran.this.paging == 1) {
				ActivityQuran.this.sura = currentPage;
			}

			ActivityQuran.this.initialSura = currentPage;
			ActivityQuran.this.updateActionIcon();
			if (fragment != null) {
				// A fragment paged into view must not keep auto-scrolling, so any running scroll
				// stops and the control bar is hidden to match.
				if (fragment.isAutoScrolling) {
					fragment.stopAutoScroll();
				}
				ActivityQuran.this.updateAutoScrollArea();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Runs on every scroll state change, so the title follows the page once a swipe
			// settles.
			updateTitle();
		}
	};
	
	/**
	 * Creates one FragmentAlQuran per page and passes it the paging mode plus the sura and aya
	 * where it should open; page positions are reversed through reversePosition.
	 */
	private class ViewerAdapter extends FragmentStatePagerAdapter {
		private ViewerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Gives the first sura:aya of a page: sura index + 1 at aya 1 in sura paging, the stored
		 * juz start from metaData in juz paging, and null for any other paging value.
		 */
		private MetaData.Mark getMarkAt(int position) {
			int currentPosition = reversePosition(position);
			MetaData.Mark mark = null;
			switch (paging) {
			case 1:
				mark = new MetaData.Mark(currentPosition + 1, 1);
				break;
			case 2:
				mark = App.instance.metaData.getMark(2, currentPosition + 1); // juz
				break;
			}
			return mark;
		}

		@Override
		public int getCount() {
			int count;
			switch (paging) {
			case 1:
				count = App.instance.metaData.getSuraCount();
				break;
			case 2:
				count = App.instance.metaData.getCount(2); // 2= juz
				break;
			default:
				count = App.instance.metaData.getSuraCount();
			}
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			// A null mark makes the field access below throw NullPointerException, and the catch
			// then returns a fragment with no arguments.
			try {
				Fragment fragment = new FragmentAlQuran();
				Bundle bundle = new Bundle();

				MetaData.Mark mark = getMarkAt(position);
				// The page that holds the navigation target opens on its exact aya. With count 114
				// and target sura 2, position 112 matches and gets sura 2 and the stored aya,
				// while every other page opens at its first mark.
				if (position == toAdapterPosition(sura, aya)) {
					mark.sura = sura;
					mark.aya = aya;
				}

				bundle.putInt("PAGING", paging);
				bundle.putInt("SURA", mark.sura);
				bundle.putInt("AYA", mark.aya);
				fragment.setArguments(bundle);
				return fragment;
			} catch (NullPointerException e) {
				return new FragmentAlQuran();
			}
		}

		// Nama-nama tab
		@Override
		public CharSequence getPageTitle(int position) {
			// Positions at or past getCount get an empty title.
			String title = "";
			if (position < getCount()) {
				int currentPosition = reversePosition(position);
				switch (paging) {
					case 1:
						// With count 114, position 0 reverses to index 113 and is titled "114. "
						// followed by that sura's name.
						int suraNumber = currentPosition + 1;
						title = suraNumber + ". " + App.getSuraName(context, suraNumber);
						break;
					case 2:
						title = getResources().getString(R.string.tab_juz) + " " + (currentPosition + 1);
						break;
				}
			}
			return title;
		}
	}

	/**
	 * Turns a target into a pager position: in sura paging the sura number, in juz paging the juz
	 * index that getIndex finds for sura:aya, each made 0-based and then reversed. With count 114,
	 * sura 2 becomes index 1 and then position 112.
	 */
	private int toAdapterPosition(int suraOrJuz, int aya) {
		int position = 0;
		switch (paging) {
			case 1:
				position = suraOrJuz - 1;
				break;
			case 2:
				position = App.instance.metaData.getIndex(2, suraOrJuz, aya) - 1;
				break;
		}
		return reversePosition(position);
	}

	/**
	 * Row index of sura:aya inside the list of the page (sura or juz) that holds it. Each whole
	 * sura before the target adds ayaCount + 1 rows. If the juz starts at aya 1 of sura 5 and
	 * sura 5 had 120 ayas, then sura 6 aya 3 gives 121 + 3 = 124.
	 */
	private int getListPosition(int suraOrJuz, int aya) {
		// The page index is looked up with the current paging mode, so in sura paging the list is
		// counted from that sura's own first mark.
		int juz = App.instance.metaData.getIndex(paging, suraOrJuz, aya);
		MetaData.Mark first = App.instance.metaData.getMark(paging, juz);
		// A page that starts at aya 1 counts its first sura whole; one that starts mid-sura skips
		// the ayas before its start, e.g. start aya 10 of sura 5 and target 5:12 gives 12 - 10 =
		// 2.
		int ayFirst = first.aya == 1 ? 0 : first.aya;
		int sumAyat = 0;
		for(int i = first.sura; i < suraOrJuz; i++) {
			MetaData.Sura sura = App.instance.metaData.getSura(i);
			sumAyat += (sura.ayaCount + 1 - ayFirst);
			// Only the first sura of the page can be partial, so the offset drops to zero after
			// one pass.
			ayFirst = 0;
		}

		// Aya 1 of a sura shares its row with that sura's extra row, so it is taken one lower:
		// target 6:1 after a whole sura 5 of 120 ayas gives 121 + 1 - 1 = 121.
		sumAyat += aya - ayFirst - (aya == 1 ? 1 : 0);
		return sumAyat;
	}

	/**
	 * FragmentStatePagerAdapter.instantiateItem returns the fragment already attached at the
	 * current item or creates it, so callers always get the page that is on screen.
	 */
	private FragmentAlQuran getCurrentFragment(){
		if(adapter.getCount() == 0){
			return null;
		}
		return (FragmentAlQuran) adapter.instantiateItem(pager, pager.getCurrentItem());
	}

	/**
	 * The mapping is its own inverse, which lets it convert in both directions: with 114 pages, 0
	 * and 113 map to each other, and so do 5 and 108.
	 */
	private int reversePosition(int position) {
		return (adapter.getCount() - position - 1);
	}

	/**
	 * Builds a dialog with a sura spinner and an aya field whose allowed range follows the chosen
	 * sura; OK hands both to onGoToSuraConfirmed.
	 */
	private void showGoToSuraDialog() {
		ViewGroup viewGroup = findViewById(android.R.id.content);
		View view = getLayoutInflater().inflate(R.layout.dialog_gotosura, viewGroup, false);
		MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
		alertDialog.setView(view);
		alertDialog.setTitle(getResources().getString(R.string.dialog_title_gotosura));
		alertDialog.setIcon(lightTheme ? R.drawable.ic_menu_gotosura_black : R.drawable.ic_menu_gotosura);

		final AppCompatSpinner spinnerSura = view.findViewById(R.id.spinner_sura);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, App.getSuraNames(this));
		spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		spinnerSura.setAdapter(spinnerAdapter);
		// Spinner index 0 is sura 1, hence the minus one.
		spinnerSura.setSelection(initialSura - 1);

		final AppCompatTextView ayaInfo = view.findViewById(R.id.info_aya_goto);
		final AppCompatEditText editAya = view.findViewById(R.id.edit_aya);

		// Starting range until the spinner listener reports a selection and sets the real bounds.
		ayaInfo.setText(getResources().getString(R.string.ayat_goto, "1-7"));
		editAya.setHint("1-7");
		editAya.setFilters(new InputFilter[] { new InputFilterMinMax(1, 7)});

		spinnerSura.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
				int sura = position + 1;
				// The old aya may exceed the new sura's bounds, so the field is emptied on every
				// change of sura.
				if (editAya.getText() != null) {
					editAya.setText("");
				}

				int maxAya = App.instance.metaData.getSura(sura).ayaCount;
				ayaInfo.setText(getResources().getString(R.string.ayat_goto, "1-" + maxAya));
				editAya.setHint("1-" + maxAya);
				// Bounds follow the chosen sura: one with 20 ayas gets the hint and filter range
				// 1-20.
				editAya.setFilters(new InputFilter[] { new InputFilterMinMax(1, maxAya)});
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		alertDialog.setPositiveButton(getResources().getString(R.string.ok),
				(dialog, which) -> onGoToSuraConfirmed(spinnerSura, editAya, dialog, which));
		alertDialog.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		alertDialog.show();
	}

	/**
	 * Stops any current playback, steps the stored position one aya back within the repeat range,
	 * then restarts playback from prefs and sends the app broadcast.
	 */
	private void moveToPreviousAya() {
		if (MurattalService.isRunning) {
			MurattalService.stopPlayback(this);
		}
		updatePlayIcon();

		// check is in repeate range
		int repeater = prefs.getInt("dfjnj", 10000);
		int startSura = prefs.getInt("nldsk", 1);
		int startAya = prefs.getInt("bisdd", 1);
		int endSura = prefs.getInt("klsdf", 114);
		int endAya = prefs.getInt("nsdkj", 6);
		int oldSuraNumber = prefs.getInt("uwnsl", 1);
		int oldAyaNumber = prefs.getInt("mskdj", 1);
		int oldRepeat = prefs.getInt("idnfl", 1);

		// Only the exact range start wraps; all other positions simply step back.
		if (oldSuraNumber == startSura && oldAyaNumber == startAya) {
			// at the start of the range, wrap to its end
			if (repeater == oldRepeat) {
				// end repeater
				prefsEditor.putInt("idnfl", 1);
			} else {
				// sedang repeat
				prefsEditor.putInt("idnfl", oldRepeat -1);
			}
			// Every move resets ojddl to 1 before the new position is written.
			prefsEditor.putInt("ojddl", 1);
			prefsEditor.putInt("uwnsl", endSura);
			prefsEditor.putInt("mskdj", endAya);
			prefsEditor.apply();

		} else {
			//bukan ayat pertama dari setting baru atau repeater
			if (1 == oldAyaNumber) {
				//naik ke surat sebelumnya
				prefsEditor.putInt("ojddl", 1);
				// From aya 1 the step crosses into the previous sura at its last aya: sura 3 aya 1
				// becomes sura 2 at sura 2's ayaCount.
				prefsEditor.putInt("uwnsl", oldSuraNumber - 1);
				prefsEditor.putInt("mskdj", App.instance.metaData.getSura(oldSuraNumber - 1).ayaCount);
			} else {
				prefsEditor.putInt("ojddl", 1);
				prefsEditor.putInt("mskdj", oldAyaNumber - 1);
			}
			prefsEditor.apply();
		}

		// apply() updates the in-memory prefs at once, so startPlayback already reads the new
		// position.
		startPlayback();
		sendAppBroadcast();
	}

	/**
	 * Mirror of moveToPreviousAya: stops playback, advances the stored position one aya within the
	 * repeat range, then restarts playback and broadcasts.
	 */
	private void moveToNextAya() {
		if (MurattalService.isRunning) {
			MurattalService.stopPlayback(this);
		}
		updatePlayIcon();

		int repeater = prefs.getInt("dfjnj", 10000);
		int startSura = prefs.getInt("nldsk", 1);
		int startAya = prefs.getInt("bisdd", 1);
		int endSura = prefs.getInt("klsdf", 114);
		int endAya = prefs.getInt("nsdkj", 6);
		int oldSuraNumber = prefs.getInt("uwnsl", 1);
		int oldAyaNumber = prefs.getInt("mskdj", 1);
		int oldRepeat = prefs.getInt("idnfl", 1);

		// Only the exact range end wraps back to the range start; the counter idnfl resets to 1
		// when it equals the total dfjnj, else it rises by one.
		if (oldSuraNumber == endSura && oldAyaNumber == endAya) {
			// at the end of the range, wrap to its start
			if (repeater == oldRepeat) {
				prefsEditor.putInt("idnfl", 1);
			} else {
				prefsEditor.putInt("idnfl", oldRepeat + 1);
			}
			prefsEditor.putInt("ojddl", 1);
			prefsEditor.putInt("uwnsl", startSura);
			prefsEditor.putInt("mskdj", startAya);
			prefsEditor.apply();
		} else {
			// When the current aya equals the sura's ayaCount, playback moves to aya 1 of the next
			// sura; otherwise the aya number grows by one.
			if (App.instance.metaData.getSura(oldSuraNumber).ayaCount == oldAyaNumber) {
				// last aya of the sura, go to the next sura
				prefsEditor.putInt("ojddl", 1);
				prefsEditor.putInt("uwnsl", oldSuraNumber + 1);
				prefsEditor.putInt("mskdj", 1);
			} else {
				prefsEditor.putInt("ojddl", 1);
				prefsEditor.putInt("mskdj", oldAyaNumber + 1);
			}
			prefsEditor.apply();
		}

		startPlayback();
		sendAppBroadcast();
	}

	/**
	 * Names the reciter and the sura stored under uwnsl rather than the page on screen; while
	 * playback runs, a toast replaces the dialog. Yes starts startDownload.
	 */
	private void showDownloadRequiredDialog() {
		if (!MurattalService.isRunning) {
			String message = context.getResources().getString(R.string.msg_sura_yet_downloaded_dialog, App.getReciterName(context, App.instance.settings.reciter), App.getSuraName(context, prefs.getInt("uwnsl", 1)));
			new MaterialAlertDialogBuilder(context)
				.setTitle(getResources().getString(R.string.info_dialog))
				.setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.yes), this::onDownloadConfirmClick)
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();
		} else {
			App.showToast(this, getResources().getString(R.string.msg_sura_yet_downloaded_toast_audio_running));
		}
	}

	/**
	 * Broadcast restricted to one package, carrying an empty extras bundle; sent after each
	 * previous, next or play toggle.
	 */
	private void sendAppBroadcast() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("abNcom.sample.alquran.bangla");
		broadcastIntent.setPackage("com.prirovio.alquran.bangla");
		Bundle extras = new Bundle();
		broadcastIntent.putExtras(extras);
		sendBroadcast(broadcastIntent);
	}

	private void showDownloadRunningDialog() {
		// Not cancelable; only the close button dismisses it.
		new MaterialAlertDialogBuilder(this)
				.setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
				.setTitle(getResources().getString(R.string.info_dialog))
				.setMessage(getResources().getString(R.string.msg_download_single_alert_multi_is_running))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.close), null)
				.show();
	}

	/**
	 * Checks connectivity and storage, then calls App.prepareDownload and starts CheckServerIsOn
	 * for the stored sura's zip name; the chosen server comes back through onCheckServerIsDone.
	 */
	private void startDownload() {
		if (App.isOnline(context)) {
			// Both a mounted and a read-only mounted state pass this check; any other state only
			// shows a toast.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				App.showToast(context, getResources().getString(R.string.msg_sdcard_not_mounted_download));
			} else {
				App.prepareDownload(this);
				String fileData = AndiUtil.threeDigitZipName(prefs.getInt("uwnsl", 1));
				new CheckServerIsOn(context, fileData, this, lightTheme).start();
			}
		} else {
			App.showToast(context, getResources().getString(R.string.msg_not_online));
		}
	}

	/**
	 * OK opens the system notification settings for the app through openNotificationSettings;
	 * Cancel only closes the dialog.
	 */
	private void showNotificationPermissionDialog(String message) {
		MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
		dialog.setTitle(getResources().getString(R.string.dlg_notification_permission_title));
		dialog.setIcon(lightTheme ? R.drawable.ic_notification_blocked_black : R.drawable.ic_notification_blocked);
		dialog.setMessage(message);
		dialog.setPositiveButton(getResources().getString(R.string.ok), this::openNotificationSettings);
		dialog.setNegativeButton(getResources().getString(R.string.cancel), (cancelled, which) -> {
			// do nothing
			cancelled.dismiss();
		});
		dialog.show();
	}

	/**
	 * Works only while MurattalService runs. Playback is paused while the dialog is open, and the
	 * dismiss listener restarts it after either button.
	 */
	private void showRepeaterDialog() {
		if (MurattalService.isRunning) {
			if (MurattalService.state.equals("PLAYING")) {
				pauseMurattal();
			}
			ViewGroup viewGroup = findViewById(android.R.id.content);
			View view = getLayoutInflater().inflate(R.layout.dialog_setting_repeater, viewGroup, false);
			MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
			alertDialog.setView(view);
			alertDialog.setTitle(getResources().getString(R.string.repeater_title));
			alertDialog.setIcon(lightTheme ? R.drawable.ic_repeat_black : R.drawable.ic_repeat);

			// Read once and captured so the OK handler can compare the old values with the new
			// choices.
			final int currentSura = prefs.getInt("uwnsl", 1);
			final int currentAya = prefs.getInt("mskdj", 1);
			final int startSura = prefs.getInt("nldsk", 1);
			final int startAya = prefs.getInt("bisdd", 1);
			final int endSura = prefs.getInt("klsdf", 114);
			final int endAya = prefs.getInt("nsdkj", 6);
			final int repeatEachAya = prefs.getInt("ldifj", 1);
			final int repeatAll = prefs.getInt("dfjnj", 10000);
			int speed = prefs.getInt("smrmko", 2);

			final AppCompatSpinner spinnerSuraStart = view.findViewById(R.id.spinner_sura_start);
			ArrayAdapter<String> suraStartAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item_left, App.getSuraNames(this));
			suraStartAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
			spinnerSuraStart.setAdapter(suraStartAdapter);
			spinnerSuraStart.setSelection(startSura - 1);
			final AppCompatSpinner spinnerAyaStart = view.findViewById(R.id.spinner_aya_start);
			// Each start-sura choice, including the spinner's first reported selection, rebuilds
			// the aya spinner with entries 1 to ayaCount of that sura.
			spinnerSuraStart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
					int selectedSura = position + 1;
					// fill the aya spinner with 1..ayaCount of the selected sura
					int ayaCount = App.instance.metaData.getSura(selectedSura).ayaCount;
					String[] ayaNumbers = new String[ayaCount];
					for (int index = 0; index < ayaCount; index++) {
						ayaNumbers[index] = "" + (index + 1);
					}
					ArrayAdapter<String> ayaAdapter = new ArrayAdapter<>(ActivityQuran.this, R.layout.custom_spinner_item_right, ayaNumbers);
					ayaAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
					try {
						ayaAdapter.notifyDataSetChanged();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					spinnerAyaStart.setAdapter(ayaAdapter);
					// The stored start aya is preselected only when its sura is chosen again; any
					// other sura starts at its first aya.
					if (selectedSura == startSura) {
						spinnerAyaStart.setSelection(startAya - 1);
					} else {
						spinnerAyaStart.setSelection(0);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			final AppCompatSpinner spinnerSuraEnd = view.findViewById(R.id.spinner_sura_end);
			ArrayAdapter<String> suraEndAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item_left, App.getSuraNames(this));
			suraEndAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
			spinnerSuraEnd.setAdapter(suraEndAdapter);
			spinnerSuraEnd.setSelection(endSura - 1);
			final AppCompatSpinner spinnerAyaEnd = view.findViewById(R.id.spinner_aya_end);
			spinnerSuraEnd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
					int selectedSura = position + 1;
					int ayaCount = App.instance.metaData.getSura(selectedSura).ayaCount;
					String[] ayaNumbers = new String[ayaCount];
					for (int index = 0; index < ayaCount; index++) {
						ayaNumbers[index] = "" + (index + 1);
					}
					ArrayAdapter<String> ayaAdapter = new ArrayAdapter<>(ActivityQuran.this, R.layout.custom_spinner_item_right, ayaNumbers);
					ayaAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
					try {
						ayaAdapter.notifyDataSetChanged();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					spinnerAyaEnd.setAdapter(ayaAdapter);
					// For the end spinner, a newly chosen sura preselects its last aya: a sura of
					// 40 ayas gets index 39.
					if (selectedSura == endSura) {
						spinnerAyaEnd.setSelection(endAya - 1);
					} else {
						spinnerAyaEnd.setSelection(ayaCount - 1);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			final AppCompatSpinner spinnerRepeatEachAya = view.findViewById(R.id.spinner_repeat_each_aya);
			String[] repeatEachAyaItems = getResources().getStringArray(R.array.arrRepeatEachAya);
			ArrayAdapter<String> repeatEachAyaAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item_right, repeatEachAyaItems);
			repeatEachAyaAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
			spinnerRepeatEachAya.setAdapter(repeatEachAyaAdapter);
			// Repeat counts are stored 1-based, so index = value - 1.
			spinnerRepeatEachAya.setSelection(repeatEachAya - 1);

			final AppCompatSpinner spinnerRepeatAll = view.findViewById(R.id.spinner_repeat_all);
			String[] repeatAllItems = getResources().getStringArray(R.array.arrRepeatAll);
			ArrayAdapter<String> repeatAllAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item_right, repeatAllItems);
			repeatAllAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
			spinnerRepeatAll.setAdapter(repeatAllAdapter);
			// 10000 stands for endless repeat, the last item
			spinnerRepeatAll.setSelection(repeatAll == 10000 ? 5 : repeatAll - 1);

			LinearLayout layoutSpeedMurattal = view.findViewById(R.id.layoutSpeedMurattal);
			final AppCompatSpinner spinnerSpeed = view.findViewById(R.id.spinner_speed_murattal);
			String[] speedItems = getResources().getStringArray(R.array.arrSpeedMurattal);
			ArrayAdapter<String> speedAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item_right, speedItems);
			speedAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
			spinnerSpeed.setAdapter(speedAdapter);
			// Speed is stored as the spinner index itself, with no offset.
			spinnerSpeed.setSelection(speed);

			// The spinners and the old values go to onRepeaterConfirmed, which decides whether
			// counters reset and where playback resumes.
			alertDialog.setPositiveButton(getResources().getString(R.string.ok),
					(dialog, which) -> onRepeaterConfirmed(spinnerSuraStart, spinnerAyaStart, spinnerSuraEnd, spinnerAyaEnd,
							spinnerRepeatEachAya, spinnerRepeatAll, spinnerSpeed, repeatEachAya, repeatAll, startSura, startAya,
							endSura, endAya, currentSura, currentAya, dialog, which));
			alertDialog.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
			// Runs after OK and Cancel alike, so playback always resumes when the dialog closes.
			alertDialog.setOnDismissListener(this::onRepeaterDialogDismissed);
			alertDialog.show();
		}
	}

	/**
	 * Reads the new range and repeat choices, orders the range, stores everything, resets the
	 * counters whose setting changed, moves to the resume position and stops the service; the
	 * dismiss listener then starts playback again.
	 */
	private void onRepeaterConfirmed(AppCompatSpinner spinnerSuraStart, AppCompatSpinner spinnerAyaStart,
			AppCompatSpinner spinnerSuraEnd, AppCompatSpinner spinnerAyaEnd, AppCompatSpinner spinnerRepeatEachAya,
			AppCompatSpinner spinnerRepeatAll, AppCompatSpinner spinnerSpeed, int oldRepeatEachAya, int oldRepeatAll,
			int oldStartSura, int oldStartAya, int oldEndSura, int oldEndAya, int currentSura, int currentAya,
			DialogInterface dialog, int which) {
		int newStartSura = spinnerSuraStart.getSelectedItemPosition() + 1;
		int newStartAya;
		// A missing aya spinner counts as aya 1; the same holds for the end aya below.
		if (spinnerAyaStart != null) {
			newStartAya = spinnerAyaStart.getSelectedItemPosition() + 1;
		} else {
			newStartAya = 1;
		}
		int newEndSura = spinnerSuraEnd.getSelectedItemPosition() + 1;
		int newEndAya;
		if (spinnerAyaEnd != null) {
			newEndAya = spinnerAyaEnd.getSelectedItemPosition() + 1;
		} else {
			newEndAya = 1;
		}
		// keep start before end
		int temp;
		// Sura and aya swap as a pair: start 10:5 with end 3:7 becomes start 3:7 and end 10:5.
		// Within one sura only the ayas swap, e.g. 4:9 to 4:2 becomes 4:2 to 4:9.
		if (newStartSura > newEndSura) {
			temp = newEndSura;
			newEndSura = newStartSura;
			newStartSura = temp;
			temp = newEndAya;
			newEndAya = newStartAya;
			newStartAya = temp;
		} else if (newStartSura == newEndSura && newStartAya > newEndAya) {
			temp = newEndAya;
			newEndAya = newStartAya;
			newStartAya = temp;
		}
		int newRepeatEachAya = spinnerRepeatEachAya.getSelectedItemPosition() + 1;
		// Spinner position 5 becomes 6 here and is stored as 10000.
		int newRepeatAll = spinnerRepeatAll.getSelectedItemPosition() + 1;
		prefsEditor.putInt("nldsk", newStartSura);
		prefsEditor.putInt("bisdd", newStartAya);
		prefsEditor.putInt("klsdf", newEndSura);
		prefsEditor.putInt("nsdkj", newEndAya);
		prefsEditor.putInt("ldifj", newRepeatEachAya);
		prefsEditor.putInt("dfjnj", newRepeatAll == 6 ? 10000 : newRepeatAll);
		prefsEditor.putInt("smrmko", spinnerSpeed.getSelectedItemPosition());
		// Each counter restarts only when its own setting changed.
		if (newRepeatEachAya != oldRepeatEachAya) {
			prefsEditor.putInt("ojddl", 1);
		}
		if (newRepeatAll != oldRepeatAll) {
			prefsEditor.putInt("idnfl", 1);
		}
		// unchanged range: continue from the current position
		if (oldStartSura == newStartSura && oldStartAya == newStartAya && oldEndSura == newEndSura && oldEndAya == newEndAya) {
			newStartSura = currentSura;
			newStartAya = currentAya;
		}
		prefsEditor.putInt("uwnsl", newStartSura);
		prefsEditor.putInt("mskdj", newStartAya);
		prefsEditor.apply();
		updateRepeaterInfo();
		// Navigation happens before the service stops; the dismiss listener, which runs after this
		// handler, then starts playback from the stored position.
		navigateTo(paging, newStartSura, newStartAya);
		stopMurattalService();
	}

	private void onRepeaterDialogDismissed(DialogInterface dialog) {
		// Restarts playback from the stored position, then brings the page and the list row of
		// that aya into view.
		startPlayback();
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null && fragment.isVisible()) {
			fragment.refresh();
			int su = prefs.getInt("uwnsl", 1);
			int ay = prefs.getInt("mskdj", 1);
			navigateTo(paging, su, ay);
			// navigateTo rebuilds the pages first, so the row from getListPosition is applied to
			// the page now showing.
			fragment.layoutManager.scrollToPositionWithOffset(getListPosition(su, ay), 0);
		}
	}

	private void onAuthExportDone(Integer code) {
		runOnUiThread(() -> {
		});
	}

	/**
	 * Initialized as a field because registerForActivityResult must be called before the activity
	 * is started; results go to onPermissionResult.
	 */
	private final ActivityResultLauncher<String> permissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

	private boolean hasNotificationPermission() {
		// From API 33 posting notifications is a runtime permission; below that only the app-wide
		// switch is checked, and any exception there counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		}
		try {
			return NotificationManagerCompat.from(this).areNotificationsEnabled();
		} catch (Exception ignored) {
			return true;
		}
	}

	private boolean isNotificationChannelEnabled() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The playback channel id; when the channel does not exist yet, the null result
				// throws and is caught, counting as enabled, as do all versions below API 26.
				NotificationChannel channel = notificationManager.getNotificationChannel("play_murattal_quran_v2");
				return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
			} catch (Exception ignored) {
				return true;
			}
		}
		return true;
	}

	private void requestNotificationPermission() {
		// Only API 33 and later can show the system prompt; older versions can only send the user
		// to settings through the dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
		} else {
			showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_murattal));
		}
	}

	/**
	 * Plays the stored sura and aya if its audio file exists, starting MurattalService as a
	 * foreground service on API 26 and later; otherwise it stops the service and shows either the
	 * corrupt-sura dialog or the download offer.
	 */
	public void startPlayback() {
		int su = prefs.getInt("uwnsl", 1);
		int ay = prefs.getInt("mskdj", 1);
		String fileName = App.getAudioFileName(su, ay);
		boolean fileExists = App.audioFileExists(this, fileName);
		if (fileExists) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this, MurattalService.class));
			} else {
				startService(new Intent(this, MurattalService.class));
			}
			MurattalService.play(this);
			updatePlayIcon();
			checkVolume();
		} else {
			// A downloaded sura with this aya's file missing counts as damaged and gets the
			// re-download offer instead of the first-download offer.
			if (App.isSuraDownloaded(this, su)) {
				// sura is downloaded but this aya's file is missing
				showCorruptSuraDialog(ay);
				stopService(new Intent(this, MurattalService.class));
			} else {
				showDownloadRequiredDialog();
				stopService(new Intent(this, MurattalService.class));
			}
		}
	}

	/**
	 * Float division keeps the fraction: 0 of 15 gives 0 % and shows the low-volume toast, while 1
	 * of 15 gives about 6.7 % and shows nothing.
	 */
	private void checkVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volumePercent = (currentVolume / maxVolume) * 100;
		if (volumePercent < 5f) {
			App.showToast(context, getString(R.string.msg_volume_too_low));
		}
	}

	@Override
	public void onCheckServerIsDone(int status) {
		if (!isFinishing()) {
			int sura = prefs.getInt("uwnsl", 1);

			String urlFile = null;
			if(status == 1) {
				urlFile = App.getPrimaryServerUrl(context);
			} else if(status == 2) {
				urlFile = App.getSecondaryServerUrl(context);
			} else if (status == 3) {
				urlFile = App.getTertiaryServerUrl(context);
			}  else {
				urlFile = App.getPrimaryServerUrl(context);
			}

			String nameStrSura = App.getSuraName(context, sura);
			String folder = AndiUtil.formatThreeDigits(sura);
			String urlString = urlFile + folder + ".zip";

			int icon;
			if (lightTheme) {
				icon = R.drawable.ic_download_black;
			} else
			{
				icon = R.drawable.ic_download;
			}

			// A fresh dialog each time; update() later fills it with progress.
			downloadDialog = new ProgressDialog(context, lightTheme ? R.style.AndiDialogProgressLight : R.style.AndiDialogProgressDark);
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setIcon(icon);
			downloadDialog.setTitle(context.getResources().getString(R.string.dialog_title_download_empty));
			downloadDialog.setMessage(context.getResources().getString(R.string.msg_loading_download, App.getReciterName(context, App.instance.settings.reciter), nameStrSura));
			downloadDialog.setCancelable(true);
			downloadDialog.setCanceledOnTouchOutside(false);
			downloadDialog.setProgress(0);
			// Max stays 0 until update() reports progress and sets it to 100 percent.
			downloadDialog.setMax(0);
			downloadDialog.setIndeterminate(false);
			downloadDialog.setProgressNumberFormat(null);
			// Cancel rebuilds an item from the same folder, sura name and URL and passes it to
			// SingleDownloadService.requestCancel.
			downloadDialog.setOnCancelListener(dialog -> cancelDownload(folder, nameStrSura, urlString, dialog));

			if (!downloadDialog.isShowing()) {
				downloadDialog.show();
			}

			// create download item for single download service
			ToDownloadItem item = ToDownloadItem.create(folder, nameStrSura, urlString);
			SingleDownloadService.requestDownload(context, item);
		}
	}

	private void cancelDownload(String key, String suraName, String urlString, DialogInterface dialog) {
		ToDownloadItem item = ToDownloadItem.create(key, suraName, urlString);
		SingleDownloadService.requestCancel(context, item);
	}

	/**
	 * Public field, registered in onResume and unregistered in onPause; it hands each intent to
	 * onReceivePlayback.
	 */
	public BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent action) {
			onReceivePlayback(context, action);
		}
	};

	/**
	 * Same lifecycle as playbackReceiver; each intent only triggers onReceiveUpdate.
	 */
	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			onReceiveUpdate(ctx);
		}
	};

	/**
	 * Follows a playback event: updates the icons, moves the pager and list to the stored sura and
	 * aya, and warns when that aya's audio is missing.
	 */
	private void onReceivePlayback(Context context, Intent action) {
		// Intents without extras and events that reach a finishing activity are ignored.
		if (action.getExtras() == null) return;
		if(((ActivityQuran) context).isFinishing()) return;
		updateActionIcon();
		updatePlayIcon();

		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			if (fragment.isVisible()) {

				fragment.refresh();

				int su = prefs.getInt("uwnsl", 1);
				int ay = prefs.getInt("mskdj", 1);
				navigateTo(paging, su, ay);
				// navigateTo may change the current page, so the fragment is fetched again before
				// scrolling.
				FragmentAlQuran shownFragment = getCurrentFragment();
				if (shownFragment != null) {
					if(shownFragment.isVisible()) {
						shownFragment.layoutManager.scrollToPositionWithOffset(getListPosition(su, ay), 0);
					}
				}

				String target = App.getAudioFileName(su, ay);
				boolean isInstallAya = App.audioFileExists(this, target);
				// The corrupt dialog is shown for a downloaded sura with a missing aya file, the
				// download offer for a sura that is not downloaded; both show only a toast while
				// the service runs.
				if (App.isSuraDownloaded(this, su)) {
					if (isInstallAya) {
						// play as usual
					} else {
						showCorruptSuraDialog(ay);
					}
				} else {
					if (!isInstallAya) {
						showDownloadRequiredDialog();
					}
				}
			}
		}
	}

	/**
	 * Refreshes the action icon and the page (its playing-aya mark), for the current download or
	 * play state.
	 */
	private void onReceiveUpdate(Context ctx) {
		if (!((ActivityQuran) ctx).isFinishing()) {
			updateActionIcon();
			refreshCurrentFragment();
		}
	}

	/**
	 * On connect, stores the service and adds this activity as its listener; on disconnect, clears
	 * the flag and removes the listener.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SingleDownloadService.LocalBinder binder = (SingleDownloadService.LocalBinder) service;
			downloadService = binder.getService();
			serviceBound = true;

			addDownloadListener();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			removeDownloadListener();
		}
	};

	private void addDownloadListener() {
		downloadService.addListener(this);
	}

	private void removeDownloadListener() {
		downloadService.removeListener(this);
	}

	/**
	 * Sets the theme, builds the views, picks the start position, wires every button and pager,
	 * navigates, and then carries out the requested SURA_ACTION.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Settings load before super.onCreate so that setTheme takes effect before any view
		// exists.
		App.instance.settings.load(this);
		if(!App.instance.settings.isLightTheme(this)) {
			setTheme(R.style.AndiThemeNoHeaderDark);
			lightTheme = false;
		}


		super.onCreate(savedInstanceState);


		if (lightTheme) {
			setContentView(R.layout.activity_alquran);
		} else {
			setContentView(R.layout.activity_alquran_dark);
		}

		this.context = this;

		// Data loads off the UI thread, then the current fragment is refreshed on the UI thread.
		// The executor is shut down once its one task is queued.
		ExecutorService dataExecutor = Executors.newSingleThreadExecutor();
		dataExecutor.execute(this::initDataInBackground);
		dataExecutor.shutdown();

		Toolbar toolbar = findViewById(R.id.toolbarCustom);
		toolbar.setNavigationOnClickListener(this::onBackClick);

		titleView = findViewById(R.id.titleBar);

		// Persiapan Murattal Service
		prefs = getSharedPreferences("murattal_audio_by_sample", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		playerArea = findViewById(R.id.playerArea);
		playerArea.setVisibility(View.GONE);
		repeaterInfo = findViewById(R.id.infoPlayer);
		autoScrollArea = findViewById(R.id.autosSrollArea);
		autoScrollArea.setVisibility(View.GONE);
		// End

		int suraAction;
		// Saved state wins over the intent. onSaveInstanceState never writes SURA_ACTION, so after
		// recreation it reads 0 and no action repeats.
		if (savedInstanceState != null) {
			paging = savedInstanceState.getInt("PAGING");
			sura = savedInstanceState.getInt("SURA");
			aya = savedInstanceState.getInt("AYA");
			suraAction = savedInstanceState.getInt("SURA_ACTION");
		} else {
			Intent intent = getIntent();
			this.paging = intent.getIntExtra("PAGING", 1);
			this.sura = intent.getIntExtra("SURA", 1);
			this.aya = intent.getIntExtra("AYA", 1);
			suraAction = intent.getIntExtra("SURA_ACTION", 0);
		}

		// While playback runs, its stored paging, sura and aya replace both sources, so the screen
		// opens where the recitation is.
		if (MurattalService.isRunning) {
			this.paging = prefs.getInt("jdskj", 1);
			this.sura = prefs.getInt("uwnsl", 1);
			this.aya = prefs.getInt("mskdj", 1);
		}

		// Action ids 1 to 4 are the values onMenuItemClick switches on.
		QuickAction quickAction = new QuickAction(this, 1);
		ActionItem goToLastRead = new ActionItem(1, getResources().getString(R.string.go_to_last_read), App.getDrawableCompat(this, R.drawable.ic_mark_lastread));
		ActionItem goToSettings = new ActionItem(2, getResources().getString(R.string.go_to_setting), App.getDrawableCompat(this, R.drawable.ic_settings));
		ActionItem goToRate = new ActionItem(3, getResources().getString(R.string.go_to_rate), App.getDrawableCompat(this, R.drawable.ic_rateapp));
		ActionItem goToAbout = new ActionItem(4, getResources().getString(R.string.go_to_about), App.getDrawableCompat(this, R.drawable.ic_info));
		quickAction.addActionItem(goToLastRead);
		quickAction.addActionItem(goToSettings);
		quickAction.addActionItem(goToRate);
		quickAction.addActionItem(goToAbout);
		quickAction.setOnActionItemClickListener(this::onMenuItemClick);
		ImageButton buttonMenu = findViewById(R.id.buttonMenu);
		buttonMenu.setOnClickListener(v->{
			quickAction.show(v);
			quickAction.setAnimStyle(4);
		});

		mainActionButton = findViewById(R.id.startMP3);
		ImageButton actionGotoSura = findViewById(R.id.buttonGoToSura);
		ImageButton actionAutoScroll = findViewById(R.id.buttonAutoScroll);
		actionAutoScroll.setVisibility(View.VISIBLE);
		actionAutoScroll.setOnClickListener(this::onAutoScrollClick);
		// Needs context, prefs, mainActionButton and playerArea, all assigned above.
		updateActionIcon();
		// Juz paging hides the murattal and go-to-sura buttons, so those click handlers are
		// attached only in sura paging.
		if (paging == 2) {
			mainActionButton.setVisibility(View.GONE);
			actionGotoSura.setVisibility(View.GONE);
		} else {
			mainActionButton.setVisibility(View.VISIBLE);
			mainActionButton.setOnClickListener(this::onMp3ButtonClick);

			actionGotoSura.setVisibility(View.VISIBLE);
			actionGotoSura.setOnClickListener(this::onGoToSuraClick);
		}

		this.initialSura = this.sura;

		// The adapter must exist before any getCurrentFragment call; the background data task
		// posts its refresh to the UI thread, so it runs only after onCreate returns.
		adapter = new ViewerAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.pagerQuran);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(pageChangeListener);


		// ini persiapan player area
		updatePlayerArea();
		ImageButton prevButton = findViewById(R.id.prevButton);
		prevButton.setOnClickListener(this::onPrevClick);
		playButton = findViewById(R.id.playButton);
		playButton.setOnClickListener(this::onPlayButtonClick);
		ImageButton nextButton = findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this::onNextClick);
		ImageButton stopButton = findViewById(R.id.stopButton);
		stopButton.setOnClickListener(this::onStopClick);
		updatePlayIcon();
		ImageButton repeaterButton = findViewById(R.id.repeaterButton);
		repeaterButton.setOnClickListener(this::onRepeaterClick);

		scrollPauseButton = findViewById(R.id.btnScrollPause);
		scrollPauseButton.setOnClickListener(this::onScrollPauseClick);
		scrollMinusButton = findViewById(R.id.btnScrollMinus);
		scrollMinusButton.setOnClickListener(this::onScrollMinusClick);
		scrollPlusButton = findViewById(R.id.btnScrollPlus);
		scrollPlusButton.setOnClickListener(this::onScrollPlusClick);
		ImageButton scrollStopButton = findViewById(R.id.btnScrollStop);
		scrollStopButton.setOnClickListener(this::onScrollStopClick);

		// The first navigation selects the page and sets the target that getItem hands to that
		// page.
		navigateTo(paging, sura, aya);

		// Action 1 starts playback through the notification checks; action 2 offers a download, or
		// reports one already running.
		if (suraAction == 1) {
			//klik surah_1 download start service
			if (hasNotificationPermission()) {
				if (isNotificationChannelEnabled()) {
					saveLastReadPosition();
					startPlayback();
					updateActionIcon();
				} else {
					showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_murattal_channel));
				}
			}
			else{
				requestNotificationPermission();
			}
		} else if (suraAction == 2) {
			if (isPendingSingleDownload()) {
				showDownloadRunningDialog();
			} else {
				showDownloadRequiredDialog();
			}
		}

		// Cleared only after the SURA_ACTION branch has read it through isPendingSingleDownload.
		prefsEditor.putBoolean("uidfk", false);
		prefsEditor.apply();
	}

	private void onBackClick(View view) {
		finish();
	}

	/**
	 * Dispatches the quick-action menu by the action ids given to its items in onCreate.
	 */
	private void onMenuItemClick(QuickAction source, int pos, int actionId) {
		if (actionId == 1) {
			// go to last read
			showLastRead(false, true);
		} else if (actionId == 2) {
			// go to settings
			openSettings();
		} else if (actionId == 3) {
			// go to rate
			openRateApp();
		} else if (actionId == 4) {
			// go to about
			openAbout();
		}
	}

	/**
	 * Auto-scroll and recitation exclude each other: this refuses while murattal runs, and
	 * onMp3ButtonClick refuses while auto-scrolling.
	 */
	private void onAutoScrollClick(View view) {
		if (MurattalService.isRunning) {
			App.showToast(context, getString(R.string.msg_murattal_is_playing));
			return;
		}
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.startAutoScroll();
		}
		updateAutoScrollArea();
		updateScrollButtons();
		updateAutoScrollButtons();
	}

	/**
	 * For a downloaded sura, stops playback when it already plays the displayed sura, switches
	 * playback to aya 1 of the displayed sura when another sura plays, or starts it when idle,
	 * after the notification checks; otherwise offers the download.
	 */
	private void onMp3ButtonClick(View view) {
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null && fragment.isAutoScrolling) {
			App.showToast(context, getString(R.string.msg_auto_scroll_is_running));
			return;
		}
		if (App.isSuraDownloaded(context, sura)) {
			if (hasNotificationPermission()) {
				if (isNotificationChannelEnabled()) {
					if (MurattalService.isRunning) {
						int su = prefs.getInt("uwnsl", 1);
						// Here sura is the displayed one and su the one playing; equal means the
						// tap turns the recitation off.
						if (sura == su) { // sedang play dan mark ke surat sama, maka hentikan service
							stopMurattalService();
						} else { // sedang play tapi mark ke surat lain, update marknya
							MurattalService.stopPlayback(context);
							prefsEditor.putInt("jdskj", paging);
							prefsEditor.putInt("uwnsl", sura);
							prefsEditor.putInt("mskdj", 1);
							prefsEditor.apply();
							saveLastReadPosition();
							startPlayback();
						}
					} else { // not running
						prefsEditor.putInt("uwnsl", sura);
						prefsEditor.putInt("mskdj", 1);
						prefsEditor.apply();
						saveLastReadPosition();
						startPlayback();
					}
				} else {
					showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_murattal_channel));
				}
			} else {
				requestNotificationPermission();
			}
		} else {
			// The download offer is for the displayed sura; a playing recitation keeps its place.
			if (!MurattalService.isRunning) {
				prefsEditor.putInt("uwnsl", sura);
				prefsEditor.putInt("mskdj", 1);
				prefsEditor.apply();
			}
			// check if downloading
			if (isPendingSingleDownload()) {
				showDownloadRunningDialog();
			} else {
				showDownloadRequiredDialog();
			}
		}
	}

	private void onGoToSuraClick(View view) {
		showGoToSuraDialog();
	}

	private void onPrevClick(View view) {
		moveToPreviousAya();
	}

	/**
	 * Reads the uidfk flag, which onCreate clears at the end of each start.
	 */
	private boolean isPendingSingleDownload() {
		return prefs.getBoolean("uidfk", false);
	}

	private void onPlayButtonClick(View view) {
		togglePlayback();
	}

	private void onNextClick(View view) {
		moveToNextAya();
	}

	private void onStopClick(View view) {
		stopMurattalService();
	}

	private void onRepeaterClick(View view) {
		showRepeaterDialog();
	}

	/**
	 * The one button toggles between pause and resume based on the fragment's paused flag, then
	 * swaps its icon.
	 */
	private void onScrollPauseClick(View view) {
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			if (fragment.isAutoScrollPaused) {
				fragment.startAutoScroll();
			} else {
				fragment.pauseAutoScroll();
			}
			updateAutoScrollButtons();
		}
		updateAutoScrollArea();
	}

	/**
	 * After the speed changes, updateScrollButtons re-reads the stored speed value to enable or
	 * disable the two speed buttons.
	 */
	private void onScrollMinusClick(View view) {
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.decreaseScrollSpeed();
		}
		updateAutoScrollArea();
		updateScrollButtons();
		updateAutoScrollButtons();
	}

	private void onScrollPlusClick(View view) {
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.increaseScrollSpeed();
		}
		updateAutoScrollArea();
		updateScrollButtons();
		updateAutoScrollButtons();
	}

	private void onScrollStopClick(View view) {
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.stopAutoScroll();
		}
		updateAutoScrollArea();
		updateAutoScrollButtons();
	}

	/**
	 * Exports account data only when the remote flag cloudNeedChange is set, cloud sync is enabled
	 * and the device is online, and only for a signed-in Firebase user; any exception is printed
	 * and dropped.
	 */
	public void syncAccountData() {
		if (getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE).getBoolean("cloudNeedChange", false)
				&& App.isCloudSyncEnabled(this) && App.isOnline(this)) {
			try {
				FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
				if (currentUser != null) {
					new AuthExport().exportData(this, currentUser, false, true, this::onAuthExportDone);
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

	@Override
	protected void onDestroy() {
		if (App.instance.settings.keepScreenOn) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		syncAccountData();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is swallowed here.
		try {
			unregisterReceiver(playbackReceiver); //playbackReceiver
			unregisterReceiver(updateReceiver); //updateReceiver
		} catch (IllegalArgumentException e) {
		}
		App.instance.settings.save(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Settings are reloaded so that full-screen and keep-screen-on changes made elsewhere
		// apply on return.
		super.onResume();
		App.instance.settings.load(this);
		Window window = getWindow();
		// From API 30 the bars are hidden through WindowInsetsController and reappear briefly on a
		// swipe; older versions toggle FLAG_FULLSCREEN in the window attributes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = window.getInsetsController();
			if (controller != null) {
				if (App.instance.settings.fullScreen) {
					controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
					controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				} else {
					controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				}
			}
		} else {
			WindowManager.LayoutParams attrs = window.getAttributes();
			if (App.instance.settings.fullScreen) {
				// Show FullScreen Code Here
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			} else {
				// Hide FullScreen Here
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			}
			window.setAttributes(attrs);
		}

		if (prefs == null) {
			prefs = getSharedPreferences("murattal_audio_by_sample", Context.MODE_PRIVATE);
		}
		// register our broadcastreceiver
		if (playbackReceiver != null) {
			// Both receivers are exported and are registered again on every resume, matching the
			// unregister in onPause.
			ContextCompat.registerReceiver(this, playbackReceiver, new IntentFilter("abPcom.sample.alquran.bangla"), ContextCompat.RECEIVER_EXPORTED);
		}
		if (updateReceiver != null) {
			ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("cDScom.sample.alquran.bangla"), ContextCompat.RECEIVER_EXPORTED);
		}

		if (App.instance.settings.keepScreenOn) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Re-navigates to the visible fragment's current mark so the rebuilt pager keeps the
		// reading place.
		FragmentAlQuran currentFragment = getCurrentFragment();
		if (currentFragment != null) {
			if (currentFragment.isVisible()) {
				MetaData.Mark position = currentFragment.getCurrentMark();
				navigateTo(paging, position.sura, position.aya);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FragmentAlQuran currentFragment = getCurrentFragment();
		if (currentFragment == null || !currentFragment.isVisible()) {
			return;
		}
		MetaData.Mark position = currentFragment.getCurrentMark();
		outState.putInt("PAGING", paging);
		outState.putInt("SURA", position.sura);
		outState.putInt("AYA", position.aya);
	}

	@Override
	protected void onStart() {
		// BIND_AUTO_CREATE creates the service if needed; serviceConnection receives the binder.
		super.onStart();
		// Bind to the download service
		Intent intent = new Intent(this, SingleDownloadService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// Unbind from the service. onStart always binds, so the binding is released even when no
		// connection has arrived or the service disconnected.
		unbindService(serviceConnection);
		// The listener was added only if a connection arrived, so it is removed only in that case.
		if (serviceBound) {
			serviceBound = false;
			removeDownloadListener();
		}
		super.onStop();
	}

	private final Runnable clearFlagsRunnable = () -> clearKeepScreenOn();

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (App.instance.settings.keepScreenOn) {
			handler.removeCallbacks(clearFlagsRunnable);
			handler.postDelayed(clearFlagsRunnable, 600000);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void clearKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Saves the position and checks the range through saveLastReadPosition, then plays, or reports
	 * a pending download; missing permission or a disabled channel leads to the prompt or the
	 * settings dialog instead.
	 */
	public void checkPlaybackPermissions() {
		if (hasNotificationPermission()) {
			if (isNotificationChannelEnabled()) {
				saveLastReadPosition();
				if (isPendingSingleDownload()) {
					showDownloadRunningDialog();
				} else {
					startPlayback();
				}
			} else {
				showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_murattal_channel));
			}
		} else {
			requestNotificationPermission();
		}
	}

	//open settings app if the app notification disabled
	private void openNotificationSettings(DialogInterface dialogInterface, int i) {
		Intent settingsIntent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, "com.prirovio.alquran.bangla");
		} else {
			settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			settingsIntent.putExtra("app_package", "com.prirovio.alquran.bangla");
			settingsIntent.putExtra("app_uid", context.getApplicationInfo().uid);
		}
		startActivity(settingsIntent);
		dialogInterface.dismiss();
	}

	private void pauseMurattal() {
		MurattalService.pause(this);
		updatePlayIcon();
	}

	private void togglePlayback() {
		// A state of exactly "PLAYING" pauses; any other state starts playback from the stored
		// position.
		if (MurattalService.state.equals("PLAYING")) {
			pauseMurattal();
		} else {
			startPlayback();
		}
		sendAppBroadcast();
	}

	private void onDownloadRetryClick(DialogInterface d, int w) {
		startDownload();
	}

	private void onDownloadConfirmClick(DialogInterface d, int w) {
		startDownload();
	}

	/**
	 * Goes to the chosen sura and aya; an empty field means aya 1. After navigateTo the visible
	 * page is fetched again and its list is scrolled to the row from getListPosition.
	 */
	private void onGoToSuraConfirmed(AppCompatSpinner spinnerSura, AppCompatEditText editTextAya, DialogInterface d, int i) {
		int suraResult = spinnerSura.getSelectedItemPosition() + 1;
		int ayaResult = 1;
		if(!Objects.requireNonNull(editTextAya.getText()).toString().matches("")) {
			ayaResult = Integer.parseInt(editTextAya.getText().toString());
		}

		Fragment frag = getCurrentFragment();
		if (frag != null) {
			if (frag.isVisible()) {
				navigateTo(paging, suraResult, ayaResult);
				FragmentAlQuran fragment = getCurrentFragment();
				if (fragment != null) {
					if (fragment.isVisible()) {
						fragment.layoutManager.scrollToPositionWithOffset(getListPosition(suraResult, ayaResult), 0);
					}
				}
			}
		}
	}

	private void onPermissionResult(Boolean isGranted) {
		// Granted starts playback right away; denied falls back to the dialog that leads to the
		// settings.
		if (isGranted) {
			startPlayback();
		} else {
			showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_murattal));
		}
	}

	/**
	 * Shows the damaged aya number and the stored sura's name; OK runs startDownload again for the
	 * whole sura. While playback runs, a toast replaces the dialog.
	 */
	private void showCorruptSuraDialog(int aya) {
		if (!MurattalService.isRunning) {
			String message = getResources().getString(R.string.msg_sura_yet_downloaded_corrupt_dialog, aya, App.getSuraName(this, prefs.getInt("uwnsl", 1)));
			new MaterialAlertDialogBuilder(this)
					.setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
					.setTitle(getResources().getString(R.string.info_dialog))
					.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.ok), this::onDownloadRetryClick)
					.setNegativeButton(getResources().getString(R.string.no), null)
					.show();
		} else {
			App.showToast(this, getResources().getString(R.string.msg_sura_yet_downloaded_toast_audio_running));
		}
	}

	/**
	 * Reads the range with the same defaults as the playback steps and shows both ends as "QS.
	 * name:aya".
	 */
	private void updateRepeaterInfo() {
		int startSura = prefs.getInt("nldsk", 1);
		int startAya = prefs.getInt("bisdd", 1);
		int endSura = prefs.getInt("klsdf", 114);
		int endAya = prefs.getInt("nsdkj", 6);

		String start = "QS. " + App.getSuraName(this, startSura) + ":" + startAya;
		String end = "QS. " + App.getSuraName(this, endSura) + ":" + endAya;

		// Using a translatable template from strings.xml
		String info = getResources().getString(R.string.repeater_info, start, end);
		repeaterInfo.setText(info);
	}

	// Resets the repeat range when the current position lies outside it
	private void saveLastReadPosition() {
		int startSura = prefs.getInt("nldsk", 1);
		int startAya = prefs.getInt("bisdd", 1);
		int endSura = prefs.getInt("klsdf", 114);
		int endAya = prefs.getInt("nsdkj", 6);
		int currentSura = prefs.getInt("uwnsl", 1);
		int currentAya = prefs.getInt("mskdj", 1);
		// && binds tighter than ||, so this tests four cases: an earlier sura, an earlier aya in
		// the start sura, a later sura, or a later aya in the end sura.
		if (currentSura < startSura || currentSura == startSura && currentAya < startAya
				|| currentSura > endSura || currentSura == endSura && currentAya > endAya) {
			prefsEditor.putInt("ojddl", 1);
			prefsEditor.putInt("idnfl", 1);
			prefsEditor.putInt("nldsk", currentSura);
			prefsEditor.putInt("bisdd", currentAya);
			if (currentSura > endSura || endSura == currentSura && currentAya > endAya) {
				prefsEditor.putInt("klsdf", 114);
				prefsEditor.putInt("nsdkj", 6);
			}
			// Example: current 10:3 with range 12:1 to 20:5 is outside, so the range becomes 10:3
			// to sura 12 at its last aya. A current sura of 113 or 114 ends the range at sura 114
			// aya 6.
			if (currentSura < 113) {
				currentSura += 2;
				prefsEditor.putInt("klsdf", currentSura);
				prefsEditor.putInt("nsdkj", App.instance.metaData.getSura(currentSura).ayaCount);
			} else {
				prefsEditor.putInt("klsdf", 114);
				prefsEditor.putInt("nsdkj", 6);
			}
			prefsEditor.apply();
		}
		updateRepeaterInfo();
	}

	/**
	 * Redraws the page on screen; nothing happens when the pager has no pages.
	 */
	private void refreshCurrentFragment() {
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.refresh();
		}
	}

	private void initDataInBackground() {
		// Runs on the executor thread; the refresh is posted back because fragment views may only
		// be touched on the UI thread.
		App.instance.loadData(this);
		runOnUiThread(() -> refreshCurrentFragment());
	}

	private void updatePlayerArea() {
		// The player bar is visible exactly while MurattalService reports it is running.
		if (MurattalService.isRunning) {
			playerArea.setVisibility(View.VISIBLE);
		} else {
			playerArea.setVisibility(View.GONE);
		}
	}

	public void updateAutoScrollArea() {
		// The scroll bar is shown only while the current fragment is auto-scrolling and is hidden
		// when there is no fragment.
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			if (fragment.isAutoScrolling) {
				autoScrollArea.setVisibility(View.VISIBLE);
			} else {
				autoScrollArea.setVisibility(View.GONE);
			}
		} else {
			autoScrollArea.setVisibility(View.GONE);
		}
	}

	private void updatePlayIcon() {
		// Shows pause while the state is "PLAYING" and play for any other state.
		if (MurattalService.state.equals("PLAYING")) {
			playButton.setImageResource(R.drawable.ic_action_pause);
		} else {
			playButton.setImageResource(R.drawable.ic_action_play);
		}
	}

	private void updateAutoScrollButtons() {
		FragmentAlQuran fragment = getCurrentFragment();
		if (fragment != null) {
			// Paused shows the auto-scroll icon to offer resume; running shows the pause icon.
			if (fragment.isAutoScrollPaused) {
				// on pause
				// resume
				scrollPauseButton.setImageResource(R.drawable.ic_menu_autoscroll);
			} else {
				// not paused
				// pause
				scrollPauseButton.setImageResource(R.drawable.ic_action_autoscroll_pause);
			}
		}
	}

	private void updateScrollButtons() {
		// With the default 10000 both buttons are enabled; 2500 disables plus and 70000 disables
		// minus.
		float msPerScreen = prefs.getFloat("spausc", 10000);
		if (msPerScreen <= 3000) {
			scrollPlusButton.setEnabled(false);
			scrollMinusButton.setEnabled(true);
		} else if (msPerScreen >= 66000) {
			scrollPlusButton.setEnabled(true);
			scrollMinusButton.setEnabled(false);
		} else {
			scrollPlusButton.setEnabled(true);
			scrollMinusButton.setEnabled(true);
		}
	}

	/**
	 * Stores the target first, because getItem and toAdapterPosition read these fields; then the
	 * adapter is notified and the pager jumps to the target's position. Exceptions from the notify
	 * are printed and the jump still happens.
	 */
	public void navigateTo(int pagingMode, int suraNumber, final int ayaNumber) {
		paging = pagingMode;
		sura = suraNumber;
		aya = ayaNumber;
		try {
			adapter.notifyDataSetChanged();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pager.setCurrentItem(toAdapterPosition(suraNumber, ayaNumber));
		updateActionIcon();
	}

	/**
	 * Stops playback if running, then always stops the service and resets the play icon.
	 */
	public void stopMurattalService() {
		if (MurattalService.isRunning) {
			MurattalService.stopPlayback(this);
		}
		stopService(new Intent(this, MurattalService.class));

		updatePlayIcon();
	}

	/**
	 * Builds the title from the visible fragment's current mark, either as "number. name" of its
	 * sura or as the juz label with the juz number from getIndex; it does nothing when no fragment
	 * exists.
	 */
	public void updateTitle() {
		FragmentAlQuran fragment = getCurrentFragment();

		if (fragment != null) {
			MetaData.Mark position = fragment.getCurrentMark();
			MetaData.Sura s = App.instance.metaData.getSura(position.sura);
			int juz = App.instance.metaData.getIndex(2, position.sura, position.aya);
			String prefixTitle;

			try {
				if (this.titleView == null) {
					this.titleView = findViewById(R.id.titleBar);
				}
				if (this.titleView != null) {
					if (this.paging == 2) {
						prefixTitle = s.number + ". " + App.getSuraName(this, s.number);
					} else {
						prefixTitle = getString(R.string.tab_juz) + " " + juz;
					}
					this.titleView.setText(prefixTitle);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Three states for the displayed sura: not downloaded shows the download icon, playing this
	 * same sura shows murattal on, anything else shows murattal off; the player bar is updated at
	 * the end.
	 */
	public void updateActionIcon() {
		if (App.isSuraDownloaded(context, sura)) {
			if (MurattalService.isRunning) {
				int su = prefs.getInt("uwnsl", 1);
				if (sura == su) {
					mainActionButton.setImageResource(R.drawable.ic_action_murattal_on);
				} else {
					mainActionButton.setImageResource(R.drawable.ic_action_murattal_off);
				}
			} else {
				mainActionButton.setImageResource(R.drawable.ic_action_murattal_off);
			}
		} else {
			mainActionButton.setImageResource(R.drawable.ic_download);
		}
		updatePlayerArea();
	}

	@Override
	public void successDownload(GenericItem item) {
		if (!isFinishing()) {
			try {
				if (downloadDialog != null) {
					if (downloadDialog.isShowing()) {
						downloadDialog.dismiss();
					}
				}

				CurrentProgressItem data = (CurrentProgressItem)item;
				extractDialog = new ProgressDialog(context, lightTheme ? R.style.AndiDialogProgressLight : R.style.AndiDialogProgressDark);
				extractDialog.setCancelable(false);
				extractDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				extractDialog.setMessage(getResources().getString(R.string.msg_download_single_progress_extracting, data.getName()));
				extractDialog.show();

			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void successExtract(GenericItem item) {
		if (!isFinishing()) {
			try {
				if (extractDialog != null) {
					if (extractDialog.isShowing()) {
						extractDialog.dismiss();
					}
				}
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (hasNotificationPermission()) {
				if (isNotificationChannelEnabled()) {
					saveLastReadPosition();
					updateActionIcon();
					startPlayback();
				} else {
					showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_murattal_channel));
				}
			} else {
				requestNotificationPermission();
			}
		}
	}

	@Override
	public void update(GenericItem item) {
		// update by item
		if (item instanceof CurrentProgressItem) {
			if (isFinishing()) return;

			try {
				// update progress
				if (downloadDialog != null) {
					if (downloadDialog.isShowing()) {
						CurrentProgressItem data = (CurrentProgressItem)item;
						// The progress value is a percent, and the text shows it against
						// getTotal.
						downloadDialog.setMax(100);
						downloadDialog.setProgress(data.getPercent());
						String messageToast = context.getResources().getString(R.string.msg_loading_download, App.getReciterName(context, App.instance.settings.reciter), data.getName() + ".\n(" + DLUtils.getProgressText(data.getPercent(), data.getTotal()) + ")");
						downloadDialog.setMessage(messageToast);
					}
				}
			} catch (Exception ignored) {

			}
		}
	}

	@Override
	public void error(GenericItem item) {
		if (item instanceof ErrorOccurredItem && !isFinishing()) {

			try {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					downloadDialog.dismiss();
				}
				if (extractDialog != null && extractDialog.isShowing()) {
					extractDialog.dismiss();
				}
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ErrorOccurredItem data = (ErrorOccurredItem) item;
			App.showToast(context, data.getDetail());
		}
	}
}
