/*
 * Lets the user tick several stored connections and remove them in one step. loadConnections
 * builds one checkbox per connection, keyed by its id, plus mark-all and delete buttons, and
 * resets two counters: mConnNum, the number of rows, and mCheckedNum, the number currently ticked.
 * Checkbox changes keep mCheckedNum in step, the mark button flips all boxes at once, and a
 * confirmed deletion removes the ticked ids and rebuilds the list. When no connections remain the
 * fragment pops itself off the back stack, and subclasses change the stored type by overriding
 * get() and delete().
 */
package com.dorsara.ethere_broadcaster.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.ethere_broadcaster.Connection;
import com.dorsara.ethere_broadcaster.Connection_;
import com.dorsara.ethere_broadcaster.ObjectBox;
import com.dorsara.ethere_broadcaster.R;

import java.util.ArrayList;
import java.util.List;

public class PreferenceFragmentDeleteMultiple extends PreferenceFragmentBase
{
    private static final String KEY_MARK = "mark_connections";
    private static final String KEY_DELETE = "delete_connections";

    /**
     * mCheckedNum must equal the number of ticked boxes, because the mark toggle, its title and
     * the delete guard all depend on it; mConnNum is the row count from the last load.
     */
    private long mCheckedNum, mConnNum;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_dummy);
        loadConnections();
    }

    private void loadConnections() {
        final Context context = getCtx();
        if (context == null) {
            return;
        }
        final PreferenceScreen screen = getPreferenceScreen();
        screen.removeAll();
        final List<Connection> list = get();
        // An empty list, including one left after every row was deleted, leaves this screen by
        // popping the back stack instead of showing only the buttons.
        if (list.size() == 0) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
            return;
        }
        for (Connection conn : list) {
            final CheckBoxPreference pref = new CheckBoxPreference(context);
            pref.setTitle(conn.name);
            pref.setKey(Long.toString(conn.id));
            pref.setSummary(conn.url);
            pref.setChecked(false);
            pref.setPersistent(false);
            pref.setOnPreferenceChangeListener(mChangeListener);
            screen.addPreference(pref);
        }

        final Preference markPref = buttonPreference(context, KEY_MARK, R.string.mark_all, mClickListener);
        screen.addPreference(markPref);
        final Preference deletePref = buttonPreference(context, KEY_DELETE, R.string.delete, mClickListener);
        screen.addPreference(deletePref);

        // Counters are reset after the rows are rebuilt, because every new checkbox starts
        // unchecked.
        mConnNum = list.size();
        mCheckedNum = 0;
    }

    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        if (preference.getKey() != null) {
            // The change listener runs before the box state changes and newValue is the new state,
            // so ticking adds one and unticking subtracts one: 2 ticked plus one more gives 3.
            mCheckedNum += (Boolean) newValue ? 1 : -1;
            setMarkTitle();
            return true;
        }
        return false;
    };

    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        final String key = preference.getKey();
        if (KEY_DELETE.equals(key)) {
            final Context context = getCtx();
            // No confirmation dialog is shown while nothing is ticked.
            if (context != null && mCheckedNum > 0) {
                final AlertDialog.Builder diaBuilder = new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_connections_cnf_title)
                        .setMessage(R.string.delete_connections_cnf_text)
                        .setPositiveButton(android.R.string.yes, (dia, which) -> {
                            final List<Long> ids = new ArrayList<>();
                            // Scans the screen for ticked checkboxes only, which skips the mark
                            // and delete buttons; each key parses back to a connection id.
                            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                                final Preference pref = getPreferenceScreen().getPreference(i);
                                if (pref instanceof CheckBoxPreference) {
                                    final CheckBoxPreference cbPref = (CheckBoxPreference) pref;
                                    if (cbPref.isChecked()) {
                                        ids.add(Long.parseLong(cbPref.getKey()));
                                    }
                                }
                            }
                            delete(ids);
                            // Rebuilding resets both counters and closes this screen if the list
                            // is now empty.
                            loadConnections();
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(true);
                showDialog(diaBuilder);
            }
        } else if (KEY_MARK.equals(key)) {
            // If not every box is ticked, all get ticked; if all are, all get unticked. With 3
            // rows and 1 ticked, checked is true, all three end up ticked and mCheckedNum becomes
            // 3.
            final boolean checked = mCheckedNum != mConnNum;
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                final Preference pref = getPreferenceScreen().getPreference(i);
                if (pref instanceof CheckBoxPreference) {
                    final CheckBoxPreference cbPref = (CheckBoxPreference) pref;
                    cbPref.setChecked(checked);
                }
            }
            // setChecked called from code does not invoke the change listener, so the counter is
            // set here directly.
            mCheckedNum = checked ? mConnNum : 0;
            setMarkTitle();
        }
        // Returning false lets the library's default click handling run as well.
        return false;
    };

    private void setMarkTitle() {
        final Preference markPref = getPreferenceScreen().findPreference(KEY_MARK);
        if (markPref != null) {
            // The button offers unmark-all only when every row is ticked.
            markPref.setTitle((mCheckedNum == mConnNum)? R.string.unmark_all : R.string.mark_all);
        }
    }

    protected List<Connection> get() {
        return ObjectBox.get().boxFor(Connection.class).query()
                .order(Connection_.name)
                .build()
                .find();
    }

    protected void delete(List<Long> ids) {
        ObjectBox.get().boxFor(Connection.class).removeByIds(ids);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connection_manager;
    }
}
