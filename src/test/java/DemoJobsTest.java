/*
 * Drives a real BarDemo window, built through its private constructor, and checks that its dialogs
 * write into the same Options object the demo decodes with. Helpers find the demo's owned dialogs
 * and walk component trees to click buttons by their text, while the settings field is read
 * reflectively after each click. Tests then decode with those settings, run a batch job and the
 * Read action, and call the private sample-copy method with user.dir pointed at a temporary
 * directory.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import barcode2.BarCode;
import barcode2.BarcodeReader;
import barcode2.Options;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The demo's dialogs, batch mode and sample copy, driven through a real BarDemo window (not shown). */
class DemoJobsTest {
    /**
     * JUnit makes a fresh instance per test, so each test gets its own window and settings;
     * settings must come after demo because field() reads from it.
     */
    private final BarDemo demo = newDemo();
    private final Options settings = (Options) field("settings");

    /**
     * Any reflection failure becomes an AssertionError, so the field initialisers can call this
     * without a throws clause.
     */
    private static BarDemo newDemo() {
        try {
            Constructor<BarDemo> c = BarDemo.class.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Object field(String name) {
        try {
            Field f = BarDemo.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(demo);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog of the given class that BarDemo built on its settings. */
    private <T> T dialog(Class<T> type) {
        // Takes the first owned window of that type; get() throws NoSuchElementException if the
        // demo built none.
        return type.cast(Arrays.stream(demo.getOwnedWindows()).filter(type::isInstance).findFirst().get());
    }

    /** Every component of the given class under c, in layout order. */
    private static <T> List<T> all(Container c, Class<T> type) {
        // Depth-first walk: a match is added before its own children, and matching containers are
        // still searched.
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                found.add(type.cast(k));
            if (k instanceof Container)
                found.addAll(all((Container) k, type));
        }
        return found;
    }

    private static AbstractButton button(Container c, String text) {
        // Exact text only, first hit in layout order; get() fails the test when no button carries
        // the text.
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static File sample(String name) throws Exception {
        // new File(URI) needs a file: URI, so this only works while test resources sit in a
        // directory, not inside a jar.
        return new File(DemoJobsTest.class.getResource(name).toURI());
    }

    @Test
    void typesDialogSetsSymbologiesAndKeepsToolbarInStep() throws Exception {
        BarcodeTypesDialog types = dialog(BarcodeTypesDialog.class);
        String[] boxes = {"Code 11", "code11", "Code 32", "code32", "Code 93", "code93", "Codabar", "codabar",
            "EAN13", "ean13", "EAN8", "ean8", "ITF-14", "itf14", "Patch", "patch", "RSS-14", "rss14",
            "RSS Limited", "rssLimited", "Telepen", "telepen", "UPC A", "upcA", "UPC E", "upcE", "+2", "plus2",
            "+5", "plus5", "Australia", "australia", "Intelligent", "intelligentMail", "Planet", "planet",
            "Postnet", "postnet", "RM4SCC", "rm4scc"};
        AbstractButton more = button(demo.getContentPane(), "more ...");
        // Later checks compare by reference, so the demo must restore this exact Icon object when
        // no listed box is ticked.
        Icon empty = more.getIcon();
        // Boxes come in label and field-name pairs; each is clicked on then off, and the field and
        // the "more" icon must follow both clicks.
        for (int i = 0; i < boxes.length; i += 2) {
            button(types.getContentPane(), boxes[i]).doClick();
            assertTrue(Options.class.getField(boxes[i + 1]).getBoolean(settings), boxes[i]);
            assertNotSame(empty, more.getIcon(), boxes[i]);
            button(types.getContentPane(), boxes[i]).doClick();
            assertFalse(Options.class.getField(boxes[i + 1]).getBoolean(settings), boxes[i]);
            assertSame(empty, more.getIcon(), boxes[i]);
        }
        // Toolbar to dialog, dialog to toolbar; the mirrored boxes leave the "more" icon alone.
        button(demo.getContentPane(), "Code 39").doClick();
        assertTrue(settings.code39 && button(types.getContentPane(), "Code 39").isSelected());
        button(types.getContentPane(), "Code 128").doClick();
        // One click from the dialog is expected to leave Code 128 off in both the settings and the
        // toolbar.
        assertFalse(settings.code128 || button(demo.getContentPane(), "Code 128").isSelected());
        button(types.getContentPane(), "I2of5").doClick();
        assertTrue(settings.i2of5 && button(demo.getContentPane(), "I2of5").isSelected());
        button(demo.getContentPane(), "check").doClick();
        assertTrue(settings.checksum && button(types.getContentPane(), "check").isSelected());
        assertSame(empty, more.getIcon());
    }

    @Test
    void extraOptionsReachDecode() throws Exception {
        ExtraOptionsDialog extra = dialog(ExtraOptionsDialog.class);
        button(demo.getContentPane(), "Code 39").doClick();
        File negative = sample("/demo/key15neg.png");
        // Nothing reads until inverseImage is ticked; the dialog edits settings directly, so the
        // next decode sees it with no apply step.
        assertEquals(0, new BarcodeReader(ImageIO.read(negative)).decode(settings).length);
        button(extra.getContentPane(), "inverseImage").doClick();
        BarCode[] bars = new BarcodeReader(ImageIO.read(negative)).decode(settings);
        assertEquals("KEY15", bars[0].getText());
        // Only texts matching the regex are listed.
        button(extra.getContentPane(), "regex").doClick();
        // The regex field is the dialog's first text field; "B.*" does not match KEY15, so the
        // same image now gives no code.
        all(extra.getContentPane(), JTextField.class).get(0).setText("B.*");
        assertEquals(0, new BarcodeReader(ImageIO.read(negative)).decode(settings).length);
    }

    @Test
    void storedRegexShowsInItsField() {
        // Set before the dialog exists, so this checks that the constructor loads stored
        // properties into its controls.
        settings.extraProperties.setProperty("regex", "K.*");
        ExtraOptionsDialog extra = new ExtraOptionsDialog(demo, settings);
        assertTrue(button(extra.getContentPane(), "regex").isSelected());
        assertEquals("K.*", all(extra.getContentPane(), JTextField.class).get(0).getText());
    }

    @Test
    void savedThreadCountsAboveTheCoresFollowTheSliders() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Two above the core count, e.g. 10 on an 8-core machine, which must show as 8 and be
        // written back as 8.
        settings.extraProperties.setProperty("threads", "" + (cores + 2));
        settings.extraProperties.setProperty("batchThreads", "" + (cores + 2));
        SettingsDialog dialog = new SettingsDialog(demo, settings);
        List<JTextField> fields = all(dialog.getContentPane(), JTextField.class);
        assertEquals("" + cores, fields.get(2).getText()); // image threads
        assertEquals("" + cores, fields.get(3).getText()); // batch threads
        assertEquals("" + cores, settings.extraProperties.getProperty("threads"));
        assertEquals("" + cores, settings.extraProperties.getProperty("batchThreads"));
    }

    @Test
    void batchReadsEveryFileAndLeavesTheLastForRead() throws Exception {
        // Slider 3 in layout order is the batch-thread slider; setting it to 1 runs the batch on
        // one thread.
        all(dialog(SettingsDialog.class).getContentPane(), JSlider.class).get(3).setValue(1); // batch threads
        // The default "1" lets this pass even if the property stays unset.
        assertEquals("1", settings.extraProperties.getProperty("batchThreads", "1"));
        button(demo.getContentPane(), "Code 39").doClick();
        File[] files = {sample("/barcode1.gif"), sample("/code39/key15.gif")};
        // run() is called on the test thread, so the batch has finished before the output is read.
        demo.new BatchProcessor(demo, files, null, null).run();
        JTextArea out = all(demo.getContentPane(), JTextArea.class).get(0);
        String text = out.getText();
        // Each file name on its own line, then a line holding its text, barcode1.gif before
        // key15.gif, then the timing line last.
        assertTrue(text.matches("(?s).*\nbarcode1\\.gif\n[^\n]*BARCODE1.*\nkey15\\.gif\n[^\n]*KEY15.*"
            + "Batch done in millisecs = \\d+\n"), text);
        // The overlay must hold a 302-pixel-wide image, the batch's last file, which the Read
        // check below confirms is key15.gif.
        assertEquals(302, all(demo.getContentPane(), OverlayLabel.class).get(0).getImage().getWidth());
        out.setText("");
        // Clearing first means the text checked comes only from this read.
        demo.new ReadAction(demo.getContentPane()).run();
        assertTrue(out.getText().contains("KEY15") && !out.getText().contains("BARCODE1"), out.getText());
    }

    @Test
    void samplesAreCopiedOnlyBesideTheJar(@TempDir Path dir) throws Exception {
        Method copy = BarDemo.class.getDeclaredMethod("copyResource", String.class);
        copy.setAccessible(true);
        // user.dir is changed for the whole JVM, so it is restored in finally even if a call or
        // assertion fails.
        String home = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", dir.toString());
            copy.invoke(demo, "code39/key15.gif");
            // Without bardemo5.jar in the directory, nothing may be copied.
            assertFalse(Files.exists(dir.resolve("code39")));
            Files.createFile(dir.resolve("bardemo5.jar"));
            copy.invoke(demo, "code39/key15.gif");
            copy.invoke(demo, "readme.html");
        } finally {
            System.setProperty("user.dir", home);
        }
        assertArrayEquals(Files.readAllBytes(sample("/code39/key15.gif").toPath()),
            Files.readAllBytes(dir.resolve("code39/key15.gif")));
        assertArrayEquals(Files.readAllBytes(sample("/readme.html").toPath()),
            Files.readAllBytes(dir.resolve("readme.html")));
    }
}
