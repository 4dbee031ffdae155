// Stand-in for JAI's FileSeekableStream: an InputStream over a RandomAccessFile that can seek.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileSeekableStream extends InputStream {
    final RandomAccessFile file;
    private long markPos = -1;

    public FileSeekableStream(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
    }

    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    public boolean markSupported() {
        return true;
    }

    /** Remembers the position; the read limit is not needed, as reset simply seeks back. */
    public void mark(int readLimit) {
        try {
            markPos = file.getFilePointer();
        } catch (IOException e) {
            markPos = -1;
        }
    }

    public void reset() throws IOException {
        if (markPos < 0) {
            throw new IOException("mark not set");
        }
        file.seek(markPos);
    }

    public void close() throws IOException {
        file.close();
    }
}
