/*
 * Undoes the XOR of EncryptionOutputStream byte by byte as it reads. The one-argument read of
 * FilterInputStream goes through the three-argument read below, so it is decoded too.
 */
package com.zaltafen.pmx_client.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file written through {@link EncryptionOutputStream} and returns the original bytes.
 */
public class DecryptionInputStream extends FilterInputStream {

    public DecryptionInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public int read() throws IOException {
        int oneByte = in.read();
        // End of stream stays -1; the mask keeps each decoded byte within 0 to 255.
        return oneByte == -1 ? -1 : (oneByte ^ EncryptionOutputStream.KEY) & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int numRead = in.read(buffer, offset, count);
        // When the stream ends numRead is -1, so the loop does not run and -1 is passed on
        // unchanged.
        for (int i = 0; i < numRead; i++) {
            buffer[offset + i] ^= EncryptionOutputStream.KEY;
        }
        return numRead;
    }
}
