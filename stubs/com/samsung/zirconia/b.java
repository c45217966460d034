// Stand-in for the Zirconia licence library's listener (obfuscated name): a() valid, b() invalid.
package com.samsung.zirconia;

public interface b {
    void a();

    void b();
}
