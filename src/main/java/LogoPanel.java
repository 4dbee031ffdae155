/*
 * Loads a GIF resource found next to this class and paints it at the panel's top-left corner at
 * its natural size. The preferred size and an identity transform are set only after a successful
 * read. getImage hands the loaded image to other code.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

class LogoPanel extends JPanel {
    private RenderedImage image;
    private URL logoUrl = getClass().getResource("pegasuslogo.gif");
    AffineTransform transform;
    
    LogoPanel() {
        try {
            image = ImageIO.read(logoUrl);
        } catch(IOException e) {
            image = null;
            return;
        }
        setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        transform = new AffineTransform();
    }
    
    @Override
    public void paint(Graphics g) {
        ((Graphics2D)g).drawRenderedImage(image, transform);
    }
    
    RenderedImage getImage() {
        return image;
    }
}
