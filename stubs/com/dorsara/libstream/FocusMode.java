/* STAND-IN (com.dorsara.libstream): camera focus, exposure and image settings handed to capture. */
package com.dorsara.libstream;

public class FocusMode {
    /** Camera.Parameters.FOCUS_MODE_* name, e.g. "continuous-video", "auto", "infinity" */
    public String focusMode = "continuous-video";
    /** camera2 CONTROL_AWB_MODE_* */
    public int awbMode = 1;
    /** camera2 CONTROL_AE_ANTIBANDING_MODE_* */
    public int antibandingMode = 3;
    /** steps of the camera's exposure compensation */
    public int exposureCompensation;
    public int videoStabilizationMode;
    public int opticalStabilizationMode;
    public int noiseReductionMode;
}
