/*
 * Maps module coordinates (column,row) of a code to image pixels from three located finder
 * patterns. For version 1, mapPoint uses mapPerspective, a linear map built only from the finder
 * points. For other versions, the constructor builds a grid of reference points. It seeds the grid
 * corners with the finder centres, then estimateCorner predicts each other point from three
 * already placed neighbours with an affine fit. The prediction is refined by findCenter, which
 * looks for a single dark blob nearby. mapBilinear then interpolates within the grid cell that
 * holds the point. The constructor's fill order matters because every estimate reads neighbours
 * placed earlier.
 */
package barcode2;

import java.awt.Rectangle;
import java.util.ArrayList;

class Locator
{
	private final static boolean debugEnabled=false;
	private int version;
	/**
	 * Module width in pixels: the top-left to top-right finder distance plus 0.5, divided by
	 * 10+4*version and truncated. For example, 230 pixels at version 3 gives 230.5/22, so 10.
	 */
	private int moduleSize;
	private FinderPattern topLeft,topRight,bottomLeft;
	/**
	 * Indexed [row][column]; each entry pairs a module coordinate with an image position.
	 */
	private FinderPatternResult [][] grid;
	private DebugOverlay host;
	
	Locator(int version, PixelSource image, FinderPattern topLeft,
					FinderPattern topRight, FinderPattern bottomLeft, DebugOverlay host
	)
	{
		this.version=version;
		this.topLeft=topLeft;
		this.topRight=topRight;
		this.bottomLeft=bottomLeft;
		this.host=host;
		
		// Version 1 leaves grid and moduleSize unset, which is why mapPoint sends it to
		// mapPerspective.
		if(version==1) return;
		
		// estimate module size
		moduleSize=(int)((topLeft.getPoint().distanceTo(topRight.getPoint())+0.5)/(10+version*4));
		
		// construct grid
		int gridsize=AlignmentPatterns.gridSize(version);
		grid=new FinderPatternResult[gridsize][gridsize];
		for(int row=0;row<gridsize;row++)
		{
			for(int col=0;col<gridsize;col++)
			{
				grid[row][col]=new FinderPatternResult(AlignmentPatterns.position(version,col,row));
			}
		}
		
		// finder patterns - first row
		grid[0][0]=new FinderPatternResult(AlignmentPatterns.position(version,0,0));
		// The corner entries are rebuilt and given the detected finder centres. Every other entry
		// gets a position only through estimateCorner.
		grid[0][gridsize-1]=new FinderPatternResult(AlignmentPatterns.position(version,gridsize-1,0));
		
		// finder patterns - first column
		grid[gridsize-1][0]=new FinderPatternResult(AlignmentPatterns.position(version,0,gridsize-1));
		
		// finder patterns - positions
		grid[0][0].setPosition(topLeft.getPoint());
		grid[0][gridsize-1].setPosition(topRight.getPoint());
		grid[gridsize-1][0].setPosition(bottomLeft.getPoint());
		
		// estimate finder pattern positions - align patterns
		if(version<7)
		{
			// Predicts the bottom-right entry from the three finder corners and refines it against
			// the image.
			estimateCorner(grid[1][1],grid[0][0],grid[0][1],grid[1][0],image);
		}
		else
		{
			// use finder patterns to estimate positions of corners
			estimateCorner(grid[0][1],grid[0][0],grid[0][gridsize-1],grid[gridsize-1][0],image);
			// The loop below fills the grid shell by shell. For each i it places row 0 and column
			// 0 at index i, then column i and row i up to the diagonal, then cell [i][i]. Every
			// origin, right and down neighbour used has therefore already been placed. The last
			// row and column start at the finder corners.
			estimateCorner(grid[1][0],grid[0][0],grid[0][gridsize-1],grid[gridsize-1][0],image);
			estimateCorner(grid[1][1],grid[0][0],grid[0][1],grid[1][0],image);
			
			// estimate positions of alignment patterns in the top and left rows
			for(int i=2;i<gridsize;i++)
			{
				// top
				if(i==gridsize-2)
				{
					estimateCorner(grid[0][i],grid[0][i-1],grid[0][i+1],grid[1][i-1],image);
					// left
					estimateCorner(grid[i][0],grid[i-1][0],grid[i+1][0],grid[i-1][1],image);
				}
				else if(i<gridsize-2)
				{
					estimateCorner(grid[0][i],grid[0][i-1],grid[1][i-2],grid[1][i-1],image);
					// left
					estimateCorner(grid[i][0],grid[i-1][0],grid[i-2][1],grid[i-1][1],image);
				}
				
				// middle
				for(int j=1;j<i;j++)
				{				
					estimateCorner(grid[j][i],grid[j-1][i-1],grid[j-1][i],grid[j][i-1],image);
					// middle - mirrored
					estimateCorner(grid[i][j],grid[i-1][j-1],grid[i-1][j],grid[i][j-1],image);
				}
				
				// bottom right
				estimateCorner(grid[i][i],grid[i-1][i-1],grid[i-1][i],grid[i][i-1],image);
			}
		}

		// create temporary alignment patterns to replace finder patterns
		if(version<7)
		{
			// Replaces the refined entry with a point 3 modules further right and down,
			// extrapolated from it and the two finder neighbours without image refinement.
			FinderPatternResult corner=new FinderPatternResult(
				new Point2(grid[1][1].getModule().column+3,grid[1][1].getModule().row+3)
			);
			estimateCorner(corner,grid[1][1],grid[0][1],grid[1][0],null);
			grid[1][1]=corner;
		}
		else
		{
			FinderPatternResult corner=new FinderPatternResult(
				new Point2(grid[0][0].getModule().column+3,grid[0][0].getModule().row+3)
			);
			// Each finder corner is swapped for a point 3 modules toward the grid interior: +3,+3
			// at top-left, -3,+3 at top-right and +3,-3 at bottom-left. Each is extrapolated from
			// the corner and its two grid neighbours.
			estimateCorner(corner,grid[0][0],grid[0][1],grid[1][0],null);
			grid[0][0]=corner;
			
			corner=new FinderPatternResult(
				new Point2(grid[0][gridsize-1].getModule().column-3,grid[0][gridsize-1].getModule().row+3)
			);
			estimateCorner(corner,grid[0][gridsize-1],grid[0][gridsize-2],grid[1][gridsize-1],null);
			grid[0][gridsize-1]=corner;
			
			corner=new FinderPatternResult(
				new Point2(grid[gridsize-1][0].getModule().column+3,grid[gridsize-1][0].getModule().row-3)
			);
			estimateCorner(corner,grid[gridsize-1][0],grid[gridsize-2][0],grid[gridsize-1][1],null);
			grid[gridsize-1][0]=corner;
		}
	}
	
	/**
	 * Places target by fitting the linear map that sends the grid offsets of right and down
	 * (relative to origin) exactly onto their image offsets, then applying it to target's grid
	 * offset. When image is non-null, it then tries to snap the result to a blob centre.
	 */
	private void estimateCorner(
		FinderPatternResult target, FinderPatternResult origin,
		FinderPatternResult right, FinderPatternResult down,
		PixelSource image
	)
	{
		int ox=origin.getModule().column;
		int oy=origin.getModule().row;
		double odx,ody,orx,ory,det,vx,vy,ex,ey,rx,ry,m00,m01,m10,m11;
		
		// grid offsets of the neighbours
		odx=down.getModule().column-ox;
		orx=right.getModule().column-ox;
		ody=down.getModule().row-oy;
		ory=right.getModule().row-oy;
		
		// Zero when right and down are collinear with origin in grid space; the divisions below
		// then give NaN or Infinity.
		det=odx*ory-ody*orx;
			
		// image offsets of the neighbours
		vx=origin.getPosition().x;
		vy=origin.getPosition().y;
		ex=down.getPosition().x-vx;
		ey=down.getPosition().y-vy;
		rx=right.getPosition().x-vx;
		ry=right.getPosition().y-vy;
		
		// affine map from grid offsets to image offsets
		m00=(ex*ory-rx*ody)/det;
		m01=(rx*odx-ex*orx)/det;
		m10=(ey*ory-ry*ody)/det;
		m11=(ry*odx-ey*orx)/det;
		
		int x=target.getModule().column-ox;
		int y=target.getModule().row-oy;
		
		vx=vx+m00*x+m01*y;
		vy=vy+m10*x+m11*y;
		
		target.setPosition(new PointD(vx,vy));

		if(image==null) return;
		
		// A square of four module widths centred on the prediction; moduleSize 5 gives a 20x20
		// window.
		int halfWindow=moduleSize*2;
		int windowSize=halfWindow*2;
		
		PointD center=findCenter(image,new Rectangle((int)vx-halfWindow,(int)vy-halfWindow,windowSize,windowSize));
		
		if(center!=null)
		{
			target.setPosition(center);
		}
	}
	
	/**
	 * Thresholds the window at its mean pixel value and flood-fills the 4-connected regions of
	 * darker pixels. It returns the centroid of the only region that is away from the window
	 * border and big enough, or null if zero or several qualify.
	 */
	private PointD findCenter(PixelSource image, Rectangle window)
	{
		int y=window.y;
		int x=window.x;
		int total=0;
		for(int row=0;row<window.height;row++)
		{
			x=window.x;
			for(int col=0;col<window.width;col++)
			{
				total+=image.getPixel(x++,y);
			}
			y++;
		}
		
		// A moduleSize of 0 makes the window empty, and this integer division throws
		// ArithmeticException.
		int threshold=total/(window.height*window.width);
		
		Region result=null;
		ArrayList regions=new ArrayList();
		int [][] map=new int[window.width][window.height];
		
		x=window.x;
		for(int row=0;row<window.height;row++)
		{			
			for(int col=0;col<window.width;col++)
			{
				Region r=null;
				if((r=floodRegion(image,threshold,window,col,row,map,null))!=null)
				{
					// Keeps a region only if it stays clear of the window edge and covers more
					// than 1/16 of a module's area; moduleSize 8 needs at least 5 pixels.
					if(!r.touchesEdge
					&& r.count*16>moduleSize*moduleSize) regions.add(r);
				}
			}
			y++;
		}
		
		if(regions.size()==1)
		{
			Region r=(Region)regions.get(0);
			return new PointD(
				window.x+((double)r.sumX)/r.count,
				window.y+((double)r.sumY)/r.count
			);
		}
		else return null;		
	}
	
	private class Region
	{
		private int count=0;
		private int sumX=0;
		private int sumY=0;
		private boolean touchesEdge=false;
	}
	
	/**
	 * Recursively marks the dark, unvisited pixel at window position (x,y) and its dark
	 * 4-neighbours in map, adding each to the region's count and coordinate sums. It sets
	 * touchesEdge when a pixel lies on the window border. It returns null when the start pixel is
	 * already marked or not below threshold, so each pixel joins at most one region. Recursion
	 * depth can reach the window area.
	 */
	private Region floodRegion(PixelSource image, int threshold, Rectangle window, int x, int y, int [][] map, Region region)
	{
		if(map[x][y]==0 && image.getPixel(window.x+x,window.y+y)<threshold)
		{
			if(region==null) region=new Region();
			map[x][y]=1;
			region.count++;
			region.sumX+=x;
			region.sumY+=y;
			
			if(x>0) floodRegion(image,threshold,window,x-1,y,map,region);
			else region.touchesEdge=true;
			if(x<window.width-1) floodRegion(image,threshold,window,x+1,y,map,region);
			else region.touchesEdge=true;
			if(y>0) floodRegion(image,threshold,window,x,y-1,map,region);
			else region.touchesEdge=true;
			if(y<window.height-1) floodRegion(image,threshold,window,x,y+1,map,region);
			else region.touchesEdge=true;
			
			return region;
		}
		else return null;
	}
	
	/**
	 * Reuses mappedPoint when given, so callers can avoid an allocation per point. correction is
	 * used only on the version 1 path.
	 */
	Point2 mapPoint(Point2 point, Point2 mappedPoint, Point2 correction)
	{
		if(mappedPoint==null) mappedPoint=new Point2();
		
		if(version==1)
		{
			return mapPerspective(point,mappedPoint,correction);
		}
		else
		{
			return mapBilinear(point,mappedPoint);
		}
	}
	
	private Point2 mapBilinear(Point2 point, Point2 mappedPoint)
	{
		int ux=0,uy=0;
		
		if(version>=7)
		{
			int [] positions=AlignmentPatterns.coordinates(version);
			
			// Chooses the grid cell from the highest coordinate below the point, scanning from the
			// second-last entry; points at or before the first coordinate use cell 0.
			for(int i=positions.length-2;i>=0;i--)
			{
				if(point.column>positions[i])
				{				
					ux=i;
					break;
				}
			}
			
			for(int i=positions.length-2;i>=0;i--)
			{
				if(point.row>positions[i])
				{
					uy=i;
					break;
				}
			}
		}
		
		FinderPatternResult
			p00=grid[uy][ux],
			p10=grid[uy][ux+1],
			p01=grid[uy+1][ux],
			p11=grid[uy+1][ux+1];
		
		double 
			sx=point.column,
			sy=point.row,
			sx00=p00.getModule().column, sx10=p10.getModule().column,
			sy00=p00.getModule().row, sy01=p01.getModule().row;
		
		// Fractions of the way across the cell: a point at column 14 between reference columns 6
		// and 22 gives w1 = 0.5. Values outside 0..1 extrapolate beyond the cell.
		double w1=(sx-sx00)/(sx10-sx00);
		double w0=1-w1;
		
		double h1=(sy-sy00)/(sy01-sy00);
		double h0=1-h1;
		
		double tx=(
			(p00.getPosition().x*w0+p10.getPosition().x*w1)*h0+
			(p01.getPosition().x*w0+p11.getPosition().x*w1)*h1
		);
		
		double ty=(
			(p00.getPosition().y*h0+p01.getPosition().y*h1)*w0+
			(p10.getPosition().y*h0+p11.getPosition().y*h1)*w1
		);
		
		// Truncated, not rounded, to whole pixels.
		mappedPoint.column=(int)tx;
		mappedPoint.row=(int)ty;

		return mappedPoint;
	}
	
	/**
	 * Maps linearly from the three finder centres, which are taken to sit at module (3,3),
	 * (dimension+3,3) and (3,dimension+3). Both branches compute the same base position; the
	 * orientation only decides which deltas scale the correction.
	 */
	private Point2 mapPerspective(Point2 point, Point2 mappedPoint, Point2 correction)
	{		
		double dx=topRight.getPoint().x-topLeft.getPoint().x;
		double dy=topRight.getPoint().y-topLeft.getPoint().y;
	
		boolean isHorizontal=Math.abs(dx)>Math.abs(dy);
		
		int dimension=10+version*4;
		
		double tx,ty;
		// axis deltas scaled by the optional correction
		double cx,cy;
		
		if(isHorizontal)
		{
			double i=(point.column-3);
			double k=(-3+point.row);
			
			double ox=bottomLeft.getPoint().x-topLeft.getPoint().x;
			double oy=bottomLeft.getPoint().y-topLeft.getPoint().y;
			
			// Version 1 gives dimension 14. With TL (100,100), TR (240,100) and BL (100,240),
			// module (10,3) maps to (100+140*7/14, 100) = (170,100).
			tx=topLeft.getPoint().x+dx*i/dimension+k*ox/dimension;
			ty=topLeft.getPoint().y+k*oy/dimension+dy*i/dimension;
			cx=dx;
			cy=oy;
		}
		else
		{
			double bx=bottomLeft.getPoint().x-topLeft.getPoint().x;
			double by=bottomLeft.getPoint().y-topLeft.getPoint().y;
			double ox=topRight.getPoint().x-topLeft.getPoint().x;
			double oy=topRight.getPoint().y-topLeft.getPoint().y;
			
			double i=point.row-3;
			double j=point.column-3;

			tx=topLeft.getPoint().x+i*bx/dimension+ox*j/dimension;
			ty=topLeft.getPoint().y+oy*j/dimension+i*by/dimension;
			cx=bx;
			cy=oy;
		}
		
		if(correction!=null)
		{
		// The correction grows linearly with distance from module 3. At version 1 the divisor is
		// 2*14*21 = 588.
		tx+=correction.column*cx*(point.column-3)/(2*(10+4*version)*(17+4*version));
		ty+=correction.row*cy*(point.row-3)/(2*(10+4*version)*(17+4*version));
		}
		
		mappedPoint.column=(int)tx;
		mappedPoint.row=(int)ty;
		
		return mappedPoint;
	}
}
