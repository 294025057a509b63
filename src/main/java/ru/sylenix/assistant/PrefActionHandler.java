/*
 * Acts as both the click handler for settings entries and the binder for numeric edit-text
 * entries. The mode fixed at construction picks the click action: 0 launches a QR scan, 1 opens
 * the system details page for this app, and any other value opens accessibility settings. For the
 * scan, options are gathered in the ScanIntegrator's extras map and then copied one by one into an
 * explicit intent. Every click reports itself handled. Binding an edit field limits it to digits
 * and attaches LeadingZeroFilter.
 */
package ru.sylenix.assistant;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import qrscan.ScanIntegrator;

public final class PrefActionHandler implements Preference.OnPreferenceClickListener, EditTextPreference.OnBindEditTextListener {
	@Override
	public final boolean onPreferenceClick(Preference prefItm) {
		// Java matches cases by value, so the default branch placed before case 0 still runs only
		// for modes other than 0 and 1.
		switch(mode) {
			case 1: { // Permissions
				Intent permIntent = new Intent();
				permIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				permIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The package: URI points the details screen at this app, using the settings
				// activity's package name.
				permIntent.setData(Uri.parse("package:" + host.settingsActivity.getPackageName()));
				// These three flags start the settings screen in its own task, keep it out of the
				// activity history and leave it out of the recents list.
				permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				permIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				permIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				host.startActivity(permIntent);
			} break;

			default: { // Accessibility
				Intent accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				// Started for a result with request code 0, which the host fragment can match when
				// the user comes back.
				host.startActivityForResult(accessibilityIntent, 0);
			} break;

			case 0: { // QR Code
				ScanIntegrator integrator = new ScanIntegrator(host.settingsActivity);
				HashMap extras = integrator.extras;
				extras.put("SCAN_ORIENTATION_LOCKED", Boolean.TRUE);
				integrator.captureActivity = SmallCaptureActivity.class;
				// The settings activity receives the scan result under 1638, because the scan is
				// started from that activity and not from the fragment.
				integrator.requestCode = 1638;
				extras.put("BEEP_ENABLED", Boolean.FALSE);

				if (integrator.captureActivity == null) {
					integrator.captureActivity = CaptureActivity.class;
				}

				Class captureClass = integrator.captureActivity;
				Activity scanActivity = integrator.activity;
				// Explicit intent to the chosen capture activity, carrying the scan action and the
				// CLEAR_TOP and CLEAR_WHEN_TASK_RESET flags.
				Intent scanIntent = new Intent(scanActivity, captureClass);
				scanIntent.setAction("com.google.zxing.client.android.SCAN");
				scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				// Copy the extras into the intent by their value type
				for (Map.Entry entry : (Set<Map.Entry>) extras.entrySet()) {
					// Intent.putExtra is overloaded per type, so each value is cast to its own
					// type; for example SCAN_ORIENTATION_LOCKED and BEEP_ENABLED both take the
					// Boolean branch.
					String key = (String) entry.getKey();
					Object value = entry.getValue();

					if (value instanceof Integer) {
						scanIntent.putExtra(key, (Integer) value);
					} else if (value instanceof Long) {
						scanIntent.putExtra(key, (Long) value);
					} else if (value instanceof Boolean) {
						scanIntent.putExtra(key, (Boolean) value);
					} else if (value instanceof Double) {
						scanIntent.putExtra(key, (Double) value);
					} else if (value instanceof Float) {
						scanIntent.putExtra(key, (Float) value);
					} else if (value instanceof Bundle) {
						scanIntent.putExtra(key, (Bundle) value);
					} else if (value instanceof int[]) {
						scanIntent.putExtra(key, (int[]) value);
					} else if (value instanceof long[]) {
						scanIntent.putExtra(key, (long[]) value);
					} else if (value instanceof boolean[]) {
						scanIntent.putExtra(key, (boolean[]) value);
					} else if (value instanceof double[]) {
						scanIntent.putExtra(key, (double[]) value);
					} else if (value instanceof float[]) {
						scanIntent.putExtra(key, (float[]) value);
					} else if (value instanceof String[]) {
						scanIntent.putExtra(key, (String[]) value);
					} else {
						// Any other type, String included, is stored as its toString() text, so
						// extras must hold no null values.
						scanIntent.putExtra(key, value.toString());
					}
				}

				scanActivity.startActivityForResult(scanIntent, integrator.requestCode);
			} break;
		}

		// Returning true marks the click as handled.
		return true;
	}

  /**
   * Selects the click action in onPreferenceClick; onBindEditText does not read it.
   */
  public final int mode;
  public final SettingsActivity.SettingsFragment host;

	public PrefActionHandler(SettingsActivity.SettingsFragment fragment, int modeParam) {
		mode = modeParam;
		host = fragment;
	}

  @Override
	final public void onBindEditText(EditText t) {
		// The number input type brings up a digit keyboard.
		t.setInputType(InputType.TYPE_CLASS_NUMBER);
		// setFilters replaces any filters already on the field with this single one.
		t.setFilters(new InputFilter[]{new LeadingZeroFilter()});
	}
}
