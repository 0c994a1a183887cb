package com.zaltafen.pmx_client.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes in the encrypted page-file format: each byte is XORed with {@link #KEY}. The
 * transform has no state, so any chunking gives the same file and nothing is held back on close.
 * {@link DecryptionInputStream} reads it back.
 */
public class EncryptionOutputStream extends FilterOutputStream {

    static final int KEY = 0xA7;

    public EncryptionOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public void write(int oneByte) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits, so any higher bits of the
        // argument are dropped.
        out.write(oneByte ^ KEY);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // A copy is XORed so the caller's buffer stays unchanged. The underlying stream gets all
        // the bytes in one call.
        byte[] encrypted = new byte[count];
        for (int i = 0; i < count; i++) {
            encrypted[i] = (byte) (buffer[offset + i] ^ KEY);
        }
        out.write(encrypted, 0, count);
    }
}
