/*
 * Reads the default shared preferences, falling back to resource defaults, and converts them into
 * engine configs for audio, video, camera and connections. It also checks connection URLs and
 * builds share texts and settings links. Stored connections come from the ObjectBox store and are
 * turned into a ConnectionConfig, SrtConfig or RistConfig by the caller's choice. Most preference
 * values are stored as strings, so the private integer helper parses them with the parsed resource
 * default as fallback, and -1 marks a value that is not a number. The grove methods append
 * settings and connections as query parameters to a Uri.Builder the caller supplies.
 */
package com.dorsara.ethere_broadcaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;
import io.objectbox.query.Query;

/**
 * Reads the settings the preference screens store, with the defaults of settings_defaults.xml,
 * and turns connections and settings into engine configs and settings links.
 */
public final class SettingsUtils {

    private SettingsUtils() {
    }

    /**
     * After parseUrl, exactly one of uri and error is non-null, because every path sets one or the
     * other and never both.
     */
    public static class UriResult {
        /** The accepted URL, or null when it can't be used. */
        public String uri;
        public String scheme;
        /** Why the URL can't be used; null when it can. */
        public String error;

        /**
         * The scheme helpers compare ignoring case and give false for a null scheme, so a URL
         * without a scheme fails every check.
         */
        public boolean isRtmp() {
            return isRtmp(scheme);
        }

        public boolean isRtsp() {
            return isRtsp(scheme);
        }

        public boolean isSrt() {
            return isSrt(scheme);
        }

        public boolean isRist() {
            return isRist(scheme);
        }

        /** Schemes of outgoing connections. */
        public static boolean isSupported(String scheme) {
            // sldp is not included here, so parseUrl accepts sldp URLs only as incoming ones.
            return isRtmp(scheme) || isRtsp(scheme) || isSrt(scheme) || isRist(scheme);
        }

        public static boolean isRtmp(String scheme) {
            return "rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme);
        }

        public static boolean isRtsp(String scheme) {
            return "rtsp".equalsIgnoreCase(scheme) || "rtsps".equalsIgnoreCase(scheme);
        }

        public static boolean isSrt(String scheme) {
            return "srt".equalsIgnoreCase(scheme);
        }

        public static boolean isRist(String scheme) {
            return "rist".equalsIgnoreCase(scheme);
        }

        public static boolean isSldp(String scheme) {
            return "sldp".equalsIgnoreCase(scheme) || "sldps".equalsIgnoreCase(scheme);
        }
    }

    /**
     * Outgoing URLs may be rtmp(s), rtsp(s), srt or rist; talkback (incoming) URLs srt or sldp(s).
     * SRT and RIST need a port. The scheme is filled in even when the URL is refused.
     */
    public static UriResult parseUrl(Context ctx, String url, boolean incoming) {
        final UriResult result = new UriResult();
        // Blank input, including whitespace only, is refused before parsing, and the scheme stays
        // null in that case.
        if (url == null || url.trim().isEmpty()) {
            result.error = ctx.getString(R.string.url_error_empty);
            return result;
        }
        final URI uri;
        try {
            // java.net.URI does the syntax check, so a space or another illegal character ends in
            // url_error_invalid.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            result.error = ctx.getString(R.string.url_error_invalid);
            return result;
        }
        result.scheme = uri.getScheme();
        final String scheme = result.scheme;
        if (incoming ? !(UriResult.isSrt(scheme) || UriResult.isSldp(scheme)) : !UriResult.isSupported(scheme)) {
            result.error = ctx.getString(incoming ? R.string.url_error_scheme_talkback : R.string.url_error_scheme);
        } else if (uri.getHost() == null || uri.getHost().isEmpty()) {
            result.error = ctx.getString(R.string.url_error_host);
        } else if ((UriResult.isSrt(scheme) || UriResult.isRist(scheme)) && uri.getPort() == -1) {
            result.error = ctx.getString(R.string.url_error_port);
        } else {
            // The URL is kept exactly as typed, not in the normalised form URI would give.
            result.uri = url;
        }
        return result;
    }

    // --- connections

    /** The active outgoing connections. */
    public static List<Connection> connections() {
        // try-with-resources closes the query once find has run, and only connections whose active
        // flag is true are returned.
        try (Query<Connection> query = ObjectBox.get().boxFor(Connection.class)
                .query(Connection_.active.equal(true)).build()) {
            return query.find();
        }
    }

    public static boolean isConnected(Context ctx) {
        // getActiveNetworkInfo gives null when there is no active network, and that counts as not
        // connected.
        final NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static ConnectionConfig toConnectionConfig(Connection c) throws URISyntaxException {
        // The URI is parsed only to validate it: a malformed URL throws URISyntaxException before
        // any config is built.
        new URI(c.url); // throws for a URL the engine can't take
        final ConnectionConfig config = new ConnectionConfig();
        config.uri = c.url;
        // mode and auth are stored as enum ordinals, so each must lie within the enum's values or
        // the array lookup throws.
        config.mode = Streamer.MODE.values()[c.mode];
        config.auth = Streamer.AUTH.values()[c.auth];
        config.username = c.username;
        config.password = c.password;
        return config;
    }

    public static SrtConfig toSrtConfig(Connection c) {
        final Uri uri = Uri.parse(c.url);
        final SrtConfig config = new SrtConfig();
        // IPv6 literals are passed in their full form, without brackets
        final IPAddress address = new HostName(uri.getHost()).asAddress();
        // Host names and IPv4 literals go through unchanged. toFullString writes every IPv6 group
        // zero-padded, so ::1 becomes 0000:0000:0000:0000:0000:0000:0000:0001.
        config.host = address != null && address.isIPv6() ? address.toFullString() : uri.getHost();
        // The port is -1 when the URL has none; parseUrl refuses srt URLs that lack a port.
        config.port = uri.getPort();
        config.mode = Streamer.MODE.values()[c.mode];
        config.connectMode = c.srtMode;
        config.passphrase = c.passphrase;
        config.pbkeylen = c.pbkeylen;
        config.latency = c.latency;
        config.maxbw = c.maxbw;
        config.streamid = c.streamid;
        config.retransmitalgo = c.retransmitalgo;
        return config;
    }

    public static RistConfig toRistConfig(Connection c) {
        final RistConfig config = new RistConfig();
        // RIST takes the whole URL, so host and port are not split out here.
        config.uri = c.url;
        config.mode = Streamer.MODE.values()[c.mode];
        config.profile = c.ristProfile;
        return config;
    }

    /** This device's addresses; when it has none, a single entry saying so. */
    public static String[] getDeviceIps(Context ctx) {
        final List<String> ips = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped entirely. Within the remaining
                // interfaces, loopback and link-local addresses are dropped too, so fe80::
                // addresses never appear.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    final String ip = address.getHostAddress();
                    // drop the IPv6 scope ("%wlan0")
                    final int scope = ip.indexOf('%');
                    // For example, "2001:db8::5%wlan0" becomes "2001:db8::5"; IPv4 text has no '%'
                    // and is kept whole.
                    ips.add(scope < 0 ? ip : ip.substring(0, scope));
                }
            }
        } catch (SocketException e) {
            // no interfaces to list
        }
        if (ips.isEmpty()) {
            // This placeholder means the returned array is never empty.
            ips.add(ctx.getString(R.string.no_device_ip));
        }
        return ips.toArray(new String[0]);
    }

    /**
     * The connection's URL once per device address (in place of its host), for the far side of a
     * listener to connect to. Null until the addresses are known.
     */
    public static Intent getShareDeviceIpsIntent(Context ctx, String[] ips, String url, boolean incoming) {
        if (ips == null) {
            return null;
        }
        final Uri uri = Uri.parse(url);
        final StringBuilder text = new StringBuilder();
        for (String ip : ips) {
            final String host = ip.contains(":") ? "[" + ip + "]" : ip;
            final String authority = uri.getPort() == -1 ? host : host + ":" + uri.getPort();
            // encodedAuthority replaces the whole authority, so any user info in the original URL
            // is dropped while the path and query are kept. Each address gets its own line ending
            // in a newline.
            text.append(uri.buildUpon().encodedAuthority(authority).build().toString()).append('\n');
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(incoming ? R.string.share_ips_subject_talkback : R.string.share_ips_subject));
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        return intent;
    }

    // --- audio

    public static AudioConfig audioConfig(Context ctx) {
        final AudioConfig config = new AudioConfig();
        if (useBluetooth(ctx)) {
            // the headset's SCO link carries 8 kHz mono
            config.audioSource = integer(ctx, R.string.bluetooth_src_key, R.string.bluetooth_src_default);
            config.sampleRate = 8000;
        } else {
            config.audioSource = integer(ctx, R.string.pref_audio_src_key, R.string.pref_audio_src_default);
            config.sampleRate = integer(ctx, R.string.sample_rate_key, R.string.sample_rate_default);
        }
        // channelCount also returns 1 when Bluetooth is on, so the channel count matches the mono
        // SCO source chosen above.
        config.channelCount = channelCount(ctx);
        config.bitRate = integer(ctx, R.string.pref_audio_bitrate_key, R.string.pref_audio_bitrate_default);
        return config;
    }

    public static int channelCount(Context ctx) {
        // With Bluetooth on this is mono, whatever channel_count_key holds.
        return useBluetooth(ctx) ? 1 : integer(ctx, R.string.channel_count_key, R.string.channel_count_default);
    }

    public static boolean showAudioMeter(Context ctx) {
        return bool(ctx, R.string.show_audio_meter_key, R.bool.show_audio_meter_default);
    }

    public static boolean useBluetooth(Context ctx) {
        return bool(ctx, R.string.bluetooth_key, R.bool.bluetooth_default);
    }

    public static boolean radioMode(Context ctx) {
        return bool(ctx, R.string.radio_mode_key, R.bool.radio_mode_default);
    }

    // --- video

    public static boolean isUsingCamera2(Context ctx) {
        // camera2 needs API 21 (LOLLIPOP), so on older devices this returns false whatever choice
        // is stored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && "camera2".equals(string(ctx, R.string.camera_api_key, R.string.camera_api_default));
    }

    /** Focus, white balance, antibanding and exposure; camera2 also takes the stabilization and noise modes. */
    public static void fillCameraParameters(Context ctx, FocusMode focusMode, boolean camera2) {
        focusMode.focusMode = string(ctx, R.string.pref_focus_mode_key, R.string.pref_focus_mode_default);
        focusMode.awbMode = integer(ctx, R.string.pref_awb_mode_key, R.string.pref_awb_mode_default);
        focusMode.antibandingMode = integer(ctx, R.string.pref_antibanding_mode_key, R.string.pref_antibanding_mode_default);
        focusMode.exposureCompensation = integer(ctx, R.string.pref_exposure_compensation_key, R.string.pref_exposure_compensation_default);
        // With camera1 the three stabilization and noise fields are not written, and they keep
        // whatever the FocusMode already holds.
        if (camera2) {
            focusMode.videoStabilizationMode = integer(ctx, R.string.video_stabilization_mode_key, R.string.video_stabilization_mode_default);
            focusMode.opticalStabilizationMode = integer(ctx, R.string.optical_stabilization_mode_key, R.string.optical_stabilization_mode_default);
            focusMode.noiseReductionMode = integer(ctx, R.string.noise_reduction_mode_key, R.string.noise_reduction_mode_default);
        }
    }

    /** The camera chosen in cam_key, else the first one. */
    public static CameraInfo getActiveCameraInfo(Context ctx, List<CameraInfo> list) {
        // An unset key gives null, and equals(null) never matches, so the first camera is returned
        // in that case. The list must hold at least one camera.
        final String id = prefs(ctx).getString(ctx.getString(R.string.cam_key), null);
        for (CameraInfo info : list) {
            if (info.cameraId.equals(id)) {
                return info;
            }
        }
        return list.get(0);
    }

    /** video_size_key is an index into the camera's recordSizes; the first one when unset or out of range. */
    public static Streamer.Size getVideoSize(Context ctx, CameraInfo cameraInfo) {
        // Integer.parseInt(null) throws inside the helper, so an unset key becomes 0. A stored "5"
        // with only 3 sizes also falls back to index 0.
        final int ix = parseInt(prefs(ctx).getString(ctx.getString(R.string.video_size_key), null), 0);
        return cameraInfo.recordSizes[ix >= 0 && ix < cameraInfo.recordSizes.length ? ix : 0];
    }

    /** The size itself when the encoder takes it, else shrunk (same ratio) and aligned until it fits. */
    public static Streamer.Size verifyResolution(String type, Streamer.Size size) {
        final MediaCodecInfo info = selectCodec(type);
        // With no encoder for the type, or no video capabilities, the size is returned unchanged.
        final MediaCodecInfo.VideoCapabilities caps = info == null ? null
                : info.getCapabilitiesForType(type).getVideoCapabilities();
        if (caps == null || caps.isSizeSupported(size.width, size.height)) {
            return size;
        }
        // k is capped at 1, so sizes only ever shrink, and taking the smaller of the two ratios
        // keeps the aspect ratio. For example, 3840x2160 against upper limits of 1920 and 1080
        // gives k = 0.5 and 1920x1080; with alignments of 16 the height is then rounded down to
        // 1072 and the width stays 1920.
        final double k = Math.min(1.0, Math.min((double) caps.getSupportedWidths().getUpper() / size.width,
                (double) caps.getSupportedHeights().getUpper() / size.height));
        final int w = (int) (size.width * k);
        final int h = (int) (size.height * k);
        // Rounding down to the alignment makes each side a multiple of what the encoder accepts.
        return new Streamer.Size(w - w % caps.getWidthAlignment(), h - h % caps.getHeightAlignment());
    }

    /** The top of the chosen range when this camera has it, else 30 or the camera's best below 30. */
    public static float findFps(Context ctx, Streamer.FpsRange[] ranges) {
        final Streamer.FpsRange range = fpsRange(ctx);
        // With no ranges reported, 30 is returned even if a range is stored.
        if (ranges == null) {
            return 30;
        }
        // The stored range counts only if the camera lists one equal to it by equals, and its max
        // becomes the rate; for example, a stored 15000..30000 gives 30.
        if (range != null && Arrays.asList(ranges).contains(range)) {
            return fps(range.fpsMax);
        }
        // Otherwise the highest max at or below 30 wins: maxima of 15000, 24000 and 60000 give 24.
        // If every max is above 30, the result is 30.
        int best = 0;
        for (Streamer.FpsRange r : ranges) {
            final int max = fps(r.fpsMax);
            if (max <= 30 && max > best) {
                best = max;
            }
        }
        return best > 0 ? best : 30;
    }

    /** The stored range (the video screen mirrors the chosen fps_range_key entry), or null for none. */
    public static Streamer.FpsRange fpsRange(Context ctx) {
        final SharedPreferences prefs = prefs(ctx);
        final String min = ctx.getString(R.string.fps_range_min_key);
        final String max = ctx.getString(R.string.fps_range_max_key);
        // Both keys must be present, and one alone counts as no range, so the 0 defaults of getInt
        // are never used.
        if (!prefs.contains(min) || !prefs.contains(max)) {
            return null;
        }
        return new Streamer.FpsRange(prefs.getInt(min, 0), prefs.getInt(max, 0));
    }

    /** Seconds. */
    public static int keyFrameInterval(Context ctx) {
        return integer(ctx, R.string.key_frame_interval_key, R.string.key_frame_interval_default);
    }

    /** Bits per second (bitrate_key holds kbps). */
    public static int videoBitRate(Context ctx) {
        // For example, bitrate_key "2000" gives 2,000,000, and a value that is not a number gives
        // -1000.
        return integer(ctx, R.string.bitrate_key, R.string.bitrate_default) * 1000;
    }

    public static String videoType(Context ctx) {
        // Only the exact HEVC MIME string selects HEVC; any other stored value falls back to AVC.
        return MediaFormat.MIMETYPE_VIDEO_HEVC.equals(string(ctx, R.string.video_codec_key, R.string.video_codec_default))
                ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    /** The chosen profile of the chosen codec at the highest level the encoder has for it; null for none. */
    public static CodecProfileLevel profileLevel(Context ctx) {
        final String type = videoType(ctx);
        final boolean hevc = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(type);
        final int profile = hevc ? integer(ctx, R.string.hevc_codec_profile_key, R.string.hevc_codec_profile_default)
                : integer(ctx, R.string.avc_codec_profile_key, R.string.avc_codec_profile_default);
        final MediaCodecInfo info = selectCodec(type);
        // A negative profile, such as the -1 from a non-numeric setting, or the lack of an encoder
        // gives null.
        if (profile < 0 || info == null) {
            return null;
        }
        CodecProfileLevel result = null;
        for (CodecProfileLevel pl : info.getCapabilitiesForType(type).profileLevels) {
            // Among the entries for the chosen profile, the largest level constant wins. Because
            // the level constants are single bits that rise with the level, this is the highest
            // level. The result is null when the encoder lists no entry for that profile.
            if (pl.profile == profile && (result == null || pl.level > result.level)) {
                result = pl;
            }
        }
        return result;
    }

    public static boolean verticalVideo(Context ctx) {
        return bool(ctx, R.string.vertical_video_key, R.bool.vertical_video_default);
    }

    /** No mirroring of the front camera: the picture is streamed and shown as the camera sees it. */
    public static boolean picturesAsPreviewed(Context ctx) {
        return bool(ctx, R.string.pictures_as_previewed_key, R.bool.pictures_as_previewed_default);
    }

    /** The first encoder for the MIME type, or null. */
    public static MediaCodecInfo selectCodec(String mimeType) {
        // REGULAR_CODECS lists the codecs for regular, non-tunneled and non-secure use. Decoders
        // are skipped, the type matches ignoring case, and the first match in list order is
        // returned.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

    /** MediaCodecInfo.CodecProfileLevel constants to display names. */
    public static final Map<Integer, String> AVC_PROFILES = new LinkedHashMap<>();
    public static final Map<Integer, String> AVC_LEVELS = new LinkedHashMap<>();
    public static final Map<Integer, String> HEVC_PROFILES = new LinkedHashMap<>();
    public static final Map<Integer, String> HEVC_LEVELS = new LinkedHashMap<>();

    static {
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileBaseline, "Baseline");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileConstrainedBaseline, "Constrained Baseline");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileMain, "Main");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileExtended, "Extended");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileHigh, "High");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileConstrainedHigh, "Constrained High");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileHigh10, "High 10");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileHigh422, "High 4:2:2");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileHigh444, "High 4:4:4");

        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMain, "Main");
        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMain10, "Main 10");
        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMainStill, "Main Still");
        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMain10HDR10, "Main 10 HDR10");
        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMain10HDR10Plus, "Main 10 HDR10+");

        // The level constants are single bits in this order: AVCLevel1 = 0x1 ... AVCLevel62 = 0x80000
        final String[] avc = {"1", "1b", "1.1", "1.2", "1.3", "2", "2.1", "2.2", "3", "3.1", "3.2",
                "4", "4.1", "4.2", "5", "5.1", "5.2", "6", "6.1", "6.2"};
        for (int i = 0; i < avc.length; i++) {
            // i = 0 gives 0x1 for "1", i = 1 gives 0x2 for "1b", and i = 19 gives 0x80000 for
            // "6.2".
            AVC_LEVELS.put(1 << i, avc[i]);
        }
        // and HEVCMainTierLevel1 = 0x1, HEVCHighTierLevel1 = 0x2 ... HEVCHighTierLevel62 = 0x2000000
        final String[] hevc = {"1", "2", "2.1", "3", "3.1", "4", "4.1", "5", "5.1", "5.2", "6", "6.1", "6.2"};
        for (int i = 0; i < hevc.length; i++) {
            // Each level takes two adjacent bits, main tier on the even bit and high tier on the
            // odd one: i = 0 gives 0x1 and 0x2, and i = 12 gives 0x1000000 and 0x2000000 for 6.2.
            HEVC_LEVELS.put(1 << (2 * i), "Main Tier " + hevc[i]);
            HEVC_LEVELS.put(1 << (2 * i + 1), "High Tier " + hevc[i]);
        }
    }

    // --- service and screen

    /** On unless "adjust stream orientation" lets the stream follow the device while live. */
    public static boolean lockedOrientation(Context ctx) {
        // The setting is inverted: when adjusting is off, the orientation is locked.
        return !bool(ctx, R.string.adjust_stream_orientation_key, R.bool.adjust_stream_orientation_default);
    }

    /** idle_timeout_key holds seconds. */
    public static long idleTimeoutMillis(Context ctx) {
        // Multiplying by 1000L does the product in long, so large second counts don't overflow
        // int; a value that is not a number gives -1000.
        return integer(ctx, R.string.idle_timeout_key, R.string.idle_timeout_default) * 1000L;
    }

    /** Minutes between record splits, 0 = no split. */
    public static int recordIntervalMin(Context ctx) {
        return integer(ctx, R.string.record_duration_key, R.string.record_duration_default);
    }

    /** The volume_keys_action_key value ("off": the keys change the volume). */
    public static String volumeKeysAction(Context ctx) {
        return string(ctx, R.string.volume_keys_action_key, R.string.volume_keys_action_default);
    }

    // --- settings links: one query parameter per setting, named by its key (the keys DeepLink imports)

    static final int[] GROVE_VIDEO = {
            R.string.cam_key, R.string.video_size_key, R.string.fps_range_key,
            R.string.pref_focus_mode_key, R.string.pref_awb_mode_key, R.string.pref_antibanding_mode_key,
            R.string.pref_exposure_compensation_key, R.string.video_stabilization_mode_key,
            R.string.optical_stabilization_mode_key, R.string.noise_reduction_mode_key,
            R.string.bitrate_key, R.string.key_frame_interval_key, R.string.video_codec_key,
            R.string.avc_codec_profile_key, R.string.hevc_codec_profile_key, R.string.adaptive_bitrate_key,
            R.string.adaptive_fps_key, R.string.vertical_video_key, R.string.adjust_stream_orientation_key,
            R.string.pref_foreground_service_key};

    static final int[] GROVE_AUDIO = {
            R.string.pref_audio_bitrate_key, R.string.sample_rate_key, R.string.channel_count_key,
            R.string.pref_audio_src_key, R.string.bluetooth_key, R.string.bluetooth_src_key,
            R.string.radio_mode_key};

    static final int[] GROVE_RECORD = {
            R.string.record_broadcast_key, R.string.record_duration_key,
            R.string.pref_snapshot_format_key, R.string.pref_snapshot_quality_key};

    /**
     * These names are in the same order as the values array in connnToGrove, and the two must stay
     * aligned by index.
     */
    private static final String[] CONN_GROVE = {"conn_name", "conn_url", "conn_mode", "conn_auth",
            "conn_username", "conn_password", "conn_srt_mode", "conn_passphrase", "conn_pbkeylen", "conn_latency",
            "conn_maxbw", "conn_streamid", "conn_retransmitalgo", "conn_rist_profile"};

    public static void groveVideoConfig(Context ctx, Uri.Builder builder) {
        grove(ctx, builder, GROVE_VIDEO);
    }

    public static void groveAudioConfig(Context ctx, Uri.Builder builder) {
        grove(ctx, builder, GROVE_AUDIO);
    }

    public static void groveRecordConfig(Context ctx, Uri.Builder builder) {
        grove(ctx, builder, GROVE_RECORD);
    }

    /** Every field, always, in this order; the i-th connection is the i-th value of each name. */
    public static void connnToGrove(Connection c, Uri.Builder builder) {
        final Object[] values = {c.name, c.url, c.mode, c.auth, c.username, c.password, c.srtMode, c.passphrase,
                c.pbkeylen, c.latency, c.maxbw, c.streamid, c.retransmitalgo, c.ristProfile};
        for (int i = 0; i < values.length; i++) {
            // Null fields become empty strings instead of being skipped, so each connection adds
            // all fourteen names and positions stay aligned when several connections share one
            // builder.
            builder.appendQueryParameter(CONN_GROVE[i], values[i] == null ? "" : String.valueOf(values[i]));
        }
    }

    /** The stored value, else the key's default (foo_key: bool or string foo_default); keys with neither are left out. */
    private static void grove(Context ctx, Uri.Builder builder, int[] keys) {
        // getAll returns values in their stored types, and String.valueOf writes a stored boolean
        // as "true" or "false".
        final Map<String, ?> stored = prefs(ctx).getAll();
        final Resources res = ctx.getResources();
        for (int keyId : keys) {
            final String key = ctx.getString(keyId);
            Object value = stored.get(key);
            if (value == null) {
                // The default's name is derived from the key's resource name, so bitrate_key
                // becomes bitrate_default. getIdentifier returns 0 when no such resource exists.
                final String name = res.getResourceEntryName(keyId).replaceAll("_key$", "_default");
                final int boolId = res.getIdentifier(name, "bool", ctx.getPackageName());
                final int stringId = res.getIdentifier(name, "string", ctx.getPackageName());
                // A bool default is preferred over a string default of the same name.
                value = boolId != 0 ? (Object) res.getBoolean(boolId) : stringId != 0 ? res.getString(stringId) : null;
            }
            if (value != null) {
                builder.appendQueryParameter(key, String.valueOf(value));
            }
        }
    }

    // --- preference access

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static String string(Context ctx, int keyId, int defaultId) {
        return prefs(ctx).getString(ctx.getString(keyId), ctx.getString(defaultId));
    }

    /** A stored number, else the default; -1 when neither is a number (e.g. "none"). */
    private static int integer(Context ctx, int keyId, int defaultId) {
        // The default is parsed as the fallback: a stored "abc" with default "30" gives 30, and
        // with default "none" it gives -1.
        return parseInt(string(ctx, keyId, defaultId), parseInt(ctx.getString(defaultId), -1));
    }

    private static boolean bool(Context ctx, int keyId, int defaultId) {
        // Boolean defaults are bool resources, unlike the string defaults used by string().
        return prefs(ctx).getBoolean(ctx.getString(keyId), ctx.getResources().getBoolean(defaultId));
    }

    private static int parseInt(String value, int fallback) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a null value also reaches
            // the fallback.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Camera1 reports frame rates times 1000. */
    private static int fps(int fps) {
        // For example, 30000 becomes 30 and 24 stays 24; every value from 1000 up is divided, so
        // 1000..1999 becomes 1.
        return fps >= 1000 ? fps / 1000 : fps;
    }
}
