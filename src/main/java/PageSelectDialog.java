/*
 * Prompts for a 1-based page number with a slider in a modal dialog, mirroring each slider move
 * into currentPage and a read-only text field. Callers call setPageCount, then setVisible(true),
 * which blocks until the dialog closes because it is modal, and then read getCurrentPage. One
 * instance can be reused, and the previous selection carries over to the next document when it
 * still fits.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple modal dialog with a slider control that is used to prompt for the page number
 * for multipage documents.
 */

class PageSelectDialog extends JDialog {
    /**
     * The 1-based page last chosen; only the slider listener and setPageCount change it.
     */
    private int currentPage;
    private JLabel maxPageLabel;
    private JSlider pageSlider;
    private JTextField pageField;

    PageSelectDialog(JFrame parent) {
        super(parent, "Page Number Selection", true);
        setResizable(false);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout(5, 5));

        JPanel p = new JPanel();
        p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        p.setLayout(new BorderLayout(5, 5));
        contentPane.add(p, BorderLayout.CENTER);

        JPanel pageBox = new JPanel();
        pageBox.setLayout(new FlowLayout());
        pageBox.add(new JLabel("page:"));
        pageBox.add(pageField = new JTextField("1", 3));
        pageField.setEditable(false);
        pageField.setHorizontalAlignment(JTextField.CENTER);
        p.add(pageBox, BorderLayout.NORTH);

        // Placeholder range 1 to 2; setPageCount replaces the maximum before each showing.
        pageSlider = new JSlider(1, 2, 1);
        currentPage = pageSlider.getValue();
        pageSlider.setMinimum(1);
        pageSlider.setMaximum(2);
        pageSlider.addChangeListener(new ChangeListener() {         // update page number when slider is moved
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();
                currentPage = slider.getValue();
                pageField.setText("" + currentPage);
            }
        });

        p.add(pageSlider, BorderLayout.CENTER);
        p.add(new JLabel("1"), BorderLayout.WEST);
        // Kept as a field so setPageCount can show the real page count at the right end of the
        // slider.
        p.add(maxPageLabel = new JLabel("2"), BorderLayout.EAST);
        JTextArea msg = new JTextArea("Multi-page document.\nSpecify the page to be opened.");
        // Gives the message a label's background so it reads as plain text.
        msg.setBackground(new JLabel(" ").getBackground());
        msg.setEditable(false);
        p.add(msg, BorderLayout.SOUTH);

        pack();
        setLocation(100, 100);
    }

    /**
     * Meaningful once setVisible(true) has returned; the value is 1-based.
     */
    int getCurrentPage() {
        return currentPage;
    }

    /**
     * Keeps the previous selection if it still fits, for example page 4 kept for a 6-page file but
     * reset to 1 for a 3-page file. It then resizes the slider and updates both labels.
     */
    void setPageCount(int pageCount) {
        if (currentPage > pageCount) {
            currentPage = 1;
            // Moving the slider to 1 before lowering the maximum keeps the model from clamping the
            // value to the new maximum. setValue also fires the listener, which updates the field.
            pageSlider.setValue(currentPage);
        }
        pageSlider.setMaximum(pageCount);
        pageField.setText("" + currentPage);
        maxPageLabel.setText("" + pageCount);
    }
}
