/*
 * Holds a settings link between the steps of an import: isDeepLinkUrl checks the scheme,
 * parseDeepLink collects the parameters, getImportConfirmationBody describes them as HTML,
 * importSettings writes them, updateCameraParameters fits imported camera choices to this device,
 * and getImportResultBody and needRestart report the outcome. The single shared instance keeps its
 * collections and flags across these calls, and parsing adds to what is there, so reset must run
 * before a new link is parsed. Only keys listed in PAGE_KEYS are written to preferences; other
 * parameters are kept but not written.
 */
package com.dorsara.ethere_broadcaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Reads a settings link, ethere_broadcaster://set/v1?..., as written by ExportGroveActivity:
 * settings as parameters named by their preference keys, and per connection one value of each
 * conn_* parameter.
 */
public class DeepLink {
    private static final String SCHEME = "ethere_broadcaster";

    /**
     * Page indices into PAGE_KEYS, mImportedPages and the grove_export_parameters string array,
     * whose orders must agree.
     */
    private static final int VIDEO = 0;
    private static final int AUDIO = 1;
    private static final int RECORD = 2;

    /**
     * The keys of the video, audio and record pages that a link may carry, in page order.
     */
    private static final int[][] PAGE_KEYS = {
            SettingsUtils.GROVE_VIDEO, SettingsUtils.GROVE_AUDIO, SettingsUtils.GROVE_RECORD};

    /**
     * Switch preferences, stored as booleans; every other key is stored as a string.
     */
    private static final int[] BOOLEAN_KEYS = {
            R.string.adaptive_fps_key, R.string.vertical_video_key,
            R.string.adjust_stream_orientation_key, R.string.pref_foreground_service_key,
            R.string.bluetooth_key, R.string.radio_mode_key, R.string.record_broadcast_key
    };

    /**
     * Created lazily on the first getInstance call and then kept in this static field for the life
     * of the process.
     */
    private static DeepLink sInstance;

    /**
     * Every parameter not starting with conn_, in link order, including keys that importSettings
     * will not write.
     */
    private final Map<String, String> mSettings = new LinkedHashMap<>();
    private final List<Connection> mConnections = new ArrayList<>();
    /**
     * Set per page once importSettings has written at least one of its keys.
     */
    private final boolean[] mImportedPages = new boolean[PAGE_KEYS.length];
    private final List<String> mImportedConnections = new ArrayList<>();

    public static DeepLink getInstance() {
        if (sInstance == null) {
            sInstance = new DeepLink();
        }
        return sInstance;
    }

    public boolean isDeepLinkUrl(Context ctx, Uri uri) {
        // Only the scheme is compared, case-sensitively; host and path are not checked.
        return SCHEME.equals(uri.getScheme());
    }

    /**
     * Needed before each new link, since parsing and importing only add to the stored state.
     */
    public void reset() {
        mSettings.clear();
        mConnections.clear();
        Arrays.fill(mImportedPages, false);
        mImportedConnections.clear();
    }

    /**
     * Throws JSONException when a connection lacks its name or URL or has a malformed number.
     */
    public void parseDeepLink(Uri uri) throws JSONException {
        for (String name : uri.getQueryParameterNames()) {
            if (!name.startsWith("conn_")) {
                // A repeated setting keeps only its first value, which is what getQueryParameter
                // returns.
                mSettings.put(name, uri.getQueryParameter(name));
            }
        }
        // The conn_name values set the connection count, and every other conn_* list is read by
        // position, so conn_name=A&conn_name=B&conn_latency=&conn_latency=200 gives A the default
        // latency 0 and B 200.
        List<String> names = uri.getQueryParameters("conn_name");
        for (int i = 0; i < names.size(); i++) {
            Connection conn = new Connection();
            conn.name = value(uri, "conn_name", i);
            conn.url = value(uri, "conn_url", i);
            if (conn.name == null || conn.url == null) {
                // Thrown partway through, this leaves the settings and earlier connections of the
                // link already stored.
                throw new JSONException("Connection " + i + " has no name or url");
            }
            // Each fallback is the field's own default, such as pbkeylen 16 or the DEFAULT auth
            // ordinal.
            conn.mode = number(uri, "conn_mode", i, conn.mode);
            conn.auth = number(uri, "conn_auth", i, conn.auth);
            conn.username = value(uri, "conn_username", i);
            conn.password = value(uri, "conn_password", i);
            conn.srtMode = number(uri, "conn_srt_mode", i, conn.srtMode);
            conn.passphrase = value(uri, "conn_passphrase", i);
            conn.pbkeylen = number(uri, "conn_pbkeylen", i, conn.pbkeylen);
            conn.latency = number(uri, "conn_latency", i, conn.latency);
            conn.maxbw = number(uri, "conn_maxbw", i, conn.maxbw);
            conn.streamid = value(uri, "conn_streamid", i);
            conn.retransmitalgo = number(uri, "conn_retransmitalgo", i, conn.retransmitalgo);
            conn.ristProfile = number(uri, "conn_rist_profile", i, conn.ristProfile);
            mConnections.add(conn);
        }
    }

    /**
     * The i-th value of the parameter; null when it is missing or empty.
     */
    private static String value(Uri uri, String name, int i) {
        List<String> values = uri.getQueryParameters(name);
        // An empty value keeps a connection's position in the list while standing for no value.
        return i < values.size() && !values.get(i).isEmpty() ? values.get(i) : null;
    }

    private static int number(Uri uri, String name, int i, int fallback) throws JSONException {
        String value = value(uri, name, i);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A value such as abc becomes a JSONException naming the parameter, so callers handle
            // one exception type.
            throw new JSONException("Bad " + name + ": " + value);
        }
    }

    public boolean hasParsedSettings() {
        return !mSettings.isEmpty() || !mConnections.isEmpty();
    }

    private boolean hasPage(Context ctx, int page) {
        // A page counts as present when any one of its keys appears in the link.
        for (int key : PAGE_KEYS[page]) {
            if (mSettings.containsKey(ctx.getString(key))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBoolean(int key) {
        for (int boolKey : BOOLEAN_KEYS) {
            if (boolKey == key) {
                return true;
            }
        }
        return false;
    }

    public String getImportConfirmationBody(Context ctx) {
        String[] pages = ctx.getResources().getStringArray(R.array.grove_export_parameters);
        StringBuilder sb = new StringBuilder(ctx.getString(R.string.deep_link_import_confirm));
        for (int page = 0; page < PAGE_KEYS.length; page++) {
            if (hasPage(ctx, page)) {
                // The body is HTML joined by <br>, so page names and connection names from the
                // link are escaped.
                sb.append("<br>").append(TextUtils.htmlEncode(pages[page]));
            }
        }
        for (Connection conn : mConnections) {
            sb.append("<br>").append(TextUtils.htmlEncode(ctx.getString(R.string.deep_link_connection, conn.name)));
        }
        return sb.toString();
    }

    /**
     * Writes the known settings into the default SharedPreferences and adds the connections,
     * inactive, to ObjectBox.
     */
    public void importSettings(Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        for (int page = 0; page < PAGE_KEYS.length; page++) {
            for (int key : PAGE_KEYS[page]) {
                String name = ctx.getString(key);
                String value = mSettings.get(name);
                if (value == null) {
                    continue;
                }
                // Boolean.parseBoolean gives true only for true in any letter case; every other
                // value stores false.
                if (isBoolean(key)) {
                    editor.putBoolean(name, Boolean.parseBoolean(value));
                } else {
                    editor.putString(name, value);
                }
                mImportedPages[page] = true;
            }
        }
        // commit writes before returning, so the values are stored before updateCameraParameters
        // reads them.
        editor.commit();

        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        for (Connection conn : mConnections) {
            // Imported connections are stored inactive.
            conn.active = false;
            // A new Connection has id 0, so put inserts it as a new entity rather than replacing a
            // saved one.
            box.put(conn);
            mImportedConnections.add(conn.name);
        }
    }

    /**
     * Drops an imported camera this device lacks, and a video size or fps range index the active
     * camera does not offer; the fps range min/max are set from the index.
     */
    public void updateCameraParameters(Context ctx) {
        // Nothing to check unless video settings were imported.
        if (!mImportedPages[VIDEO]) {
            return;
        }
        List<CameraInfo> cameraList = CameraManager.getCameraList(ctx, SettingsUtils.isUsingCamera2(ctx));
        if (cameraList == null || cameraList.isEmpty()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String camKey = ctx.getString(R.string.cam_key);
        String camId = prefs.getString(camKey, null);
        boolean found = false;
        for (CameraInfo info : cameraList) {
            // A null or unknown stored id matches no camera and is removed.
            found |= info.cameraId.equals(camId);
        }
        if (!found) {
            // Committed at once, before the active camera is looked up below.
            prefs.edit().remove(camKey).commit();
        }
        CameraInfo camInfo = SettingsUtils.getActiveCameraInfo(ctx, cameraList);

        SharedPreferences.Editor editor = prefs.edit();
        String sizeKey = ctx.getString(R.string.video_size_key);
        // For example a stored index 5 with four sizes is removed; a missing key reads as 0 and is
        // kept while the camera has a size.
        if (index(prefs, sizeKey) >= camInfo.recordSizes.length) {
            editor.remove(sizeKey);
        }
        String fpsKey = ctx.getString(R.string.fps_range_key);
        String fpsMinKey = ctx.getString(R.string.fps_range_min_key);
        String fpsMaxKey = ctx.getString(R.string.fps_range_max_key);
        // Index 0 is "none"; index n is fpsRanges[n - 1].
        int fpsIx = index(prefs, fpsKey);
        // With index 2 and three ranges, min and max come from fpsRanges[1].
        if (fpsIx > 0 && camInfo.fpsRanges != null && fpsIx <= camInfo.fpsRanges.length) {
            editor.putInt(fpsMinKey, camInfo.fpsRanges[fpsIx - 1].fpsMin)
                    .putInt(fpsMaxKey, camInfo.fpsRanges[fpsIx - 1].fpsMax);
        } else {
            // Index 0, or any index beyond the camera's ranges, clears the choice and both bounds
            // together.
            editor.remove(fpsKey).remove(fpsMinKey).remove(fpsMaxKey);
        }
        editor.commit();
    }

    /**
     * The stored list index; an unparsable one counts as out of range.
     */
    private static int index(SharedPreferences prefs, String key) {
        try {
            // A missing key reads as 0.
            return Integer.parseInt(prefs.getString(key, "0"));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Video and audio settings are read when the streamer is built, so they need a restart.
     */
    public boolean needRestart() {
        // Record settings alone do not need a restart.
        return mImportedPages[VIDEO] || mImportedPages[AUDIO];
    }

    /**
     * Plain text listing what was imported; empty when nothing was.
     */
    public String getImportResultBody(Context ctx, boolean success) {
        if (!success) {
            return ctx.getString(R.string.settings_import_failed);
        }
        String[] pages = ctx.getResources().getStringArray(R.array.grove_export_parameters);
        StringBuilder sb = new StringBuilder();
        for (int page = 0; page < PAGE_KEYS.length; page++) {
            if (mImportedPages[page]) {
                sb.append('\n').append(pages[page]);
            }
        }
        for (String name : mImportedConnections) {
            sb.append('\n').append(ctx.getString(R.string.deep_link_connection, name));
        }
        // Empty when nothing was imported, so no header is shown.
        if (sb.length() == 0) {
            return "";
        }
        // Each item starts with a line break, so the header goes first and the items follow on
        // their own lines.
        sb.insert(0, ctx.getString(R.string.deep_link_imported));
        if (needRestart()) {
            sb.append("\n\n").append(ctx.getString(R.string.deep_link_restart));
        }
        return sb.toString();
    }
}
