package com.dorsara.ethere_broadcaster;

/**
 * Mode 1: drops fast to 2/3 of the current rate when a connection falls behind and climbs back
 * in big steps (1/4 of the configured rate) once the network recovers.
 */
public class StreamConditionerMode1 extends StreamConditionerBase {
    @Override
    protected int lowerBitRate(int bitRate) {
        return bitRate * 2 / 3;
    }

    @Override
    protected int raiseBitRate(int bitRate) {
        return bitRate + mFullBitRate / 4;
    }
}
