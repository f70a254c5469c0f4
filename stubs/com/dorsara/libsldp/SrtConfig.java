/* STAND-IN (com.dorsara.libsldp): settings of an SRT stream, which the maker's player library would define. */
package com.dorsara.libsldp;

public class SrtConfig {
    public String host;
    public int port;
    /** 0 caller, 1 listen, 2 rendezvous */
    public int connectMode;
    public int latency;
    public int pbkeylen = 16;
    public String passphrase;
    public long maxbw;
    public String streamid;
}
