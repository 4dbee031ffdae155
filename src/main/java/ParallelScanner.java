import barcode2.BarCode;
import barcode2.BarcodeReader;

import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JTextArea;

/**
 * Uses threads to print the results when they are found.
 */

class ParallelScanner extends BarcodeReader {
    private JTextArea outputArea;
    private ArrayList threads;
    private ArrayList results;

    /**
     * The image is passed to BarcodeReader; the out area receives each result as it is reported.
     */
    ParallelScanner(RenderedImage image, JTextArea out) {
        super(image);
        outputArea = out;
        threads = new ArrayList();
        results = new ArrayList();
    }

    @Override
    public void onResult(BarCode bc) {
        // Each result is appended on its own thread, so reporting does not block the scan.
        Thread th = new Thread(new ResultAppender(bc, outputArea, results));
        th.start();
        // Only threads started before this list is walked in waitForThreads are joined.
        threads.add(th);
    }

    /**
     * Call this after scanning finishes so that every result is appended before results or the
     * output area are read.
     */
    public void waitForThreads() {
        for (Iterator it = threads.iterator(); it.hasNext(); ) {
            Thread th = (Thread) it.next();
            try {
                th.join();  // wait for each appender thread to finish and the results to get appended
            } catch (InterruptedException e) {
                // an interrupted wait is ignored
            }
        }
    }
}
