package ds.snap;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Content pane for machines without per-pixel translucency: it paints a capture of the screen
 * that lies under the frame, then the background color over it at the alpha of the native path,
 * so the covered area looks see-through.
 */
public class JTranslucentPane extends JPanel {

    BufferedImage background;

    /**
     * @param frame the frame that takes this pane as its content pane
     */
    public JTranslucentPane(JFrame frame) {
        // The frame is not showing yet, so this first capture holds what it will cover.
        updateBackground();
    }

    /**
     * Captures the whole screen. Callers call it while the frame is hidden, so the frame itself
     * is not in the shot.
     */
    public void updateBackground() {
        try {
            background = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        } catch (AWTException ex) {
            ex.printStackTrace();
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The capture is drawn so that the part under this pane's place on the screen shows here.
        Point p = getLocationOnScreen();
        g.drawImage(background, -p.x, -p.y, null);
        Color bg = getBackground();
        g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 50));
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
