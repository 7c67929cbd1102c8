/*
 * Receives decoded packets: rotation shorts, event codes and touch coordinates.
 */
package com.lorletix.bluetooth.inputreceiver;

public interface InputForwardingListener {
    void onSensor(int x, int y, int z, int w);
    void onEvent(int type);
    void onTouch(float x, float y);
}
