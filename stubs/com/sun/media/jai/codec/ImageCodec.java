// Stand-in for JAI's ImageCodec: finds the JDK's ImageIO reader for the format and wraps it.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

public final class ImageCodec {
    private ImageCodec() {
    }

    /**
     * Returns a decoder reading the whole stream from its start, or null when ImageIO has no
     * reader for the format. The param is not used.
     */
    public static ImageDecoder createImageDecoder(String name, FileSeekableStream src, TIFFDecodeParam param)
            throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
        if (!readers.hasNext()) {
            return null;
        }
        ImageReader reader = readers.next();
        src.seek(0);
        reader.setInput(new FileImageInputStream(src.file));
        return new ImageDecoder(reader);
    }
}
