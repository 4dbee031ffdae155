package barcode2;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

class EdgeSegment
{
	private final static boolean verbose = false;

	final static int KIND_FIRST = 0;
	final static int KIND_SECOND = 1;
	final static int KIND_THIRD = 2;
	final static int KIND_FOURTH = 3;
	
	private DebugOverlay overlay;
	private int patternValue;
	int index;
	private int direction;
	
	// True if this is the "START" edge
	private boolean startEdge;

	private double gradient, intercept;
	private boolean fitted;
	
	private double expectedGap;
	
	private int thickness;

	private int width;
	private int totalLength;

	// Associated scans
	private ArrayList scans;	
	
	// Bounding box of the scans
	private Rectangle bounds;

	// Line segment coordinates
	private Edge segment;
	
	// True if this segment has been completed, false if not
	boolean complete;

	// Summation Parameters
	private double sumX = 0.0D;
	private double sumY = 0.0D;
	private double sumXY = 0.0D;
	private double sumXX = 0.0D;
	private double sumYY = 0.0D;

	private int bwBound;
	
	/**
	 * Integer mean of the spans added; 0 when nothing has been added.
	 */
	int average()
		{
		return sampleCount == 0 ? 0 : totalSpan / sampleCount;
		}

	private int totalSpan = 0;
	private int sampleCount = 0;

	void addSpan(int length)
		{
		totalSpan += length;
		sampleCount++;
		}
	// Additional linked chain    
	private RowIndicatorInfo chain;

	/**
	* Construct a new instance from a given scan.
	* @param direction Direction code for this segment
	* @param patternValue Value of the pattern whose scan opened the segment
	* @param firstScan First scan of the segment
	* @param startEdge True if this is the start edge
	* @param expectedGap Expected gap to the next segment, as a multiple of the width
	* @param thickness Expected number of runs beside the edge
	* @param bwBound Black / white bound
	*/
	EdgeSegment(int direction, int patternValue, Rectangle firstScan, boolean startEdge, double expectedGap, int thickness, int bwBound)
	{
		this.patternValue = patternValue;
		
		this.direction = direction;

		this.startEdge = startEdge;
		
		this.expectedGap = expectedGap;
		
		this.thickness = thickness;
		
		this.bwBound = bwBound;
			

		// Set the flag denoting completion
		complete = false;

		// Line has not been fitted
		fitted = false;
		
		// Create new list of edge scans
		scans = new ArrayList();
		
		totalLength = 0;
		width = -1;

		addScan(firstScan);
	}
	

	
	/**
	* Construct a new instance from a given scan, with a debug overlay.
	*/
	EdgeSegment(int direction, int patternValue, Rectangle firstScan, boolean startEdge, double expectedGap, int thickness, int bwBound, DebugOverlay overlay)
	{	
		this (direction, patternValue, firstScan, startEdge, expectedGap, thickness, bwBound);
		this.overlay = overlay;
	}
	
	// Creates a segment offset from an existing one by a multiple of its width
	EdgeSegment(int type, EdgeSegment oldSegment)
		{
		// Set the direction indicator
		direction = oldSegment.direction;
	

		// Set whether END or START
		startEdge = false;
		
		// Integer arithmetic runs before the cast. A width of 11 gives a distance of 20 for
		// KIND_THIRD and 47 otherwise; a width of 10 gives 18 or 42.
		int multiply = type == KIND_THIRD ? 2 * 10 : 47;
		int divide = 11;
		
		double deltaX=0, deltaY = 0;
		double linelength = (double) (oldSegment.width * multiply / divide);
		
		switch (direction)
			{
			case 90:
				// The distance is split across the axes in proportion to 1 and |gradient|, and the
				// parts sum to the distance. For example, a distance of 20 with gradient 1 gives
				// 10 on each axis. The sign follows the gradient so the copy moves along the
				// normal side.
				deltaX = linelength / (1.0 + Math.abs(oldSegment.gradient));
				deltaY = linelength - deltaX;
				if (oldSegment.gradient > 0.0)
					deltaY = -deltaY;
				break;
			case 180:
				deltaY = linelength / (1.0 + Math.abs(oldSegment.gradient));
				deltaX = linelength - deltaY;
				if (oldSegment.gradient > 0.0)
					deltaX = -deltaX;
				break;
			case 270:
				deltaY = linelength / (1.0 + Math.abs(oldSegment.gradient));
				deltaX = -deltaY;
				deltaY = linelength - deltaY;
				if (oldSegment.gradient < 0.0)
					deltaY = -deltaY;
				break;
			case 360:
				deltaX = linelength / (1.0 + Math.abs(oldSegment.gradient));
				deltaY = -deltaX;
				deltaX = linelength - deltaX;
				if (oldSegment.gradient < 0.0)
					deltaX = -deltaX;
				break;
			default:
				break;
			}

		// Set up a new edge for the start of this object
		segment = new Edge(oldSegment.segment.getStartX() + deltaX, oldSegment.segment.getStartY() + deltaY, oldSegment.segment.getEndX() + deltaX, oldSegment.segment.getEndY() + deltaY);

		// Is not fitted
		fitted = false;
		}
		
	// Creates a completed segment with the width of an existing segment and the given line
	EdgeSegment(EdgeSegment oldSegment, Edge segment, int bwBound)
		{
		// Set whether END or START
		this.startEdge = false;
		this.segment = segment;
		this.width = oldSegment.getWidth();
		this.complete = true;
		this.fitted = false;
		this.bwBound = bwBound;
		}	
			
	EdgeSegment(Edge segment, int bwBound)
	{	
		this.segment = segment;
		this.bwBound = bwBound;
	}
		
	void updateWidth()
		{
			width = getWidth();
			}
	
	/**
	 * Also drops the neighbour list, so getNeighbors() returns null afterwards.
	 */
	void clearScans()
		{
		scans.clear();
		if (neighbors != null)
			{
			neighbors.clear();
			neighbors = null;
			}
			}
	
	int getBwBound()
		{
			return bwBound;
			}
	
	int getDirection()
		{
		return direction;
		}
	
	int getPatternValue()
		{
		return patternValue;
		}
	
	ArrayList getScans()
		{
		return scans;
		}
	
	/**
	 * The union is cached on first use. Scans added or removed afterwards do not change the
	 * result, and an empty scan list throws.
	 */
	Rectangle getBounds()
		{
			if (bounds == null)
				{
				bounds = (Rectangle) scans.get(0);
				Iterator i = scans.iterator();
				while (i.hasNext())
					bounds = bounds.union((Rectangle) i.next());
				}
			return bounds;
			}


	/**
	 * Get the line segment joining the end points of the edge
	 */
	Edge getSegment()
	{
		return segment;
	}
	
	/**
	 * Get the start point of the segment
	 */
	PointD getStartPoint()
		{
		return segment.getStart();
		}
	
	/**
	 * Get the end point of the segment
	 */
	PointD getEndPoint()
		{
		return segment.getEnd();
		}
	
	/**
	 * Get the bounding box of the segment
	 */
	Rectangle getBox()
		{
		return segment.getBounds();
		}
			
	/**
	 * Set the linked chain
	 */
	void setChain(RowIndicatorInfo chain)
		{
		this.chain = chain;
		}

	/**
	 * Get the linked chain
	 */
	RowIndicatorInfo getChain()
		{
		return chain;
		}
   
	/**
	* Return a String description of this edge
	*/
	@Override
	public String toString()
		{
		String value = (startEdge ? "startEdge" : "endEdge") + " >> " + "  direction=" + direction;
		value += "  gradient=" + (int) (gradient * 100.0);
		value += "  intercept=" + (int) (intercept);
		
		if (segment != null)
			value += "  line=("+(int) segment.getStartX()+" , "+(int) segment.getStartY()+" )  ("+(int) segment.getEndX()+" , "+(int) segment.getEndY()+" )";

		value += "  bwBound = " + bwBound + (scans == null ? "" : "  scans=" + scans.size());
		
		if (chain != null)
			value += "\r\n" + chain;

		return value;
		}
		
	/**
	 * Add a scan row.
	 */
	void addScan(Rectangle scan)
	{
		if (scans.size() > 0)
			{
			// Append only if it is not the same as the previous scan row
			Rectangle lastScan = (Rectangle)scans.get(scans.size() - 1);
			if (lastScan.x == scan.x && lastScan.y == scan.y)
				return;
			}
		
		// totalLength sums the run size across the line, so getWidth() is the mean run width while
		// width stays -1.
		totalLength += (direction == 90 || direction == 270) ? scan.width : scan.height;
		
		int x = 0;
		int y = 0;
		
		// Append a point according to the direction of the ladder
		switch (direction)
		{
			case 90:
			x = scan.x;
			if (!startEdge)
			x += (scan.width - 1);
			y = scan.y;
			break;
			
			case 180:
			x = scan.x;
			y = scan.y;
			if (!startEdge)
			y += (scan.height - 1);
			break;
			
			case 270:
			x = scan.x;
			if (startEdge)
			x += (scan.width - 1);
			y = scan.y;
			break;
			
			case 360:
			x = scan.x;
			y = scan.y;
			if (startEdge)
			y += (scan.height - 1);
			break;
			
			default:
			// No direction assigned.
			break;
		}
				
		// Increment sums for the least squares fit
		sumX += x;
		sumY += y;
		sumXY += (x * y);
		sumXX += (x * x);
		sumYY += (y * y);
		
		scans.add(scan);
	}

	// Get rough estimate of segment width
	int getWidth()
		{
		int size = scans.size();
		if (size == 0)
			return 0;
		
		// After updateWidth() the width is frozen, and later scan changes no longer affect it.
		return width == -1 ? totalLength / size : width;
		}
	
	// Return true if the supplied scan matches this line
	// (the more scans the line has, the more accurate this function will be)
	boolean continuesWith(Rectangle scan, boolean strict)
	{
		boolean vertical = (direction == 90 || direction == 270);
		
		Rectangle previous = (Rectangle)scans.get(scans.size() - 1);
		
		// Quick test for this direction
		int limit = strict ? 2 * 3 : 2;
		if (vertical)
			{
			if (Math.abs(scan.y - previous.y) > getWidth() / limit)
				return false;
			}
		else
			if (Math.abs(scan.x - previous.x) > getWidth() / limit)
				return false;
			
		// If there is only one scan then just check if this new scan is near to it
		int size = scans.size();
		// With a single scan no line can be fitted. The new scan must either overlap the previous
		// one, or, when strict, match its position and size.
		if (size == 1)
			{
			if (!strict)
				{
				if (vertical)
					{
					if (scan.x + scan.width - 1 < previous.x || scan.x > previous.x + previous.width - 1)
						return false;
					else
						return true;
					}
				if (scan.y + scan.height - 1 < previous.y || scan.y > previous.y + previous.height - 1)
					return false;
				else
					return true;
				}
			// Compare sizes of the scan rectangles
			else
				if (vertical)
				{
				if (Math.abs(scan.x - previous.x) < getWidth() / limit && Math.abs(scan.width - previous.width) < getWidth() / limit)
					return true;
				else
					return false;
				}
			else
				if (Math.abs(scan.y - previous.y) < getWidth() / limit && Math.abs(scan.height - previous.height) < getWidth() / limit)
					return true;
				else
					return false;
			}
		
		// Compute the best fit value for n given the current sums
		double n = size * sumXY - sumX * sumY;
		double d;
		
		// The dependent variable is on the left side of the line y = mx + c
		if (vertical)
			d = (double) size * sumYY - sumY * sumY;
		else
			d = (double) size * sumXX - sumX * sumX;
		
		// Calculate tan
		double tanValue = n / d;
		
		// Now for c
		double cValue;
		
		if (vertical)
			cValue = (sumYY * sumX - sumXY * sumY) / d;
		else
			cValue = (sumXX * sumY - sumXY * sumX) / d;
			
		// Solve the equation of the line using the coefficients thus determined and return true
		// if the value is close to the input value
		if (vertical)
			{
			double fittedX = (tanValue * scan.y + cValue);
			if (direction == 90 && startEdge || direction == 270 && !startEdge)
				return Math.abs(scan.x - fittedX) < getWidth() / limit;
			else
				return Math.abs(scan.x + scan.width - 1 - fittedX) < getWidth() / limit;
			}
		
		double fittedY = (tanValue * scan.x + cValue);
		if (direction == 180 && startEdge || direction == 360 && !startEdge)
			return Math.abs(scan.y - fittedY) < getWidth() / limit;
		else
			return Math.abs(scan.y + scan.height - 1 - fittedY) < getWidth() / limit;
		}
		
	boolean isNearCoordinate(int coordinate)
		{
		boolean vertical = (direction == 90 || direction == 270);
             	
		Rectangle lastScan = (Rectangle) scans.get(scans.size()-1);
		int position = 0;
		
		if (vertical)
			position = lastScan.y;
		else
			position = lastScan.x;
		
		return Math.abs(position - coordinate) < getWidth();
		}
	
	/**
	 * The intercept is on the dependent axis: x for 90/270 and y otherwise. Only that shift is
	 * added to it.
	 */
	void translate(int xShift, int yShift)
		{
		segment.translate(xShift, yShift);
 		
 		if (direction == 90 || direction == 270)
			intercept += xShift;
		else
			intercept += yShift;
 		}
		
	// Fit a straight line to the scans, removing the worst outlier until all lie within a quarter of the width
	// Once fitted, later calls return at once
	final boolean fitLine(int symbology)
		{
		if (fitted)
			return true;
			
		int minimumSize = symbology == BarCode.PATCH ? 8 : 3;
		
		// Least squares fit of the line y = mx + c (x and y swapped for the vertical directions)
		//
		//		m = n.Sum(xy) -  Sum(x) . Sum(y)
		//			-----------------------------
		//			n.Sum(x^2) - (Sum(x))^2
		//
		//		c = Sum(x^2) . Sum(y) - Sum(xy) . Sum(x)
		//			-----------------------------------
		//			n.Sum(x^2) - (Sum(x))^2
		
		int minX, minY, maxX, maxY;
		
		// Adjust the line, dropping outlying scans
AdjustLine:
		
		while (true)
			{
			int size = scans.size();
			if (size < minimumSize)
				return false;

			double n = size * sumXY - sumX * sumY;
			double d;
			
			// The dependent variable is on the left side of the line y = mx + c
			if (direction == 90 || direction == 270)
				// Use x and y points swapped over here, since this is a "vertical" line
				d = size * sumYY - sumY * sumY;
			else
				d = size * sumXX  -  sumX  * sumX;
			
			// Calculate gradient
			gradient = n / d;

			if (direction == 90 || direction == 270)
				intercept = (sumYY * sumX - sumXY * sumY) / d;
			else
				intercept = (sumXX * sumY - sumXY * sumX) / d;

			double error = 0.0;
			double checkError = 0.0;
			int errorIndex = -1;
			int errorX = -1;
			int errorY = -1;
			int errorLength = -1;
			
			minX = Integer.MAX_VALUE;
			minY = Integer.MAX_VALUE;
			maxX = -Integer.MAX_VALUE;
			maxY = -Integer.MAX_VALUE;
			
			for (int i = 0; i < size; i++)
				{
				int x = 0;
				int y = 0;
				int length = 0;
				Rectangle scan = (Rectangle) scans.get(i);
				switch (direction)
					{
					case 90:
						x = scan.x;
						length = scan.width;
						if (!startEdge)
							x += length - 1;
						y = scan.y;
						checkError = x - (gradient * y) - intercept;
						if (y < minY)
							minY = y;
						if (y > maxY)
							maxY = y;
						break;

					case 180:
						x = scan.x;
						y = scan.y;
						length = scan.height;
						if (!startEdge)
							y += length - 1;
						checkError = y - (gradient * x) - intercept;
						if (x < minX)
							minX = x;
						if (x > maxX)
							maxX = x;
						break;
						
					case 270:
						x = scan.x;
						length = scan.width;
						if (startEdge)
							x += length - 1;
						y = scan.y;
						checkError = x - (gradient * y) - intercept;
						if (y < minY)
							minY = y;
						if (y > maxY)
							maxY = y;
						break;
						
					case 360:
						x = scan.x;
						y = scan.y;
						length = scan.height;
						if (startEdge)
							y += length - 1;
						checkError = y - (gradient * x) - intercept;
						if (x < minX)
							minX = x;
						if (x > maxX)
							maxX = x;
						break;

					default:
						break;
					}
				
				// Remember the point with the largest error
				if (Math.abs(checkError) > error)
					{
					error = Math.abs(checkError);
					errorIndex = i;
					errorX = x;
					errorY = y;
					errorLength = length;
					}
				}
			
			// Remove this point if the error is large compared to the scan width
			if (error > getWidth() / 4)
				{
				scans.remove(errorIndex);
				sumX -= errorX;
				sumY -= errorY;
				sumXY -= (errorX * errorY);
				sumXX -= (errorX * errorX);
				sumYY -= (errorY * errorY);
				totalLength -= errorLength;
				continue AdjustLine;
				}
			else
				break;
			}
		
		// Get the line boundaries
		if (direction == 90 || direction == 270)
			segment = new Edge(gradient * minY + intercept, minY, gradient * maxY + intercept, maxY);
		else
			segment = new Edge(minX, gradient * minX + intercept, maxX, gradient * maxX + intercept);
			
		fitted = true;
		return true;
		}
		
	double getGradient()
		{
		return gradient;
		}

	double getIntercept()
		{
		return intercept;
		}
	
	// Test to see if this segment could be part of the segment making up a linear object, i.e.
	//	the right direction, roughly the same width and near each other
	// bwBoundCheck: 1 --> both segments must have the same bwBound (other than 128), 2 --> they must differ, otherwise no check
	boolean canMerge(EdgeSegment nextSegment, int symbology, int bwBoundCheck, DebugOverlay overlay)
		{
		if (direction != nextSegment.getDirection())
			return false;
		
		int nextBwBound = nextSegment.getBwBound();
		if (bwBoundCheck == 1)
			{	
			if (nextBwBound != getBwBound())
				return false;
			if (getBwBound() == 128)
				return false;
			}
		else if (bwBoundCheck == 2)
			if (nextBwBound == getBwBound())
				return false;

		// Get mid points
		double midX1 = (getStartPoint().getX() + getEndPoint().getX()) / 2.0;
		double midY1 = (getStartPoint().getY() + getEndPoint().getY()) / 2.0;
		double midX2 = (nextSegment.getStartPoint().getX() + nextSegment.getEndPoint().getX()) / 2.0;
		double midY2 = (nextSegment.getStartPoint().getY() + nextSegment.getEndPoint().getY()) / 2.0;

		// Check order
		if (direction == 90)
			{
			if (midX1 >= midX2)
					return false;
			}
		else if (direction == 270)
			{
			if (midX1 <= midX2)
				return false;
			}
		else if (direction == 180)
			{
			if (midY1 >= midY2)
				return false;
			}
		else
			if (midY1 <= midY2)
				return false;
		
		// Check width
		boolean special = symbology == BarCode.POSTNET || symbology == BarCode.PLANET || symbology == BarCode.RM4SCC || symbology == BarCode.AUSTRALIAPOST || symbology == BarCode.INTELLIGENTMAIL;
		int base = nextSegment.getWidth();
		int minWidth, maxWidth;
		// The special symbols need a width of 80–110% of the next one. Others allow 2/3 to double;
		// for a next width of 12, that is 8 to 24 for normal symbols and 9 to 13 for special ones.
		if (special)
			{
			minWidth = base * 8 / 10;
			maxWidth = base * 11 / 10;
			}
		else
			{
			minWidth = base * 2 / 3;
			maxWidth = base * 2;
			}
		if (getWidth() < minWidth || getWidth() > maxWidth)
			return false;
		
		// Check gradient - unless this is a "dashed line" type symbol, in
		//	which case we check just ends of bars
		if (!special)
			if (Math.abs(getGradient() - nextSegment.getGradient()) > 0.30D)
				return false;
		
		// Need to check that gap is same as in the original
		if (this.expectedGap != 0.0 && nextSegment.expectedGap != 0.0)
			{
			// Gap between the two lines at the start point of this segment
			double delta = 0.0;
			if (direction == 90 || direction == 270)
				delta = this.getGradient() * getStartPoint().getY() + this.getIntercept() - nextSegment.getGradient() * getStartPoint().getY() - nextSegment.getIntercept();
			else
				delta = this.getGradient() * getStartPoint().getX() + this.getIntercept() - nextSegment.getGradient() * getStartPoint().getX() - nextSegment.getIntercept();
			// The gap between the two lines, measured at this start point, must lie within 4
			// widths of the expected gap for each segment.
			double gap = Math.abs(delta);
			if (Math.abs(gap - (this.getWidth() * this.expectedGap)) > 4 * this.getWidth())
				return false;
			if (Math.abs(gap - (nextSegment.getWidth() * nextSegment.expectedGap)) > 4 * nextSegment.getWidth())
				return false;
			}
		
		// When both segments carry chains, the chains must match.
		if (this.getChain() != null && nextSegment.getChain() != null)
			{
			RowIndicatorInfo thisChain = this.getChain();
			RowIndicatorInfo nextSegmentChain = nextSegment.getChain();

			if (thisChain != null && nextSegmentChain != null)
				{
				boolean match = thisChain.matches(nextSegmentChain);
				if (!match)
					return false;
				}
			else
				return false;
			}

			
		// Check the distance between the guards of a "dashed line" type symbol
		if (special)
			{
			int delta;
			double slope;
			
			// Check that the mid points are far enough apart and about the right distance
			if (direction == 90 || direction == 270)
				{
				delta = (int) Math.abs(midX2 - midX1);
				if (Math.abs(midX2 - midX1) < 65.0)
					return false;
				slope = (midY2 - midY1) / (midX2 - midX1);
				}
			else
				{
				delta = (int) Math.abs(midY2 - midY1);
				if (Math.abs(midY2 - midY1) < 65.0)
					return false;
				slope = (midX2 - midX1) / (midY2 - midY1);
				}
			
			// Must have a reasonably straight gradient
			if (Math.abs(slope) > 0.175)
				return false;
			
			int moduleSize = (this.getWidth() + nextSegment.getWidth()) / 2;
			int minNumber = 0;
			int maxNumber = 1000;
			
			if (symbology == BarCode.POSTNET)
				{
				// Get the number of modules between the guards
				int modules = 17 * delta / moduleSize / 2 - 1;
				// Allow a fraction module error
				if (Math.abs(modules - 63) < 6)
					return true;
				else if (Math.abs(modules - 103) < 10)
					return true;
				else if (Math.abs(modules - 123) < 12)
					return true;
				return false;
				}
			else if (symbology == BarCode.PLANET)
				{
				minNumber = 55;
				maxNumber = 80;
				}
			else if (symbology == BarCode.RM4SCC)
				{
				minNumber = 30;
				maxNumber = 47;
				}
			else if (symbology == BarCode.AUSTRALIAPOST)
				{
				// Get the number of modules between the guards
				int modules = 17 * delta / moduleSize / 2 - 1;
				// Allow a fraction module error
				if (Math.abs(modules - 73) < 3)
					return true;
				else if (Math.abs(modules - 103) < 5)
					return true;
				else if (Math.abs(modules - 133) < 6)
					return true;
				return false;
				}
			else if (symbology == BarCode.INTELLIGENTMAIL)
				{
				minNumber = 58;
				maxNumber = 72;
				}
			
			// For PLANET and module 10, the gap must be 110 to 200 pixels. The other special
			// symbols keep a 0 minimum and a large maximum unless set above.
			int min = (minNumber * moduleSize)/ 5;
			int max = (maxNumber * moduleSize)/ 4;
			if (delta < min || delta > max)
				return false;
			
			return true;
			}

		
		// Get intercept point
		double interceptX, interceptY;
		if (direction == 90 || direction == 270)
			{
			interceptY = ((getStartPoint().getY() + getEndPoint().getY()) / 2.0 + 
						getGradient() *
						(getStartPoint().getX() + getEndPoint().getX()) / 2.0 -
						getGradient() * nextSegment.getIntercept()) /
						(1 +
						getGradient() * nextSegment.getGradient());
			interceptX = nextSegment.getGradient() * interceptY + nextSegment.getIntercept();
			}
		else
			{
			interceptX = ((getStartPoint().getX() + getEndPoint().getX()) / 2.0 + 
						getGradient() *
						(getStartPoint().getY() + getEndPoint().getY()) / 2.0 -
						getGradient() * nextSegment.getIntercept()) /
						(1 + 
						getGradient() * nextSegment.getGradient());
			interceptY = nextSegment.getGradient() * interceptX + nextSegment.getIntercept();
			}
		
		// Check for overlaps
		double length = nextSegment.getStartPoint().distanceTo(nextSegment.getEndPoint());
		double distance1 = nextSegment.getStartPoint().distanceToCoords(interceptX, interceptY);
		double distance2 = nextSegment.getEndPoint().distanceToCoords(interceptX, interceptY);

		if (distance1 < length && distance2 < length)
			return true;	// Overlap allow
		else if (Math.abs(distance1 - length) < getWidth() || Math.abs(distance2 - length) < getWidth())
			return true;
		else
			return false;
		}
	
	private ArrayList neighbors = null;

	// Create a list of neighbours
	final void addNeighbor(EdgeSegment neighbor)
		{
		if (neighbors == null)
		neighbors = new ArrayList();
		neighbors.add(neighbor);
		}
	
	// Clear any neighbours set
	void clearNeighbors() {
		if (neighbors != null)
			neighbors.clear();
	}

	ArrayList getNeighbors()
		{
	return neighbors;		
		}
	
	// Return true if this segment is about near the other	(check for duplicates)
	boolean isNear(EdgeSegment other)
		{
		if (this == other)
			return true;
		
		double tolerance = (double) this.width / 4.0;
		if (Math.abs(this.segment.getStart().getX() - other.segment.getStart().getX()) < tolerance && Math.abs(this.segment.getStart().getY() - other.segment.getStart().getY()) < tolerance && Math.abs(this.segment.getEnd().getX() - other.segment.getEnd().getX()) < tolerance && Math.abs(this.segment.getEnd().getY() - other.segment.getEnd().getY()) < tolerance)
			return true;
		else
			{
		double oneStartTwo = this.segment.distanceToIntersection(other.segment.getStart());
		double oneEndTwo = this.segment.distanceToIntersection(other.segment.getEnd());
		double twoStartOne = other.segment.distanceToIntersection(this.segment.getStart());
		double twoEndOne = other.segment.distanceToIntersection(this.segment.getEnd());
		
		oneStartTwo = Math.min(oneStartTwo, oneEndTwo);
		twoStartOne = Math.min(twoStartOne, twoEndOne);
		
		double value = Math.min(oneStartTwo, twoStartOne);
		
		if (value < tolerance)
			return true;
		else
			return false;
			}
		}


	// Extend the line at both ends while the runs traced across it still look like this edge
	void extendLine(BarcodeReader reader, int []runs, boolean strict, DebugOverlay overlay)
		{
		// Runs once; completed segments and segments built complete are left as they are.
		if (complete)
			return;
		
		// strict gives a smaller gap allowance (span/6 instead of span/2) before the walk stops.
		int tolerance = strict ? 6 : 2;
	
		// True if the line is stepped along Y (x = gradient * y + intercept)
		boolean alongY = true;
		
		// sine = 1/sqrt(g²+1). With gradient 0 the trace spans the full width straight across.
		// With gradient 1, sine² = 0.5, so span is width/2 and the cross offset is width/2 as
		// well.
		double ratio = Math.sqrt(gradient * gradient + 1.0);
		double cosine = gradient / ratio;
		double sine = 1.0 / ratio;
	
		int span = (int) (width * sine * sine);
		int deltaX = span;
		int deltaY = (int) (width * sine * cosine);
	
		switch (direction)
			{
			case 90:
				deltaY = -deltaY;
				break;
			case 180:
				{
				alongY = false;
				int temp = deltaX;
				deltaX = -deltaY;
				deltaY = temp;
				break;
				}
			case 270:
				deltaX = -deltaX;
				break;
			case 360:
				{
				alongY = false;
				int temp = deltaX;
				deltaX = deltaY;
				deltaY = -temp;
				break;
				}
			default:
				break;
			}
		
		// Swap to invert
		if (!startEdge)
			{
			deltaX = -deltaX;
			deltaY = -deltaY;
			}
		
		// A linked chain draws the edges itself
		RowIndicatorInfo chain = getChain();
		// With a chain, the chain draws the edges and the line is not walked. End edges use twice
		// the offset, and the segment is marked complete.
		if (chain != null)
			{
			if (!startEdge)
				{
				deltaX *= 2;
				deltaY *= 2;
				}
			chain.drawEdges(this.segment, -deltaX, -deltaY);
			complete = true;
			return;
			}

		// Calculate start and end
		int start = 0, end = 0;
		if (alongY)
			{
			start = (int) segment.getStart().getY();
			end = (int) segment.getEnd().getY();
			}
		else
			{
			start = (int) segment.getStart().getX();
			end = (int) segment.getEnd().getX();
			}
		
		// Average the white runs on a run-by-run basis using a temporary array
		double []whiteRuns = new double[thickness - 3];
		int whiteScans = 0;
		for (int i = 0; i < thickness - 3; i++)
			whiteRuns[i] = 0;
		for (int i = start; i <= end; i ++)
			{
			// Calculate position
			int x, y;
			if (alongY)
				{
				y = i;
				x = (int) (gradient * y + intercept);
				}
			else
				{
				x = i;
				y = (int) (gradient * x + intercept);
				}
			
			int runCount = reader.countRunsAlong(x - deltaX, y - deltaY, x + deltaX, y + deltaY, runs, bwBound, bwBound);
			if (isStrongRun(-1, whiteRuns, runCount, runs, span, overlay))
				whiteScans++;
			}

		// Now calculate average
		if (whiteScans > 0)
			for (int i = 0; i < thickness - 3; i++)
				{
				whiteRuns[i] = whiteRuns[i] / (double) whiteScans;
				}

		// Pass the line, going "backwards" from the start until the edge is lost
		ScanEnds scanEnds = new ScanEnds(start, false);
		int i = start;
		boolean ok = true;
		while (ok)
			{
			// Calculate position
			int x, y;
			if (alongY)
				{
				y = i;
				x = (int) (gradient * y + intercept);
				}
			else
				{
				x = i;
				y = (int) (gradient * x + intercept);
				}
			
			int runCount = reader.countRunsAlong(x - deltaX, y - deltaY, x + deltaX, y + deltaY, runs, bwBound, bwBound);
			if (isStrongRun(whiteScans, whiteRuns, runCount, runs, span, overlay))
				{
				scanEnds.advance(i);
				}
			else if (scanEnds.getEnd() - i > span / tolerance)
				{
				if (scanEnds.getEnd() < start)
					{
					if (alongY)
						{
						segment.setStartX(gradient * scanEnds.getEnd() + intercept);
						segment.setStartY(scanEnds.getEnd());
						}
					else
						{
						segment.setStartY(gradient * scanEnds.getEnd() + intercept);
						segment.setStartX(scanEnds.getEnd());
						}
					}
				ok = false;
				}
			
			i--;
			}
		
		// Repeat going "forwards" from the end
		scanEnds = new ScanEnds(end, true);
		i = end;
		while (true)
			{
			// Calculate position
			int x, y;
			if (alongY)
				{
				y = i;
				x = (int) (gradient * y + intercept);
				}
			else
				{
				x = i;
				y = (int) (gradient * x + intercept);
				}
			
			int runCount = reader.countRunsAlong(x - deltaX, y - deltaY, x + deltaX, y + deltaY, runs, bwBound, bwBound);
			if (isStrongRun(whiteScans, whiteRuns, runCount, runs, span, overlay))
				{
				scanEnds.advance(i);
				}
			else if (i - scanEnds.getEnd() > span / tolerance)
				{
				// As with the backward walk, the end moves only outward. Reaching this point is
				// the only way the forward loop finishes, and it marks the segment complete.
				if (scanEnds.getEnd() > end)
					{
					if (alongY)
						{
						segment.setEndX(gradient * scanEnds.getEnd() + intercept);
						segment.setEndY(scanEnds.getEnd());
						}
					else
						{
						segment.setEndY(gradient * scanEnds.getEnd() + intercept);
						segment.setEndX(scanEnds.getEnd());
						}
					}
				
				complete = true;
				return;
				}
			
			i++;
			}
		}
		
	// pass: negative --> add the runs beside the white run to whiteSums, 0 --> no run comparison, positive --> compare with the averages in whiteSums
	private final boolean isStrongRun(int pass, double []whiteSums, int runCount, int []runs, int span, DebugOverlay overlay)
		{
		int t = 0;
		int whiteLength = 0;
		for (; t < runCount; t++)
			{
			whiteLength += runs[t]; 
			if (whiteLength >= (span * 3) / 4)
				break;
			}
		
		// The run reaching three quarters of the span must exist and be an odd-numbered run
		if (t == runCount || t % 2 == 0)
			return false;

		// Also fail if the white is not more than half the span
		if (runs[t] < span / 2)
			return false;
		
		// Reject if the white is not "the right number of runs away"
		int dist = runCount - 1 - t;			// number of remaining runs
		if (dist < thickness -  2|| dist > thickness +  2)
			return false;
		
		if (pass == 0)
			{
			return true;
			}
		else if (pass > 0)
			{
			boolean ok = true;

			// The runs beyond the white must be between half and double the average
			for (int t2 = 0; t2 < thickness - 3; t2++)
				{
				// A run within 2 pixels of half its average always passes. Other runs fail only if
				// they lie outside half to double the average; for an average of 10, a run of 4 or
				// 21 fails.
				if (Math.abs(runs[t2 + t + 1] - whiteSums[t2] / 2.0) > 2)
					{
					if (runs[t2 + t + 1] < whiteSums[t2] / 2.0)
						ok = false;
					else if (runs[t2 + t + 1] > whiteSums[t2] * 2.0)
						ok = false;
					}
				}
			
			return ok;
			}
		else
			{
			// This adds exactly thickness-3 runs, which matches the length of whiteSums.
			for (int t2 = t + 1; t2 < t + thickness - 2; t2++)
				whiteSums[t2-t-1] += runs[t2];
			return true;
			}
		}

	
	/**
	 * Tracks the last hits along a walk so that one stray hit after a gap does not count as the
	 * end of the line. The end moves to the newest hit only once that hit sits next to the one
	 * before it.
	 */
	class ScanEnds
		{
		private int prev, mid, cur;
		private boolean forward;

		/**
		 * The three seed values lie just behind startAt in the walking direction. The first
		 * advance(startAt) therefore counts as adjacent, and getEnd() then returns startAt. With
		 * no advance at all, getEnd() returns startAt-1 going forward and startAt+1 going
		 * backward.
		 */
		ScanEnds(int startAt, boolean forward)
			{
			// Create the initial values such that advancing over space is not checked
			if (forward)
				{
				prev = startAt - 3;
				mid = startAt - 2;
				cur = startAt - 1;
				}
			else
				{
				prev = startAt + 3;
				mid = startAt + 2;
				cur = startAt + 1;
				}
			
			this.forward = forward;
			}

		void advance(int value)
			{
			if (forward)
				{
				// The window shifts only when the new value is adjacent to cur, or when cur was
				// itself adjacent to mid. Otherwise only cur is replaced, so an isolated hit is
				// held back until a neighbour confirms it.
				if (value == cur + 1 || cur == mid + 1)
					{
					prev = mid;
					mid = cur;
					}
				cur = value;
				}
			else
				{
				if (value == cur - 1 || cur == mid - 1)
					{
					prev = mid;
					mid = cur;
					}
				cur = value;
				}
			}
		
		/**
		 * cur counts as the end only when it directly follows mid. For example, forward hits 10,
		 * 11, 14 give an end of 11; a further hit at 15 then gives 15.
		 */
		int getEnd()
			{
			if (forward)
				if (cur == mid + 1)
					return cur;
				else
					return mid;
			else
				if (cur == mid - 1)
					return cur;
				else
					return mid;
			}
		}
	}
