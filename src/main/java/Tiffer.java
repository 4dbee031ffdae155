/*
 * Decodes a chosen TIFF page with the JAI codec and corrects non-square pixels. Before decoding,
 * readPixelAspectRatio parses the header by hand to get the X and Y resolution from the first
 * directory. That parse also sets littleEndian, which the short and int helpers depend on. If the
 * ratio falls outside 0.9 to 1.1, the page is scaled vertically by it. An IOException yields null.
 */
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;

/**
 * Parses the selected TIFF file and returns the chosen page as a RenderedImage.
 * If the pixel aspect ratio (X and Y resolution tags) is off then the image would appear distorted,
 * so it is scaled vertically to compensate.
 */

class Tiffer implements TiffReader {
    /**
     * Byte order from the header; it must be set by readPixelAspectRatio before readUnsignedShort
     * or readUnsignedInt give correct values.
     */
    private boolean littleEndian;

    public RenderedImage readTiff(File file, PageSelectDialog pageSelect) {
        // The stream is closed on every return. The decoder reads the whole page in
        // decodeAsRenderedImage, so the image no longer needs it.
        try (FileSeekableStream s = new FileSeekableStream(file)) {
            RenderedImage image = null;
            // The resolution is read from the first directory only and applied to whichever page
            // is decoded.
            float pixelAspectRatio = readPixelAspectRatio(s);
            ImageDecoder dec = ImageCodec.createImageDecoder("tiff", s, null);
            int pageNumber = 0;
            int maxPage = dec.getNumPages();
            if (pageSelect != null && maxPage > 1) {
                pageSelect.setPageCount(maxPage);
                pageSelect.setVisible(true);
                pageNumber = pageSelect.getCurrentPage()-1;
            }
            image = dec.decodeAsRenderedImage(pageNumber);

            // Example: XResolution 200/1 and YResolution 100/1 give 2.0, so the page is drawn at
            // twice its height. Ratios within 10% of 1 are left unscaled.
            if (pixelAspectRatio < 0.9f || pixelAspectRatio > 1.1f) {   // if PAR "off" the image will appear distorted
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(image);
                pb.add(1.0F);                   // x scale factor
                pb.add(pixelAspectRatio);       // y scale factor
                pb.add(0.0F);                   // x translate
                pb.add(0.0F);                   // y translate
                // Nearest neighbour copies existing pixel values, so scaling adds no new grey
                // levels.
                pb.add(new InterpolationNearest());
                image = JAI.create("scale", pb, null);
            }
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    private float readPixelAspectRatio(FileSeekableStream s) throws IOException {
        int byte0, byte1, magic = 0, tag, tagType;
        int xNumerator = 0, xDenominator = 0, yNumerator = 0, yDenominator = 0;

        s.seek(0);
        byte0 = readByte(s);
        byte1 = readByte(s);
        // Per the TIFF standard, 73 73 is "II" (little-endian) and 77 77 is "MM" (big-endian);
        // anything else is rejected as not a TIFF.
        if (byte0 == 73 && byte1 == 73) {
            littleEndian = true;
        } else if (byte0 == 77 && byte1 == 77) {
            littleEndian = false;
        } else {
            throw new IOException();
        }

        // 42 is the TIFF version number that follows the byte-order mark.
        magic = readUnsignedShort(s);
        if (magic != 42) {
            throw new IOException();
        }

        int ifdOffset = readUnsignedInt(s);
        s.seek(ifdOffset);

        // Each entry is 12 bytes: tag, type, count, then a value or an offset. The count is read
        // and discarded.
        int entryCount = readUnsignedShort(s);
        for (int i = 0; i < entryCount; i++) {
            tag = readUnsignedShort(s);
            tagType = readUnsignedShort(s);
            readUnsignedInt(s);
            int valueOrOffset = readUnsignedInt(s);

            // A RATIONAL is 8 bytes and cannot fit the 4-byte slot, so valueOrOffset points to the
            // numerator followed by the denominator.
            if (tag == BaselineTIFFTagSet.TAG_X_RESOLUTION) {
                // mark and reset return the stream to the next directory entry after jumping out
                // to read the rational.
                s.mark(1024);
                s.seek(valueOrOffset);
                xNumerator = readUnsignedInt(s);
                xDenominator = readUnsignedInt(s);
                s.reset();
            } else if (tag == BaselineTIFFTagSet.TAG_Y_RESOLUTION) {
                s.mark(1024);
                s.seek(valueOrOffset);
                yNumerator = readUnsignedInt(s);
                yDenominator = readUnsignedInt(s);
                s.reset();
            } else if (tag > BaselineTIFFTagSet.TAG_Y_RESOLUTION) {
                break;
            }
        }

        // A missing or zero part yields 1.0, which leaves the image unscaled instead of dividing
        // by zero.
        if (xNumerator == 0 || xDenominator == 0 || yNumerator == 0 || yDenominator == 0) {
            return 1.0f;
        } else {
            // Horizontal density over vertical density: 300/1 against 150/1 gives 2.0.
            return ((float) xNumerator / (float) xDenominator) / ((float) yNumerator / (float) yDenominator);
        }
    }

    private int readByte(InputStream in) throws IOException {
        int byte0 = in.read();
        // Running out of bytes in the middle of a field is treated as a malformed file.
        if (byte0 == -1) {
            throw new IOException();
        }
        return byte0;
    }

    private int readUnsignedShort(InputStream in) throws IOException {
        int byte0, byte1;

        byte0 = readByte(in);
        byte1 = readByte(in);
        if (littleEndian) {
            // Low byte first: bytes 42 and 0 give 42.
            return byte0 + (byte1 << 8);
        } else {
            return byte1 + (byte0 << 8);
        }
    }

    private int readUnsignedInt(InputStream in) throws IOException {
        int short0, short1;

        short0 = readUnsignedShort(in);
        short1 = readUnsignedShort(in);
        // The two 16-bit halves are combined in the same order as the bytes within each short.
        if (littleEndian) {
            return short0 + (short1 << 16);
        } else {
            return short1 + (short0 << 16);
        }
    }
}
