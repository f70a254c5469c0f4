/*
 * Developer and advanced options screen. It loads the options from XML, then updateAll() works out
 * which options are enabled and what their summaries say from the developer-options switch, the
 * OpenGL switch and the Android version. Four keys share one change listener that clears stored
 * settings tied to the changed one before the new value is saved, and may show a notice; changing
 * the foreground service or USB camera choice ends in a restart dialog that quits the app when
 * dismissed. updateSummary reruns updateAll and shows a restart notice for the developer, OpenGL
 * and horizon switches.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.dorsara.ethere_broadcaster.R;

public final class PreferenceFragmentDevOptions extends PreferenceFragmentBase
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_developer, rootKey);
        // Sets enabled states and summaries before any listener is attached, so the screen opens
        // in a consistent state.
        updateAll();
        addChangeListener(R.string.pref_horizon_key);
        addChangeListener(R.string.camera_api_key);
        addChangeListener(R.string.pref_foreground_service_key);
        addChangeListener(R.string.usb_camera_key);
        final Preference helpPref = findPreference(getString(R.string.pref_devopts_help_key));
        if (helpPref != null) {
            helpPref.setOnPreferenceClickListener(preference -> {
                showDialog(R.string.devopts_help_title, R.string.devopts_help);
                return true;
            });
        }
        final Preference diagPref = findPreference(getString(R.string.send_diagnostics_key));
        if (diagPref != null) {
            diagPref.setOnPreferenceClickListener(preference -> {
                sendCameraInfo();
                return true;
            });
        }
        // Restricts the buffer size field to digits when its edit dialog binds.
        setOnBindEditTextListener(R.string.max_buffer_items_key, editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
    }

    private void addChangeListener(int resId) {
        final Preference pref = findPreference(getString(resId));
        if (pref != null) {
            pref.setOnPreferenceChangeListener(mChangeListener);
        }
    }

    private void setOnBindEditTextListener(int resId, EditTextPreference.OnBindEditTextListener listener) {
        // The cast expects this key to be an EditTextPreference in the XML; if the key is absent,
        // no listener is set.
        final EditTextPreference pref = (EditTextPreference) findPreference(getString(resId));
        if (pref != null) {
            pref.setOnBindEditTextListener(listener);
        }
    }

    /**
     * The library calls this before storing newValue; returning true lets the value be saved,
     * while the early return of false when there is no context rejects the change.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        final Context context = getCtx();
        if (context == null) {
            return false;
        }
        boolean showRestartDialog = false;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (getString(R.string.pref_horizon_key).equals(preference.getKey())) {
            // Turning horizon on drops the stored vertical video choice, so that setting falls
            // back to its default.
            if ((Boolean) newValue) {
                preferences.edit().remove(getString(R.string.vertical_video_key)).apply();
            }
        } else if (getString(R.string.camera_api_key).equals(preference.getKey())) {
            // Switching camera API clears every stored camera choice, frame-rate range, exposure
            // and video size so none carry over; commit() writes synchronously before the warning
            // appears.
            preferences.edit()
                    .remove(getString(R.string.fps_range_min_key))
                    .remove(getString(R.string.fps_range_max_key))
                    .remove(getString(R.string.pref_exposure_compensation_key))
                    .remove(getString(R.string.video_size_key))
                    .remove(getString(R.string.cam_key))
                    .remove(getString(R.string.sub_cameras_list_key))
                    .commit();
            final AlertDialog.Builder diaBuilder = new AlertDialog.Builder(context)
                    .setMessage(R.string.camera_api_warning)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true);
            showDialog(diaBuilder);
        } else if (getString(R.string.pref_foreground_service_key).equals(preference.getKey())) {
            // The foreground service and USB camera options clear each other and the radio mode
            // setting, so changing one resets the others to their defaults.
            showRestartDialog = true;
            preferences.edit()
                    .remove(getString(R.string.usb_camera_key))
                    .remove(getString(R.string.radio_mode_key))
                    .commit();
        } else if (getString(R.string.usb_camera_key).equals(preference.getKey())) {
            showRestartDialog = true;
            preferences.edit()
                    .remove(getString(R.string.pref_foreground_service_key))
                    .remove(getString(R.string.radio_mode_key))
                    .commit();
        }
        if (showRestartDialog) {
            // The app quits when this dialog is dismissed, by OK or by cancelling, so the change
            // takes effect on the next start.
            final AlertDialog.Builder diaBuilder = new AlertDialog.Builder(context)
                    .setTitle(R.string.devopts_restart_title)
                    .setMessage(R.string.service_restart_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true)
                    .setOnDismissListener(dialogInterface -> quitApp());
            showDialog(diaBuilder);
        }
        return true;
    };

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_advanced_options;
    }

    @Override
    protected void updateSummary(final String key) {
        final Preference pref = findPreference(key);
        if (pref == null) {
            return;
        }
        updateAll();

        // Only these three switches show the restart notice; other keys only refresh the enabled
        // states.
        if (key.equals(getString(R.string.pref_devopts_key)) ||
                key.equals(getString(R.string.pref_opengl_key)) ||
                key.equals(getString(R.string.pref_horizon_key))) {
            showDialog(R.string.devopts_restart_title, R.string.devopts_restart_info);
        }
    }

    private void updateAll() {
        final SwitchPreference devOptions = (SwitchPreference) findPreference(getString(R.string.pref_devopts_key));
        final SwitchPreference serviceOption = (SwitchPreference) findPreference(getString(R.string.pref_foreground_service_key));
        final ListPreference idleOption = (ListPreference) findPreference(getString(R.string.idle_timeout_key));
        final SwitchPreference openGL = (SwitchPreference) findPreference(getString(R.string.pref_opengl_key));
        final ListPreference camApi = (ListPreference) findPreference(getString(R.string.camera_api_key));
        final SwitchPreference horizon = (SwitchPreference) findPreference(getString(R.string.pref_horizon_key));
        final EditTextPreference maxBuffer = (EditTextPreference) findPreference(getString(R.string.max_buffer_items_key));
        final PreferenceCategory usbCat = (PreferenceCategory) findPreference(getString(R.string.pref_category_usb_camera_key));
        final SwitchPreference usbCamera = (SwitchPreference) findPreference(getString(R.string.usb_camera_key));
        // All nine preferences must exist; if any is missing the method returns without changing
        // anything, including the volume keys summary.
        if (devOptions == null || serviceOption == null || idleOption == null || openGL == null ||
                camApi == null || horizon == null || maxBuffer == null || usbCat == null || usbCamera == null) {
            return;
        }
        // The camera API choice is shown only on Android 5.0 (API 21) and later.
        camApi.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // Below API 18 the screen goes through enableAll(false) instead of the rules below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            enableAll(false);
        } else {
            // With developer options on, OpenGL and buffer size are editable and horizon also
            // needs OpenGL, while service, idle timeout and the USB category are locked. With
            // developer options on and OpenGL off, OpenGL is enabled, horizon is disabled and
            // service is disabled.
            openGL.setEnabled(devOptions.isChecked());
            horizon.setEnabled(devOptions.isChecked() && openGL.isChecked());
            maxBuffer.setEnabled(devOptions.isChecked());
            serviceOption.setEnabled(!devOptions.isChecked());
            idleOption.setEnabled(!devOptions.isChecked());
            usbCat.setEnabled(!devOptions.isChecked());

            // The locked options' summaries tell the user to disable developer options.
            if (devOptions.isChecked()) {
                serviceOption.setSummary(R.string.disable_devoptions);
                usbCamera.setSummary(R.string.disable_devoptions);
            } else {
                serviceOption.setSummary(R.string.pref_foreground_service_summary);
                usbCamera.setSummary(R.string.usb_camera_summary);
            }
        }
        // Calls the base implementation directly, because this class's own updateSummary would
        // call updateAll again.
        super.updateSummary(getString(R.string.volume_keys_action_key));
    }
}
