/*
 * A Runnable that adds one decoded BarCode both to the visible text output and to a results list.
 * It holds the text area's lock while doing both, so any other code that locks the same object
 * sees the text and the list in the same order.
 */
import barcode2.BarCode;

import java.util.ArrayList;

import javax.swing.JTextArea;

class ResultAppender implements Runnable {
    private BarCode result;
    private JTextArea output;
    private ArrayList results;
    
    ResultAppender(BarCode result, JTextArea output, ArrayList results) {
        this.result = result;
        this.output = output;
        this.results = results;
    }
    
    public void run() {
        synchronized(output) {
            output.append(result.toString() + "\n");
            results.add(result);
        }
    }
    
    // Returns the hex form of s if it holds non-printable characters, else null
    private String encodeNonPrintable(String s) {
        int i ;
        for(i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Printable means 0x20 through 0x7E, plus newline and carriage return. The scan stops
            // at the first other character.
            if(c > 0x7E || (c < 0x20 && c != '\n' && c != '\r')) {
                break;
            }
        }
        if(i == s.length()) {
            return null;
        }
        
        StringBuffer buf = new StringBuffer(2 * s.length());
        for(int k = 0; k < s.length(); k++) {
            String hex = Integer.toHexString(s.charAt(k));
            if(hex.length() == 1) {
                buf.append('0');
            }
            buf.append(hex);
        }
        return new String(buf);
    }
}
