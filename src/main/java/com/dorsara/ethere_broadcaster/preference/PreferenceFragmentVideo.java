/*
 * Builds the video settings screen from the prefs_video resource and keeps its lists in step with
 * the chosen camera, the device's API level and the encoder capabilities SettingsUtils reports.
 * onCreatePreferences first fills the camera list, kept in mCameraList, and the codec profile
 * lists, then calls updateAll, which runs updateSummary for each key. The camera key rebuilds the
 * video size, fps range and exposure lists for the camera that findCameraInfo looks up in
 * mCameraList. A chosen fps range is stored as a list index and is turned here into separate min
 * and max keys. onSharedPreferenceChanged reacts to later edits by toggling dependent items,
 * showing hints or asking for a restart.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.dorsara.ethere_broadcaster.CameraInfo;
import com.dorsara.ethere_broadcaster.CameraManager;
import com.dorsara.ethere_broadcaster.R;
import com.dorsara.ethere_broadcaster.SettingsUtils;
import com.dorsara.libstream.Streamer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PreferenceFragmentVideo extends PreferenceFragmentBase {
    /**
     * Cameras reported by CameraManager for the current camera API. initCamList sets it and
     * findCameraInfo searches it, so it must be filled before any camera-dependent summary is
     * updated.
     */
    private List<CameraInfo> mCameraList;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_video, rootKey);

        final SwitchPreference vertFull = (SwitchPreference) findPreference(getString(R.string.vertical_video_key));
        final SwitchPreference adjustOrientation = (SwitchPreference) findPreference(getString(R.string.adjust_stream_orientation_key));
        final ListPreference adaptiveBitrateMode = (ListPreference) findPreference(getString(R.string.adaptive_bitrate_key));
        final Preference adaptiveFps = findPreference(getString(R.string.adaptive_fps_key));
        final ListPreference videoCodec = (ListPreference) findPreference(getString(R.string.video_codec_key));
        final ListPreference opticalStabilizationMode = (ListPreference) findPreference(getString(R.string.optical_stabilization_mode_key));
        final ListPreference noiseReductionMode = (ListPreference) findPreference(getString(R.string.noise_reduction_mode_key));

        final EditTextPreference bitrate = (EditTextPreference) findPreference(getString(R.string.bitrate_key));
        final EditTextPreference keyFrameInterval = (EditTextPreference) findPreference(getString(R.string.key_frame_interval_key));
        final SwitchPreference foregroundService = (SwitchPreference) findPreference(getString(R.string.pref_foreground_service_key));

        // If the resource lacks any of these items, nothing else is set up: no camera list, no
        // summaries and no API-level gating.
        if (vertFull == null || adjustOrientation == null || adaptiveBitrateMode == null || adaptiveFps == null || videoCodec == null
         || opticalStabilizationMode == null || noiseReductionMode == null || bitrate == null ||keyFrameInterval == null || foregroundService == null) {
            return;
        }
        // Shows a numeric keyboard and accepts only digits in the bitrate and key frame interval
        // dialogs; the listener runs each time a dialog binds its EditText.
        bitrate.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        keyFrameInterval.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

        // Order matters: initCamList sets mCameraList and fixes the camera value before updateAll
        // asks findCameraInfo for the camera, and the profile lists need their entries before
        // their summaries are updated.
        initCamList();
        initProfilesList();
        updateAll();

        // The blocks below disable items by API level; on newer devices those items keep the
        // enabled state the resource gives them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            vertFull.setEnabled(false);
            adjustOrientation.setEnabled(false);
            foregroundService.setEnabled(false);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            adaptiveBitrateMode.setEnabled(false);
            adaptiveFps.setEnabled(false);
        } else {
            // On API 19 and up, adaptive fps stays disabled while the adaptive bitrate mode is 0,
            // the same rule onSharedPreferenceChanged applies when the mode changes later.
            int mode = Integer.parseInt(adaptiveBitrateMode.getValue());
            if (mode == 0) {
                adaptiveFps.setEnabled(false);
            }
        }

        // Codec choice is offered only on API 21 and up, and only when SettingsUtils returns a
        // codec for the HEVC type; otherwise the list is disabled and keeps its stored value.
        videoCodec.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SettingsUtils.selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC) != null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            opticalStabilizationMode.setEnabled(false);
            noiseReductionMode.setEnabled(false);
        }
    }

    /**
     * Fills the camera list with one entry per camera, labelled by lens direction and keyed by
     * camera id, and hides the sub-camera item unless there is something to pick.
     */
    private void initCamList() {
        final ListPreference camPref = (ListPreference) findPreference(getString(R.string.cam_key));
        final Preference subCameraPref = findPreference(getString(R.string.sub_camera_select_fragment_key));

        if (camPref == null || subCameraPref == null) {
            return;
        }

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // The API choice decides which cameras, ids and capabilities CameraManager reports, and so
        // what every camera-dependent list shows.
        final boolean camera2 = SettingsUtils.isUsingCamera2(ctx);

        mCameraList = CameraManager.getCameraList(ctx, camera2);
        // The sub-camera item is shown with Camera2 when more than two cameras are listed, or with
        // either API when any camera has physical cameras; Camera2 with one back and one front
        // camera and no physical cameras hides it.
        boolean showSubCamera = camera2 && mCameraList.size() > 2;
        for (CameraInfo caminfo : mCameraList) {
            if (caminfo.physicalCameras.size() > 0) {
                showSubCamera = true;
                break;
            }
        }
        subCameraPref.setVisible(showSubCamera);

        // With no cameras the list is disabled and shows a notice; the stored value is left as it
        // is.
        if (mCameraList == null || mCameraList.isEmpty()) {
            camPref.setEnabled(false);
            camPref.setSummary(getString(R.string.no_camera_found));
            return;
        }

        camPref.setEnabled(true);

        final String[] entries = new String[mCameraList.size()];
        final String[] entryValues = new String[mCameraList.size()];
        // The stored id is checked against the ids found now, since it may not be among the
        // cameras reported on this run.
        final String valueId = camPref.getValue();

        boolean valueFound = false;
        for (int i = 0; i < mCameraList.size(); i++) {
            final CameraInfo camInfo = mCameraList.get(i);
            // Labels come from format strings that take the camera id, so a back camera with id
            // "0" gets the camera_back text filled with "0"; an unknown lens direction shows the
            // bare id.
            switch (camInfo.lensFacing) {
                case CameraCharacteristics.LENS_FACING_BACK:
                    entries[i] = String.format(getString(R.string.camera_back), camInfo.cameraId);
                    break;
                case CameraCharacteristics.LENS_FACING_FRONT:
                    entries[i] = String.format(getString(R.string.camera_front), camInfo.cameraId);
                    break;
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                    entries[i] = String.format(getString(R.string.camera_external), camInfo.cameraId);
                    break;
                default:
                    entries[i] = camInfo.cameraId;
            }
            entryValues[i] = camInfo.cameraId;
            if (entryValues[i].equals(valueId)) {
                valueFound = true;
            }
        }

        camPref.setEntries(entries);
        camPref.setEntryValues(entryValues);

        // An unknown stored id falls back to the first camera, so findCameraInfo can match it
        // later.
        if (!valueFound) {
            camPref.setValue(entryValues[0]);
        }
        camPref.setSummary(camPref.getEntry());
    }

    /**
     * Entry values are positions in recordSizes, not the sizes themselves, so a stored value
     * points at a different size after a camera change. A stored position beyond the new list is
     * reset: with 3 sizes and stored "5", "5" is not found and "0", the first size, is chosen.
     */
    private void initVideoSize(CameraInfo camInfo) {
        final ListPreference vSize = (ListPreference) findPreference(getString(R.string.video_size_key));
        if (vSize == null) {
            return;
        }

        // With no camera the list is disabled and keeps whatever entries it had; the summary shows
        // the current entry, or none if the value matches no entry.
        if (camInfo == null) {
            vSize.setEnabled(false);
            vSize.setSummary(vSize.getEntry());
            return;
        } else {
            vSize.setEnabled(true);
        }

        final String[] entries = new String[camInfo.recordSizes.length];
        final String[] entryValues = new String[camInfo.recordSizes.length];
        final String valueId = vSize.getValue();

        boolean valueFound = false;
        for (int i = 0; i < camInfo.recordSizes.length; i++) {
            entries[i] = camInfo.recordSizes[i].toString();
            entryValues[i] = Integer.toString(i);
            if (entryValues[i].equals(valueId)) {
                valueFound = true;
            }
        }

        vSize.setEntries(entries);
        vSize.setEntryValues(entryValues);

        if (!valueFound) {
            vSize.setValue(entryValues[0]);
        }
        vSize.setSummary(vSize.getEntry());
    }

    /**
     * Offers "none" at value 0, followed by the camera's fps ranges at values 1 to n, so value i
     * stands for fpsRanges[i - 1], the mapping updateSummary uses when it stores min and max.
     */
    private void initFpsRanges(CameraInfo camInfo) {
        final ListPreference fpsList = (ListPreference) findPreference(getString(R.string.fps_range_key));
        if (fpsList == null) {
            return;
        }
        final Context context = getCtx();
        if (context == null) {
            return;
        }
        // Fewer than two ranges leave nothing to choose, so the list is disabled and any stored
        // min and max are removed.
        if (camInfo != null && camInfo.fpsRanges != null && camInfo.fpsRanges.length >= 2) {
            // Preselects the range SettingsUtils.fpsRange returns for the stored settings; if no
            // listed range equals it, "none" at 0 stays selected.
            final Streamer.FpsRange fpsRange = SettingsUtils.fpsRange(context);

            final int size = camInfo.fpsRanges.length;
            final String[] entries = new String[size + 1];
            final String[] entryValues = new String[size + 1];
            int ix = 0;
            entries[ix] = getString(R.string.fps_range_none);
            entryValues[ix] = Integer.toString(ix);

            int foundValue = ix;
            for (Streamer.FpsRange range : camInfo.fpsRanges) {
                ix++;
                // Equal bounds show as one fixed rate, others as a span: {30000, 30000} shows 30
                // through the fixed format, {15, 30} shows 15 and 30 through the variable format.
                if (range.fpsMin == range.fpsMax) {
                    entries[ix] = String.format(getString(R.string.fps_range_fixed), fps(range.fpsMax));
                } else {
                    entries[ix] = String.format(getString(R.string.fps_range_variable), fps(range.fpsMin), fps(range.fpsMax));
                }
                entryValues[ix] = Integer.toString(ix);
                if (range.equals(fpsRange)) {
                    foundValue = ix;
                }
            }

            fpsList.setEnabled(true);

            fpsList.setEntries(entries);
            fpsList.setEntryValues(entryValues);
            // Setting the value here overwrites the stored index with the position of the matching
            // range, so the index follows the stored min and max rather than the other way round.
            fpsList.setValue(entryValues[foundValue]);
            fpsList.setSummary(entries[foundValue]);
        } else {
            fpsList.setEnabled(false);
            fpsList.setSummary(getString(R.string.fps_range_none));
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove(getString(R.string.fps_range_min_key))
                    .remove(getString(R.string.fps_range_max_key))
                    .apply();
        }
    }

    /**
     * Scales rates given in thousandths of a frame per second down to whole fps: 30000 gives 30,
     * while 15 stays 15. Any value of 1000 or more is treated as scaled and the division
     * truncates, so 29970 gives 29.
     */
    private int fps(int fps) {
        return fps >= 1000 ? fps / 1000 : fps;
    }

    /**
     * Builds one entry per integer compensation step from minExposure to maxExposure; entry values
     * are the step numbers and labels are the resulting EV.
     */
    private void initExposure(CameraInfo camInfo) {
        final ListPreference exposureCompensation = (ListPreference) findPreference(getString(R.string.pref_exposure_compensation_key));
        if (exposureCompensation == null) {
            return;
        }

        if (camInfo == null) {
            exposureCompensation.setEnabled(false);
            exposureCompensation.setSummary(exposureCompensation.getEntry());
        } else {
            exposureCompensation.setEnabled(true);

            // With minExposure at or below zero this equals max - min + 1, the number of loop
            // steps; min -4 and max 4 give 1 + 4 + 4 = 9 entries.
            final int count = 1 + camInfo.maxExposure + Math.abs(camInfo.minExposure);

            final String[] entries = new String[count];
            final String[] entryValues = new String[count];

            // Labels start at minExposure times exposureStep and grow by exposureStep per entry.
            // With min -4 and step 0.5 that gives -2, -1.5 … 2.
            float exposureValue = camInfo.minExposure * camInfo.exposureStep;
            final DecimalFormat df = new DecimalFormat("0.#");

            int i = 0;
            for (int exposureCompensationValue = camInfo.minExposure; exposureCompensationValue <= camInfo.maxExposure; exposureCompensationValue++) {
                entryValues[i] = Integer.toString(exposureCompensationValue);
                // Step 0 is labelled "0" directly, because the running float sum can drift
                // slightly off zero and DecimalFormat could then print "-0".
                entries[i] = (exposureCompensationValue == 0) ? "0" : df.format(exposureValue);
                exposureValue += camInfo.exposureStep;
                i++;
            }
            exposureCompensation.setEntries(entries);
            exposureCompensation.setEntryValues(entryValues);

            // No value is set here, so the summary shows no entry when the stored value is not one
            // of the new step numbers.
            exposureCompensation.setSummary(exposureCompensation.getEntry());
        }
    }

    /**
     * Returns the CameraInfo whose id equals the camera list's value, or null when the item is
     * missing or no camera matches. It reads mCameraList, so initCamList must have run first.
     */
    private CameraInfo findCameraInfo() {
        final ListPreference camera = (ListPreference) findPreference(getString(R.string.cam_key));
        if (camera == null) {
            return null;
        }
        CameraInfo camInfo = null;
        final String value = camera.getValue();
        for (CameraInfo info : mCameraList) {
            if (info.cameraId.equals(value)) {
                camInfo = info;
                break;
            }
        }
        return camInfo;
    }

    @Override
    protected void updateSummary(String key) {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // A camera change rebuilds the three lists whose entries depend on the camera before the
        // camera summary itself is set.
        if (getString(R.string.cam_key).equals(key)) { // Camera
            CameraInfo camInfo = findCameraInfo();
            initVideoSize(camInfo);
            initFpsRanges(camInfo);
            initExposure(camInfo);

            super.updateSummary(key);
        } else if (getString(R.string.fps_range_key).equals(key)) {
            final ListPreference fpsList = (ListPreference) findPreference(key);
            if (fpsList == null) {
                return;
            }

            final SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(ctx)
                    .edit();

            // The list value is an index, as set up in initFpsRanges; a value that is not a number
            // clears the min and max keys and leaves the summary as it was.
            int ix;
            try {
                ix = Integer.parseInt(fpsList.getValue());
            } catch (NumberFormatException e) {
                editor.remove(getString(R.string.fps_range_min_key))
                        .remove(getString(R.string.fps_range_max_key))
                        .apply();
                return;
            }
            // Index 0 is "none", so the min and max keys are removed.
            if (ix <= 0) {
                editor.remove(getString(R.string.fps_range_min_key))
                        .remove(getString(R.string.fps_range_max_key))
                        .apply();
            } else {
                CameraInfo camInfo = findCameraInfo();
                // Index i maps to fpsRanges[i - 1]: value "2" stores the second range's fpsMin and
                // fpsMax. If the camera has fewer ranges than the index, the keys are left as they
                // were.
                if (camInfo != null && camInfo.fpsRanges != null && camInfo.fpsRanges.length >= ix) {
                    editor.putInt(getString(R.string.fps_range_min_key), camInfo.fpsRanges[ix - 1].fpsMin)
                            .putInt(getString(R.string.fps_range_max_key), camInfo.fpsRanges[ix - 1].fpsMax)
                            .apply();
                }
            }
            super.updateSummary(key);
        } else if (getString(R.string.bitrate_key).equals(key)) {
            final EditTextPreference bitrate = (EditTextPreference) findPreference(key);
            if (bitrate == null) {
                return;
            }
            // The raw text goes into the kbps format string as it is; nothing is parsed here.
            bitrate.setSummary(String.format(getString(R.string.kbps), bitrate.getText()));
        } else if (getString(R.string.key_frame_interval_key).equals(key)) {
            final EditTextPreference keyFrameInterval = (EditTextPreference) findPreference(key);
            if (keyFrameInterval == null) {
                return;
            }
            keyFrameInterval.setSummary(String.format(getString(R.string.second), keyFrameInterval.getText()));
        } else if (getString(R.string.adaptive_bitrate_key).equals(key)) {
            final ListPreference adaptiveBitrateMode = (ListPreference) findPreference(getString(R.string.adaptive_bitrate_key));
            if (adaptiveBitrateMode == null) {
                return;
            }
            String summary;
            // Modes 1 and 2 get explanatory summaries; any other mode falls back to the base
            // summary.
            switch (Integer.parseInt(adaptiveBitrateMode.getValue())) {
                case 1:
                    summary = getString(R.string.adaptive_bitrate_mode1_info);
                    break;
                case 2:
                    summary = getString(R.string.adaptive_bitrate_mode2_info);
                    break;
                default:
                    super.updateSummary(key);
                    return;
            }
            adaptiveBitrateMode.setSummary(summary);
        } else {
            super.updateSummary(key);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base handling runs first, and the branches below add the side effects of this
        // screen.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // Either stabilization setting shows the same hint each time it changes.
        if (ctx.getString(R.string.video_stabilization_mode_key).equals(key) || ctx.getString(R.string.optical_stabilization_mode_key).equals(key)) {
            showToast(ctx.getString(R.string.video_stabilization_hint));
        } else if (ctx.getString(R.string.adaptive_bitrate_key).equals(key)) {
            final ListPreference adaptiveBitrateMode = (ListPreference) findPreference(ctx.getString(R.string.adaptive_bitrate_key));
            final Preference adaptiveFps = findPreference(ctx.getString(R.string.adaptive_fps_key));
            if (adaptiveBitrateMode == null || adaptiveFps == null) {
                return;
            }
            // Adaptive fps is usable only while an adaptive bitrate mode other than 0 is chosen.
            adaptiveFps.setEnabled(Integer.parseInt(adaptiveBitrateMode.getValue()) != 0);
        } else if (ctx.getString(R.string.pref_foreground_service_key).equals(key)) {
            // A change to the foreground service setting takes effect only after a restart.
            // Dismissing the dialog, whether by OK or by cancelling, clears the USB camera and
            // radio mode settings and quits the app.
            showDialog((new AlertDialog.Builder(ctx))
                    .setTitle(R.string.devopts_restart_title)
                    .setMessage(R.string.service_restart_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true)
                    .setOnDismissListener(dialogInterface -> {
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                        // commit writes synchronously, so the removals reach storage before
                        // quitApp runs, which apply would not guarantee.
                        preferences.edit()
                                .remove(ctx.getString(R.string.usb_camera_key))
                                .remove(ctx.getString(R.string.radio_mode_key))
                                .commit();
                        quitApp();
                    }));
        } else if (ctx.getString(R.string.video_codec_key).equals(key)) {
            final ListPreference avcCodecProfile = (ListPreference) findPreference(ctx.getString(R.string.avc_codec_profile_key));
            final ListPreference hevcCodecProfile = (ListPreference) findPreference(ctx.getString(R.string.hevc_codec_profile_key));
            if (avcCodecProfile == null || hevcCodecProfile == null) {
                return;
            }
            // Reads the new codec from the changed preferences, defaulting to AVC, and shows only
            // that codec's profile list; any other value hides both lists.
            final String videoCodec = sharedPreferences.getString(ctx.getString(R.string.video_codec_key), MediaFormat.MIMETYPE_VIDEO_AVC);
            avcCodecProfile.setVisible(MediaFormat.MIMETYPE_VIDEO_AVC.equals(videoCodec));
            hevcCodecProfile.setVisible(MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoCodec));
        }
    }

    /**
     * Refreshes every summary on the screen. The camera key goes first because it rebuilds the
     * video size, fps range and exposure lists that the following calls summarize.
     */
    private void updateAll() {
        updateSummary(getString(R.string.cam_key));
        updateSummary(getString(R.string.video_size_key));
        updateSummary(getString(R.string.fps_range_key));

        updateSummary(getString(R.string.pref_focus_mode_key));
        updateSummary(getString(R.string.pref_awb_mode_key));
        updateSummary(getString(R.string.pref_antibanding_mode_key));
        updateSummary(getString(R.string.pref_exposure_compensation_key));
        updateSummary(getString(R.string.video_stabilization_mode_key));
        updateSummary(getString(R.string.optical_stabilization_mode_key));
        updateSummary(getString(R.string.bitrate_key));
        updateSummary(getString(R.string.key_frame_interval_key));
        updateSummary(getString(R.string.video_codec_key));
        updateSummary(getString(R.string.adaptive_bitrate_key));
        updateSummary(getString(R.string.noise_reduction_mode_key));

        updateSummary(getString(R.string.avc_codec_profile_key));
        updateSummary(getString(R.string.hevc_codec_profile_key));
    }

    /**
     * Fills both profile lists from the device's codecs, restores each stored profile with the
     * "none" value as default, and shows only the list for the codec SettingsUtils.videoType
     * reports.
     */
    private void initProfilesList() {
        final Context context = getCtx();
        final ListPreference avcCodecProfile = (ListPreference) findPreference(getString(R.string.avc_codec_profile_key));
        final ListPreference hevcCodecProfile = (ListPreference) findPreference(getString(R.string.hevc_codec_profile_key));

        if (context == null || avcCodecProfile == null || hevcCodecProfile == null) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String videoCodec = SettingsUtils.videoType(context);

        fillProfileslist(avcCodecProfile, MediaFormat.MIMETYPE_VIDEO_AVC, SettingsUtils.AVC_PROFILES, SettingsUtils.AVC_LEVELS);
        // The value is set after the entries are filled, so the summary can resolve it against the
        // new entries.
        avcCodecProfile.setValue(prefs.getString(getString(R.string.avc_codec_profile_key), getString(R.string.option_value_none)));
        avcCodecProfile.setVisible(MediaFormat.MIMETYPE_VIDEO_AVC.equals(videoCodec));

        fillProfileslist(hevcCodecProfile, MediaFormat.MIMETYPE_VIDEO_HEVC, SettingsUtils.HEVC_PROFILES, SettingsUtils.HEVC_LEVELS);
        hevcCodecProfile.setValue(prefs.getString(getString(R.string.hevc_codec_profile_key), getString(R.string.option_value_none)));
        hevcCodecProfile.setVisible(MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoCodec));
    }

    /**
     * Replaces the list's entries with "none" plus each profile that the codec for codecType
     * reports and profileNames has a name for; below API 21, or without a codec, the resource
     * entries stay.
     */
    private void fillProfileslist(ListPreference listPreference, String codecType, Map<Integer, String> profileNames, Map<Integer, String> levelNames) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        final MediaCodecInfo mediaCodecInfo = SettingsUtils.selectCodec(codecType);
        if (mediaCodecInfo == null) {
            return;
        }

        final List<CharSequence> names = new ArrayList<>();
        final List<CharSequence> values = new ArrayList<>();

        names.add(getString(R.string.option_none));
        values.add(getString(R.string.option_value_none));

        int validCodecProfiles = 0;
        final MediaCodecInfo.CodecProfileLevel[] codecProfileLevels = mediaCodecInfo.getCapabilitiesForType(codecType).profileLevels;
        for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : codecProfileLevels) {
            // Only profiles named in profileNames are listed, each once, although an encoder
            // reports a profile at every level it supports.
            final String name = profileNames.get(codecProfileLevel.profile);
            // The duplicate check compares string forms because values holds each profile number
            // as text.
            if (name != null && !values.contains(Integer.toString(codecProfileLevel.profile))) {
                names.add(name);
                values.add(Integer.toString(codecProfileLevel.profile));
                validCodecProfiles++;
            }
        }

        listPreference.setEntries(names.toArray(new CharSequence[names.size()]));
        listPreference.setEntryValues(values.toArray(new CharSequence[values.size()]));
        listPreference.setEnabled(validCodecProfiles > 1); // more than one known profile besides "None"
    }

    /**
     * Gives the base fragment the title resource for this screen.
     */
    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_video;
    }
}
