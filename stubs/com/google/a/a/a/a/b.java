// Stand-in for the licensing library's Base64 decoder exception (obfuscated name).
package com.google.a.a.a.a;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
