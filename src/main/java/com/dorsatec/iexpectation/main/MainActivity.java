/*
 * Builds a TV settings and launcher-manager interface out of stacked a_2 screens, two helper
 * activities and a broadcast receiver. MainActivity places a MainMenuFragment on a fresh start.
 * Each screen fills a list of k_2 entries tagged with numeric ids in field a, and its e, f0 and j0
 * overrides branch on those ids. Depending on the id they redraw the header views, flip
 * Settings.Secure, System or Global values, write BaseClass.LauncherPrefs, start a
 * LauncherActions, or push another screen. Every screen gets its header TextViews and ImageView
 * from the guidance a() callback, so code that writes to them depends on that callback having run
 * first. Retainer handles locale changes, stored shell scripts and the script-list shortcut, and
 * Observer passes it the boot scripts at boot and reports home-handler changes when packages are
 * added or removed.
 */
package com.dorsatec.iexpectation.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.q_2;
import androidx.fragment.app.y_2;

import com.chaos.view.PinView;
import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.launcher.LMUHandler;
import com.dorsatec.iexpectation.utils.BaseClass;

import data.ScriptAdapter;
import app.shell.script.ShellCommand;
import data.ShellDatabase;

import app.shell.ui.DialogDismissListener;
import app.shell.ui.PinActivityKeyListener;
import app.shell.ui.PinChangeListener;
import app.shell.ui.PinFragmentKeyListener;
import app.shell.ui.ScriptActionListener;
import app.shell.ui.ScriptItemClickListener;
import app.shell.ui.ScriptItemLongClickListener;
import app.shell.ui.ScriptSaveListener;

import model.ChoiceItem;
import app.launcher.LauncherApp;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;

/**
 * Hosts the root screen; the nested classes share its static Intents and option maps, and reach
 * each other by constructing one another directly.
 */
@SuppressWarnings({"deprecation", "unused", "unchecked", "rawtypes"})
public class MainActivity extends q_2 {
	// Explicit Intents for system settings activities. MainMenuFragment shows each one only when
	// canResolve finds a matching activity. startIntentSafely adds task flags to these shared
	// instances in place, so the flags stay on them after the first launch.
	public static Intent networkIntent =
		new Intent(Intent.ACTION_MAIN)
		.setComponent(new ComponentName(
						  "com.amazon.tv.settings.v2",
						  "com.amazon.tv.settings.v2.tv.network.NetworkActivity"));
	public static Intent appStoreIntent =
		new Intent(Intent.ACTION_MAIN)
		.setComponent(new ComponentName(
						  "com.amazon.venezia",
						  "com.amazon.venezia.ade.ADEHomeActivity"));
	public static Intent mirroringIntent =
		new Intent(Intent.ACTION_MAIN)
		.setComponent(new ComponentName(
						  "com.amazon.cast.sink",
						  "com.amazon.cast.sink.DisplayMirroringSinkActivity"));
	public static Intent myFireTvIntent =
		new Intent(Intent.ACTION_MAIN)
		.setComponent(new ComponentName(
						  "com.amazon.tv.settings.v2",
						  "com.amazon.tv.settings.v2.tv.device.DeviceActivity"));
	// allAppsIntent and manageAppsIntent are alternatives: entry 4 appears if either resolves, and
	// f0 then picks manageAppsIntent above SDK 25 and allAppsIntent otherwise, whichever of the
	// two actually resolved.
	public static Intent allAppsIntent =
		new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
	public static Intent manageAppsIntent =
		new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
	// Unlike the Intents above, this one is tested outside the device-feature block in
	// MainMenuFragment.b0, so the developer section can appear on any device where it resolves.
	public static Intent developerIntent =
		new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
	public static Intent equipmentControlIntent =
		new Intent(Intent.ACTION_MAIN)
		.setComponent(new ComponentName(
						  "com.amazon.tv.devicecontrolsettings",
						  "com.amazon.tv.devicecontrolsettings.screens.main_menu.OzOobeSettingsActivity"));
	public static Intent remotesIntent =
		new Intent(Intent.ACTION_MAIN)
		.setComponent(new ComponentName(
						  "com.amazon.tv.settings.v2",
						  "com.amazon.tv.settings.v2.tv.controllers_bluetooth_devices.ControllersAndBluetoothActivity"));
	// Maps each integer written to amazon_settings_hdmi_resid to its menu label. DisplayFragment
	// numbers the resolution children 100 to 106 in this insertion order, so reordering the puts
	// below changes which value each child id writes. -1 is also what getCurrentResolution returns
	// when the setting is absent, so such a device shows the first entry checked.
	public static final Map<Integer, String> resolutionOptions;

	static {
		// Runs when MainActivity is first initialised, so LauncherResolver.getInstance() must
		// already be usable at that moment; an exception here would fail the class's
		// initialisation and every later use of it.
		Map<Integer, String> rOpts = new LinkedHashMap<>();
		rOpts.put(-1, BaseClass.LauncherResolver.getInstance().getString(R.string.str_auto));
		rOpts.put(97, "2160p 60Hz");
		rOpts.put(96, "2160p 50Hz");
		rOpts.put(16, "1080p 60Hz");
		rOpts.put(31, "1080p 50Hz");
		rOpts.put(4, "720p 60Hz");
		rOpts.put(19, "720p 50Hz");
		resolutionOptions = Collections.unmodifiableMap(rOpts);
	}

	// Same scheme for amazon_settings_audio_format_compressed_pref: insertion order gives child
	// ids 200 to 203. Key 3 doubles as the fallback returned by getCurrentAudioFormat when the
	// setting is missing, which makes the first entry the checked one on such devices.
	public static final Map<Integer, String> audioFormatOptions;

	static {
		Map<Integer, String> aOpts = new LinkedHashMap<>();
		aOpts.put(3, BaseClass.LauncherResolver.getInstance().getString(R.string.str_best_available));
		aOpts.put(0, BaseClass.LauncherResolver.getInstance().getString(R.string.str_pcm));
		aOpts.put(1, BaseClass.LauncherResolver.getInstance().getString(R.string.str_dolby_digital_plus));
		aOpts.put(4, BaseClass.LauncherResolver.getInstance().getString(R.string.str_dolby_digital));
		audioFormatOptions = Collections.unmodifiableMap(aOpts);
	}

	// A null d_3 counts as size zero, so super.onBackPressed() runs both when it is null and when
	// it is empty; otherwise the call goes to w on that same y_2 with a new m_2(-1, 0).
	@Override
	public final void onBackPressed() {
		if((i.a.e.d_3 != null ? i.a.e.d_3.size() : 0) == 0) {
			super.onBackPressed();
		} else {
			y_2 fm = i.a.e;
			fm.w(fm.new m_2(-1, 0), false);
		}
	}

	// The whole setup sits behind the null savedInstanceState test, so a recreated activity adds
	// no second root screen. The tag lookup is a further guard that only logs a warning if an
	// entry under that tag already exists.
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null) {
			androidx.leanback.app.a_2 fragment = new MainMenuFragment(this);
			getWindow().getDecorView();
			y_2 fm = i.a.e;
			if(fm.D("leanBackGuidedStepSupportFragment") != null) {
				Log.w("GuidedStepF", "Fragment is already exists, likely calling addAsRoot() when savedInstanceState is not null in Activity.onCreate().");
			} else {
				androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
				fragment.m0(2);
				ft.e(android.R.id.content, fragment, "leanBackGuidedStepSupportFragment", 2);
				ft.d(false);
			}
			// Set inside the fresh-start branch, so this line does not run again when the activity
			// is recreated from saved state.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	// An activity, not a fragment: the shell-script list screen. It loads every stored
	// ShellCommand into a ListView, routes row taps and long presses to ScriptItemClickListener
	// and ScriptItemLongClickListener, and its options menu adds a script, wipes the table or pins
	// a shortcut to this list.
	public static class AdbShellScriptsFragment extends AppCompatActivity {
		public static final int DEFAULT_INDEX = 0;
		/**
		 * Opened on the application context in onCreate and used again by the remove option;
		 * scriptAdapter is seeded once from dbHelper.getCommands(), and the remove option empties
		 * it directly rather than reloading it from the database.
		 */
		public ShellDatabase dbHelper;
		public ScriptAdapter scriptAdapter;

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTheme(R.style.ThemeOverlay_AppCompat_Dark);
			setContentView(R.layout.activity_adb_script);
			// requireNonNull turns a missing action bar into an immediate NullPointerException.
			// The title comes out as "<activity title> (<list label>)".
			Objects.requireNonNull(getSupportActionBar()).setTitle(String.format("%s (%s)", getTitle().toString(), getString(R.string.str_adb_commands_list)));
			dbHelper = new ShellDatabase(this.getApplicationContext());
			ListView listView = findViewById(R.id.adb_listView);
			scriptAdapter = new ScriptAdapter(this, dbHelper.getCommands());
			listView.setOnItemClickListener(new ScriptItemClickListener(this));
			listView.setOnItemLongClickListener(new ScriptItemLongClickListener(this));
			listView.setAdapter(scriptAdapter);
		}

		@Override
		public final boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.adb_script_options, menu);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public final boolean onOptionsItemSelected(MenuItem menuItem) {
			// menu_add passes null to editScript, which opens an empty form for a new script.
			if(menuItem.getItemId() == R.id.menu_add) {
				editScript(null);
			} else if(menuItem.getItemId() == R.id.menu_remove) {
				// Deleting every row and then zeroing SQLITE_SEQUENCE for shell_data restarts
				// AUTOINCREMENT ids at 1 for the next saved script. The adapter is cleared
				// afterwards so the list matches the empty table without a second query.
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.delete("shell_data", null, null);
				db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='shell_data'");
				db.close();
				scriptAdapter.clear();
			} else if(menuItem.getItemId() == R.id.menu_shortcut) {
				Toast.makeText(getApplicationContext(), getString(R.string.creating_shortcut), Toast.LENGTH_SHORT).show();
				// On API 26 and up a pinned shortcut with the fixed id LM_WOLF_ADB_LIST is
				// requested. Its Intent is this activity's own launch Intent; setAction returns
				// the same object, so getIntent() itself now carries the changed action.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					ShortcutInfo shortcut =
						new ShortcutInfo.Builder(getApplicationContext(), "LM_WOLF_ADB_LIST")
						.setShortLabel(getString(R.string.str_launcher_shortcut_label))
						.setLongLabel(getString(R.string.str_launcher_shortcut_label))
						.setIcon(Icon.createWithBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher)))
						.setIntent(getIntent().setAction("android.intent.action.CREATE_SHORTCUT"))
						.build();
					ShortcutManager shortcutManager = getApplicationContext().getSystemService(ShortcutManager.class);
					shortcutManager.requestPinShortcut(shortcut, null);
				} else {
					getApplicationContext().sendBroadcast(new Intent()
														  .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), Retainer.class).setAction(Intent.ACTION_MAIN))
														  .putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.str_launcher_shortcut_label))
														  .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher))
														  .setAction("com.android.launcher.action.INSTALL_SHORTCUT")
														  .putExtra("duplicate", false));
				}
			}
			return super.onOptionsItemSelected(menuItem);
		}

		/**
		 * An AlertDialog from editScript does not pause the activity, so editing is unaffected;
		 * leaving the screen for another activity finishes every activity of this affinity in the
		 * task, so coming back starts over.
		 */
		@Override
		public final void onPause() {
			super.onPause();
			finishAffinity();
		}

		/**
		 * Opens the editor for one script. null gives an empty form; a ShellCommand pre-fills the
		 * label, command text and boot checkbox, with the cursor placed at the end of each text
		 * field. The dialog is created before the buttons are wired so ScriptSaveListener and
		 * DialogDismissListener can be given it, and ScriptSaveListener also receives the original
		 * command, which is null for a new one.
		 */
		public final void editScript(final ShellCommand command) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog);
			View view = getLayoutInflater().inflate(R.layout.list_item_edit, null);
			final EditText name = view.findViewById(R.id.lv_item_name);
			final EditText script = view.findViewById(R.id.lv_item_command);
			final CheckBox execOnBoot = view.findViewById(R.id.lv_item_exec_cb);
			Button save = view.findViewById(R.id.lv_edit_save);
			Button cancel = view.findViewById(R.id.lv_edit_cancel);
			if(command != null) {
				name.setText(command.label);
				name.setSelection(name.getText().length());
				script.setText(command.data);
				script.setSelection(script.getText().length());
				execOnBoot.setChecked(command.execOnBoot);
			}
			builder.setView(view);
			final AlertDialog dialog = builder.create();
			save.setOnClickListener(new ScriptSaveListener(this, command, name, script, execOnBoot, dialog));
			cancel.setOnClickListener(new DialogDismissListener(dialog));
			dialog.show();
		}
	}

	// Screensaver screen: entry 1 flips screensaver_enabled, entry 4 opens the list of installed
	// dream services, and entries 2 and 3 edit the screen-off and sleep timeouts in minutes.
	// buildItems rebuilds the list from Settings whenever D, g0, b0, f0 or h0 runs, so each
	// description is re-read from Settings after a change.
	public static final class ScreensaverFragment extends androidx.leanback.app.a_2 {
		public View guidanceView;
		public TextView titleView, descriptionView;
		public ImageView iconView;
		public androidx.leanback.widget.k_2 selectedAction;
		/**
		 * Starts as the constructor's Context and is replaced by k() in the guidance callback and
		 * by the application context in b0; every Settings read and write in this class goes
		 * through it.
		 */
		public Context context;

		public ScreensaverFragment(Context context) { this.context = context; }

		@Override
		public final void D() { buildItems(); super.D(); }

		@Override
		public final void g0() { buildItems(); }

		/**
		 * Fills the header from the entry's own title and description, except that entry 4 shows
		 * the live screensaver name from Settings rather than the text stored when the list was
		 * built. The entry is also kept so f0 knows whether the header currently belongs to entry
		 * 1.
		 */
		@Override
		public final void e(androidx.leanback.widget.k_2 action) {
			this.selectedAction = action;
			iconView.setImageDrawable(q().getDrawable(R.drawable.ic_hud_scr_saver, null));
			titleView.setText(action.c);
			descriptionView.setText(action.d);
			if(action.a == 4L) {
				descriptionView.setText(getActiveScreensaverName());
			}
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			if(action.a == 1L) {
				// newState is the opposite of the current reading, so a missing or unreadable
				// value, which isScreensaverEnabled treats as off, becomes 1.
				int newState = !isScreensaverEnabled() ? 1 : 0;
				Settings.Secure.putInt(context.getContentResolver(), "screensaver_enabled", newState);
				// The header text is rewritten only if it currently shows entry 1; buildItems
				// below updates the list text in either case.
				if(selectedAction.a == 1L) {
					descriptionView.setText(getStatusText(isScreensaverEnabled()));
				}
			} else if(action.a == 4L) {
				androidx.leanback.app.a_2.V(o(), new ScreensaverListFragment(this));
			}
			buildItems();
		}

		/**
		 * Stores the typed number of minutes as milliseconds: "5" becomes 5 × 60000 = "300000". An
		 * empty field falls back to 300000, five minutes, for screen_off_timeout in
		 * Settings.System, and to 1800000, thirty minutes, for sleep_timeout in Settings.Secure.
		 */
		@Override
		public final void h0(androidx.leanback.widget.k_2 action) {
			String convTimeout = "null";
			if(action.a == 2L) {
				CharSequence timeout = action.d;
				String screenTimeout;
				if(timeout.toString().trim().isEmpty()) {
					screenTimeout = "300000";
				} else {
					screenTimeout = "null";
					try {
						// Integer.parseInt rejects decimals, so "2.5" throws and is caught. Minute
						// counts above 35791 overflow int after the multiply: 35792 × 60000
						// exceeds 2147483647 and wraps to a negative number.
						screenTimeout = String.valueOf(Integer.parseInt(timeout.toString()) * 60000);
					} catch (Exception ignored) { }
				}
				Settings.System.putString(context.getContentResolver(), "screen_off_timeout", screenTimeout);
			}
			if(action.a == 3L) {
				CharSequence timeout = action.d;
				if(timeout.toString().trim().isEmpty()) {
					convTimeout = "1800000";
				} else {
					try {
						convTimeout = String.valueOf(Integer.parseInt(timeout.toString()) * 60000);
					} catch (Exception ignored) { }
				}
				Settings.Secure.putString(context.getContentResolver(), "sleep_timeout", convTimeout);
			}
			buildItems();
		}

		/**
		 * Inflates the shared guided-step background layout and puts the bg_ftv drawable on it;
		 * the other screens below use the same body.
		 */
		@Override
		public final View d0(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
			view.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
			return view;
		}

		/**
		 * Returns a j_2 whose a() lets the superclass build the view and then keeps the three
		 * header views found by the guidance_opt_* ids; b() returns the id of guidance_layout.
		 */
		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					// The header fields stay null until this callback runs, so e, f0 and the
					// refresh helpers that write to them depend on it having run first.
					context = ScreensaverFragment.this.k();
					guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		/**
		 * The list passed in is left empty; buildItems builds its own list and hands it to l0.
		 */
		@Override
		public final void b0(ArrayList actions) {
			context = O().getApplicationContext();
			buildItems();
		}

		/**
		 * Reads both timeouts in milliseconds and shows them as whole minutes: 300000 / 60000
		 * gives "5", and integer division turns 90000 into "1". A stored value that does not parse
		 * leaves the text "null".
		 */
		public final void buildItems() {
			ArrayList<androidx.leanback.widget.k_2> options = new ArrayList<>();
			addActionItem(options, 1L, getString(R.string.desc_screensaver), getStatusText(isScreensaverEnabled()));
			addActionItem(options, 4L, getString(R.string.desc_active_service), getActiveScreensaverName());
			String descStr = getString(R.string.desc_daydream_timeout);
			String time = Settings.System.getString(context.getContentResolver(), "screen_off_timeout").trim();
			String convTime = "null";
			try {
				convTime = String.valueOf(Integer.parseInt(time) / 60000);
			} catch (Exception ignored) { }
			// Timeout entries come from addTimeoutItem, whose different h, j and l values set them
			// apart from the plain entries 1 and 4 built by addActionItem.
			addTimeoutItem(options, 2L, descStr, convTime);
			descStr = getString(R.string.desc_sleep_timeout);
			time = Settings.Secure.getString(context.getContentResolver(), "sleep_timeout").trim();
			convTime = "null";
			try {
				convTime = String.valueOf(Integer.parseInt(time) / 60000);
			} catch (Exception ignored) { }
			addTimeoutItem(options, 3L, descStr, convTime);
			l0(options);
		}

		/**
		 * Returns "null" when screensaver_enabled is unset, "DISABLED" for 0, and for 1 the app
		 * label of the component's package. A missing component, one without a slash, an
		 * uninstalled package, or any value other than 0 or 1 also gives "null". For "pkg/.Dream"
		 * the text before the last slash, "pkg", is the package looked up.
		 */
		public final String getActiveScreensaverName() {
			String enabled = Settings.Secure.getString(context.getContentResolver(), "screensaver_enabled");
			if (enabled == null)
				return "null";
			String components = Settings.Secure.getString(context.getContentResolver(), "screensaver_components");
			if(Integer.parseInt(enabled) == 0)
				return "DISABLED";
			else if(Integer.parseInt(enabled) == 1) {
				if(components != null) {
					if(components.contains("/")) {
						PackageManager pm = O().getPackageManager();
						try {
							return (String) pm.getApplicationLabel(pm.getApplicationInfo(components.substring(0, components.lastIndexOf("/")), PackageManager.GET_META_DATA));
						} catch (PackageManager.NameNotFoundException e) {
							return "null";
						}
					} else return "null";
				} else return "null";
			} else return "null";
		}

		/**
		 * Plain selectable entry. Compared with the header entries built elsewhere in this file it
		 * uses e = 112 instead of 88, and unlike the choice entries it keeps m = 0 and never calls
		 * f(checked).
		 */
		public static void addActionItem(ArrayList<androidx.leanback.widget.k_2> actions, long actionId, String title, String desc) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = actionId;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = null;
			actions.add(action);
		}

		/**
		 * Same as addActionItem except that h, j and l are 2 instead of 0, 524289 and 1; h0 later
		 * parses the text of field d from these entries.
		 */
		public static void addTimeoutItem(ArrayList<androidx.leanback.widget.k_2> actions, long actionId, String title, String desc) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = actionId;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = null;
			action.h = 2;
			action.i = 524289;
			action.j = 2;
			action.k = 1;
			action.l = 2;
			action.e = 112;
			action.m = 0;
			action.n = null;
			actions.add(action);
		}

		/**
		 * True only for the exact trimmed value "1". A missing setting makes trim throw; the
		 * exception is caught and the method returns false.
		 */
		public final boolean isScreensaverEnabled() {
			try {
				String res = Settings.Secure.getString(context.getContentResolver(), "screensaver_enabled").trim();
				return res.equals("1");
			} catch (Exception e) { return false; }
		}

		/**
		 * Builds "<status label> : <on or off>", the same text for entry 1 whether the list is
		 * built or the header is rewritten in f0.
		 */
		public final String getStatusText(boolean isScrSaverEnabled) {
			return getString(R.string.screensaver_status) + " : " + getString(isScrSaverEnabled ? R.string.on : R.string.off);
		}

		/**
		 * Strings come from P()'s resources rather than from the context field, so this does not
		 * depend on which Context that field holds.
		 */
		public final String getString(int id) {
			return P().getResources().getString(id);
		}
	}

	// Lists every installed dream service as a choice entry with id firstItemId + index and writes
	// the chosen one to screensaver_components, setting screensaver_enabled to 1 at the same time.
	// f0 turns ids back into positions by subtracting firstItemId and indexing a fresh
	// listScreensavers() result, so the mapping holds only while the set and order of services
	// stay the same between building and choosing.
	public static final class ScreensaverListFragment extends androidx.leanback.app.a_2 {
		/**
		 * Offset for entry ids, above the header's 0: the third service gets id 52.
		 */
		public int firstItemId = 50;
		public View guidanceView;
		public TextView titleView, descriptionView;
		public ImageView iconView;
		public Context context;

		public ScreensaverListFragment(ScreensaverFragment screensaverFragment) { context = screensaverFragment.m(); }

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					context = ScreensaverListFragment.this.k();
					guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		/**
		 * Each pass of the loop calls listScreensavers() several times, and every call runs a new
		 * PackageManager query.
		 */
		@Override
		public final void b0(ArrayList actions) {
			context = O().getApplicationContext();
			String description = P().getResources().getString(R.string.desc_screensaver_list);
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = 0L;
			action.c = description;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 88;
			action.m = 0;
			action.n = null;
			actions.add(action);
			for(int i = 0; i < listScreensavers().length; i++) {
				String scrName = getScreensaverLabel(listScreensavers()[i]);
				String compName = listScreensavers()[i];
				// getCurrentScreensaver returns the text "null" when nothing is stored, which
				// equals no flattened component, so no entry is checked.
				boolean isChecked = getCurrentScreensaver().equals(listScreensavers()[i]);
				androidx.leanback.widget.k_2 item = new androidx.leanback.widget.k_2();
				item.a = firstItemId + i;
				item.c = scrName;
				item.f = null;
				item.d = compName;
				item.g = null;
				item.b = null;
				item.h = 0;
				item.i = 524289;
				item.j = 524289;
				item.k = 1;
				item.l = 1;
				item.e = 112;
				item.m = 1001;
				item.n = null;
				item.f(isChecked);
				actions.add(item);
			}
		}

		@Override
		public final View d0(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
			view.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
			return view;
		}

		/**
		 * Ignores which entry is selected; the header shows the active screensaver's label.
		 */
		@Override
		public final void e(androidx.leanback.widget.k_2 action) {
			iconView.setImageDrawable(q().getDrawable(R.drawable.ic_hud_scr_saver, null));
			titleView.setText(R.string.desc_screensaver_settings);
			descriptionView.setText(String.format("%s : %s",
					P().getResources().getString(R.string.desc_active_screensaver),
					getScreensaverLabel(getCurrentScreensaver())));
		}

		/**
		 * Id 55 maps to listScreensavers()[5]. Both settings are written as strings, and the
		 * header is refreshed from Settings afterwards so it shows what was actually stored.
		 */
		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			int id = (int) (action.a - firstItemId);
			String selectedScreensaver = listScreensavers()[id];
			Settings.Secure.putString(context.getContentResolver(), "screensaver_enabled", "1");
			Settings.Secure.putString(context.getContentResolver(), "screensaver_components", selectedScreensaver);
			descriptionView.setText(String.format("%s : %s",
					P().getResources().getString(R.string.desc_active_screensaver),
					getScreensaverLabel(getCurrentScreensaver())));
		}

		/**
		 * Never returns null: a missing setting becomes the text "null".
		 */
		public final String getCurrentScreensaver() {
			String components = Settings.Secure.getString(context.getContentResolver(), "screensaver_components");
			return components != null ? components : "null";
		}

		/**
		 * null gives null, a blank string comes back unchanged, anything with a slash is cut to
		 * its package before the label lookup, and an unknown package yields "null".
		 */
		public final String getScreensaverLabel(String componentName) {
			if(componentName == null) return null;
			if(componentName.trim().length() == 0) return componentName;
			if(componentName.contains("/")) componentName = componentName.substring(0, componentName.lastIndexOf("/"));
			try {
				PackageManager pm = O().getPackageManager();
				return (String) pm.getApplicationLabel(pm.getApplicationInfo(componentName, PackageManager.GET_META_DATA));
			} catch (PackageManager.NameNotFoundException e) {
				return "null";
			}
		}

		/**
		 * Flattens each resolved service to its "package/class" form in query order; an empty
		 * query gives an empty array, which leaves b0 with the header alone.
		 */
		public final String[] listScreensavers() {
			List<ResolveInfo> services = O().getPackageManager().queryIntentServices(new Intent("android.service.dreams.DreamService"), PackageManager.GET_META_DATA);
			List<String> settings = new ArrayList<>();
			for(ResolveInfo ri : services) { settings.add(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name).flattenToString()); }
			return settings.toArray(new String[0]);
		}
	}

	// Keyboard picker. b0 first enables every installed input method by writing all their ids to
	// enabled_input_methods, then lists the enabled ones as choices with ids firstItemId + index,
	// and f0 stores the chosen id as default_input_method. getImeIds and getImeLabels each query
	// the enabled list separately, so entry i pairs the right label with the right id only while
	// that list keeps its order.
	public static final class KeyboardFragment extends androidx.leanback.app.a_2 {
		public int firstItemId = 50;
		public InputMethodManager inputMethodManager;
		public View guidanceView;
		public TextView titleView, descriptionView;
		public ImageView iconView;
		public Context context;

		public KeyboardFragment(Context context) { this.context = context; }

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					context = KeyboardFragment.this.k();
					guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		@Override
		public final void b0(ArrayList actions) {
			context = O().getApplicationContext();
			inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			List<InputMethodInfo> inputMethods = new ArrayList<>(inputMethodManager.getInputMethodList());
			// Ids are joined with ":" and no trailing separator: three methods A, B and C become
			// "A:B:C"; with none installed the setting is written as an empty string.
			StringBuilder builder = new StringBuilder();
			boolean needsColon = false;
			for(InputMethodInfo info : inputMethods) {
				if(needsColon) {
					builder.append(":");
				} else {
					needsColon = true;
				}
				builder.append(info.getId());
			}
			// This write happens on every build, so an input method switched off elsewhere is
			// switched on again when this screen is built.
			Settings.Secure.putString(context.getContentResolver(), "enabled_input_methods", builder.toString());
			String description = P().getResources().getString(R.string.desc_keyboard_list);
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = 0L;
			action.c = description;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 88;
			action.m = 0;
			action.n = null;
			actions.add(action);
			for(int i = 0; i < getImeLabels().length; i++) {
				String imeLabel = getImeLabels()[i];
				String imeId = getImeIds()[i];
				// default_input_method is read from Settings.Secure on each pass and compared with
				// the id at the same index to place the check mark.
				boolean isChecked = Settings.Secure.getString(context.getContentResolver(), "default_input_method").equals(getImeIds()[i]);
				androidx.leanback.widget.k_2 item = new androidx.leanback.widget.k_2();
				item.a = firstItemId + i;
				item.c = imeLabel;
				item.f = null;
				item.d = imeId;
				item.g = null;
				item.b = null;
				item.h = 0;
				item.i = 524289;
				item.j = 524289;
				item.k = 1;
				item.l = 1;
				item.e = 112;
				item.m = 1001;
				item.n = null;
				item.f(isChecked);
				actions.add(item);
			}
		}

		@Override
		public final View d0(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
			view.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
			return view;
		}

		@Override
		public final void e(androidx.leanback.widget.k_2 action) {
			// Ignores which entry is selected; the header shows the active keyboard's label.
			iconView.setImageDrawable(q().getDrawable(R.drawable.ic_hud_keyboard, null));
			titleView.setText(R.string.opt_keyboard_settings);
			descriptionView.setText(String.format("%s : %s",
					P().getResources().getString(R.string.opt_active_system_keyboard),
					getActiveKeyboardLabel()));
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			// Turns the entry id back into a position, for example 52 becomes getImeIds()[2]; the
			// stored id is then read back through getActiveKeyboardLabel for the header.
			int id = (int) (action.a - firstItemId);
			String selectedIme = getImeIds()[id];
			if(selectedIme == null) {
				throw new IllegalArgumentException("Unknown id: " + selectedIme);
			}
			Settings.Secure.putString(context.getContentResolver(), "default_input_method", selectedIme);
			descriptionView.setText(String.format("%s : %s",
					P().getResources().getString(R.string.opt_active_system_keyboard),
					getActiveKeyboardLabel()));
		}

		public final String[] getImeIds() {
			List<InputMethodInfo> imeList = new ArrayList<>(inputMethodManager.getEnabledInputMethodList());
			String[] ids = new String[imeList.size()];
			for(int i = 0; i < ids.length; i++) {
				ids[i] = imeList.get(i).getId();
			}
			return ids;
		}

		public final String[] getImeLabels() {
			List<InputMethodInfo> imeList = new ArrayList<>(inputMethodManager.getEnabledInputMethodList());
			String[] labels = new String[imeList.size()];
			for(int i = 0; i < labels.length; i++) {
				labels[i] = imeList.get(i).loadLabel(context.getPackageManager()).toString();
			}
			return labels;
		}

		/**
		 * Finds the default input method among the enabled ones and returns its label, or null
		 * when it is not in that list.
		 */
		public final String getActiveKeyboardLabel() {
			String id = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
			List<InputMethodInfo> imeList = new ArrayList<>(inputMethodManager.getEnabledInputMethodList());
			for(InputMethodInfo ime : imeList) {
				if(id.equals(ime.getId())) {
					return ime.loadLabel(context.getPackageManager()).toString();
				}
			}
			return null;
		}
	}

	// Language picker: entry 1 toggles whether the locale is applied on boot, entry 2 switches
	// between a short fixed list and every available Locale, and entries from 100 up are locales.
	// Choosing one stores its language tag, starts Retainer with the Locale as the "locale" extra
	// and calls finish() on O(); Retainer applies it and relaunches MainActivity.
	public static final class LanguageFragment extends androidx.leanback.app.a_2 {
		/**
		 * Parallel to COUNTRY_CODES: index i of each forms one Locale, so index 1 gives ("hi",
		 * "IN"). Both arrays hold 20 codes and must keep the same length and order, since
		 * getMajorLocales loops over LANGUAGE_CODES.length and indexes COUNTRY_CODES with the same
		 * counter.
		 */
		public static final String[] LANGUAGE_CODES = {
			"en", "hi", "en", "en", "en", "es", "es", "fr", "fr", "de", "de", "it", "ru", "uk", "by", "lt", "uz", "PT", "ja", "iw"
		};
		public static final String[] COUNTRY_CODES = {
			"IN", "IN", "GB", "CA", "US", "MX", "ES", "CA", "FR", "DE", "AT", "IT", "RU", "UA", "BY", "LT", "UZ", "BR", "JP", "IL"
		};
		public View guidanceView;
		public TextView titleView, descriptionView;
		public ImageView iconView;
		/**
		 * The array currently displayed; f0 indexes it with id − 100, so it must be the one
		 * buildItems used last.
		 */
		public Locale[] locales;
		/**
		 * Flipped by entry 2: true lists Locale.getAvailableLocales(), false the short list from
		 * getMajorLocales.
		 */
		public boolean showAllLocales = false;

		public LanguageFragment(Context context) {  }

		@Override
		public final void C() { D = true; }

		@Override
		public final void D() { super.D(); }

		/**
		 * The list is built here, because the b0 override below does nothing with its list.
		 */
		@Override
		public final void w(Bundle savedInstanceState) {
			super.w(savedInstanceState);
			buildItems();
		}

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					LanguageFragment.this.k();
					guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		@Override
		public final void b0(ArrayList actions) {
			O().getApplicationContext();
		}

		@Override
		public final void e(androidx.leanback.widget.k_2 action) {
			// Ignores which entry is selected; the header shows the current default Locale's
			// display name.
			iconView.setImageDrawable(q().getDrawable(R.drawable.ic_hud_lang, null));
			titleView.setText(R.string.opt_lang_settings);
			descriptionView.setText(String.format("%s : %s",
					getString(R.string.opt_active_system_lang),
					Locale.getDefault().getDisplayName()));
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			// The branch is chosen from the id of the entry at a0.get(X()) rather than from the
			// entry passed in, falling back to 0 if that lookup throws. Ids 1 and 2 are the
			// toggles; any other id of 100 or more indexes locales.
			int selectedId = 0;
			try {
				selectedId = (int) this.a0.get(X()).a;
			} catch (Exception ignored) { }
			if(selectedId == 2) {
				showAllLocales = !showAllLocales;
				buildItems();
			} else {
				selectedId = 0;
				try {
					selectedId = (int) this.a0.get(X()).a;
				} catch (Exception ignored) { }
				if(selectedId == 1) {
					// The new boot-locale flag goes to both the in-memory field and the
					// LM_SET_LOCALE_ON_BOOT preference, and the entry text is redrawn from the
					// field.
					boolean newState = !BaseClass.LauncherPrefs.getInstance().localeOnBoot;
					BaseClass.LauncherPrefs prefs = BaseClass.LauncherPrefs.getInstance();
					prefs.localeOnBoot = newState;
					prefs.setBoolean("LM_SET_LOCALE_ON_BOOT", newState);
					action.d = getOnOffText(getString(R.string.action_boot_locale_status), BaseClass.LauncherPrefs.getInstance().localeOnBoot);
				} else if(action.a >= 100L) {
					// Id 103 picks locales[3]. A new Locale is built from just its language and
					// country, so any script or variant on the original is dropped.
					int id = (int) (action.a - 100L);
					Locale lang = new Locale(locales[id].getLanguage(), locales[id].getCountry());
					// A locale with no ISO3 language code is ignored, as is one whose code
					// getISO3Language does not know and throws for.
					String iso3 = "";
					try {
						iso3 = lang.getISO3Language();
					} catch (MissingResourceException ignored) { }
					if(!iso3.isEmpty()) {
						BaseClass.LauncherController.getInstance();
						BaseClass.LauncherPrefs.getInstance().setString("language", lang.toLanguageTag());
						// The Locale travels as a Serializable extra, which Retainer reads back
						// with getSerializableExtra; the list is not rebuilt because finish()
						// follows.
						U(new Intent(O(), Retainer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("locale", lang));
						O().finish();
					}
				}
			}
			a0(X());
		}

		/**
		 * Rebuilds from scratch: the header, the two toggles, then one choice entry per locale
		 * numbered from 100. The entry whose language tag equals Locale.getDefault()'s is checked.
		 * Each title is the locale's name in its own language, so Locale("de", "DE") shows
		 * "Deutsch (Deutschland)", and the description pairs the tag with the name in the default
		 * language, such as "de-DE, German (Germany)".
		 */
		public final void buildItems() {
			ArrayList<androidx.leanback.widget.k_2> options = new ArrayList<>();
			androidx.leanback.widget.k_2 header = new androidx.leanback.widget.k_2();
			header.a = 0L;
			header.c = getString(R.string.desc_language_list);
			header.f = null;
			header.d = null;
			header.g = null;
			header.b = null;
			header.h = 0;
			header.i = 524289;
			header.j = 524289;
			header.k = 1;
			header.l = 1;
			header.e = 88;
			header.m = 0;
			header.n = null;
			options.add(header);
			addActionItem(options, 1L, "Set locale on Boot", getOnOffText(
							  getString(R.string.action_boot_locale_status), BaseClass.LauncherPrefs.getInstance().localeOnBoot));
			addActionItem(options, 2L,
						  getString(showAllLocales ? R.string.desc_hide_system_languages : R.string.desc_list_system_languages), null);
			locales = showAllLocales ? Locale.getAvailableLocales() : getMajorLocales();
			int itemId = 100;
			for(Locale locale : locales) {
				addLocaleItem(options, itemId, locale.getDisplayName(locale), locale.toLanguageTag() + ", " + locale.getDisplayName(), locale.toLanguageTag().equals(Locale.getDefault().toLanguageTag()));
				itemId++;
			}
			l0(options);
		}

		/**
		 * Repeated pairs such as ("en", "IN") and ("hi", "IN") are kept as listed. The current
		 * default is appended only when no listed Locale equals it, so the user's present locale
		 * can be chosen from the short list too.
		 */
		private Locale[] getMajorLocales() {
			List<Locale> locales = new ArrayList<>();
			for(int i = 0; i < LANGUAGE_CODES.length; i++) {
				locales.add(new Locale(LANGUAGE_CODES[i], COUNTRY_CODES[i]));
			}
			if(!locales.contains(Locale.getDefault())) locales.add(Locale.getDefault());
			return locales.toArray(new Locale[0]);
		}

		public final void addActionItem(ArrayList<androidx.leanback.widget.k_2> actions, long id, String title, String desc) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = null;
			actions.add(action);
		}

		/**
		 * Choice entry: m = 1001 plus f(checked), the same pattern the screensaver and keyboard
		 * lists use.
		 */
		private void addLocaleItem(List<androidx.leanback.widget.k_2> actions, long id, String title, String desc, boolean checked) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 1001;
			action.n = null;
			action.f(checked);
			actions.add(action);
		}

		/**
		 * Unlike most of the other screens, strings come from LauncherResolver rather than from
		 * P()'s resources.
		 */
		public final String getString(int id) {
			return BaseClass.LauncherResolver.getInstance().getString(id);
		}

		public final String getOnOffText(String status, boolean onOffState) {
			return status + " : " + getString(onOffState ? R.string.on : R.string.off);
		}

		@Override
		public final View d0(LayoutInflater layoutInflater, ViewGroup viewGroup) {
			View view = layoutInflater.inflate(R.layout.lb_guidedstep_background, viewGroup, false);
			view.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
			return view;
		}
	}

	// Controls the LMUHandler component and the chosen custom launcher. b0 lists a header and a
	// status toggle, both with id 0, then one entry with id 1 whose subactions are every launcher
	// from getLaunchers(), numbered from 100. f0 toggles the component and j0 stores the chosen
	// launcher under LM_CHOSEN_LAUNCHER.
	public static final class CustomLauncherFragment extends androidx.leanback.app.a_2 {
		public TextView titleView, descriptionView;
		public ImageView iconView;
		public ArrayList<LauncherApp> launcherItems;

		public CustomLauncherFragment(Context context) { }

		@Override
		public final void b0(ArrayList actions) {
			String option = O().getApplicationContext().getString(R.string.lm_custom_launcher_handler);
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = 0L;
			action.c = option;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 88;
			action.m = 0;
			action.n = null;
			actions.add(action);
			option = launcherStatusText(BaseClass.LauncherController.getInstance().isLauncherDisabled());
			String desc = t(R.string.enable_disable_custom_launcher_handler);
			action = new androidx.leanback.widget.k_2();
			action.a = 0L;
			action.c = option;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = null;
			actions.add(action);
			ArrayList<androidx.leanback.widget.k_2> launcherApps = new ArrayList<>();
			// Replaced on every build; j0 indexes it with id − 100, so ids and positions match
			// only the latest build.
			launcherItems = BaseClass.LauncherController.getInstance().getLaunchers();
			int launcherId = 100;
			for(LauncherApp app : launcherItems) {
				String name = app.getLabel();
				Drawable icon = app.getIcon();
				ComponentName componentName = app.getComponentName();
				// The check mark goes to the launcher whose ComponentName equals the one
				// resolveLauncher() reports at build time.
				boolean isSelected = componentName.equals(BaseClass.LauncherResolver.getInstance().resolveLauncher().getComponentName());
				action = new androidx.leanback.widget.k_2();
				action.a = launcherId;
				action.c = name;
				action.f = null;
				action.d = null;
				action.g = null;
				action.b = icon;
				action.h = 0;
				action.i = 524289;
				action.j = 524289;
				action.k = 1;
				action.l = 1;
				action.e = 112;
				action.m = 1001;
				action.n = null;
				action.f(isSelected);
				launcherApps.add(action);
				launcherId++;
			}
			Drawable icon = BaseClass.LauncherResolver.getInstance().resolveLauncher().getIcon();
			option = BaseClass.LauncherResolver.getInstance().resolveLauncher().getLabel();
			desc = String.format("%s : ", t(R.string.active_launcher));
			action = new androidx.leanback.widget.k_2();
			action.a = 1L;
			action.c = desc;
			action.f = null;
			action.d = option;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			// This id-1 entry is added third, after the two id-0 entries, so it sits at index 2;
			// j0 updates it by that position.
			action.n = launcherApps;
			actions.add(action);
			l0(actions);
		}

		@Override
		public final View d0(LayoutInflater layoutInflater, ViewGroup viewGroup) {
			View view = layoutInflater.inflate(R.layout.lb_guidedstep_background, viewGroup, false);
			view.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
			return view;
		}

		/**
		 * A true result from isLauncherDisabled() is shown as active and false as inactive.
		 */
		public final String launcherStatusText(boolean disabled) { return getString(R.string.lm_handler_status) + (disabled ? " : " + getString(R.string.active) : " : " + getString(R.string.inactive)); }

		public final String getString(int id) {
			return P().getResources().getString(id);
		}

		/**
		 * The header shows LauncherController's icon and label whatever entry is selected; the
		 * resolveLauncher().getIcon() result on the first line is not used.
		 */
		@Override
		public final void e(androidx.leanback.widget.k_2 action) {
			BaseClass.LauncherResolver.getInstance().resolveLauncher().getIcon();
			iconView.setImageDrawable(BaseClass.LauncherController.getInstance().getIcon());
			titleView.setText(launcherStatusText(BaseClass.LauncherController.getInstance().isLauncherDisabled()));
			descriptionView.setText(
				BaseClass.LauncherController.getInstance().getLabel());
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			// Id 0 belongs to both the header and the toggle. The component is set to enabled when
			// isLauncherDisabled() was false before the call and to disabled otherwise;
			// DONT_KILL_APP keeps this app running across the change, and the entry and header
			// then re-read the state.
			if(action.a == 0L) {
				boolean isDisabled = !BaseClass.LauncherController.getInstance().isLauncherDisabled();
				O().getPackageManager().setComponentEnabledSetting(
					new ComponentName(O(), LMUHandler.class),
					isDisabled
					? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
				action.c = launcherStatusText(BaseClass.LauncherController.getInstance().isLauncherDisabled());
				titleView.setText(launcherStatusText(BaseClass.LauncherController.getInstance().isLauncherDisabled()));
				a0(X());
			}
		}

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					CustomLauncherFragment.this.k();
					View guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		@Override
		public final void j0(androidx.leanback.widget.k_2 action) {
			// Maps a launcher child back to launcherItems: id 102 becomes index 2. The choice goes
			// to the in-memory prefs.launcher and, flattened to "package/class", to
			// LM_CHOSEN_LAUNCHER; the index-2 entry then takes the new icon and label.
			int id = (int) (action.a - 100L);
			LauncherApp app = launcherItems.get(id);
			BaseClass.LauncherPrefs prefs = BaseClass.LauncherPrefs.getInstance();
			prefs.launcher = app.getComponentName();
			BaseClass.LauncherResolver.getInstance();
			prefs.setString("LM_CHOSEN_LAUNCHER", prefs.launcher.flattenToString());
			BaseClass.LauncherResolver.getInstance().showToast(app.getLabel() + " is now the Custom launcher");
			androidx.leanback.widget.k_2 currentLauncherItem = a0.get(2);
			currentLauncherItem.b = launcherItems.get(id).getIcon();
			currentLauncherItem.d = launcherItems.get(id).getLabel();
			a0(2);
		}
	}

	// PIN settings: with a PIN set it offers remove (105) and change (106); without one it offers
	// enable (107). launchOrPrompt builds that list from hasViewPin(), f0 opens the matching PIN
	// dialog, and refreshState redraws the header and then the list so both follow the current PIN
	// state.
	public static final class PasswordFragment extends androidx.leanback.app.a_2 {
		public static final int DEFAULT_ACTION = 0;
		public TextView titleView, descriptionView;
		public ImageView iconView;
		public Context context;

		public PasswordFragment(Context context) { this.context = context; }

		/**
		 * refreshState writes to the header views, so this relies on the guidance a() callback
		 * having already assigned them.
		 */
		@Override
		public final void D() { super.D(); refreshState(); }

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					context = PasswordFragment.this.k();
					View guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		/**
		 * The list passed in is not filled; launchOrPrompt builds its own and hands it to l0.
		 */
		@Override
		public final void b0(ArrayList actions) {
			launchOrPrompt();
		}

		/**
		 * Rebuilds the list: a header carrying the lock icon, then either 105 and 106 or 107
		 * alone, depending on hasViewPin() at the moment it runs.
		 */
		public final void launchOrPrompt() {
			ArrayList<androidx.leanback.widget.k_2> options = new ArrayList<>();
			Drawable icon = getDrawableRes(R.drawable.ic_baseline_lock_24);
			String description = t(R.string.password_protect_lm);
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = DEFAULT_ACTION;
			action.c = description;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 88;
			action.m = 0;
			action.n = null;
			options.add(action);
			if(BaseClass.LauncherController.getInstance().hasViewPin()) {
				addActionItem(options, 105L, t(R.string.str_remove_pin_lock),
							  q().getDrawable(R.drawable.ic_hud_disable, null));
				addActionItem(options, 106L, t(R.string.str_change_pin),
							  q().getDrawable(R.drawable.ic_hud_launcher_custom, null));
			} else {
				addActionItem(options, 107L, t(R.string.str_enable_pin_lock),
							  q().getDrawable(R.drawable.ic_hud_enable, null));
			}
			l0(options);
		}

		/**
		 * Same field values as the plain entries in the other screens, with an icon and no
		 * description.
		 */
		public static void addActionItem(ArrayList<androidx.leanback.widget.k_2> options, long id, String title, Drawable icon) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = null;
			options.add(action);
		}

		@Override
		public final View d0(LayoutInflater layoutInflater, ViewGroup viewGroup) {
			View view = layoutInflater.inflate(R.layout.lb_guidedstep_background, viewGroup, false);
			view.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
			return view;
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			// Remove (105) reuses the editor layout with only the current-PIN field left visible
			// and gives it to ScriptActionListener with 3 as the last argument; 106 and 107 go to
			// showPinDialog. refreshState runs right after the dialog opens, before any PIN has
			// been typed, so it shows the state from before the dialog.
			long id = action.a;
			if(id == 105L) {
				View dialogLayout = LayoutInflater.from(P()).inflate(R.layout.prompt_password_editor, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(P(), R.style.Theme_AppCompat_Dialog);
				builder.setView(dialogLayout);
				AlertDialog dialog = builder.create();
				PinView pin = dialogLayout.findViewById(R.id.PinViewPrompt);
				PinView newPin = dialogLayout.findViewById(R.id.PinViewPrompt_new);
				PinView verifyPin = dialogLayout.findViewById(R.id.PinViewPrompt_verify);
				TextView newPinTitle = dialogLayout.findViewById(R.id.prompt_pin_new);
				TextView verifyPinTitle = dialogLayout.findViewById(R.id.prompt_pin_verify);
				newPin.setVisibility(View.GONE);
				verifyPin.setVisibility(View.GONE);
				newPinTitle.setVisibility(View.GONE);
				verifyPinTitle.setVisibility(View.GONE);
				Button save = dialogLayout.findViewById(R.id.pw_save);
				save.setText(R.string.str_remove);
				save.setOnClickListener(new ScriptActionListener(this, pin, dialog, 3));
				dialog.show();
			} else if(id == 106L) {
				showPinDialog(true);
			} else if(id == 107L) {
				showPinDialog(false);
			}
			refreshState();
		}

		/**
		 * true is change mode: the current-PIN field stays, the dialog cannot be cancelled, and
		 * the current PIN is checked as it is typed. false is enable mode: that field and its
		 * title are hidden. In both modes PinChangeListener gets the new, verify and current PIN
		 * views plus the mode, and PinActivityKeyListener handles key presses.
		 */
		public final void showPinDialog(boolean changeOrEnable) {
			View dialogLayout = LayoutInflater.from(P()).inflate(R.layout.prompt_password_editor, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(P(), R.style.Theme_AppCompat_Dialog);
			builder.setView(dialogLayout);
			AlertDialog dialog = builder.create();
			final PinView pin = dialogLayout.findViewById(R.id.PinViewPrompt);
			PinView newPin = dialogLayout.findViewById(R.id.PinViewPrompt_new);
			PinView verifyPin = dialogLayout.findViewById(R.id.PinViewPrompt_verify);
			Button save = dialogLayout.findViewById(R.id.pw_save);
			TextView title = dialogLayout.findViewById(R.id.prompt_pin);
			if(changeOrEnable) {
				// changePin
				dialog.setCancelable(false);
				pin.setAnimationEnable(true);
				pin.setPasswordHidden(true);
				pin.addTextChangedListener(new TextWatcher() {
					@Override
					public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

					@Override
					public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						// The check starts once four characters are in (length > 3) and runs again
						// on every later change, showing a toast each time the text fails
						// checkViewPin.
						if(charSequence.length() > 3) {
							if(!BaseClass.LauncherController.getInstance()
								.checkViewPin(
									Objects.requireNonNull(pin.getText()).toString())) {
								Toast.makeText(P(), t(R.string.str_incorrect_pin), Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public final void afterTextChanged(Editable editable) { }
				});
			} else {
				// enablePin
				pin.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
			}
			save.setOnClickListener(new PinChangeListener(this, newPin, verifyPin, changeOrEnable, pin, dialog));
			dialog.setOnKeyListener(new PinActivityKeyListener(this, pin, newPin, verifyPin));
			dialog.show();
		}

		public final Drawable getDrawableRes(int id) { return q().getDrawable(id, null); }

		public final String getString(int id) {
			return P().getResources().getString(id);
		}

		/**
		 * Closed lock tinted green with MULTIPLY when a PIN is set, open lock tinted red when not.
		 * hasViewPin() is read three times, so all three parts agree only if it does not change in
		 * between. Ends by rebuilding the list.
		 */
		public final void refreshState() {
			iconView.setImageDrawable(getDrawableRes(BaseClass.LauncherController.getInstance()
													 .hasViewPin()
													 ? R.drawable.ic_baseline_lock_24
													 : R.drawable.ic_baseline_lock_open_24));
			iconView.setColorFilter(context.getColor(BaseClass.LauncherController.getInstance()
					   .hasViewPin()
					   ? R.color.green
					   : R.color.red), PorterDuff.Mode.MULTIPLY);
			titleView.setText(R.string.password_protect_lm);
			descriptionView.setText(String.format("%s %s", getString(R.string.system_update_status),
												  BaseClass.LauncherController.getInstance()
												  .hasViewPin()
												  ? getString(R.string.locked)
												  : getString(R.string.unlocked)));
			launchOrPrompt();
		}
	}

	// Shows whether OS updates are blocked and starts LauncherActions to change that. The blocked
	// state is not stored here; isOsUpdateBlocked derives it each time from whether three system
	// packages are disabled.
	public static final class SystemUpdateFragment extends androidx.leanback.app.a_2 implements LauncherActions.ActionCallbacks {
		public TextView titleView, descriptionView;
		public ImageView iconView;
		public Context context;

		public SystemUpdateFragment(Context context) { this.context = context; }

		@Override
		public final void D() { super.D(); refreshStatus(); }

		/**
		 * Callback from LauncherActions; the header is redrawn when it fires as well as right
		 * after f0 starts the action.
		 */
		@Override
		public final void onActionCompleted() { refreshStatus(); }

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					context = SystemUpdateFragment.this.k();
					View guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		@Override
		public final void b0(ArrayList actions) {
			Drawable icon = getDrawableRes(R.drawable.ic_hud_system_update);
			String desc = getString(R.string.system_update_options);
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = 0L;
			action.c = desc;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 88;
			action.m = 0;
			action.n = null;
			actions.add(action);
			String option = getString(R.string.enable_system_update_text);
			desc = getString(R.string.enable_system_update_desc);
			addActionItem(101L, q().getDrawable(R.drawable.ic_hud_enable, null), option, desc, actions);
			option = getString(R.string.disable_system_update_text);
			desc = getString(R.string.disable_system_update_desc);
			addActionItem(102L, q().getDrawable(R.drawable.ic_hud_disable, null), option, desc, actions);
		}

		/**
		 * Same field values as the plain entries elsewhere, with icon and description set.
		 */
		public static void addActionItem(long id, Drawable icon, String title, String desc, ArrayList<androidx.leanback.widget.k_2> actions) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = null;
			actions.add(action);
		}

		@Override
		public final View d0(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
			view.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
			return view;
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			// 101 enables updates; 102 and any other id, the header's 0 included, lead to
			// DISABLE_OS_UPDATES.
			boolean disableUpdate = action.a != 101L;
			LauncherActions.LauncherActionType actionType =
				disableUpdate ? LauncherActions.LauncherActionType.DISABLE_OS_UPDATES
				: LauncherActions.LauncherActionType.ENABLE_OS_UPDATES;
			new LauncherActions(this, actionType);
			refreshStatus();
		}

		public final void refreshStatus() {
			iconView.setImageDrawable(getDrawableRes(isOsUpdateBlocked() ? R.drawable.ic_hud_disable : R.drawable.ic_hud_enable));
			iconView.setColorFilter(context.getColor(isOsUpdateBlocked() ? R.color.red : R.color.green), PorterDuff.Mode.MULTIPLY);
			titleView.setText(getString(R.string.amazon_os_updates));
			descriptionView.setText(String.format("%s %s", getString(R.string.system_update_status), isOsUpdateBlocked() ? getString(R.string.blocked) : getString(R.string.unblocked)));
		}

		public final Drawable getDrawableRes(int id) { return q().getDrawable(id, null); }

		public final String getString(int id) {
			return P().getResources().getString(id);
		}

		/**
		 * Blocked means all three packages are installed and disabled. If any one is enabled the
		 * answer is false; if any is missing getApplicationInfo throws, and the caught exception
		 * also leaves false.
		 */
		public final boolean isOsUpdateBlocked() {
			PackageManager pkgmgr = O().getPackageManager();
			boolean blocked = false;
			try {
				ApplicationInfo info1 = pkgmgr.getApplicationInfo("com.amazon.tv.forcedotaupdater.v2", 0);
				ApplicationInfo info2 = pkgmgr.getApplicationInfo("com.amazon.device.software.ota", 0);
				ApplicationInfo info3 = pkgmgr.getApplicationInfo("com.amazon.device.software.ota.override", 0);
				if(!info1.enabled && !info2.enabled && !info3.enabled) blocked = true;
			} catch (PackageManager.NameNotFoundException ignored) { }
			return blocked;
		}
	}

	// Home and shortcut button hook settings. Toggles have ids 1 to 4; the trigger-key group has
	// id 100 with children numbered from 100, and the four shortcut groups have ids 10000, 12000,
	// 14000 and 16000 with children numbered up from the same base. j0 tells groups apart by the
	// id of the entry at a0.get(X()), not by the child's id, since the trigger group and its first
	// child share 100.
	public static final class LauncherHookFragment extends androidx.leanback.app.a_2 {
		public TextView titleView, descriptionView;
		public ImageView iconView;
		/**
		 * Snapshot of triggerMethods' key order taken in b0; j0 indexes it with child id − 100.
		 */
		public ArrayList<String> triggerKeys;
		public ArrayList<LauncherApp> appList;
		/**
		 * One child list per shortcut button, recreated empty in b0 and filled from appList in the
		 * same order, so child id − base indexes appList.
		 */
		public ArrayList<androidx.leanback.widget.k_2> shortcut1Items;
		public ArrayList<androidx.leanback.widget.k_2> shortcut2Items;
		public ArrayList<androidx.leanback.widget.k_2> shortcut3Items;
		public ArrayList<androidx.leanback.widget.k_2> shortcut4Items;
		public ArrayList<androidx.leanback.widget.k_2> triggerItems;

		public LauncherHookFragment(Context context) { }

		@Override
		public final void e(androidx.leanback.widget.k_2 action) {
			refreshStatus();
		}

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					LauncherHookFragment.this.k();
					View guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		@Override
		public final void b0(ArrayList actions) {
			triggerKeys = new ArrayList<>(BaseClass.LauncherPrefs.getInstance().triggerMethods.keySet());
			appList = BaseClass.LauncherController.getInstance().getLaunchers();
			shortcut1Items = new ArrayList<>();
			shortcut2Items = new ArrayList<>();
			shortcut3Items = new ArrayList<>();
			shortcut4Items = new ArrayList<>();
			triggerItems = new ArrayList<>();
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = 0L;
			action.c = "Home Button";
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 88;
			action.m = 0;
			action.n = null;
			actions.add(action);
			addIconItem(1L, q().getDrawable(BaseClass.LauncherPrefs.getInstance().logcatHomeHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable, null),
						"Home Button Hook", getOnOffText("Home Button Hook", BaseClass.LauncherPrefs.getInstance().logcatHomeHook), actions);
			addIconItem(2L, q().getDrawable(BaseClass.LauncherPrefs.getInstance().adbHomeHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable, null),
						"Use ADB for Home", getOnOffText("Hook State", BaseClass.LauncherPrefs.getInstance().adbHomeHook), actions);
			addIconItem(4L, q().getDrawable(BaseClass.LauncherPrefs.getInstance().overlayOnHome ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable, null),
						"Use Overlay while opening Launcher", getOnOffText("Overlay State", BaseClass.LauncherPrefs.getInstance().overlayOnHome), actions);
			// Children get ids 100, 101 and so on; the one whose name equals the current
			// triggerMethod is checked.
			int itemId = 100;
			for(String triggerName : triggerKeys) {
				addChoiceGroup(triggerItems, itemId, triggerName, null, triggerName.equals(BaseClass.LauncherPrefs.getInstance().triggerMethod));
				itemId++;
			}
			addActionItem(actions, 100L, "Trigger Key", "Selected Trigger : " + BaseClass.LauncherPrefs.getInstance().triggerMethod, null, triggerItems);
			action = new androidx.leanback.widget.k_2();
			action.a = 0L;
			action.c = "Shortcut Buttons";
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 88;
			action.m = 0;
			action.n = null;
			actions.add(action);
			addIconItem(3L, q().getDrawable(BaseClass.LauncherPrefs.getInstance().logcatShortcutHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable, null),
						"Shortcut Button Hook", getOnOffText("Hook State", BaseClass.LauncherPrefs.getInstance().logcatShortcutHook), actions);
			// Each shortcut group numbers its children from its own base, leaving 2000 ids per
			// group: with more than 2000 launchers, group 1's 2001st child gets 12000, the id of
			// group 2.
			itemId = 10000;
			for(LauncherApp app : appList) {
				addChoiceGroup(shortcut1Items, itemId, app.getLabel(), app.getIcon(), app.getComponentName().equals(BaseClass.LauncherPrefs.getInstance().shortcut1));
				itemId++;
			}
			addActionItem(actions, 10000L,
						  "Shortcut Button 1 (Top Right)",
						  getSelectedAppText(BaseClass.LauncherPrefs.getInstance().shortcut1),
						  getSelectedAppIcon(BaseClass.LauncherPrefs.getInstance().shortcut1),
						  shortcut1Items);
			itemId = 12000;
			for(LauncherApp app : appList) {
				addChoiceGroup(shortcut2Items, itemId, app.getLabel(), app.getIcon(), app.getComponentName().equals(BaseClass.LauncherPrefs.getInstance().shortcut2));
				itemId++;
			}
			addActionItem(actions, 12000L,
						  "Shortcut Button 2 (Top Left)",
						  getSelectedAppText(BaseClass.LauncherPrefs.getInstance().shortcut2),
						  getSelectedAppIcon(BaseClass.LauncherPrefs.getInstance().shortcut2),
						  shortcut2Items);
			itemId = 14000;
			for(LauncherApp app : appList) {
				addChoiceGroup(shortcut3Items, itemId, app.getLabel(), app.getIcon(), app.getComponentName().equals(BaseClass.LauncherPrefs.getInstance().shortcut3));
				itemId++;
			}
			addActionItem(actions, 14000L,
						  "Shortcut Button 3 (Bottom Left)",
						  getSelectedAppText(BaseClass.LauncherPrefs.getInstance().shortcut3),
						  getSelectedAppIcon(BaseClass.LauncherPrefs.getInstance().shortcut3),
						  shortcut3Items);
			itemId = 16000;
			for(LauncherApp app : appList) {
				addChoiceGroup(shortcut4Items, itemId, app.getLabel(), app.getIcon(), app.getComponentName().equals(BaseClass.LauncherPrefs.getInstance().shortcut4));
				itemId++;
			}
			addActionItem(actions, 16000L,
						  "Shortcut Button 4 (Bottom Right)",
						  getSelectedAppText(BaseClass.LauncherPrefs.getInstance().shortcut4),
						  getSelectedAppIcon(BaseClass.LauncherPrefs.getInstance().shortcut4),
						  shortcut4Items);
			l0(actions);
		}

		/**
		 * Group entry: like the plain entries but with the child list in n and an optional icon.
		 */
		public static void addActionItem(ArrayList<androidx.leanback.widget.k_2> actions, long id, String title, String desc, Drawable icon,
									  List<androidx.leanback.widget.k_2> subactions) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = subactions;
			actions.add(action);
		}

		public final void addIconItem(long id, Drawable icon, String title, String desc, ArrayList<androidx.leanback.widget.k_2> actions) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = null;
			actions.add(action);
		}

		/**
		 * Builds one child entry with m = 1 and f(checked), unlike the m = 1001 used by choice
		 * entries in the other screens.
		 */
		public static void addChoiceGroup(List<androidx.leanback.widget.k_2> actions, long id, String title, Drawable icon, boolean checked) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 1;
			action.n = null;
			action.f(checked);
			actions.add(action);
		}

		public final String getOnOffText(String status, boolean onOffState) {
			return status + " : " + getString(onOffState ? R.string.on : R.string.off);
		}

		/**
		 * A shortcut set to this app's own package reads as disabled; any other component is
		 * labelled through resolveLauncherFor. getSelectedAppIcon applies the same rule using
		 * P().getPackageName().
		 */
		public static String getSelectedAppText(ComponentName componentName) { return componentName.getPackageName().equals("com.dorsatec.iexpectation")
				? "State : Disabled"
				: "Selected App: " + BaseClass.LauncherResolver.getInstance().resolveLauncherFor(componentName).getLabel(); }

		public final Drawable getSelectedAppIcon(ComponentName app) {
			return app.getPackageName().equals(P().getPackageName()) ? q().getDrawable(R.drawable.ic_hud_launcher_disable, null) : BaseClass.LauncherResolver.getInstance().resolveLauncherFor(app).getIcon();
		}

		public final String getString(int id) {
			return BaseClass.LauncherResolver.getInstance().getString(id);
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			// Entries 1 and 2 change only when WRITE_SECURE_SETTINGS and READ_LOGS are both
			// granted; otherwise LauncherActions starts with SETUP_LM_HOOK and nothing is toggled.
			// Entry 4 needs overlay permission and requests it with GET_OVERLAY_PERM, and entry 3
			// toggles without any check. Each toggle updates the in-memory pref, its stored
			// boolean, and the entry's icon and text.
			LauncherActions.LauncherActionType actionType = LauncherActions.LauncherActionType.SETUP_LM_HOOK;
			boolean newState;
			BaseClass.LauncherPrefs prefs;
			if(action.a == 1L) {
				if((ContextCompat.checkSelfPermission(P(), "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(P(), "android.permission.READ_LOGS") != PackageManager.PERMISSION_GRANTED)) {
					new LauncherActions(O(), actionType);
				} else {
					newState = !BaseClass.LauncherPrefs.getInstance().logcatHomeHook;
					prefs = BaseClass.LauncherPrefs.getInstance();
					prefs.logcatHomeHook = newState;
					prefs.setBoolean("LM_LOGCAT_HOME_HOOK", newState);
					action.b = q().getDrawable(BaseClass.LauncherPrefs.getInstance().logcatHomeHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable, null);
					action.d = getOnOffText("Hook State", BaseClass.LauncherPrefs.getInstance().logcatHomeHook);
					// The id doubles as the position: after the header at 0, ids 1 and 2 sit at
					// positions 1 and 2.
					a0((int) action.a);
					refreshStatus();
				}
			} else if(action.a == 2L) {
				if((ContextCompat.checkSelfPermission(P(), "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(P(), "android.permission.READ_LOGS") != PackageManager.PERMISSION_GRANTED)) {
					new LauncherActions(O(), actionType);
				} else {
					newState = !BaseClass.LauncherPrefs.getInstance().adbHomeHook;
					prefs = BaseClass.LauncherPrefs.getInstance();
					prefs.adbHomeHook = newState;
					prefs.setBoolean("LM_USE_ADB_HOME_HOOK", newState);
					action.b = q().getDrawable(BaseClass.LauncherPrefs.getInstance().adbHomeHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable, null);
					action.d = getOnOffText("Hook State", BaseClass.LauncherPrefs.getInstance().adbHomeHook);
					a0((int) action.a);
				}
			} else if(action.a == 4L) {
				BaseClass.LauncherResolver.getInstance();
				if(!Settings.canDrawOverlays(BaseClass.instance.getApplicationContext())) {
					new LauncherActions(O(), LauncherActions.LauncherActionType.GET_OVERLAY_PERM);
				} else {
					newState = !BaseClass.LauncherPrefs.getInstance().overlayOnHome;
					prefs = BaseClass.LauncherPrefs.getInstance();
					prefs.overlayOnHome = newState;
					prefs.setBoolean("LM_USE_OVERLAY_ON_HOME", newState);
					action.b = q().getDrawable(BaseClass.LauncherPrefs.getInstance().overlayOnHome ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable, null);
					action.d = getOnOffText("Overlay State", BaseClass.LauncherPrefs.getInstance().overlayOnHome);
				}
			} else if(action.a == 3L) {
				newState = !BaseClass.LauncherPrefs.getInstance().logcatShortcutHook;
				prefs = BaseClass.LauncherPrefs.getInstance();
				prefs.logcatShortcutHook = newState;
				prefs.setBoolean("LM_USE_LOGCAT_SHORTCUT_HOOK", newState);
				action.b = q().getDrawable(BaseClass.LauncherPrefs.getInstance().logcatShortcutHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable, null);
				action.d = getOnOffText("Hook State", BaseClass.LauncherPrefs.getInstance().logcatShortcutHook);
			}
			a0(X());
		}

		@Override
		public final void j0(androidx.leanback.widget.k_2 action) {
			// Trigger: child 102 selects triggerKeys[2], and index 2 is stored under
			// LM_TRIGGER_METHOD. The static triggerMethod and triggerValue change only when that
			// key equals getTriggerName(2) ignoring case, so the key order and the index order
			// must agree.
			if(getSelectedId() == 100) {
				int id = (int) (action.a - 100L);
				androidx.leanback.widget.k_2 currentTrigger = a0.get(X());
				String value = triggerKeys.get(id);
				BaseClass.LauncherPrefs prefs = BaseClass.LauncherPrefs.getInstance();
				if(value.equalsIgnoreCase(prefs.getTriggerName(id))) {
					SharedPreferences.Editor editor = prefs.preferences.edit();
					editor.putInt("LM_TRIGGER_METHOD", id);
					editor.apply();
					BaseClass.LauncherPrefs.triggerMethod = BaseClass.LauncherPrefs.getTriggerName(id);
					BaseClass.LauncherPrefs.triggerValue = BaseClass.LauncherPrefs.triggerMethods.get(BaseClass.LauncherPrefs.triggerMethod);
				}
				currentTrigger.d = "Selected Trigger : " + BaseClass.LauncherPrefs.getInstance().triggerMethod;
			} else if(getSelectedId() == 10000) {
				LauncherApp app = appList.get((int) action.a - 10000);
				BaseClass.LauncherPrefs prefs = BaseClass.LauncherPrefs.getInstance();
				prefs.shortcut1 = app.getComponentName();
				BaseClass.LauncherResolver.getInstance();
				prefs.setString("LM_LOGCAT_SHORTCUT1_APP", prefs.shortcut1.flattenToString());
				a0.get(X()).b = getSelectedAppIcon(app.getComponentName());
				a0.get(X()).d = getSelectedAppText(app.getComponentName());
			} else if(getSelectedId() == 12000) {
				LauncherApp app = appList.get((int) action.a - 12000);
				BaseClass.LauncherPrefs prefs = BaseClass.LauncherPrefs.getInstance();
				prefs.shortcut2 = app.getComponentName();
				BaseClass.LauncherResolver.getInstance();
				prefs.setString("LM_LOGCAT_SHORTCUT2_APP", prefs.shortcut2.flattenToString());
				a0.get(X()).b = getSelectedAppIcon(app.getComponentName());
				a0.get(X()).d = getSelectedAppText(app.getComponentName());
			} else if(getSelectedId() == 14000) {
				LauncherApp app = appList.get((int) action.a - 14000);
				BaseClass.LauncherPrefs prefs = BaseClass.LauncherPrefs.getInstance();
				prefs.shortcut3 = app.getComponentName();
				BaseClass.LauncherResolver.getInstance();
				prefs.setString("LM_LOGCAT_SHORTCUT3_APP", prefs.shortcut3.flattenToString());
				a0.get(X()).b = getSelectedAppIcon(app.getComponentName());
				a0.get(X()).d = getSelectedAppText(app.getComponentName());
			} else if(getSelectedId() == 16000) {
				LauncherApp app = appList.get((int) action.a - 16000);
				BaseClass.LauncherPrefs prefs = BaseClass.LauncherPrefs.getInstance();
				prefs.shortcut4 = app.getComponentName();
				BaseClass.LauncherResolver.getInstance();
				prefs.setString("LM_LOGCAT_SHORTCUT4_APP", prefs.shortcut4.flattenToString());
				a0.get(X()).b = getSelectedAppIcon(app.getComponentName());
				a0.get(X()).d = getSelectedAppText(app.getComponentName());
			}
			a0(X());
		}

		/**
		 * Returns 0 when the lookup throws; 0 matches no group, so j0 then only calls a0(X()).
		 */
		public final int getSelectedId() {
			try {
				return (int) a0.get(X()).a;
			} catch (Exception e) {
				return 0;
			}
		}

		/**
		 * The status line follows logcatHomeHook, not isLauncherDisabled() as in
		 * CustomLauncherFragment.
		 */
		public final void refreshStatus() {
			iconView.setImageDrawable(BaseClass.LauncherController.getInstance().getIcon());
			titleView.setText(getString(R.string.lm_handler_status) + (BaseClass.LauncherPrefs.getInstance().logcatHomeHook ? " : " + getString(R.string.active) : " : " + getString(R.string.inactive)));
			descriptionView.setText(BaseClass.LauncherController.getInstance().getLabel());
		}
	}

	// Display and sound settings: resolution (group 100) and audio format (group 200) are choice
	// groups built from resolutionOptions and audioFormatOptions. Ids 0 and 1 toggle HDMI-CEC and
	// navigation sounds, 2 opens OverscanActivity, and 3 and 4 appear only when their activities
	// resolve. Selections write Settings.Secure, Global or System directly.
	public static final class DisplayFragment extends androidx.leanback.app.a_2 {
		/**
		 * Tested with resolveActivityInfo in b0; launchIntent adds task flags to this shared
		 * instance.
		 */
		public static Intent avSyncIntent =
			new Intent(Intent.ACTION_MAIN)
			.setComponent(new ComponentName(
				"com.amazon.avsyncslider",
				"com.amazon.avsyncslider.MainActivity"));
		public static Intent homeTheaterIntent =
			new Intent(Intent.ACTION_MAIN)
			.setComponent(new ComponentName(
				"com.amazon.whasettings",
				"com.amazon.whasettings.hometheater.HomeTheaterActivity"));

		public Context context;
		public ArrayList<ChoiceItem> resolutionItems, audioFormatItems;

		public DisplayFragment(MainMenuFragment mainMenuFragment) { context = mainMenuFragment.m(); }

		@Override
		public final void D() {
			// Refreshes entry 2's overscan text from LauncherController, for example "<label> 5%",
			// so a value changed in OverscanActivity shows when this runs again.
			for(androidx.leanback.widget.k_2 act : a0) {
				if(act.a == 2L) {
					act.d = getString(R.string.action_overscan_value) + " " + BaseClass.LauncherController.getInstance().getOverscan() + "%";
					a0(a0.indexOf(act));
				}
			}
			super.D();
		}

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					context = DisplayFragment.this.k();
					View guidanceView = super.a(inflater, container, guidance);
					TextView titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					TextView descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					ImageView iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					titleView.setText(R.string.action_display_and_sounds);
					descriptionView.setText(R.string.action_display_and_sounds_desc);
					iconView.setImageDrawable(DisplayFragment.this.q().getDrawable(R.drawable.ic_hud_display_and_sound, null));
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		/**
		 * ChoiceItem lists follow the maps' insertion order, so resolution child 100 + i is
		 * resolutionItems[i]. The checked child is the one whose value equals the current setting,
		 * and a current value that is not a map key formats as "null" in the group text.
		 */
		@Override
		public final void b0(ArrayList actions) {
			context = O().getApplicationContext();
			audioFormatItems = new ArrayList<>();
			for(Map.Entry<Integer, String> entry : audioFormatOptions.entrySet()) {
				audioFormatItems.add(new ChoiceItem(entry.getValue(), entry.getKey()));
			}
			resolutionItems = new ArrayList<>();
			for(Map.Entry<Integer, String> entry : resolutionOptions.entrySet()) {
				resolutionItems.add(new ChoiceItem(entry.getValue(), entry.getKey()));
			}
			int i = 100;
			ArrayList<androidx.leanback.widget.k_2> choiceItems = new ArrayList<>();
			for(ChoiceItem item : this.resolutionItems) {
				addChoiceItems(choiceItems, i, item.label, item.value == getCurrentResolution());
				i++;
			}
			addChoiceGroup(actions, 100L, getString(R.string.opt_display_option_text),
						   String.format("%s : %s",
										 getString(R.string.opt_current_resolution),
										 resolutionOptions.get(getCurrentResolution())),
						   choiceItems);
			i = 200;
			choiceItems = new ArrayList<>();
			for(ChoiceItem item : this.audioFormatItems) {
				addChoiceItems(choiceItems, i, item.label, item.value == getCurrentAudioFormat());
				i++;
			}
			addChoiceGroup(actions, 200L, getString(R.string.opt_surround_sound_text),
						   String.format("%s : %s",
										 getString(R.string.opt_current_audio_format),
										 audioFormatOptions.get(getCurrentAudioFormat())),
						   choiceItems);
			addActionItem(actions, 0L, getString(R.string.action_hdmi_cec_device_control),
							   getStateText(getString(R.string.action_hdmi_cec_device_control_desc), isHdmiCecEnabled()));
			addActionItem(actions, 1L, getString(R.string.action_navigation_sounds),
							   getStateText(getString(R.string.action_navigation_sounds), isNavSoundsEnabled()));
			addActionItem(actions, 2L, getString(R.string.action_calibrate_display),
							   getString(R.string.action_overscan_value) + " " + BaseClass.LauncherController.getInstance().getOverscan() + "%");
			// Entries 3 and 4 are skipped when no activity answers their Intent.
			if(avSyncIntent.resolveActivityInfo(O().getPackageManager(), 0) != null) {
				addActionItem(actions, 3L, getString(R.string.action_av_sync_tuning), getString(R.string.action_av_sync_tuning_desc));
			}
			if(homeTheaterIntent.resolveActivityInfo(O().getPackageManager(), 0) != null) {
				addActionItem(actions, 4L, getString(R.string.action_home_theatre), getString(R.string.action_home_theatre_desc));
			}
			l0(actions);
		}

		@Override
		public final View d0(LayoutInflater layoutInflater, ViewGroup viewGroup) {
			View view = layoutInflater.inflate(R.layout.lb_guidedstep_background, viewGroup, false);
			view.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
			return view;
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			// 0 flips hdmi_control_enabled in Settings.Global and 1 flips sound_effects_enabled in
			// Settings.System. Each writes the opposite of the current reading, so a missing
			// value, read as off, becomes 1.
			if(action.a == 0L) {
				int wantedState = !isHdmiCecEnabled() ? 1 : 0;
				Settings.Global.putInt(context.getContentResolver(), "hdmi_control_enabled", wantedState);
				action.d =
					getStateText(getString(
							R.string.action_hdmi_cec_device_control_desc),
							isHdmiCecEnabled());
			} else if(action.a == 1L) {
				int wantedState = !isNavSoundsEnabled() ? 1 : 0;
				Settings.System.putInt(context.getContentResolver(), "sound_effects_enabled", wantedState);
				action.d = getStateText(getString(R.string.action_navigation_sounds), isNavSoundsEnabled());
			} else if(action.a == 2L) {
				U(new Intent(k(), OverscanActivity.class));
			} else if(action.a == 3L) {
				launchIntent(avSyncIntent);
			} else if(action.a == 4L) {
				launchIntent(homeTheaterIntent);
			}
			a0(X());
		}

		@Override
		public final void j0(androidx.leanback.widget.k_2 action) {
			int selectedId = 0;
			try {
				selectedId = (int) this.a0.get(X()).a;
			} catch (Exception ignored) { }
			// Child 102 of group 100 is resolutionItems[2], whose value 96 is written to
			// amazon_settings_hdmi_resid; child 201 of group 200 is audioFormatItems[1], whose
			// value 0 goes to amazon_settings_audio_format_compressed_pref. The group text is
			// redrawn from the map using the written value.
			if(selectedId == 100) {
				int value = resolutionItems.get((int) action.a - 100).value;
				Settings.Secure.putInt(context.getContentResolver(), "amazon_settings_hdmi_resid", value);
				a0.get(X()).d = String.format("%s : %s", getString(R.string.opt_current_resolution), resolutionOptions.get(value));
				Toast.makeText(P(), getString(R.string.display_res_change_toast), Toast.LENGTH_SHORT).show();
			} else {
				selectedId = 0;
				try {
					selectedId = (int) this.a0.get(X()).a;
				} catch (Exception ignored) { }
				if(selectedId == 200) {
					int value = audioFormatItems.get((int) action.a - 200).value;
					Settings.Secure.putInt(context.getContentResolver(), "amazon_settings_audio_format_compressed_pref", value);
					a0.get(X()).d = String.format("%s : %s", getString(R.string.opt_current_audio_format), audioFormatOptions.get(value));
					Toast.makeText(P(), getString(R.string.changes_applied_successfully), Toast.LENGTH_SHORT).show();
				}
			}
			a0(X());
		}

		// -1 when the setting is missing
		private static int getCurrentResolution() {
			BaseClass.LauncherController.getInstance();
			int resolution = -1;
			try {
				BaseClass.LauncherResolver.getInstance();
				// Static, so it reads through BaseClass.instance instead of the fragment's
				// context.
				resolution = Settings.Secure.getInt(BaseClass.instance.getContentResolver(), "amazon_settings_hdmi_resid");
			} catch (Settings.SettingNotFoundException ignored) { }
			return resolution;
		}

		// 3 when the setting is missing
		private static int getCurrentAudioFormat() {
			BaseClass.LauncherController.getInstance();
			int audioFormat = 3;
			try {
				BaseClass.LauncherResolver.getInstance();
				audioFormat = Settings.Secure.getInt(BaseClass.instance.getContentResolver(), "amazon_settings_audio_format_compressed_pref");
			} catch (Settings.SettingNotFoundException ignored) { }
			return audioFormat;
		}

		/**
		 * Adds NEW_TASK, SINGLE_TOP and CLEAR_TASK to the Intent passed in; on the static Intents
		 * that change persists. A failure to start is printed and shown as a toast.
		 */
		public final void launchIntent(Intent intent) {
			try { U(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			} catch(Exception ex) { ex.printStackTrace();
				Toast.makeText(context, P().getResources().getText(R.string.err_opening_activity), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Any exception, including SettingNotFoundException for a missing value, reads as off.
		 */
		public final boolean isHdmiCecEnabled() {
			try { return Settings.Global.getInt(context.getContentResolver(), "hdmi_control_enabled") == 1;
			} catch (Exception ex) { return false; }
		}

		public final boolean isNavSoundsEnabled() {
			try { return Settings.System.getInt(context.getContentResolver(), "sound_effects_enabled") == 1;
			} catch (Exception ex) { return false; }
		}

		public final String getString(int id) {
			return P().getResources().getString(id);
		}

		public final String getStateText(String heading, boolean state) {
			return heading + " : " + getString(state ? R.string.on : R.string.off);
		}

		/**
		 * Child entry with m = 1001 and f(checked), the same choice form as the locale and
		 * keyboard lists.
		 */
		public static void addChoiceItems(ArrayList<androidx.leanback.widget.k_2> actions, long id, String title, boolean checked) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 1001;
			action.n = null;
			action.f(checked);
			actions.add(action);
		}

		/**
		 * Group entry: the children go into n, and the description carries the current value.
		 */
		public static void addChoiceGroup(ArrayList<androidx.leanback.widget.k_2> actions, long id, String title, String desc, ArrayList<androidx.leanback.widget.k_2> subactions) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = subactions;
			actions.add(action);
		}

		public final void addActionItem(ArrayList<androidx.leanback.widget.k_2> actions, long id, String title, String desc) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = null;
			actions.add(action);
		}
	}

	// Root screen: a launcher-options entry (id 51) with nested entries 101 to 104; system
	// shortcuts with ids 0 to 9, shown only on devices with the feature named in b0 and, per
	// Intent, only when resolvable; a developer entry; and a version line. e updates the header,
	// f0 launches Intents or pushes DisplayFragment and SettingsFragment, and j0 handles the
	// nested entries.
	public static class MainMenuFragment extends androidx.leanback.app.a_2 implements LauncherActions.ActionCallbacks {

		public static final int DEFAULT_ACTION = 0;
		public View guidanceView;
		public TextView titleView, descriptionView;
		public ImageView iconView;
		public Context context;
		public androidx.leanback.widget.k_2 selectedAction;

		/**
		 * Leaves context null until b0 sets it; launchOrPrompt skips its permission check while it
		 * is null.
		 */
		public MainMenuFragment() { }

		public MainMenuFragment(Context context) { this.context = context; }

		@Override
		public final void C() { W(); D = true; }

		@Override
		public final void D() { super.D(); refreshHeader(); }

		@Override
		public final void y() { D = true; O().finish(); }

		@Override
		public final void onActionCompleted() { refreshHeader(); }

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() {
					return R.layout.guidance_layout;
				}
			};
		}

		@Override
		public final View d0(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
			view.setBackground(getDrawableRes(R.drawable.bg_ftv));
			return view;
		}

		@Override
		public final void b0(ArrayList actions) {
			context = O().getApplicationContext();
			// With a PIN set, a non-cancelable PIN dialog is shown while the menu is still built
			// behind it; PinTextWatcher and PinFragmentKeyListener receive the dialog and the
			// PinView.
			if(BaseClass.LauncherController.getInstance().hasViewPin()) {
				View dialogView = LayoutInflater.from(this.P())
								  .inflate(R.layout.prompt_password, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this.P(), R.style.Theme_AppCompat_Dialog);
				builder.setView(dialogView);
				PinView pinView = dialogView.findViewById(R.id.PinViewPrompt);
				builder.setCancelable(false);
				pinView.setAnimationEnable(true);
				pinView.setPasswordHidden(true);
				AlertDialog dialog = builder.create();
				pinView.addTextChangedListener(new PinTextWatcher(this, pinView, dialog));
				dialog.setOnKeyListener(new PinFragmentKeyListener(this, pinView));
				dialog.show();
			}
			String title = t(R.string.action_launcher_options);
			addHeaderItem(actions, title);
			ArrayList<androidx.leanback.widget.k_2> subactions = new ArrayList<>();
			// The nested list mixes header entries (id 0, e = 88) with the actions 102, 101, 104
			// and 103, in that order.
			title = "Old Method";
			addHeaderItem(subactions, title);
			title = getString(R.string.action_enable_custom_launcher);
			String desc = getString(R.string.action_enable_custom_launcher_desc);
			addActionItem(102L, getDrawableRes(R.drawable.ic_hud_launcher_enable), title, desc, subactions);
			title = getString(R.string.action_disable_custom_launcher);
			desc = getString(R.string.action_disable_custom_launcher_desc);
			addActionItem(101L, getDrawableRes(R.drawable.ic_hud_launcher_disable), title, desc, subactions);
			title = "New Method";
			addHeaderItem(subactions, title);
			desc = getStatusText();
			// 104's icon and text follow logcatHomeHook; f0 refreshes both each time entry 51 is
			// chosen.
			addActionItem(104L, getDrawableRes(!BaseClass.LauncherPrefs.getInstance().logcatHomeHook ? R.drawable.ic_hud_launcher_disable : R.drawable.ic_hud_launcher_enable),
						  "Home Button Hook",
						  desc, subactions);
			title = "LM Custom Launcher";
			addHeaderItem(subactions, title);
			title = getString(R.string.action_custom_launcher_options);
			desc = getString(R.string.action_custom_launcher_options_desc);
			addActionItem(103L, getDrawableRes(R.drawable.ic_hud_launcher_custom), title, desc, subactions);
			title = getString(R.string.action_launcher_options);
			desc = getString(R.string.action_launcher_options_desc);
			Drawable launcherIcon = q().getDrawable(R.drawable.ic_hud_launcher, null);
			androidx.leanback.widget.k_2 action1 = new androidx.leanback.widget.k_2();
			action1.a = 51L;
			action1.c = title;
			action1.f = null;
			action1.d = desc;
			action1.g = null;
			action1.b = launcherIcon;
			action1.h = 0;
			action1.i = 524289;
			action1.j = 524289;
			action1.k = 1;
			action1.l = 1;
			action1.e = 112;
			action1.m = DEFAULT_ACTION;
			action1.n = subactions;
			actions.add(action1);
			// The whole system-shortcuts block depends on this feature flag. Within it entries 8
			// and 9 are always added; the rest appear only if their Intent resolves.
			if(O().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
				addHeaderItem(actions, getString(R.string.action_system_shortcuts));
				if(canResolve(networkIntent)) {
					title = getString(R.string.action_network);
					desc = context.getString(R.string.action_network_desc);
					addActionItem(0L, getDrawableRes(R.drawable.ic_hud_net), title, desc, actions);
				}
				if(canResolve(appStoreIntent)) {
					title = getString(R.string.action_amazon_appstore);
					desc = getString(R.string.action_amazon_appstore_desc);
					addActionItem(7L, getDrawableRes(R.drawable.ic_hud_app_store), title, desc, actions);
				}
				title = getString(R.string.action_display_and_sounds);
				desc = getString(R.string.action_display_and_sounds_desc);
				addActionItem(8L, getDrawableRes(R.drawable.ic_hud_display_and_sound), title, desc, actions);
				// Shown if either settings Intent resolves; f0 then picks one by SDK level.
				if(canResolve(allAppsIntent) || canResolve(manageAppsIntent)) {
					title = getString(R.string.action_applications);
					desc = getString(R.string.action_applications_desc);
					addActionItem(4L, getDrawableRes(R.drawable.ic_hud_apps), title, desc, actions);
				}
				if(canResolve(mirroringIntent)) {
					title = getString(R.string.action_mirroring);
					desc = getString(R.string.action_mirroring_desc);
					addActionItem(2L, getDrawableRes(R.drawable.ic_hud_mirror), title, desc, actions);
				}
				if(canResolve(remotesIntent)) {
					title = getString(R.string.action_remotes);
					desc = getString(R.string.actions_remote_desc);
					addActionItem(1L, getDrawableRes(R.drawable.ic_hud_remote), title, desc, actions);
				}
				if(canResolve(equipmentControlIntent)) {
					title = getString(R.string.action_equipment_control);
					desc = getString(R.string.action_equipment_control_desc);
					addActionItem(6L, getDrawableRes(R.drawable.ic_hud_device_ctrl), title, desc, actions);
				}
				if(canResolve(myFireTvIntent)) {
					title = getString(R.string.action_my_firetv);
					desc = getString(R.string.action_my_firetv_desc);
					addActionItem(3L, getDrawableRes(R.drawable.ic_hud_my_firetv), title, desc, actions);
				}
				title = getString(R.string.action_more_settings_text);
				desc = getString(R.string.action_more_settings_disc);
				addActionItem(9L, getDrawableRes(R.drawable.ic_hud_more_opt), title, desc, actions);
			}
			if(canResolve(developerIntent)) {
				addHeaderItem(actions, getString(R.string.action_developer_shortcuts));
				title = getString(R.string.action_developer_options);
				desc = getString(R.string.action_developer_options_desc);
				addActionItem(5L, getDrawableRes(R.drawable.ic_hud_dev_opt), title, desc, actions);
			}
			addHeaderItem(actions, String.format("Version : %s", "1.1.9"));
		}

		/**
		 * Ids up to 50, headers included, copy their own title, text and icon into the header; 51
		 * shows the current launcher through refreshHeader; the nested ids above 100 leave the
		 * header as it is. The entry is kept so refreshHeader knows whether 51 is selected.
		 */
		@Override
		public final void e(androidx.leanback.widget.k_2 action) {
			selectedAction = action;
			if(action.a <= 50L) {
				titleView.setText(action.c);
				descriptionView.setText(action.d);
				iconView.setImageDrawable(action.b);
			}
			if(action.a == 51L) {
				refreshHeader();
			}
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			// Entry 51 refreshes its nested 104 and 103 in place and returns, at once if the
			// nested list is missing or empty. 103 shows the current launcher's icon and label
			// when logcatHomeHook is on or isLauncherDisabled() is true, and its default icon and
			// text otherwise. Ids 8 and 9 open screens through launchOrPrompt, and unknown ids do
			// nothing.
			Intent intent;
			if(action.a == 0L) intent = networkIntent;
			else if(action.a == 51L) {
				if(action.n == null || action.n.isEmpty()) return;
				for(androidx.leanback.widget.k_2 item : action.n) {
					if(item.a == 104L) {
						item.b = getDrawableRes(BaseClass.LauncherPrefs.getInstance().logcatHomeHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable);
						item.d = getStatusText();
					} else if(item.a == 103L) {
						if(BaseClass.LauncherPrefs.getInstance().logcatHomeHook || BaseClass.LauncherController.getInstance().isLauncherDisabled()) {
							item.b = BaseClass.LauncherController.getInstance().getIcon();
							item.d = BaseClass.LauncherController.getInstance().getLabel();
						} else {
							item.b = getDrawableRes(R.drawable.ic_hud_launcher_custom);
							item.d = getString(R.string.action_custom_launcher_options_desc);
						}
					}
				}
				return;
			}
			else if(action.a == 7L) intent = appStoreIntent;
			else if(action.a == 2L) intent = mirroringIntent;
			else if(action.a == 3L) intent = myFireTvIntent;
			else if(action.a == 4L) intent = Build.VERSION.SDK_INT > 25 ? manageAppsIntent : allAppsIntent;
			else if(action.a == 5L) intent = developerIntent;
			else if(action.a == 8L) { launchOrPrompt(new DisplayFragment(this)); return; }
			else if(action.a == 9L) { launchOrPrompt(new SettingsFragment(this)); return; }
			else if(action.a == 6L) intent = equipmentControlIntent;
			else if(action.a == 1L) intent = remotesIntent;
			else return;
			startIntentSafely(intent);
		}

		@Override
		public final void j0(androidx.leanback.widget.k_2 action) {
			// 101 starts ENABLE_LAUNCHER and 102 DISABLE_LAUNCHER through LauncherActions; 104 and
			// 103 push LauncherHookFragment and CustomLauncherFragment. Afterwards the header and
			// the entry at X() are refreshed.
			if(action.a == 101L) {
				performAction(LauncherActions.LauncherActionType.ENABLE_LAUNCHER);
			} else if(action.a == 102L) {
				performAction(LauncherActions.LauncherActionType.DISABLE_LAUNCHER);
			} else if(action.a == 104L) {
				androidx.leanback.app.a_2.V(o(), new LauncherHookFragment(P()));
			} else if(action.a == 103L) {
				androidx.leanback.app.a_2.V(o(), new CustomLauncherFragment(P()));
			}
			W();
			refreshHeader();
			a0(X());
		}

		/**
		 * Follows logcatHomeHook alone, giving "Status : Enabled" or "Status : Disabled".
		 */
		public static String getStatusText() {
			return "Status : " + (BaseClass.LauncherPrefs.getInstance().logcatHomeHook ? "Enabled" : "Disabled");
		}

		/**
		 * Same field values as the plain entries in the other screens; m takes DEFAULT_ACTION,
		 * which is 0.
		 */
		public final void addActionItem(long id, Drawable iconDrawable, String title, String desc,
									  ArrayList<androidx.leanback.widget.k_2> actions) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = iconDrawable;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = DEFAULT_ACTION;
			action.n = null;
			actions.add(action);
		}

		/**
		 * Header entry: id 0, e = 88, no description or icon. Because 0 ≤ 50, e copies its title
		 * into the header when it is selected.
		 */
		public final void addHeaderItem(List<androidx.leanback.widget.k_2> actions, String title) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = 0L;
			action.c = title;
			action.f = null;
			action.d = null;
			action.g = null;
			action.b = null;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 88;
			action.m = 0;
			action.n = null;
			actions.add(action);
		}

		/**
		 * Opens the given screen only when WRITE_SECURE_SETTINGS is granted; otherwise it starts
		 * GET_SECURE_PERM and the screen object is dropped, so the entry has to be chosen again
		 * after the grant.
		 */
		public final void launchOrPrompt(androidx.leanback.app.a_2 fragment) {
			if(context != null && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
				performAction(LauncherActions.LauncherActionType.GET_SECURE_PERM);
			} else {
				androidx.leanback.app.a_2.V(o(), fragment);
			}
		}

		/**
		 * Any exception from starting, such as ActivityNotFoundException, is printed and shown as
		 * a toast that uses the context field.
		 */
		public final void startIntentSafely(Intent intent) {
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				U(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, q().getString(R.string.err_opening_activity), Toast.LENGTH_SHORT).show();
			}
		}

		public final void performAction(LauncherActions.LauncherActionType type) {
			new LauncherActions(this, type);
		}

		public final boolean canResolve(Intent intent) {
			return intent.resolveActivityInfo(O().getPackageManager(), 0) != null;
		}

		public final Drawable getDrawableRes(int id) { return q().getDrawable(id, null); }
		public final String getString(int id) { return P().getResources().getString(id); }

		/**
		 * Does nothing unless entry 51 was the last one passed to e; it is also called from D,
		 * onActionCompleted and j0, so a launcher change shows without reselecting the entry.
		 */
		public final void refreshHeader() {
			if(selectedAction != null && selectedAction.a == 51L) {
				iconView.setImageDrawable(BaseClass.LauncherController.getInstance().getIcon());
				titleView.setText(R.string.lm_current_launcher);
				descriptionView.setText(BaseClass.LauncherController.getInstance().getLabel());
			}
		}
	}

	// More-settings list linking to language (3), keyboard (1), screensaver (2), OS updates (4),
	// PIN (6) and the ADB script activity (5), in that display order. Each description is read
	// live from Settings, the input method list or package state whenever buildItems runs: in D,
	// in b0 and after every f0.
	public static final class SettingsFragment extends androidx.leanback.app.a_2 {
		public View guidanceView;
		public TextView titleView, descriptionView;
		public ImageView iconView;
		public Context context;

		public SettingsFragment(MainMenuFragment mainMenuFragment) { context = mainMenuFragment.m(); }

		public static void addActionItem(long id, Drawable icon, String title, String desc, ArrayList<androidx.leanback.widget.k_2> actions) {
			androidx.leanback.widget.k_2 action = new androidx.leanback.widget.k_2();
			action.a = id;
			action.c = title;
			action.f = null;
			action.d = desc;
			action.g = null;
			action.b = icon;
			action.h = 0;
			action.i = 524289;
			action.j = 524289;
			action.k = 1;
			action.l = 1;
			action.e = 112;
			action.m = 0;
			action.n = null;
			actions.add(action);
		}

		@Override
		public final void D() { buildItems(); super.D(); }

		@Override
		public final androidx.leanback.widget.j_2 e0() {
			return new androidx.leanback.widget.j_2() {
				@Override
				public final View a(LayoutInflater inflater, ViewGroup container, androidx.leanback.widget.j_2.a_2 guidance) {
					context = SettingsFragment.this.k();
					guidanceView = super.a(inflater, container, guidance);
					titleView = guidanceView.findViewById(R.id.guidance_opt_info);
					descriptionView = guidanceView.findViewById(R.id.guidance_opt_des);
					iconView = guidanceView.findViewById(R.id.guidance_opt_icon);
					return guidanceView;
				}

				@Override
				public final int b() { return R.layout.guidance_layout; }
			};
		}

		@Override
		public final View d0(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
			view.setBackground(getDrawableRes(R.drawable.bg_ftv));
			return view;
		}

		@Override
		public final void b0(ArrayList actions) {
			context = O().getApplicationContext();
			buildItems();
		}

		@Override
		public final void e(androidx.leanback.widget.k_2 action) {
			// Ids up to 50, which covers every entry here, put the fixed more-settings title, text
			// and icon in the header.
			if(action.a <= 50L) {
				titleView.setText(R.string.action_more_settings_text);
				descriptionView.setText(R.string.action_more_settings_disc);
				iconView.setImageDrawable(getDrawableRes(R.drawable.ic_hud_more_opt));
			}
		}

		@Override
		public final void f0(androidx.leanback.widget.k_2 action) {
			long id = action.a;
			if(id == 1L) {
				androidx.leanback.app.a_2.V(o(), new KeyboardFragment(P()));
			} else if(id == 2L) {
				androidx.leanback.app.a_2.V(o(), new ScreensaverFragment(P()));
			} else if(id == 3L) {
				LanguageFragment languageFragment = new LanguageFragment(P());
				// The language screen needs CHANGE_CONFIGURATION; without it GET_CONFIG_PERM is
				// started instead and the new fragment is dropped. A null context skips the check.
				if(context != null && ContextCompat.checkSelfPermission(context, "android.permission.CHANGE_CONFIGURATION") != PackageManager.PERMISSION_GRANTED) {
					new LauncherActions(O(), LauncherActions.LauncherActionType.GET_CONFIG_PERM);
				} else {
					androidx.leanback.app.a_2.V(o(), languageFragment);
				}
			} else if(id == 4L) {
				androidx.leanback.app.a_2.V(o(), new SystemUpdateFragment(P()));
			} else if(id == 5L) {
				// The script list is an activity, so it is started by Intent through U instead of
				// being pushed like the other screens.
				U(new Intent(O(), AdbShellScriptsFragment.class));
			} else if(id == 6L) {
				androidx.leanback.app.a_2.V(o(), new PasswordFragment(P()));
			}
			buildItems();
		}

		public final void buildItems() {
			ArrayList<androidx.leanback.widget.k_2> options = new ArrayList<>();
			addActionItem(3L, getDrawableRes(R.drawable.ic_hud_lang), getString(R.string.opt_system_language),
						  String.format("%s : %s", getString(R.string.opt_active_system_lang), Locale.getDefault().getDisplayName()), options);
			// The active keyboard is matched only against enabled methods; if it is not among them
			// keyboardLabel stays null and the text reads "<label> : null".
			InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			String activeId = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
			String keyboardLabel = null;
			for(InputMethodInfo info : new ArrayList<>(inputMethodManager.getEnabledInputMethodList())) {
				if(activeId.equals(info.getId())) {
					keyboardLabel = info.loadLabel(context.getPackageManager()).toString();
					break;
				}
			}
			addActionItem(1L, getDrawableRes(R.drawable.ic_hud_keyboard), getString(R.string.opt_keyboard),
						  String.format("%s : %s", getString(R.string.opt_active_system_keyboard), keyboardLabel), options);
			addActionItem(2L, getDrawableRes(R.drawable.ic_hud_scr_saver), getString(R.string.opt_daydream),
						  getString(R.string.opt_daydream_desc), options);
			// Same blocked test as SystemUpdateFragment.isOsUpdateBlocked: all three packages
			// installed and disabled.
			boolean updatesBlocked = false;
			PackageManager pkgmgr = O().getPackageManager();
			try {
				ApplicationInfo info1 = pkgmgr.getApplicationInfo("com.amazon.tv.forcedotaupdater.v2", 0);
				ApplicationInfo info2 = pkgmgr.getApplicationInfo("com.amazon.device.software.ota", 0);
				ApplicationInfo info3 = pkgmgr.getApplicationInfo("com.amazon.device.software.ota.override", 0);
				if(!info1.enabled && !info2.enabled && !info3.enabled) updatesBlocked = true;
			} catch (PackageManager.NameNotFoundException ignored) { }
			addActionItem(4L, getDrawableRes(R.drawable.ic_hud_system_update), getString(R.string.amazon_os_updates),
						  String.format("%s %s", getString(R.string.system_update_status), getString(updatesBlocked ? R.string.blocked : R.string.unblocked)), options);
			addActionItem(6L, getDrawableRes(R.drawable.ic_baseline_lock_24), t(R.string.password_protect_lm),
						  "Setup / Modify Password for Launcher Manager", options);
			addActionItem(5L, getDrawableRes(R.drawable.ic_baseline_adb_24), getString(R.string.adb_commands),
						  getString(R.string.adb_commands_desc), options);
			l0(options);
		}

		public final Drawable getDrawableRes(int id) { return q().getDrawable(id, null); }

		public final String getString(int id) {
			return P().getResources().getString(id);
		}
	}

	// Short-lived activity that acts on its launch Intent and then finishes. A "locale" extra
	// applies that Locale by reflection and relaunches MainActivity; an "exec_shell" extra runs
	// the script through LauncherActions if it matches stored scripts; no extra opens the script
	// list. finish() runs in every case.
	public static class Retainer extends AppCompatActivity implements Serializable {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(getIntent().hasExtra("locale")) {
				Locale locale = (Locale) getIntent().getSerializableExtra("locale");
				if(locale != null) {
					try {
						// The class is found by a name decoded at run time, and its getDefault,
						// getConfiguration and updateConfiguration are called reflectively; any
						// failure along the way is caught and printed.
						Class<?> managerClass = Class.forName(BaseClass.LauncherController.getInstance()
															 .decodeString("YW5kcm9pZC5hcHAuQWN0aXZpdHlNYW5hZ2VyTmF0aXZl"));
						Object manager = managerClass.getMethod("getDefault").invoke(managerClass);
						Objects.requireNonNull(manager);
						Configuration configuration = (Configuration) manager.getClass()
											   .getMethod("getConfiguration").invoke(manager);
						if(configuration != null) {
							configuration.setLocale(locale);
							// Sets userSetLocale to true if Configuration declares such a field;
							// if it does not, the loop changes nothing.
							for(Field field : configuration.getClass().getDeclaredFields()) {
								if(field.getName().equals("userSetLocale")) {
									field.setBoolean(configuration, true);
								}
							}
							manager.getClass()
							.getMethod("updateConfiguration", Configuration.class)
							.invoke(manager, configuration);
						}
						BaseClass.LauncherController.getInstance();
						// The tag is written again here, after the reflective update, under the
						// same "language" key LanguageFragment uses.
						BaseClass.LauncherPrefs.getInstance().setString("language", locale.toLanguageTag());
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						// MainActivity is relaunched whether or not applying succeeded, as long as
						// the extra held a non-null Locale.
						startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																									  | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
					}
				}
			} else if(getIntent().hasExtra("exec_shell")) {
				String script = getIntent().getStringExtra("exec_shell");
				// Only text that isStoredScript accepts is run; any other exec_shell text leads
				// straight to finish().
				if(isStoredScript(script)) {
					new LauncherActions(this, script);
				}
			} else {
				startActivity(new Intent(this, AdbShellScriptsFragment.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			finish();
		}

		/**
		 * Accepts a command's data exactly, the data plus one "\n", or the whole boot batch: every
		 * execOnBoot command followed by "\n", in database order, which is the string Observer
		 * builds. With boot scripts "a" and "b" the batch is "a\nb\n". null is rejected, and the
		 * database is closed when the method returns.
		 */
		private boolean isStoredScript(String script) {
			if(script == null) return false;
			try(final ShellDatabase shellDatabase = new ShellDatabase(getApplicationContext())) {
				StringBuilder bootTask = new StringBuilder();
				for(ShellCommand shellCmd : shellDatabase.getCommands()) {
					if(script.equals(shellCmd.data) || script.equals(shellCmd.data + "\n")) return true;
					if(shellCmd.execOnBoot) bootTask.append(shellCmd.data).append("\n");
				}
				return script.equals(bootTask.toString());
			}
		}
	}

	// At boot: applies saved settings if not yet applied, restarts the home hook when
	// logcatHomeHook is set, and hands all boot-flagged scripts to Retainer as one exec_shell
	// string. On package install or removal: shows a toast when home resolves to the "android"
	// package, choosing the text by whether LMUHandler is enabled.
	public static class Observer extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())
				|| Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				// Both LOCKED_BOOT_COMPLETED and BOOT_COMPLETED lead into this block, so it can
				// run twice per boot; only applySettings is guarded, by settingsApplied.
				if(!BaseClass.LauncherController.getInstance().settingsApplied) {
					BaseClass.LauncherController.getInstance().applySettings();
				}
				if(BaseClass.LauncherPrefs.getInstance().logcatHomeHook) {
					BaseClass.LauncherController.getInstance().launchIntent(null);
				}
				try(final ShellDatabase shellDatabase = new ShellDatabase(context)) {
					ArrayList<ShellCommand> commands = shellDatabase.getCommands();
					// With an empty database nothing is started. A database whose scripts all have
					// execOnBoot false is also filtered out by the isEmpty check below.
					if(commands.size() != 0) {
						// Scripts are joined in database order, each followed by "\n", matching
						// the batch that Retainer.isStoredScript rebuilds for comparison.
						StringBuilder execTask = new StringBuilder();
						for(ShellCommand shellCmd : commands) {
							if(shellCmd.execOnBoot) {
								execTask.append(shellCmd.data).append("\n");
							}
						}
						if(!TextUtils.isEmpty(execTask.toString())) {
							context.startActivity(new Intent(context, Retainer.class)
										   .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
										   .putExtra("exec_shell", execTask.toString()));
						}
					}
				}
			}
			// Checked after the boot block for every broadcast rather than in an else branch; only
			// these two package actions pass it.
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
						|| intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				BaseClass.LauncherController.getInstance();
				// The toast appears only when home resolution lands in the "android" package
				// rather than an installed app.
				if(BaseClass.LauncherResolver.getInstance().resolveHomeActivity().getPackageName().equalsIgnoreCase("android")) {
					PackageManager packageManager = BaseClass.LauncherResolver.getInstance().getPackageManager();
					int messageId;
					if(packageManager.getComponentEnabledSetting(
							new ComponentName(BaseClass.instance.getApplicationContext(), LMUHandler.class))
							== PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
						messageId = R.string.toast_lm_handler_cleared;
					} else {
						messageId = R.string.toast_custom_launcher_cleared;
					}
					String message = BaseClass.LauncherResolver.getInstance().getString(messageId);
					// Any exception from showing the toast is logged under LM_WOLF and not
					// rethrown.
					try {
						Toast.makeText(BaseClass.instance.getApplicationContext(), Objects.toString(message), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Log.w("LM_WOLF", e.getMessage());
					}
				}
			}
		}
	}
}
