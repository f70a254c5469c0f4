/*
 * Connection list screen for incoming connections: it plugs the IncomingConnection box into the
 * PreferenceFragmentConnection base by overriding the loading, counting, editing and activation
 * hooks. It reports itself as incoming, and connMax() returns 1.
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

public final class PreferenceFragmentIncomingConnection extends PreferenceFragmentConnection
{
    @Override
    protected List<Connection> get() {
        final Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Copies the result into a new list typed as Connection, which the overridden signature
        // requires, because the query returns IncomingConnection objects.
        return new ArrayList<>(
                box.query()
                        .order(IncomingConnection_.name)
                        .build()
                        .find());
    }

    @Override
    protected long activeNum() {
        // Counts the rows whose active flag is true from their ids alone, without loading the
        // objects.
        return ObjectBox.get().boxFor(IncomingConnection.class).query()
                .equal(IncomingConnection_.active, true)
                .build()
                .findIds().length;
    }

    @Override
    protected void setEdited(String key) {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Stores the chosen entity under the same "edited_connection" key the manager screens use.
        DataHolder.getInstance().put("edited_connection", box.get(Long.parseLong(key)));
    }

    @Override
    protected void put(String key, boolean checked) {
        final Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // The key is the id as text; the entity is loaded, its active flag set and written back.
        final IncomingConnection conn = box.get(Long.parseLong(key));
        conn.active = checked;
        box.put(conn);
    }

    @Override
    protected int connMax() {
        return 1;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_incoming_connections;
    }

    @Override
    protected boolean isIncomingConnection() {
        return true;
    }
}
