/*
 * Runs the search screen, in which a query typed in the action-bar SearchView is normalized,
 * checked for at least three characters and searched off the UI thread. startSearch resets the
 * result flags, shows a progress dialog and queues doSearch on a single-thread executor. doSearch
 * posts its groups and flags back to the UI thread, where showSearchResult shows one of three
 * views: a sura link prompt, an expandable list of ayas grouped by sura, or a not-found message.
 * Queries that produce a sura prompt or aya results go into a history database, which is listed
 * while no search is shown; tapping an entry reruns it, a long press deletes it, and a button
 * clears it all. The scope radio buttons save the choice and rerun the current text, and back or
 * closing the search after a search restarts the screen.
 */
package com.prirovio.alquran;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;

import com.prirovio.alquran.adapters.ArrayWithIconAdapter;
import com.prirovio.alquran.adapters.SearchAdapter;
import com.prirovio.alquran.data.QuerySearchHistory;
import com.prirovio.alquran.items.QuranItem;
import com.prirovio.alquran.items.SearchGroup;
import com.prirovio.alquran.utils.ReaderFix;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.FormError;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivitySearch extends ActivityBase implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	private SearchView searchView;
	private BaseAdapter historyAdapter;
	private ListView historyList;
	private RelativeLayout historyLayout;
	/**
	 * Raw list filled from db.getAll; the SimpleAdapters built over it read the "name" entry of
	 * each item into the row text.
	 */
	private ArrayList historyItems;
	private QuerySearchHistory db;
	private Context appContext = this;
	/**
	 * Shared with every SearchAdapter built here and read by onSearchResultClick; it is cleared
	 * and refilled only on the UI thread.
	 */
	private final ArrayList<SearchGroup> groups = new ArrayList<>();
	private ExpandableListView listview;
	private SearchAdapter adapter;
	private ProgressDialog progress;
	private ImageView notFound;
	private ExecutorService searchExecutor;
	private ExecutorService historyExecutor;
	private AppCompatTextView empty, moreText;
	/**
	 * Set once a search result has been posted; back, home and onClose then restart the screen
	 * instead of finishing it.
	 */
	private boolean searchDone = false;
	/**
	 * Set true by showSearchResult when it offers the extra aya search for a sura-name query;
	 * doSearch then skips sura-name matching, but only if the new query equals goMoreSearch.
	 */
	private boolean isMoreSearch = false; 
	private String goMoreSearch = ""; 
	/**
	 * 0 or 1, chosen by the radio buttons and passed to every search call and SearchAdapter.
	 */
	private int searchScope = 0;
	/**
	 * Latest text from onQueryTextChange, possibly never submitted; onScopeChanged reruns the
	 * search with it.
	 */
	private String searchString = "";
	private boolean isLight = true;
	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
	/**
	 * Lets showInterstitialAd run its body at most once per activity instance, even though
	 * onCreate and the consent callback can both call it.
	 */
	private final AtomicBoolean isAdsShowNow = new AtomicBoolean(false);
	/**
	 * Registered as enabled in onCreate, so the system back gesture always goes through goBack.
	 */
	private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) { 
		@Override
		public void handleOnBackPressed() {
			handleBack();
		}
	};

	private void handleBack() {
		goBack();
	}

	/**
	 * After a search, restarting reloads the screen to its history view; with no search shown,
	 * back leaves the screen.
	 */
	private void goBack() {
		if (searchDone) {
			restartActivity();
		} else {
			finish();
		}
	}

	/**
	 * The dialog cannot be cancelled, so it stays until clearHistoryInBackground closes it on
	 * success or on failure.
	 */
	private void clearHistory() {
		final ProgressDialog dialog
								= new ProgressDialog(this,
								isLight ? R.style.AndiDialogProgressLight : R.style.AndiDialogProgressDark);
		dialog.setMessage(getResources().getString(R.string.history_loading));
		dialog.setIndeterminate(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		historyExecutor.execute(() -> clearHistoryInBackground(dialog));
	}

	/**
	 * Asks for confirmation first; only the positive button reaches clearHistory.
	 */
	private void showClearHistoryDialog() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setIcon(isLight ? R.drawable.ic_info_black : R.drawable.ic_info);
		builder.setTitle(getResources().getString(R.string.info_dialog));
		builder.setMessage(getResources().getString(R.string.history_dialog));
		builder.setPositiveButton(getResources().getString(R.string.yes), this::onClearHistoryConfirmed);
		builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		builder.show();
	}
	
	/**
	 * Runs on searchExecutor, off the UI thread. It builds the groups and the isFound,
	 * isSuraMatch, isSuraInAya and iSuraNumber flags in locals; the UI thread takes them over and
	 * shows them in one step, so a search never changes what the UI thread is showing or clearing.
	 * Exceptions are swallowed, so a failed search still ends with searchDone set and shows as
	 * "not found".
	 */
	private void doSearch(final String query) {
		ArrayList<SearchGroup> found = new ArrayList<>();
		boolean ayaFound = false, suraFound = false, suraInAya = false;
		int suraMatch = 0;
		try {
			// goMoreSearch holds the query last offered for the extra aya search; any other query
			// drops the flag, so a fresh query always tries a sura-name match first.
			if (!query.equalsIgnoreCase(goMoreSearch)) {
				isMoreSearch = false; 
			}
			if (!isMoreSearch) {
				// A result from 1 to 114 is a sura number; any other value counts as no sura match
				// and the aya search below runs.
				int match = App.instance.suraFinder.findSura(query);
				if (match > 0 && match <= 114) {
					suraFound = true;
					suraMatch = match;
					// Every sura is searched even after a hit, only to learn whether the sura-name
					// query also occurs in aya text; no groups are built here.
					for (int i = 1; i <= 114; ++i) {
						// dataSource 1 selects primarySearch, any other value secondarySearch.
						ArrayList<QuranItem> items = App.instance.settings.dataSource == 1 ? App.instance.primarySearch.search(query, i, searchScope) : App.instance.secondarySearch.search(query, i, searchScope);
						if (!items.isEmpty()) {
							suraInAya = true;
						}
					}
				}
			}
			// A sura match skips aya grouping, so found stays empty and showSearchResult shows the
			// sura prompt instead of a list.
			if (!suraFound) {
				for (int i = 1; i <= 114; ++i) {
					ArrayList<QuranItem> data = new ArrayList<>();
					ArrayList<QuranItem> items = App.instance.settings.dataSource == 1 ? App.instance.primarySearch.search(query, i, searchScope) : App.instance.secondarySearch.search(query, i, searchScope);
					if (!items.isEmpty()) {
						for (int j = 0; j < items.size(); ++j) {
							// The item's title and content are copied as they are, and
							// onSearchResultClick later parses them as the sura and aya numbers.
							String aya = ((QuranItem) items.get(j)).getTitle();
							String content = ((QuranItem) items.get(j)).getContent();
							String footnote = ((QuranItem) items.get(j)).getSource().trim();
							data.add(new QuranItem(aya, content, footnote));
							ayaFound = true;
						}
						String title = App.getSuraName(appContext, i);
						// For example, a sura with 3 hits gets a group titled with that sura's
						// name and the search_count_aya text formatted with 3.
						String countItems = getResources().getString(R.string.search_count_aya, items.size());
						SearchGroup group = new SearchGroup(title, countItems, data);
						found.add(group);
					}
				}
			}
		} catch (Exception ignored) { }
		final boolean foundAya = ayaFound, foundSura = suraFound, foundSuraInAya = suraInAya;
		final int foundSuraNumber = suraMatch;
		runOnUiThread(() -> {
			groups.clear();
			groups.addAll(found);
			isFound = foundAya;
			isSuraMatch = foundSura;
			isSuraInAya = foundSuraInAya;
			iSuraNumber = foundSuraNumber;
			searchDone = true;
			// Cleared after every search; showSearchResult, called next, sets it again when it
			// offers the extra aya search.
			isMoreSearch = false;
			showResults(query);
		});
	}
	
	/**
	 * Opens only the first sura group; the others stay collapsed until tapped.
	 */
	private void setExpandedGroups() {
		if (adapter.getGroupCount() > 0) {
			listview.expandGroup(0);
		}
	}

	/**
	 * The first choice opens the passage by sura and the second by juz; openSuraOrJuz turns the
	 * index into the PAGING extra.
	 */
	private void showSuraJuzChoice(int iSura, int iAya) {
		String[] choice = {
				getString(R.string.open_as_sura),
				getResources().getString(R.string.open_as_juz)
		};
		Integer[] imageId = {
				isLight ? R.drawable.ic_view_lastread_black : R.drawable.ic_view_lastread,
				isLight ? R.drawable.ic_view_lastread_black : R.drawable.ic_view_lastread
		};
		ArrayWithIconAdapter adapter
				= new ArrayWithIconAdapter(this, choice, imageId);
		final Intent startSura = new Intent(this, ActivityQuran.class);
		new MaterialAlertDialogBuilder(this)
				.setTitle(App.instance.getSuraAyaTitle(appContext, iSura, iAya))
				.setAdapter(adapter, (dialog, which) -> openSuraOrJuz(startSura, iSura, iAya, dialog, which)).show();
	}

	/**
	 * Same two choices as showSuraChoice's sibling, but opens at aya 1 and reads the theme from
	 * settings instead of isLight.
	 */
	private void showSuraChoice(int iSura, String title) {
		String[] choice = {
				getString(R.string.open_as_sura),
				getResources().getString(R.string.open_as_juz)
		};
		Integer[] imageId = {
				App.instance.settings.isLightTheme(this) ? R.drawable.ic_view_lastread_black : R.drawable.ic_view_lastread,
				App.instance.settings.isLightTheme(this) ? R.drawable.ic_view_lastread_black : R.drawable.ic_view_lastread
		};
		ArrayWithIconAdapter adapter
				= new ArrayWithIconAdapter(this, choice, imageId);
		final Intent startSura = new Intent(this, ActivityQuran.class);
		new MaterialAlertDialogBuilder(this)
				.setTitle(title)
				.setAdapter(adapter, (dialog, which) -> openSura(startSura, iSura, dialog, which)).show();
	}

	/**
	 * Skipped once the activity is finishing, since the dialog, toast and restart would act on a
	 * screen that is going away.
	 */
	private void onHistoryCleared(final ProgressDialog dialog) {
		if (!isFinishing()) {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			App.showToast(appContext, getResources().getString(R.string.history_successfully));
			// Restarting reloads the history from the database, so the emptied list shows.
			restartActivity();
		}
	}

	/**
	 * Runs on historyExecutor. If clearAll fails, the error is logged and only the dialog is
	 * closed, so the success toast shows only after a clear.
	 */
	private void clearHistoryInBackground(final ProgressDialog dialog) {
		try {
			db.clearAll();
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(dialog::dismiss);
			return;
		}
		runOnUiThread(() -> onHistoryCleared(dialog));
	}

	private void onClearHistoryConfirmed(DialogInterface dialog, int which) {
		clearHistory();
	}

	private void openSuraOrJuz(Intent startSura, int iSura, int iAya, DialogInterface dialog, int which) {
		// Index 0 (open as sura) maps to PAGING 1, and index 1 (open as juz) to PAGING 2.
		startSura.putExtra("PAGING", (which == 0 ? 1 : 2));
		startSura.putExtra("SURA", iSura);
		startSura.putExtra("AYA", iAya);
		startActivity(startSura);
	}

	private void openSura(Intent startSura, int iSura, DialogInterface dialog, int which) {
		startSura.putExtra("PAGING", (which == 0 ? 1 : 2));
		startSura.putExtra("SURA", iSura);
		startSura.putExtra("AYA", 1);
		startActivity(startSura);
	}

	/**
	 * Runs on the UI thread; it rebuilds the adapter from a fresh db.getAll so the list matches
	 * the database after the delete.
	 */
	private void deleteHistoryItem(String q, DialogInterface dialog, int which) {
		db.delete(q);
		this.historyItems = db.getAll();
		SimpleAdapter historyAdapter = new SimpleAdapter(this,
				historyItems,
				isLight ? R.layout.search_row_history : R.layout.search_row_history_dark,
				new String[] {"name"},
				new int[] {R.id.history_name}
		);
		this.historyAdapter = historyAdapter;
		historyList.setAdapter(historyAdapter);
		// An empty history hides the history panel and shows the empty text view in its place.
		if (historyItems.size() <= 0) {
			historyLayout.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			historyLayout.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
		}
	}

	private void prepareAppData() {
		App.instance.prepare(appContext);
	}

	/**
	 * The error argument is ignored; once consent gathering ends, an ad is shown only if requests
	 * are now allowed.
	 */
	private void onConsentFormLoaded(final FormError loadAdError) {
		if (googleMobileAdsConsentManager.canRequestAds()) {
			showInterstitialAd();
		}
	}

	/**
	 * The scope is saved under "searchScope" even when no search follows. For example, "ab "
	 * normalizes and trims to "ab", length 2, so only the preference changes.
	 */
	private void onScopeChanged(RadioGroup group, int checkedId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		int minimalStringLength = 0;
		if (searchString != null) {
			searchString = ReaderFix.normalize(searchString);
			searchString = searchString.trim();
			minimalStringLength = searchString.length();
		}
		if (checkedId == R.id.radioScopeFirst) {
			searchScope = 0;
			editor.putInt("searchScope", searchScope);
			editor.apply();
			if (minimalStringLength >= 3) {
				// Only when results are on screen may doSearch skip sura matching, and then only
				// if searchString equals goMoreSearch.
				isMoreSearch = (listview.getVisibility() == View.VISIBLE);
				startSearch(searchString);
			}
		} else  if (checkedId == R.id.radioScopeSecond) {
			searchScope = 1;
			editor.putInt("searchScope", searchScope);
			editor.apply();
			if (minimalStringLength >= 3) {
				isMoreSearch = (listview.getVisibility() == View.VISIBLE);
				startSearch(searchString);
			}
		}
	}

	/**
	 * setQuery with submit true sends the text through onQueryTextSubmit, so a history entry gets
	 * the same normalization and length check as typed text.
	 */
	private void onHistoryItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppCompatTextView tv = view.findViewById(R.id.history_name);
		String query = tv.getText().toString();
		searchView.setQuery(query, true);
		searchView.setIconified(false);
	}

	/**
	 * Returns true to consume the long press, so no item click follows it.
	 */
	private boolean onHistoryItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		AppCompatTextView tv = view.findViewById(R.id.history_name);
		String query = tv.getText().toString();
		if (query.length() > 0) {
			confirmDeleteHistoryItem(query);
		}
		return true;
	}

	private void onClearHistoryClick(View v) {
		showClearHistoryDialog();
	}

	/**
	 * The child's title and content must be integer strings (sura, then aya), or parseInt throws;
	 * returning false leaves the click unconsumed.
	 */
	private boolean onSearchResultClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		ArrayList<QuranItem> group = groups.get(groupPosition).getItems();
		showSuraJuzChoice(Integer.parseInt(group.get(childPosition).getTitle()),
							Integer.parseInt(group.get(childPosition).getContent()));
		return false;
	}

	private void onSuraLinkClick(String suraText, View v) {
		showSuraChoice(iSuraNumber, suraText);
	}

	private void onForceSearchClick(String searchString, View v) {
		startSearch(searchString);
	}

	/**
	 * A search can finish after the user has left; the check keeps results from being drawn into a
	 * finishing activity.
	 */
	private void showResults(String result) {
		if (!isFinishing()) {
			showSearchResult(result);
		}
	}

	private void confirmDeleteHistoryItem(final String query) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setMessage(getResources().getString(R.string.history_item_delete, query));
		builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> deleteHistoryItem(query, dialog, which));
		builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		builder.show();
	}

	/**
	 * These four are reset by startSearch, written only in doSearch's UI-thread block, and read by
	 * showSearchResult to pick the view.
	 */
	private boolean isFound = false;		// search found aya results
	private boolean isSuraMatch = false;	// search matches a sura name or number
	private boolean isSuraInAya = false;	// sura name query also found in aya text
	private int iSuraNumber = 0;		// matched sura number

	private void showSearchResult(String query) {
		try {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		} catch (Exception ignored) {
		}
		// Every result view is hidden first, so exactly the branch below decides what is visible.
		notFound.setVisibility(View.GONE);
		empty.setVisibility(View.GONE);
		// The force-search branch switches the gravity to left; it is reset to center before each
		// result.
		empty.setGravity( Gravity.CENTER );
		moreText.setVisibility(View.GONE);
		historyLayout.setVisibility(View.GONE);
		historyList.setVisibility(View.GONE);
		listview.setVisibility(View.GONE);
		if (isSuraMatch) {
			empty.setVisibility(View.VISIBLE);
			empty.setClickable(true);
			String suraName = getResources().getString(R.string.tab_sura) + " " + App.getSuraName(appContext, iSuraNumber);
			String spanText = getResources().getString(R.string.search_click_here);
			String message = getResources().getString(R.string.search_sura_go, suraName);
			// The name is wrapped in a space and comma so only a query equal to the whole last
			// word(s) counts. For name Yasin, query "yasin" finds " yasin," and gets the go
			// message, while "yasi" looks for " yasi," and gets the suggest message.
			String suraSearch = " " + suraName + ",";
			if (!suraSearch.toLowerCase().contains((" " + query + ",").toLowerCase())) {
				message = getResources().getString(R.string.search_sura_suggest, suraName);
			}
			SpannableString ss = new SpannableString(message);
			try {
				// If the message lacks spanText, indexOf gives -1, setSpan throws, and the message
				// is shown without the colored underline.
				int start = message.indexOf(spanText);
				int end = message.indexOf(spanText) + spanText.length();
				ss.setSpan(new ForegroundColorSpan(App.getColorCompat(appContext, isLight ? R.color.textSearchSpanLight : R.color.textSearchSpanDark)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (IndexOutOfBoundsException ignored) {
			}
			empty.setText(ss);
			// Tapping anywhere on the text opens the choice dialog for the matched sura.
			empty.setOnClickListener(v -> onSuraLinkClick(suraName, v));
			try {
				db.add(query);
			} catch (Exception ignored) {
			} 
			// The extra prompt appears only for suras in this list, when their name also occurs in
			// aya text and the query has 8 characters or fewer. For example, a five-letter query
			// matched to sura 12 with an aya hit shows both prompts.
			if ((iSuraNumber == 2 ||	// Al-Baqara
				iSuraNumber == 3 ||		// Al-E-Imran
				iSuraNumber == 4 ||		// An-Nisaa
				iSuraNumber == 5 ||		// Al-Ma-Ida
				iSuraNumber == 9 ||		// At-Tauba
				iSuraNumber == 10 ||	// Yunus
				iSuraNumber == 11 ||	// Hud
				iSuraNumber == 12 ||	// Yusuf
				iSuraNumber == 14 ||	// Ibrahim
				iSuraNumber == 17 ||	// Al-Isra'
				iSuraNumber == 18 ||	// Al-Kahf
				iSuraNumber == 19 ||	// Maryam
				iSuraNumber == 22 ||	// Al-Haj
				iSuraNumber == 24 ||	// An-Nur
				iSuraNumber == 29 ||	// Al-'Ankabut
				iSuraNumber == 31 ||	// Luqman
				iSuraNumber == 33 ||	// Al-Ahzab
				iSuraNumber == 36 ||	// Yasin
				iSuraNumber == 38 ||	// Sad
				iSuraNumber == 47 ||	// Muhammad
				iSuraNumber == 48 ||	// Al-Fath
				iSuraNumber == 51 ||	// Az-Zariyat
				iSuraNumber == 54 ||	// Al-Qamar
				iSuraNumber == 55 ||	// Ar-Rahman
				iSuraNumber == 58 ||	// Al-Mujadila
				iSuraNumber == 60 ||	// Al-Mumtahana
				iSuraNumber == 62 ||	// Al-Jumu'a
				iSuraNumber == 63 ||	// Al-Munafiqun
				iSuraNumber == 65 ||	// At-Talaq
				iSuraNumber == 68 ||	// Al-Qalam
				iSuraNumber == 69 ||	// Al-Haqqa
				iSuraNumber == 71 ||	// Nuh
				iSuraNumber == 72 ||	// Al-Jinn
				iSuraNumber == 73 ||	// Al-Muzzammil
				iSuraNumber == 74 ||	// Al-Muddassir
				iSuraNumber == 77 ||	// Al-Mursalat
				iSuraNumber == 86 ||	// At-Tariq
				iSuraNumber == 89 ||	// Al-Fajr
				iSuraNumber == 90 ||	// Al-Balad
				iSuraNumber == 93 ||	// Ad-Duha
				iSuraNumber == 98 ||	// Al-Bayyinah
				iSuraNumber == 99 ||	// Az-Zalzala
				iSuraNumber == 102 ||	// At-Takathur
				iSuraNumber == 106 ||	// Quraysh
				iSuraNumber == 107 ||	// Al-Ma'un
				iSuraNumber == 112 ||	// Al-Ikhlas
				iSuraNumber == 109		// Al-Kafirun
				)
					&& isSuraInAya && (query.length() <= 8)) {
					// Recorded so that when the link reruns this query, doSearch skips the sura
					// match and lists the aya groups.
					isMoreSearch = true;
					goMoreSearch = query;
					moreText.setVisibility(View.VISIBLE);
					String forceMessage = getResources().getString(R.string.search_force_sura, query);
					SpannableString forceSpan = new SpannableString(forceMessage);
					try {
						int start = forceMessage.indexOf(spanText);
						int end = forceMessage.indexOf(spanText) + spanText.length();

						forceSpan.setSpan(new ForegroundColorSpan(App.getColorCompat(appContext, isLight
								? R.color.textSearchSpanLight  : R.color.textSearchSpanDark)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						forceSpan.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Exception ignored) {
					}
					SpannableStringBuilder promptInfo = new SpannableStringBuilder();
					promptInfo.append("\u2022 ").append(forceSpan);
					moreText.setText(promptInfo);
					moreText.setClickable(true);
					moreText.setOnClickListener(v -> onForceSearchClick(query, v));
					SpannableStringBuilder suraPrompt = new SpannableStringBuilder();
					suraPrompt.append("\u2022 ").append(ss);
					empty.setText(suraPrompt);
					// With two bulleted lines shown, the sura prompt is left-aligned to line up
					// with the force-search line.
					empty.setGravity(Gravity.LEFT | Gravity.START);
			}
		} else if (isFound) {
			listview.setVisibility(View.VISIBLE);
			// A new adapter is built so the query and current scope reach it; it wraps the same
			// groups list.
			adapter = new SearchAdapter(this, groups, query, isLight, searchScope);
			listview.setAdapter(adapter);
			try {
				adapter.notifyDataSetChanged();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Called after the adapter is set, since setExpandedGroups reads the group count from
			// the new adapter.
			setExpandedGroups();
			try {
				db.add(query);
			} catch (Exception ignored) {
			} 
		} else {
			empty.setVisibility(View.VISIBLE);
			empty.setClickable(false);
			empty.setText(getResources().getString(R.string.search_empty_data, query));
			notFound.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Finishing and starting the same intent with animations turned off gives a fresh screen with
	 * history reloaded and no search state.
	 */
	private void restartActivity() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
	
	/**
	 * The flags are reset before the background task starts because showSearchResult reads them
	 * afterwards. groups is cleared here on the UI thread, and the shown list told, before the
	 * task is queued.
	 */
	private void startSearch(String query) {
		isFound = false;		// search found aya results
		isSuraMatch = false;	// search matches a sura name or number
		isSuraInAya = false;	// sura name query also found in aya text
		iSuraNumber = 0;		// matched sura number
		// A new dialog is made each time; showSearchResult dismisses the one held in progress.
		progress
			= new ProgressDialog(this,
								isLight ? R.style.AndiDialogProgressLight : R.style.AndiDialogProgressDark);
		progress.setMessage(getResources().getString(R.string.search_progress));
		progress.setIndeterminate(false);
		progress.setCanceledOnTouchOutside(false);	// do not close the dialog on touch outside
		progress.setCancelable(true);
		progress.show();
		groups.clear();
		// The shown adapter holds groups, so it must learn of the clear before the list next
		// draws.
		adapter.notifyDataSetChanged();
		searchDone = false;
		// Queued on a single thread, so searches run one after another in submit order.
		searchExecutor.execute(() -> doSearch(query));
	}
	
	private void showInterstitialAd() {
		if (isAdsShowNow.getAndSet(true)) {
			return;
		}
		try {
			// App audio is muted before the ad; a failure here is ignored and the ad is still
			// shown.
			MobileAds.setAppMuted(true);
		} catch (Exception ignored) {
		}
		MyInterstitialAd.show(this);
	}
	
	/**
	 * Closing the search field always restarts the screen, whether or not a search ran.
	 */
	@Override
	public boolean onClose() {
		restartActivity();
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		App.instance.settings.load(this);
		// The dark theme must be set before super.onCreate and setContentView so the layout
		// inflates with it.
		if (!App.instance.settings.isLightTheme(this)) {
			this.setTheme(R.style.AndiThemeWithHeaderDark);
			this.isLight = false;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		this.appContext = this;
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher_back); // custom icon
			getSupportActionBar().setElevation(0);
		}
		// A separate one-off thread, not kept in a field; it is shut down once its task is queued.
		ExecutorService dataExecutor = Executors.newSingleThreadExecutor();
		// Data preparation runs off the UI thread; shutdown lets the queued task finish and then
		// ends that thread.
		dataExecutor.execute(this::prepareAppData);
		dataExecutor.shutdown();
		searchExecutor = Executors.newSingleThreadExecutor();
		historyExecutor = Executors.newSingleThreadExecutor();
		// Premium users skip consent and ads; others may see an ad right away if consent is
		// already in place, or later via the consent callback.
		if (!App.isPremium(this)) {
			googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(this);
			googleMobileAdsConsentManager.gatherConsent(this, this::onConsentFormLoaded);
			if (googleMobileAdsConsentManager.canRequestAds()) {
				showInterstitialAd();
			}
		}
		final RelativeLayout layoutTop = findViewById(R.id.layoutRadio);
		final RadioGroup scopeGroup = findViewById(R.id.radioScopeGroup);
		final AppCompatRadioButton radioButtonFirst = findViewById(R.id.radioScopeFirst);
		final AppCompatRadioButton radioButtonSecond = findViewById(R.id.radioScopeSecond);
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
		// The radio state is set before the listener is attached, so restoring it does not start a
		// search.
		if (App.instance.settings.searchScope == 0) {
			searchScope = 0;
			radioButtonFirst.setChecked(true);
			radioButtonSecond.setChecked(false);
		} else {
			searchScope = 1;
			radioButtonFirst.setChecked(false);
			radioButtonSecond.setChecked(true);
		}
		scopeGroup.setOnCheckedChangeListener(this::onScopeChanged);
		this.notFound = findViewById(R.id.imgNotFound);
		this.empty = findViewById(R.id.txtEmptyElement);
		this.moreText = findViewById(R.id.txtForceSearchTranslation);
		this.historyLayout = findViewById(R.id.historyContent);
		this.db = new QuerySearchHistory(this);
		this.historyItems = this.db.getAll();
		this.historyList = findViewById(R.id.listHistory);
		this.historyAdapter = new SimpleAdapter(this,
				historyItems,
				isLight ? R.layout.search_row_history : R.layout.search_row_history_dark,
				new String[]{"name"},
				new int[]{R.id.history_name});
		this.historyList.setAdapter(historyAdapter);
		try {
			this.historyAdapter.notifyDataSetChanged();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (historyItems.size() <= 0) {
			historyLayout.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			historyLayout.setVisibility(View.VISIBLE);
			this.historyList.setFastScrollEnabled(true);
			empty.setVisibility(View.GONE);
		}
		this.historyList.setOnItemClickListener(this::onHistoryItemClick);
		this.historyList.setOnItemLongClickListener(this::onHistoryItemLongClick);
		ImageButton clearHistoryButton = findViewById(R.id.buttonClearHistory);
		clearHistoryButton.setOnClickListener(this::onClearHistoryClick);
		this.listview = findViewById(R.id.expandableSearch);
		this.listview.setFastScrollEnabled(true);
		// Starts with an empty query and the shared groups list, so startSearch can notify it
		// before any result exists.
		this.adapter = new SearchAdapter(this, groups, "", isLight, searchScope);
		this.listview.setAdapter(adapter);
		// Tapping an aya row in the results opens the sura-or-juz choice for that aya.
		this.listview.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
			return onSearchResultClick(parent, v, groupPosition, childPosition, id);
		});
		// The dark theme gets its dividers, text colors and tints here, in code rather than in the
		// layout.
		if (!isLight) {
			ColorDrawable divider = new ColorDrawable(App.getColorCompat(this, R.color.darkBgListDivider));
			this.listview.setCacheColorHint(App.getColorCompat(this, R.color.darkBgListDivider));
			this.listview.setChildDivider(divider);
			this.listview.setDivider(divider);
			this.listview.setDividerHeight(1);
			this.historyList.setDivider(divider);
			this.historyList.setDividerHeight(1);
			this.historyList.setCacheColorHint(App.getColorCompat(this, R.color.darkBgListDivider));
			this.empty.setTextColor(App.getColorCompat(this, R.color.textSecondaryDark));
			this.moreText.setTextColor(App.getColorCompat(this, R.color.textPrimaryDark));
			this.notFound.setColorFilter(App.getColorCompat(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
			clearHistoryButton.setColorFilter(App.getColorCompat(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
			this.historyLayout.setBackgroundColor(App.getColorCompat(this, R.color.rowOddDark));
			layoutTop.setBackgroundColor(App.getColorCompat(this, R.color.darkBgHeader));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		// searchView is first set here, after onCreate; the history and menu handlers use it.
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		if (null != searchManager) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// shutdown does not interrupt a running search or clear; their UI callbacks check
		// isFinishing before touching the screen.
		super.onDestroy();
		if (searchExecutor != null) {
			searchExecutor.shutdown();
		}
		if (historyExecutor != null) {
			historyExecutor.shutdown();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow acts like back: restart after a search, otherwise finish.
		if (item.getItemId() == android.R.id.home) {
			goBack();
			return true;
	    } else if (item.getItemId() == R.id.action_search) {
			searchView.setIconified(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		App.instance.settings.save(this);
		super.onPause();
	}
	
	/**
	 * Only records the text for onScopeChanged; returning false leaves default handling to the
	 * SearchView.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		searchString = newText;
		return false;
	}
	
	/**
	 * The input is normalized and trimmed, and the cleaned text is written back into the field
	 * without resubmitting. For example, "  nur  " becomes "nur", length 3, and is searched, while
	 * "ab" only shows a toast.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Null or whitespace-only input leaves length at 0 and only shows the minimum-length toast.
		int length = 0;
		if (query != null) {
			query = ReaderFix.normalize(query);
			query = query.trim();
			length = query.length();
			searchView.setQuery(query, false);
		}
		if (length >= 3) {

			startSearch(query);
		} else {
			App.showToast(appContext, getString(R.string.search_minimum_text));
		}
		// Returning false leaves the SearchView's default submit handling in place.
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Settings are reloaded on every resume, so changes made on other screens, such as full
		// screen, apply here.
		App.instance.settings.load(this);
		App.instance.prepare(this);
		Window window = getWindow();
		// API 30+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController insetsController = window.getInsetsController();
			if (insetsController != null) {
				if (App.instance.settings.fullScreen) {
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
				attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			//noinspection deprecation
			window.setAttributes(attrs);
		}
		// searchView is null until the menu is created; otherwise focus is dropped so the screen
		// does not resume with the search field focused.
		if (this.searchView != null) {
			try {
				this.searchView.clearFocus();
			} catch (NullPointerException ne) {
				ne.printStackTrace();
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
	}

}
