package com.dorsara.ethere_broadcaster;

import com.dorsara.libstream.Streamer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A saved outgoing connection. mode, srtMode, retransmitalgo and ristProfile are indices into
 * their value arrays; maxbw -1 means infinite and 0 relative; latency 0 means the default.
 */
@Entity
public class Connection {
    @Id
    public long id;

    public String name;
    public String url;
    public int mode;
    public boolean active;

    public String username;
    public String password;
    public int auth = Streamer.AUTH.DEFAULT.ordinal();

    public int srtMode;
    public String passphrase;
    public int pbkeylen = 16;
    public int latency;
    public int maxbw;
    public String streamid;
    public int retransmitalgo;

    public int ristProfile;

    public Connection() {
    }
}
