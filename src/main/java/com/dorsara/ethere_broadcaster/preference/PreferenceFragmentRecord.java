/*
 * Builds the recording settings screen from XML and wires folder selection that depends on the
 * Android version. On API 26+ both the SAF switch and the folder entry ask the hosting
 * SettingsActivity to open its SAF folder chooser. On API 18 the folder entry opens a file chooser
 * dialog that starts at DCIM and stores the picked path. Whether SAF is in use is read from the
 * stored saf_uri preference, and onResume re-syncs the switch and folder summary from it.
 * updateSummary handles the folder, snapshot format and record duration keys itself and passes all
 * other keys to the base class.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.obsez.android.lib.filechooser.ChooserDialog;
import com.dorsara.ethere_broadcaster.R;
import com.dorsara.ethere_broadcaster.StorageUtils;

import java.io.File;

public final class PreferenceFragmentRecord extends PreferenceFragmentBase {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_record, rootKey);
        Context c = getCtx();
        if (c == null) return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        Preference customDirPreference = findPreference(getString(R.string.pref_custom_dir_key));
        SwitchPreference useSAF = findPreference(getString(R.string.use_saf_key));
        EditTextPreference recordDuration = findPreference(getString(R.string.record_duration_key));
        if (customDirPreference == null || useSAF == null || recordDuration == null) return;

        // The numeric keyboard keeps the text to digits, so the parseInt in updateSummary normally
        // succeeds; empty text still throws and falls back to the base summary.
        recordDuration.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

        // Below API 26 no click handler is attached here, so on API 19 to 25 the folder entry has
        // no handler and is disabled further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            useSAF.setEnabled(false);
            useSAF.setVisible(false);
        } else {
            useSAF.setOnPreferenceClickListener(prefClicked -> {
                // The switch works as a toggle on the stored URI: with none it launches the
                // chooser, and with one it clears it.
                final String saf_uri = prefs.getString(getString(R.string.saf_uri_key), null);
                if (saf_uri == null) {
                    SettingsActivity ctx = (SettingsActivity)getActivity();
                    if (null == ctx) return false;
                    ctx.openFolderChooserDialogSAF();
                }
                else {
                    // After the URI is removed, the summary is refreshed so it falls back to the
                    // default folder text or directory path.
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(getString(R.string.saf_uri_key));
                    editor.apply();
                    useSAF.setChecked(false);
                    updateSummary(getString(R.string.pref_custom_dir_key));
                }
                return false; // return false: don't change checked value; see onResume
            });
            // On API 26+ the folder entry always opens the SAF chooser, whatever the switch state
            // is.
            customDirPreference.setOnPreferenceClickListener(prefClicked -> {
                SettingsActivity ctx = (SettingsActivity)getActivity();
                if (null == ctx) return false;
                ctx.openFolderChooserDialogSAF();
                return false;
            });
        }
        updateSummary(getString(R.string.record_duration_key));
        updateSummary(getString(R.string.pref_snapshot_format_key));
        updateSummary(getString(R.string.pref_snapshot_quality_key));

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // on API 18 the folder is picked with the file chooser dialog
            customDirPreference.setOnPreferenceClickListener(preference -> {
                File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

                // Create FolderChooser Dialog properties
                new ChooserDialog(c)
                        .withFilter(true, false)
                        .withStartFile(dcimDir.getAbsolutePath())
                        .withChosenListener((path, pathFile) -> {
                            // Update Shared Preferences
                            final SharedPreferences.Editor editor = prefs.edit();
                            // The chosen absolute path is saved under the same key whose summary
                            // updateSummary renders.
                            editor.putString(getString(R.string.pref_custom_dir_key), path);
                            editor.apply();
                        })
                        .build()
                        .show();
                // Returning true marks the click as handled.
                return true;
            });
        }
        // The entry is enabled only where a chooser is wired, on API 18 or 26+; on API 21, for
        // example, it is disabled.
        customDirPreference.setEnabled(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    @Override
    protected void updateSummary(String key) {
        // Precedence for the folder summary: a stored SAF URI on API 26+, then a fixed relative
        // description on API 29+, then the StorageUtils directory if it exists as a directory;
        // otherwise the summary is left unchanged.
        if (getString(R.string.pref_custom_dir_key).equals(key)) {
            final Context c = getCtx();
            if (c == null) return;
            Preference customDirPreference = findPreference(key);
            if (customDirPreference == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                final String saf_uri = prefs.getString(getString(R.string.saf_uri_key), null);
                if (saf_uri != null) {
                    customDirPreference.setSummary(saf_uri);
                    return;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final String subdir_suffix = "/" + "E-ThereBroadcaster";
                // With the standard constants this reads "DCIM/E-ThereBroadcaster,
                // Podcasts/E-ThereBroadcaster".
                customDirPreference.setSummary(Environment.DIRECTORY_DCIM + subdir_suffix + ", " + Environment.DIRECTORY_PODCASTS + subdir_suffix);
                return;
            }
            final File targetDirectory = StorageUtils.getDirectory(c);
            if ((null != targetDirectory) && targetDirectory.isDirectory() && targetDirectory.exists()) {
                customDirPreference.setSummary(targetDirectory.getAbsolutePath());
            }
        }
        else if (getString(R.string.pref_snapshot_format_key).equals(key)) {
            final ListPreference format = findPreference(getString(R.string.pref_snapshot_format_key));
            final ListPreference quality = findPreference(getString(R.string.pref_snapshot_quality_key));
            if ((format == null) || (quality == null)) return;
            // The quality list is shown only when the format is not the PNG value.
            quality.setVisible(!format.getValue().equals(getString(R.string.snapshot_png)));
            super.updateSummary(key);
        }
        else if (getString(R.string.record_duration_key).equals(key)) {
            final EditTextPreference recordDuration = findPreference(getString(R.string.record_duration_key));
            if (recordDuration == null) return;
            try {
                // "0" shows the "off" summary and "30" uses the base summary; empty or null text
                // throws, the exception is ignored, and the base summary is used.
                final int duration = Integer.parseInt(recordDuration.getText());
                if (duration == 0) {
                    recordDuration.setSummary(R.string.record_duration_off);
                    return;
                }
            }
            catch(NumberFormatException ignore) {
            }
            super.updateSummary(key);
        }
        else {
            super.updateSummary(key);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context c = getCtx();
        if (c == null) return;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SwitchPreference useSAF = findPreference(getString(R.string.use_saf_key));
        if (useSAF == null) return;
        final String saf_uri = prefs.getString(getString(R.string.saf_uri_key), null);
        // This runs on every resume, so a URI stored or cleared while the chooser was open is
        // reflected in both the switch and the summary.
        useSAF.setChecked(saf_uri!=null);
        updateSummary(getString(R.string.pref_custom_dir_key));
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_record;
    }
}
