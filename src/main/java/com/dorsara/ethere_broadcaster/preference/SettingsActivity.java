/*
 * Hosts the settings screens: a root list of categories in one-pane layouts, or a category
 * navigation panel beside a detail pane in two-pane layouts, chosen by the has_two_panes resource.
 * onCreate builds the fragment stack, and the up and back handlers read the back-stack depth to
 * decide between popping a fragment and finishing. goTo swaps the detail pane to one category
 * through makeFragment. The activity also runs the folder picker for the save folder and stores
 * the granted tree URI in default shared preferences.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.dorsara.ethere_broadcaster.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SettingsActivity extends AppCompatActivity {
    private final static String TAG = "SettingsActivity";
    public static final int OPEN_SETTINGS = 201;
    public static final int RESULT_QUIT = 202;
    /**
     * Request code that onActivityResult matches to recognise the folder picker's reply.
     */
    private static final int CHOOSE_SAVE_FOLDER_SAF = 101;

    public static final int CONNECTIONS = 0;
    public static final int TALKBACK = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;
    public static final int RECORDING = 4;
    public static final int ADV_OPTIONS = 5;
    public static final int HELP = 6;

    /**
     * Category ids in display order; HEADERS_MAP gives each one its title string resource.
     */
    public static final int[] HEADERS = {
            CONNECTIONS,
            TALKBACK,
            VIDEO,
            AUDIO,
            RECORDING,
            ADV_OPTIONS,
            HELP
    };

    public static final Map<Integer, Integer> HEADERS_MAP = createHeadersMap();

    private static Map<Integer, Integer> createHeadersMap() {
        Map<Integer, Integer> result = new HashMap<>();
        result.put(CONNECTIONS, R.string.pref_fragment_header_connection);
        result.put(TALKBACK, R.string.pref_fragment_header_incoming_connection);
        result.put(VIDEO, R.string.pref_fragment_header_video);
        result.put(AUDIO, R.string.pref_fragment_header_audio);
        result.put(RECORDING, R.string.pref_fragment_header_mp4rec);
        result.put(ADV_OPTIONS, R.string.pref_fragment_header_advanced_options);
        result.put(HELP, R.string.pref_fragment_header_help_and_support);
        // Wrapped read-only because the map is a public static shared by all callers.
        return Collections.unmodifiableMap(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start, two-pane layouts push the connections screen over the root list, so
        // the bottom back-stack entry is that first detail screen.
        if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.settings, new PreferenceFragmentRoot()).commit();
            if (hasTwoPanes) {
                fm.beginTransaction().replace(R.id.settings, new PreferenceFragmentConnection())
                        .addToBackStack(null).commit();
            }
        } else {
            // Restored with an empty back stack, such as one-pane state reopened in a two-pane
            // layout, the detail pane still holds only the root list, so the connections screen is
            // pushed.
            if (hasTwoPanes && fm.getBackStackEntryCount() == 0) {
                fm.beginTransaction().replace(R.id.settings, new PreferenceFragmentConnection())
                        .addToBackStack(null).commit();
            }
        }

        // The navigation panel is replaced on every create, restored or not, and is never added to
        // the back stack.
        if (hasTwoPanes) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_navigate, new SettingNavPanelFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);
        return hasTwoPanes ? onSupportNavigateUp_TwoPane() : onSupportNavigateUp_OnePane();
    }

    private boolean onSupportNavigateUp_OnePane() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        } else {
            // Nothing was left to pop, so the activity leaves through the normal back path.
            onBackPressed();
            return super.onSupportNavigateUp();
        }
    }

    private boolean onSupportNavigateUp_TwoPane() {
        FragmentManager fm = getSupportFragmentManager();
        // One entry means only the first detail screen is shown; popping it would bring the root
        // list back into the detail pane, so the activity finishes instead.
        if (fm.getBackStackEntryCount() > 1) {
            return fm.popBackStackImmediate();
        }
        else {
            finish();
            return super.onSupportNavigateUp();
        }
    }

    @Override
    public void onBackPressed() {
        boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);
        // Same rule as two-pane up navigation: back from the last detail screen closes the
        // activity instead of revealing the root list.
        if (hasTwoPanes && getSupportFragmentManager().getBackStackEntryCount() == 1) finish();
        else super.onBackPressed();
    }

    public void openFolderChooserDialogSAF()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, CHOOSE_SAVE_FOLDER_SAF);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode ==  CHOOSE_SAVE_FOLDER_SAF) {
            if (resultCode == RESULT_OK) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

                if (result != null && result.getData() != null) {
                    Uri uri = result.getData();
                    // Keeps only the read and write grant bits from the reply, since those are
                    // what can be persisted.
                    int requestFlags = result.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        getContentResolver().takePersistableUriPermission(uri, requestFlags);
                        sp.edit().putString(getString(R.string.saf_uri_key), uri.toString()).apply();
                    } catch (SecurityException e) {
                        Toast.makeText(this, R.string.saf_permission_failed, Toast.LENGTH_LONG).show();
                        sp.edit().remove(getString(R.string.saf_uri_key)).apply();
                    }
                } else {
                    // A successful reply without a URI also clears the stored folder. A cancelled
                    // picker leaves the preference unchanged.
                    sp.edit().remove(getString(R.string.saf_uri_key)).apply();
                }
            }
        }
    }

    public void goTo(int category) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops everything down to and including the first entry, then pushes the chosen screen.
        // For example, [Connection, Video] followed by goTo(AUDIO) gives [Audio]. This needs at
        // least one back-stack entry.
        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.settings, makeFragment(category))
                .addToBackStack(null)
                .commit();
    }

    private Fragment makeFragment(int category) {
        switch (category) {
            case CONNECTIONS:
                return new PreferenceFragmentConnection();
            case TALKBACK:
                return new PreferenceFragmentIncomingConnection();
            case VIDEO:
                return new PreferenceFragmentVideo();
            case AUDIO:
                return new PreferenceFragmentAudio();
            case ADV_OPTIONS:
                return new PreferenceFragmentDevOptions();
            case RECORDING:
                return new PreferenceFragmentRecord();
            // Every unmatched value, HELP included, falls through to the support screen.
            default:
                return new PreferenceFragmentSupport();
        }
    }
}
