// Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, which no registry serves:
// a device stand-in with no real vibration or lights; each call prints one line.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
    }

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
