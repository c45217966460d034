// Stand-in for the AndroidPIT licence library's checker callback (obfuscated name): a() allow, b() don't allow, a(code) error.
package de.androidpit.a;

public interface f {
    void a();

    void b();

    void a(a error);
}
