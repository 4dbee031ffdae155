/*
 * Debug-only drawing and logging for the barcode decoder, switched on and off by the Boolean under
 * "debug_on_off" in the shared settings. Log text goes to the JTextArea stored under "debug".
 * Marks are painted onto a transparent ARGB overlay image that createOverlay builds and publishes
 * under "overlay". The show methods open separate non-modal dialogs for histograms, matrices and
 * enlarged image regions. The draw methods use the overlay field, so createOverlay must run first
 * in each debug session, and logElapsed needs a null-message call before any timed call.
 */
package barcode2;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JTextArea;

/**
 * Used in debugging
 */
class DebugOverlay {

    /**
     * Text area that receives every log line; its top-level Frame also becomes the owner of each
     * dialog opened here.
     */
    private JTextArea debugArea;
    /**
     * Shared settings map; every method rereads "debug_on_off" from it, so toggling the flag takes
     * effect on the next call.
     */
    private Properties settings;

    // overlay image
    private BufferedImage overlay;

    /**
     * The settings must already hold a JTextArea under "debug"; a tab size of 3 keeps the
     * tab-separated columns from logChars narrow.
     */
    DebugOverlay(Properties settings) {

	debugArea = (JTextArea) settings.get("debug");
	this.settings = settings;

	debugArea.setTabSize(3);
	overlay = null;
    }

    void log(String s) {
	// Equality is tested against Boolean.TRUE, so a missing "debug_on_off" key throws
	// NullPointerException rather than counting as off.
	if (settings.get("debug_on_off").equals(Boolean.TRUE))
	    debugArea.append(s);
    }

    void logLine(String s) {
	log(s + "\n");
    }

    void newLine() {
	log("\n");
    }

    /**
     * Log an array of chars as readable integer codes for debugging.
     */
    void logChars(String s, int count) {
	// Each character is written tab-separated as its integer code, or as "?" when it is
	// BarCode.NO_CHAR, so unreadable positions stand out in the column.
	for (int k = 0; k < s.length(); k++) {
	    char c = s.charAt(k);
	    if (c == BarCode.NO_CHAR) {
		log("\t" + "?");
	    } else {
		log("\t" + ((int) s.charAt(k)));
	    }
	}
	logLine("   scans = " + count);
    }

    void logElapsed(String message) {

	// A null message only starts the timer; each later call logs the milliseconds since the
	// previous call and restarts from now, so consecutive calls time consecutive steps. Without
	// the first null call lastTime is still null and the subtraction throws.
	if (message == null) {
	    lastTime = new Date();
	} else {
	    Date time = new Date();
	    long msecs = time.getTime() - lastTime.getTime();
	    logLine("TIMER -> " + message + ": " + msecs + " millisec");
	    lastTime = time;
	}
    }

    private Date lastTime;

    /**
     * Draw the scans of each run
     */
    void drawRuns(int line, ArrayList<EdgeSegment> runs) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	// Runs cycle through half-transparent green, blue and red (alpha 127), so neighbouring runs
	// are easy to tell apart on the overlay.
	Color[] colors = new Color[3];
	colors[0] = new Color(0, 255, 0, 127);
	colors[1] = new Color(0, 0, 255, 127);
	colors[2] = new Color(255, 0, 0, 127);

	int count = 0;

	Graphics2D g = overlay.createGraphics();
	g.setStroke(new BasicStroke(1));

	if (runs == null)
	    return;

	for (EdgeSegment se : runs) {

	    g.setColor(colors[count++ % 3]);
	    // Each scan is a one-pixel-high or one-pixel-wide rectangle and is drawn as a horizontal
	    // or vertical line; a rectangle that is neither is not drawn.
	    for (Rectangle r : (ArrayList<Rectangle>) se.getScans()) {
		if (r.height == 1)
		    g.drawLine(r.x, r.y, r.x + r.width, r.y);
		else if (r.width == 1)
		    g.drawLine(r.x, r.y, r.x, r.y + r.height);
	    }
	}
	g.dispose();
    }

    /**
     * Draw a single pixel marker of certain color.
     */
    void drawPoint(PointD p, Color color) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	Graphics2D g = overlay.createGraphics();
	g.setPaintMode();
	g.setColor(color);
	g.drawLine((int) p.x, (int) p.y, (int) p.x, (int) p.y);
	g.dispose();
    }

    void drawSegments(int index, String s1, String s2,
		      ArrayList<EdgeSegment> runs) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	// Each segment is drawn as a 3-pixel half-transparent blue line from its start to its end, and
	// is also logged with the s1 prefix; the segment count is logged with s2 at the end.
	Graphics2D g = overlay.createGraphics();
	g.setStroke(new BasicStroke(3));
	g.setColor(new Color(0, 0, 255, 127));

	int scans = runs.size();
	int len = 0;
	for (EdgeSegment se : runs) {
	    Edge e = se.getSegment();
	    g.drawLine((int) e.getStartX(), (int) e.getStartY(),
		       (int) e.getEndX(), (int) e.getEndY());
	    logLine(s1 + se);
	    len += se.getScans().size();
	}
	g.dispose();
	logLine(s2 + runs.size());
    }

    void drawMarker(Point2 p) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	Graphics2D g = overlay.createGraphics();
	g.setStroke(new BasicStroke(1));
	g.setColor(new Color(255, 0, 0, 127));

	// A 3x3 plus sign centred on the point, so a single position stays visible over the image.
	g.drawLine(p.column + 1, p.row, p.column - 1, p.row);
	g.drawLine(p.column, p.row + 1, p.column, p.row - 1);
	g.dispose();

    }

    void createOverlay(int width, int height) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	// The image is stored in the settings so code that displays the picture can paint the overlay
	// over it; writing 0 to every pixel makes it fully transparent, alpha included.
	overlay = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	settings.put("overlay", overlay);
	for (int k = 0; k < width; k++) {
	    for (int j = 0; j < height; j++) {
		overlay.setRGB(k, j, 0);
	    }
	}
    }

    void setOverlayPixel(int x, int y, int color) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	// Coordinates outside the overlay are silently ignored, so callers can pass points near the
	// image border without checking.
	if (x >= 0 && y >= 0 && x < overlay.getWidth() && y < overlay.getHeight())
	    overlay.setRGB(x, y, color);
    }

    void setOverlayPixelColor(int x, int y, Color color) {

	// Packs alpha, red, green and blue into one ARGB int; for alpha of 128 or more the
	// multiplication wraps past the int range, which still leaves the same bit pattern as the
	// packed value.
	int col = color.getAlpha() * 0x1000000 + color.getRed() * 0x10000
	    + color.getGreen() * 0x100 + color.getBlue();

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	if (x >= 0 && y >= 0 && x < overlay.getWidth() && y < overlay.getHeight())
	    overlay.setRGB(x, y, col);
    }

    void markRegion(Rectangle r) {
    }

    void drawOutline(FinderPolygon p, Color color) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	Graphics2D g = overlay.createGraphics();

	g.setColor(color);
	g.draw(p);
	g.dispose();
    }

    void drawShape(Shape p, Color color) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	Graphics2D g = overlay.createGraphics();
	g.setColor(color);
	g.draw(p);
	g.dispose();
    }

    void drawColoredLine(int x0, int y0, int x1, int y1, Color color) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	Graphics2D g = overlay.createGraphics();
	g.setColor(color);
	g.drawLine(x0, y0, x1, y1);
	g.dispose();
    }

    /**
     * Draw a single pixel marker of certain color.
     */
    void drawColoredPoint(int x, int y, Color color) {
	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	// Masking with 0x7fffffff clears the top alpha bit, so an opaque colour with alpha 255 ends up
	// with alpha 127 and is drawn half-transparent over the picture.
	int c = color.getRGB() & 0x7fffffff;
	setOverlayPixel(x, y, c);
    }

    void showHistogram(int px, int py, String t, int[] c, int count,
		       int[] r, int width, int color) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	// Bars are scaled to the largest bin, so an all-zero or empty histogram returns without
	// opening a window.
	int max = 0;
	for (int k = 0; k < c.length; k++) {
	    if (c[k] > max)
		max = c[k];
	}
	if (max == 0)
	    return;
	final int fmax = max;

	Canvas canvas;

	// The debug text area has to sit exactly seven containers below a Frame; any other nesting
	// makes this cast throw.
	Frame frame = (Frame) debugArea.getParent().getParent().getParent()
	    .getParent().getParent().getParent().getParent();

	final JDialog dialog =
	    new JDialog(frame, t + "   max=" + max, false);
	Container con = dialog.getContentPane();
	con.setLayout(new GridLayout(0, 1));

	final int COLOR_WIDTH = 4;
	final int COLOR_HEIGHT = 256;

	final BufferedImage histImage =
	    new BufferedImage(COLOR_WIDTH * c.length, COLOR_HEIGHT,
			      BufferedImage.TYPE_INT_RGB);

	int avesum = 0;
	for (int k = 0; k < c.length; k++) {

	    if (c[k] < 0)
		continue;

	    // Bar height in pixels is c[k] * 256 / max; for example, c[k] = 50 with max = 200 gives a
	    // red bar 64 pixels tall, drawn up from the bottom row.
	    int h = c[k] * COLOR_HEIGHT / max;
	    for (int j = 0; j < h; j++) {
		for (int i = 0; i < COLOR_WIDTH; i++) {
		    histImage.setRGB(k * COLOR_WIDTH + i,
				     COLOR_HEIGHT - 1 - j, 0xffff0000);
		}
	    }

	    // Running average
	    avesum += c[k];
	    int yavg = COLOR_HEIGHT - 1 - (avesum / (k + 1)) * COLOR_HEIGHT
		/ max;

	    // mark window region
	    if (width > 0 && k > (c.length - width) / 2
		&& k < (c.length + width) / 2) {
		for (int y = c[k] * COLOR_HEIGHT / max; y < COLOR_HEIGHT; y++) {
		    for (int i = 0; i < COLOR_WIDTH; i++) {
			histImage.setRGB(k * COLOR_WIDTH + i,
					 COLOR_HEIGHT - 1 - y, color);
		    }
		}
	    }
	}

	// Each r[k] is scaled with the same max and marked as a white pixel in the left column of bin
	// k; values that scale outside 0 to 255 rows are skipped.
	if (r != null) {
	    for (int k = 0; k < r.length; k++) {
		for (int j = 0; j < 10; j++) {
		    int y = COLOR_HEIGHT - 1 - COLOR_HEIGHT * r[k] / max;

		    if (y >= 0 && y < COLOR_HEIGHT)
			histImage.setRGB(k * COLOR_WIDTH, y, 0x00ffffff);
		}
	    }
	}
	con.add(canvas = new Canvas() {
		public void paint(Graphics g) {
		    g.drawImage(histImage, 0, 0, this);
		}

		public Dimension getPreferredSize() {
		    return new Dimension(COLOR_WIDTH * c.length, COLOR_HEIGHT);
		}
	    });

	canvas.addMouseMotionListener(new MouseMotionAdapter() {
		public void mouseMoved(MouseEvent e) {
		    // Each bin is 4 pixels wide, so the mouse x divided by 4 gives the bin index shown in
		    // the title.
		    int bin = e.getX() / COLOR_WIDTH;
		    dialog.setTitle("angle=" + t + "   max=" + fmax + "   r="
				    + bin);
		}
	    });

	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	dialog.pack();
	dialog.setLocation(px, py);
	dialog.setVisible(true);
    }

    /**
     * Show a color matrix graphically. It gets resized so
     * (approximately) 255 is the maximum value.
     */
    void showMatrix(int[][] c) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	final int COLOR_WIDTH = 4;
	int max = 0;
	for (int j = 0; j < c.length; j++) {
	    for (int k = 0; k < c[0].length; k++) {
		if (c[j][k] > max)
		    max = c[j][k];
	    }
	}
	if (max == 0)
	    return;
	// Values are scaled so the largest maps to about 255: max 1000 gives resize 4 and 1000 / 4 =
	// 250, while max 100 gives scale 2 and 200. The result is written as the whole RGB int, so it
	// lands in the blue channel.
	int resize = (max > 255) ? max / 255 + 1 : 1;
	int scale = (max > 255) ? 1 : (255 / max);

	// Every matrix cell becomes a 4x4 block; the width comes from row 0, so all rows must be at
	// least that long.
	final BufferedImage image =
	    new BufferedImage(COLOR_WIDTH * c[0].length,
			      COLOR_WIDTH * c.length, BufferedImage.TYPE_INT_RGB);

	for (int j = 0; j < c.length; j++) {
	    for (int k = 0; k < c[0].length; k++) {
		for (int y = 0; y < COLOR_WIDTH; y++) {
		    for (int x = 0; x < COLOR_WIDTH; x++) {
			image.setRGB(k * COLOR_WIDTH + x, j * COLOR_WIDTH + y,
				     c[j][k] * scale / resize);
		    }
		}
	    }
	}
	showImage(0, 0, image);
    }

    // show an image in a separate window.
    void showImage(int originX, int originY, BufferedImage image) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	Canvas canvas;

	Frame frame = (Frame) debugArea.getParent().getParent().getParent()
	    .getParent().getParent().getParent().getParent();

	final JDialog dialog = new JDialog(frame, "title", false);
	Container con = dialog.getContentPane();
	con.setLayout(new GridLayout(0, 1));

	con.add(canvas = new Canvas() {
		public void paint(Graphics g) {
		    g.drawImage(image, 0, 0, this);
		}

		public Dimension getPreferredSize() {
		    return new Dimension(image.getWidth(), image.getHeight());
		}
	    });

	canvas.addMouseMotionListener(new MouseMotionAdapter() {
		public void mouseMoved(MouseEvent e) {
		    final int COLOR_WIDTH = 4;
		    int x = e.getX() / COLOR_WIDTH;
		    int y = e.getY() / COLOR_WIDTH;
		    // Reads back the RGB value under the mouse. The title's x and y assume 4-pixel cells,
		    // which matches what showMatrix builds. An enlarged dialog has room beyond the image.
		    if (e.getX() >= image.getWidth() || e.getY() >= image.getHeight())
			return;
		    // Only the low 24 bits are kept, so the title shows the RGB value without alpha; for
		    // images from showMatrix that equals the scaled cell value.
		    int b = image.getRGB(e.getX(), e.getY()) & 0xffffff;
		    dialog.setTitle("x=" + x + "  y=" + y + "  b=" + b);
		}
	    });

	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	dialog.pack();
	dialog.setLocation(originX, originY);
	dialog.setVisible(true);
    }

    void showOverlay(PixelSource image, Rectangle roi,
		     Hough.HoughLine[] lines,
		     Hough.HoughLine[] altlines,
		     ArrayList<Point2> points1, 
		     ArrayList<Point2> points2, 
		     ArrayList<Point2> points3) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	// Each pixel of the region is enlarged to a 3x3 block so that single-pixel marks and lines can
	// be seen.
	final int COLOR_WIDTH = 3;

	final BufferedImage i2d =
	    new BufferedImage(COLOR_WIDTH * roi.width,
			      COLOR_WIDTH * roi.height, 
			      BufferedImage.TYPE_INT_RGB);

	for (int j = 0; j < roi.height; j++)
	    for (int k = 0; k < roi.width; k++) {

		// The pixel value is copied into red, green and blue to give a grey level, which assumes
		// getPixel returns 0 to 255.
		int b = image.getPixel(roi.x + k, roi.y + j);
		b = b | (b << 8) | (b << 16);
		for (int y = 0; y < COLOR_WIDTH; y++) {
		    for (int x = 0; x < COLOR_WIDTH; x++)
			i2d.setRGB(k * COLOR_WIDTH + x,
				   j * COLOR_WIDTH + y, b);
		}
	    }

	// plot lines in dark red with alpha channel
	Graphics2D g = i2d.createGraphics();
	// 0x7f800000 with alpha enabled is dark red (red 0x80) at about half opacity, so the image
	// stays visible under the lines.
	g.setColor(new Color(0x7f800000, true));

	if (lines != null) {
	    for (int k = 0, last = lines.length; k < last; k++) {
		// Line offsets and slopes are in hundredths of a pixel, hence the division by 100 after
		// scaling by the 3x enlargement. A vertical line runs from x = offset at the top to offset
		// + height*slope at the bottom. A horizontal line's far end uses roi.width.
		if (lines[k].vertical) {
		    g.drawLine(
			       (int) ((double) lines[k].offset * COLOR_WIDTH / 100.0),
			       0,
			       (int) (((double) roi.height * 100 * lines[k].slope + lines[k].offset)
				      * COLOR_WIDTH / 100.0),
			       roi.height * COLOR_WIDTH);
		} else {
		    g.drawLine(0,
			       (int) ((double) lines[k].offset * COLOR_WIDTH / 100.0),
			       roi.width * COLOR_WIDTH,
			       (int) (((double) roi.width * 100 * lines[k].slope + lines[k].offset)
				      * (double) COLOR_WIDTH / 100.0));
		}
	    }
	}
	// Alternate lines use the same hundredths-of-a-pixel geometry and colour as the main lines.
	if (altlines != null) {
	    for (int k = 0, last = altlines.length; k < last; k++) {
		if (altlines[k].vertical) {
		    g.drawLine(
			       (int) ((double) altlines[k].offset * COLOR_WIDTH / 100.0),
			       0,
			       (int) (((double) roi.height * 100 * altlines[k].slope + altlines[k].offset)
				      * COLOR_WIDTH / 100.0),
			       roi.height * COLOR_WIDTH);
		} else {
		    g.drawLine(0,
			       (int) ((double) altlines[k].offset * COLOR_WIDTH / 100.0),
			       roi.width * COLOR_WIDTH,
			       (int) (((double) roi.width * 100 * altlines[k].slope + altlines[k].offset)
				      * (double) COLOR_WIDTH / 100.0));
		}
	    }
	}
	g.dispose();

	// mark points in red on original image
	for (int k = 0; k < points1.size(); k++) {

	    Point2 p = points1.get(k);

	    // Point coordinates are in hundredths of a pixel, relative to the region; for example,
	    // column 1050 (10.5 pixels) maps to 1050 * 3 / 100 = 31. A 3x3 red mark is centred there
	    // and clipped to the image.
	    int x = p.column * COLOR_WIDTH / 100;
	    int y = p.row * COLOR_WIDTH / 100;
	    for (int j = y - 1; j <= y + 1; j++) {
		for (int i = x - 1; i <= x + 1; i++) {
		    if (i >= 0 && i < i2d.getWidth() && j >= 0
			&& j < i2d.getHeight())
			i2d.setRGB(i, j, 0x00ff0000);
		}
	    }
	}

	// mark points in green on original image
	for (int k = 0; k < points2.size(); k++) {

	    // Same scaling and 3x3 clipped marker as the red points, in green.
	    Point2 p = points2.get(k);

	    int x = p.column * COLOR_WIDTH / 100;
	    int y = p.row * COLOR_WIDTH / 100;
	    for (int j = y - 1; j <= y + 1; j++) {
		for (int i = x - 1; i <= x + 1; i++) {
		    if (i >= 0 && i < i2d.getWidth() && j >= 0
			&& j < i2d.getHeight())
			i2d.setRGB(i, j, 0x0000ff00);
		}
	    }
	}

	// mark points in blue on original image
	for (int k = 0; k < points3.size(); k++) {

	    // Same scaling and 3x3 clipped marker, in blue; all three point lists must be non-null
	    // since their sizes are read directly.
	    Point2 p = points3.get(k);

	    int x = p.column * COLOR_WIDTH / 100;
	    int y = p.row * COLOR_WIDTH / 100;
	    for (int j = y - 1; j <= y + 1; j++) {
		for (int i = x - 1; i <= x + 1; i++) {
		    if (i >= 0 && i < i2d.getWidth() && j >= 0
			&& j < i2d.getHeight())
			i2d.setRGB(i, j, 0x000000ff);
		}
	    }
	}

	Canvas canvas;

	Frame frame = (Frame) debugArea.getParent().getParent().getParent()
	    .getParent().getParent().getParent().getParent();

	final JDialog dialog = new JDialog(frame, "title", false);
	Container con = dialog.getContentPane();
	con.setLayout(new GridLayout(0, 1));

	con.add(canvas = new Canvas() {
		public void paint(Graphics g) {
		    g.drawImage(i2d, 0, 0, this);
		}

		public Dimension getPreferredSize() {
		    return new Dimension(i2d.getWidth(), i2d.getHeight());
		}
	    });

	canvas.addMouseMotionListener(new MouseMotionAdapter() {
		public void mouseMoved(MouseEvent e) {
		    // Dividing by the 3x enlargement turns the mouse position back into the region's pixel
		    // coordinates for the title.
		    int x = e.getX() / COLOR_WIDTH;
		    int y = e.getY() / COLOR_WIDTH;
		    if (e.getX() >= i2d.getWidth() || e.getY() >= i2d.getHeight())
			return;
		    // Only the blue byte is read; for the grey pixels this equals the original intensity,
		    // while marked pixels show their blue component.
		    int b = i2d.getRGB(e.getX(), e.getY()) & 0xff;
		    dialog.setTitle("x=" + x + "  y=" + y + "  b=" + b);
		}
	    });

	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	dialog.pack();
	dialog.setLocation(0, 0);
	dialog.setVisible(true);
    }

    // show an intensity histogram in a separate window.
    void showIntensities(long[] p) {

	if (!settings.get("debug_on_off").equals(Boolean.TRUE))
	    return;

	final int COLOR_WIDTH = 1;
	final int COLOR_HEIGHT = 1;

	Frame frame = (Frame) debugArea.getParent().getParent().getParent()
	    .getParent().getParent().getParent().getParent();

	final JDialog dialog = new JDialog(frame, "intensities", false);
	Container con = dialog.getContentPane();
	con.setLayout(new GridLayout(0, 1));

	// find max
	long max = -1;
	// Starting at -1 means any non-negative entry sets the maximum; the tallest entry then fills
	// all 1024 rows.
	for (int k = 0; k < p.length; k++) {
	    if (p[k] > max) max = p[k];
	}

	// create image of 256*1024.
	final int MAX_X = 256;
	final int MAX_Y = 1024;
	final BufferedImage image = new BufferedImage(MAX_X, MAX_Y,
						      BufferedImage.TYPE_INT_RGB);
	// One column per entry, so at most 256 entries fit; bar height is p[k] * 1024 / max, for
	// example half the maximum gives 512 white rows from the bottom.
	for (int k = 0; k < p.length; k++) {
	    long y = p[k] * MAX_Y / max;
	    for (int j=0; j < y; j++) {
		image.setRGB(k,MAX_Y-1-j,0x00ffffff);
	    }
	}

	Canvas canvas;

	con.add(canvas = new Canvas() {
		public void paint(Graphics g) {
		    g.drawImage(image, 0, 0, this);
		}

		public Dimension getPreferredSize() {
		    return new Dimension(COLOR_WIDTH*MAX_X, COLOR_HEIGHT*MAX_Y);
		}
	    });

	canvas.addMouseMotionListener(new MouseMotionAdapter() {
		public void mouseMoved(MouseEvent e) {
		    // With one pixel per column the mouse x is the intensity value shown in the title.
		    int v = e.getX()/COLOR_WIDTH;
		    dialog.setTitle("intense = " + v);
		}
	    });

	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	dialog.pack();
	dialog.setLocation(0, 0);
	dialog.setVisible(true);
    }

}
