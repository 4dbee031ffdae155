/*
 * Edits the barcode engine's settings live through four sliders in a non-modal dialog. The sliders
 * control scan interval, minimum bars before region analysis, image threads and batch threads.
 * Each slider listener writes its value straight into the shared Options object and echoes it in a
 * read-only field, so there is no confirm or cancel step. Escape just hides the dialog. The two
 * thread sliders are bounded by the processor count and are greyed out on a single core.
 * Borderless buttons act as labels whose mnemonics move focus to their slider.
 */
import barcode2.Options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This non-modal dialog allows the user to control the settings of the barcode engine.
 * Scan settings are taken from the Options object.
 * The thread counts are stored in its extra properties.
 */

@SuppressWarnings({"FieldCanBeLocal"})
class SettingsDialog extends JDialog {

    // Read-only displays of the slider values; only the change listeners update them after
    // construction.
    private JTextField scanIntervalField;
    private JTextField barsField;
    private JTextField threadsField;
    private JTextField batchThreadsField;
    // Shared with the caller; every slider move is written into it at once, so whoever holds it
    // sees the change immediately.
    private Options settings;

    public SettingsDialog(JFrame parent, Options settings) {
        // Non-modal, so the main window stays usable while the settings are open.
        super(parent, "Settings", false);
        this.settings = settings;

        setResizable(false);

        Container contentPane = getContentPane();
        // One column with one equal-height row per section: scan interval, minimum bars, then both
        // thread panels side by side.
        contentPane.setLayout(new GridLayout(0, 1));
        // A plain label's background, reused so the help text areas look like labels.
        Color bgColor = (new JLabel(" ")).getBackground();

        // Panel for scan interval
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());

        JPanel scanIntervalControls = new JPanel();
        scanIntervalControls.setLayout(new BorderLayout());
        JPanel labelNfield = new JPanel();
        labelNfield.setLayout(new FlowLayout());

        p.add(scanIntervalControls, BorderLayout.WEST);
        JTextArea help = new JTextArea(" 1 means scan every pixel row or column of the image;\n" +
                " 2 means scan every second row or column, and so on.\n" +
                " Increasing this value may result in faster reading of the\n" +
                " image, but increases the probablility of not detecting\n" +
                " narrow or poorly formed barcodes.");
        help.setBackground(bgColor);
        help.setEditable(false);
        help.setFocusable(false);
        p.add(help, BorderLayout.CENTER);

        // A borderless, unfocusable button used as a label; its mnemonic only moves focus to the
        // slider.
        JButton scanIntervalButton = new JButton("scan interval");
        labelNfield.add(scanIntervalButton);
        scanIntervalButton.setMnemonic('s');
        scanIntervalButton.setMargin(new Insets(0, 0, 0, 0));
        scanIntervalButton.setBorderPainted(false);
        scanIntervalButton.setFocusPainted(false);
        scanIntervalButton.setFocusable(false);

        // Starts from the stored value; it is never edited directly, only rewritten by the slider
        // listener.
        labelNfield.add(scanIntervalField = new JTextField("" + settings.passLimit, 3));
        scanIntervalField.setEditable(false);
        scanIntervalField.setHorizontalAlignment(JTextField.CENTER);
        scanIntervalField.setFocusable(false);
        scanIntervalControls.add(labelNfield, BorderLayout.NORTH);

        // settings.passLimit must lie in 1 to 20, since JSlider rejects a starting value outside
        // its range with IllegalArgumentException.
        final JSlider scanIntervalSlider = new JSlider(1, 20, settings.passLimit);
        scanIntervalControls.add(scanIntervalSlider, BorderLayout.CENTER);
        scanIntervalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scanIntervalSlider.requestFocus();
            }
        });

        // Labels only at 1, 5, 10, 15 and 20, but ticks every 1 with snapping, so any whole value
        // in between can still be picked.
        Hashtable labels = new Hashtable();
        labels.put(new Integer(1), new JLabel("1"));
        labels.put(new Integer(5), new JLabel("5"));
        labels.put(new Integer(10), new JLabel("10"));
        labels.put(new Integer(15), new JLabel("15"));
        labels.put(new Integer(20), new JLabel("20"));
        scanIntervalSlider.setLabelTable(labels);
        scanIntervalSlider.setMinorTickSpacing(1);
        scanIntervalSlider.setPaintTicks(true);
        scanIntervalSlider.setPaintLabels(true);
        scanIntervalSlider.setSnapToTicks(true);

        scanIntervalSlider.addChangeListener(new ChangeListener() {    // display and save new scan interval on state change
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();
                int value = slider.getValue();
                scanIntervalField.setText("" + value);
                // Stored immediately; hiding the dialog later keeps whatever value was last set.
                SettingsDialog.this.settings.passLimit = value;
            }
        });
        // Each section gets an etched border to separate it from the next grid row.
        p.setBorder(BorderFactory.createEtchedBorder());
        contentPane.add(p);

        // Panel for minimum number of bar codes that are found before a region analysis is prescribed
        JPanel minBarsPanel = new JPanel();
        minBarsPanel.setLayout(new BorderLayout());

        // p is reused here for this section's left-hand controls: the button and field above the
        // slider.
        p = new JPanel();
        p.setLayout(new BorderLayout());
        JPanel labelNfield2 = new JPanel();
        minBarsPanel.add(p, BorderLayout.WEST);
        help = new JTextArea("\n If this number of barcodess is not found then the image\n" +
                " is analyzed for color, contrast, and illumination variations.\n" +
                " This can take some time. Only applies for images with\n" +
                " more than two colors.");
        help.setBackground(bgColor);
        help.setEditable(false);
        help.setFocusable(false);
        minBarsPanel.add(help, BorderLayout.CENTER);

        p.setLayout(new BorderLayout());
        final JSlider minBarsSlider;
        // settings.minRegionSize must lie in 1 to 15, for the same JSlider range rule as the scan
        // interval.
        p.add(minBarsSlider = new JSlider(1, 15, settings.minRegionSize),
                BorderLayout.CENTER);

        labels = new Hashtable();
        labels.put(new Integer(1), new JLabel("1"));
        labels.put(new Integer(5), new JLabel("5"));
        labels.put(new Integer(10), new JLabel("10"));
        labels.put(new Integer(15), new JLabel("15"));
        minBarsSlider.setLabelTable(labels);
        minBarsSlider.setMinorTickSpacing(1);
        minBarsSlider.setPaintTicks(true);
        minBarsSlider.setPaintLabels(true);
        minBarsSlider.setSnapToTicks(true);
        minBarsSlider.addChangeListener(new ChangeListener() {    // display and save new bar count on state change
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();
                int value = slider.getValue();
                barsField.setText("" + value);
                // Written straight into the shared Options, like the scan interval.
                SettingsDialog.this.settings.minRegionSize = value;
            }
        });
        JButton minBarsButton = new JButton("bars to read:");
        labelNfield2.add(minBarsButton);
        minBarsButton.setMnemonic('b');
        minBarsButton.setMargin(new Insets(0, 0, 0, 0));
        minBarsButton.setBorderPainted(false);
        minBarsButton.setFocusPainted(false);
        minBarsButton.setFocusable(false);
        // Clicking the label or using its mnemonic moves focus to the slider so the arrow keys
        // adjust it.
        minBarsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                minBarsSlider.requestFocus();
            }
        });
        // Added to labelNfield2, which is placed above the slider in p further down.
        labelNfield2.add(barsField = new JTextField("" + settings.minRegionSize, 3));
        barsField.setEditable(false);
        barsField.setHorizontalAlignment(JTextField.CENTER);
        barsField.setFocusable(false);
        p.add(labelNfield2, BorderLayout.NORTH);

        minBarsPanel.setBorder(BorderFactory.createEtchedBorder());
        contentPane.add(minBarsPanel);

        // ==================== States for threading ==========================
        JPanel threadPanel = new JPanel();
        threadPanel.setLayout(new BorderLayout());  // holds the slider controls and the help text
        JPanel wrapperPanel = new JPanel();         // keeps the slider, button and field together
        wrapperPanel.setLayout(new BorderLayout());
        JPanel threadsFieldPanel = new JPanel();        // panel to hold the button and the field
        wrapperPanel.add(threadsFieldPanel, BorderLayout.NORTH);

        // Both thread sliders run from 1 to the number of processors the JVM reports when the
        // dialog is built.
        final int maxThreads = Runtime.getRuntime().availableProcessors();
        // Read previously used value or use maximum allowed. A saved value above the current core
        // count, for example 8 saved and 4 now, is lowered to the core count and saved again, as the
        // slider cannot start above its maximum; the slider, field and setting then agree.
        String savedValue = settings.extraProperties.getProperty("threads", "" + maxThreads );
        // A non-numeric saved value makes Integer.valueOf throw NumberFormatException out of the
        // constructor. A saved value below 1 passes min unchanged and then meets the JSlider range
        // check.
        int startValue = Math.min(Integer.valueOf(savedValue).intValue(), maxThreads);
        // Saving the clamped value means the setting matches the slider even if the user never
        // moves it.
        settings.extraProperties.setProperty("threads", "" + startValue);

        final JSlider threadsSlider;
        wrapperPanel.add(threadsSlider = new JSlider(1, maxThreads, startValue), BorderLayout.CENTER);
        labels = new Hashtable();
        // Labels at powers of two below the core count. With 6 cores that is 1, 2 and 4, and the
        // branch below adds 6. With 8 cores it is 1, 2 and 4, then 8.
        for (int i = 1; i < maxThreads; i*= 2) {
            labels.put( new Integer(i), new JLabel( "" + i ) );
        }

        // With a single core the slider has no range, so it is disabled and given no listener, and
        // the stored property keeps the value saved above.
        if (maxThreads == 1) {
            threadsSlider.setEnabled(false);
        } else {
            // The maximum gets its own label, since the loop stops before reaching it.
            labels.put( new Integer(maxThreads), new JLabel( "" + maxThreads ) );
            threadsSlider.setLabelTable(labels);
            threadsSlider.setMinorTickSpacing(1);
            threadsSlider.setPaintTicks(true);
            threadsSlider.setPaintLabels(true);
            threadsSlider.setSnapToTicks(true);

            // display and save new thread count on state change
            threadsSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JSlider slider = (JSlider) e.getSource();
                    int value = slider.getValue();
                    threadsField.setText("" + value);
                    SettingsDialog.this.settings.extraProperties.setProperty("threads", "" + value );
                }
            });
        }
        // Mnemonic i moves focus to the image-thread slider.
        JButton threadsButton = new JButton("image threads:");
        threadsFieldPanel.add(threadsButton);
        threadsButton.setMnemonic('i');
        threadsButton.setMargin(new Insets(0, 0, 0, 0));
        threadsButton.setBorderPainted(false);
        threadsButton.setFocusPainted(false);
        threadsButton.setFocusable(false);
        threadsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                threadsSlider.requestFocus();
            }
        });
        // Shows the clamped start value saved above, so field, slider and property agree from the
        // start.
        threadsFieldPanel.add(threadsField = new JTextField("" + startValue, 3));
        threadsField.setEditable(false);
        threadsField.setHorizontalAlignment(JTextField.CENTER);
        threadsField.setFocusable(false);

        threadPanel.setBorder(BorderFactory.createEtchedBorder());

        // Shows the core count so the user can see why the slider stops where it does.
        help = new JTextArea(
                " Number of\n threads that \n may be used \n to read an \n image.\n (Cores = " + maxThreads + ") "
        );
        help.setBackground(bgColor);
        help.setEditable(false);
        help.setFocusable(false);

        // On a single core the rest of the section is greyed out too, to match the disabled
        // slider.
        if (maxThreads == 1) {
            threadsButton.setEnabled(false);
            threadsField.setEnabled(false);
            help.setEnabled(false);
        }

        threadPanel.add(help, BorderLayout.EAST);
        threadPanel.add(wrapperPanel, BorderLayout.WEST);

        // ===== Batch threads
        JPanel batchThreadPanel = new JPanel();
        batchThreadPanel.setLayout(new BorderLayout());  // holds the slider controls and the help text
        JPanel batchWrapperPanel = new JPanel();         // keeps the slider, button and field together
        batchWrapperPanel.setLayout(new BorderLayout());
        JPanel batchThreadsFieldPanel = new JPanel();        // panel to hold the button and the field
        batchWrapperPanel.add(batchThreadsFieldPanel, BorderLayout.NORTH);

        // Read previously used value or use maximum allowed, lowered to the core count as above
        savedValue = settings.extraProperties.getProperty("batchThreads", "" + maxThreads );
        // The same clamp and write-back as for image threads, but under the batchThreads key.
        startValue = Math.min(Integer.valueOf(savedValue).intValue(), maxThreads);
        settings.extraProperties.setProperty("batchThreads", "" + startValue);

        final JSlider batchThreadsSlider;
        batchWrapperPanel.add(batchThreadsSlider = new JSlider(1, maxThreads, startValue), BorderLayout.CENTER);
        labels = new Hashtable();
        // Power-of-two labels built as for the image threads.
        for (int i = 1; i < maxThreads; i*= 2) {
            labels.put( new Integer(i), new JLabel( "" + i ) );
        }

        // Single-core rule as above: the slider is disabled with no listener, and the property
        // keeps the value saved above.
        if (maxThreads == 1) {
            batchThreadsSlider.setEnabled(false);
        } else {
            labels.put( new Integer(maxThreads), new JLabel( "" + maxThreads ) );
            batchThreadsSlider.setLabelTable(labels);
            batchThreadsSlider.setMinorTickSpacing(1);
            batchThreadsSlider.setPaintTicks(true);
            batchThreadsSlider.setPaintLabels(true);
            batchThreadsSlider.setSnapToTicks(true);

            // display and save new batch thread count on state change
            batchThreadsSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JSlider slider = (JSlider) e.getSource();
                    int value = slider.getValue();
                    batchThreadsField.setText("" + value);
                    SettingsDialog.this.settings.extraProperties.setProperty("batchThreads", "" + value );
                }
            });
        }
        JButton batchThreadsButton = new JButton("batch threads:");
        batchThreadsFieldPanel.add(batchThreadsButton);
        // Mnemonic h moves focus to the batch-thread slider.
        batchThreadsButton.setMnemonic('h');
        batchThreadsButton.setMargin(new Insets(0, 0, 0, 0));
        batchThreadsButton.setBorderPainted(false);
        batchThreadsButton.setFocusPainted(false);
        batchThreadsButton.setFocusable(false);
        batchThreadsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                batchThreadsSlider.requestFocus();
            }
        });
        batchThreadsFieldPanel.add(batchThreadsField = new JTextField("" + startValue, 3));
        batchThreadsField.setEditable(false);
        batchThreadsField.setHorizontalAlignment(JTextField.CENTER);
        batchThreadsField.setFocusable(false);

        help = new JTextArea(
                " Number of \n concurrent \n image file \n reads in a \n multiple open\n file selection."
        );
        help.setBackground(bgColor);
        help.setEditable(false);
        help.setFocusable(false);

        if (maxThreads == 1) {
            batchThreadsButton.setEnabled(false);
            batchThreadsField.setEnabled(false);
            help.setEnabled(false);
        }

        // Here the help text sits on the west and the controls on the east, the reverse of the
        // image-thread panel beside it.
        batchThreadPanel.add(help, BorderLayout.WEST);
        batchThreadPanel.setBorder(BorderFactory.createEtchedBorder());
        batchThreadPanel.add(batchWrapperPanel, BorderLayout.EAST);

        // Both thread panels share the last grid row, with image threads on the left.
        JPanel imageAndbatchThreadPanel = new JPanel();
        imageAndbatchThreadPanel.setLayout(new BorderLayout());
        imageAndbatchThreadPanel.add(threadPanel, BorderLayout.WEST);
        imageAndbatchThreadPanel.add(batchThreadPanel, BorderLayout.EAST);
        contentPane.add(imageAndbatchThreadPanel);

        // pressing the escape key will close the dialog
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape only hides the dialog. The settings were written as the sliders moved, so nothing
        // is undone, and the same instance can be shown again.
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                SettingsDialog.this.setVisible(false);
            }
        });

        scanIntervalSlider.requestFocus();
        // Sizes the dialog to its contents; since it is not resizable, this stays its size.
        pack();
        setLocation(100, 100);
    }

}
