/*
 * Shows the app's settings screen and trims it to fit the caller. SettingsFragment inflates the
 * preference XML, then disables, hides or removes entries according to AppState (security key,
 * whether local settings are allowed, licence), Connection's fixed-config flags, the SDK level and
 * the static desktopSettingsMode taken from the launching intent. In modes 1 and 2 most app-level
 * categories are removed, and in mode 1 the remote-desktop switches are further filtered by the
 * client build and state of the session named by the seanceId extra. onCreate sets
 * desktopSettingsMode, hwid and the fragment's back-reference before the fragment builds its
 * preferences. Each resume reloads the stored password, registers a SettingsChangeListener and
 * re-applies which access and password entries may be edited; onStop unregisters it. On destroy,
 * pending password values are written or reset, AppState settings are reloaded and MainActivity is
 * told when the password changed.
 */
package ru.sylenix.assistant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Objects;

import ui.BaseActivity;
import ru.sylenix.assistant.AppState;
import app.core.Connection;
import ru.sylenix.assistant.MessageHandler;
import app.core.Seance;
import app.core.ServerRules;
import app.input.ActionHandler;
import listeners.PrefClickListener;
import prefs.BasePreferenceFragment;
import prefs.PrefInflater;
import prefs.PrefManager;
import prefs.PreferencesUtils;
import qrscan.ScanIntegrator;
import scanner.ScanResult;
import app.text.Texts;
import app.util.Logger;

/**
 * Its static fields are shared across the app: resumeCount and hwid back isSessionFor, instance
 * points at the most recently created activity, and actionHandler is registered in
 * AstUtils.handlers.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Remote hardware id copied from the hwid intent extra in onCreate; it becomes null when that
     * extra is absent, and isSessionFor compares against it.
     */
    public static String hwid = "";

    /**
     * Created in onCreate from this activity and 16, and stored in slot 5 of AstUtils.handlers,
     * replacing whatever handler a previous instance put there.
     */
    public static MessageHandler actionHandler;

    /**
     * Incremented in onResume and decremented in onPause, so it is positive only while an instance
     * is in the foreground; isSessionFor reads it.
     */
    public static int resumeCount;

    public static SettingsActivity instance;

    /**
     * Value of the showDesktopSettings extra, -1 when the extra is missing. onCreatePreferences
     * switches on it: 0 removes the remote desktop category, 1 strips app-level categories and
     * filters remote desktop switches for the session, 2 removes most categories, and -1 matches
     * no case.
     */
    public static int desktopSettingsMode;

    /**
     * Kept in a field so onResume can unregister the previous listener before registering a new
     * one and onStop can unregister it; SharedPreferences holds its listeners only weakly, so this
     * reference also keeps the listener alive.
     */
    public SettingsChangeListener prefsListener;

    /**
     * When true, onDestroy writes fixPassEncoded and fixPassCp1251 into the fixPass and
     * fixPass1251 keys, and later sends message 291 to MainActivity's handler; onDestroy also sets
     * it after a settings-type or forced reset.
     */
    public boolean passDirty = false;
    /**
     * Both forms come from recreateFixPass: the AstUtils.md5Hex result of the text and the
     * AstUtils.md5HexBytes result of its windows-1251 bytes, and both are empty for empty text.
     */
    public String fixPassEncoded = "";
    public String fixPassCp1251 = "";

    /**
     * storedPass is the password value from AppState.mPasswordRules at the last resume; passPrefix
     * is the part shown in the fixPass field, and onDestroy uses it to tell whether the stored
     * value was replaced.
     */
    public String storedPass = "";
    public String passPrefix = "";

    /**
     * forceReset makes onDestroy blank the fixed password as if settingsType were 0; notifyOnPause
     * makes onPause send Logger message 2104.
     */
    public boolean forceReset = false;
    public boolean notifyOnPause = false;

    /**
     * Created in onCreate and cleared in onDestroy; onHandlerMessage checks it for null, while
     * onResume and updateBlockInputPref use it directly.
     */
    public SettingsFragment settingsFragment;

    /**
     * Preference fragment whose onCreatePreferences builds the tree by hand and then adjusts it;
     * its helper methods look entries up by key and skip entries whose key is absent.
     */
    public static class SettingsFragment extends BasePreferenceFragment {
        /**
         * Back-reference set by the activity before the fragment transaction is committed; when it
         * is null, onCreatePreferences stops after the generic adjustments.
         */
        public SettingsActivity settingsActivity;

        @Override
        public final void onCreatePreferences(String rootKey) {

            // Inflate the preference XML and attach it as the root screen
            PrefManager manager = preferenceManager;
            if (manager == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            Context context = requireContext();
            // noCommit stays set across inflation and attachment; the manager's editor, when one
            // exists, is applied once before the flag is cleared, so edits gathered in it during
            // that phase are written together.
            manager.noCommit = true;
            PrefInflater inflater = new PrefInflater(context, manager);
            XmlResourceParser xml = context.getResources().getXml(R.xml.preferences);
            PreferenceGroup group;
            try {
                // The parser is closed in finally so it is released even when inflation throws.
                group = inflater.inflate(xml);
            } finally {
                xml.close();
            }
            // The root element of R.xml.preferences must be a PreferenceScreen, otherwise this
            // cast throws ClassCastException.
            PreferenceScreen screen = (PreferenceScreen) group;
            Preference root = screen;
            root.onAttachedToHierarchy(manager);
            SharedPreferences.Editor editor = manager.editor;
            if (editor != null) {
                editor.apply();
            }
            manager.noCommit = false;
            // A non-null rootKey selects a nested screen as the root; the key must name a
            // PreferenceScreen, else IllegalArgumentException is thrown.
            if (rootKey != null) {
                root = screen.findPreference(rootKey);
                if (!(root instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException(Texts.concat("Preference object with key ", rootKey,
                            " is not a PreferenceScreen"));
                }
            }
            PreferenceScreen rootScreen = (PreferenceScreen) root;
            PrefManager currentManager = preferenceManager;
            PreferenceGroup currentScreen = currentManager.preferenceScreen;
            // A different screen is swapped in only after the old one is detached. havePreferences
            // is then set, and once initialization has finished, message 1 is posted to the
            // fragment handler unless one is already queued, so several swaps in a row leave a
            // single pending message.
            if (rootScreen != currentScreen) {
                if (currentScreen != null) {
                    currentScreen.onDetached();
                }
                currentManager.preferenceScreen = rootScreen;
                if (rootScreen != null) {
                    havePreferences = true;
                    if (initDone) {
                        Handler handler = this.handler;
                        if (!handler.hasMessages(1)) {
                            handler.obtainMessage(1).sendToTarget();
                        }
                    }
                }
            }

            Preference preference;

            try {
                // Without a security key the settings type is forced to 1 in the stored
                // preferences and its list is disabled; any exception here is logged as a warning
                // with its message used as the tag, and setup continues.
                if(AppState.secKey.isEmpty()) {
                    SharedPreferences.Editor edit = PreferencesUtils.getPreferences(AstUtils.appContext).edit();
                    edit.putString("settingsType", "1");
                    edit.apply();

                    ListPreference configTypeLp = (ListPreference) preferenceManager.findPreference("settingsType");
                    if (configTypeLp != null) {
                        configTypeLp.setEnabled(false);
                    }
                }
            }

            catch (Exception e) {
                Log.w(e.getMessage(), e);
            }

            // The security key category is made visible in both branches. Only the title differs:
            // it gains a second line about admin-set settings when a key exists and local settings
            // are not allowed.
            AstPreferenceCategory secKeyCategory = (AstPreferenceCategory) preferenceManager.findPreference("secKey");

            if(!AppState.secKey.isEmpty() &&
                    !AppState.localSettingsAllowed) {
                if (secKeyCategory != null) {
                    secKeyCategory.setVisible(true);
                    secKeyCategory.setTitle(requireContext().getString(R.string.sec_key_title) + "\n" + requireContext().getString(R.string.settings_by_admin));
                }
            } else {
                if (secKeyCategory != null) {
                    secKeyCategory.setVisible(true);
                    secKeyCategory.setTitle(requireContext().getString(R.string.sec_key_title));
                }
            }

            // When local settings are not allowed, the settings type, own ID server switch, ID
            // server address and log lifetime become read-only, and updateAccessPrefs(false) locks
            // the password entries and hides the access rule switches.
            if (!AppState.localSettingsAllowed) {

                Preference pref = (ListPreference) preferenceManager.findPreference("settingsType");

                if (pref != null) {
                    pref.setEnabled(false);
                }

                pref = (AstSwitchPreference) preferenceManager.findPreference("prefOwnIdServer");

                if (pref != null) {
                    pref.setEnabled(false);
                }

                pref = (EditTextPreference) preferenceManager.findPreference("prefIdServerAddress");

                if (pref != null) {
                    pref.setEnabled(false);
                }

                updateAccessPrefs(false);

                pref = (EditTextPreference) preferenceManager.findPreference("logsLifeTime");

                if (pref != null) {
                    pref.setEnabled(false);
                }
            }

            // A fixed configuration relabels the network category and locks the ID server address
            // and own ID server switch, whatever localSettingsAllowed says.
            if(Connection.mbFixedConfig) {

                PreferenceCategory networkCategory = (PreferenceCategory) preferenceManager.findPreference("networkCat");
                if(networkCategory != null) {
                    networkCategory.setTitle(networkCategory.getContext().getString(R.string.network_fixed));
                }

                EditTextPreference addressPref = (EditTextPreference) preferenceManager.findPreference("prefIdServerAddress");
                if(addressPref != null) {
                    addressPref.setEnabled(false);
                }

                AstSwitchPreference  idPref = (AstSwitchPreference) preferenceManager.findPreference("prefOwnIdServer");
                if(idPref != null) {
                    idPref.setEnabled(false);
                }
            }

            int sdk = Build.VERSION.SDK_INT;

            // SDK gating: below level 24 the QR scan entry is hidden and above level 33 the
            // autostart entry is hidden; the QR click handler below is still attached to the
            // hidden entry.
            if (sdk < 24) {
                hidePref("pref_scanQRCode");
            }

            if (sdk > 33) {
                hidePref("pref_appAutoStart");
            }

            Preference licensePref = preferenceManager.findPreference("pref_licName");
            if (licensePref != null) {
                // This is the same title update that onHandlerMessage performs for message 1110;
                // licenseName is cast to String, so it must hold a String or null.
                licensePref.setTitle((String) AppState.licenseInfo.licenseName);
            }

            preference = preferenceManager.findPreference("blockPrivateApps");
            if (preference != null) {

                        // Without the accessibility service the private-apps blocking switch is
                        // disabled and its summary explains why.
                        if (!AstUtils.isAccessibilityServiceEnabled(AstUtils.appContext)) {
                            preference.setSummary(
                                    preference.getContext().getString(R.string.pref_needs_accessibility));
                            preference.setEnabled(false);
                        }
            }

            preference = preferenceManager.findPreference("pref_scanQRCode");
            if (preference != null) {
                // Each PrefActionHandler gets this fragment and a different number: 0 for QR scan,
                // 1 for app settings, 2 for accessibility clicks and 3 for binding the log
                // lifetime editor.
                preference.setOnPreferenceClickListener(new PrefActionHandler(this, 0));
            }

            preference = preferenceManager.findPreference("prefNoHashCalc");
            if (preference != null) {

                        // The hash-calculation switch is locked only when the fixed config also
                        // sets the hash flag; in every other case it stays as inflated and its
                        // summary is cleared.
                        if (Connection.mbFixedConfig &&
                                Connection.mbCalcHashSet) {
                            preference.setSummary(preference.getContext().getString(R.string.pref_fixed_by_config));
                            preference.setEnabled(false);
                        }

                        else {
                            preference.setSummary("");
                        }
            }

            preference = preferenceManager.findPreference("pref_licBase");
            if (preference != null) {
                preference.setOnPreferenceClickListener(new PrefClickListener(2));
            }

            preference = preferenceManager.findPreference("pref_appSettings");
            if (preference != null) {
                preference.setOnPreferenceClickListener(new PrefActionHandler(this, 1));
            }

            preference = preferenceManager.findPreference("accessibility");
            if (preference != null) {

                // From API 26 the accessibility entry gets a click handler; on older systems the
                // whole accessibility category is removed, which happens only when the
                // accessibility entry itself exists.
                if (sdk >= 26) {//oreo
                    preference.setOnPreferenceClickListener(new PrefActionHandler(this, 2));
                } else {
                    removeCategory("accessibilityCat");
                }
            }

            EditTextPreference logLifeTimePref = (EditTextPreference) preferenceManager.findPreference("logsLifeTime");

            if (logLifeTimePref != null) {
                // The summary provider is removed first because an androidx preference with a
                // summary provider rejects setSummary with IllegalStateException; notifyChanged
                // then refreshes the row.
                logLifeTimePref.setSummaryProvider(null);
                logLifeTimePref.notifyChanged();

                logLifeTimePref.setOnBindEditTextListener(new PrefActionHandler(this, 3));
                logLifeTimePref.setOnPreferenceChangeListener(new ActionHandler(this, logLifeTimePref));

                String timePeriod = logLifeTimePref.getText();

                // The summary is derived from the stored text: "0" shows a fixed label, any other
                // integer such as "14" is shown as is, and null or non-numeric text falls back to
                // "7" (Integer.parseInt throws NumberFormatException for both).
                try {

                    if(Integer.parseInt(timePeriod) == 0) {
                        timePeriod = "Не очищать логи";
                    }
                }
                catch (NumberFormatException e) {
                    timePeriod = "7";
                }
                logLifeTimePref.setSummary(timePeriod);
            }

            preference = (EditTextPreference) preferenceManager.findPreference("prefIdServerAddress");

            if(preference != null) {

                // PrefClickListener takes a number per use: 2 for licence base clicks, 3 for
                // address changes, and 4 and 5 for binding the password and server address
                // editors.
                preference.setOnPreferenceChangeListener(new PrefClickListener(3));
            }

            EditTextPreference fixPassPref = (EditTextPreference) preferenceManager.findPreference("fixPass");
            // The preference XML must define fixPass, since the lookup result is used without a
            // null check.
            fixPassPref.setOnBindEditTextListener(new PrefClickListener(4));

            // Everything below needs the hosting activity's intent; without the back-reference,
            // the screen keeps only the adjustments made above.
            if (settingsActivity == null)
                return;

            Intent intent = settingsActivity.getIntent();
            // A seanceId of -1 means no session: seance stays null, and isOldTerminal and viewOnly
            // stay false. Otherwise the session is looked up in AstService, its client build
            // decides isOldTerminal, and state mode 3 marks viewOnly.
            int seanceId = intent.getIntExtra("seanceId", -1);

            boolean isOldTerminal = false;
            boolean viewOnly = false;
            Seance seance = null;

            if (seanceId > -1) {

                seance = AstService.instance.getSeance(seanceId);
                isOldTerminal = AstUtils.isAndroidBuild((int) seance.clientBuild);
                viewOnly = (seance.state.mode == 3);
            }

            if (AppState.isAndroidGo) {
                settingsActivity.settingsFragment.hidePref("androidGoWarning");
            }

            // These two switches are hidden in every mode.
            settingsActivity.settingsFragment.hideSwitchPref("prefAllowDirectConnect");
            settingsActivity.settingsFragment.hideSwitchPref("pref_shareLog");

            // Mode 0 drops only the remote desktop category, mode 1 keeps remote desktop options
            // but strips app-level ones, and mode 2 strips nearly everything; any other value,
            // including -1, matches no case.
            switch (desktopSettingsMode) {

                case (0):
                    settingsActivity.settingsFragment.removeCategory("rmtdCategory");
                    break;

                // Remote desktop session mode: the licence, settings type, password, network,
                // access rule, logging and file categories are removed, and the app-settings entry
                // is hidden.
                case (1): {
                    settingsActivity.settingsFragment.removeCategory("pref_licenseCat");

                    PreferenceGroup pref = (PreferenceScreen) settingsActivity.settingsFragment.findPreference("preferenceScreen");

                    ListPreference prefList =
                            (ListPreference) settingsActivity.settingsFragment.findPreference("settingsType");

                    if(pref != null &&
                            prefList != null) {
                        pref.removePreference(prefList
                        );
                    }

                    settingsActivity.settingsFragment.removeCategory("passwordCat");
                    settingsActivity.settingsFragment.removeCategory("networkCat");
                    settingsActivity.settingsFragment.removeCategory("accessRulesTitle");
                    settingsActivity.settingsFragment.removeCategory("loggingCat");
                    settingsActivity.settingsFragment.removeCategory("pref_fileCat");
                    settingsActivity.settingsFragment.hidePref("pref_appSettings");
                    // With a session from an old terminal build, the accessibility category is
                    // removed outright; otherwise its individual entries are hidden.
                    if (seanceId != -1 && isOldTerminal) {
                        settingsActivity.settingsFragment.removeCategory("accessibilityCat");
                    } else {
                        settingsActivity.settingsFragment.hidePref("accessibility");
                        settingsActivity.settingsFragment.hideSwitchPref("showAccDialog");
                        settingsActivity.settingsFragment.hideSwitchPref("blockPrivateApps");
                        settingsActivity.settingsFragment.hideSwitchPref("autoStartRemoteDesktop");
                    }
                    // Sound support depends on the build line. A five-digit build needs at least
                    // 20030, so 20029 hides the sound switch; a four-digit build keeps it; a
                    // six-digit build, or one in none of these lines, hides it.
                    if (seanceId != -1 && seance != null) {
                        int remoteTerminalVersion = (int) seance.clientBuild;
                        boolean soundSupported;
                        if (AstUtils.isVersionLineFiveDigit(remoteTerminalVersion)) {
                            soundSupported = remoteTerminalVersion >= 20030;
                        } else if (!AstUtils.isVersionLineSixDigit(remoteTerminalVersion)) {
                            soundSupported = AstUtils.isVersionLineFourDigit(remoteTerminalVersion);
                        } else {
                            soundSupported = false;
                        }
                        if (!soundSupported) {
                            settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdSound");
                        }
                    }
                    // The ternary binds after &&. A build starting with three that is not in
                    // compat mode needs at least 3043, so 3042 hides the slider; any other build
                    // must be a six-digit build of at least 300021. Old terminals and the
                    // no-session case always hide the slider.
                    boolean mouseSizeSupported = false;
                    if (!isOldTerminal && seance != null) {
                        int remoteTerminalVersion = (int) seance.clientBuild;
                        mouseSizeSupported = AstUtils.startsWithThreeInt(remoteTerminalVersion)
                                && !AstService.instance.getSeance(seanceId).compatMode
                                ? remoteTerminalVersion >= 3043
                                : AstUtils.isVersionLineSixDigit(remoteTerminalVersion) && remoteTerminalVersion >= 300021;
                    }
                    if (!mouseSizeSupported) {
                        Preference mouseSizePref = (SeekBarPreference) settingsActivity.settingsFragment.preferenceManager.findPreference("pref_rmtdMouseSize");
                        if (mouseSizePref != null) {
                            mouseSizePref.setVisible(false);
                        }
                    }
                    // Non-Windows client builds lose the wallpaper and black screen switches.
                    if (seanceId != -1 && seance != null && AstUtils.isNonWindowsBuild((int) seance.clientBuild)) {
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdRemoveWallpaper");
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdShowBlackScreen");
                    }
                    // Input blocking stays only for five-digit builds or four-digit builds of at
                    // least 3043; for example, 3042 hides it.
                    if (seanceId != -1) {
                        int remoteTerminalVersion = (int) seance.clientBuild;
                        if (!(AstUtils.isVersionLineFiveDigit(remoteTerminalVersion)
                                || (AstUtils.isVersionLineFourDigit(remoteTerminalVersion) && remoteTerminalVersion >= 3043))) {
                            settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdBlockInput");
                        }
                    }
                    // View-only sessions lose these four switches regardless of the build checks
                    // above.
                    if (viewOnly) {
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdShowBlackScreen");
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdBlockInput");
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdRemoveWallpaper");
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdOnlyView");
                    }
                    settingsActivity.settingsFragment.hideSwitchPref("pref_appAutoStart");
                    // Android navigation buttons are offered only to old terminals, and mouse
                    // swapping only to the others.
                    if (!isOldTerminal) {
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdShowAndroidButtons");
                    }
                    if (isOldTerminal) {
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdSwapMouse");
                    }
                    settingsActivity.settingsFragment.hidePref("pref_fullsizeRatio");
                    // Clipboard sync is hidden only when the build uses the new protocol and the
                    // session state disallows the clipboard; for legacy builds, denyLockControls
                    // also hides input blocking and black screen.
                    if (AstUtils.isNewProtocol((int) seance.clientBuild) && !seance.state.clipboardAllowed) {
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdSynchronizeClipboard");
                    }
                    if (AstUtils.isLegacyPlatform((int) seance.clientBuild) && seance.state.denyLockControls) {
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdBlockInput");
                        settingsActivity.settingsFragment.hideSwitchPref("pref_rmtdShowBlackScreen");
                    }
                    settingsActivity.settingsFragment.removeCategory("additionalCat");
                    break;
                }

                // Mode 2 removes the settings type and every listed category, including remote
                // desktop and accessibility, leaving only what the XML holds outside them.
                case (2): {
                    PreferenceGroup pref = (PreferenceScreen) settingsActivity.settingsFragment.findPreference("preferenceScreen");
                    ListPreference prefList =
                            (ListPreference) settingsActivity.settingsFragment.findPreference("settingsType");

                    if(pref != null &&
                            prefList != null) {

                        pref.removePreference(prefList);
                    }
                    settingsActivity.settingsFragment.removeCategory("passwordCat");
                    settingsActivity.settingsFragment.removeCategory("networkCat");
                    settingsActivity.settingsFragment.removeCategory("accessRulesTitle");
                    settingsActivity.settingsFragment.removeCategory("loggingCat");
                    settingsActivity.settingsFragment.removeCategory("rmtdCategory");
                    settingsActivity.settingsFragment.removeCategory("accessibilityCat");
                    settingsActivity.settingsFragment.removeCategory("pref_licenseCat");
                    settingsActivity.settingsFragment.removeCategory("additionalCat");
                    break;
                }
            }

            // Because the licence category is removed after the switch, it is absent in every
            // mode, -1 included.
            settingsActivity.settingsFragment.removeCategory("pref_licenseCat");
        }

        /**
         * Hiding keeps the entry attached to the hierarchy, unlike removeCategory, which detaches
         * a category from the root screen; a missing key is ignored.
         */
        public final void hidePref(String key) {
            Preference pref = preferenceManager.findPreference(key);
            if (pref != null)
                pref.setVisible(false);
        }

        /**
         * The root screen must have the key preferenceScreen, and the key must name a
         * PreferenceCategory, since both lookups are cast; nothing happens when either is missing.
         */
        public final void removeCategory(String key) {
            PreferenceGroup preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            PreferenceCategory category = (PreferenceCategory) findPreference(key);
            if (preferenceScreen != null && category != null) {
                preferenceScreen.removePreference(category);
            }
        }

        /**
         * Works like hidePref, but the key must name an AstSwitchPreference, otherwise the cast
         * throws.
         */
        public final void hideSwitchPref(String key) {
            Preference pref = (AstSwitchPreference) preferenceManager.findPreference(key);
            if (pref != null) {
                pref.setVisible(false);
            }
        }

        /**
         * The three password entries are disabled whatever enabled is, so callers that want them
         * editable must call setPassPrefsEnabled afterwards, as onResume does. The enabled flag
         * controls only the visibility of the access rule switches, the category title and the
         * autostart entry.
         */
        public final void updateAccessPrefs(boolean enabled) {

            Preference preference = (ListPreference) preferenceManager.findPreference("dynPassKind");

            if (preference != null) {
                preference.setEnabled(false);
            }

            preference = (ListPreference) preferenceManager.findPreference("passLifeTime");

            if (preference != null) {
                preference.setEnabled(false);
            }

            preference = (EditTextPreference) preferenceManager.findPreference("fixPass");

            if (preference != null) {
                preference.setEnabled(false);
            }

            preference = (AstSwitchPreference) preferenceManager.findPreference("prefAccessManagement");

            if (preference != null) {
                preference.setVisible(enabled);
            }

            preference = (AstSwitchPreference) preferenceManager.findPreference("prefAccessRulesFileMan");

            if (preference != null) {
                preference.setVisible(enabled);
            }

            preference = (AstSwitchPreference) preferenceManager.findPreference("prefAccessRulesChat");

            if (preference != null) {
                preference.setVisible(enabled);
            }

            preference = (AstSwitchPreference) preferenceManager.findPreference("prefAccessRulesSysInfo");

            if (preference != null) {
                preference.setVisible(enabled);
            }

            preference = (AstSwitchPreference) preferenceManager.findPreference("prefUncontrolledAccess");
            if (preference != null) {

                preference.setVisible(enabled);
            }

            // The title gets a by-server suffix when enabled is false; if the context or the
            // category is missing, this is only logged.
            Preference preferenceCategory = (AstPreferenceCategory) preferenceManager.findPreference("accessRulesTitle");

            if ((getContext() != null) && (preferenceCategory != null)) {

                if (enabled) {
                    preferenceCategory.setTitle(requireContext().getString(R.string.access_rules));
                } else {
                    preferenceCategory.setTitle(requireContext().getString(R.string.access_rules) + " (" + requireContext().getString(R.string.by_server) + ")");
                }

            } else {
                AstUtils.log("D", "Context or prefs title is null");
            }

            {
                AstSwitchPreference preferenceViewOnly =
                        (AstSwitchPreference) preferenceManager.findPreference("pref_appAutoStart");
                if (preferenceViewOnly != null) {

                    // With enabled true, the autostart switch is editable and shows the stored
                    // value. With false, it is locked, its summary says the server sets it, and
                    // the server rule's autostart flag is first written to the preference, so the
                    // check state read back mirrors the server value.
                    boolean readOnly = enabled;
                    int title = readOnly ? R.string.autostart_summary : R.string.autostart_by_server;

                    preferenceViewOnly.setSummary(preferenceViewOnly.getContext().getString(title));
                    preferenceViewOnly.setEnabled(readOnly);

                    SharedPreferences defaultPreferences =
                            PreferencesUtils.getPreferences(settingsActivity);

                    if(!readOnly) {
                        SharedPreferences.Editor editor = defaultPreferences.edit();

                        editor.putBoolean("pref_appAutoStart",
                                AppState.mTmpRules.mAddedToAutoStartup);

                        editor.apply();
                    }
                    boolean autoStart = defaultPreferences.getBoolean("pref_appAutoStart", false);
                    preferenceViewOnly.setChecked(autoStart);
                }
            }
        }



        /**
         * Turns the dynamic password kind, fixed password and password lifetime entries on or off
         * together; it is the counterpart to the locking done in updateAccessPrefs.
         */
        public final void setPassPrefsEnabled(boolean enabled) {
            Preference preference = (ListPreference) preferenceManager.findPreference("dynPassKind");
            if (preference != null) {
                preference.setEnabled(enabled);
            }
            Preference preference2 = (EditTextPreference) preferenceManager.findPreference("fixPass");
            if (preference2 != null) {
                preference2.setEnabled(enabled);
            }
            Preference preference3 = (ListPreference) preferenceManager.findPreference("passLifeTime");
            if (preference3 != null) {
                preference3.setEnabled(enabled);
            }
        }

        /**
         * The settings type list is editable when local settings are allowed or there is no
         * security key; for example, a present secKey with localSettingsAllowed false gives a
         * disabled list.
         */
        public final void updateSettingsTypeEnabled() {
            ListPreference pref = (ListPreference) preferenceManager.findPreference("settingsType");
            if (pref != null) {
                pref.setEnabled(AppState.localSettingsAllowed || AppState.secKey.isEmpty());
            }
        }
    }

    /** 1110: the licence information changed; its name is shown again. */
    public final void onHandlerMessage(android.os.Message msg) {
        if (msg.what == 1110 && settingsFragment != null) {
            Preference licensePref = settingsFragment.findPreference("pref_licName");
            if (licensePref != null) {
                licensePref.setTitle((String) AppState.licenseInfo.licenseName);
            }
        }
    }

    /**
     * Returns true only while an activity instance is resumed. An empty argument matches any
     * session; a non-empty one must equal hwid. With resumeCount 1 and hwid "A", "A" and "" give
     * true and "B" gives false; a null hwid never matches a non-empty argument.
     */
    public static boolean isSessionFor(String otherHwid) {
        boolean isResumed = resumeCount > 0;
        if (!otherHwid.isEmpty()) {
            return isResumed && otherHwid.equals(hwid);
        }
        return isResumed;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ScanResult scanResult;
        // Only requests 1638 and 49374 are read as scans; all other request codes go to the
        // superclass.
        if (requestCode != 1638 && requestCode != 49374) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        List codeTypes = ScanIntegrator.codeTypes;
        // On success the result is built from the SCAN_RESULT extras, with Integer.MIN_VALUE as
        // the absent marker so a missing orientation becomes null; any other result code yields a
        // result that holds only the intent.
        if (resultCode == RESULT_OK) {
            scanResult = new ScanResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"), intent.getByteArrayExtra("SCAN_RESULT_BYTES"), intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE) == Integer.MIN_VALUE ? null : Integer.valueOf(intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE)), intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"), intent.getStringExtra("SCAN_RESULT_IMAGE_PATH"), intent);
        } else {
            scanResult = new ScanResult(null, null, null, null, null, null, intent);
        }
        // Contents starting with assistant: are passed to Connection.doGetUserInfo with that
        // marker removed, so assistant:abc sends abc. Other text shows a wrong-QR notice, and null
        // contents do nothing.
        String str = (String) scanResult.contents;
        if (str != null) {
            if (str.startsWith("assistant:")) {
                Connection.doGetUserInfo(str.replace("assistant:", ""));
            } else {
                AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.settings_qr_wrong));
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // This is read before the fragment exists because onCreatePreferences switches on the
        // static value.
        desktopSettingsMode = getIntent().getIntExtra("showDesktopSettings", -1);
        if (desktopSettingsMode == 1 || desktopSettingsMode == 2) {
            // Modes 1 and 2 request orientation -1, the platform's unspecified orientation, so the
            // system chooses it.
            setRequestedOrientation(-1);
        }
        AstUtils.log("D", "SettingsActivity onCreate, has AST extra = " + getIntent().hasExtra("showDesktopSettings"));
        setContentView(R.layout.activity_settings);
        AstUtils.applyWindowStyle(this,R.string.settings, true);
        settingsFragment = new SettingsFragment();

        // Set before the transaction is committed so the fragment can reach this activity's intent
        // when it builds its preferences.
        settingsFragment.settingsActivity = this;

        android.app.FragmentManager fragmentManager = getFragmentManager();
        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settings_container, settingsFragment, null);
        transaction.commit();

        actionHandler = new MessageHandler(this, 16);
        AstUtils.handlers[5] = actionHandler;

        instance = this;

        // hwid is overwritten on every create and becomes null when the extra is absent; only a
        // non-empty value is passed to AstService and used for the copies below.
        String newHwid = getIntent().getStringExtra("hwid");

        hwid = newHwid;

        if (newHwid != null && !newHwid.isEmpty()) {

            AstService.instance.setHwid(hwid);

            // Load the remote desktop preferences stored for this hwid
            SharedPreferences preferencesNew = PreferencesUtils.getPreferences(AstUtils.appContext);

            // Per-device values live under keys suffixed with the hwid minus spaces, so hwid "AB
            // 12" reads pref_rmtdMouseSizeAB12. They are copied into the plain pref_rmtdMouseSize
            // and pref_rmtdSound keys, with defaults of 1 and false.
            preferencesNew.edit()
                    .putInt("pref_rmtdMouseSize",
                            preferencesNew.getInt("pref_rmtdMouseSize" + hwid.replace(" ", ""), 1))
                    .apply();

            preferencesNew.edit()
                    .putBoolean("pref_rmtdSound",
                            preferencesNew.getBoolean("pref_rmtdSound" + hwid.replace(" ", ""), false))
                                            .apply();
        }
    }

    @Override
    public final void onDestroy() {

        AstUtils.log("D", "SettingsActivity onDestroy");
        // One editor is reused for both blocks below, and each block applies it separately.
        SharedPreferences.Editor edit = PreferencesUtils.getPreferences(AstUtils.appContext).edit();

        // Pending hashes from this screen are saved first, before the checks below read fixPass
        // back.
        if (passDirty) {
            edit.putString("fixPass", fixPassEncoded);
            edit.putString("fixPass1251", fixPassCp1251);
            edit.apply();
        }

        SharedPreferences preferencesNew = PreferencesUtils.getPreferences(AstUtils.appContext);
        String fixPassCurrent = preferencesNew.getString("fixPass", "");

        // A non-empty fixPass that no longer starts with the prefix shown at resume is taken as
        // newly typed text and passed to recreateFixPass, which updates the fields and
        // AppState.mPasswordRules. For example, a stored value shown as its first 5 characters
        // keeps that prefix unless the user typed something else.
        if(!fixPassCurrent.isEmpty() &&
            !fixPassCurrent.startsWith(passPrefix)) {

            recreateFixPass(fixPassCurrent);
        }

        // settingsType must parse as an integer. A value of 0, or forceReset, replaces the fixed
        // password with the server rule's password (or an empty string on forceReset) in both
        // preference keys and in mPasswordRules, and marks passDirty.
        String fixedSettingsTypePref = preferencesNew.getString("settingsType", "1");
        Objects.requireNonNull(fixedSettingsTypePref);

        if(Integer.parseInt(fixedSettingsTypePref) == 0 ||
                forceReset) {

            String fixedPass = AppState.mTmpRules.mPassword;

            if (forceReset) {
                fixedPass = "";
            }
            edit.putString("fixPass", fixedPass);
            edit.putString("fixPass1251", fixedPass);
            edit.apply();

            ServerRules rules = AppState.mPasswordRules;
            rules.mPassword = fixedPass;
            rules.mExtra = fixedPass;

            passDirty = true;
        }

        // Settings are reloaded after all writes so AppState sees the final values, and only then
        // is MainActivity notified with message 291.
        AppState.loadSettings();

        if (passDirty) {
            MainActivity.messageHandler.sendEmptyMessage(291);
        }
        settingsFragment = null;
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up button finishes the activity, but the item is still passed to the superclass and
        // its result returned.
        if (menuItem.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onPause() {
        super.onPause();
        AstUtils.log("D", "SettingsActivity onPause()");
        // Balances the increment in onResume, so isSessionFor turns false once the screen leaves
        // the foreground.
        resumeCount--;
        if (notifyOnPause) {
            Logger.sendMessage(1, 2104, 0);
        }
    }

    @Override
    public final void onResume() {

        super.onResume();

        AstUtils.log("D", "SettingsActivity onResume");

        resumeCount++;
        ServerRules rules = AppState.mPasswordRules;
        storedPass = rules.mPassword;

        // A value longer than 6 characters shows its first 5, so a 32-character value and a
        // 7-character one both show 5; a value of 6 characters or fewer is shown whole.
        if(storedPass.length() > 6) {
            passPrefix = storedPass.substring(0, 5);
        }else {
            passPrefix = storedPass;
        }

        EditTextPreference fixPassPref = (EditTextPreference) settingsFragment.findPreference("fixPass");
        if (fixPassPref != null) {
            // setText also persists the text under fixPass, so the following write must come after
            // it to put the full stored value back.
            fixPassPref.setText(passPrefix);
            // the field shows the start of the stored hash; the setting keeps the hash itself
            PreferencesUtils.getPreferences(AstUtils.appContext).edit().putString("fixPass", storedPass).apply();
        }

        // Called without force, so the input-blocking switch is locked on only when black screen
        // is set and is otherwise left as it is.
        updateBlockInputPref(false);

        SharedPreferences sharedPreferences = PreferencesUtils.getPreferences(AstUtils.appContext);

        // The previous listener is unregistered before a fresh one is registered, so repeated
        // resumes never leave two of this class's listeners active.
        if (prefsListener != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
        prefsListener = new SettingsChangeListener(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(prefsListener);

        // Editability is recomputed only when a security key exists. Without local settings,
        // access and password entries are locked; local settings with type 0 also lock log
        // lifetime; any other type unlocks all three. setPassPrefsEnabled runs after
        // updateAccessPrefs because the latter always disables the password entries.
        if(!AppState.secKey.isEmpty()) {
            if (!AppState.localSettingsAllowed) {
                settingsFragment.updateAccessPrefs(false);
                settingsFragment.setPassPrefsEnabled(false);
            } else {
                String settingsType = sharedPreferences.getString("settingsType", "1");
                Objects.requireNonNull(settingsType);
                if (Integer.parseInt(settingsType) == 0) {
                    settingsFragment.updateAccessPrefs(false);
                    settingsFragment.setPassPrefsEnabled(false);

                    Preference pref = (EditTextPreference)settingsFragment.preferenceManager.findPreference("logsLifeTime");

                    if (pref != null) {
                        pref.setEnabled(false);
                    }
                } else {
                    settingsFragment.updateAccessPrefs(true);
                    settingsFragment.setPassPrefsEnabled(true);

                    Preference pref = (EditTextPreference)settingsFragment.preferenceManager.findPreference("logsLifeTime");

                    if (pref != null) {
                        pref.setEnabled(true);
                    }
                }
            }
            settingsFragment.updateSettingsTypeEnabled();
        }

        // With view-only on, the Android buttons switch is disabled and its summary shows a hint;
        // a missing entry makes the summary call throw, and that exception is caught and logged.
        boolean onlyView = PreferencesUtils.getPreferences(settingsFragment.settingsActivity)
                .getBoolean("pref_rmtdOnlyView", false);

        boolean displayButtonsPref = !onlyView;

        {
            Preference buttonsPref = (AstSwitchPreference) settingsFragment.preferenceManager.findPreference("pref_rmtdShowAndroidButtons");

            if(buttonsPref != null) {
                buttonsPref.setEnabled(displayButtonsPref);
            }

            try {
                settingsFragment.preferenceManager.findPreference("pref_rmtdShowAndroidButtons").setSummary(onlyView ?
                                AstUtils.getResString(R.string.only_view_hint) : "");
            } catch (NullPointerException e) {
                AstUtils.log("E", e.getLocalizedMessage());
            }
        }

        EditTextPreference serverAddressPref = (EditTextPreference) settingsFragment.preferenceManager.findPreference("prefIdServerAddress");

        if(serverAddressPref != null) {

            // The address editor's bind listener is set on every resume, replacing the one set
            // before.
            serverAddressPref.setOnBindEditTextListener(new PrefClickListener(5));
        }
    }

    @Override
    public final void onStop() {

        super.onStop();
        AstUtils.log("D", "SettingsActivity onStop()");
        SharedPreferences sharedPreferences = PreferencesUtils.getPreferences(AstUtils.appContext);

        // The listener is unregistered here and registered again in onResume, so changes made
        // while stopped are not delivered to it.
        if (prefsListener != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Empty text clears both forms; otherwise both are computed, and if windows-1251 is
     * unsupported the second stays empty. The results replace mPassword and mExtra in
     * AppState.mPasswordRules but are not written to preferences here.
     */
    public final void recreateFixPass(String str) {
        AstUtils.log("D", "recreateFixPass()");
        if (str.isEmpty()) {
            fixPassEncoded = "";
            fixPassCp1251 = "";
        } else {
            fixPassEncoded = AstUtils.md5Hex(str);
            try {
                fixPassCp1251 = AstUtils.md5HexBytes(str.getBytes("windows-1251"));
            } catch (UnsupportedEncodingException e) {
                fixPassCp1251 = "";
                Log.w(e.getMessage(), e);
            }
        }
        ServerRules rules = AppState.mPasswordRules;
        rules.mPassword = fixPassEncoded;
        rules.mExtra = fixPassCp1251;
    }

    /**
     * Black screen on forces input blocking checked and locked; black screen off with force
     * unchecks and unlocks it; black screen off without force leaves it untouched. Whenever the
     * switch exists, its state is written back to pref_rmtdBlockInput, while a missing switch
     * returns before any write.
     */
    public final void updateBlockInputPref(boolean force) {

        // Reads the preferences file named by PreferencesUtils.getPreferencesName directly, rather
        // than going through PreferencesUtils.getPreferences as the rest of the class does.
        SharedPreferences sharedPrefs = getSharedPreferences(PreferencesUtils.getPreferencesName(this),
                        Context.MODE_PRIVATE);
        boolean showBlackScreen = sharedPrefs.getBoolean("pref_rmtdShowBlackScreen", false);

        AstSwitchPreference pref = (AstSwitchPreference) settingsFragment.preferenceManager.findPreference("pref_rmtdBlockInput");

        if (pref == null) {
            return;
        }

        if(showBlackScreen) {
            pref.setChecked(true);
            pref.setEnabled(false);
        } else if(force) {
            pref.setChecked(false);
            pref.setEnabled(true);
        }

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean("pref_rmtdBlockInput", pref.isChecked());
        edit.apply();
    }
}
