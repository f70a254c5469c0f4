/*
 * Lets the user choose which back and front cameras, logical and physical, go into a sub-camera
 * list that is kept as a JSON array string in the default shared preferences. On each resume,
 * loadCameras turns the stored array into "id/physical_id" match keys. It then rebuilds the screen
 * with one category per lens direction, holding non-persistent checkboxes whose keys are small
 * JSON objects, and checks the boxes whose keys match. On pause, putCameras turns each checked key
 * back into a JSON object, and the array is written, or the entry is removed when nothing is
 * checked. The two category fields exist only from a load to the next pause.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dorsara.ethere_broadcaster.CameraInfo;
import com.dorsara.ethere_broadcaster.CameraManager;
import com.dorsara.ethere_broadcaster.R;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceFragmentCameraSelect extends PreferenceFragmentBase {
    /**
     * Set by loadCameras and set to null again at the end of onPause; putCameras skips a null
     * category.
     */
    private PreferenceCategory mBackCameras;
    private PreferenceCategory mFrontCameras;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Starts from a placeholder resource; the real entries are added by loadCameras on every
        // resume.
        addPreferencesFromResource(R.xml.pref_dummy);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the stored text is not a JSON array of objects, or an entry has no "id", the stored
        // list is dropped, so the next resume starts with nothing checked instead of failing
        // again.
        try {
            loadCameras();
        } catch (JSONException e) {
            Context ctx = getCtx();
            if (ctx != null) {
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit().remove(getString(R.string.sub_cameras_list_key)).apply();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Context ctx = getCtx();
        if (ctx == null)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Back cameras are collected before front ones, so the saved array keeps that order, with
        // each category's boxes in their display order.
        try {
            JSONArray listSubCameras = new JSONArray();
            putCameras(mBackCameras, listSubCameras);
            putCameras(mFrontCameras, listSubCameras);
            // An empty selection removes the key instead of storing "[]".
            if (listSubCameras.length() > 0) {
                settings.edit().putString(getString(R.string.sub_cameras_list_key),
                        listSubCameras.toString()).apply();

                Log.d("Settings", listSubCameras.toString());
            } else {
                settings.edit().remove(getString(R.string.sub_cameras_list_key)).apply();
                Log.d("Settings", "Don't flip between physical sub-cameras");
            }
        } catch (JSONException e) {
            settings.edit().remove(getString(R.string.sub_cameras_list_key)).apply();
        } finally {
            // Runs even when saving failed; loadCameras creates new categories on the next resume.
            mBackCameras = mFrontCameras = null;
        }
    }

    private void loadCameras() throws JSONException {
        Context ctx = getCtx();
        if (ctx == null)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A null default tells a missing entry apart from a stored array, and a missing entry
        // leaves every box unchecked.
        String prefListSubCameras = settings.getString(getString(R.string.sub_cameras_list_key), null);
        Set<String> checkedCameras = new HashSet<>();
        if (prefListSubCameras != null) {
            JSONArray listSubCameras = new JSONArray(prefListSubCameras);
            for (int i = 0; i < listSubCameras.length(); i++) {
                // getJSONObject throws if an element is not an object, which ends in onResume's
                // catch.
                JSONObject currentJSON = listSubCameras.getJSONObject(i);
                // The match key is id, "/" and physical_id, with optString giving "" when absent, so
                // a logical entry matches its id and "/", and a physical one matches id, "/" and
                // physical id, as built for setChecked below.
                checkedCameras.add(currentJSON.getString("id").concat("/").concat(currentJSON.optString("physical_id")));
            }
        }

        PreferenceScreen screen = getPreferenceScreen();
        // Clearing first keeps repeated resumes from stacking duplicate categories and hints.
        screen.removeAll();
        mBackCameras = new PreferenceCategory(ctx);
        mBackCameras.setTitle(R.string.sub_cameras_back);
        screen.addPreference(mBackCameras);
        mFrontCameras = new PreferenceCategory(ctx);
        mFrontCameras.setTitle(R.string.sub_cameras_front);
        screen.addPreference(mFrontCameras);

        for (CameraInfo cameraInfo : CameraManager.getCameraList(ctx, true)) {
            PreferenceCategory category;
            switch (cameraInfo.lensFacing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    category = mFrontCameras;
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    category = mBackCameras;
                    break;
                default:
                    // A camera that faces neither front nor back, such as an external one, is
                    // skipped together with all of its physical cameras.
                    continue;
            }

            CheckBoxPreference preference = new CheckBoxPreference(ctx);
            // Camera "0" gets the key {"id":"0"}, which matches the stored entry "0/" built from a
            // logical entry.
            preference.setKey(new JSONObject().put("id", cameraInfo.cameraId).toString());
            preference.setTitle(String.format(getString(R.string.logical_camera_list_item), cameraInfo.cameraId));
            // Checkbox state lives only in the widgets until onPause writes the whole array.
            preference.setPersistent(false);
            preference.setChecked(checkedCameras.contains(cameraInfo.cameraId.concat("/")));
            category.addPreference(preference);

            for (CameraInfo physicalCam : cameraInfo.physicalCameras) {
                preference = new CheckBoxPreference(ctx);
                // Logical camera "0" with physical camera "2" gets the key
                // {"id":"0","physical_id":"2"} and matches the stored entry "0/2".
                preference.setKey(new JSONObject().put("id", cameraInfo.cameraId)
                        .put("physical_id", physicalCam.cameraId).toString());
                // The field of view is cast to int, so 78.6 shows as 78.
                preference.setTitle(String.format(getString(R.string.physical_camera_list_item), (int) physicalCam.fov, cameraInfo.cameraId, physicalCam.cameraId));
                preference.setPersistent(false);
                preference.setChecked(checkedCameras.contains(cameraInfo.cameraId.concat("/").concat(physicalCam.cameraId)));
                category.addPreference(preference);
            }
        }
        screen.addPreference(hintPreference(ctx, "select_cameras_hint", R.string.select_cameras_hint, true));
        // A category with no cameras is hidden, so a device without a front camera shows no empty
        // heading.
        mBackCameras.setVisible(mBackCameras.getPreferenceCount() > 0);
        mFrontCameras.setVisible(mFrontCameras.getPreferenceCount() > 0);

    }

    private void putCameras(PreferenceCategory preferences, JSONArray listSubCameras) throws JSONException {
        if (preferences != null) for (int i = 0; i < preferences.getPreferenceCount(); i++) {
            // The cast holds because loadCameras adds nothing but checkboxes to the two
            // categories.
            CheckBoxPreference preference = (CheckBoxPreference) preferences.getPreference(i);
            if (preference.isChecked()) {
                // Each key is parsed back into an object, so the array holds objects such as
                // {"id":"0","physical_id":"2"} rather than quoted strings, which is what
                // loadCameras reads.
                listSubCameras.put(new JSONObject(preference.getKey()));
            }
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_select_cameras;
    }
}
