// Stand-in for the ad service's listener (obfuscated build): a(Ad) received, a(ErrorCode) failed.
package com.google.ads;

public interface AdListener {
    void a(Ad ad);

    void a(AdRequest.ErrorCode error);

    void a();

    void b();

    void c();
}
