// Stand-in for the licensing library's Base64 helper (obfuscated name); hands on to java.util.Base64.
package com.google.a.a.a.a;

public class a {
    public static String a(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] a(String s) throws b {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new b(e.getMessage());
        }
    }
}
