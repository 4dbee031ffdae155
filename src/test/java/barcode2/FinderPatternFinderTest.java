/*
 * Converts a QR image into a two-level image whose light modules take a chosen grey level. It then
 * runs the mode-17 finder over that image and collects every region its candidate iterator yields.
 * The test compares the candidate counts on white paper and on mid-grey paper.
 */
package barcode2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The QR finder pattern search that ParallelDecodeRunner runs (mode 17). */
class FinderPatternFinderTest {
    private static ArrayList<RegionOfInterest> candidates(int paper, int threshold) throws Exception {
        BufferedImage qr = ImageIO.read(FinderPatternFinderTest.class.getResource("/qr/v1.png"));
        // TYPE_INT_RGB gives a fresh image of the same size, so the source's own colour model does
        // not carry over into what the finder reads.
        BufferedImage image = new BufferedImage(qr.getWidth(), qr.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Each pixel is split on its low byte (blue). Below 128 it becomes black. Otherwise paper
        // * 0x10101 copies the level into red, green and blue, so paper 128 gives 0x808080.
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                image.setRGB(x, y, (qr.getRGB(x, y) & 0xff) < 128 ? 0 : paper * 0x10101);
        FinderPatternFinder finder = new FinderPatternFinder(17, image.getWidth(), image.getHeight(),
                new IntRgbLuminanceSource(image), false, threshold, new ImageHistogram(), 0, null, null);
        ArrayList<RegionOfInterest> list = new ArrayList<>();
        // The iterator is raw, so each element is cast to RegionOfInterest.
        for (Iterator i = finder.candidateIterator(); i.hasNext();)
            list.add((RegionOfInterest) i.next());
        return list;
    }

    /** Grey paper at the threshold: the histogram is bimodal, so the search is run again at 64. */
    @Test
    void rescanAtAdjustedThresholdDoesNotRepeatCandidates() throws Exception {
        // The white-paper run is the reference count. The grey run must give the same number, so a
        // second pass may not add regions already found.
        assertEquals(candidates(255, 128).size(), candidates(128, 128).size());
    }
}
