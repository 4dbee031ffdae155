package barcode2;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * 
 * BarCode provides access to the results of a barcode scanner.
 */
public class BarCode {

    private static final boolean debug = false;

    // symbology
    public static final int CODABAR = 0;
    public static final int CODE11 = 1;
    public static final int CODE128 = 2;
    public static final int CODE39 = 3;
    public static final int CODE93 = 4;
    public static final int DATAMATRIX = 5;
    public static final int EAN13 = 6;
    public static final int EAN8 = 7;
    public static final int I2OF5 = 8;
    public static final int PATCH = 9;
    public static final int PDF417 = 10;
    public static final int PLUS2 = 11;
    public static final int PLUS5 = 12;
    public static final int TELEPEN = 13;
    public static final int UPCA = 14;
    public static final int UPCE = 15;
    public static final int CODE32 = 16;
    public static final int QR = 17;
    public static final int RSS14 = 18;
    public static final int RSSLIMITED = 19;
    public static final int PLANET = 20;
    public static final int POSTNET = 21;
    public static final int RM4SCC = 22;
    public static final int ITF14 = 23;
    public static final int MICROQR = 24;
    public static final int AUSTRALIAPOST = 25;
    public static final int INTELLIGENTMAIL = 26;
    public static final int GS1_128 = 27;

    // allowed symbology values
    private static final String[] SYMBOLOGY_NAMES = { "CODABAR", "CODE11",
            "CODE128", "CODE39", "CODE93", "DATAMATRIX", "EAN13", "EAN8",
            "I2OF5", "PATCH", "PDF417", "PLUS2", "PLUS5", "TELEPEN", "UPCA",
            "UPCE", "CODE32" , "QR", "RSS14", "RSSLIMITED",
            "PLANET", "POSTNET", "RM4SCC", "ITF14", "MICROQR", "AUSTRALIAPOST", "INTELLIGENTMAIL", "GS1-128"};

    // marks an unread char in a reading
    final static char NO_CHAR = (char) 65535;

    private int checksumIndex;  //optional index of the checksum digit, -1 to disable
    private int scanIndex;      //scan line index
    private DebugOverlay overlay;
    /**
     * Stores the barcode text.
     */
    private String text;
    private int symbologyIndex;
    private EdgeSegment leftEdge;
    private EdgeSegment rightEdge;
    /**
     * The number of readings added for this barcode.
     */
    private int count;
    /**
     * -1 if unknown, else 90/180/270/360 when scanned right, down, left, up
     */
    private int orientation;
    private Rectangle bounds;
    private FinderPolygon polygon;
    private BarCode pairedCode;
    /**
     * Maps each distinct reading string to an Integer vote count; resolveText sets it to null.
     */
    private HashMap readings;
    /**
     * Length of the first reading; readings of any other length are rejected by matchesReadings.
     */
    private int length;
    private StructuredAppend structuredAppend;

    /**
     * user-supplied properties
     */
    private Properties properties;

    BarCode( String text, int checksumIndex, int line, EdgeSegment left,
            EdgeSegment right, int symbologyIndex, DebugOverlay debugger ) {

        this.checksumIndex = checksumIndex;
        scanIndex = line;
        leftEdge = left;
        rightEdge = right;
        this.symbologyIndex = symbologyIndex;
        count = 1;
        pairedCode = null;
        // Orientation comes from the scan direction of the left edge.
        orientation = left.getDirection();
        overlay = debugger;

        // add the first reading
        readings = new HashMap();
        readings.put( text, new Integer( 1 ) );
        length = text.length();
    }

    /**
     * Constructor for barcodes found as a FinderPolygon. Uses the polygon
     * to define the bounds and the edges of the barcode.
     */
    BarCode( String text, int line, FinderPolygon poly, int firstCorner, int symbologyIndex,
            int precision, int[] structuredAppend, DebugOverlay debugger ) {

        this.text = text;
        this.scanIndex = line;
        this.bounds = poly.getBounds();
        this.symbologyIndex = symbologyIndex;
        overlay = debugger;
        polygon = poly;

        // Polygon barcodes have neither a checksum index nor a known orientation.
        checksumIndex = -1;
        orientation = -1;
        // Corners firstCorner and firstCorner+1 form the left edge and firstCorner+2 and
        // firstCorner+3 the right edge, wrapping modulo 4; the polygon is assumed to have four
        // points.
        leftEdge = new EdgeSegment( new Edge( poly.xpoints[firstCorner], poly.ypoints[firstCorner],
                poly.xpoints[( firstCorner + 1 ) % 4], poly.ypoints[( firstCorner + 1 )%4] ), precision );
        rightEdge = new EdgeSegment( new Edge( poly.xpoints[( firstCorner + 2 )%4], poly.ypoints[( firstCorner + 2 )%4],
                poly.xpoints[( firstCorner + 3 )%4], poly.ypoints[( firstCorner + 3 )%4] ), precision );

        if( structuredAppend != null ) {
            this.structuredAppend = new StructuredAppend( structuredAppend[0], structuredAppend[1], structuredAppend[2] );
        }
    }

    /** the end edge of the barcode (for boundary tracing results) */
    public Point[] getRightEdgePoints() {
        Point[] recArray = new Point[2];
        Edge f = rightEdge.getSegment();
        PointD c = f.getStart();

        Point s = new Point( (int)c.x, (int)c.y );
        recArray[0] = s;

        c = f.getEnd();
        s = new Point( (int)c.x, (int)c.y );
        recArray[1] = s;

        return recArray;
    }

    /** the start edge of the barcode (for boundary tracing results) */
    public Point[] getLeftEdgePoints() {
        Point[] recArray = new Point[2];
        Edge f = leftEdge.getSegment();
        PointD c = f.getStart();

        Point s = new Point( (int)c.x, (int)c.y );
        recArray[0] = s;

        c = f.getEnd();
        s = new Point( (int)c.x, (int)c.y );
        recArray[1] = s;

        return recArray;
    }

    /**
     * Finds the boundaries of the barcode image.
     * 
     * @return Rectangle object which holds the border corner coordinates of the
     *         barcode image.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    FinderPolygon getPolygon() {
        return polygon;
    }

    /**
     * Gets the checksum index of a barcode.
     * 
     * @return int representing the checksum index of the barcode at which it
     *         was found OR -1 if disabled
     */
    public int getChecksumIndex() {
        return checksumIndex;
    }

    /**
     * Gets the scan line index of a barcode.
     * 
     * @return int representing the scan line index at which the barcode was
     *         found
     */
    public int getScanIndex() {
        return scanIndex;
    }

    /**
     * the orientation of this barcode
     * 
     * @return int representing the orientation of the barcode. <br>
     *         <br>
     *         -1 -- unknown orientation <br>
     *         90 -- scanned right <br>
     *         180 -- scanned down <br>
     *         270 -- scanned left <br>
     *         360 -- scanned up
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * get the text encoded in a barcode
     * 
     * @return the encoded text
     */
    public String getText() {
        return text;
    }

    public StructuredAppend getStructuredAppend() {
        return structuredAppend;
    }

    /**
     * get the paired code for for this barcode, if available.
     * 
     * @return the BarCode that is paired to this barcode
     */

    public BarCode getPairedCode() {
        return pairedCode;
    }

    /**
     * Identifies the type of barcode found in a scan operation.
     * 
     * @return a string descriptor of the type of barcode found, one of
     *         SYMBOLOGY_NAMES
     */
    public String getSymbologyName() {
        return SYMBOLOGY_NAMES[symbologyIndex];
    }

    /**
     * Gets the symbology index of the barcode. <br>
     * <br>
     * Return values: <br>
     * CODABAR == 0 <br>
     * CODE11 == 1 <br>
     * CODE32 == 16 <br>
     * CODE39 == 3 <br>
     * CODE93 == 4 <br>
     * CODE128 == 2 <br>
     * INTELLIGENTMAIL == 26 <br>
     * DATAMATRIX == 5 <br>
     * EAN13 == 6 <br>
     * EAN8 == 7 <br>
     * I2OF5 == 8 <br>
     * PLANET == 20 <br>
     * PATCH == 9 <br>
     * PDF417 == 10 <br>
     * PLUS2 == 11 <br>
     * PLUS5 == 12 <br>
     * POSTNET == 21 <br>
     * TELEPEN == 13 <br>
     * UPCA == 14 <br>
     * UPCE == 15 <br>
     * 
     * @see BarCode
     * @return The int value representing the symbology of the barcode.
     */
    public int getSymbologyIndex() {
        return symbologyIndex;
    }

    /**
     * tells if this code has a paired code
     * 
     * @return True if the code has a paired code; false if it doesn't.
     */
    public boolean hasPairedCode() {
        return !( pairedCode == null );
    }

    /**
     * produce a formated printable string for debugging and logging a barcode
     * 
     * @return the formatted string
     */
    @Override
    public String toString() {
        String checkNote;
        int index = this.getChecksumIndex();
        if( index == -1 ) {
            checkNote = "";
        } else if( index == this.getText().length() - 1 ) {
            checkNote = "  (last char is";
        } else if( index == this.getText().length() - 2 ) {
            checkNote = "  (last two chars are";
        } else {
            checkNote = "  (char at index " + index + " is";
        }
        if( checkNote.length() > 0 ) {
            checkNote += " checksum)";
        }

        String lineNote = null;

        // No scan direction is printed for DATAMATRIX.
        if( this.getSymbologyIndex() == DATAMATRIX ) {
            lineNote = "";
        } else {
            lineNote = "  scanned: ";
            if( this.getOrientation() == 90 )
                lineNote += "right";
            else if( this.getOrientation() == 180 )
                lineNote += "down";
            else if( this.getOrientation() == 270 )
                lineNote += "left";
            else if( this.getOrientation() == 360 )
                lineNote += "up";
        }

        // newlines
        String newlineNote = "";
        if( this.getText().indexOf( '\n' ) != -1 ) {
            newlineNote = "\n";
        }

        StructuredAppend sa = this.getStructuredAppend();

        String structuredAppendNote = "";
        if( sa != null ) {
            structuredAppendNote = "\n" + "  Structured Append: position = " + sa.position
                    + " of " + sa.total + " with sequence identifier: " + sa.sequenceIdentifier;
        }

        // Needs both edges and non-null bounds, so call computeGeometry first on barcodes built
        // from scan lines.
        return "tasman.bars.BarCode " + " encoding: " + newlineNote
                + this.getText() + newlineNote + checkNote + "  symbology: "
                + this.getSymbologyName() + "  supplemental: "
                + this.hasPairedCode() + lineNote + "  separatorIntensity: "
                + this.getLeftEdge().getBwBound() + "-"
                + this.getRightEdge().getBwBound() + "\n"
                + "  boundingRect: " + this.getBounds().toString() + "  "
                + "start edge: " + "(" + this.getLeftEdgePoints()[0].x + ","
                + this.getLeftEdgePoints()[0].y + ")" + "-" + "("
                + this.getLeftEdgePoints()[1].x + ","
                + this.getLeftEdgePoints()[1].y + ")" + "  " + "end edge: "
                + "(" + this.getRightEdgePoints()[0].x + ","
                + this.getRightEdgePoints()[0].y + ")" + "-" + "("
                + this.getRightEdgePoints()[1].x + ","
                + this.getRightEdgePoints()[1].y + ")" + structuredAppendNote;
    }

    EdgeSegment getLeftEdge() {
        return leftEdge;
    }

    EdgeSegment getRightEdge() {
        return rightEdge;
    }

    int getCount() {
        return count;
    }

    void setCount( int n ) {
        count = n;
    }

    void setPairedCode( BarCode pairedCode ) {
        this.pairedCode = pairedCode;
    }

    void setText( String text ) {
        this.text = text;
    }

    /*
     * readings is set to null at the end of resolveText(); addReading()
     * should not be called after this point.
     */

    void addReading( String reading ) {
        // count counts every reading, including repeats of one string.
        count++;
        Object prev = readings.get( reading );
        if( prev == null ) {
            readings.put( reading, new Integer( 1 ) );

        } else {
            readings.put( reading, new Integer( ( (Integer)prev ).intValue() + 1 ) );
        }
    }

    /*
     * the reading must match exactly or have a matching segment that is half
     * of the full length
     */
    boolean matchesReadings( String text ) {
        // Each key must be as long as text for the charAt calls below.
        if( text.length() != length )
            return false;
        for( Iterator ii = readings.keySet().iterator(); ii.hasNext(); ) {
            String key = (String)ii.next();
            if( key.equals( text ) ) {
                return true;
            }
            // Hits are counted per stored reading, so partial readings cannot add up to the limit.
            int hits = 0;
            for( int i = 0; i < length; i++ ) {
                if( text.charAt( i ) != NO_CHAR && key.charAt( i ) != NO_CHAR
                        && text.charAt( i ) == key.charAt( i ) ) {
                    hits++;

                }
            }
            // At least half of the positions must agree with this reading, e.g. 6 of 13 with
            // integer division.
            if( hits >= length / 2 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each char i, identify the char with the highest consensus and set
     * that as barcode.text[i]. NO_CHAR is ignored and does not vote.
     * 
     * @return true if a text was resolved
     */

    boolean resolveText( SegmentBuilder reader ) {
        // One vote counter per position; each reading votes with its count at every position
        // except NO_CHAR.
        Histogram[] positionVotes = new Histogram[length];
        for( int i = 0; i < length; i++ ) {
            positionVotes[i] = new Histogram();
        }
        for( Iterator ii = readings.keySet().iterator(); ii.hasNext(); ) {
            String key = (String)ii.next();
            int votes = ( (Integer)(readings.get( key )) ).intValue();
            for( int i = 0; i < length; i++ ) {
                char ch = key.charAt( i );
                if( ch == NO_CHAR )
                    continue;
                for( int j = 0; j < votes; j++ ) {
                    positionVotes[i].increment( ch );
                }
            }
        }
        boolean resolved = false;
        boolean ok = true;
        StringBuffer consensus = new StringBuffer( length );
        for( int i = 0; i < length; i++ ) {
            try {
                // mostFrequent throws when a position got no votes; the whole consensus is then
                // dropped.
                consensus.append( (char)positionVotes[i].mostFrequent() );
            } catch( Exception ex ) {
                ok = false;
            }
        }
        if( ok == true ) {
            String consensusText = new String( consensus );
            consensus = null;
            // The reader's decodeText may reject the consensus by returning null.
            this.text = reader.decodeText( consensusText );
            if( this.text != null )
                resolved = true;
        }
        // Fallback when the reader allows a whole-reading vote: readings with NO_CHAR or rejected by
        // decodeText are removed first.
        if( resolved == false && reader.allowsWholeReadingVote() == true ) {
            Iterator it = readings.keySet().iterator();
            ArrayList remove = new ArrayList();
            while( it.hasNext() ) {
                String key = (String)it.next();
                if( key.indexOf( NO_CHAR ) != -1 || reader.decodeText( key ) == null )
                    remove.add( key );
            }
            for( Iterator iii = remove.iterator(); iii.hasNext(); ) {
                readings.remove( iii.next() );
            }
            if( readings.isEmpty() == false ) {
                int maxVotes = 0;
                String maxReading = null;
                for( Iterator iii = readings.keySet().iterator(); iii.hasNext(); ) {
                    maxReading = (String)iii.next();
                    int votes = ( (Integer)(readings.get( maxReading )) ).intValue();
                    // Only a reading seen more than 10 times may be used; the most frequent one
                    // wins.
                    if( votes > 10 && votes > maxVotes ) {
                        maxVotes = votes;
                        this.text = reader.decodeText( maxReading );
                        resolved = true;
                    }
                }
            }
        }
        // Readings are released here; addReading and matchesReadings must not be called
        // afterwards.
        readings.clear();
        readings = null;
        // The symbology is overwritten with the reader's symbology whether or not a text was resolved.
        symbologyIndex = reader.getSymbology();
        return resolved;
    }

    /**
     * set the bounds and generate an equivalent FinderPolygon
     * from leftEdge and rightEdge
     */

    void computeGeometry() {
        bounds = leftEdge.getBox().union( rightEdge.getBox() );

        int[] x = new int[4];
        int[] y = new int[4];

        // Corners go left start, right start, right end, left end so the polygon is not
        // self-crossing.
        x[0] = (int)leftEdge.getStartPoint().getX();
        y[0] = (int)leftEdge.getStartPoint().getY();
        x[1] = (int)rightEdge.getStartPoint().getX();
        y[1] = (int)rightEdge.getStartPoint().getY();
        x[2] = (int)rightEdge.getEndPoint().getX();
        y[2] = (int)rightEdge.getEndPoint().getY();
        x[3] = (int)leftEdge.getEndPoint().getX();
        y[3] = (int)leftEdge.getEndPoint().getY();

        polygon = new FinderPolygon( x, y, 4 );
    }

    /**
     * determine if the given barcode overlaps with this barcode.
     */
    boolean overlaps( BarCode other ) {
        // Sharing either edge object counts as overlap.
        if( this.leftEdge == other.leftEdge
                || this.rightEdge == other.rightEdge ) {
            return true;
        }

        // patches overlap when the other bounds contain the center of this one
        if( this.getSymbologyIndex() == PATCH ) {

            Rectangle r = this.getBounds();
            // we get center of r and then pick out the point to evaluate
            Point c = new Point( r.x + r.width / 2, r.y + r.height / 2 );
            if( other.getBounds().contains( c ) ) {
                return true;
            }
        }

        if( this.leftEdge.isNear( other.leftEdge )
                && this.rightEdge.isNear( other.rightEdge ) ) {
            return true;
        }
        // Also matches when the other code was read in the opposite direction, with its edges
        // swapped.
        if( this.leftEdge.isNear( other.rightEdge )
                && this.rightEdge.isNear( other.leftEdge ) ) {
            return true;
        }
        return false;
    }

    void setStructuredAppend( int position, int total, ArrayList groupKey ) {
        structuredAppend = new StructuredAppend( position, total, groupKey );
    }

    public class StructuredAppend {

        public int sequenceIdentifier, position, total;
        private ArrayList groupKey;

        StructuredAppend( int position, int total, int sequenceIdentifier ) {
            this.sequenceIdentifier = sequenceIdentifier;
            this.position = position;
            this.total = total;
            this.groupKey = new ArrayList();
            // Groups by one sequence identifier, wrapped in a list so both constructors give the
            // same key type.
            groupKey.add( new Integer( sequenceIdentifier ) );
        }

        StructuredAppend( int position, int total, ArrayList groupKey ) {
            // The identifier is the list hash, so distinct keys may share a value; grouping uses
            // the list itself.
            this.sequenceIdentifier = groupKey.hashCode();
            this.position = position;
            this.total = total;
            this.groupKey = groupKey;
        }
    }

    /**
     * Sets properties that hold optional information about this barcode.
     * 
     * @param props Property set containing properties for this barcode.
     */
    public void setProperties( Properties props ) {
        properties = props;
    }

    /**
     * Gets properties that are stored on this barcode.
     * 
     * @return Property set containing properties for this barcode.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Barcodes without structured append pass straight through; each complete group becomes one
     * barcode with the joined text.
     */
    public static List mergeStructuredAppend( List scanResults ) {

        ArrayList mergedResults = new ArrayList();

        HashMap structuredAppendCodes = new HashMap();
        for( Iterator ii = scanResults.iterator(); ii.hasNext(); ) {
            BarCode code = (BarCode)ii.next();
            StructuredAppend sa = code.getStructuredAppend();
            if( sa != null ) {
                ArrayList c;
                if( structuredAppendCodes.containsKey( sa.groupKey ) ) {
                    c = (ArrayList)structuredAppendCodes.get( sa.groupKey );
                } else {
                    c = new ArrayList();
                    structuredAppendCodes.put( sa.groupKey, c );
                }
                c.add( code );
            } else {
                mergedResults.add( code );
            }
        }

        for( Iterator ii = structuredAppendCodes.values().iterator(); ii.hasNext(); ) {
            ArrayList sas = (ArrayList)ii.next();
            String[] orderedValues = new String[sas.size()];
            BarCode merged = null;
            for( Iterator iii = sas.iterator(); iii.hasNext(); ) {
                BarCode code = (BarCode)iii.next();
                int position = code.getStructuredAppend().position;
                if( position == 0 )
                    merged = code;
                // A position out of range, a duplicate, or a last part whose total disagrees stops
                // filling this group.
                if( position < 0 || position >= orderedValues.length
                        || orderedValues[position] != null
                        || (position == orderedValues.length - 1 && position + 1 != code.getStructuredAppend().total) )
                    break;
                orderedValues[position] = code.getText();
            }
            int i;
            StringBuffer text = new StringBuffer();
            for( i = 0; i < orderedValues.length && orderedValues[i] != null; i++ ) {
                text.append( orderedValues[i] );
            }
            // A group is kept only when every slot is filled and position 0 exists; incomplete
            // groups are dropped from the result.
            if( i == orderedValues.length && merged != null ) {
                merged.setText( text.toString() );
                // Cleared so the merged barcode no longer reports being one part.
                merged.structuredAppend = null;
                mergedResults.add( merged );
            }
        }
        return mergedResults;
    }
}
