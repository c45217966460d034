// Stand-in for the ad service's ad (obfuscated build): a() tells whether it is ready.
package com.google.ads;

public interface Ad {
    boolean a();
}
