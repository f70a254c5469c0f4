/*
 * Builds an editing screen for one stored streaming connection, which another screen hands over
 * through DataHolder under "edited_connection"; without one, the hosting activity is finished. The
 * screen is built in code: the connection URL is parsed, and its scheme decides which preferences
 * appear, such as credentials for RTSP or RTMP, the SRT option block, the RIST profile, or
 * buffering for incoming connections. Every editable preference is non-persistent and sends its
 * changes through one shared change listener. That listener validates the input, writes it into
 * the connection object, refreshes the summaries and saves the object to the ObjectBox box that
 * matches its runtime class. A URL edit that changes the scheme rebuilds the whole screen, and the
 * delete button asks for confirmation, removes the record and leaves the screen.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceScreen;

import com.dorsara.ethere_broadcaster.Connection;
import com.dorsara.ethere_broadcaster.IncomingConnection;
import com.dorsara.ethere_broadcaster.ObjectBox;
import com.dorsara.ethere_broadcaster.R;
import com.dorsara.ethere_broadcaster.SettingsUtils;
import com.dorsara.ethere_broadcaster.SettingsUtils.UriResult;
import com.dorsara.libstream.Streamer.AUTH;

import java.util.Arrays;
import java.util.List;

import io.objectbox.Box;

/**
 * Holds the edited connection as its shared mutable state. Every listener below writes straight
 * into mConnection and then calls save(), so the stored record follows each accepted edit at once.
 */
public final class PreferenceFragmentConnectionEditor extends PreferenceFragmentBase {
    private final String TAG = "ConnectionEditor";
    /**
     * The record being edited, taken from DataHolder in onCreatePreferences. Its runtime class
     * (plain or IncomingConnection) picks the layout, the URL parsing mode and the storage box.
     */
    private Connection mConnection;
    /**
     * Device IP addresses filled in by the background lookup in addPreferences. They stay null
     * until that result is posted back to the main thread, and are passed to the share intent.
     */
    private String[] mIps;

    /**
     * These keys are compile-time constants because mChangeListener and mClickListener use them as
     * switch case labels; they also identify preferences for findPreference.
     */
    private final String KEY_NAME = "name";
    private final String KEY_URL = "url";
    private final String KEY_MODE = "mode";
    private final String KEY_DELETE = "delete";

    private final String KEY_USERNAME = "username";
    private final String KEY_PASSWORD = "password";

    private final String KEY_SRT_MODE = "srt_mode";
    private final String KEY_PASSPHRASE = "passphrase";
    private final String KEY_PBKEYLEN = "pbkeylen";
    private final String KEY_LATENCY = "latency";
    private final String KEY_MAXBW = "maxbw";
    private final String KEY_STREAMID = "streamid";
    private final String KEY_RETRANSMITALGO = "retransmitalgo";

    private final String KEY_RIST_PROFILE = "rist_profile";

    private final String KEY_AUTH_HINT = "auth_hint";
    private final String KEY_RTMP_HINT = "srt_hint";
    private final String KEY_LATENCY_HINT = "latency_hint";
    private final String KEY_MAXBW_HINT = "maxbw_hint";
    private final String KEY_RIST_HINT = "rist_hint";
    private final String KEY_RIST_PROFILE_HINT = "rist_profile_hint";
    private final String KEY_RIST_TUTORIAL = "rist_tutorial";
    private final String KEY_LISTENER_HINT = "listener_hint";
    private final String KEY_IP_LIST = "ip_list";
    private final String KEY_BUFFERING = "buffering";

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connection_editor;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML resource only supplies a PreferenceScreen to work with; loadConnection clears it
        // and fills it entirely from code.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
        DataHolder appDataHolder = DataHolder.getInstance();

        // The connection is handed over through the DataHolder singleton under this key; delete()
        // removes the same key.
        Object edited = appDataHolder.get("edited_connection");
        if (edited != null) {
            mConnection = (Connection) edited;
            loadConnection();
        } else {
            // With no connection to edit, the screen has nothing to show, so the activity is
            // closed.
            Activity activity = getActivity();
            if (null != activity) {
                activity.finish();
            }
        }
    }

    /**
     * Rebuilds the whole screen from mConnection. It runs once at creation and again after a URL
     * scheme change. removeAll keeps preferences from an earlier layout from staying next to the
     * new ones.
     */
    private void loadConnection() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null && mConnection != null) {
            preferenceScreen.removeAll();
            addPreferences(preferenceScreen);
        }
    }

    /**
     * Adds preferences in display order, choosing them from the parsed URL scheme and the
     * connection type. It returns without adding anything when no context is available.
     */
    private void addPreferences(PreferenceScreen preferenceScreen) {
        final Context ctx = getCtx();
        if (null == ctx) {
            return;
        }

        // The parsed result is used only for its scheme checks here. Parsing takes the incoming
        // flag, so the same URL may be judged differently for incoming connections.
        SettingsUtils.UriResult uri = SettingsUtils.parseUrl(ctx, mConnection.url, isIncomingConnection());

        // No summary is set here: the title shows the name, and the summary is kept for the CDN
        // type below and in mChangeListener.
        EditTextPreference namePreference = editPreference(ctx, KEY_NAME, mConnection.name, null, null);
        namePreference.setTitle(mConnection.name);
        preferenceScreen.addPreference(namePreference);

        EditTextPreference urlPreference = urlEditPreference(ctx, mConnection.url);
        preferenceScreen.addPreference(urlPreference);

        // URL hints

        if (uri.isRtmp()) {
            preferenceScreen.addPreference(hintPreference(ctx, KEY_RTMP_HINT, R.string.wizard_hint_rtmp_url, true));
        } else if (uri.isRist()) {
            preferenceScreen.addPreference(hintPreference(ctx, KEY_RIST_HINT, R.string.wizard_hint_rist_url, true));
        }

        // connection modes

        ListPreference modePreference;
        // Only outgoing connections get the mode list; incoming ones get the buffering field
        // instead.
        if (!isIncomingConnection()) {
            modePreference = listPreference(ctx, KEY_MODE, R.string.connection_mode, R.array.mode_values, R.array.mode_entries, mConnection.mode);
            preferenceScreen.addPreference(modePreference);
        }

        // AUTH and RTMP hint

        if (!isIncomingConnection()) {
            boolean rtspAuth = false;
            boolean rtmpAuth = false;

            // RTSP always shows the credential fields. RTMP shows them only when both username and
            // password are already non-empty, so an RTMP connection without credentials gets just
            // the auth hint.
            if (uri.isRtsp()) {
                rtspAuth = true;
            } else if (uri.isRtmp()) {
                if (mConnection.username != null && !mConnection.username.isEmpty()
                        && mConnection.password != null && !mConnection.password.isEmpty()) {
                    rtmpAuth = true;
                }
                // An RTMP connection with credentials but auth still DEFAULT is switched to
                // AUTH.RTMP and saved at once, so the stored record matches what the screen shows.
                if (rtmpAuth && AUTH.DEFAULT.ordinal() == mConnection.auth) {
                    mConnection.auth = AUTH.RTMP.ordinal();
                    save();
                }
            }

            // show CDN type
            if (AUTH.values()[mConnection.auth] != AUTH.DEFAULT) {
                // auth is stored as an enum ordinal and indexed into AUTH.values(). Any
                // non-DEFAULT type is shown by its enum name in the name summary.
                namePreference.setSummary(String.format(getString(R.string.cdn_type), AUTH.values()[mConnection.auth]));
            }

            if (rtspAuth || rtmpAuth) {
                EditTextPreference usernamePreference = textEditPreference(ctx, KEY_USERNAME, R.string.connection_login, mConnection.username);
                preferenceScreen.addPreference(usernamePreference);

                EditTextPreference passPreference = passwordEditPreference(ctx, KEY_PASSWORD, R.string.connection_password, mConnection.password);
                preferenceScreen.addPreference(passPreference);
            }

            if (uri.isRtmp()) {
                preferenceScreen.addPreference(hintPreference(ctx, KEY_AUTH_HINT, R.string.rtmp_auth_hint, true));
            }
        } else {
            // The cast holds because this branch runs only when isIncomingConnection() is true.
            EditTextPreference bufferingPreference =
                    numberEditPreference(ctx, KEY_BUFFERING, R.string.buffering, Integer.toString(((IncomingConnection)mConnection).buffering));
            preferenceScreen.addPreference(bufferingPreference);
        }

        // SRT mode

        if (uri.isSrt()) {
            // srtMode is an index into the SRT mode arrays; updateListenerPreference reads it as 1
            // for listener, 2 for rendezvous, and any other value hides the related rows.
            ListPreference modeSrtPreference = listPreference(ctx, KEY_SRT_MODE, isIncomingConnection() ? R.string.srt_mode_talkback : R.string.srt_mode,
                    R.array.srt_mode_values, R.array.srt_mode_entries, mConnection.srtMode);
            preferenceScreen.addPreference(modeSrtPreference);

            Preference ipsPreference = hintPreference(ctx, KEY_IP_LIST, R.string.ip_addresses, false);
            // Shares the addresses found so far. mIps may still be null if the lookup has not
            // finished, and when no intent comes back nothing is started.
            ipsPreference.setOnPreferenceClickListener(preference -> {
                if (null != mConnection) {
                    Intent intent = SettingsUtils.getShareDeviceIpsIntent(ctx, mIps, mConnection.url, isIncomingConnection());
                    if (null != intent) {
                        startActivity(Intent.createChooser(intent, null));
                    }
                }
                return false;
            });
            preferenceScreen.addPreference(ipsPreference);

            Preference listenerHintPreference = hintPreference(ctx, KEY_LISTENER_HINT, R.string.wizard_hint_listener, false);
            preferenceScreen.addPreference(listenerHintPreference);

            // add IP addresses to the list-shareable hint

            Thread thread = new Thread(() -> {
                // The address lookup runs on a worker thread and its result is posted to the main
                // looper, because preferences must be changed on the UI thread. Until it arrives,
                // updateListenerPreference has not yet run, so the IP and listener rows keep their
                // default visibility.
                String[] ips = SettingsUtils.getDeviceIps(ctx);

                new Handler(Looper.getMainLooper()).post(() -> {
                    mIps = ips;
                    // If the screen was rebuilt for a non-SRT scheme in the meantime, the IP row
                    // is gone and the posted update does nothing.
                    Preference preference = preferenceScreen.findPreference(KEY_IP_LIST);
                    if (preference != null) {
                        preference.setSummary(ips[0]);
                        updateListenerPreference(preferenceScreen);
                    }
                });
            });
            thread.start();

            // latency preference

            EditTextPreference latencyPreference = numberEditPreference(ctx, KEY_LATENCY, R.string.latency, null);
            // The latency row is added with no text and then filled by updateLatencyPreference.
            // That method finds the row through the screen, so it must be added first.
            preferenceScreen.addPreference(latencyPreference);
            updateLatencyPreference(preferenceScreen);

            Preference latencyHintPreference = hintPreference(ctx, KEY_LATENCY_HINT, R.string.wizard_hint_latency, true);
            preferenceScreen.addPreference(latencyHintPreference);

            // SRT passphrase

            EditTextPreference passphrasePreference = passwordEditPreference(ctx, KEY_PASSPHRASE, R.string.passphrase, mConnection.passphrase);
            preferenceScreen.addPreference(passphrasePreference);

            // SRT pbkeylen

            List<Integer> keyLens = Arrays.asList(16, 24, 32);
            // pbkeylen holds a key length of 16, 24 or 32, mapped here to a list position. For
            // example, 24 gives index 1, and any other stored value such as 0 gives -1 from
            // indexOf, which becomes index 0.
            int lenIx = Math.max(keyLens.indexOf(mConnection.pbkeylen), 0);
            ListPreference pbkeylenPreference = listPreference(ctx, KEY_PBKEYLEN, R.string.pbkeylen,
                    R.array.pbkeylen_values, R.array.pbkeylen_entries, lenIx);
            preferenceScreen.addPreference(pbkeylenPreference);

            // SRT streamid

            EditTextPreference streamIdPreference = textEditPreference(ctx, KEY_STREAMID, R.string.streamid, mConnection.streamid);
            preferenceScreen.addPreference(streamIdPreference);

            // SRT retransmitalgo

            ListPreference retransmitalgoPreference = listPreference(ctx, KEY_RETRANSMITALGO, R.string.srt_retransmitalgo,
                    R.array.retransmitalgo_values, R.array.retransmitalgo_entries, mConnection.retransmitalgo);
            preferenceScreen.addPreference(retransmitalgoPreference);

            // SRT MAXBW

            EditTextPreference maxbwPreference = numberEditPreference(ctx, KEY_MAXBW, R.string.maxbw, null);
            // As with latency, the maxbw row must be on the screen before updateMaxbwPreference
            // looks it up.
            preferenceScreen.addPreference(maxbwPreference);
            updateMaxbwPreference(preferenceScreen);

            Preference maxbwHintPreference = hintPreference(ctx, KEY_MAXBW_HINT, R.string.wizard_hint_maxbw, true);
            preferenceScreen.addPreference(maxbwHintPreference);
        }

        // RIST URLs get a profile list, where ristProfile is an index into the RIST profile
        // arrays, plus a hint and a tutorial link.
        if (uri.isRist()) {
            ListPreference ristProfilePreference = listPreference(ctx, KEY_RIST_PROFILE, R.string.rist_profile,
                    R.array.rist_profile_values, R.array.rist_profile_entries, mConnection.ristProfile);
            preferenceScreen.addPreference(ristProfilePreference);

            Preference ristHint = hintPreference(ctx, KEY_RIST_PROFILE_HINT, R.string.wizard_hint_rist_profile, true);
            preferenceScreen.addPreference(ristHint);

            // Opens the tutorial link resource and returns false so no other click handling is
            // recorded.
            Preference ristToturial = buttonPreference(ctx, KEY_RIST_TUTORIAL, R.string.rist_tutorial, preference -> {
                openLink(R.string.rist_tutorial_link);
                return false;
            });
            preferenceScreen.addPreference(ristToturial);
        }

        // add delete button

        Preference deletePreference = buttonPreference(ctx, KEY_DELETE,
                String.format(getString(R.string.delete_connection), mConnection.name), mClickListener);
        // The delete title includes the connection name; the KEY_NAME branch of mChangeListener
        // reformats it after a rename.
        preferenceScreen.addPreference(deletePreference);
    }

    /**
     * Maps maxbw to a summary: -1 is shown as infinite, 0 as relative, and any other value as its
     * number, for example 5000 becomes "5000". The editor text always gets the raw number so the
     * dialog opens with it. The maxbw row must already be on the screen.
     */
    private void updateMaxbwPreference(PreferenceScreen preferenceScreen) {
        String summmary;
        switch (mConnection.maxbw) {
            case -1: summmary = getString(R.string.srt_maxbw_infinite);
                break;
            case 0: summmary = getString(R.string.srt_maxbw_relative);
                break;
            default: summmary = Integer.toString(mConnection.maxbw);
                break;
        }
        EditTextPreference maxbwPreference = (EditTextPreference)preferenceScreen.findPreference(KEY_MAXBW);
        maxbwPreference.setText(Integer.toString(mConnection.maxbw));
        maxbwPreference.setSummary(summmary);
    }

    /**
     * A latency of 0 is shown as the default text, and any other value as its number. The editor
     * text always holds the raw number. The latency row must already be on the screen.
     */
    private void updateLatencyPreference(PreferenceScreen preferenceScreen) {
        EditTextPreference latencyPreference = (EditTextPreference)preferenceScreen.findPreference(KEY_LATENCY);
        latencyPreference.setText(Integer.toString(mConnection.latency));
        latencyPreference.setSummary(mConnection.latency == 0 ? getString(R.string.use_default) : Integer.toString(mConnection.latency));
    }

    /**
     * Shows or hides the listener hint and IP rows for the current srtMode. Listener mode (1)
     * shows both; rendezvous (2) shows only the hint, with wording that depends on the connection
     * type; any other value hides both. It does nothing if either row or the connection is
     * missing.
     */
    private void updateListenerPreference(PreferenceScreen preferenceScreen) {
        Preference ipsPreference = preferenceScreen.findPreference(KEY_IP_LIST);
        Preference listenerHintPreference = preferenceScreen.findPreference(KEY_LISTENER_HINT);
        if (null == mConnection || null == ipsPreference || null == listenerHintPreference) {
            return;
        }
        switch (mConnection.srtMode) {
            case 1: // listener
                listenerHintPreference.setSummary(R.string.wizard_hint_listener);
                listenerHintPreference.setVisible(true);
                ipsPreference.setVisible(true);
                break;
            case 2: // rendezvous
                listenerHintPreference.setSummary(isIncomingConnection() ? R.string.wizard_hint_rendezvous_talckback : R.string.wizard_hint_rendezvous);
                listenerHintPreference.setVisible(true);
                ipsPreference.setVisible(false);
                break;
            default:
                listenerHintPreference.setVisible(false);
                ipsPreference.setVisible(false);
                break;
        }
    }

    /**
     * The runtime type of mConnection decides the storage box, the URL parsing mode, and whether
     * auth or buffering fields appear.
     */
    @Override
    protected boolean isIncomingConnection() {
        return mConnection instanceof IncomingConnection;
    }

    /**
     * Picks the box by runtime class so incoming connections go to their own box. ObjectBox put
     * inserts a new object or updates the one with the same id.
     */
    private void save() {
        if (isIncomingConnection()) {
            Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
            box.put((IncomingConnection)mConnection);
        } else {
            Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
            box.put(mConnection);
        }
    }

    /**
     * The DataHolder entry is cleared before removal so no later screen picks up the deleted
     * record.
     */
    private void delete() {
        DataHolder.getInstance().remove("edited_connection");

        if (isIncomingConnection()) {
            Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
            box.remove((IncomingConnection) mConnection);
        } else {
            Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
            box.remove(mConnection);
        }
    }

    /**
     * The single handler for every editable row. Returning true lets the preference take the new
     * value and returning false rejects it. Rejection happens only for empty input the branch
     * below does not handle; in the non-empty path a failed check only shows a red summary while
     * mConnection keeps its old value, and true is still returned.
     */
    private final OnPreferenceChangeListener mChangeListener = (preference, value) -> {
        // Both EditTextPreference and ListPreference pass their new value as a String.
        String stringValue = (String) value;
        switch (preference.getKey()) {
            case KEY_URL:
            case KEY_NAME:
            case KEY_USERNAME:
            case KEY_PASSWORD:
            case KEY_PASSPHRASE:
            case KEY_STREAMID:
                // Free-text fields are trimmed, so input made only of spaces is treated as empty
                // below.
                stringValue = stringValue.trim();
                break;
        }

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Empty input clears the optional fields: text fields become null, and maxbw and latency
        // become 0. Credentials can be cleared only for RTSP; for other schemes a toast shows the
        // RTMP auth hint and the edit is rejected.
        if (stringValue.isEmpty()) {
            switch (preference.getKey()) {
                case KEY_USERNAME:
                case KEY_PASSWORD:
                    // This checks the scheme of the stored URL, not of any pending edit.
                    boolean isRtsp = SettingsUtils.UriResult.isRtsp(Uri.parse(mConnection.url).getScheme());
                    if (!isRtsp) {
                        showToast(getString(R.string.rtmp_auth_hint));
                    } else {
                        if (KEY_USERNAME.equals(preference.getKey())) {
                            mConnection.username = null;
                            preferenceScreen.findPreference(KEY_USERNAME).setSummary("");
                        } else {
                            mConnection.password = null;
                            preferenceScreen.findPreference(KEY_PASSWORD).setSummary("");
                        }
                        save();
                        return true;
                    }
                    break;

                case KEY_PASSPHRASE:
                    mConnection.passphrase = null;
                    preferenceScreen.findPreference(KEY_PASSPHRASE).setSummary("");
                    save();
                    return true;

                case KEY_STREAMID:
                    mConnection.streamid = null;
                    preferenceScreen.findPreference(KEY_STREAMID).setSummary("");
                    save();
                    return true;

                // An empty maxbw becomes 0, which updateMaxbwPreference shows as relative; an
                // empty latency becomes 0, shown as the default.
                case KEY_MAXBW:
                    mConnection.maxbw = 0;
                    updateMaxbwPreference(preferenceScreen);
                    save();
                    return true;

                case KEY_LATENCY:
                    mConnection.latency = 0;
                    updateLatencyPreference(preferenceScreen);
                    save();
                    return true;
            }

            // Empty input for any other key, such as name or URL, is rejected and the old value
            // stays.
            return false;
        }

        switch (preference.getKey()) {
            case KEY_MODE:
                // The selected entry value is parsed and then used as a position in mode_entries,
                // so the values array must hold 0-based positions of the entries array. The same
                // holds for retransmitalgo, SRT mode and RIST profile below.
                mConnection.mode = Integer.parseInt(stringValue);
                String[] modes = getResources().getStringArray(R.array.mode_entries);
                preferenceScreen.findPreference(KEY_MODE).setSummary(modes[mConnection.mode]);
                save();
                break;

            case KEY_NAME:
                mConnection.name = stringValue;
                preferenceScreen.findPreference(KEY_NAME).setTitle(mConnection.name);
                // Keeps the delete button title in step with the new name.
                preferenceScreen.findPreference(KEY_DELETE).setTitle(String.format(getString(R.string.delete_connection), mConnection.name));
                save();
                break;

            case KEY_PASSPHRASE: {
                Preference passPhrasePreference = preferenceScreen.findPreference(KEY_PASSPHRASE);
                // An accepted passphrase is 10 to 79 characters long. For example, 9 characters
                // show the red too-short message and leave the stored passphrase unchanged.
                if (stringValue.length() < 10) {
                    passPhrasePreference.setSummary(red(R.string.passphrase_too_short));
                } else if (stringValue.length() > 79) {
                    passPhrasePreference.setSummary(red(R.string.passphrase_too_long));
                } else {
                    mConnection.passphrase = stringValue;
                    // The summary shows one asterisk per character, never the passphrase itself.
                    passPhrasePreference.setSummary(hide(mConnection.passphrase));
                    save();
                }
                break;
            }

            case KEY_PASSWORD:
                mConnection.password = stringValue;
                preferenceScreen.findPreference(KEY_PASSWORD).setSummary(hide(mConnection.password));
                save();
                break;

            case KEY_USERNAME:
                mConnection.username = stringValue;
                preferenceScreen.findPreference(KEY_USERNAME).setSummary(mConnection.username);
                save();
                break;

            case KEY_PBKEYLEN:
                // Unlike the list fields above, the parsed value here is the key length itself,
                // not a position, and is shown as a number.
                mConnection.pbkeylen = Integer.parseInt(stringValue);
                preferenceScreen.findPreference(KEY_PBKEYLEN).setSummary(Integer.toString(mConnection.pbkeylen));
                save();
                break;

            case KEY_STREAMID:
                // A stream ID longer than 512 characters is refused with a red summary, and the
                // stored one is kept.
                if (stringValue.length() > 512) {
                    Preference streamIdPreference = preferenceScreen.findPreference(KEY_STREAMID);
                    streamIdPreference.setSummary(red(R.string.streamid_too_long));
                } else {
                    mConnection.streamid = stringValue;
                    preferenceScreen.findPreference(KEY_STREAMID).setSummary(mConnection.streamid);
                    save();
                }
                break;

            case KEY_RETRANSMITALGO:
                mConnection.retransmitalgo = Integer.parseInt(stringValue);
                String[] algos = getResources().getStringArray(R.array.retransmitalgo_entries);
                preferenceScreen.findPreference(KEY_RETRANSMITALGO).setSummary(algos[mConnection.retransmitalgo]);
                save();
                break;

            case KEY_MAXBW:
                try {
                    int newValue = Integer.parseInt(stringValue);
                    // Values below -1 are clamped to 0. For example, -5 is stored as 0 and shown
                    // as relative, while -1 stays as infinite. Non-numeric text keeps the previous
                    // value.
                    if (newValue < -1) {
                        newValue = 0;
                    }
                    mConnection.maxbw = newValue;
                    updateMaxbwPreference(preferenceScreen);
                    save();
                } catch (NumberFormatException e) {
                    // invalid number, keep previous value
                }
                break;
            case KEY_LATENCY:
                try {
                    mConnection.latency = Integer.parseInt(stringValue);
                    updateLatencyPreference(preferenceScreen);
                    save();
                } catch (NumberFormatException e) {
                    // invalid number, keep previous value
                }
                break;
            case KEY_BUFFERING:
                try {
                    IncomingConnection incomingConnection = ((IncomingConnection)mConnection);
                    int buffering = Integer.parseInt(stringValue);
                    // Buffering is accepted only between 500 and 3000 inclusive. For example, 400
                    // leaves both the stored value and the summary as they were.
                    if (buffering >= 500 && buffering <= 3000) {
                        incomingConnection.buffering = buffering;
                        preferenceScreen.findPreference(KEY_BUFFERING).setSummary(stringValue);
                        save();
                    }
                } catch (NumberFormatException e) {
                    // invalid number, keep previous value
                }
                break;
            case KEY_SRT_MODE:
                // A new SRT mode also changes which listener and IP rows are visible.
                mConnection.srtMode = Integer.parseInt(stringValue);
                String[] modesSrt = getResources().getStringArray(R.array.srt_mode_entries);
                preferenceScreen.findPreference(KEY_SRT_MODE).setSummary(modesSrt[mConnection.srtMode]);
                updateListenerPreference(preferenceScreen);
                save();
                break;
            case KEY_URL:
                Context ctx = getCtx();
                if (null == ctx) {
                    break;
                }
                // A null uri in the parse result means the URL was refused, and its error text is
                // shown in red while the stored URL is kept.
                UriResult newUri = SettingsUtils.parseUrl(ctx, stringValue, isIncomingConnection());
                if (newUri.uri == null) {
                    Preference urlPreference = preferenceScreen.findPreference(KEY_URL);
                    urlPreference.setSummary(red(newUri.error));
                } else {
                    UriResult oldUri = SettingsUtils.parseUrl(ctx, mConnection.url, isIncomingConnection());
                    // Moving to a different scheme other than RTMP resets auth to DEFAULT. For
                    // example, rtmp to srt clears the CDN type and rebuilds the screen with the
                    // SRT block, while an edit that keeps the same scheme only updates the
                    // summary.
                    boolean changedScheme = !newUri.scheme.equals(oldUri.scheme);
                    if (changedScheme && !newUri.isRtmp()) {
                        mConnection.auth = AUTH.DEFAULT.ordinal();
                    }
                    mConnection.url = newUri.uri;
                    save();
                    if (changedScheme) {
                        // The rebuild is posted to the main looper so the screen is not cleared
                        // while this preference's change callback is still running.
                        new Handler(Looper.getMainLooper()).post(this::loadConnection);
                    } else {
                        preferenceScreen.findPreference(KEY_URL).setSummary(mConnection.url);
                    }
                }
                break;
            case KEY_RIST_PROFILE:
                mConnection.ristProfile = Integer.parseInt(stringValue);
                String[] ristProfiles = getResources().getStringArray(R.array.rist_profile_entries);
                preferenceScreen.findPreference(KEY_RIST_PROFILE).setSummary(ristProfiles[mConnection.ristProfile]);
                save();
                break;
        }

        // The CDN summary is recomputed after every non-empty change, since a URL edit may have
        // reset auth; DEFAULT gives an empty summary.
        String summary = "";
        if (AUTH.values()[mConnection.auth] != AUTH.DEFAULT) {
            summary = String.format(getString(R.string.cdn_type), AUTH.values()[mConnection.auth]);
        }
        preferenceScreen.findPreference(KEY_NAME).setSummary(summary);

        return true;
    };

    /**
     * Handles only the delete button; any other key is reported as not handled.
     */
    private final OnPreferenceClickListener mClickListener = preference -> {
        final Context ctx = getCtx();
        if (null == ctx) {
            return false;
        }

        switch (preference.getKey()) {
            case KEY_DELETE:
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.delete_connection_cnf_title)
                        .setMessage(String.format(getString(R.string.delete_connection_cnf_text), mConnection.name))
                        .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                            // After removal, the screen is left through the activity's back
                            // handling, since the record it shows no longer exists.
                            delete();
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.onBackPressed();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(true);

                showDialog(builder);
                return true;

            default:
                return false;
        }
    };

    /**
     * Builds a non-persistent list bound to mChangeListener. Entry values and entries must be set
     * before setValueIndex, which reads the values array; index must lie within it. The summary
     * starts as the selected entry's label.
     */
    private ListPreference listPreference(Context ctx, String key, int title, int values, int entries, int index) {
        ListPreference preference = new ListPreference(ctx);
        preference.setKey(key);
        preference.setPersistent(false);
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(mChangeListener);
        preference.setTitle(title);
        preference.setEntryValues(values);
        preference.setEntries(entries);
        preference.setValueIndex(index);
        preference.setSummary(preference.getEntry());
        return preference;
    }

    /**
     * Plain text field where both the editor text and the summary show the value; a null value
     * leaves both unset.
     */
    private EditTextPreference textEditPreference(Context ctx, String key, int title, String text) {
        EditTextPreference preference = editPreference(ctx, key, text, text, null);
        preference.setTitle(title);
        return preference;
    }

    private EditTextPreference numberEditPreference(Context ctx, String key, int title, String text) {
        EditTextPreference preference = editPreference(ctx, key, text, text, editText -> {
            // Only maxbw allows a minus sign, so that -1 (infinite) can be typed; the other number
            // fields use the unsigned keyboard.
            int inputType = KEY_MAXBW.equals(key) ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED) : InputType.TYPE_CLASS_NUMBER;
            editText.setInputType(inputType);
        });
        preference.setTitle(title);
        return preference;
    }

    private EditTextPreference passwordEditPreference(Context ctx, String key, int title, String pass) {
        // The editor holds the real secret, while the summary shows only asterisks of the same
        // length.
        EditTextPreference preference = editPreference(ctx, key, pass, hide(pass), editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        preference.setTitle(title);
        return preference;
    }

    private EditTextPreference urlEditPreference(Context ctx, String url) {
        EditTextPreference preference = editPreference(ctx, KEY_URL, url, url, editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI));
        preference.setTitle(R.string.connection_url);
        return preference;
    }

    /**
     * Shared builder for all text rows. Being non-persistent, nothing is written to
     * SharedPreferences, so mChangeListener is the only path to storage. A null value or
     * description leaves the text or summary unset.
     */
    private EditTextPreference editPreference(Context ctx, String key, String value, String description, EditTextPreference.OnBindEditTextListener listener) {
        EditTextPreference preference = new EditTextPreference(ctx);
        preference.setKey(key);
        preference.setPersistent(false);
        preference.setOnPreferenceChangeListener(mChangeListener);
        if (null != listener) {
            preference.setOnBindEditTextListener(listener);
        }
        if (value != null) {
            preference.setText(value);
        }
        if (description != null) {
            preference.setSummary(description);
        }
        return preference;
    }

    /**
     * Masks a secret with one asterisk per character, for example "abc" becomes "***". Null stays
     * null, so editPreference then sets no summary.
     */
    private String hide(String password) {
        if (password != null) {
            char[] chars = new char[password.length()];
            Arrays.fill(chars, '*');
            return new String(chars);
        }
        return null;
    }

    /**
     * Red summaries mark refused input; the resource form formats the string and passes it to the
     * String form.
     */
    private Spannable red(int resId) {
        return red(getString(resId));
    }
    /**
     * Colours the whole text with one foreground span from the first to the last character.
     */
    private Spannable red(String error) {
        Spannable spannable = new SpannableString(error);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#B00020")),
                0, spannable.length(), 0);
        return spannable;
    }
}
