/*
 * Collects a new outgoing or talkback connection through a form and stores it in ObjectBox.
 * onCreate builds a fresh entity, fills the spinners and numeric fields from its defaults, wires
 * listeners, and looks up the device IPs on a background thread. Each URL edit or SRT mode change
 * calls updateFields, which parses the URL again with SettingsUtils.parseUrl and shows only the
 * views its scheme uses. save parses again, validates the relevant fields, and copies values into
 * the entity only when every check passes. It then puts the entity in the box for its class and
 * finishes. inflateBinding is the single hook a subclass overrides to supply a different layout.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorsara.ethere_broadcaster.Connection;
import com.dorsara.ethere_broadcaster.IncomingConnection;
import com.dorsara.ethere_broadcaster.ObjectBox;
import com.dorsara.ethere_broadcaster.R;
import com.dorsara.ethere_broadcaster.SettingsUtils;
import com.dorsara.ethere_broadcaster.SettingsUtils.UriResult;
import com.dorsara.ethere_broadcaster.databinding.WizardBinding;
import com.dorsara.libstream.Streamer.AUTH;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;

/**
 * Form for a new connection (a talkback connection with the "incoming_connection" extra). It shows
 * the fields of the URL's scheme and checks them with the connection editor's rules before saving.
 */
public class ConnectionWizard extends AppCompatActivity {
    /**
     * Set once by inflateBinding in onCreate; every helper reaches the views through it.
     */
    protected WizardBinding mBinding;
    /**
     * Decides the entity class, the box it is saved to, which fields are shown, and which checks
     * run.
     */
    private boolean mIncoming;
    // Fresh entity: its defaults prefill the form and it is the object that gets saved.
    private Connection mConnection;
    /**
     * Stays null until the IP lookup thread posts its result on the UI thread.
     */
    private String[] mIps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means an outgoing connection.
        mIncoming = getIntent().getBooleanExtra("incoming_connection", false);
        mConnection = mIncoming ? new IncomingConnection() : new Connection();
        // Must run before any view is touched; a subclass may return a binding for an included
        // layout rather than the whole screen.
        mBinding = inflateBinding();
        WizardBinding b = mBinding;

        // Spinner positions map straight to the entity's int fields (mode, srtMode,
        // retransmitalgo, ristProfile), and save reads them back by position.
        spinner(b.modeSpinner, R.array.mode_entries, mConnection.mode);
        // The adapter lists AUTH values in enum order, so a position equals an ordinal, matching
        // how auth is stored and selected below.
        ArrayAdapter<AUTH> auth = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AUTH.values());
        auth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        b.cdnSpinner.setAdapter(auth);
        b.cdnSpinner.setSelection(mConnection.auth);
        spinner(b.srtModeSpinner, R.array.srt_mode_entries, mConnection.srtMode);
        // pbkeylen is stored as 16, 24 or 32 and shown by its position in pbkeylen_values.
        int lenIx = Arrays.asList(getResources().getStringArray(R.array.pbkeylen_values))
                .indexOf(Integer.toString(mConnection.pbkeylen));
        // indexOf returns -1 when the default key length is not in the array, so the first entry
        // is selected instead.
        spinner(b.pbkeylenSpinner, R.array.pbkeylen_entries, Math.max(lenIx, 0));
        spinner(b.retransmitalgoSpinner, R.array.retransmitalgo_entries, mConnection.retransmitalgo);
        spinner(b.ristprofileSpinner, R.array.rist_profile_entries, mConnection.ristProfile);
        b.srtModeLabel.setText(mIncoming ? R.string.srt_mode_talkback : R.string.srt_mode);

        // Prefilled even while hidden; save reads them only for SRT URLs.
        b.connLatency.setText(String.valueOf(mConnection.latency));
        b.connMaxbw.setText(String.valueOf(mConnection.maxbw));
        if (mIncoming) {
            // mIncoming being true means mConnection was built as an IncomingConnection in the
            // line above.
            b.buffering.setText(String.valueOf(((IncomingConnection) mConnection).buffering));
        }

        b.connUri.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears an error left by a failed save as soon as the URL is edited.
                b.urlWrapper.setError(null);
                updateFields();
            }
        });
        b.srtModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The SRT mode decides the hint text and whether the IP list is shown.
                updateFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        b.ipList.setOnClickListener(v -> {
            // The current URL text is passed along with the IP list; a null intent means nothing
            // to share.
            Intent intent = SettingsUtils.getShareDeviceIpsIntent(this, mIps, text(b.connUri), mIncoming);
            if (intent != null) {
                startActivity(Intent.createChooser(intent, null));
            }
        });
        b.docsLink.setOnClickListener(v -> openLink(R.string.docs_link));
        b.tutorialLink.setOnClickListener(v -> openLink(R.string.tutorial_link));
        b.ristTutorialLink.setOnClickListener(v -> openLink(R.string.rist_tutorial_link));
        b.saveButton.setOnClickListener(v -> save());
        b.cancelButton.setOnClickListener(v -> finish());

        // The IP lookup runs off the UI thread, and the label and mIps are updated back on the UI
        // thread.
        new Thread(() -> {
            String[] ips = SettingsUtils.getDeviceIps(this);
            runOnUiThread(() -> {
                mIps = ips;
                b.ipList.setText(getString(R.string.ip_addresses) + "\n" + TextUtils.join("\n", ips));
            });
        }).start();
        // The first pass makes the form match the empty URL before any typing.
        updateFields();
    }

    /**
     * Inflates the form and sets the content view; the tablet holder puts it inside its own layout.
     */
    protected WizardBinding inflateBinding() {
        // On phones the wizard layout is the whole content view.
        WizardBinding binding = WizardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        return binding;
    }

    /**
     * Shows the fields the URL's scheme calls for, as the connection editor adds them.
     */
    private void updateFields() {
        WizardBinding b = mBinding;
        // Parsed on every keystroke, so visibility tracks the scheme as it is typed.
        UriResult uri = SettingsUtils.parseUrl(this, text(b.connUri), mIncoming);
        boolean rtmp = uri.isRtmp();
        boolean srt = uri.isSrt();
        boolean rist = uri.isRist();
        // Username and password apply only to outgoing RTMP or RTSP URLs.
        boolean auth = !mIncoming && (rtmp || uri.isRtsp());

        show(b.wizardHint, rtmp || rist);
        // The text is set even while hidden; any non-RTMP URL gets the RIST hint.
        b.wizardHint.setText(rtmp ? R.string.wizard_hint_rtmp_url : R.string.wizard_hint_rist_url);
        show(b.modeWrapper, !mIncoming);
        show(b.cdnWrapper, !mIncoming && rtmp);
        show(b.usernameWrapper, auth);
        show(b.passwordWrapper, auth);
        // A null helper text removes the RTMP login hint.
        b.passwordWrapper.setHelperText(!mIncoming && rtmp ? getString(R.string.rtmp_auth_hint) : null);
        show(b.bufferingWrapper, mIncoming);
        // Every SRT-only view follows the srt flag together.
        for (View v : new View[] {b.srtModeWrapper, b.latencyWrapper, b.latencyHint, b.passphraseWrapper,
                b.pbkeylenWrapper, b.streamidWrapper, b.retransmitalgoWrapper, b.maxbwWrapper, b.maxbwHint}) {
            show(v, srt);
        }
        for (View v : new View[] {b.ristprofileWrapper, b.ristprofileHint, b.ristTutorialLink}) {
            show(v, rist);
        }

        // SRT mode 1 is listener (hint and shareable IP list), 2 is rendezvous (hint only).
        int srtMode = b.srtModeSpinner.getSelectedItemPosition();
        // Position 0, the remaining SRT mode, gets no hint.
        show(b.srtModeHint, srt && (srtMode == 1 || srtMode == 2));
        show(b.ipList, srt && srtMode == 1);
        b.srtModeHint.setText(srtMode == 1 ? R.string.wizard_hint_listener
                : mIncoming ? R.string.wizard_hint_rendezvous_talckback : R.string.wizard_hint_rendezvous);
    }

    private void save() {
        WizardBinding b = mBinding;
        String name = text(b.connName);
        String url = text(b.connUri);
        String username = text(b.connUsername);
        String password = text(b.connPassword);
        String passphrase = text(b.connPassphrase);
        String streamid = text(b.connStreamid);
        // A blank or non-numeric value becomes 0, which fails the 500 to 3000 range check for
        // talkback.
        int buffering = number(b.buffering, 0);
        UriResult uri = SettingsUtils.parseUrl(this, url, mIncoming);
        // Forced false for talkback, so neither the login check nor the CDN type applies.
        boolean rtmp = !mIncoming && uri.isRtmp();
        boolean srt = uri.isSrt();

        // `&=` evaluates every check, so all invalid fields show their errors at once rather than
        // only the first.
        boolean ok = check(b.nameWrapper, name.isEmpty() ? getString(R.string.wizard_required) : null);
        // parseUrl's error text, null when the URL is acceptable.
        ok &= check(b.urlWrapper, uri.error);
        // RTMP login needs both username and password, or neither.
        ok &= !rtmp || check(b.passwordWrapper, username.isEmpty() != password.isEmpty() ? getString(R.string.rtmp_auth_hint) : null);
        if (srt) {
            // An empty passphrase is allowed; otherwise its length must be 10 to 79, so 9 or 80
            // characters fail.
            ok &= check(b.passphraseWrapper, passphrase.isEmpty() ? null
                    : passphrase.length() < 10 ? getString(R.string.passphrase_too_short)
                    : passphrase.length() > 79 ? getString(R.string.passphrase_too_long) : null);
            // Stream ids up to 512 characters pass.
            ok &= check(b.streamidWrapper, streamid.length() > 512 ? getString(R.string.streamid_too_long) : null);
        }
        if (mIncoming) {
            // Inclusive range: 500 and 3000 pass, and 499 fails.
            ok &= check(b.bufferingWrapper, buffering < 500 || buffering > 3000 ? getString(R.string.wizard_buffering_range) : null);
        }
        // Nothing has been written to the entity yet, so a failed attempt leaves the defaults
        // untouched.
        if (!ok) {
            return;
        }

        Connection c = mConnection;
        c.name = name;
        // Stores the form that parseUrl returns, not the raw typed text.
        c.url = uri.uri;
        // A new connection is saved inactive.
        c.active = false;
        if (mIncoming) {
            ((IncomingConnection) c).buffering = buffering;
        } else {
            c.mode = b.modeSpinner.getSelectedItemPosition();
            // For other schemes, username and password keep the entity's defaults.
            if (rtmp || uri.isRtsp()) {
                c.username = nullIfEmpty(username);
                c.password = nullIfEmpty(password);
            }
            // Only RTMP keeps a CDN type; RTMP credentials turn DEFAULT into RTMP auth.
            c.auth = rtmp ? b.cdnSpinner.getSelectedItemPosition() : AUTH.DEFAULT.ordinal();
            if (rtmp && c.auth == AUTH.DEFAULT.ordinal() && !username.isEmpty()) {
                c.auth = AUTH.RTMP.ordinal();
            }
        }
        if (srt) {
            c.srtMode = b.srtModeSpinner.getSelectedItemPosition();
            c.passphrase = nullIfEmpty(passphrase);
            // Maps the spinner position back to the stored key length from pbkeylen_values.
            c.pbkeylen = Integer.parseInt(getResources().getStringArray(R.array.pbkeylen_values)[b.pbkeylenSpinner.getSelectedItemPosition()]);
            // A blank or non-numeric latency is stored as 0.
            c.latency = number(b.connLatency, 0);
            // Below -1 counts as relative (0); -1 is infinite.
            int maxbw = number(b.connMaxbw, 0);
            c.maxbw = maxbw < -1 ? 0 : maxbw;
            c.streamid = nullIfEmpty(streamid);
            c.retransmitalgo = b.retransmitalgoSpinner.getSelectedItemPosition();
        }
        if (uri.isRist()) {
            c.ristProfile = b.ristprofileSpinner.getSelectedItemPosition();
        }

        // Each kind is kept in the box for its own entity class.
        if (mIncoming) {
            ObjectBox.get().boxFor(IncomingConnection.class).put((IncomingConnection) c);
        } else {
            ObjectBox.get().boxFor(Connection.class).put(c);
        }
        // Reached only after the entity is stored.
        finish();
    }

    /**
     * The position must fall within the resource array's entries.
     */
    private void spinner(Spinner spinner, int entries, int position) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(position);
    }

    private void openLink(int linkResId) {
        try {
            // With no app to handle the link, a toast is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(linkResId))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets or clears the field's error; true when there is none.
     */
    private static boolean check(TextInputLayout wrapper, String error) {
        // Passing null clears any error shown before.
        wrapper.setError(error);
        return error == null;
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static String text(EditText editText) {
        // Trimming makes a spaces-only name count as empty and lets numbers surrounded by spaces
        // parse.
        return editText.getText().toString().trim();
    }

    private static String nullIfEmpty(String s) {
        return s.isEmpty() ? null : s;
    }

    /**
     * Blank or non-numeric text returns the fallback, which every caller sets to 0.
     */
    private static int number(EditText editText, int fallback) {
        try {
            return Integer.parseInt(text(editText));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
