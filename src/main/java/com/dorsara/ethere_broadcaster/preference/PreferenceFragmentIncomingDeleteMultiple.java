/*
 * Bulk-delete screen for incoming connections: the inherited checkbox, mark and delete logic stays
 * the same, while get() and delete() read from and remove from the IncomingConnection box.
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

public final class PreferenceFragmentIncomingDeleteMultiple extends PreferenceFragmentDeleteMultiple
{
    @Override
    protected List<Connection> get() {
        final Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        return new ArrayList<>(
                box.query()
                        .order(IncomingConnection_.name)
                        .build()
                        .find());
    }

    @Override
    protected void delete(List<Long> ids) {
        final Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // The ids are the checkbox keys parsed back by the parent class, so they come from this
        // same box.
        box.removeByIds(ids);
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
