/*
 * Decodes one QR symbol from a triple of finder patterns. call estimates the version from the
 * patterns' spacing and width and tries nearby versions. decode samples the module grid through a
 * Locator, reads the version and format information, splits and corrects the Reed-Solomon blocks
 * and turns the data into text. readModules, bchDecode, read, decodeSegments and report are static
 * and also accept Micro QR parameters. A successful read marks all three patterns found, so any
 * later task holding one of them returns at once.
 */
package barcode2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

/** Decodes the QR symbol that one ordered triple of finder patterns may frame. */
class MatchTask implements Callable {
	/** Error-correction codewords per block and block count by version, L M Q H (ISO/IEC 18004 Table 9). */
	private static final int[][] BLOCKS = {{},
		{7, 1, 10, 1, 13, 1, 17, 1}, {10, 1, 16, 1, 22, 1, 28, 1}, {15, 1, 26, 1, 18, 2, 22, 2},
		{20, 1, 18, 2, 26, 2, 16, 4}, {26, 1, 24, 2, 18, 4, 22, 4}, {18, 2, 16, 4, 24, 4, 28, 4},
		{20, 2, 18, 4, 18, 6, 26, 5}, {24, 2, 22, 4, 22, 6, 26, 6}, {30, 2, 22, 5, 20, 8, 24, 8},
		{18, 4, 26, 5, 24, 8, 28, 8}, {20, 4, 30, 5, 28, 8, 24, 11}, {24, 4, 22, 8, 26, 10, 28, 11},
		{26, 4, 22, 9, 24, 12, 22, 16}, {30, 4, 24, 9, 20, 16, 24, 16}, {22, 6, 24, 10, 30, 12, 24, 18},
		{24, 6, 28, 10, 24, 17, 30, 16}, {28, 6, 28, 11, 28, 16, 28, 19}, {30, 6, 26, 13, 28, 18, 28, 21},
		{28, 7, 26, 14, 26, 21, 26, 25}, {28, 8, 26, 16, 30, 20, 28, 25}, {28, 8, 26, 17, 28, 23, 30, 25},
		{28, 9, 28, 17, 30, 23, 24, 34}, {30, 9, 28, 18, 30, 25, 30, 30}, {30, 10, 28, 20, 30, 27, 30, 32},
		{26, 12, 28, 21, 30, 29, 30, 35}, {28, 12, 28, 23, 28, 34, 30, 37}, {30, 12, 28, 25, 30, 34, 30, 40},
		{30, 13, 28, 26, 30, 35, 30, 42}, {30, 14, 28, 28, 30, 38, 30, 45}, {30, 15, 28, 29, 30, 40, 30, 48},
		{30, 16, 28, 31, 30, 43, 30, 51}, {30, 17, 28, 33, 30, 45, 30, 54}, {30, 18, 28, 35, 30, 48, 30, 57},
		{30, 19, 28, 37, 30, 51, 30, 60}, {30, 19, 28, 38, 30, 53, 30, 63}, {30, 20, 28, 40, 30, 56, 30, 66},
		{30, 21, 28, 43, 30, 59, 30, 70}, {30, 22, 28, 45, 30, 62, 30, 74}, {30, 24, 28, 47, 30, 65, 30, 77},
		{30, 25, 28, 49, 30, 68, 30, 81}};
	/**
	 * Characters of alphanumeric mode, by value 0 to 44.
	 */
	private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

	private ParallelDecodeRunner runner;
	private BarcodeReader reader;
	private PixelSource grid;
	private int threshold;
	private FinderPattern a, b, c;
	private String regex;
	private ArrayList results;
	private DebugOverlay host;

	MatchTask(ParallelDecodeRunner runner, BarcodeReader reader, PixelSource grid, PixelSource binarMap,
			int threshold, FinderPattern a, FinderPattern b, FinderPattern c, String regex,
			ArrayList results, DebugOverlay host) {
		this.runner = runner;
		this.reader = reader;
		this.grid = grid;
		this.threshold = threshold;
		this.a = a;
		this.b = b;
		this.c = c;
		this.regex = regex;
		this.results = results;
		this.host = host;
	}

	/** a must be the top-left pattern, b the top-right and c the bottom-left one. */
	public Object call() {
		// Patterns already used by a decoded symbol, or an order that compareBy rejects, end the
		// task.
		if (a.isFound() || b.isFound() || c.isFound() || a.compareBy(b, c) != 1) return null;
		// A finder pattern is 7 modules wide; its region's bounding box grows with the rotation.
		PointD p = a.getPoint(), q = b.getPoint();
		double span = (p.distanceTo(q) + p.distanceTo(c.getPoint())) / 2;
		// tilt is 1 for a horizontal or vertical a-b side and grows to the square root of 2 at 45
		// degrees, as a rotated pattern's bounding box widens.
		double tilt = (Math.abs(q.x - p.x) + Math.abs(q.y - p.y)) / p.distanceTo(q);
		// Three 7-module patterns give 21 modules; e.g. widths summing to 105 at tilt 1 give 5
		// pixels a module.
		double module = (a.getWidth() + b.getWidth() + c.getWidth()) / (21 * tilt);
		// Finder centres lie 10 + 4 * version modules apart; e.g. span 250 with module 5 gives (50
		// - 10) / 4 = version 10.
		int estimate = (int)Math.round((span / module - 10) / 4);
		int tried = 0;
		for (int d = 0; d < 5; d++) {
			// Tries the estimate, then one below, one above, two below and two above.
			int version = estimate + (d % 2 == 0 ? d / 2 : -(d + 1) / 2);
			if (version < 1 || version > 40) continue;
			int[] found = new int[1];
			BarCode bc = decode(version, found);
			// If the version information named another valid version, that version is tried once;
			// tried keeps it from being retried in later rounds.
			if (bc == null && found[0] >= 7 && found[0] <= 40 && found[0] != version && found[0] != tried)
				bc = decode(tried = found[0], found);
			if (bc != null) return bc;
		}
		return null;
	}

	/** Samples and decodes the symbol as the given version; found[0] receives the version information read. */
	private BarCode decode(int version, int[] found) {
		int size = 17 + 4 * version;
		Locator locator = new Locator(version, grid, a, b, c, host);
		boolean[] dark = new boolean[size * size];
		Point2 at = new Point2(), image = new Point2();
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				at.column = x;
				at.row = y;
				locator.mapPoint(at, image, null);
				// Modules that map outside the image count as light.
				dark[y * size + x] = image.column >= 0 && image.row >= 0 && image.column < grid.getWidth()
						&& image.row < grid.getHeight() && grid.getPixel(image.column, image.row) < threshold;
			}
		// Versions 7 and up hold two 18-bit copies of the version: v1 from six rows by three
		// columns at the top right, v2 as its transpose at the bottom left. Bit 17 is read first
		// and ends up most significant.
		if (version >= 7) {
			int v1 = 0, v2 = 0;
			for (int i = 17; i >= 0; i--) {
				v1 = v1 << 1 | (dark[(i / 3) * size + size - 11 + i % 3] ? 1 : 0);
				v2 = v2 << 1 | (dark[(size - 11 + i % 3) * size + i / 3] ? 1 : 0);
			}
			// found[0] gets the version read even when it differs, so call can retry with it.
			found[0] = bchDecode(v1, v2, 6, 0x1F25, 0, 3);
			if (found[0] != version) return null;
		}
		int f1 = 0, f2 = 0;
		for (int i = 0; i < 15; i++) {
			// The first format copy runs along row 8 and up column 8 beside the top-left finder,
			// skipping row and column 6; e.g. i = 6 reads column 7 and i = 9 reads row 5.
			int j = i < 6 ? i : i < 8 ? i + 1 : 8, k = i < 8 ? 8 : i < 9 ? 7 : 14 - i;
			f1 = f1 << 1 | (dark[k * size + j] ? 1 : 0);
			// The second copy reads bits 0 to 6 up column 8 from the bottom, and bits 7 to 14
			// along row 8 in the last 8 columns.
			f2 = f2 << 1 | (dark[i < 7 ? (size - 1 - i) * size + 8 : 8 * size + size - 15 + i] ? 1 : 0);
		}
		int format = bchDecode(f1, f2, 5, 0x537, 0x5412, 3);
		if (format < 0) return null;
		// The top two format bits 0, 1, 2, 3 become the L M Q H indexes 1, 0, 3, 2 of BLOCKS; the
		// low three bits are the mask.
		int level = new int[] {1, 0, 3, 2}[format >> 3];
		QrModuleIndexer indexer = new QrModuleIndexer(version, false);
		int total = indexer.capacity() / 8;
		int[] codewords = readModules(dark, size, indexer, format & 7, total * 8, false);
		int ec = BLOCKS[version][2 * level], count = BLOCKS[version][2 * level + 1];
		// Blocks from longFrom on carry one more data codeword; e.g. 62 data codewords in 4 blocks
		// give 15, 15, 16, 16.
		int dataTotal = total - ec * count, shortLength = dataTotal / count, longFrom = count - dataTotal % count;
		int[][] blocks = new int[count][];
		for (int k = 0; k < count; k++) blocks[k] = new int[shortLength + (k >= longFrom ? 1 : 0) + ec];
		// Data codewords are interleaved one per block in turn, with short blocks skipping the
		// last round; the error-correction codewords follow in the same way.
		int n = 0;
		for (int i = 0; i <= shortLength; i++)
			for (int k = 0; k < count; k++)
				if (i < shortLength || k >= longFrom) blocks[k][i] = codewords[n++];
		for (int i = 0; i < ec; i++)
			for (int k = 0; k < count; k++) blocks[k][blocks[k].length - ec + i] = codewords[n++];
		ReedSolomonDecoder rs = new ReedSolomonDecoder(BarCode.QR);
		int[] data = new int[dataTotal];
		n = 0;
		for (int k = 0; k < count; k++) {
			// A block that cannot be corrected ends the attempt at this version.
			if (rs.decodeBlock(blocks[k], blocks[k].length - ec, ec) < 0) return null;
			for (int i = 0; i < blocks[k].length - ec; i++) data[n++] = blocks[k][i];
		}
		// append gets the position, total and parity from a structured append header; total stays
		// 0 when there is no header.
		int[] append = new int[3];
		String text = decodeSegments(data, dataTotal * 8, version, 0, append);
		if (text == null) return null;
		Point2[] corners = new Point2[4];
		// Module corners in the order report expects: bottom-left, top-left, top-right,
		// bottom-right.
		int[][] xy = {{0, size - 1}, {0, 0}, {size - 1, 0}, {size - 1, size - 1}};
		for (int i = 0; i < 4; i++) corners[i] = locator.mapPoint(new Point2(xy[i][0], xy[i][1]), null, null);
		BarCode bc = report(text, corners, BarCode.QR, size, append, runner, reader, threshold, regex, results, host);
		if (bc != null) {
			a.markFound();
			b.markFound();
			c.markFound();
		}
		return bc;
	}

	/**
	 * Reads the bits of the data modules in placement order, unmasked, into bytes (MSB first). Micro
	 * QR uses masks 1, 4, 6 and 7 of QR, numbered 0 to 3.
	 */
	static int[] readModules(boolean[] dark, int size, QrModuleIndexer indexer, int mask, int bits, boolean micro) {
		int[] bytes = new int[(bits + 7) / 8];
		// Micro QR masks 0 to 3 become QR patterns 1, 4, 6 and 7.
		if (micro) mask = new int[] {1, 4, 6, 7}[mask];
		for (int i = 0; i < size; i++)
			for (int j = 0; j < size; j++) {
				// i is the row and j the column. Modules that carry no data bit, or a bit at or
				// past bits, are skipped.
				int bit = indexer.moduleAt(j, i);
				if (bit < 0 || bit >= bits) continue;
				int ij = i * j;
				// A module is flipped where its mask condition on row i and column j holds; the
				// result is stored MSB first.
				boolean flip = mask == 0 ? (i + j) % 2 == 0 : mask == 1 ? i % 2 == 0 : mask == 2 ? j % 3 == 0
						: mask == 3 ? (i + j) % 3 == 0 : mask == 4 ? (i / 2 + j / 3) % 2 == 0
						: mask == 5 ? ij % 2 + ij % 3 == 0 : mask == 6 ? (ij % 2 + ij % 3) % 2 == 0
						: ((i + j) % 2 + ij % 3) % 2 == 0;
				if (dark[i * size + j] ^ flip) bytes[bit >> 3] |= 0x80 >> (bit & 7);
			}
		return bytes;
	}

	/**
	 * Finds the data value whose BCH code word (data bits, then the remainder by the generator,
	 * XOR mask) lies within maxErrors bits of either reading; -1 if none does.
	 */
	static int bchDecode(int read1, int read2, int dataBits, int generator, int mask, int maxErrors) {
		// checkBits is the generator's degree taken from its top set bit, e.g. 10 for 0x537.
		// bestDistance starts at maxErrors + 1, so only matches within maxErrors are returned.
		int best = -1, bestDistance = maxErrors + 1, checkBits = Integer.numberOfTrailingZeros(Integer.highestOneBit(generator));
		// Every data value is encoded and compared, 2^dataBits in all, and ties keep the smaller
		// value.
		for (int value = 0; value < 1 << dataBits; value++) {
			int code = value << checkBits;
			// Long division over GF(2) leaves the remainder in the low checkBits bits.
			for (int i = dataBits - 1; i >= 0; i--)
				if ((code >> (checkBits + i) & 1) != 0) code ^= generator << i;
			code = (value << checkBits | code) ^ mask;
			// The closer of the two readings sets the distance, so one damaged copy does no harm.
			int distance = Math.min(Integer.bitCount(code ^ read1), Integer.bitCount(code ^ read2));
			if (distance < bestDistance) {
				best = value;
				bestDistance = distance;
			}
		}
		return best;
	}

	/** Reads n bits MSB first from at[0] on; past length it throws. */
	static int read(int[] data, int[] at, int n, int length) {
		// The check runs before any bit is read, so at[0] does not move when too few bits remain.
		if (at[0] + n > length) throw new IllegalStateException();
		int v = 0;
		for (int i = 0; i < n; i++, at[0]++) v = v << 1 | data[at[0] >> 3] >> (7 - (at[0] & 7)) & 1;
		return v;
	}

	/**
	 * Decodes the numeric, alphanumeric, byte and Kanji segments and the structured append header
	 * of a QR symbol (micro 0) or of Micro QR symbol M1 to M4 (micro 1 to 4). Returns null when the
	 * bits break the rules.
	 */
	static String decodeSegments(int[] data, int length, int version, int micro, int[] append) {
		StringBuilder text = new StringBuilder();
		int[] at = {0};
		// The width of the count field depends on the version range: 1-9, 10-26 or 27-40.
		int sizeClass = version < 10 ? 0 : version < 27 ? 1 : 2;
		try {
			// Stops when too few bits remain for a mode indicator: micro - 1 bits for Micro QR, 4
			// for QR.
			while (at[0] + (micro > 0 ? micro - 1 : 4) <= length) {
				// A Micro QR indicator value n means mode 1 << n, so M1, with a zero-bit
				// indicator, always reads numeric.
				int mode = micro > 0 ? 1 << read(data, at, micro - 1, length) : read(data, at, 4, length);
				if (mode == 0) break;//Terminator.
				if (mode == 3) {
					// The structured append header: 4 bits position, 4 bits total minus 1, 8 bits
					// parity.
					append[0] = read(data, at, 4, length);
					append[1] = read(data, at, 4, length) + 1;
					append[2] = read(data, at, 8, length);
					continue;
				}
				if (mode != 1 && mode != 2 && mode != 4 && mode != 8) return null;
				// QR numeric counts take 10, 12 or 14 bits by size class, and byte counts 8 or 16.
				// In M2, Micro QR numeric counts take 2 + 2 = 4 bits.
				int bits = micro > 0 ? micro + (mode == 1 ? 2 : mode == 8 ? 0 : 1)
						: mode == 4 ? (sizeClass == 0 ? 8 : 16) : (mode == 1 ? 10 : mode == 2 ? 9 : 8) + 2 * sizeClass;
				// A count that does not fit ends a Micro QR symbol without error.
				if (micro > 0 && at[0] + bits > length) break;
				int count = read(data, at, bits, length);
				if (count == 0 && micro > 0) break;//Micro QR terminator.
				if (mode == 1) {
					for (; count > 0; count -= 3) {
						// Three digits take 10 bits, two take 7 and one takes 4; a value too large
						// for its digit count breaks the rules.
						int digits = Math.min(count, 3), v = read(data, at, digits * 3 + 1, length);
						if (v >= (digits == 3 ? 1000 : digits == 2 ? 100 : 10)) return null;
						// Pads with leading zeros; e.g. v = 7 as two digits gives 07.
						String s = "00" + v;
						text.append(s.substring(s.length() - digits));
					}
				} else if (mode == 2) {
					for (; count > 1; count -= 2) {
						int v = read(data, at, 11, length);
						// Two characters fit in 11 bits as 45 * first + second; an odd last
						// character uses 6 bits.
						if (v >= 45 * 45) return null;
						text.append(ALPHANUMERIC.charAt(v / 45)).append(ALPHANUMERIC.charAt(v % 45));
					}
					if (count == 1) {
						int v = read(data, at, 6, length);
						if (v >= 45) return null;
						text.append(ALPHANUMERIC.charAt(v));
					}
				} else {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					for (; count > 0; count--) {
						if (mode == 4) bytes.write(read(data, at, 8, length));
						else {
							// Kanji: 13 bits split as value / 0xC0 and value % 0xC0 into two
							// bytes, plus 0x8140, and another 0x4000 above 0x9FFC; e.g. 0 gives
							// 0x8140.
							int v = read(data, at, 13, length), sjis = (v / 0xC0 << 8 | v % 0xC0) + 0x8140;
							if (sjis > 0x9FFC) sjis += 0x4000;
							bytes.write(sjis >> 8);
							bytes.write(sjis & 0xFF);
						}
					}
					// Byte segments are read as ISO-8859-1 and Kanji segments as Shift_JIS.
					text.append(new String(bytes.toByteArray(), Charset.forName(mode == 4 ? "ISO-8859-1" : "Shift_JIS")));
				}
			}
		} catch (IllegalStateException e) {
			// Running out of bits anywhere makes the whole read invalid.
			return null;
		}
		return text.toString();
	}

	/**
	 * Reports a decoded matrix symbol: corners bottom-left, top-left, top-right, bottom-right; null
	 * if the text fails the filter or the symbol overlaps one already found.
	 */
	static BarCode report(String text, Point2[] corners, int symbology, int size, int[] append, SegmentBuilder builder,
			BarcodeReader reader, int threshold, String filter, ArrayList results, DebugOverlay host) {
		// The filter must match the whole text, as String.matches requires; a null or empty filter
		// lets everything through.
		if (filter != null && filter.length() > 0 && !text.matches(filter)) return null;
		int[] xs = new int[4], ys = new int[4];
		for (int i = 0; i < 4; i++) {
			xs[i] = corners[i].column;
			ys[i] = corners[i].row;
		}
		// Structured append data is kept only when a header gave a total above 0.
		BarCode bc = new BarCode(text, -1, new FinderPolygon(xs, ys, 4), 0, symbology, threshold,
				append[1] > 0 ? append : null, host);
		// A symbol that overlaps one in results is dropped before onResult is called.
		if (!builder.addIfNoOverlap(bc, results)) return null;
		Properties properties = new Properties();
		// width and height are the symbol's size in modules.
		properties.setProperty("width", size + "");
		properties.setProperty("height", size + "");
		bc.setProperties(properties);
		reader.onResult(bc);
		return bc;
	}
}
