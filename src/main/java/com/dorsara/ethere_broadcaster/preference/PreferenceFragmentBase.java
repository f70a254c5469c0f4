/*
 * Serves as the common base for settings fragments. It keeps list and text preference summaries in
 * step with stored values, and provides helpers for dialogs, toasts, links, a debug e-mail and
 * non-persistent button preferences. The fragment reacts to preference changes only between
 * onResume and onPause. onPause also closes the tracked dialog and toast, and each new one
 * replaces the previous. Subclasses override getTitleRes for the SettingsActivity title, and
 * updateSummary or onSharedPreferenceChanged to handle their own keys.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dorsara.ethere_broadcaster.CameraInfo;
import com.dorsara.ethere_broadcaster.CameraManager;
import com.dorsara.ethere_broadcaster.R;

import java.util.List;
import java.util.Set;

public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String TAG = "Settings";

    /**
     * These hold the one dialog and the one toast currently tracked. Showing a new one dismisses
     * the old first.
     */
    protected AlertDialog mAlert;
    protected Toast mToast;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skips the update when the fragment has no context.
        if(getCtx() == null)
            return;
        updateSummary(key);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered here and removed in onPause, so changes are handled only
        // while the fragment is resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (getActivity() instanceof SettingsActivity) {
            getActivity().setTitle(getTitleRes());
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();

        dismissDialog();
        dismissToast();
    }

    protected void updateSummary(String key) {
        if(key == null)
            return;
        Preference pref = findPreference(key);
        updateSummary(pref);
    }

    /**
     * Lists show the chosen entry's label and text fields show their raw text. Other preference
     * types keep their current summary.
     */
    protected void updateSummary(Preference pref) {
        if(pref == null)
            return;
        if(pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        } else if(pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
    }

    /**
     * Only preferences whose keys already have a stored value are affected, because the keys come
     * from the stored map.
     */
    protected void enableAll(boolean enable) {
        Set<String> names = getPreferenceScreen().getSharedPreferences().getAll().keySet();
        for(String key : names) {
            Preference pref = findPreference(key);
            if(pref != null)
                pref.setEnabled(enable);
        }
    }

    protected Context getCtx() {
        // Below API 23 this falls back to the hosting activity.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getContext() : getActivity();
    }

    protected void showDialog(int title, int msg) {
        Context ctx = getCtx();
        if(ctx == null)
            return;
        showDialog(new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true));
    }

    /**
     * Does nothing when the activity is gone or finishing. Otherwise it dismisses the previous
     * dialog and keeps a reference to the new one.
     */
    protected void showDialog(androidx.appcompat.app.AlertDialog.Builder builder) {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing())
            return;
        dismissDialog();
        mAlert = builder.show();
    }

    private void dismissDialog() {
        if(mAlert != null && mAlert.isShowing())
            mAlert.dismiss();
    }

    protected void showToast(int msg) {
        showToast(getString(msg));
    }

    protected void showToast(String msg) {
        Context ctx = getCtx();
        if(ctx == null)
            return;
        showToast(Toast.makeText(ctx, msg, Toast.LENGTH_LONG));
    }

    /**
     * Cancels the previous toast first, so rapid calls show only the latest message.
     */
    protected void showToast(Toast toast) {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing())
            return;
        dismissToast();
        mToast = toast;
        toast.show();
    }

    private void dismissToast() {
        if(mToast == null)
            return;
        mToast.cancel();
        mToast = null;
    }

    /**
     * Parses the resource string as a URI. If no app can view it, a toast reports that no browser
     * is available.
     */
    protected void openLink(int linkResId) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(linkResId)));
            startActivity(i);
        } catch (android.content.ActivityNotFoundException exc) {
            showToast(getString(R.string.no_browser));
        }
    }

    /**
     * Collects device, build and camera details as plain text and offers them through an e-mail
     * chooser. On API 21 and later it lists Camera2 cameras with their physical cameras, and it
     * always lists the legacy Camera API cameras.
     */
    protected void sendCameraInfo() {
        Context ctx = getCtx();
        if(ctx == null)
            return;

        StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER);
        sb.append(" ");
        sb.append(Build.MODEL);
        sb.append(" ");
        sb.append(Build.HARDWARE);
        sb.append(" API ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append("\n");

        sb.append("\nLarix Broadcaster ");
        sb.append("1.1.5");
        sb.append(" build ");
        sb.append(138);
        sb.append("\n");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sb.append("\nCamera2 API:\n");
            List<CameraInfo> list = CameraManager.getCameraList(ctx, true);
            for(CameraInfo info : list) {
                sb.append(info.toString());
                sb.append("\n");
                for(CameraInfo physicalCamera : info.physicalCameras) {
                    sb.append(physicalCamera.toString());
                    sb.append("\n");
                }
            }

            // getConcurrentCameraIds requires API 30, hence the check above Q. Any failure appends
            // its message instead of stopping the report.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                try {
                    android.hardware.camera2.CameraManager cameraManager =
                            (android.hardware.camera2.CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
                    sb.append("\nConcurrent Camera Ids:\n"); // added in API 30
                    Set<Set<String>> conCameras = cameraManager.getConcurrentCameraIds();
                    for (Set<String> cameraIds : conCameras) {
                        for (String s : cameraIds) {
                            sb.append(s);
                            sb.append(" ");
                        }
                        sb.append("\n");
                    }
                } catch (Exception exc) {
                    sb.append(exc.getLocalizedMessage());
                    sb.append("\n");
                }
            }
        }

        sb.append("\nCamera API:\n");
        List<CameraInfo> list = CameraManager.getCameraList(ctx, false);
        for(CameraInfo info : list) {
            sb.append(info.toString());
            sb.append("\n");
        }

        String aEmailList[] = { "feedback@company.example" };

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, aEmailList);
        email.putExtra(Intent.EXTRA_SUBJECT, "Debug details");
        email.putExtra(Intent.EXTRA_TEXT, sb.toString());
        email.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(email, null));
        } catch (ActivityNotFoundException exc) {
            showToast(R.string.no_email);
        }
    }

    protected boolean isIncomingConnection() {
        return false;
    }

    protected void openConnectionWizard(boolean isIncomingConnection) {
        // Extra-large screens open the tablet wizard holder and other screens open the plain
        // wizard. The incoming flag travels as an extra.
        boolean isTablet = (getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        Intent intent = new Intent(getActivity(), isTablet?ConnectionWizardTabletHolder.class : ConnectionWizard.class);
        intent.putExtra("incoming_connection", isIncomingConnection);
        startActivity(intent);
    }

    /**
     * Only a SettingsActivity host is finished, with result RESULT_QUIT; any other host is left
     * open.
     */
    protected void quitApp() {
        Activity activity = getActivity();
        if(activity instanceof SettingsActivity) {
            activity.setResult(SettingsActivity.RESULT_QUIT);
            activity.finish();
        }
    }

    protected Preference buttonPreference(Context context, String key, int title, Preference.OnPreferenceClickListener listener) {
        Preference pref = buttonPreference(context, key, listener);
        pref.setTitle(title);
        return pref;
    }

    protected Preference buttonPreference(Context context, String key, String title, Preference.OnPreferenceClickListener listener) {
        Preference pref = buttonPreference(context, key, listener);
        pref.setTitle(title);
        return pref;
    }

    /**
     * Button preferences are not persisted, so clicking them stores nothing, and they never appear
     * in the stored map that enableAll walks.
     */
    protected Preference buttonPreference(Context context, String key, Preference.OnPreferenceClickListener listener) {
        Preference preference = new Preference(context);
        preference.setKey(key);
        preference.setOnPreferenceClickListener(listener);
        preference.setPersistent(false); // disable save in SharedPreferences
        return preference;
    }

    /**
     * Builds an unsaved row that shows a fixed summary as a hint, with visible setting its initial
     * visibility.
     */
    protected Preference hintPreference(Context context, String key, int summary, boolean visible) {
        Preference pref = new Preference(context);
        pref.setKey(key);
        pref.setPersistent(false);
        pref.setSummary(summary);
        pref.setVisible(visible);
        return pref;
    }

    protected int getTitleRes() {
        return R.string.title_activity_settings;
    }
}
