package com.dorsara.ethere_broadcaster;

import io.objectbox.annotation.Entity;

/**
 * A talkback connection, kept in its own box.
 */
@Entity
public class IncomingConnection extends Connection {
    /** Player buffer in ms; the editor accepts 500..3000. */
    public int buffering = 1000;

    public IncomingConnection() {
    }
}
