package barcode2;

/**
 * Decodes one Data Matrix ECC200 symbol inside a quad: finds the corner of the L finder and the
 * symbol size whose clock tracks match, samples the modules, undoes the placement, corrects the
 * codewords with ReedSolomonDecoder and decodes the encodation modes.
 */
class SymbolDecoder {
    /** Symbol sizes (rows, columns) in the order of ReedSolomonDecoder's block tables. */
    private static final int[] ROWS = {10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64,
        72, 80, 88, 96, 104, 120, 132, 144, 8, 8, 12, 12, 16, 16};
    private static final int[] COLS = {10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64,
        72, 80, 88, 96, 104, 120, 132, 144, 18, 32, 26, 36, 36, 48};
    private static final String C40_SHIFT2 = "!\"#$%&'()*+,-./:;<=>?@[\\]^_";

    String text = "";
    int cornerIndex;
    int[] structuredAppend;
    boolean[][] bitmap = new boolean[0][0];
    private boolean valid;
    private int[] words;
    private int size, regionRows, regionCols;
    /** C40, Text and X12 shift set (0 for the basic set) and upper shift, across triples. */
    private int shift;
    private boolean upperShift;

    /**
     * Reads the symbol in quad. A relief (RegionLocator's edge image) is read from its grey image,
     * with the quad also pulled in by up to four pixels, as edges reach past modules.
     */
    SymbolDecoder(FinderPolygon quad, PixelSource image, int threshold, boolean binarized, DebugOverlay context) {
        RegionLocator.EdgeImage edges = image instanceof RegionLocator.EdgeImage ? (RegionLocator.EdgeImage)image : null;
        // A relief's modules come out black or white, so binarized would read it the same again.
        if (edges != null && binarized) return;
        for (int inset = 0; inset <= (edges == null ? 0 : 4) && !valid; inset++) {
            double cx = (quad.xpoints[0] + quad.xpoints[1] + quad.xpoints[2] + quad.xpoints[3]) / 4.0;
            double cy = (quad.ypoints[0] + quad.ypoints[1] + quad.ypoints[2] + quad.ypoints[3]) / 4.0;
            double[] corners = new double[8];
            for (int k = 0; k < 4; k++) {
                double d = Math.hypot(cx - quad.xpoints[k], cy - quad.ypoints[k]) / (inset * Math.sqrt(2));
                corners[2 * k] = quad.xpoints[k] + (cx - quad.xpoints[k]) / d;
                corners[2 * k + 1] = quad.ypoints[k] + (cy - quad.ypoints[k]) / d;
            }
            valid = read(corners, edges == null ? image : edges.image, threshold, binarized, edges != null);
        }
    }

    /**
     * Finds the L corner and size, samples the modules (or, for a relief, tells them apart by their
     * floors and the boundaries between them) and decodes them; quad holds the corners' x, y in turn.
     */
    private boolean read(double[] quad, PixelSource image, int threshold, boolean binarized, boolean relief) {
        double best = 0.85;
        int[][] bestGrey = null;
        int bestThreshold = threshold;
        for (int c = 0; c < 4; c++) {
            int a = (c + 1) % 4, b = (c + 3) % 4;
            double[] p = new double[8];
            // The module grid runs right and up from the L corner; in image rows (y down) right x up
            // is negative.
            double cross = (quad[2 * a] - quad[2 * c]) * (quad[2 * b + 1] - quad[2 * c + 1])
                    - (quad[2 * a + 1] - quad[2 * c + 1]) * (quad[2 * b] - quad[2 * c]);
            int right = cross < 0 ? a : b, up = cross < 0 ? b : a;
            int[] order = {c, right, (c + 2) % 4, up};
            for (int k = 0; k < 4; k++) {
                p[2 * k] = quad[2 * order[k]];
                p[2 * k + 1] = quad[2 * order[k] + 1];
            }
            double width = Math.hypot(p[2] - p[0], p[3] - p[1]), height = Math.hypot(p[6] - p[0], p[7] - p[1]);
            for (int s = 0; s < ROWS.length; s++) {
                double ratio = (width / COLS[s]) / (height / ROWS[s]);
                if (ratio < 0.67 || ratio > 1.5 || width / COLS[s] < (relief ? 3 : 1.5)) continue;
                // Light from the side the L faces can hide the L's outer edge in a relief, leaving
                // the quad a module short there; a relief is also read with the quad widened there.
                for (int e = 0; e < (relief ? 3 : 1); e++) {
                    double du = e == 1 ? 1.0 / (COLS[s] - 1) : 0, dv = e == 2 ? 1.0 / (ROWS[s] - 1) : 0;
                    double[] q = new double[8];
                    for (int k = 0; k < 4; k++) {
                        double[] xy = pointAt(p, k == 1 || k == 2 ? 1 : -du, k >= 2 ? 1 : -dv);
                        q[2 * k] = xy[0];
                        q[2 * k + 1] = xy[1];
                    }
                    int[][] grey = relief ? relief(image, q, ROWS[s], COLS[s]) : sample(image, p, ROWS[s], COLS[s]);
                    int t = binarized ? finderThreshold(grey) : threshold;
                    double score = borderScore(grey, t);
                    if (score > best) {
                        best = score;
                        bestGrey = grey;
                        bestThreshold = t;
                        size = s;
                        cornerIndex = c;
                    }
                }
            }
        }
        if (bestGrey == null) return false;
        bitmap = new boolean[bestGrey.length][bestGrey[0].length];
        for (int i = 0; i < bitmap.length; i++) {
            for (int j = 0; j < bitmap[i].length; j++) bitmap[i][j] = bestGrey[i][j] < bestThreshold;
        }
        return readCodewords() && decodeData();
    }

    boolean isValid() {
        return valid;
    }

    void release() {
        words = null;
    }

    static int widthOf(boolean[][] bitmap) {
        return bitmap.length == 0 ? 0 : bitmap[0].length;
    }

    static int heightOf(boolean[][] bitmap) {
        return bitmap.length;
    }

    /** Point (x, y) at (u, v) of the quad p (L corner, right, opposite, up), u to the right, v up. */
    private static double[] pointAt(double[] p, double u, double v) {
        return new double[] {p[0] + u * (p[2] - p[0]) + v * (p[6] - p[0]) + u * v * (p[4] - p[2] - p[6] + p[0]),
            p[1] + u * (p[3] - p[1]) + v * (p[7] - p[1]) + u * v * (p[5] - p[3] - p[7] + p[1])};
    }

    /** Image pixel at (u, v) of the quad p. */
    private static int pixelAt(PixelSource image, double[] p, double u, double v) {
        double[] xy = pointAt(p, u, v);
        return image.getPixel((int)Math.round(xy[0]), (int)Math.round(xy[1]));
    }

    /**
     * Grey value of each module, row 0 at the top; each module averages its centre and four
     * points a fifth of a module around it.
     */
    private static int[][] sample(PixelSource image, double[] p, int rows, int cols) {
        int[][] grey = new int[rows][cols];
        double[] d = {0, 0, 0.2, 0, -0.2, 0, 0, 0.2, 0, -0.2};
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int sum = 0;
                for (int k = 0; k < d.length; k += 2) sum += pixelAt(image, p, (j + 0.5 + d[k]) / cols, (rows - i - 0.5 + d[k + 1]) / rows);
                grey[i][j] = sum / 5;
            }
        }
        return grey;
    }

    /**
     * Modules of a relief. Light and shadow on the boundary between two modules, and the shade of
     * each module's floor, depend on which modules are raised; the symbol's border and the light
     * ring around it give the mean of each kind of floor and boundary (mean holds the floors by
     * colour, then the boundaries down and right by the colours of both sides). Each module then
     * takes the colour that fits its floor and boundaries best, until none changes.
     */
    private static int[][] relief(PixelSource image, double[] p, int rows, int cols) {
        int n = rows + 2, m = cols + 2;
        double[][] floor = new double[n][m], down = new double[n][m], right = new double[n][m];
        int[][] colour = new int[n][m];
        double[] mean = new double[10];
        int[] count = new int[10];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                for (int k = -1; k <= 1; k++) floor[i][j] += (pixelAt(image, p, (j - 0.5 + 0.2 * k) / cols, (rows - i + 0.5) / rows)
                        + pixelAt(image, p, (j - 0.5) / cols, (rows - i + 0.5 + 0.2 * k) / rows)) / 6.0;
                boolean ring = i == 0 || j == 0 || i == n - 1 || j == m - 1;
                boolean border = j == 1 || i == rows || i == 1 && j % 2 == 1 || j == cols && (rows - i) % 2 == 0;
                colour[i][j] = ring ? 0 : border ? 1 : i == 1 || j == cols ? 0 : -1;
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                if (i + 1 < n) down[i][j] = boundary(image, p, rows, cols, j - 0.5, rows - i, true, (floor[i][j] + floor[i + 1][j]) / 2);
                if (j + 1 < m) right[i][j] = boundary(image, p, rows, cols, j, rows - i + 0.5, false, (floor[i][j] + floor[i][j + 1]) / 2);
                if (colour[i][j] < 0) continue;
                count[colour[i][j]]++;
                mean[colour[i][j]] += floor[i][j];
                if (i + 1 < n && colour[i + 1][j] >= 0) {
                    count[2 + 2 * colour[i][j] + colour[i + 1][j]]++;
                    mean[2 + 2 * colour[i][j] + colour[i + 1][j]] += down[i][j];
                }
                if (j + 1 < m && colour[i][j + 1] >= 0) {
                    count[6 + 2 * colour[i][j] + colour[i][j + 1]]++;
                    mean[6 + 2 * colour[i][j] + colour[i][j + 1]] += right[i][j];
                }
            }
        }
        for (int k = 0; k < 10; k++) mean[k] /= Math.max(1, count[k]);
        int[][] next = new int[n][m];
        for (int i = 1; i <= rows; i++) {
            for (int j = 1; j <= cols; j++) colour[i][j] = -1;
        }
        boolean changed = true;
        for (int pass = 0; pass < 10 && changed; pass++) {
            changed = false;
            // The first pass leaves the neighbours open, later ones take their latest colours.
            int[][] at = pass == 0 ? next : colour;
            for (int i = 1; i <= rows; i++) {
                for (int j = 1; j <= cols; j++) {
                    double[] misfit = new double[2];
                    for (int c = 0; c < 2; c++) {
                        misfit[c] = (floor[i][j] - mean[c]) * (floor[i][j] - mean[c]) + fit(down[i - 1][j], mean, 2, colour[i - 1][j], c)
                                + fit(down[i][j], mean, 2, c, colour[i + 1][j]) + fit(right[i][j - 1], mean, 6, colour[i][j - 1], c)
                                + fit(right[i][j], mean, 6, c, colour[i][j + 1]);
                    }
                    int c = misfit[1] < misfit[0] ? 1 : 0;
                    changed |= c != colour[i][j];
                    at[i][j] = c;
                }
            }
            if (pass == 0) {
                for (int i = 1; i <= rows; i++) System.arraycopy(next[i], 1, colour[i], 1, cols);
            }
        }
        int[][] modules = new int[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) modules[i][j] = colour[i + 1][j + 1] == 1 ? 0 : 255;
        }
        return modules;
    }

    /**
     * Light or shadow on the boundary through (u, v), in modules, below a module (down) or right of
     * it: at three points along it, the sample on it or a fifth of a module to either side that
     * lies furthest from the floors' grey, averaged.
     */
    private static double boundary(PixelSource image, double[] p, int rows, int cols, double u, double v, boolean down, double grey) {
        double sum = 0;
        for (int t = -1; t <= 1; t++) {
            double far = 0;
            for (int d = -1; d <= 1; d++) {
                double x = down ? u + 0.25 * t : u + 0.2 * d, y = down ? v + 0.2 * d : v + 0.25 * t;
                double e = pixelAt(image, p, x / cols, y / rows) - grey;
                if (Math.abs(e) > Math.abs(far)) far = e;
            }
            sum += far;
        }
        return sum / 3;
    }

    /** Squared misfit of a boundary with the mean for its two sides; a side of open colour (-1) takes the better fit. */
    private static double fit(double value, double[] mean, int base, int a, int b) {
        if (a < 0 || b < 0) return Math.min(fit(value, mean, base, Math.max(a, 0), Math.max(b, 0)), fit(value, mean, base, a < 0 ? 1 : a, b < 0 ? 1 : b));
        return (value - mean[base + 2 * a + b]) * (value - mean[base + 2 * a + b]);
    }

    /** Midway between the mean of the L finder modules and the mean of the light clock modules. */
    private static int finderThreshold(int[][] grey) {
        int rows = grey.length, cols = grey[0].length;
        long dark = 0, light = 0;
        int nDark = 0, nLight = 0;
        for (int i = 0; i < rows; i++) {
            dark += grey[i][0];
            nDark++;
            if (((rows - 1 - i) & 1) == 1) {
                light += grey[i][cols - 1];
                nLight++;
            }
        }
        for (int j = 0; j < cols; j++) {
            dark += grey[rows - 1][j];
            nDark++;
            if ((j & 1) == 1) {
                light += grey[0][j];
                nLight++;
            }
        }
        return (int)((dark / nDark + light / nLight) / 2);
    }

    /**
     * Share of border modules that match the finder: the left column and bottom row dark, the top
     * row and right column alternating, dark at the left and at the bottom.
     */
    private static double borderScore(int[][] grey, int threshold) {
        int rows = grey.length, cols = grey[0].length, match = 0;
        for (int i = 0; i < rows; i++) {
            if (grey[i][0] < threshold) match++;
            if ((grey[i][cols - 1] < threshold) == (((rows - 1 - i) & 1) == 0)) match++;
        }
        for (int j = 0; j < cols; j++) {
            if (grey[rows - 1][j] < threshold) match++;
            if ((grey[0][j] < threshold) == ((j & 1) == 0)) match++;
        }
        return match / (2.0 * (rows + cols));
    }

    /** Reads the codewords through the placement, de-interleaves them and corrects them. */
    private boolean readCodewords() {
        int rows = ROWS[size], cols = COLS[size];
        int vertical = rows > 26 && rows == cols ? (rows <= 48 ? 2 : rows <= 88 ? 4 : 6) : 1;
        int horizontal = rows == cols ? vertical : cols >= 32 ? 2 : 1;
        regionRows = rows / vertical - 2;
        regionCols = cols / horizontal - 2;
        int nrow = regionRows * vertical, ncol = regionCols * horizontal;
        int total = nrow * ncol / 8, blocks = ReedSolomonDecoder.blockCounts[size], ec = ReedSolomonDecoder.ecPerBlock[size];
        int data = total - ec * blocks, base = (data + blocks - 1) / blocks;
        int[] cw = new int[total];
        int[][] owner = new int[nrow][ncol];
        place(owner, nrow, ncol);
        for (int r = 0; r < nrow; r++) {
            for (int c = 0; c < ncol; c++) {
                int bit = owner[r][c];
                if (bit == 0 || !bitmap[r / regionRows * (regionRows + 2) + r % regionRows + 1]
                        [c / regionCols * (regionCols + 2) + c % regionCols + 1]) continue;
                cw[bit / 8 - 1] |= 0x80 >> (bit & 7);
            }
        }
        // The symbol holds word k of block i at i + k * blocks, its data words first and then all
        // error correction words; ReedSolomonDecoder wants each block's words at i + k * blocks
        // throughout, which differs where blocks hold unequal data (144x144).
        words = new int[blocks * (base + ec)];
        for (int i = 0; i < blocks; i++) {
            int n = base - (i >= 8 && blocks > 8 ? 1 : 0);
            for (int k = 0; k < n; k++) words[i + k * blocks] = cw[i + k * blocks];
            for (int k = 0; k < ec; k++) words[i + (n + k) * blocks] = cw[data + i + k * blocks];
        }
        if (new ReedSolomonDecoder(BarCode.DATAMATRIX).decodeWord(words, size) < 0) return false;
        int[] dataWords = new int[data];
        System.arraycopy(words, 0, dataWords, 0, data);
        words = dataWords;
        return true;
    }

    /**
     * ECC200 placement: owner[r][c] becomes 8 * (codeword number) + bit, bit 0 the most significant,
     * codewords numbered from 1; 0 marks a module outside any codeword.
     */
    private static void place(int[][] owner, int nrow, int ncol) {
        int row = 4, col = 0, chr = 1;
        do {
            if (row == nrow && col == 0) corner(owner, nrow, ncol, chr++, new int[] {nrow - 1, 0, nrow - 1, 1, nrow - 1, 2, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1});
            if (row == nrow - 2 && col == 0 && ncol % 4 != 0) corner(owner, nrow, ncol, chr++, new int[] {nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 4, 0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1});
            if (row == nrow - 2 && col == 0 && ncol % 8 == 4) corner(owner, nrow, ncol, chr++, new int[] {nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1});
            if (row == nrow + 4 && col == 2 && ncol % 8 == 0) corner(owner, nrow, ncol, chr++, new int[] {nrow - 1, 0, nrow - 1, ncol - 1, 0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 3, 1, ncol - 2, 1, ncol - 1});
            do {
                if (row < nrow && col >= 0 && owner[row][col] == 0) utah(owner, nrow, ncol, row, col, chr++);
                row -= 2;
                col += 2;
            } while (row >= 0 && col < ncol);
            row++;
            col += 3;
            do {
                if (row >= 0 && col < ncol && owner[row][col] == 0) utah(owner, nrow, ncol, row, col, chr++);
                row += 2;
                col -= 2;
            } while (row < nrow && col >= 0);
            row += 3;
            col++;
        } while (row < nrow || col < ncol);
    }

    private static void utah(int[][] owner, int nrow, int ncol, int row, int col, int chr) {
        corner(owner, nrow, ncol, chr, new int[] {row - 2, col - 2, row - 2, col - 1, row - 1, col - 2, row - 1, col - 1, row - 1, col, row, col - 2, row, col - 1, row, col});
    }

    /** Places the eight bits of codeword chr at the given (row, column) pairs, wrapping at the edges. */
    private static void corner(int[][] owner, int nrow, int ncol, int chr, int[] at) {
        for (int bit = 0; bit < 8; bit++) {
            int row = at[2 * bit], col = at[2 * bit + 1];
            if (row < 0) {
                row += nrow;
                col += 4 - ((nrow + 4) % 8);
            }
            if (col < 0) {
                col += ncol;
                row += 4 - ((ncol + 4) % 8);
            }
            owner[row][col] = chr * 8 + bit;
        }
    }

    /** Decodes the data codewords into text; false on a codeword no mode allows. */
    private boolean decodeData() {
        StringBuffer out = new StringBuffer();
        String trailer = "";
        structuredAppend = null;
        shift = 0;
        upperShift = false;
        int mode = 0, i = 0;
        boolean upper = false;
        while (i < words.length) {
            int c = words[i];
            if (mode == 0) {
                i++;
                if (c == 129) break;
                if (c >= 1 && c <= 128) {
                    out.append((char)(c - 1 + (upper ? 128 : 0)));
                    upper = false;
                } else if (c >= 130 && c <= 229) {
                    out.append((char)('0' + (c - 130) / 10)).append((char)('0' + (c - 130) % 10));
                } else if (c == 230 || c == 238 || c == 239 || c == 240) {
                    mode = c;
                } else if (c == 231) {
                    i = base256(out, i);
                    if (i < 0) return false;
                } else if (c == 232) {
                    out.append((char)29);
                } else if (c == 233 && i == 1 && words.length > 3) {
                    structuredAppend = new int[] {words[1] >> 4, 17 - (words[1] & 15), words[2] * 256 + words[3]};
                    i = 4;
                } else if (c == 235) {
                    upper = true;
                } else if ((c == 236 || c == 237) && i == 1) {
                    out.append("[)>\u001e").append(c == 236 ? "05" : "06").append('\u001d');
                    trailer = "\u001e\u0004";
                } else if (c == 241 && i < words.length) {
                    i += words[i] <= 127 ? 1 : words[i] <= 191 ? 2 : 3;
                } else if (c != 234) {
                    return false;
                }
            } else if (mode == 240) {
                i = edifact(out, i);
                mode = 0;
            } else if (c == 254 || i + 1 >= words.length) {
                // Unlatch, or a single codeword left at the end, which is ASCII.
                if (c == 254) i++;
                mode = 0;
            } else {
                int v = c * 256 + words[i + 1] - 1;
                i += 2;
                if (!triple(out, mode, new int[] {v / 1600, v / 40 % 40, v % 40})) return false;
            }
        }
        text = out.append(trailer).toString();
        return true;
    }

    /** Appends three C40, Text or X12 values; the shift state carries over between triples. */
    private boolean triple(StringBuffer out, int mode, int[] values) {
        for (int k = 0; k < 3; k++) {
            int u = values[k], ch = -1, set = shift;
            shift = 0;
            if (mode == 238) {
                ch = u == 0 ? 13 : u == 1 ? '*' : u == 2 ? '>' : u == 3 ? ' ' : u < 14 ? '0' + u - 4 : 'A' + u - 14;
            } else if (set == 0) {
                if (u < 3) shift = u + 1;
                else ch = u == 3 ? ' ' : u < 14 ? '0' + u - 4 : (mode == 230 ? 'A' : 'a') + u - 14;
            } else if (set == 1) {
                ch = u;
            } else if (set == 2) {
                if (u < 27) ch = C40_SHIFT2.charAt(u);
                else if (u == 27) ch = 29;
                else if (u == 30) upperShift = true;
                else return false;
            } else if (mode == 230) {
                ch = 96 + u;
            } else {
                ch = u == 0 ? '`' : u < 27 ? 'A' + u - 1 : 123 + u - 27;
            }
            if (ch < 0) continue;
            out.append((char)(ch + (upperShift ? 128 : 0)));
            upperShift = false;
        }
        return true;
    }

    /** EDIFACT: four six-bit values in three codewords, until the unlatch value 31. */
    private int edifact(StringBuffer out, int i) {
        while (i + 2 < words.length) {
            int bits = words[i] << 16 | words[i + 1] << 8 | words[i + 2];
            for (int k = 0; k < 4; k++) {
                int v = bits >> (18 - 6 * k) & 63;
                if (v == 31) return i + (k == 3 ? 3 : k + 1);
                out.append((char)((v & 32) == 0 ? v | 64 : v));
            }
            i += 3;
        }
        return i;
    }

    /** Base 256: a randomized length field, then that many randomized bytes; -1 when too short. */
    private int base256(StringBuffer out, int i) {
        if (i >= words.length) return -1;
        int length = unrandomize(i++);
        if (length == 0) length = words.length - i;
        else if (length >= 250 && i < words.length) length = 250 * (length - 249) + unrandomize(i++);
        if (i + length > words.length) return -1;
        for (int k = 0; k < length; k++) out.append((char)unrandomize(i++));
        return i;
    }

    /** Undoes the 255-state randomizing of the codeword at index i (position i + 1). */
    private int unrandomize(int i) {
        int v = words[i] - (149 * (i + 1) % 255 + 1);
        return v < 0 ? v + 256 : v;
    }
}
