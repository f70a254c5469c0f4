/*
 * Plain holder of one camera's data, filled in by CameraManager, with a one-line summary in
 * toString for logs.
 */
package com.dorsara.ethere_broadcaster;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One camera as CameraManager reads it. lensFacing: 0 front, 1 back, 2 external.
 */
public class CameraInfo {
    public String cameraId;
    /**
     * Uses the CameraCharacteristics LENS_FACING values for both camera APIs.
     */
    public int lensFacing;
    public List<CameraInfo> physicalCameras = new ArrayList<>();
    /**
     * Empty rather than null when the camera reports none, so loops and length checks need no null
     * test.
     */
    public Streamer.Size[] recordSizes = new Streamer.Size[0];
    public Streamer.FpsRange[] fpsRanges = new Streamer.FpsRange[0];
    /**
     * Exposure compensation range in steps; exposureStep is the EV of one step.
     */
    public int minExposure;
    public int maxExposure;
    public float exposureStep;
    /**
     * Horizontal field of view in degrees; stays 0 when it cannot be computed.
     */
    public float fov;

    public CameraInfo(String cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public String toString() {
        final StringBuilder fps = new StringBuilder();
        for (Streamer.FpsRange range : fpsRanges) {
            if (fps.length() > 0) {
                fps.append(", ");
            }
            fps.append(range.fpsMin).append('-').append(range.fpsMax);
        }
        final List<String> physicalIds = new ArrayList<>();
        for (CameraInfo physical : physicalCameras) {
            physicalIds.add(physical.cameraId);
        }
        return String.format(Locale.US,
                "Camera %s: facing %d, fov %.1f, sizes %s, fps [%s], exposure %d..%d step %.3f, physical %s",
                cameraId, lensFacing, fov, Arrays.toString(recordSizes), fps, minExposure, maxExposure,
                exposureStep, physicalIds);
    }
}
