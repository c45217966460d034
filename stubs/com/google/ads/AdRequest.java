// Stand-in for the ad service's request (obfuscated build); a(String) adds a test device.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final String a = "TEST_EMULATOR";

    public enum ErrorCode { NETWORK_ERROR }

    final Set<String> testDevices = new HashSet<String>();

    public void a(String testDevice) {
        testDevices.add(testDevice);
    }
}
