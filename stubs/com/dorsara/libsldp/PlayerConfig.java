/* STAND-IN (com.dorsara.libsldp): player settings, which the maker's player library would define. */
package com.dorsara.libsldp;

public class PlayerConfig {
    public int bufferingMs;
    public SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;
    public boolean disableMediaSyncApi;
    public int thresholdMs;
}
