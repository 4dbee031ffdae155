package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Embossed Data Matrix reader (strategy 5). The modules of a relief show as edges, not as dark and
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
     * the edge image, which is cut at its middle grey and gets its own histogram.
     */
    void locate(BarcodeReader reader, int threshold, ArrayList results, ImageHistogram histogram, String regex) {
        EdgeImage edges = new EdgeImage(reader.getImage());
        scanner.runScan(reader, edges, edges, 128, false, results, new ImageHistogram(), regex, 0, null);
    }

    /**
     * The edges of an image, dark where they are strong. The finder sees the gradient on a square
     * root scale, so faint edges along the light still join the outline. SymbolDecoder tells the
     * modules apart in the views: ridges of light and shadow where the surface leaves its usual
     * grey, and steps of the gradient where sunk modules show shaded floors.
     */
    static class EdgeImage implements PixelSource {
        private int width, height;
        private int[] pixels;
        EdgeImage[] views;

        EdgeImage(PixelSource image) {
            this(image, 0);
            views = new EdgeImage[] {new EdgeImage(image, 1), new EdgeImage(image, 2)};
        }

        /** Kind 0 is the finder's image, 1 the ridges (a quarter of the strongest), 2 the steps (an eighth). */
        private EdgeImage(PixelSource image, int kind) {
            width = image.getWidth();
            height = image.getHeight();
            int[] count = new int[256];
            int surface = 0, max = 1;
            for (int y = 0; kind == 1 && y < height; y++) {
                for (int x = 0; x < width; x++) count[image.getPixel(x, y)]++;
            }
            for (int i = 0; i < 256; i++) if (count[i] > count[surface]) surface = i;
            int[] edge = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int e = kind == 1 ? Math.abs(image.getPixel(x, y) - surface)
                            : Math.abs(image.getPixel(Math.min(x + 1, width - 1), y) - image.getPixel(Math.max(x - 1, 0), y))
                            + Math.abs(image.getPixel(x, Math.min(y + 1, height - 1)) - image.getPixel(x, Math.max(y - 1, 0)));
                    edge[y * width + x] = e;
                    max = Math.max(max, e);
                }
            }
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 255 - (int)Math.min(255, kind == 0 ? 510 * Math.sqrt((double)edge[i] / max) : (kind == 1 ? 512 : 1024) * edge[i] / max);
            }
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getPixel(int x, int y) {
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
    int getStrategy() {
        return 5;
    }

    @Override
    boolean isComplete() {
        return true;
    }

    @Override
    int lookupLevel(int level) {
        return -1;
    }

    @Override
    double getScaleX() {
        return 0;
    }

    @Override
    double getScaleY() {
        return 0;
    }

    @Override
    int scanLine(int x, int y, int direction, int[] blackWhite, int iBwPos, int pixelColor, int level) {
        return Integer.MAX_VALUE;
    }

    @Override
    boolean tryLink(int direction, int[] reading, EdgeSegment r1, EdgeSegment r2, ArrayList links, HashMap nextLevels) {
        return false;
    }

    @Override
    String log(String msg) {
        return null;
    }
}
