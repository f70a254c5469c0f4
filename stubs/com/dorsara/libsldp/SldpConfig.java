/* STAND-IN (com.dorsara.libsldp): settings of an SLDP stream, which the maker's player library would define. */
package com.dorsara.libsldp;

public class SldpConfig {
    /** sldp:// or sldps:// URL */
    public String uri;
}
