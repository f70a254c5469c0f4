/* STAND-IN (com.dorsara.libstream): settings of a RIST connection. */
package com.dorsara.libstream;

public class RistConfig {
    public String uri;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    /** 0 simple, 1 main, 2 advanced */
    public int profile;
}
