package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Embossed Data Matrix reader. The modules of a relief show as edges, not as dark and
 * light cells, so the symbols are looked for in an image of the edges and read through
 * PolygonScanner's candidates; SymbolDecoder tells the modules apart by the edges between them.
 */
class RegionLocator extends SegmentBuilder {
    private PolygonScanner scanner;

    RegionLocator(int width, int height, int passLimit, DebugOverlay host) {
        super(host, 0);
        scanner = new PolygonScanner(width, height, passLimit, host);
    }

    /**
     * Finds and decodes the relief symbols. The image's threshold and histogram do not apply to
     * the edge image, which gets its own histogram. The edges are closed over 0, 2, 4, 8 and 16
     * pixels in turn, each cut at two greys (fainter edges count at the second), until a symbol
     * reads.
     */
    void locate(BarcodeReader reader, int threshold, ArrayList results, ImageHistogram histogram, String regex) {
        // Both loops stop as soon as any symbol is added to results.
        int found = results.size();
        // grow takes the values 0, 1, 2, 4, 8, closing gaps of 0, 2, 4, 8 and 16 pixels.
        for (int grow = 0; grow <= 8 && results.size() == found; grow = Math.max(1, 2 * grow)) {
            EdgeImage edges = new EdgeImage(reader.getImage(), grow);
            for (int cut = 110; cut <= 165 && results.size() == found; cut += 55) {
                // The edge image serves as both the grey and the binarized source, with an empty
                // histogram of its own.
                scanner.runScan(reader, edges, edges, cut, false, results, new ImageHistogram(), regex, 0, null);
            }
        }
    }

    /**
     * The edges of an image, dark where they are strong, on a square root scale so faint edges
     * join the outline too. Light from one side can leave a module's edge on the other side
     * almost flat, so the edges are closed over gaps of up to twice grow pixels (each takes the
     * strongest edge within grow pixels, then the weakest of those): the edges of the symbol then
     * join into one region. SymbolDecoder reads the modules from the relief itself, in image.
     */
    static class EdgeImage implements PixelSource {
        private int width, height;
        private int[] pixels;
        PixelSource image;
        int grow;

        EdgeImage(PixelSource image, int grow) {
            this.image = image;
            this.grow = grow;
            width = image.getWidth();
            height = image.getHeight();
            // Starting at 1 keeps the division below from being by zero on a flat image.
            int max = 1;
            int[] edge = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int e = Math.abs(image.getPixel(Math.min(x + 1, width - 1), y) - image.getPixel(Math.max(x - 1, 0), y))
                            + Math.abs(image.getPixel(x, Math.min(y + 1, height - 1)) - image.getPixel(x, Math.max(y - 1, 0)));
                    edge[y * width + x] = e;
                    max = Math.max(max, e);
                }
            }
            // The maximum along rows and then columns comes first, so gaps are bridged; the
            // minimum afterwards pulls the outline back to its width.
            edge = spread(spread(spread(spread(edge, 1, false), width, false), 1, true), width, true);
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                // For example, an edge at a sixteenth of max gives 510 * 0.25 = 127, so the pixel
                // is 128. Any edge of a quarter of max or more is black.
                pixels[i] = 255 - (int)Math.min(255, 510 * Math.sqrt((double)edge[i] / max));
            }
        }

        /** Each value becomes the largest (or least) within grow pixels along rows (step 1) or columns (step width). */
        private int[] spread(int[] v, int step, boolean least) {
            // Reads come from v, so a value already spread in a is never spread again within the
            // same pass.
            int[] a = v.clone();
            for (int i = 0; i < v.length; i++) {
                // at is the position along the row or column, and the window is clipped at its
                // ends.
                int at = step == 1 ? i % width : i / width, end = step == 1 ? width : height;
                for (int k = Math.max(0, at - grow); k <= Math.min(end - 1, at + grow); k++) {
                    int w = v[i + (k - at) * step];
                    a[i] = least ? Math.min(a[i], w) : Math.max(a[i], w);
                }
            }
            return a;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getPixel(int x, int y) {
            // Outside the image there are no edges, so it reads as white.
            return x < 0 || y < 0 || x >= width || y >= height ? 255 : pixels[y * width + x];
        }

        public void getColumn(int x, int[] a) {
            for (int y = 0; y < height; y++) a[y] = pixels[y * width + x];
        }

        public void getRow(int y, int[] a) {
            System.arraycopy(pixels, y * width, a, 0, width);
        }
    }

    @Override
    int getSymbology() {
        return BarCode.DATAMATRIX;
    }

    @Override
    boolean allowsWholeReadingVote() {
        return true;
    }

    @Override
    int symbolCount(int runCount) {
        return -1;
    }

    @Override
    double getStartEdgeGap() {
        return 0;
    }

    @Override
    double getEndEdgeGap() {
        return 0;
    }

    @Override
    int scanLine(int x, int y, int runCount, int[] runs, int direction, int bwBound, int level) {
        return Integer.MAX_VALUE;
    }

    @Override
    boolean tryLink(int runCount, int[] runs, EdgeSegment left, EdgeSegment right, ArrayList rowSums, HashMap rowCounts) {
        return false;
    }

    @Override
    String decodeText(String reading) {
        return null;
    }
}
