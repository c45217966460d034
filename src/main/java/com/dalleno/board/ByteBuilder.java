/*
 * ByteArrayOutputStream starting at 512 bytes whose raw backing array getBuffer returns.
 */
package com.dalleno.board;

import java.io.ByteArrayOutputStream;

public final class ByteBuilder extends ByteArrayOutputStream {

    public ByteBuilder() {
        super(512);
    }

    public final byte[] getBuffer() {
        return(buf);
    }
}
