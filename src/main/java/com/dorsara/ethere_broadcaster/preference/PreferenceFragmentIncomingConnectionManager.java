/*
 * Incoming variant of the connection manager: it lists IncomingConnection rows and starts the
 * wizard with true for adding. Its isIncomingConnection() makes the inherited onResume point the
 * bulk-delete row at PreferenceFragmentIncomingDeleteMultiple.
 */
package com.dorsara.ethere_broadcaster.preference;

import com.dorsara.ethere_broadcaster.Connection;
import com.dorsara.ethere_broadcaster.IncomingConnection;
import com.dorsara.ethere_broadcaster.IncomingConnection_;
import com.dorsara.ethere_broadcaster.ObjectBox;
import com.dorsara.ethere_broadcaster.R;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceFragmentIncomingConnectionManager extends PreferenceFragmentConnectionManager
{
    @Override
    protected boolean preferenceClick(String key) {
        if (key.equals(KEY_ADD)) {
            // Returns true to consume the add click; connection rows return false so the editor
            // fragment opens after the entity is stored.
            openConnectionWizard(true);
            return true;
        }
        final Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        DataHolder.getInstance().put("edited_connection", box.get(Long.parseLong(key)));
        return false;
    }

    @Override
    protected List<Connection> get() {
        final Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // The copy widens the list to Connection for the inherited row builder.
        return new ArrayList<>(
                box.query()
                        .order(IncomingConnection_.name)
                        .build()
                        .find());
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_incoming_connection_manager;
    }

    @Override
    protected boolean isIncomingConnection() {
        return true;
    }
}
