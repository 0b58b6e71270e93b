/*
 * Shows a splash screen that switches to a given next screen when a key or the pointer is pressed,
 * or 2.5 seconds after it is shown. Showing it schedules that dismiss on a Timer and starts a
 * thread that repaints every half second and flips frame between 0 and 1. paint chooses what to
 * draw from frame, the static enabled flag and whether a title is set. dismiss is reached from
 * keys, the pointer or the timer task; it cancels the timer, clears running so the thread exits,
 * and switches the display.
 */
package org.zalrelin.midp.common;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

    private Display display;
    private Displayable nextScreen;
    private Timer timer = new Timer();
    private Image image = null;
    /**
     * Written by dismiss on the event or timer thread and read by the animation thread in run, so
     * it is volatile; it also keeps showNotify from starting a second thread.
     */
    private volatile boolean running = false;
    private boolean ready = true;
    private Font smallFont;
    private Font titleFont = null;
    private String title = null;
    /**
     * Animation phase, always 0 or 1; paint draws the image only at 0. The titled constructor
     * starts it at 1 when the title is wider than the large font allows.
     */
    private int frame = 0;
    private byte[] imageData = {};

    /**
     * When set, paint draws the box and text over the image at phase 0 instead of the image alone,
     * and run waits one extra half second before its loop.
     */
    public static boolean enabled;

    /**
     * Applies a positional XOR: each char is XORed with one of five fixed keys picked by its index
     * mod 5, so index 7 uses the key for case 2, which is 49. Running it twice gives back the
     * input.
     */
    private static String decode(String encoded) {
        char[] s = encoded.toCharArray();
        for (int i = 0, n = s.length; i < n; ++i) {
            char c = s[i];
            switch (i%5) {
                case 0:
                    c ^= 60;
                    break;
                case 1:
                    c ^= 27;
                    break;
                case 2:
                    c ^= 49;
                    break;
                case 3:
                    c ^= 47;
                    break;
                default:
                    c ^= 79;
                    break;
            }
            s[i] = c;
        }
        return new String(s);
    }
    
    public SplashCanvas(Display display, Displayable nextScreen) {
        this.display = display;
        this.nextScreen = nextScreen;
        this.smallFont = Font.getDefaultFont();
        display.setCurrent(this); // make sure
    }

    public SplashCanvas(Display display, Displayable nextScreen, String title) {
        this.display = display;
        this.nextScreen = nextScreen;
        this.smallFont = Font.getDefaultFont();

        if (title != null && title.length() != 0) {

            this.title = title;

            // See if the title text fits in FACE_PROPORTIONAL, SIZE_LARGE font.
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_BOLD, Font.SIZE_LARGE);
            // Font sizes step down from large to medium to small; the small font is kept even if
            // the title still overflows.
            if (titleFont.stringWidth(title) > getWidth()) {

                // Switch to FACE_PROPORTIONAL, SIZE_MEDIUM font.
                titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                if (titleFont.stringWidth(title) > getWidth()) {

                    // Switch to FACE_PROPORTIONAL, SIZE_SMALL font.
                    titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD, Font.SIZE_SMALL);
                }
                frame = 1;
            }
            display.setCurrent(this); // make sure
        }

    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0xffffff); // White
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // The image is built on the first successful paint only; if creation throws, the method
        // returns after the white fill and tries again on the next paint.
        if (image == null) {
            // Create the splash image from the embedded bytes
            try {
                image = Image.createImage(imageData, 0, imageData.length);
            } catch (Exception x) {
                System.out.println(x.getMessage());
                System.out.println(x);
                return;
            }
        }

        if (!enabled) {
            if (frame == 0) {
                graphics.drawImage(image, getWidth() / 2, getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            // Phase 1 with no title shows two centred lines of text, one font height apart, and
            // stops before the box is drawn.
            if (title == null) {

                // Write text
                graphics.setColor(0x000000); // Black
                // Retrieve the height of the default font
                Font defaultFont = Font.getDefaultFont();
                // Print the text message
                graphics.drawString(decode(""), getWidth() / 2, getHeight() / 2 - defaultFont.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(decode(""), getWidth() / 2, getHeight() / 2,
                        Graphics.TOP | Graphics.HCENTER);
                return;
            }

            graphics.setColor(0x000000); // Black
        } else if (frame == 0) {
            graphics.drawImage(image, getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        // Draw rectangle in upper half of canvas.
        int fh = getHeight() / 2;
        // The box spans the top half, inset 2 pixels from the left and top.
        graphics.drawRect(2, 2, getWidth() - 3, fh);

        // Draw title text in upper half of canvas
        graphics.setFont(titleFont);
        if (title != null) {
            graphics.drawString(title, getWidth() / 2, fh / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // Write other text in lower half of canvas
        graphics.setFont(smallFont);
        int y = getHeight() / 2 + 4;
        graphics.drawString(decode(""),
                getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += smallFont.getHeight();
        graphics.drawString(decode(""), getWidth() / 2, y,
                Graphics.TOP | Graphics.HCENTER);
    }

    protected void pointerPressed(int x, int y) {
        dismiss();
    }

    protected void showNotify() {
        // Each time the canvas is shown, a new 2.5 second dismiss is scheduled on the same timer,
        // while the animation thread is only started when none is running.
        timer.schedule(new DismissTask(), 2500);
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    private void dismiss() {
        // Clearing running makes run return after its current half-second sleep and repaint.
        timer.cancel();
        running = false;
        display.setCurrent(nextScreen);
    }

    public void run() {
        try {
            if (enabled) {
                Thread.sleep(500);
                repaint();
                frame = (frame + 1) % 2;
            }
            while (true) {
                if (running) {
                    Thread.sleep(500);
                    repaint();
                } else {
                    return;
                }
                // Toggles phase: 0 becomes 1 and 1 becomes 0, so the display alternates every 500
                // ms.
                frame = (frame + 1) % 2;
            }
        } catch (InterruptedException ie) {
        }
    }

    // Task called when the canvas is displayed for the allocated time
    private class DismissTask extends TimerTask {
        /**
         * Runs on the Timer's own thread rather than the UI thread, and hands over to nextScreen
         * through dismiss.
         */
        public void run() {
            dismiss();
        }
    }
}
