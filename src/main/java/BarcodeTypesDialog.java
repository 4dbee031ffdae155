/*
 * Builds a modeless dialog of checkboxes, one per symbology, and writes each tick straight into
 * the shared Options object. Most boxes pass their new state through updateSelectionCount. It
 * keeps a running count of ticked symbologies and swaps the main window's icon button between the
 * active and inactive icon as the count leaves or reaches zero. Code 39, Code 128, I2of5 and check
 * instead copy their state onto matching boxes in the main window and stay out of the count.
 * syncCheckBoxes reloads those four from Options. The count is seeded from Options by a loop at
 * the end of the constructor, after every listener is attached.
 */
import barcode2.BarCode;
import barcode2.Options;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

class BarcodeTypesDialog extends JDialog {
    /**
     * Shared with the caller, and every listener writes to it directly, so a change takes effect
     * at once with no apply step.
     */
    private Options options;
    /**
     * Kept as a field, like code128Box, i2of5Box and checksumBox, so syncCheckBoxes can reload it
     * from options after the constructor returns.
     */
    private JCheckBox code39Box;
    private JCheckBox code128Box;
    private JCheckBox i2of5Box;
    private JCheckBox checksumBox;
    private JCheckBox rss14Box;
    private JCheckBox rssLimitedBox;
    // number of selected symbologies; switches the button icon between 0 and 1
    private int selectedCount = 0;
    /**
     * Belongs to the main window; this dialog only sets its icon, picking activeIcon or
     * inactiveIcon from selectedCount.
     */
    private JButton iconButton;
    private ImageIcon activeIcon, inactiveIcon;

    /**
     * The four *Main boxes are final because the anonymous listeners capture them. Options must
     * already hold the starting flags, since every box is built from them.
     */
    BarcodeTypesDialog(JFrame frame, Options options, final JCheckBox code39Main, final JCheckBox code128Main, final JCheckBox i2of5Main, final JCheckBox checksumMain, JButton iconButton, ImageIcon activeIcon, ImageIcon inactiveIcon) {
        // The false argument makes the dialog modeless, so the main window stays usable while it
        // is open.
        super(frame, "1-D Barcode Types", false);
        this.options = options;
        this.iconButton = iconButton;
        this.activeIcon = activeIcon;
        this.inactiveIcon = inactiveIcon;
        setResizable(false);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        JPanel panel = new JPanel();
        // Zero rows with three columns adds a row for every three components. The blank JLabels
        // below pad rows so each group starts at the left, e.g. EAN13 and EAN8 fill a row with one
        // blank and I2of5 opens the next. In all there are nine rows of three cells.
        panel.setLayout(new GridLayout(0, 3));
        panel.setBorder(BorderFactory.createEtchedBorder());
        contentPane.add(panel, BorderLayout.CENTER);

        // The box starts from its Options flag, and the listener is added after construction. That
        // initial state therefore fires no event and is counted only by the loop at the end.
        JCheckBox code11Box = new JCheckBox("Code 11", this.options.code11);
        panel.add(code11Box);
        code11Box.setMnemonic('d');
        code11Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // updateSelectionCount returns its argument, so this one statement both moves
                    // the count and stores the flag.
                    BarcodeTypesDialog.this.options.code11 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        JCheckBox code32Box = new JCheckBox("Code 32", this.options.code32);
        panel.add(code32Box);
        code32Box.setMnemonic('c');
        code32Box.setToolTipText("Code 32 = Base 32 = Pharma 32/39 = Italian Pharmacode");
        code32Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.code32 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        code39Box = new JCheckBox("Code 39", this.options.code39);
        panel.add(code39Box);
        code39Box.setMnemonic('3');
        code39Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Special case - interacts with main window
                    BarcodeTypesDialog.this.options.code39 = e.getStateChange() == ItemEvent.SELECTED;
                    // This box bypasses updateSelectionCount, so Code 39 never changes the icon.
                    // setSelected fires item events only when the state really changes, so a main
                    // box already in step stays quiet.
                    code39Main.setSelected(BarcodeTypesDialog.this.options.code39);
                }
            });

        JCheckBox code93Box = new JCheckBox("Code 93", this.options.code93);
        panel.add(code93Box);
        code93Box.setMnemonic('9');
        code93Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.code93 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        code128Box = new JCheckBox("Code 128", this.options.code128);
        panel.add(code128Box);
        code128Box.setMnemonic('1');
        code128Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Special case - interacts with main window
                    BarcodeTypesDialog.this.options.code128 = e.getStateChange() == ItemEvent.SELECTED;
                    // Mirrored and uncounted, the same as Code 39.
                    code128Main.setSelected(BarcodeTypesDialog.this.options.code128);
                }
            });

        JCheckBox codabarBox = new JCheckBox("Codabar", this.options.codabar);
        panel.add(codabarBox);
        codabarBox.setMnemonic('b');
        codabarBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.codabar = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        JCheckBox ean13Box = new JCheckBox("EAN13", this.options.ean13);
        panel.add(ean13Box);
        ean13Box.setMnemonic('n');
        ean13Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.ean13 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        JCheckBox ean8Box = new JCheckBox("EAN8", this.options.ean8);
        panel.add(ean8Box);
        ean8Box.setMnemonic('8');
        ean8Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.ean8 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        panel.add(new JLabel(""));

        i2of5Box = new JCheckBox("I2of5", this.options.i2of5);
        i2of5Box.setToolTipText("Interleaved 2 of 5.");
        i2of5Box.setMnemonic('I');
        panel.add(i2of5Box);
        i2of5Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Like Code 39 and Code 128, I2of5 copies its state onto i2of5Main and stays
                    // out of selectedCount.
                    BarcodeTypesDialog.this.options.i2of5 = e.getStateChange() == ItemEvent.SELECTED;
                    i2of5Main.setSelected(BarcodeTypesDialog.this.options.i2of5);
                }
            });

        JCheckBox itf14Box = new JCheckBox("ITF-14", this.options.itf14);
        panel.add(itf14Box);
        itf14Box.setMnemonic('f');
        itf14Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.itf14 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });
 
        // Blank cell closes the I2of5 row so Patch begins the next one.
        panel.add(new JLabel(""));

        JCheckBox patchBox = new JCheckBox("Patch", this.options.patch);
        panel.add(patchBox);
        patchBox.setMnemonic('h');
        patchBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.patch = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        // Two blanks complete the Patch row, putting RSS-14 in the left column.
        panel.add(new JLabel(""));
        panel.add(new JLabel(""));
        
        rss14Box = new JCheckBox("RSS-14", this.options.rss14);
        rss14Box.setToolTipText("now known as GS1 DataBar");
        panel.add(rss14Box);
        rss14Box.setMnemonic('r');
        rss14Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.rss14 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        rssLimitedBox = new JCheckBox("RSS Limited", this.options.rssLimited);
        rssLimitedBox.setToolTipText("now known as GS1 DataBar Limited");
        panel.add(rssLimitedBox);
        rssLimitedBox.setMnemonic('s');
        rssLimitedBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.rssLimited = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            }); 

        panel.add(new JLabel(""));

        JCheckBox telepenBox = new JCheckBox("Telepen", this.options.telepen);
        panel.add(telepenBox);
        telepenBox.setMnemonic('t');
        telepenBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.telepen = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        // Telepen sits alone in its row, followed by two blanks.
        panel.add(new JLabel(""));
        panel.add(new JLabel(""));

        JCheckBox upcABox = new JCheckBox("UPC A", this.options.upcA);
        panel.add(upcABox);
        upcABox.setMnemonic('A');
        upcABox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.upcA = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        JCheckBox upcEBox = new JCheckBox("UPC E", this.options.upcE);
        panel.add(upcEBox);
        upcEBox.setMnemonic('E');
        upcEBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.upcE = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        // Filler after UPC E, so the supplement pair takes the first cell of the last row.
        panel.add(new JLabel(""));

        JPanel supplementPanel = new JPanel();
        // The +2 and +5 boxes share one cell of the three-column grid through this nested one-row,
        // two-column grid.
        supplementPanel.setLayout(new GridLayout(1, 2));

        JCheckBox plus2Box = new JCheckBox("+2", this.options.plus2);
        supplementPanel.add(plus2Box);
        plus2Box.setMnemonic('2');
        plus2Box.setToolTipText("Detect 2-digit supplementals with EAN and UPC symbologies.");
        plus2Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Supplementals count like symbologies, so ticking only +2 still shows the
                    // active icon.
                    BarcodeTypesDialog.this.options.plus2 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        JCheckBox plus5Box = new JCheckBox("+5", this.options.plus5);
        supplementPanel.add(plus5Box);
        plus5Box.setMnemonic('5');
        plus5Box.setToolTipText("Detect 5-digit supplementals with EAN and UPC symbologies.");
        plus5Box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.plus5 = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        panel.add(supplementPanel);

        // Blank middle cell leaves check in the bottom-right corner of the grid.
        panel.add(new JLabel(""));

    	checksumBox = new JCheckBox("check", this.options.checksum);
        panel.add(checksumBox);
    	checksumBox.setMnemonic('k');
        checksumBox.setToolTipText("Enforce checksum in symbologies in which checksum is optional.");
    	checksumBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // The checksum flag is copied onto checksumMain and is not counted.
                BarcodeTypesDialog.this.options.checksum = e.getStateChange() == ItemEvent.SELECTED;
                checksumMain.setSelected(BarcodeTypesDialog.this.options.checksum);
            }
        });

        JPanel postalPanel = new JPanel();
        // Nine rows, the same as the main grid. One label and five boxes fill six of them, leaving
        // three empty cells at the bottom.
        postalPanel.setLayout(new GridLayout(9, 1));
        postalPanel.setBorder(BorderFactory.createEtchedBorder());
        contentPane.add(postalPanel, BorderLayout.EAST);
        postalPanel.add(new JLabel("Postal :"));

        JCheckBox australiaBox = new JCheckBox("Australia", this.options.australia);
        postalPanel.add(australiaBox);
        australiaBox.setMnemonic('u');
        australiaBox.setToolTipText("Australia Post 4-State.");
        australiaBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.australia = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        JCheckBox intelligentBox = new JCheckBox("Intelligent", this.options.intelligentMail);
        postalPanel.add(intelligentBox);
        intelligentBox.setMnemonic('l');
        intelligentBox.setToolTipText("USPS Intelligent Mail.");
        intelligentBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.intelligentMail = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        JCheckBox planetBox = new JCheckBox("Planet", this.options.planet);
        postalPanel.add(planetBox);
        planetBox.setMnemonic('p');
        planetBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.planet = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        JCheckBox postnetBox = new JCheckBox("Postnet", this.options.postnet);
        postnetBox.setMnemonic('o');
        postalPanel.add(postnetBox);
        postnetBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.postnet = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        // RM4SCC stands for "Royal Mail 4 State Customer Code"
        JCheckBox royalBox = new JCheckBox("RM4SCC", this.options.rm4scc);
        royalBox.setMnemonic('m');
        postalPanel.add(royalBox);
        royalBox.setToolTipText("Royal Mail 4 State Customer Code.");
        royalBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    BarcodeTypesDialog.this.options.rm4scc = updateSelectionCount(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

        // The counter starts from the symbologies already on, so unticking one counts down from
        // there and the icon shows whether any is selected.
        for (boolean on : new boolean[] {options.code11, options.code32, options.code93, options.codabar,
                options.ean13, options.ean8, options.itf14, options.patch, options.rss14, options.rssLimited,
                options.telepen, options.upcA, options.upcE, options.plus2, options.plus5, options.australia,
                options.intelligentMail, options.planet, options.postnet, options.rm4scc}) {
            // For example, with only Code 11 and EAN13 on, the two calls take the count from 0 to
            // 1 (active icon) and then to 2.
            if(on) updateSelectionCount(true);
        }

        // Sizes the dialog to its two panels; the constructor does not make it visible.
        pack();
        setLocation(-32767, -32767);

	// Escape anywhere inside the dialog only hides it. Because the dialog is not disposed, its
	// boxes and selectedCount keep their state for the next showing.
	getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
	getRootPane().getActionMap().put("escape", new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    setVisible(false);
		}
	    });
    }

    /**
     * symbology picks which mirrored box to reload from options: -1 for check, and the BarCode ids
     * CODE128, CODE39 and I2OF5 for Code 128, Code 39 and I2of5. Any other value does nothing. A
     * changed box fires its listener, which writes the same value back to options and to the main
     * box.
     */
    void syncCheckBoxes(int symbology) {
	// Only the four uncounted boxes are handled, so a sync never moves selectedCount or the icon.
	switch(symbology) {
      	case -1:
      	    checksumBox.setSelected(options.checksum);
      	    break;
      	case BarCode.CODE128:
      	    code128Box.setSelected(options.code128);
      	    break;
      	case BarCode.CODE39:
      	    code39Box.setSelected(options.code39);
      	    break;
      	case BarCode.I2OF5:
      	    i2of5Box.setSelected(options.i2of5);
      	    break;
      	}
    }

    /**
     * Adds one for a tick and subtracts one for an untick. The icon changes only when the count
     * lands on 0 or 1: 0 means the last box was unticked, and 1 means the first was ticked or the
     * count fell back from 2. For example, with two boxes ticked, unticking both gives 1 and then
     * 0, showing the inactive icon. Moves such as 2 to 3 leave the icon as it is.
     */
    boolean updateSelectionCount(boolean selected) {
        selectedCount += selected ? 1 : -1;
        if(selectedCount == 0) {
            iconButton.setIcon(inactiveIcon);
        } else if(selectedCount == 1) {
            iconButton.setIcon(activeIcon);
        }
        
        // The argument comes back unchanged so listeners can assign it to their Options flag.
        return selected;
    }
}
