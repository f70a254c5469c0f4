/*
 * Shows the saved Connection records from ObjectBox as checkboxes that set each record's active
 * flag, and caps how many records can be active at once. It also adds entries for adding a
 * connection, importing or exporting a grove, opening the connection manager and watching a
 * tutorial. Every resume rebuilds the screen through loadConnections, and a successful import
 * rebuilds it again. An import takes a candidate URL from the clipboard and shows it in an
 * editable dialog. On OK the URL goes to the DeepLink singleton, whose parsed settings the user
 * confirms in a second dialog before they are applied. A result dialog follows and can quit the
 * app. Records are read and written only through the protected methods at the end, which a
 * subclass can override.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.ethere_broadcaster.Connection;
import com.dorsara.ethere_broadcaster.Connection_;
import com.dorsara.ethere_broadcaster.DeepLink;
import com.dorsara.ethere_broadcaster.ObjectBox;
import com.dorsara.ethere_broadcaster.R;

import io.objectbox.Box;

import java.util.List;

import org.json.JSONException;

public class PreferenceFragmentConnection extends PreferenceFragmentBase {
    private static final String KEY_ADD = "add_connection";
    private static final String KEY_IMPORT = "import_grove";
    private static final String KEY_EXPORT = "export_grove";
    private static final String KEY_TUTORIAL = "watch_tutorial";

    /**
     * Always returns false, which leaves any default click handling to the preference itself.
     */
    private final Preference.OnPreferenceClickListener mClickListener = (pref) -> {
        final String prefKey = pref.getKey();
        if (KEY_ADD.equals(prefKey)) {
            openConnectionWizard(isIncomingConnection());
        } else if (KEY_IMPORT.equals(prefKey)) {
            showImportGrove();
        } else if (KEY_TUTORIAL.equals(prefKey)) {
            openLink(R.string.tutorial_link);
        } else if (KEY_EXPORT.equals(prefKey)) {
            Context ctx = getCtx();
            if (ctx != null) {
                startActivity(new Intent(ctx, ExportGroveActivity.class));
            }
        }
        return false;
    };

    private void showImportGrove() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // The URL stays empty unless the clipboard holds a link in this app's scheme; a found link
        // fills the dialog's field in advance.
        String url = "";
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = null;
        if (clipboard != null) {
            clipData = clipboard.getPrimaryClip();
        }

        if (clipData != null) {
            // Only the first item of the clip is examined.
            ClipData.Item item = clipData.getItemAt(0);
            Uri uri = item.getUri();
            // A URI item in the app's scheme is taken as it is; otherwise the item's text is
            // checked instead.
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("ethere_broadcaster")) {
                url = uri.toString();
            } else {
                CharSequence text = item.getText();
                if (text != null && text.length() > 21) {
                    url = text.toString().trim();
                    if (!url.startsWith("ethere_broadcaster://")) {
                        url = "";
                    }
                }
            }
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View importView = inflater.inflate(R.layout.import_grove, null);
        TextView textAbout = importView.findViewById(R.id.textAbout);
        textAbout.setText(R.string.about_grove);
        textAbout.setLinksClickable(true);
        final String aboutGroveUrl = getString(R.string.grove_about_url);
        // With no URL found, the field keeps whatever the layout gives it.
        if (url.length() > 0) {
            TextView textUrl = importView.findViewById(R.id.editUrl);
            textUrl.setText(url);
        }
        // The link is opened in a browser when the about text is tapped; if no app can handle it,
        // nothing happens.
        textAbout.setOnClickListener((view) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aboutGroveUrl)));
            } catch (ActivityNotFoundException ignored) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.import_grove)
                .setView(importView)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // The field is read again on OK, so edits made by the user are used. A false
                    // result, which covers a URL that is not a deep link, has the wrong path or
                    // fails to parse, shows the failure dialog.
                    TextView textUrl = importView.findViewById(R.id.editUrl);
                    if (textUrl != null) {
                        String urlStr = textUrl.getText().toString();
                        boolean urlIsGood = false;

                        if (urlStr != null) {
                            Uri uri = Uri.parse(urlStr.trim());
                            if (uri != null) {
                                urlIsGood = importGrove(uri);
                            }
                        }
                        if (!urlIsGood) {
                            showGroveImportFailed();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true);
        showDialog(builder);
    }

    /**
     * Returns true as soon as the confirmation dialog is shown, not when settings are applied; the
     * import happens only if the user taps yes.
     */
    private boolean importGrove(Uri uri) {
        Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }
        DeepLink deepLink = DeepLink.getInstance();
        if (!deepLink.isDeepLinkUrl(ctx, uri)) {
            return false;
        }
        // The singleton is reset before anything is parsed, so hasParsedSettings below is checked
        // after that reset.
        deepLink.reset();
        final String path = uri.getHost() + uri.getPath();

        String setUrl = getString(R.string.deep_link_set_url);
        if (path.startsWith(setUrl)) {
            try {
                deepLink.parseDeepLink(uri);
            } catch (JSONException e) {
                Log.e("Settings", "Unable to process URL");
                return false;
            }
        }
        if (!deepLink.hasParsedSettings()) {
            return false;
        }
        // The confirmation body is rendered as HTML.
        Spanned body = Html.fromHtml(deepLink.getImportConfirmationBody(ctx));
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.settings_import_title)
                .setMessage(body)
                .setPositiveButton(android.R.string.yes, (dialog, id) -> {
                    // Settings are imported before camera parameters are updated, and the success
                    // dialog comes last because it reads its result from the same singleton.
                    deepLink.importSettings(ctx);
                    deepLink.updateCameraParameters(ctx);
                    showGroveImportSuccess();
                })
                .setNegativeButton(android.R.string.no, null)
                .setCancelable(true);
        showDialog(builder);
        return true;
    }

    private void showGroveImportFailed() {
        showGroveImportResult(getString(R.string.settings_import_failed), false);
    }

    private void showGroveImportSuccess() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        // Both values are read before the reset below.
        boolean needRestart = DeepLink.getInstance().needRestart();
        String body = DeepLink.getInstance().getImportResultBody(ctx, true);

        // An empty result body is reported with the failure text.
        showGroveImportResult(body.isEmpty() ? getString(R.string.settings_import_failed) : body, needRestart);
        // Rebuilds the list so imported connections show up without leaving the screen.
        loadConnections();
        DeepLink.getInstance().reset();
    }

    private void showGroveImportResult(String msg, boolean needQuit) {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.import_grove)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // The app quits only when OK is tapped; cancelling the dialog leaves it
                    // running.
                    if (needQuit) {
                        quitApp();
                    }
                })
                .setCancelable(true);
        showDialog(builder);
    }

    /**
     * The listener runs before the checkbox changes, so the loop counts the old states and the new
     * value is then added or taken away. With a cap of 3 and two boxes checked, checking a third
     * gives 2 + 1 = 3, which is not below 3, so every other unchecked box is disabled. Unchecking
     * one of three gives 2, and every box is enabled again.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        final String prefKey = preference.getKey();
        if (prefKey == null) {
            return false;
        }

        int activeNum = 0;
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference pref = getPreferenceScreen().getPreference(i);
            if (pref instanceof CheckBoxPreference && ((CheckBoxPreference) pref).isChecked()) {
                activeNum++;
            }
        }

        final boolean isChecked = (boolean) newValue;
        if (isChecked) activeNum++;
        else activeNum--;

        // The record is saved first; returning true then lets the checkbox take the new value.
        put(preference.getKey(), isChecked);
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference pref = getPreferenceScreen().getPreference(i);
            if (pref instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref;
                if (activeNum < connMax()) {
                    checkBoxPref.setEnabled(true);
                } else {
                    // The box being changed is skipped because its isChecked still holds the old
                    // value.
                    if (!checkBoxPref.isChecked() && !prefKey.equals(checkBoxPref.getKey())) {
                        checkBoxPref.setEnabled(false);
                    }
                }
            }
        }
        return true;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_dummy);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connections;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadConnections();
    }

    /**
     * Each checkbox key is the record id as a decimal string, which setEdited and put parse back.
     */
    private void loadConnections() {
        Context ctx = getCtx();
        if (ctx == null)
            return;
        PreferenceScreen screen = getPreferenceScreen();
        screen.removeAll();

        List<Connection> list = get();
        // Counted once before the loop; at or above the cap only the boxes that are already active
        // stay enabled, the same rule the change listener applies.
        long activeNum = activeNum();
        for (Connection connection : list) {
            CheckBoxPreference connectionPreference = new ConnectionPreference(ctx, id -> {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The record is stored in DataHolder under "edited_connection" before the
                    // editor replaces this fragment. Going back returns here, and onResume reloads
                    // the list.
                    setEdited(id);
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, new PreferenceFragmentConnectionEditor())
                            .addToBackStack(null)
                            .commit();
                }
            });
            connectionPreference.setTitle(connection.name);
            connectionPreference.setKey(Long.toString(connection.id));
            connectionPreference.setSummary(connection.url);
            connectionPreference.setChecked(connection.active);
            if (activeNum >= connMax()) {
                connectionPreference.setEnabled(connection.active);
            }
            // The checked state is kept in the ObjectBox record written by put, not in shared
            // preferences.
            connectionPreference.setPersistent(false);
            connectionPreference.setOnPreferenceChangeListener(mChangeListener);
            screen.addPreference(connectionPreference);
        }
        screen.addPreference(buttonPreference(ctx, KEY_ADD, R.string.pref_add_connection_title, mClickListener));
        // Import, export and the tutorial appear only when isIncomingConnection is false.
        if (!isIncomingConnection()) {
            screen.addPreference(buttonPreference(ctx, KEY_IMPORT, R.string.import_grove, mClickListener));
            screen.addPreference(buttonPreference(ctx, KEY_EXPORT, R.string.export_grove, mClickListener));
        }

        // A nested screen entry that opens the manager fragment matching the connection direction.
        Preference preference = getPreferenceManager().createPreferenceScreen(ctx);
        preference.setFragment(isIncomingConnection() ? PreferenceFragmentIncomingConnectionManager.class.getName() : PreferenceFragmentConnectionManager.class.getName());
        preference.setTitle(getString(R.string.pref_connection_manager_title));
        preference.setPersistent(false);
        screen.addPreference(preference);
        if (!isIncomingConnection()) {
            screen.addPreference(buttonPreference(ctx, KEY_TUTORIAL, R.string.watch_video_tutorial, mClickListener));
        }
    }

    protected List<Connection> get() {
        // Returns every record, sorted by name.
        return ObjectBox.get().boxFor(Connection.class).query().order(Connection_.name).build().find();
    }

    /**
     * Counts the active records by their ids, without loading the objects.
     */
    protected long activeNum() {
        return ObjectBox.get().boxFor(Connection.class).query()
                .equal(Connection_.active, true)
                .build()
                .findIds().length;
    }

    protected void setEdited(String key) {
        Connection connection = ObjectBox.get().boxFor(Connection.class).get(Long.parseLong(key));
        DataHolder.getInstance().put("edited_connection", connection);
    }

    protected void put(String key, boolean isChecked) {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        Connection connection = box.get(Long.parseLong(key));
        connection.active = isChecked;
        box.put(connection);
    }

    protected int connMax() {
        // The cap is one active connection when isIncomingConnection is true, and three otherwise.
        return isIncomingConnection() ? 1 : 3;
    }
}
