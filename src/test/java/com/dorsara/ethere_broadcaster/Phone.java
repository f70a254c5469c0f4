/*
 * Registers phone hardware with Robolectric's shadows: two cameras and a connected Wi-Fi network.
 * The back camera has id "0" and the front camera id "1", in both camera2 and the old Camera API.
 * Each camera has three output sizes, fps ranges up to 30 and an exposure compensation range. An
 * AVC and an AAC encoder are added to the codec list. Tests call setUp from @Before, so the app
 * finds this hardware when it opens the screen. encoder builds each codec entry from a mime type,
 * one profile and its levels.
 */
package com.dorsara.ethere_broadcaster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Sets up the host's devices the way a phone has them: a back and a front camera, AVC and AAC encoders, a network. */
public final class Phone {
    /**
     * Only static members; never instantiated.
     */
    private Phone() {
    }

    public static void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        android.hardware.camera2.CameraManager cm = ctx.getSystemService(android.hardware.camera2.CameraManager.class);
        // The loop index serves as both the camera2 id string and the old API's camera index, so
        // the two APIs agree on which camera is back and which is front.
        for (int i = 0; i < 2; i++) {
            int facing = i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
            CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(chars);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            // Output sizes 1920×1080, 1280×720 and 640×480.
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720))
                    .addOutputSize(new Size(640, 480)).build());
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                    new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
            shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-3, 3));
            // The compensation range is counted in steps of 1/2, so -3..3 means -1.5 to +1.5 EV.
            shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
            shadowOf(cm).addCamera(String.valueOf(i), chars);

            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }

        // AVC High profile at levels 4.1 and 5.1; AAC LC gets a single entry with level 0.
        ShadowMediaCodecList.addCodec(encoder("c2.test.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel41,
                MediaCodecInfo.CodecProfileLevel.AVCLevel51));
        ShadowMediaCodecList.addCodec(encoder("c2.test.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0));

        ConnectivityManager conn = ctx.getSystemService(ConnectivityManager.class);
        // Arguments: detailed state CONNECTED, type Wi-Fi, subtype 0, available, state CONNECTED.
        shadowOf(conn).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** An encoder reporting the profile at each of the levels. */
    static MediaCodecInfo encoder(String name, String mime, int profile, int... levels) {
        // Audio formats are 48 kHz stereo; video formats carry only the mime type.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        if (mime.startsWith("audio/")) {
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            // the keys AudioCapabilities reads its limits from
            format.setString("sample-rate-ranges", "48000");
            format.setString("max-channel-count", "2");
        }
        // One profile-level entry per level, all with the same profile, so the AVC encoder reports
        // two.
        MediaCodecInfo.CodecProfileLevel[] pls = new MediaCodecInfo.CodecProfileLevel[levels.length];
        for (int i = 0; i < levels.length; i++) {
            pls[i] = new MediaCodecInfo.CodecProfileLevel();
            pls[i].profile = profile;
            pls[i].level = levels[i];
        }
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true).setProfileLevels(pls);
        if (mime.startsWith("video/")) {
            // Video encoders list only surface input as their color format.
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(caps.build()).build();
    }
}
