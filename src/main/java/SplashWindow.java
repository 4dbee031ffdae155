import java.awt.image.RenderedImage;

import javax.swing.JWindow;

/**
 * The start-up splash: a borderless window showing the logo, centred on the screen.
 */
class SplashWindow extends JWindow {
    private LogoPanel logo = new LogoPanel();

    SplashWindow() {
        getContentPane().add(logo);
        pack();
        setLocationRelativeTo(null);
    }

    RenderedImage getImage() {
        return logo.getImage();
    }
}
