/*
 * Builds a list of CameraInfo for the device, one per camera the chosen API can read. The camera2
 * path reads CameraCharacteristics for each id and, on Android P and later, also nests the
 * physical cameras of a logical multi-camera; the older path opens each camera in turn to read its
 * parameters and then releases it. A failure for one camera is logged and only that camera is
 * dropped, while a failed id listing leaves the list empty.
 */
package com.dorsara.ethere_broadcaster;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's cameras through android.hardware.camera2 or the older android.hardware.Camera.
 * A camera that can't be read is left out.
 */
public final class CameraManager {
    private static final String TAG = "CameraManager";

    private CameraManager() {
    }

    /** Never null. */
    public static List<CameraInfo> getCameraList(Context ctx, boolean camera2) {
        // A new list per call; it is empty when no camera could be read.
        final List<CameraInfo> list = new ArrayList<>();
        if (camera2) {
            readCamera2(ctx, list);
        } else {
            readCamera(list);
        }
        return list;
    }

    private static void readCamera2(Context ctx, List<CameraInfo> list) {
        final android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        final String[] ids;
        try {
            ids = manager.getCameraIdList();
        } catch (Exception e) {
            Log.e(TAG, "no camera list", e);
            // Without ids there is nothing to read, so the list stays empty.
            return;
        }
        for (String id : ids) {
            try {
                final CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                final CameraInfo info = camera2Info(id, cc);
                // getPhysicalCameraIds exists only from Android P, hence the version check before
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isLogicalMultiCamera(cc)) {
                    for (String physicalId : cc.getPhysicalCameraIds()) {
                        // A failure on any physical camera aborts this whole id, so the logical
                        // camera is skipped too.
                        info.physicalCameras.add(camera2Info(physicalId, manager.getCameraCharacteristics(physicalId)));
                    }
                }
                list.add(info);
            } catch (Exception e) {
                Log.e(TAG, "camera " + id + " skipped", e);
            }
        }
    }

    private static boolean isLogicalMultiCamera(CameraCharacteristics cc) {
        final int[] capabilities = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int capability : capabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                    return true;
                }
            }
        }
        return false;
    }

    private static CameraInfo camera2Info(String id, CameraCharacteristics cc) {
        final CameraInfo info = new CameraInfo(id);
        final Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
        // A camera that reports no facing is treated as external (2).
        info.lensFacing = (facing != null) ? facing : CameraCharacteristics.LENS_FACING_EXTERNAL;

        final StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Sizes usable as MediaRecorder output; with no map or no sizes recordSizes stays empty.
        final Size[] sizes = (map != null) ? map.getOutputSizes(MediaRecorder.class) : null;
        if (sizes != null) {
            info.recordSizes = new Streamer.Size[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                info.recordSizes[i] = new Streamer.Size(sizes[i].getWidth(), sizes[i].getHeight());
            }
        }

        // Auto-exposure target ranges, in frames per second.
        final Range<Integer>[] ranges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            info.fpsRanges = new Streamer.FpsRange[ranges.length];
            for (int i = 0; i < ranges.length; i++) {
                info.fpsRanges[i] = new Streamer.FpsRange(ranges[i].getLower(), ranges[i].getUpper());
            }
        }

        final Range<Integer> exposure = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (exposure != null) {
            info.minExposure = exposure.getLower();
            info.maxExposure = exposure.getUpper();
        }
        final Rational step = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (step != null) {
            // A step of 1/3 is stored as about 0.333.
            info.exposureStep = step.floatValue();
        }

        // horizontal field of view from the sensor width and the first focal length
        final float[] focalLengths = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        final SizeF sensorSize = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (focalLengths != null && focalLengths.length > 0 && focalLengths[0] > 0 && sensorSize != null) {
            // Example: a 6.4 mm wide sensor and a 4.0 mm lens give 2 * atan(0.8) = 77.3 degrees.
            info.fov = (float) Math.toDegrees(2 * Math.atan(sensorSize.getWidth() / (2 * focalLengths[0])));
        }
        return info;
    }

    @SuppressWarnings("deprecation")
    private static void readCamera(List<CameraInfo> list) {
        final int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            // Declared outside the try so the finally block can release a camera that was opened
            // before a later step failed.
            Camera camera = null;
            try {
                final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                // Opening fails when the camera is unavailable, for example held by another app;
                // the catch then skips it.
                camera = Camera.open(i);
                final Camera.Parameters params = camera.getParameters();

                final CameraInfo info = new CameraInfo(Integer.toString(i));
                // Every facing that is not front becomes back, in camera2 numbering, so both paths
                // give the same values.
                info.lensFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;

                List<Camera.Size> sizes = params.getSupportedVideoSizes();
                // getSupportedVideoSizes returns null when video uses the preview sizes, so those
                // are taken instead.
                if (sizes == null) {
                    sizes = params.getSupportedPreviewSizes();
                }
                if (sizes != null) {
                    info.recordSizes = new Streamer.Size[sizes.size()];
                    for (int j = 0; j < sizes.size(); j++) {
                        info.recordSizes[j] = new Streamer.Size(sizes.get(j).width, sizes.get(j).height);
                    }
                }

                // the old API gives frame rates multiplied by 1000
                final List<int[]> ranges = params.getSupportedPreviewFpsRange();
                if (ranges != null) {
                    info.fpsRanges = new Streamer.FpsRange[ranges.size()];
                    for (int j = 0; j < ranges.size(); j++) {
                        final int[] range = ranges.get(j);
                        // The integer division truncates: 15000-30000 becomes 15-30, and 29970
                        // would become 29.
                        info.fpsRanges[j] = new Streamer.FpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000,
                                range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
                    }
                }

                info.minExposure = params.getMinExposureCompensation();
                info.maxExposure = params.getMaxExposureCompensation();
                // fov is not set on this path and stays 0.
                info.exposureStep = params.getExposureCompensationStep();
                list.add(info);
            } catch (Exception e) {
                Log.e(TAG, "camera " + i + " skipped", e);
            } finally {
                if (camera != null) {
                    // Released after every read, failed or not, so the camera is free for the
                    // streamer later.
                    camera.release();
                }
            }
        }
    }
}
