package barcode2;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for decoding 4 state barcode types.
 */
class FourStateDecoder extends SegmentBuilder
{
	private static final boolean
		verbose=false;
	private static final int
		LEFT_GUARD=112,
		CHECK_PATTERN=1100;
	private static final int[]
		oddPatterns={3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112},
		evenPatterns={1123, 1222, 2212, 1141, 2311, 1321, 4111, 2131, 3121, 2113};
	private static final String[] parityPatterns={"EEOOO",
																								"EOEOO",
																								"EOOEO",
																								"EOOOE",
																								"OEEOO",
																								"OOEEO",
																								"OOOEE",
																								"OEOEO",
																								"OEOOE",
																								"OOEOE"};
	private static HashMap patternValues=null;
	
	static
	{
		patternValues=new HashMap();
		for (int i=0; i < 10; i++)
			patternValues.put(new Integer(oddPatterns[i]), new Integer(i));
		for (int i=0; i < 10; i++)
			patternValues.put(new Integer(evenPatterns[i]), new Integer(i+10));
	}

	private int digits;

	/** Constructor.
	 *  @param digits Number of digits in the symbol, either 2 or 5.
	 *  @param overlay Debug overlay, or null.
	 */
	FourStateDecoder(int digits, DebugOverlay overlay)
	{
		super(overlay, 0);
		this.digits=digits;
	}

	@Override
	int scanLine(int x, int y, int count, int[] runs, int direction, int threshold, int level)
	{
		return Integer.MAX_VALUE;
	}
	@Override
	boolean tryLink(int count, int[] runs, EdgeSegment left, EdgeSegment right, ArrayList rowSums, HashMap rowCounts)
	{
		return false;
	}

	@Override
	double getStartEdgeGap() { return 0.0; }
	@Override
	double getEndEdgeGap() { return 0.0; }
	
	@Override
	int getSymbology() { return digits==2 ? BarCode.PLUS2 : BarCode.PLUS5; }

	@Override
	int symbolCount(int count)
	{
		if (digits==2 && count==13)
			return 2;
		else if (digits==5 && count==31)
			return 5;
		else
			return -1;
	}
	
	@Override
	boolean allowsWholeReadingVote() { return false; }
	
	/** Main decoding routine for the 4 state barcode type.
	 *  @param barCode Barcode whose right edge is traced.
	 *  @param reader Instance of BarcodeReader for analysing an image.
	 *  @param runs Workspace array for the traced run widths.
	 *  @param overlay Debug overlay, or null.
	 */
	void decodeInto(BarCode barCode, BarcodeReader reader, int[] runs, DebugOverlay overlay)
	{
 		char[] parity=new char[digits];

		int orientation=barCode.getOrientation();
		PointD p1=barCode.getRightEdge().getStartPoint();
		PointD p2=barCode.getRightEdge().getEndPoint();
		double m=barCode.getRightEdge().getGradient();
		double c=barCode.getRightEdge().getIntercept();
		int heightOfTall=barCode.getRightEdge().getWidth();

		Rectangle bounds=barCode.getBounds();
		int traceLength=Math.max(bounds.width, bounds.height);
		
		double
			root=Math.sqrt(m*m+1.0),
			cs=m/root,
			sn=1.0/root;
		
		int
			xStep=(int)(traceLength*sn*sn),
			yStep=(int)(traceLength*sn*cs),
			alongY=1, // 1 when the trace starts are stepped along the y axis
			scaledTallHeight=(int)(heightOfTall*sn),
			traceColour=barCode.getRightEdge().getBwBound();

		switch(orientation)
		{
			case 90:
				yStep=-yStep;
				break;
			case 180:
				int t=xStep; xStep=-yStep; yStep=t; alongY=0;
				break;
			case 270:
				xStep=-xStep;
				break;
			case 360:
				int tt=xStep; xStep=yStep; yStep=-tt; alongY=0;
				break;
		}

		int
			traceRun=xStep+xStep/2, // scan traverse run
			p1c, p2c;
			
		if (alongY==1)
		{
			p1c=(int)p1.getY();
			p2c=(int)p2.getY();
		}
		else
		{
			p1c=(int)p1.getX();
			p2c=(int)p2.getX();
		}

		for (int i=p1c; i <= p2c; i++)
		{
			// starting position of next shallow trace
			int xas, yas;
			if (alongY==1)
			{
				yas=i;
				xas=(int)(m*yas+c);
			}
			else
			{
				xas=i;
				yas=(int)(m*xas+c);
			}

			int traceDepth=0;
			traceDepth=reader.countRunsAlong(xas, yas, xas+traceRun, yas+yStep, runs, traceColour, traceColour);

			int symbolRuns=(digits==2) ? 13 : 31;
			if (traceDepth >= symbolRuns+1) // sufficient for potential to contain whole symbol
			{
				// find position of left guard
				int pos1=0, sum1=0;
				for (pos1=0; pos1 < traceDepth; pos1++)
				{
					sum1=sum1+runs[pos1];
					// The left guard is the first run at which the cumulative trace length reaches
					// half the scaled tall-bar height; an odd index means it is a bar rather than
					// a gap.
					if (sum1 >= scaledTallHeight/2)
						break;
				}

				// look for first tall bar
				if (pos1 != traceDepth && pos1%2 != 0 && runs[pos1] >= scaledTallHeight/3)
				{
					// check end of symbol has a tall bar at last position
					if (pos1+symbolRuns+2 <= traceDepth && runs[pos1+symbolRuns+1] >= scaledTallHeight/4)
					{
						// check all others are short
						int j;
						// Every run between the two tall bars must be no taller than the scaled
						// tall-bar height.
						for (j=1; j < symbolRuns+1; j++)
						{
							if (runs[pos1+j] > scaledTallHeight)
								break;
						}
						if (j >= symbolRuns+1)
						{
							// check we have a valid left guard
							int code=-1;
							if (decodePattern(0, runs[pos1], runs, pos1+1) == LEFT_GUARD)
							{
								// we have potential characters
								code=decodePattern(1, runs[pos1], runs, pos1+4);
								if (code < 0)
									continue;
								// Codes 0-9 come from the odd table and 10-19 from the even table;
								// the digit is the code with 10 taken off, and the table chosen
								// gives the parity letter.
								int digit=(code < 10) ? code : (code-10);
								parity[0]=(code < 10) ? 'O' : 'E';

								if (decodePattern(2, runs[pos1], runs, pos1+8) != CHECK_PATTERN)
									continue;
								code=decodePattern(3, runs[pos1], runs, pos1+10);
								if (code < 0)
									continue;
								// Digits build up in base 10, so for example codes 3 and 17 give
								// value = 3*10+7 = 37.
								int value=digit*10+((code < 10) ? code : (code-10));
								parity[1]=(code < 10) ? 'O' : 'E';

								if (digits==5)
								{
									if (decodePattern(4, runs[pos1], runs, pos1+14) != CHECK_PATTERN)
										continue;
									code=decodePattern(5, runs[pos1], runs, pos1+16);
									if (code < 0)
										continue;
									value=value*10+((code < 10) ? code : (code-10));
									parity[2]=(code < 10) ? 'O' : 'E';

									if (decodePattern(6, runs[pos1], runs, pos1+20) != CHECK_PATTERN)
										continue;
									code=decodePattern(7, runs[pos1], runs, pos1+22);
									if (code < 0)
										continue;
									value=value*10+((code < 10) ? code : (code-10));
									parity[3]=(code < 10) ? 'O' : 'E';

									if (decodePattern(8, runs[pos1], runs, pos1+26) != CHECK_PATTERN)
										continue;
									code=decodePattern(9, runs[pos1], runs, pos1+28);
									if (code < 0)
										continue;
									value=value*10+((code < 10) ? code : (code-10));
									parity[4]=(code < 10) ? 'O' : 'E';
								}
							
								boolean isok=false;
								if (digits==2)
								{
									// In two digit mode the value mod 4 must match the parity
									// pair: for example, 37 gives 1, which requires O then E.
									int q2=value%4;
									isok =
										(q2 == 0 && parity[0] == 'O' && parity[1] == 'O')
										|| (q2 == 1 && parity[0] == 'O' && parity[1] == 'E')
										|| (q2 == 2 && parity[0] == 'E' && parity[1] == 'O')
										|| (q2 == 3 && parity[0] == 'E' && parity[1] == 'E');
								}
								else
								{
									// This peels off the five digits from the right, summing
									// positions one, three and five into oddSum and positions two
									// and four into evenSum; the weighted sum mod 10 selects the
									// expected parity string.
									int
										rest=value,
										oddSum=rest%10;
									rest=rest/10;
									int evenSum=rest%10;
									rest=rest/10;
									oddSum=oddSum+rest%10;
									rest=rest/10;
									evenSum=evenSum+rest%10;
									rest=rest/10;
									oddSum=oddSum+rest%10;

									int p=(oddSum*3+evenSum*9)%10;
	
									if (parityPatterns[p].equals(new String(parity)))
										isok=true;
								}
								
								if (isok == true)
								{
									// obtain the potential linked segment
									int x1, y1;
									if (alongY==1)
									{
										// The trace length sum1 is split between the axes in
										// proportion to the gradient, then each part takes the
										// sign of the trace direction.
										x1=(int)(sum1/(1.0+Math.abs(m)));
										y1=sum1-x1;
									}
									else
									{
										y1=(int)(sum1/(1.0+Math.abs(m)));
										x1=sum1-y1;
									}
									if (traceRun < 0)
										x1=-x1;
									if (yStep < 0)
										y1=-y1;

									obtainRegion(xas+x1, yas+y1, runs, pos1+1, 7, orientation, value, true, traceColour, 0);
								}
							}
						}
					}
				}
			}
		}
		
		// Candidates are gathered first and then filtered, and only the one with the most scans is
		// kept and extended.
		propagate(true, orientation, traceColour);
		
		filterByFit(-1);

		if (getCandidates().size() == 0)
			return;

		// find segment with longest scan
		int maxSize=0, maxSegment=0, runSize=0;

		for (int i=0; i < getCandidates().size(); i++)
		{
			EdgeSegment test=(EdgeSegment)getCandidates().get(i);
			runSize=test.getScans().size();
			if (runSize > maxSize)
			{
				maxSize=runSize;
				maxSegment=i;
			}
		}
		EdgeSegment highEdge=(EdgeSegment)getCandidates().get(maxSegment);
		getCandidates().clear();
		getCandidates().add(highEdge);

		// extend the line
		highEdge.updateWidth();
		highEdge.extendLine(reader, runs, false, overlay);

		EdgeSegment lowEdge=new EdgeSegment(digits, highEdge);

		String s=decodeText(""+highEdge.getPatternValue());
		BarCode b=new BarCode(s, -1, -1, highEdge, lowEdge, getSymbology(), overlay);
		b.setText(s);
		b.setCount(maxSize);
		b.computeGeometry();

		BarCode pc=barCode.getPairedCode();
		// An existing paired code is replaced only when this result has at least as many scans.
		if (pc != null && pc.getCount() > b.getCount())
			return;
		else
			barCode.setPairedCode(b);
	}

	/** Routine for checking potential symbol character found from scanning line.
	 *  Local normalisation techniques improve the accuracy when measuring
	 *  actual values of the black and white bars.
	 *  @param element Type index of the potential character.
	 *  @param bound Upper limit for the total width of the runs.
	 *  @param runs Run widths.
	 *  @param start Index within runs where the character starts.
	 */
	private final int decodePattern(int element, int bound, int[] runs, int start)
	{
		// The guard uses three runs scaled to a total of 4, check patterns use two runs scaled to
		// 2, and characters use four runs scaled to 7.
		int
			runCount=(element==0) ? 3 : (element%2 == 0) ? 2 : 4,
			normLen=(element==0) ? 4 : (element%2 == 0) ? 2 : 7;

		// read run data
		int[]
			runArray=new int[runCount];
		int runTotal=0;
		for (int i=0; i < runCount; i++)
		{
			runArray[i]=runs[start+i]*normLen;
			runTotal=runTotal+runs[start+i];
			if (runTotal > bound)
				return -1;
		}

		// adjust values
		int[]
			adjustArray=new int[runCount],
			rem=new int[runCount];

		// copy run data into adjusted array
		for (int i=0; i < runCount; i++)
			adjustArray[i]=runArray[i];

		// start to adjust
		for (int i=0; i < runCount; i++)
		{
			// Each run is rounded to whole modules and its remainder is carried into the next run,
			// so the rounded values keep the total; a run is never rounded down to zero.
			int
				q=adjustArray[i]/runTotal,
				r=adjustArray[i]%runTotal;

			if (q == 0 || r > runTotal/2)
			{
				q++;
				r=r-runTotal;
			}

			rem[i]=r;
			if (i < runCount-1)
				adjustArray[i+1]=adjustArray[i+1]+r;
			adjustArray[i]=q;
		}

		// carry out checks
		if (element==0)
		{
			int
				x=adjustArray[0]*100+adjustArray[1]*10+adjustArray[2];
			return (x==LEFT_GUARD) ? LEFT_GUARD : -1;
		}
		else
		{
			if (element%2 == 0)
			{
				int
					x1=adjustArray[0]*10+adjustArray[1];
				return (x1==11) ? CHECK_PATTERN : -1;
			}
			else
			{
				// check adjusted values forwards
				Integer valObj=(Integer)patternValues.get(new Integer(adjustArray[0]*1000+adjustArray[1]*100+adjustArray[2]*10+adjustArray[3]));
				if (valObj != null)
					return valObj.intValue();

				// find highest remainder
				int
					worst=0,
					worstRemainder=Math.abs(rem[0]);
				// The last run is left out because its remainder is not carried forward.
				for (int i=1; i < runCount-1; i++)
				{
					if (Math.abs(rem[i]) > worstRemainder)
					{
						worst=i;
						worstRemainder=Math.abs(rem[i]);
					}
				}

				// copy run data into adjusted array
				for (int i=0; i < runCount; i++)
					adjustArray[i]=runArray[i];
			
				// carry out local error adjustments
				for (int i=0; i < runCount; i++)
				{
					int
						q=adjustArray[i]/runTotal,
						r=adjustArray[i]%runTotal;

					if (q == 0)
					{
						q++;
						r=r-runTotal;
					}
					else if (i == worst)
					{
						if (r <= runTotal/2)
						{
							q++;
							r=r-runTotal;
						}
					}
					else
					{
						if (r > runTotal/2)
						{
							q++;
							r=r-runTotal;
						}
					}

					if (i < runCount-1)
						adjustArray[i+1]=adjustArray[i+1]+r;
					adjustArray[i]=q;
				}

				// check adjusted values forwards
				valObj=(Integer)patternValues.get(new Integer(adjustArray[0]*1000+adjustArray[1]*100+adjustArray[2]*10+adjustArray[3]));
				if (valObj != null)
					return valObj.intValue();

				// copy run data into adjusted array
				for (int i=0; i < runCount; i++)
					adjustArray[i]=runArray[i];
			
				// start to adjust
				for (int i=runCount-1; i >= 0; i--)
				{
					int
						q=adjustArray[i]/runTotal,
						r=adjustArray[i]%runTotal;

					if (q == 0 || r > runTotal/2)
					{
						q++;
						r=r-runTotal;
					}

					rem[i]=r;
					if (i > 0)
						adjustArray[i-1]=adjustArray[i-1]+r;
					adjustArray[i]=q;
				}

				// check adjusted values backwards
				valObj=(Integer)patternValues.get(new Integer(adjustArray[0]*1000+adjustArray[1]*100+adjustArray[2]*10+adjustArray[3]));
				if (valObj != null)
					return valObj.intValue();
			
				// find highest remainder
				worst=runCount-1;
				worstRemainder=Math.abs(rem[runCount-1]);
				for (int i=runCount-1; i > 0; i--)
				{
					if (Math.abs(rem[i]) > worstRemainder)
					{
						worst=i;
						worstRemainder=Math.abs(rem[i]);
					}
				}
			
				// copy run data into adjusted array
				for (int i=0; i < runCount; i++)
					adjustArray[i]=runArray[i];
				
				// carry out local error adjustments
				for (int i=runCount-1; i >= 0; i--)
				{
					int
						q=adjustArray[i]/runTotal,
						r=adjustArray[i]%runTotal;

					if (q == 0)
					{
						q++;
						r=r-runTotal;
					}
					else if (i == worst)
					{
						if (r <= runTotal/2)
						{
							q++;
							r=r-runTotal;
						}
					}
					else
					{
						if (r > runTotal/2)
						{
							q++;
							r=r-runTotal;
						}
					}

					if (i > 0)
						adjustArray[i-1]=adjustArray[i-1]+r;
					adjustArray[i]=q;
				}

				// check adjusted values backwards
				valObj=(Integer)patternValues.get(new Integer(adjustArray[0]*1000+adjustArray[1]*100+adjustArray[2]*10+adjustArray[3]));
				if (valObj != null)
					return valObj.intValue();
				else
					return -1;
			}
		}
	}

	@Override
	String decodeText(String s)
	{
		// Left-pads with zeros to the digit count, so in five digit mode "42" becomes "00042".
		while (s.length() < digits)
			s="0"+s;

		return s;
	}
}
