/*
 * Shows an image in a Swing label at a zoom factor, draws barcode detections over it in red, and
 * reports the pointer position in image pixels on a companion label. The shared scale and
 * transform fields link the parts: paint draws the image through the transform, while
 * drawDetection and layoutText multiply detection coordinates by scale. The mouse listeners divide
 * pointer coordinates by the same scale. For each detection, paint draws its two edge lines, then
 * a two-pass layoutText call measures the text and draws it centred on the code's bounds. Callers
 * set the image and detections, then call setScale or repaint to show them.
 */
import barcode2.BarCode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JLabel;

class OverlayLabel extends JLabel
{
	private RenderedImage image;
	private BarCode[] detections;
	/**
	 * Zoom factor from image pixels to screen pixels; the transform is rebuilt from it whenever it
	 * changes.
	 */
	private double scale;
	private Properties properties;
	private String originalText;
	private AffineTransform transform;
	
	OverlayLabel(final JLabel label, Properties props)
	{
		super();
		image=null;
		detections=null;
		originalText = label.getText();
		scale=1.0;
		
		transform=AffineTransform.getScaleInstance(scale, scale);
		properties=props;
		
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				// The int casts truncate, so at scale 2.0 a pointer at (101,50) shows "50,25".
				label.setText(""+(int)(e.getX()/scale)+","+(int)(e.getY()/scale));
			}
			
			public void mouseDragged(MouseEvent e)
			{
				int x=e.getX();
				int y=e.getY();
				label.setText(""+(int)(x/scale)+","+(int)(y/scale));
			}
		});

		addMouseListener(new MouseAdapter()
		{
			public void mouseExited(MouseEvent e)
			{
				label.setText(originalText);
			}
		});
	}
	
	void setScale(double scale)
	{
		this.scale=scale;
		
		transform=AffineTransform.getScaleInstance(scale,scale);
		
		// getParent() is called without a check, so setScale only works once the label has been
		// added to a container.
		getParent().setBackground(Color.gray);
		
		if(image!=null)
		setPreferredSize(new Dimension((int)(image.getWidth()*scale),(int)(image.getHeight()*scale)));
		
		revalidate();
		repaint();
	}
	
	void setDetections(BarCode [] detections)
	{
		this.detections=detections;
	}
	
	public void paint(Graphics g)
	{
		Graphics2D g2d=(Graphics2D)g;
		
		g2d.setStroke(new BasicStroke((float)2.0));
		FontMetrics metrics=g.getFontMetrics();
		RenderedImage image;
		BarCode [] detections;
		
		// Both fields are copied into locals once, so the rest of paint works on one image and
		// detection list even if a setter runs meanwhile.
		synchronized(this)
		{
			image=this.image;
			detections=this.detections;
		}
		
		if(image!=null)
		{
			g2d.drawRenderedImage(image,transform);
		}
		
		if(detections!=null)
		{
			g.setColor(Color.red);
			
			for(int i=0;i<detections.length;i++)
			{
				drawDetection(detections[i],metrics,g2d);
				// A paired code is drawn as a separate detection with the same colour and stroke.
				if(detections[i].hasPairedCode()) drawDetection(detections[i].getPairedCode(),metrics,g2d);
			}
		}
		
		// The debug overlay is drawn only when both keys are present, and the "overlay" value must
		// be a BufferedImage or the cast throws.
		if(properties!=null && properties.get("debug")!=null && properties.get("overlay")!=null)
		{
			g2d.drawImage((BufferedImage)properties.get("overlay"),transform,this);
		}
	}
	
	private void drawDetection(BarCode bc, FontMetrics metrics, Graphics2D g2d)
	{
		Point [] leftPoints=bc.getLeftEdgePoints();
		Point [] rightPoints=bc.getRightEdgePoints();
		
		g2d.drawLine((int)(leftPoints[0].x*scale),(int)(leftPoints[0].y*scale),(int)(leftPoints[1].x*scale),(int)(leftPoints[1].y*scale));
		g2d.drawLine((int)(rightPoints[0].x*scale),(int)(rightPoints[0].y*scale),(int)(rightPoints[1].x*scale),(int)(rightPoints[1].y*scale));
		
		try
		{
			// The first pass draws nothing and only returns the centred text rectangle. The second
			// pass clears that rectangle and draws the text from its top-left corner. Its returned
			// rectangle is not used, and an ArrayIndexOutOfBoundsException from either pass skips
			// the text for this code.
			Rectangle bounds=layoutText(bc.getText(),metrics,g2d,bc.getBounds(),null);
			bounds=layoutText(bc.getText(),metrics,g2d,bc.getBounds(),bounds);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
		}
	}
	
	private Rectangle layoutText(String text, FontMetrics metrics, Graphics2D g2d, Rectangle bounds, Rectangle old)
	{
		// Wrap width in screen pixels: bounds 115 wide at scale 2 gives (115-15)*2 = 200.
		float breakwidth = (float)(((bounds.width)-15)*scale);
		float y=0;
		float x=0;
		
		if(old==null)
		{
			y=0;
			x=0;
		}
		else
		{
			// Clears one pixel beyond the measured box on every side before the text is drawn.
			g2d.clearRect(old.x-1,old.y-1,old.width+2,old.height+2);
			x=old.x;
			y=old.y;
		}
		
		FontRenderContext frc = g2d.getFontRenderContext();
		
		StringTokenizer tokens=new StringTokenizer(text,"\r\n",true);
		int newlines=0;
		String token="";
		String previousToken="";
		float maxWidth=0;

		while(tokens.hasMoreTokens())
		{
			previousToken = token;
			token = tokens.nextToken();
			if(token.equals("\r"))
			{
				// A \r\n or \n\r pair counts as one newline. Blanking the second character stops
				// it from pairing with the next one, so "\r\n\r\n" counts two newlines.
				if(!previousToken.equals("\n")) newlines++;
				else token = "";
			}
			else if(token.equals("\n"))
			{
				if(!previousToken.equals("\r")) newlines++;
				else token = "";
			}
			else
			{
				// The last line's own ascent, descent and leading already moved y down, so a run
				// of n newlines adds only n-1 blank line heights.
				if(newlines>1) y+=(newlines-1)*metrics.getHeight();
				newlines=0;
				
				AttributedString styledText=new AttributedString(token);
				AttributedCharacterIterator iterator = styledText.getIterator();
				LineBreakMeasurer measurer=new LineBreakMeasurer(iterator,frc);

				while (measurer.getPosition() < iterator.getEndIndex())
				{
					TextLayout layout = measurer.nextLayout(breakwidth);

					y+=layout.getAscent();
					if(old!=null) layout.draw(g2d, x, y);
					y+=layout.getDescent()+layout.getLeading();
					if(layout.getAdvance()>maxWidth) maxWidth=layout.getAdvance();
				}
			}
		}
		
		int w=(int)maxWidth;
		int h=(int)(y);
		// Centres the block on the scaled bounds: x 10, width 100, scale 1 and text width 60 give
		// x2 = 10+(100-60)/2 = 30.
		int x2=(int)(bounds.x*scale+(bounds.width*scale-w)/2);
		int y2=(int)(bounds.y*scale+(bounds.height*scale-h)/2);
		
		return new Rectangle(x2,y2,w,h);
	}
	
	void setImage(RenderedImage image)
	{
		// Only the preferred size changes here; it does not revalidate or repaint, which setScale
		// does.
		this.image=image;
		if(image!=null)
		setPreferredSize(new Dimension((int)(image.getWidth()*scale),(int)(image.getHeight()*scale)));
	}
	
	RenderedImage getImage()
	{
		return image;
	}
}
