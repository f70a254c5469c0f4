package com.dorsara.ethere_broadcaster;

/**
 * Mode 2: gentle; lowers the rate by 1/4 when a connection falls behind and climbs back in small
 * steps (1/10 of the configured rate) once the network recovers.
 */
public class StreamConditionerMode2 extends StreamConditionerBase {
    @Override
    protected int lowerBitRate(int bitRate) {
        return bitRate * 3 / 4;
    }

    @Override
    protected int raiseBitRate(int bitRate) {
        return bitRate + mFullBitRate / 10;
    }
}
