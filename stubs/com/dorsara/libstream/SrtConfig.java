/* STAND-IN (com.dorsara.libstream): settings of an SRT connection. */
package com.dorsara.libstream;

/**
 * Plain SRT settings; connectMode holds CALLER, LISTEN or RENDEZVOUS.
 */
public class SrtConfig {
    public static final int CALLER = 0;
    public static final int LISTEN = 1;
    public static final int RENDEZVOUS = 2;

    public String host;
    public int port;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public int connectMode = CALLER;
    public String passphrase;
    public int pbkeylen = 16;
    public int latency;
    public long maxbw;
    public String streamid;
    public int retransmitalgo;
}
