package com.dorsara.ethere_broadcaster;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGLBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class CameraListUtils {
    private static final String TAG = "CameraListUtils";

    private CameraListUtils() {
    }

    /**
     * Hands the cameras to flip between to the builder, the active one first: with Camera2 and
     * sub-cameras chosen in sub_cameras_list_key (a JSON array of {"id", optional "physical_id"}),
     * those; else the first back and the first front camera. True when more than one was added.
     */
    public static boolean addCameras(Context ctx, StreamerGLBuilder builder, List<CameraInfo> list,
                                     CameraInfo activeCamera, Streamer.Size videoSize, boolean camera2) {
        builder.setCameraId(activeCamera.cameraId);
        builder.addCamera(activeCamera.cameraId, null, videoSize);
        int count = 1;

        final String subCameras = camera2 ? PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.sub_cameras_list_key), null) : null;
        if (subCameras != null) {
            try {
                final JSONArray array = new JSONArray(subCameras);
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject camera = array.getJSONObject(i);
                    final String id = camera.getString("id");
                    final String physicalId = camera.optString("physical_id", null);
                    // the active logical camera is already in
                    if (physicalId == null && id.equals(activeCamera.cameraId)) {
                        continue;
                    }
                    builder.addCamera(id, physicalId, videoSize);
                    count++;
                }
                return count > 1;
            } catch (JSONException e) {
                Log.e(TAG, "bad sub-camera list " + subCameras, e);
            }
        }

        // flip between back and front: add the first camera of each facing the active one lacks
        for (int facing = 1; facing >= 0; facing--) {
            if (facing == activeCamera.lensFacing) {
                continue;
            }
            for (CameraInfo info : list) {
                if (info.lensFacing == facing) {
                    builder.addCamera(info.cameraId, null, videoSize);
                    count++;
                    break;
                }
            }
        }
        return count > 1;
    }
}
