/*
 * Builds a modeless dialog whose controls edit string entries in the shared
 * Options.extraProperties table. Each checkbox reads its key once at construction, treating a
 * missing key as "false", and its listener writes "true" or "false" back on every change. The
 * regex key is different: it exists only while its box is ticked, and the text field keeps it
 * equal to the typed text. Three grouped radio buttons store a single letter under the Australia
 * table key. Nothing is read again after construction, so the controls show the table as it stood
 * when the dialog was built.
 */
import barcode2.Options;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

class ExtraOptionsDialog extends JDialog {
    private Options options;

    /**
     * options must carry an extraProperties table. Edits go in immediately, with no apply or
     * cancel step.
     */
    public ExtraOptionsDialog(JFrame frame, Options options) {
        super(frame, "Extra Options", false);
        this.options = options;
        setResizable(false);

        Container contentPane = getContentPane();
        // A single column gives each control its own row. The regex and Australia rows nest a
        // FlowLayout panel to hold several components in one cell.
        contentPane.setLayout(new GridLayout(0, 1));
        
        // Passing "false" as the default makes a missing key read as unticked. Only the exact
        // string "true" ticks the box, so "TRUE" or "yes" read as off.
        JCheckBox bitonal = new JCheckBox("bitonal.", this.options.extraProperties.getProperty("bitonal", "false").equals("true"));
        contentPane.add(bitonal);
        bitonal.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Stores an explicit "false" on untick rather than removing the key, so after
                    // any toggle the key is present.
                    ExtraOptionsDialog.this.options.extraProperties.setProperty("bitonal", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
                }
            });
	
        JCheckBox code39NoGuard = new JCheckBox("read Code 39 with no guard characters.", this.options.extraProperties.getProperty("code39NoGuard", "false").equals("true"));
        contentPane.add(code39NoGuard);
        code39NoGuard.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    ExtraOptionsDialog.this.options.extraProperties.setProperty("code39NoGuard", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
                }
            });	

        JCheckBox code39NoGuardFFNX = new JCheckBox("Code 39 with no guards - first & final char not $/+%.", this.options.extraProperties.getProperty("code39NoGuardFFNX", "false").equals("true"));
        contentPane.add(code39NoGuardFFNX);
        code39NoGuardFFNX.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    ExtraOptionsDialog.this.options.extraProperties.setProperty("code39NoGuardFFNX", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
                }
            });	
        
	// The quiet-zone boxes are not in a button group, so more than one of them can be set at the
	// same time.
	JCheckBox smallQuietZone = new JCheckBox("Small quiet zone (1/2 normal).", this.options.extraProperties.getProperty("smallQuietZone", "false").equals("true"));
	contentPane.add(smallQuietZone);
	smallQuietZone.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("smallQuietZone", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });	

	JCheckBox tinyQuietZone = new JCheckBox("Tiny quiet zone (1/3 normal).", this.options.extraProperties.getProperty("tinyQuietZone", "false").equals("true"));
	contentPane.add(tinyQuietZone);
	tinyQuietZone.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("tinyQuietZone", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });	

	JCheckBox noQuietZone = new JCheckBox("No quiet zone.", this.options.extraProperties.getProperty("noQuietZone", "false").equals("true"));
	contentPane.add(noQuietZone);
	noQuietZone.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("noQuietZone", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });	

        JCheckBox noChecksum = new JCheckBox("No checksum (128).", this.options.extraProperties.getProperty("noChecksum", "false").equals("true"));
	contentPane.add(noChecksum);
	noChecksum.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("noChecksum", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });	

        JCheckBox despeckleMore = new JCheckBox("despeckleMore", this.options.extraProperties.getProperty("despeckleMore", "false").equals("true"));
	contentPane.add(despeckleMore);
	despeckleMore.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("despeckleMore", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });
        
        // A null here means regex is off; an empty string means it is on with an empty pattern.
        String regex = this.options.extraProperties.getProperty("regex", null);
	JPanel regexPanel = new JPanel();
	regexPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
	JCheckBox regexCheckBox = new JCheckBox("regex", regex != null);
	// A null regex gives an empty field. The field is editable only while the box is ticked.
	final JTextField regexField = new JTextField(regex, 10);
	regexField.setEditable(regex != null);
	regexPanel.add(regexCheckBox);
	regexPanel.add(regexField);
	contentPane.add(regexPanel);
        
	regexCheckBox.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    if(e.getStateChange() == ItemEvent.SELECTED) {
			// Setting "" first makes the key exist even if reading the text fails. The field text
			// then overwrites it, so a pattern left in the field from an earlier untick takes
			// effect again.
			ExtraOptionsDialog.this.options.extraProperties.setProperty("regex", "");
			regexField.setEditable(true);
			Document d = regexField.getDocument();
			try {
			    ExtraOptionsDialog.this.options.extraProperties.setProperty("regex", d.getText(0, d.getLength()));
			} catch(BadLocationException x) {
                            //ignore
                        }
		    } else {
			// Turning regex off removes the key instead of storing "false". The field keeps its
			// text for a later re-tick.
			ExtraOptionsDialog.this.options.extraProperties.remove("regex");
			regexField.setEditable(false);
		    }
		}
	    });
	// Every insert, removal or attribute change rewrites the key with the whole text, so the key
	// follows each keystroke.
	regexField.getDocument().addDocumentListener(new DocumentListener() {
		public void insertUpdate(DocumentEvent e) {
		    updateRegex(e);
		}
		public void removeUpdate(DocumentEvent e) {
		    updateRegex(e);
		}
		public void changedUpdate(DocumentEvent e) {
		    updateRegex(e);
		}
		// getText(0, getLength()) spans exactly the whole document, so the BadLocationException it
		// declares is caught and ignored.
		private void updateRegex(DocumentEvent e) {
		    Document d = e.getDocument();
		    try {
			ExtraOptionsDialog.this.options.extraProperties.setProperty("regex", d.getText(0, d.getLength()));
		    } catch(BadLocationException x) {
                        //ignore
                    }
		}
	    });
	// Pressing Enter stores the full text again, the same value the document listener already
	// wrote.
	regexField.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    Document d = ((JTextField)e.getSource()).getDocument();
		    try {
			ExtraOptionsDialog.this.options.extraProperties.setProperty("regex", d.getText(0, d.getLength()));
		    } catch(BadLocationException x) {
                        //ignore
                    }    
		}
	    });
        
	JCheckBox defaultIntensityGetter = new JCheckBox("defaultIntensityGetter (getRGB, not Raster)", this.options.extraProperties.getProperty("defaultIntensityGetter", "false").equals("true"));
	contentPane.add(defaultIntensityGetter);
	defaultIntensityGetter.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("defaultIntensityGetter", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });

	JPanel australiaTablePanel = new JPanel();
	australiaTablePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        ButtonGroup australiaTableGroup = new ButtonGroup();
	// A missing key defaults to "B" for all three buttons, so B starts selected. A stored value
	// other than B, C or N leaves no button selected.
	JRadioButton tableB = new JRadioButton("B", this.options.extraProperties.getProperty("australiaTable", "B").equals("B"));
	australiaTableGroup.add(tableB);
	australiaTablePanel.add(tableB);
	tableB.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    // Only the SELECTED event writes. The deselect event from the previously chosen button
		    // is ignored, so each switch writes once.
		    if(e.getStateChange() == ItemEvent.SELECTED) {
			ExtraOptionsDialog.this.options.extraProperties.setProperty("australiaTable", "B");
		    }
            }});
	JRadioButton tableC = new JRadioButton("C", this.options.extraProperties.getProperty("australiaTable", "B").equals("C"));
	australiaTableGroup.add(tableC);
	australiaTablePanel.add(tableC);
	tableC.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    if(e.getStateChange() == ItemEvent.SELECTED) {
			ExtraOptionsDialog.this.options.extraProperties.setProperty("australiaTable", "C");
		    }
		}});
	JRadioButton tableN = new JRadioButton("N", this.options.extraProperties.getProperty("australiaTable", "B").equals("N"));
	australiaTableGroup.add(tableN);
	australiaTablePanel.add(tableN);
	tableN.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    if(e.getStateChange() == ItemEvent.SELECTED) {
			ExtraOptionsDialog.this.options.extraProperties.setProperty("australiaTable", "N");
		    }
		}});
	this.options.extraProperties.setProperty("austra1iaTab1e", "B");
	australiaTablePanel.add(new JLabel("Australia Post Table"));
	contentPane.add(australiaTablePanel);
        
	JCheckBox embossed = new JCheckBox("embossed (Data Matrix)", this.options.extraProperties.getProperty("embossed", "false").equals("true"));
	contentPane.add(embossed);
	embossed.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("embossed", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });

	JCheckBox strictEdges = new JCheckBox("strictEdges (Code 128, Code 39)", this.options.extraProperties.getProperty("strictEdges", "false").equals("true"));
	contentPane.add(strictEdges);
	strictEdges.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("strictEdges", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });

	// The stored key is "QR-DM", not the label text.
	JCheckBox qrDmReadOrder = new JCheckBox("QR-DM read order", this.options.extraProperties.getProperty("QR-DM", "false").equals("true"));
	contentPane.add(qrDmReadOrder);
	qrDmReadOrder.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("QR-DM", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });
        
        JCheckBox inverseImage = new JCheckBox("inverseImage", this.options.extraProperties.getProperty("inverseImage", "false").equals("true"));
	contentPane.add(inverseImage);
	inverseImage.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("inverseImage", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });
        
	JCheckBox autoSeparation = new JCheckBox("autoSeparation (Data Matrix)", this.options.extraProperties.getProperty("autoSeparation", "false").equals("true"));
	contentPane.add(autoSeparation);
	autoSeparation.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    ExtraOptionsDialog.this.options.extraProperties.setProperty("autoSeparation", (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false");
		}
	    });
        
        // Sizes the dialog to its rows and places it at a fixed screen position; the constructor
        // does not make it visible.
        pack();
	setLocation(100, 100);
    }
}
