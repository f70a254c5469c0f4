/*
 * Lists stored connections as a settings screen that is rebuilt on every resume, so edits and
 * deletions made on other screens show up on return. Each connection row opens the editor
 * fragment, and a click on it first stores the chosen connection in DataHolder under
 * "edited_connection"; the add row starts the connection wizard instead. Subclasses swap the data
 * source through get() and preferenceClick(), and isIncomingConnection() picks which bulk-delete
 * screen the last row opens.
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.ethere_broadcaster.Connection;
import com.dorsara.ethere_broadcaster.Connection_;
import com.dorsara.ethere_broadcaster.ObjectBox;
import com.dorsara.ethere_broadcaster.R;

import io.objectbox.Box;

import java.util.List;

public class PreferenceFragmentConnectionManager extends PreferenceFragmentBase
{
    protected static final String KEY_ADD = "add_connection";

    private final String TAG = "ConnectionManager";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        final PreferenceScreen screen = getPreferenceScreen();
        // Clears the rows from the previous resume before rebuilding; without this every return to
        // the screen would duplicate each entry.
        screen.removeAll();
        final Context context = getCtx();
        if (context == null) {
            return;
        }
        final List<Connection> list = get();
        for (Connection conn : list) {
            final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(context);
            pref.setFragment(PreferenceFragmentConnectionEditor.class.getName());
            pref.setTitle(conn.name);
            // The row key is the database id as text, and preferenceClick parses it back with
            // Long.parseLong, so it must stay numeric: id 7 gives key "7".
            pref.setKey(Long.toString(conn.id));
            pref.setPersistent(false);
            pref.setOnPreferenceClickListener(mClickListener);
            screen.addPreference(pref);
        }

        final Preference addPref = buttonPreference(context, KEY_ADD, R.string.pref_add_connection_title, mClickListener);
        screen.addPreference(addPref);

        final PreferenceScreen delPref = getPreferenceManager().createPreferenceScreen(context);
        delPref.setFragment(isIncomingConnection()?
                PreferenceFragmentIncomingDeleteMultiple.class.getName() :
                PreferenceFragmentDeleteMultiple.class.getName());
        delPref.setTitle(getString(R.string.delete_multiple));
        delPref.setPersistent(false);
        // Bulk deletion is greyed out while there are no connections to pick from.
        delPref.setEnabled(list.size() > 0);
        screen.addPreference(delPref);
    }

    protected List<Connection> get() {
        return ObjectBox.get().boxFor(Connection.class).query()
                .order(Connection_.name)
                .build()
                .find();
    }

    protected boolean preferenceClick(String key) {
        // Returning true consumes the click, so the add row never opens a fragment.
        if (key.equals(KEY_ADD)) {
            openConnectionWizard(false);
            return true;
        }
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        // Returning false lets the preference library continue its normal click handling, which
        // opens the fragment set on the row, so the editor starts only after the connection is
        // stored.
        DataHolder.getInstance().put("edited_connection", box.get(Long.parseLong(key)));
        return false;
    }

    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        final String key = preference.getKey();
        // Rows without a key are ignored and report the click as unhandled.
        return (key != null) && preferenceClick(key);
    };

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connection_manager;
    }
}
