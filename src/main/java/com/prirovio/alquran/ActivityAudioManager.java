/*
 * Shows every surah as a selectable row and downloads or deletes the audio for the selected ones.
 * On start it binds to MultiDownloadService. Once connected, it either takes over the service's
 * in-progress item list or builds a fresh list numbered from 1 off the UI thread, and it registers
 * itself as the service's listener for progress, success and error callbacks. A download first
 * probes a server with CheckServerIsOn; onCheckServerIsDone then picks a base URL and enqueues
 * each selected surah that is not yet on disk. Deletion runs on a background executor behind a
 * progress dialog, and a broadcast receiver plus the listener callbacks keep the buttons in step
 * with the service.
 */
package com.prirovio.alquran;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.prirovio.alquran.adapters.AudioManagerAdapter;
import com.prirovio.alquran.interfaces.CheckServerInterface;
import com.prirovio.alquran.interfaces.MsgDownloadInterface;
import com.prirovio.alquran.items.dm.CurrentProgressItem;
import com.prirovio.alquran.items.dm.DLItem;
import com.prirovio.alquran.items.dm.ErrorOccurredItem;
import com.prirovio.alquran.items.dm.GenericItem;
import com.prirovio.alquran.items.dm.ToDownloadItem;
import com.prirovio.alquran.services.MultiDownloadService;
import com.prirovio.alquran.tasks.CheckServerIsOn;
import com.prirovio.alquran.utils.AndiUtil;
import com.prirovio.alquran.utils.DLUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityAudioManager extends AppCompatActivity implements CheckServerInterface, MsgDownloadInterface{

	/**
	 * Initialised to this activity at construction; every helper that needs a Context, including
	 * the dialog and toast code, reads this field.
	 */
	private Context context = this;
	private ListView listView;
	private ImageButton downloadButton;
	private ImageButton deleteButton;
	private AppCompatCheckBox checkAll;
	private AudioManagerAdapter adapter;
	/**
	 * Surah numbers chosen by the last downloadSelected call, kept so onCheckServerIsDone can find
	 * the matching rows after the asynchronous server check returns.
	 */
	private ArrayList<Integer> selectedIds;

	private MultiDownloadService downloadService;
	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected; every "is
	 * downloading" test checks it together with downloadService before calling the service.
	 */
	private boolean isBound = false;

	/**
	 * Starts true and is cleared in onCreate when the dark theme is chosen; dialogs and the
	 * adapter use it to pick light or dark styles and icons.
	 */
	private boolean lightTheme = true;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts only refresh the buttons
	 * while the activity is in the foreground; the isFinishing test skips the refresh during
	 * teardown.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!((ActivityAudioManager) context).isFinishing()) {
				updateButtons();
			}
		}
	};

	/**
	 * The binder is cast to MultiDownloadService.LocalBinder, so the service is expected to run in
	 * the same process; onServiceReady runs only after downloadService and isBound are set.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MultiDownloadService.LocalBinder binder = (MultiDownloadService.LocalBinder) service;
			downloadService = binder.getService();
			isBound = true;
			ActivityAudioManager.this.onServiceReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing isBound first means button and click handlers stop consulting the service,
			// and detachFromService still hands the current items back to it.
			isBound = false;
			ActivityAudioManager.this.detachFromService();
		}
	};
	
	/**
	 * Counts rows whose isResumable flag is set, which the rest of this activity treats as the
	 * selection count, so it is compared against adapter.getCount() to decide "all selected".
	 */
	private int countSelected() {
		int count = 0;
		ArrayList<DLItem> items = adapter.getItems();
		for(DLItem item: items) {
			if(item.isResumable()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Builds the default list of one DLItem per surah name, numbered from 1 in name order, all
	 * pointing at the primary server URL, while a non-cancelable spinner is shown.
	 */
	private class LoadingInitList {
		private final ExecutorService executor;
		private ProgressDialog progressDialog;
		private final Context context;

		private LoadingInitList(Context context) {
			this.executor = Executors.newSingleThreadExecutor();
			this.context = context;
		}

		static void start(LoadingInitList loader) {
			loader.showAndLoad();
		}

		/**
		 * showProgress goes to the UI thread, and loadItems runs on the single executor thread.
		 * Calling shutdown right after submission lets the queued task finish and then lets the
		 * thread end.
		 */
		private void showAndLoad() {
			runOnUiThread(this::showProgress);
			executor.execute(this::loadItems);
			executor.shutdown();
		}

		private void showProgress() {
			int progressStyle = lightTheme?R.style.AndiDialogProgressLight:R.style.AndiDialogProgressDark;
			progressDialog = new ProgressDialog(context, progressStyle);
			progressDialog.setMessage(context.getString(R.string.dialog_desc_download_empty));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Runs on the UI thread. The list gets its adapter even when the activity is finishing,
		 * but the dialog is dismissed only while it is not finishing, and dismiss errors are
		 * swallowed.
		 */
		private void finishLoading() {
			listView.setAdapter(adapter);

			if (!isFinishing()) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception ignored) {}
			}
		}

		/**
		 * Runs on the executor thread and only builds data. The new adapter is published to the
		 * ListView through finishLoading on the UI thread.
		 */
		private void loadItems() {
			int number = 1;
			ArrayList<DLItem> arrayDLItems = new ArrayList<>();
			String[] surahList = App.getSuraNames(context);
			for(String name: surahList) {
				DLItem dlItem = new DLItem(context, name, number, App.getPrimaryServerUrl(context), false);
				arrayDLItems.add(dlItem);
				number++;
			}

			adapter = new AudioManagerAdapter(context, arrayDLItems, lightTheme);
			runOnUiThread(this::finishLoading);
		}
	}
	
	private final ActivityResultLauncher<String> permissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult(isGranted));
			
	/**
	 * Removes the stored audio for a list of surah numbers on a background thread behind a
	 * non-cancelable spinner, then clears every selection on the UI thread.
	 */
	private class DeleteMultiFiles {
		private final ExecutorService executor;
		private ProgressDialog progressDialog;
		private final Context context;

		private DeleteMultiFiles(Context context) {
			this.executor = Executors.newSingleThreadExecutor();
			this.context = context;
		}

		static void start(DeleteMultiFiles deleter, ArrayList<Integer> surahNumbers) {
			deleter.showAndDelete(surahNumbers);
		}

		/**
		 * For each surah it removes the zip, the per-ayah audio files and the temp file. A missing
		 * file is skipped, and the result of delete is not checked.
		 */
		private void deleteFiles(ArrayList<Integer> surahNumbers) {
			for(int x=0; x<surahNumbers.size();x++) {
				int surahNumber = surahNumbers.get(x);
				String surahCode = AndiUtil.formatThreeDigits(surahNumber);
				String path = DLUtils.getZipPath(context, surahCode);
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}

				// This runs on the executor thread. It touches only files and metaData, never
				// views; the UI is updated later through runOnUiThread.
				int endNumber = App.instance.metaData.getSura(surahNumber).ayaCount;

				// Delete the per-ayah audio files; stop when a file name can't be built.
				for (int y=0; y <=endNumber; y++) {
					// y runs from 0 through ayaCount inclusive, so a surah with ayaCount 7 tries
					// eight names, 0 to 7.
					String ayatCode = "";
					try {
						ayatCode = App.getAudioFileName(surahNumber, y);
						file = new File(App.getAudioDir(context) + ayatCode);
						if (file.exists()) {
							file.delete();
						}
					} catch (NullPointerException ex) {
						break;
					}
				}

				path = DLUtils.getTempPath(context, surahCode);
				file = new File(path);
				if (file.exists()) {
					file.delete();
				}

			}
		}


		/**
		 * Same threading shape as LoadingInitList: the dialog is shown on the UI thread, the work
		 * runs on the executor, and the UI is finished through runOnUiThread.
		 */
		private void showAndDelete(ArrayList<Integer> surahNumbers) {
			runOnUiThread(this::showProgress);
			executor.execute(() -> deleteInBackground(surahNumbers));
			executor.shutdown();
		}

		private void showProgress() {
			int progressStyle = lightTheme?R.style.AndiDialogProgressLight:R.style.AndiDialogProgressDark;
			progressDialog = new ProgressDialog(context, progressStyle);
			progressDialog.setMessage(context.getResources().getString(R.string.dialog_desc_delete));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Unselects every row by index 0 to getCount()-1 and unchecks the select-all box, so the
		 * emptied rows no longer count as selected.
		 */
		private void finishDeleting() {
			if (!isFinishing()) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception ignored) {}
			}

			checkAll.setChecked(false);
			for (int i = 1; i <= adapter.getCount(); i++) {
				adapter.unselect(i - 1);
			}

			try {
				adapter.notifyDataSetChanged();
			} catch (Exception ignored) {}
		}

		private void deleteInBackground(ArrayList<Integer> surahNumbers) {
			deleteFiles(surahNumbers);
			runOnUiThread(this::finishDeleting);
		}
	}

	/**
	 * Asks for confirmation only when at least one row is selected; the positive button calls
	 * deleteSelected, which collects the selection again at that moment.
	 */
	private void confirmDelete() {
		int selectedCount = countSelected();
		if (selectedCount < 1) {
			App.showToast(context, getResources().getString(R.string.no_item_selected));
			return;
		}

		DialogInterface.OnClickListener listener = this::deleteSelected;
		new MaterialAlertDialogBuilder(this)
				.setMessage(getResources().getString(R.string.dialog_confirm_delete_desc))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), listener)
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();
	}
	
	/**
	 * Checks run in order: a non-empty selection, then network, then external storage being
	 * mounted (read-only also passes). Each failure shows its own toast and stops.
	 */
	private void downloadSelected() {
		if(countSelected() >= 1) {
			
			if(App.isOnline(context)) { 

				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
					&& !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

					App.showToast(context, getResources().getString(R.string.msg_sdcard_not_mounted_download));

				} else {
					// Collects the surah numbers of every selected row in list order; for example,
					// rows 1, 2 and 114 selected give [1, 2, 114].
					ArrayList<DLItem> selectedItems = adapter.getItems();
					ArrayList<Integer> surahNumbers = new ArrayList<>();

					for (DLItem selectedItem : selectedItems) {
						if (selectedItem.isResumable()) {
							surahNumbers.add(selectedItem.getSurahNumber());
						}
					}

					selectedIds = surahNumbers;
					// surahNumbers is not empty here because countSelected, checked above, uses the
					// same isResumable test. The server is probed with the first selected surah's
					// zip name, and the answer arrives in onCheckServerIsDone.
					String first = AndiUtil.threeDigitZipName(surahNumbers.get(0));
					new CheckServerIsOn(context, first, this, lightTheme).start();
				}

			} else {

				App.showToast(context, getResources().getString(R.string.msg_not_online));
			}
			
		} else {
		
			App.showToast(context, getResources().getString(R.string.no_item_selected));
		}
	}
	
	
	/**
	 * On API 33 and later the runtime POST_NOTIFICATIONS grant decides; before that, the app-wide
	 * notification switch decides, and a failing check counts as allowed.
	 */
	private boolean hasNotificationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
					== PackageManager.PERMISSION_GRANTED;
		}

		try {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			return notificationManager.areNotificationsEnabled();
		} catch (Exception ex) {
			// Assume notifications are enabled if the check fails.
			return true;
		}
	}

	/**
	 * Notification channels exist only from API 26, so older versions always pass. A channel set
	 * to IMPORTANCE_NONE counts as blocked. If the channel does not exist yet,
	 * getNotificationChannel returns null and the catch returns true.
	 */
	private boolean isNotificationChannelEnabled() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return true;
		}

		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = notificationManager.getNotificationChannel("download_surah_quran_v2");
			int importance = channel.getImportance();
			return importance != NotificationManager.IMPORTANCE_NONE;
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * Dialog callback for the delete confirmation. It gathers the currently selected surah numbers
	 * and hands them to a new DeleteMultiFiles.
	 */
	private void deleteSelected(DialogInterface dialogInterface, int which) {
		ArrayList<DLItem> selectedItems = adapter.getItems();
		ArrayList<Integer> surahNumbers = new ArrayList<>();
		for(DLItem selectedItem : selectedItems) {
			if (selectedItem.isResumable()) {
				surahNumbers.add(selectedItem.getSurahNumber());
			}
		}

		DeleteMultiFiles.start(new DeleteMultiFiles(context), surahNumbers);
	}

	/**
	 * Result of the POST_NOTIFICATIONS request. A grant goes straight to downloadSelected; a
	 * denial offers a dialog that leads to the app's notification settings.
	 */
	private void onPermissionResult(Boolean isGranted) {
		if (isGranted) {
			downloadSelected();
		} else {
			showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_audiomanager));
		}
	}

	private void onNavigationClick(View view) {
		finish();
	}

	private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		adapter.toggle(position);
		syncCheckAll();
	}

	/**
	 * Before the list has loaded the adapter is null, so the box is simply unchecked. Otherwise,
	 * if any row is unselected, all rows are selected; if all are selected, all are cleared. For
	 * example, 114 rows with 113 selected selects the last one.
	 */
	private void onCheckAllClick(View view) {
		if (adapter == null) {
			checkAll.setChecked(false);
			return;
		}

		int size = adapter.getCount();
		int selectedCount = countSelected();

		if (selectedCount < size) {
			int i = 1;
			while (i <= size) {
				adapter.select(i - 1);
				i++;
			}

			checkAll.setChecked(true);
		} else {
			// Clearing all rows while the service is downloading only adds a toast here; the rows
			// are unselected the same way in both cases.
			if (isBound && downloadService != null && downloadService.isDownloading()) {
				App.showToast(context, getResources().getString(R.string.msg_download_multi_cancell_all));
			}

			int i = 1;
			while (i <= size) {
				adapter.unselect(i - 1);
				i++;
			}

			checkAll.setChecked(false);
		}
	}

	/**
	 * While the service is downloading, this button acts as stop (updateButtons shows the stop
	 * icon). Otherwise notification permission and channel state are checked before a download
	 * starts.
	 */
	private void onDownloadClick(View view) {
		if (isBound && downloadService != null && downloadService.isDownloading()) {
			App.showToast(context, getResources().getString(R.string.msg_download_multi_cancell_all));

			adapter.cancelAll();
			checkAll.setChecked(false);
		} else if (hasNotificationPermission()) {
			if (isNotificationChannelEnabled()) {
				downloadSelected();
			} else {
				showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_audiomanager_channel));
			}
		} else {
			requestNotificationPermission();
		}
	}

	private void onDeleteClick(View view) {
		if (isBound && downloadService != null && downloadService.isDownloading()) {
			showRunningDialog();
		} else {
			confirmDelete();
		}
	}

	/**
	 * Opens the system notification settings for the app. From API 26 the package is passed in
	 * EXTRA_APP_PACKAGE; on older versions it goes in the app_package and app_uid extras.
	 */
	private void openNotificationSettings(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, "com.prirovio.alquran.bangla");
		} else {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", "com.prirovio.alquran.bangla");
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		}

		startActivity(intent);
		dialog.dismiss();
	}

	/**
	 * Hands the adapter's items to the service so a later bind can restore them, then removes this
	 * activity as listener. A missing adapter is ignored, but downloadService must be non-null.
	 */
	private void detachFromService() {
		try {
			ArrayList<DLItem> items = adapter.getItems();
			downloadService.setItems(items);
		} catch (Exception ignored) {}

		downloadService.unregisterListener(this);
	}

	/**
	 * Checked only when every row is selected; for example, 114 rows with 114 selected checks it,
	 * and 113 unchecks it.
	 */
	private void syncCheckAll() {
		int size = adapter.getCount();
		checkAll.setChecked(countSelected() == size);
	}

	/**
	 * While downloading, the download button shows a stop icon and delete is hidden; otherwise the
	 * download icon returns and delete is shown.
	 */
	private void updateButtons() {
		if (isBound && downloadService != null && downloadService.isDownloading()) {
			downloadButton.setImageResource(R.drawable.ic_action_stop);
			deleteButton.setVisibility(View.GONE);
		} else {
			downloadButton.setImageResource(R.drawable.ic_download);
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On API 33 and later the system permission prompt is launched, and its answer arrives in
	 * onPermissionResult. Older versions have no runtime permission, so the user is sent toward
	 * settings.
	 */
	private void requestNotificationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
		} else {
			showNotificationPermissionDialog(getString(R.string.dlg_notification_permission_desc_audiomanager));
		}
	}

	/**
	 * Registers as listener first so no callback is missed. If a download is running, the
	 * service's own items become the list so in-progress rows keep their state; otherwise the
	 * default list is built.
	 */
	private void onServiceReady() {
		downloadService.registerListener(this);
		if (downloadService.isDownloading()) {
			try {
				ArrayList<DLItem> items = downloadService.getItems();
				adapter = new AudioManagerAdapter(this, items, lightTheme);
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception ignored) {}

				listView.setAdapter(adapter);
				if (adapter != null) {
					// Scrolls to the first selected row; for example, if rows 0 to 9 are
					// unselected and row 10 is selected, setSelection(10) is called.
					int i = 0;
					while (i < adapter.getCount()) {
						DLItem item = (DLItem) adapter.getItem(i);
						if (item.isResumable()) {
							listView.setSelection(i);
							break;
						}
						i++;
					}
				}
			} catch (Exception ignored) {}
		} else {
			LoadingInitList.start(new LoadingInitList(context));
		}

		updateButtons();
	}

	private void showRunningDialog() {
		new MaterialAlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.info_dialog))
				.setIcon(lightTheme ? R.drawable.ic_info_black : R.drawable.ic_info)
				.setMessage(getResources().getString(R.string.msg_download_multi_alert_is_running))
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.close), null)
				.show();
	}

	/**
	 * The positive button opens the notification settings screen, and the negative button only
	 * dismisses the dialog.
	 */
	private void showNotificationPermissionDialog(String message) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(getResources().getString(R.string.dlg_notification_permission_title));
		builder.setIcon(lightTheme ? R.drawable.ic_notification_blocked_black : R.drawable.ic_notification_blocked);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.ok), this::openNotificationSettings);
		builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		builder.show();
	}

	/**
	 * Listener callback from the service. Only a non-fatal ErrorOccurredItem shows its detail as a
	 * toast, but every item passed here is marked as errored in the adapter.
	 */
	@Override
	public void error(GenericItem item) {
		if (item instanceof ErrorOccurredItem) {
			ErrorOccurredItem errorItem = (ErrorOccurredItem) item;
			if (!errorItem.isFatal()) {
				App.showToast(context, errorItem.getDetail());
			}
		}

		adapter.markError(item);
	}
	
	/**
	 * Answer from CheckServerIsOn. Status 1, 2 and 3 choose the primary, secondary and tertiary
	 * server; any other value falls back to the primary URL. The whole step is skipped if the
	 * activity is finishing.
	 */
	@Override
	public void onCheckServerIsDone(int status) {
		if (!isFinishing()) {
			if (status == 1 || status == 2 || status == 3) {
				String baseUrl;
				if (status == 1) {
					baseUrl = App.getPrimaryServerUrl(context);
				} else if (status == 2) {
					baseUrl = App.getSecondaryServerUrl(context);
				} else {
					baseUrl = App.getTertiaryServerUrl(context);
				}

				for (int i = 0; i < selectedIds.size(); i++) {
					// Rows are numbered from 1, so surah number n sits at adapter position n-1;
					// for example, surah 114 is position 113.
					DLItem dlItem = (DLItem) adapter.getItem(selectedIds.get(i) - 1);
					if (dlItem != null) {
						String dlItemName = dlItem.getName();
						String surahCode = dlItem.getCode();
						// The download URL is the chosen base URL plus the row's code and ".zip";
						// setCompleted(true) is applied before the on-disk check below.
						dlItem.setFileName(baseUrl + surahCode + ".zip");
						dlItem.setCompleted(true);
						String sourceUrl = dlItem.getFileName();
						// Surahs already on disk are not enqueued; their row flags are cleared
						// instead, which drops them from the selection count.
						if (!App.isSuraDownloaded(context, dlItem.getSurahNumber())) {
							MultiDownloadService.enqueue(context, ToDownloadItem.create(surahCode, dlItemName, sourceUrl));
						} else {
							dlItem.setResumable(false);
							dlItem.setCompleted(false);
						}
					}
				}

				try {
					adapter.notifyDataSetChanged();
				} catch (Exception ignored) {}

				syncCheckAll();

			} else {
				// Same per-row enqueue and flag handling as the branch above, using the primary
				// server URL as the base.
				String baseUrl = App.getPrimaryServerUrl(context);

				for (int i = 0; i < selectedIds.size(); i++) {
					DLItem dlItem = (DLItem) adapter.getItem(selectedIds.get(i) - 1);
					if (dlItem != null) {
						String dlItemName = dlItem.getName();
						String surahCode = dlItem.getCode();
						dlItem.setFileName(baseUrl + surahCode + ".zip");
						dlItem.setCompleted(true);
						String sourceUrl = dlItem.getFileName();
						if (!App.isSuraDownloaded(context, dlItem.getSurahNumber())) {
							MultiDownloadService.enqueue(context, ToDownloadItem.create(surahCode, dlItemName, sourceUrl));
						} else {
							dlItem.setResumable(false);
							dlItem.setCompleted(false);
						}
					}
				}

				try {
					adapter.notifyDataSetChanged();
				} catch (Exception ignored) {}

				syncCheckAll();
			}
		}
	}
	
	/**
	 * The theme is applied before super.onCreate so the views are inflated with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		App.instance.settings.load(this);
		if (!App.instance.settings.isLightTheme(this) ) {
			setTheme(R.style.AndiThemeNoHeaderDark);
			lightTheme = false;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_manager);

		// Re-assigned once the activity is created.
		context = this;
		
		Window window = getWindow();
		// From API 30 the system bars are hidden or shown through WindowInsetsController; older
		// versions toggle FLAG_FULLSCREEN in the window attributes instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController insetsController = window.getInsetsController();
			if (insetsController != null) {
				if(App.instance.settings.fullScreen) {
					insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
					insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				} else {
					insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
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

		Toolbar toolbar = findViewById(R.id.toolbarAudioManager);
		toolbar.setNavigationOnClickListener(this::onNavigationClick);
		
		App.getAudioDir(this);
		
		checkAll = findViewById(R.id.checkAll);
		downloadButton = findViewById(R.id.buttonDownload);
		deleteButton = findViewById(R.id.buttonDelete);
		
		((AppCompatTextView)findViewById(R.id.textInfoDesc)).setText(App.getStorageInfo(context, App.instance.settings.storageOption));
		
		listView = findViewById(R.id.list);
		listView.setFastScrollEnabled(true);
		listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		listView.setOnItemClickListener(this::onItemClick);

		checkAll.setOnClickListener(this::onCheckAllClick);

		downloadButton.setOnClickListener(this::onDownloadClick);
		deleteButton.setOnClickListener(this::onDeleteClick);
	}

	/**
	 * Pairs with the registration in onResume, so the receiver is never left registered after the
	 * activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (receiver != null) {
			ContextCompat.registerReceiver(this, receiver, new IntentFilter("qDScom.andi.alquran.bangla"), ContextCompat.RECEIVER_EXPORTED);
		}
	}

	/**
	 * Each start binds with BIND_AUTO_CREATE, which creates the service if needed;
	 * onServiceConnected then continues in onServiceReady.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, MultiDownloadService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// onStart always binds, so the binding is released even when no connection has arrived or
		// the service disconnected. The adapter items are handed back to the service on unbind, so
		// the next bind can restore them through getItems.
		unbindService(serviceConnection);
		if (isBound) {
			isBound = false;
			detachFromService();
		}

		super.onStop();
	}

	/**
	 * Listener callback: the finished item is marked as downloaded in its row, and the buttons
	 * refresh unless the activity is finishing.
	 */
	@Override
	public void successDownload(GenericItem item) {
		adapter.markDownloaded(item);
		if (!isFinishing()) {
			updateButtons();
		}
	}

	@Override
	public void successExtract(GenericItem item) {}

	/**
	 * The buttons refresh on every update; only a CurrentProgressItem also moves a row's progress
	 * display.
	 */
	@Override
	public void update(GenericItem item) {
		if (!isFinishing()) {
			updateButtons();
		}

		if (item instanceof CurrentProgressItem) {
			CurrentProgressItem currentProgressItem = (CurrentProgressItem) item;

			adapter.updateProgress(currentProgressItem);
		}
	}
}
