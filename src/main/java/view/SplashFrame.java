/*
 * Loading screen: a transparent, undecorated frame whose content is a panel drawing a rotating
 * arc. The frame is created through the base constructor, so it too takes the place of the
 * previously active window. TrayManager later replaces it with HomeFrame.
 */
package view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.Timer;

public class SplashFrame extends BaseFrame {

    public SplashFrame() {
        super("Carregando...");
    }

    @Override
    protected void buildContent() {
        // Must run before the translucent background is set, since a decorated frame does not
        // accept a non-opaque background.
        setUndecorated(true);
        setBackground(new Color(0, 0, 0, 0));
    }

    /**
     * Called from the base constructor, so the spinner replaces the default grid panel.
     */
    @Override
    public JPanel createContentPanel() {
        return new SpinnerPanel();
    }

    private static class SpinnerPanel extends JPanel {

        private final long startTime;

        public SpinnerPanel() {
            setOpaque(false);
            startTime = System.nanoTime();
            // Repaints roughly every 10 ms to animate the arc.
            new Timer(10, e -> repaint()).start();
        }

        @Override
        protected void paintComponent(Graphics g) {

            super.paintComponent(g);

            long elapsed = System.nanoTime() - startTime;

            // Nothing is drawn during the first 250 ms.
            if (elapsed < 250000000L) {
                return;
            }

            Graphics2D g2 = (Graphics2D) g.create();

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // For a 280 by 280 panel the diameter is 130 and the circle's bounding box starts at x
            // = y = 75.
            int diameter = Math.min(getWidth(), getHeight()) - 150;
            int x = (getWidth() - diameter) / 2;
            int y = (getHeight() - diameter) / 2;

            // The arc turns 1.8 times per second, or 648 degrees per second: after 0.5 s the start
            // angle is 324 degrees. Each arc spans 20 degrees.
            float angle = (float) (elapsed / 1_000_000_000.0 * 360 * 1.8) % 360.0F;

            g2.setStroke(new BasicStroke(12));
            g2.setColor(new Color(8, 148, 252, 200));
            g2.drawArc(x, y, diameter, diameter, (int) angle, 20);
            g2.dispose();
        }
    }
}
