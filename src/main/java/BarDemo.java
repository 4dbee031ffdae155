/*
 * Builds and runs a Swing window that loads images, scans them for barcodes and shows the results
 * both as text and as marks drawn over the image. main shows a splash window, builds the frame,
 * puts the splash image on the image panel and gives it to a ParallelScanner, then copies sample
 * files next to the jar. Toolbar controls write straight into one shared Options object, which
 * every scan reads. The Read action decodes through the current scanner, and FileOpener replaces
 * that scanner each time it shows a new image. When several files are opened at once,
 * BatchProcessor decodes them on a thread pool and writes into the same text area and image panel.
 */
import barcode2.BarCode;
import barcode2.BarcodeReader;
import barcode2.Options;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

/**
 * Main class of the Barcode Demo application.
 * 
 */
public class BarDemo extends JFrame {

    /**
     * When true, closing the window hides it instead of ending the process. Only a batch scan that
     * decodes one of two particular values sets it, and nothing in this class clears it.
     */
    private boolean keepOpen = false;
    /**
     * Scanner bound to the image now on show. main, FileOpener.run and BatchProcessor.run replace
     * it; ReadAction dereferences it, so it must be assigned before Read is used.
     */
    private  ParallelScanner scanner;
    /**
     * The one Options instance shared by every checkbox listener, the dialogs and all scans. Its
     * extraProperties map also carries the "overlay", "debug", "debug_on_off" and "batchThreads"
     * keys used below.
     */
    private Options settings;
    private OverlayLabel imagePanel;
    private JTextArea outputArea;
    /**
     * File names are appended to this prefix to form the frame title, both for single opens and
     * during batches.
     */
    private static String titlePrefix = "Barcode Xpress Java - Demonstration: ";
    private final static String version = "v5.73";
    
    public static void main(String args[]) {
        // Splash Window
        SplashWindow splash = new SplashWindow();
        splash.setVisible(true);
        splash.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        splash.repaint();
        // The splash image is taken before the frame is built so it can serve both as the first
        // picture shown and as the scanner's first input.
        RenderedImage splashImage = splash.getImage();
        
        // BarDemo class     
        BarDemo demo = new BarDemo();
        demo.imagePanel.setImage(splashImage);
        demo.pack();
        demo.setVisible(true); 
        // Created only after the frame is visible. Until a file is opened, Read scans this splash
        // image.
        demo.scanner = new ParallelScanner(splashImage, demo.outputArea);
        
        // set default cursor
        splash.setVisible(false);
        splash.setCursor(Cursor.getDefaultCursor());
        splash.dispose();
        
        // copy 'out of the box' files to visible location
        try {
            // Each copy is skipped unless bardemo5.jar is in the working directory, and also when
            // the target already exists, so a rerun never overwrites a file. copyResource catches
            // its own errors, which leaves the catch below for anything else.
            demo.copyResource("readme.html");
            demo.copyResource("bars.css");
            demo.copyResource("pegasuslogo.gif");
            demo.copyResource("barcode1.gif");
            demo.copyResource("code39/key15.gif");
            demo.copyResource("code39/key15skew.gif");
            demo.copyResource("code128/photo.jpg");
            demo.copyResource("code128/photoskew.jpg");
            demo.copyResource("datamatrix/bottles.jpg");
            demo.copyResource("datamatrix/embossed.jpg");
            demo.copyResource("ean13/yorklab.gif");
            demo.copyResource("ean13/bookbar.jpg");
            demo.copyResource("i2of5/baglab.gif");
            demo.copyResource("i2of5/faxed.gif");
            demo.copyResource("pdf417/newton1.gif");
            demo.copyResource("pdf417/newton2.gif");
            demo.copyResource("qrcode/qrcode_1.gif");
        } catch (Exception e) {}
    }
    
    /**
     * Builds the whole window: the shared Options with Code 128 switched on, the toolbar, then the
     * image and text panes. It wires Open, Read and window closing last, after every component
     * they touch exists.
     */
    private BarDemo() {

        super(titlePrefix);
        
        URL iconURL = getClass().getResource("barsicon.gif");
        Image icon = Toolkit.getDefaultToolkit().createImage(iconURL);
        setIconImage(icon);
        
        outputArea = new JTextArea("www.vendor.example\n" +
            "sales@vendor.example\n");
        
        settings = new Options();
        // Only Code 128 is set here; the other symbologies keep whatever values a fresh Options
        // starts with.
        settings.code128 = true;
        
        // extraProperties must be non-null before createToolBar runs, because the toolbar reads
        // its "debug" key without a null check.
        settings.extraProperties = new Properties();  
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

            // components ...
              
        JButton openButton = new JButton("Open");
        JButton readButton = new JButton("Read");        
        JLabel versionLabel = new JLabel(version);        
        JToolBar toolBar = createToolBar(openButton, readButton, versionLabel);

        // Built after the toolbar because it needs versionLabel, which createToolBar has already
        // placed. It shares settings.extraProperties, the same map from which the Clear button
        // removes "overlay".
        imagePanel = new OverlayLabel(versionLabel, settings.extraProperties);
        JScrollPane imageScrollPane = new JScrollPane(imagePanel);
        JScrollPane textScrollPane = new JScrollPane(outputArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JSplitPane scrollSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                imageScrollPane, textScrollPane);
        scrollSplitPane.setPreferredSize(new Dimension(600, 400));
        // With a preferred height of 400, a divider at 250 gives the image pane roughly the top
        // 250 pixels and the text pane the remaining 150, less the divider itself.
        scrollSplitPane.setDividerLocation(250);

            // layout ...

        contentPane.add(toolBar, BorderLayout.NORTH);
        contentPane.add(scrollSplitPane, BorderLayout.CENTER);
        
            // Listeners ...
            
        openButton.addActionListener(new FileOpener(this, readButton));
        readButton.addActionListener(new ReadAction(contentPane));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                    // The image is dropped first. If keepOpen is false the JVM exits; otherwise
                    // the window is only hidden and the process stays alive.
                    imagePanel.setImage(null);
                    if(!keepOpen)
                        System.exit(0);
                    else {
                        e.getWindow().setVisible(false);
                        System.out.println();
                    }
                }
            });
    }

                    
    /**
     * Builds the toolbar from left to right: action buttons, the scan-direction grid, the 1-D
     * types, the 2-D types, then settings, zoom and the version label. Each checkbox starts from
     * its settings field and writes back to that same field, so the Options object is the only
     * state the controls share.
     */
    private JToolBar createToolBar(JButton openButton, JButton readButton,
            JLabel versionLabel) {
       
        JToolBar toolBar = new JToolBar();
        JPanel leftPanel = new JPanel();

        // Zero rows and one column stack Open, Read and Clear vertically, however many are added.
        leftPanel.setLayout(new GridLayout(0, 1));
        openButton.setToolTipText("Open an image file.");
        readButton.setToolTipText("Read the image for barcodes.");
        openButton.setMnemonic('O');
        readButton.setMnemonic('R');
        leftPanel.add(openButton);
        leftPanel.add(readButton);
        JButton clearButton = new JButton("Clear");
        leftPanel.add(clearButton);
        clearButton.setToolTipText("Clear text area and red detection marks from image.");
        clearButton.setMnemonic('C');
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clears the text, drops the "overlay" entry from the shared properties, and
                // removes the detection marks. It then repaints so the marks disappear at once.
                outputArea.setText("");
                if (settings.extraProperties != null) {
                    settings.extraProperties.remove("overlay");
                }
                imagePanel.setDetections(null);
                imagePanel.repaint();
            }
        });
        leftPanel.setBorder(BorderFactory.createEtchedBorder());
        toolBar.add(leftPanel);
	    
        JPanel scanPanel = new JPanel();
        
        final ExtraOptionsDialog extraOptionsDialog = new ExtraOptionsDialog(this, settings);
        // isPopupTrigger is tested on both press and release because platforms differ on which of
        // the two events carries the popup trigger. A right-click on the direction panel opens the
        // extra options dialog.
        scanPanel.addMouseListener(new MouseAdapter() {
           public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) 
                    extraOptionsDialog.setVisible(true);
            }
           public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) 
                    extraOptionsDialog.setVisible(true);
            } 
        });
        
        // The 3x3 grid fills row by row, so the order of the adds below sets the compass shape:
        // blank, up, blank / left, "scan", right / debug or blank, down, blank.
        scanPanel.setLayout(new GridLayout(3,3));
        scanPanel.add(new JLabel(""));
        JCheckBox up = new JCheckBox("\u2191", settings.scanUp);
        scanPanel.add(up);
        up.setMnemonic(KeyEvent.VK_UP);
        up.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                // Each box simply mirrors its ticked state into the settings.
                settings.scanUp = e.getStateChange() == ItemEvent.SELECTED;                            
            }
        });
        scanPanel.add(new JLabel(""));
        JCheckBox left = new JCheckBox("\u2190", settings.scanLeft);
        scanPanel.add(left);
        left.setMnemonic(KeyEvent.VK_LEFT);
        left.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.scanLeft = e.getStateChange() == ItemEvent.SELECTED;                                            
            }
        });
        scanPanel.add(new JLabel("scan"));
        JCheckBox right = new JCheckBox("\u2192", settings.scanRight);
        scanPanel.add(right);
        right.setMnemonic(KeyEvent.VK_RIGHT);
        right.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.scanRight = e.getStateChange() == ItemEvent.SELECTED;                            
            }
        });
        // The debug box appears only if the "debug" key is present when the toolbar is built.
        // Otherwise a blank label holds its cell so the down arrow stays centred.
        if (settings.extraProperties.get("debug") == null)
            scanPanel.add(new JLabel(""));
        else {
            JCheckBox debugBox = new JCheckBox("debug", true);
            scanPanel.add(debugBox);
            debugBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) { 
                    // The box state is stored as a Boolean under a separate "debug_on_off" key;
                    // the "debug" key itself is left untouched.
                    settings.extraProperties.put("debug_on_off", 
                        new Boolean(e.getStateChange() == ItemEvent.SELECTED));                            
                }
            });
        }  
        JCheckBox down = new JCheckBox("\u2193", settings.scanDown);
        scanPanel.add(down);
        down.setToolTipText("");
        down.setMnemonic(KeyEvent.VK_DOWN);
        down.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.scanDown = e.getStateChange() == ItemEvent.SELECTED;                            
            }
        });
        scanPanel.add(new JLabel(""));
            
        scanPanel.setBorder(BorderFactory.createEtchedBorder());
        toolBar.add(scanPanel);

        JPanel oneDPanel = new JPanel();
        // Six cells are filled in add order: the label, Code 39, Code 128, I2of5, check, and the
        // panel holding the more button.
        oneDPanel.setLayout(new GridLayout(3,2));
        oneDPanel.add(new JLabel(" 1-D :", JLabel.LEFT));

                // ticked icon
                URL tickedUrl = getClass().getResource("tickboxticked.gif");
                // The ticked and empty icons are both given to the types dialog; the more button
                // starts out with the empty one.
                ImageIcon tickedIcon = new ImageIcon(tickedUrl);
                // empty icon
                URL emptyUrl = getClass().getResource("tickboxempty.gif");
                ImageIcon emptyIcon = new ImageIcon(emptyUrl);

        final JButton more = new JButton("more ...", emptyIcon);
        more.setToolTipText("More 1-D barcode types.");
        final JCheckBox code39 = new JCheckBox("Code 39", settings.code39);
        final JCheckBox code128 = new JCheckBox("Code 128", settings.code128);
        final JCheckBox i2of5 = new JCheckBox("I2of5", settings.i2of5);
        final JCheckBox checks = new JCheckBox("check", settings.checksum);
        // Built only after the four toolbar boxes and the more button exist, because it receives
        // all of them together with both icons.
        final BarcodeTypesDialog typesDialog = new BarcodeTypesDialog(this, settings,
            code39, code128, i2of5, checks, more, tickedIcon, emptyIcon);
        more.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An x position of -32767 is taken to mean the dialog has never been placed. Only
                // then is it put just under the more button, so on later openings a dialog the
                // user moved stays where they left it.
                if(typesDialog.getX() ==  -32767) { // dialog not yet placed
                    Point p = more.getLocationOnScreen();
                    typesDialog.setLocation(p.x, p.y + more.getHeight());
                }
                typesDialog.setVisible(true); 
            }
        });
        oneDPanel.add(code39);
        code39.setMnemonic(KeyEvent.VK_3);
        code39.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.code39 = e.getStateChange() == ItemEvent.SELECTED;
                // The symbology id passed to syncCheckBoxes tells the types dialog which of its
                // own boxes to bring in line with this toolbar box; -1 is used for the checksum box.
                typesDialog.syncCheckBoxes(BarCode.CODE39);                            
            }
        });   
        oneDPanel.add(code128);
        code128.setMnemonic(KeyEvent.VK_1);
        code128.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.code128 = e.getStateChange() == ItemEvent.SELECTED;
                typesDialog.syncCheckBoxes(BarCode.CODE128);                            
            }
        }); 
        
            i2of5.setToolTipText("Interleaved 2 of 5.");
        i2of5.setMnemonic(KeyEvent.VK_I);
        oneDPanel.add(i2of5);
        i2of5.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.i2of5 = e.getStateChange() == ItemEvent.SELECTED;
                typesDialog.syncCheckBoxes(BarCode.I2OF5);                            
            }
        }); 
        
        oneDPanel.add(checks);
        checks.setMnemonic(KeyEvent.VK_K);
        checks.setToolTipText("Enforce checksum when optional.");
        checks.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.checksum = e.getStateChange() == ItemEvent.SELECTED;
                typesDialog.syncCheckBoxes(-1);                            
            }
        }); 
        
        JPanel morePanel = new JPanel();
        morePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 3));
        more.setMnemonic(KeyEvent.VK_E);
        morePanel.add(more);
	    // FlowLayout with no horizontal gap and a 3-pixel vertical gap keeps the button at its
	    // natural size instead of letting the grid cell stretch it.
	    oneDPanel.add(morePanel);
	    
        oneDPanel.setBorder(BorderFactory.createEtchedBorder());            
        toolBar.add(oneDPanel);
        
        JPanel twoDPanel = new JPanel();
        // Six cells: the "2-D" label, DataMatrix, QR Code, Micro QR, the "Stacked" label and PDF
        // 417, in that order.
        twoDPanel.setLayout(new GridLayout(3,2));
        twoDPanel.add(new JLabel (" 2-D :"));
        final JCheckBox dataMatrix = new JCheckBox("DataMatrix", settings.dataMatrix);
        dataMatrix.setMnemonic(KeyEvent.VK_D);
        twoDPanel.add(dataMatrix);
        dataMatrix.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.dataMatrix = e.getStateChange() == ItemEvent.SELECTED;                            
            }
        });
        final JCheckBox qrCode = new JCheckBox("QR Code", settings.qrCode);
        qrCode.setMnemonic(KeyEvent.VK_Q);
        twoDPanel.add(qrCode);
        qrCode.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.qrCode = e.getStateChange() == ItemEvent.SELECTED;                            
            }
        });
        final JCheckBox microQr = new JCheckBox("Micro QR", settings.microQr);
        microQr.setMnemonic(KeyEvent.VK_M);
        twoDPanel.add(microQr);
        microQr.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.microQr = e.getStateChange() == ItemEvent.SELECTED;                            
            }
        });
        twoDPanel.add(new JLabel (" Stacked :"));
        final JCheckBox pdf417 = new JCheckBox("PDF 417", settings.pdf417);
        twoDPanel.add(pdf417);
        pdf417.setMnemonic(KeyEvent.VK_P);
        pdf417.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { 
                settings.pdf417 = e.getStateChange() == ItemEvent.SELECTED;                            
            }
        });
        twoDPanel.setBorder(BorderFactory.createEtchedBorder());
        toolBar.add(twoDPanel);
              
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        JPanel rightPanelNorth = new JPanel();
        JButton optionsButton = new JButton("Settings");
        optionsButton.setMnemonic(KeyEvent.VK_S);
        optionsButton.setToolTipText("Change scan interval etc.");        
        final SettingsDialog settingsDialog = new SettingsDialog(this, settings);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settingsDialog.setVisible(true); 
            }
        });
        rightPanelNorth.add(optionsButton);
        rightPanel.add(rightPanelNorth, BorderLayout.NORTH);

	    JPanel rightPanelCentre = new JPanel(); 
        // The order of these labels must match the scales array in the combo listener, because the
        // two are linked only by index.
        String[] scaleStrings = {"25%", "50%", "100%", "200%", "400%", "800%"};
        final JComboBox<String> scale = new JComboBox<>(scaleStrings);
        // Chosen before the action listener is added, so it does not trigger a setScale call at
        // startup.
        scale.setSelectedItem("100%");
        JButton zoomLabel;
        // The zoom label is a borderless button so that its mnemonic Z can move focus to the scale
        // box.
        rightPanelCentre.add(zoomLabel = new JButton("zoom:"));
        zoomLabel.setMnemonic(KeyEvent.VK_Z); 
        zoomLabel.setMargin(new Insets(0,0,0,0));
        zoomLabel.setBorderPainted(false);
        zoomLabel.setFocusPainted(false);
        zoomLabel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scale.requestFocus();
            }
        });
        scale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Maps the selected index to a factor; for example index 3, "200%", gives
                // setScale(2).
                double[] scales = {0.25, 0.5, 1, 2, 4, 8};
                imagePanel.setScale(scales[scale.getSelectedIndex()]);
            }
        });
        rightPanelCentre.add(scale);
        rightPanel.add(rightPanelCentre, BorderLayout.CENTER);
        
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        rightPanel.add(versionLabel, BorderLayout.SOUTH);
        versionLabel.setToolTipText("(x,y) coordinates in image / version number.");
        
        rightPanel.setBorder(BorderFactory.createEtchedBorder());
        toolBar.add(rightPanel);
        // Capping the maximum size at the preferred size stops the toolbar from stretching this
        // last panel across spare width.
        rightPanel.setMaximumSize(rightPanel.getPreferredSize());
        return toolBar;
    }
    
    /**
     * Copy a single named &quot;resource&quot; to the current file system.  
     * This method is used to provide the 'out of the box' sample files in a 
     * visible location.  Files are only copied if the bardemo5.jar file
     * is available.
     * 
     * @param name the name of the file to copy.
     */
    private void copyResource(String name) {  
        // Both existence checks use the working directory, so copies happen only when the demo is
        // started from the folder that holds the jar. A file already there is never replaced.
        String dir = System.getProperty("user.dir");
        String separator = System.getProperty("file.separator");
        
        if ( !(new File(dir + separator + "bardemo5.jar")).exists() ) return;
        if ( (new File(dir + separator + name)).exists() ) return;
        
        // Only the first slash is used to find a folder; for example "code39/key15.gif" creates
        // "code39" under the working directory. Each name passed in by main has at most one slash.
        int slash = name.indexOf('/');     
        try { 
            if ( slash != -1 ) { // there is a folder -- need to make directory
                File fold = new File(dir, name.substring(0, slash));
                if ( !fold.exists() ) fold.mkdirs();
            }  
            // Both streams are closed even when the copy fails, and the partial file is removed so a
            // later run copies it again.
            try (InputStream in = 
                    ClassLoader.getSystemResourceAsStream(name);
                FileOutputStream out = new FileOutputStream(dir + separator + name)) {
            
                // Copies one byte at a time. If the resource is missing, getSystemResourceAsStream
                // yields null and the first read throws, which lands in the catch below.
                int b;
                while ( (b = in.read()) != -1 ) out.write(b);
            }
            
        } catch(Exception e) {
            new File(dir + separator + name).delete();
            System.out.println("Exception: " + e.getMessage());
        }
    }
        
    /**
    * FileChooser filter that shows directories and image files, plus .tif and .pdf
    * files when a reader for them is available.
    */
    class ImageFileFilter extends FileFilter  {    
        
        /**
         * These strings are only display text for getDescription. accept runs its own suffix
         * tests, which also allow .jpeg, .giff and .tiff.
         */
        private String imageExtensions = ".bmp .gif .jpg .png .wbmp";
        private String tiffExtensions = ".bmp .gif .jpg .png .tif .wbmp";
        private String pdfExtensions = ".bmp .gif .jpg .pdf .png .wbmp";
        private String pdfTiffExtensions = ".bmp .gif .jpg .pdf .png .tif .wbmp";
        /**
         * A null reader hides its file type: these fields decide both what accept lets through and
         * which description string is shown.
         */
        private PdfReader pdfReader;
        private TiffReader tiffReader;

        ImageFileFilter(TiffReader tiffReader, PdfReader pdfReader) {
            this.pdfReader = pdfReader;
            this.tiffReader = tiffReader;
        }

        // accept known image files
        public boolean accept(File f) {
            // Lower-casing makes the suffix tests case-insensitive, so PHOTO.JPG is accepted.
            String filename = f.getName().toLowerCase();
            
            // These three names are rejected even though their .gif suffix would otherwise pass.
            if (filename.equals("tasman.gif") || filename.equals("tasmanbk.gif") 
                || filename.equals("pegasuslogo.gif")) return false;
            // Directories pass so the user can still browse into folders.
            if (f.isDirectory() || filename.endsWith(".bmp") || filename.endsWith(".wbmp") ||
                filename.endsWith(".jpg") || filename.endsWith(".jpeg") ||
                filename.endsWith(".gif") || filename.endsWith(".giff") ||
                filename.endsWith(".png")) {
                return true;
            }
            if(tiffReader != null && 
                (filename.endsWith(".tif") || filename.endsWith(".tiff")))
                return true;
            if(pdfReader != null && filename.endsWith(".pdf"))  
                return true;
            return false;
        }
        // the description to show in the file type menu
        public String getDescription() {
            // Picks one of four strings from which readers are loaded; for example, with a TIFF
            // reader and no PDF reader it returns tiffExtensions.
            if(tiffReader == null && pdfReader == null)
                return imageExtensions;  
            if(pdfReader == null)
                return tiffExtensions; 
            if(tiffReader == null)
                return pdfExtensions;
            return pdfTiffExtensions;
        }
    }

    /**
    * Invoked after you open several files at once.
    * Times processing of the batch of selected files.
    */
    class BatchProcessor implements Runnable {
   
        /**
         * The raw selection from the chooser; directories in it are filtered out when the tasks
         * are built.
         */
        private File[] files;
        private JFrame frame;
        private PdfReader pdfReader;
        private TiffReader tiffReader;
        
        BatchProcessor(JFrame frame, File[] files, TiffReader tiffReader, PdfReader pdfReader) {
            this.files = files;
            this.frame=frame;
            this.pdfReader = pdfReader;
            this.tiffReader=tiffReader;
        } 
        
        // Scans all files on a thread pool and reports the total time.
        public void run() { 
         
            // Wall-clock timing from before the pool is created to after every task has completed,
            // so pool start-up is included.
            Date start = new Date();
            
            final ArrayList results = new ArrayList();
            
            // The pool size defaults to the processor count. A "batchThreads" property overrides
            // it, so "2" gives two threads on any machine. A non-numeric value throws
            // NumberFormatException out of run before any file is scanned.
            int threadCount=Runtime.getRuntime().availableProcessors();
            if (settings.extraProperties != null)
                threadCount = Integer.valueOf( settings.extraProperties.getProperty("batchThreads", ""+threadCount));
            ExecutorService pool = Executors.newFixedThreadPool(threadCount);
            
            ArrayList<FileScanTask> tasks = new ArrayList<FileScanTask>();
            // Each non-directory file becomes one task. All tasks share settings and the results
            // list.
            for(File f : files)
                if (!f.isDirectory()) 
                    tasks.add(new FileScanTask(f, settings, results));
            
            try {
                // invokeAll blocks until every task has finished, so the timing below covers the
                // whole batch. A task that threw is reported under its file's name.
                List<Future<Object>> done = pool.invokeAll(tasks);
                // done is in the same order as tasks, so index i maps each failure back to its
                // file.
                for(int i=0; i<done.size(); i++) {
                    try {
                        done.get(i).get();
                    }
                    catch(ExecutionException e) {
                        outputArea.append("\n" + tasks.get(i).f.getName() + "\n" + e.getCause() + "\n");
                    }
                }
            }
            catch(Exception e) { }
            // The pool's idle threads would otherwise outlive the batch and keep the program running.
            pool.shutdown();
            
            Date end = new Date();
            long msTotal = end.getTime() - start.getTime();
            outputArea.append("Batch done in millisecs = " + msTotal + "\n");
            
            // After the batch, Read scans whatever image the last task to update the panel left
            // there, since every task replaces it.
            RenderedImage image = imagePanel.getImage();
            scanner = new ParallelScanner(image, outputArea);
        }
           
        /**
         * Decodes one file, then publishes the results to the shared text area and image panel; it
         * always returns null.
         */
        class FileScanTask implements Callable<Object> {
        
            private File f;
            private Options settings;
            private ArrayList results;
            
            FileScanTask(File f, Options settings, ArrayList results) {
                this.f = f;
                this.settings = settings;
                this.results = results;
            }
            
            public Object call() {
                RenderedImage image = null;
                try {
                    // ImageIO is tried first. If it throws or returns null because no reader is
                    // registered, readImage falls back to the optional TIFF or PDF readers. A file
                    // that none of them can read is skipped without any message.
                    image = ImageIO.read(f);
                }
                catch (IOException e) { }
                if(image == null)
                    image = readImage(f);
                if(image == null)
                    return null;
                BarCode bars[] = new BarcodeReader(image).decode(settings);
                // Locking outputArea keeps one file's title, name line and results together when
                // tasks finish at the same time. It also guards the results list, which is added
                // to only inside this block.
                synchronized(outputArea) {
                    frame.setTitle(titlePrefix + f.getName());
                    outputArea.append("\n" + f.getName() + "\n");
                    for(int c=0; c<bars.length; c++) {
                        outputArea.append(bars[c]+"\n");
                        results.add(bars[c]);
                    }
                }
                // Locked on imagePanel so that the image and detection marks set by one task are
                // not interleaved with another task's.
                synchronized(imagePanel) {
                    imagePanel.setImage(image);
                    imagePanel.setDetections(bars);
                    imagePanel.getParent().setBackground(Color.gray);
                    imagePanel.revalidate();
                    imagePanel.repaint();
                }
                // For each decoded text longer than 11 characters, the part from index 11 on is
                // parsed as a long. A match with either of two fixed values sets keepOpen; text
                // that does not parse is ignored.
                for(int c=0; c<bars.length; c++) {
                    String data = bars[c].getText();
                    try {
                        if(data.length() > 11 && 
                                (Long.parseLong(data.substring(11))==100094812371995500L || 
                                 Long.parseLong(data.substring(11))==100096273371995500L))
                            keepOpen = true;
                    }
                    catch(NumberFormatException ex) { }
                }
                return null;
            }
            
            /**
             * Chooses a reader from the upper-cased suffix after the last dot. A name with no dot
             * gets an empty suffix and a null result. null is passed where the single-file path
             * passes the page selection dialog.
             */
            private RenderedImage readImage(File file) {
                String nm = file.getName();
                RenderedImage im = null;
                int dot = nm.lastIndexOf('.');
                String sfx = "";
                if(dot != -1)
                    sfx = nm.substring(dot+1).toUpperCase();
                if(tiffReader != null && (sfx.equals("TIF") || sfx.equals("TIFF")))
                    im = tiffReader.readTiff(file, null);
                else
                    if(pdfReader != null && sfx.equals("PDF"))
                        im = pdfReader.readPDF(file, frame, null);
                return im;
            } 
        }  
    }
    
    /**
    * Reads new image file into BarDemo frame.
    */ 
    class FileOpener implements ActionListener, Runnable {
   
        private JFrame frame;
        private File[] selectedFiles; 
        private RenderedImage image;
        private JButton readButton;
        private JFileChooser fc;
        private TiffReader tiffReader;
        private PdfReader pdfReader;
        /**
         * Created once and reused for every single-file TIFF or PDF open.
         */
        private PageSelectDialog pageSelectDialog;
        
        FileOpener(JFrame frame, JButton readButton) {
            this.frame = frame;
            image = null;
            this.readButton = readButton;            
            
            // get a reference to the Tiff Reader 
            try {
                // Each optional reader is built only if its library's classes can be found by
                // name; the reader class is then loaded by name through a URLClassLoader. Any of
                // the three caught exceptions leaves the reader null, which hides that suffix in
                // the file filter and sends such files to ImageIO.
                Class.forName("javax.media.jai.JAI");
                Class.forName("com.sun.media.jai.codec.TIFFDecodeParam");
               URL[] urls = {this.getClass().getResource("readme.html")};
               URLClassLoader urlcl = new java.net.URLClassLoader(urls);
                Class tiffClass = urlcl.loadClass("Tiffer");
                tiffReader = (TiffReader)tiffClass.newInstance();
            } catch (ClassNotFoundException e1) {
                tiffReader = null;
            } catch (InstantiationException e2) {
                tiffReader = null;
            } catch (IllegalAccessException e3) {
                tiffReader = null;
            }
            
            // get a reference to the PDF Reader 
            try {
                Class.forName("com.adobe.acrobat.PDFDocument");
                Class.forName("com.adobe.acrobat.sidecar.FloatPoint");
                Class.forName("com.adobe.acrobat.sidecar.AffineTransform");
               
                URL[] urls = {this.getClass().getResource("readme.html")};
                URLClassLoader urlcl = new java.net.URLClassLoader(urls);
                Class pdfClass = urlcl.loadClass("PDFer");
                pdfReader = (PdfReader)pdfClass.newInstance();
            } catch (ClassNotFoundException e1) {
                pdfReader = null;
            } catch (InstantiationException e2) {
                pdfReader = null;
            } catch (IllegalAccessException e3) {
                pdfReader = null;
            }
            
            // now build a chooser
            fc = new JFileChooser();
            // The chooser starts in the working directory and allows several files and folders to
            // be selected in one approval.
            fc.setCurrentDirectory(new File(System.getProperties().getProperty("user.dir")));
            fc.setMultiSelectionEnabled(true);  
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            // The filter is given the readers as they stand after the lookups above, so it offers
            // .tif and .pdf only when those lookups succeeded.
            fc.setFileFilter(new ImageFileFilter(tiffReader, pdfReader));
     
            pageSelectDialog = new PageSelectDialog(frame);
        }

        // Popup an image file selector
        public void actionPerformed(ActionEvent e) {
            // Picks up the previous selection. After a multi-file pick, the last of those files
            // becomes the selected file before the chooser reappears.
            selectedFiles = fc.getSelectedFiles();

            if (selectedFiles.length > 1) 
                fc.setSelectedFile(selectedFiles[selectedFiles.length-1]);
            int returnVal = fc.showOpenDialog(frame);
            if(returnVal != JFileChooser.APPROVE_OPTION) 
                return;
            
            // A single file is read here, on the event thread, and then shown on a new thread; two
            // or more files go to BatchProcessor.
            selectedFiles = fc.getSelectedFiles();
            if(selectedFiles.length == 1) {
                // single file: load it, then show it using a new thread
                
                if (!selectedFiles[0].exists()) return;
                // The wait cursor is set only after the existence check, so that earlier return
                // needs no reset. The null-image return below and run both restore the cursor.
                frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          
                String nm = selectedFiles[0].getName(); 
                // For example "scan.Tiff" gives "TIFF". The TIFF or PDF reader is used only when
                // it was loaded; every other file goes to ImageIO.
                int dot = nm.lastIndexOf('.');
                String sfx = "";
                if(dot != -1)
                    sfx = nm.substring(dot+1).toUpperCase();
                if (tiffReader != null && (sfx.equals("TIF") || sfx.equals("TIFF")))
                    image = tiffReader.readTiff(selectedFiles[0], pageSelectDialog);
                
                else if (pdfReader != null && sfx.equals("PDF"))
                    image = pdfReader.readPDF(selectedFiles[0],frame, pageSelectDialog);
                
                else 
                {
                    try {
                        image = ImageIO.read(selectedFiles[0]);
                    }
                    catch (Exception read) {
                        // Any read failure is treated as an unreadable file: the cursor is reset
                        // and nothing else changes.
                        image = null;
                    }
                }
                if(image == null) {
                    frame.getContentPane().setCursor(Cursor.getDefaultCursor());
                    return;
                }
	        	new Thread(this).start();
                }
		else {
                    // batch processing so need a fresh thread
		        new Thread(new BatchProcessor(frame, selectedFiles, tiffReader, pdfReader)).start();
		    }
        }
        
        // Show the loaded image and turn the cursor wait state off.
        public void run() {
            if (image != null) {        
            }
            // Re-enables Read, shows the image with no marks, and replaces the scanner so that
            // Read then scans this image.
            readButton.setEnabled(true);
            imagePanel.setImage(image);
            imagePanel.setDetections(null);
            imagePanel.getParent().setBackground(Color.gray);
            imagePanel.revalidate();
            imagePanel.repaint();
            // Uses the chooser's current selection, which is the single file that was just loaded.
            frame.setTitle(titlePrefix + fc.getSelectedFile().getName());
            scanner = new ParallelScanner(image, outputArea);
            frame.getContentPane().setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
    * Invoked when you click "Read" button.
    * Scans the current image for barcodes on a new thread and reports
    * results into text area.
    */
    class ReadAction implements ActionListener, Runnable {
        private Container contentPane;
        
        ReadAction(Container contentPane) { 
            this.contentPane = contentPane;
        } 
        
        /**
         * Each click starts its own thread, so the event thread stays responsive while decoding
         * runs.
         */
        public void actionPerformed(ActionEvent e) {
            new Thread(this).start();
        }   
        
        public  void run() {

            // The elapsed time stops right after decode, before waitForThreads, so the reported
            // figure excludes whatever that wait covers.
            Date start = new Date();

            contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                       BarCode bars[] = null;
            try {
                bars = scanner.decode(settings);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from decode is written to the text area. bars then
                // stays null, and the setDetections(null) below removes the marks, the same call
                // Clear uses.
                outputArea.append(e.getMessage()+"\n");
            }
            Date end = new Date();
            long msScan = end.getTime() - start.getTime();
            scanner.waitForThreads();
            outputArea.append( "Done in millisecs = " + msScan + "\n");
                     
            contentPane.setCursor(Cursor.getDefaultCursor());

            // The marks are updated only after the time line has been written and the cursor
            // restored.
            imagePanel.setDetections(bars);
            imagePanel.repaint();
        }        
    }
}
