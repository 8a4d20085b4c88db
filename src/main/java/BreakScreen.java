/*
 * Plays a timed splash animation on a full-screen canvas. showNotify starts a thread whose run
 * loop advances one counter for the current state about every 37 ms, then repaints and waits for
 * the paint with serviceRepaints. paint reads the same state and counters and redraws the whole
 * frame from the static geometry, so shared fields are the only link between the two methods. A
 * key press or the end of the finale moves state to the skip value, whose paint draws the final
 * frame, sets state to done and clears running, which ends the loop. hideNotify stops the loop by
 * clearing running and the thread field the loop compares against.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash canvas driven by ticks through states 0 to 5: pause, side lines grow, logo revealed in
 * steps, shake with vibration, final frame, finished.
 */
public class BreakScreen extends FullScreenCanvas implements Runnable
{

    /**
     * Bar and outline geometry.
     */
    public static int LEFT = 6;
    /**
     * Right edge x; with LEFT = 6 the bar and the outline span x 6 to 120 inclusive.
     */
    public static int RIGHT = 120;
    /**
     * topY is the bar's top row, midY its bottom row and the top of the side lines, and bottomY
     * the outline's bottom line.
     */
    public static int topY = 28;
    public static int midY = 60;
    public static int bottomY = 94;
    /**
     * Set in the static block: barWidth = 120 - 6 + 1 = 115 and barHeight = 60 - 28 + 1 = 33, so
     * fillRect covers rows 28 to 60.
     */
    public static int barWidth;
    public static int barHeight;
    public static int blinkWidth;
    public static int blinkHeight;
    public static int logoY;
    public static int logoX;
    /**
     * Left x of the white block that blinks over each of the five logo segments in turn during the
     * fill state.
     */
    public static int blinkX0;
    public static int blinkX1;
    public static int blinkX2;
    public static int blinkX3;
    public static int blinkX4;
    /**
     * Right x of the logo strip revealed in each step; the clip width is clipW - logoX + 1.
     */
    public static int clipW1;
    public static int clipW2;
    public static int clipW3;
    public static int clipW4;
    /**
     * Position of the point image in the finale; lowerPointY and lowerBigPointY are the y values
     * for the small and big point images, which are drawn at x 0.
     */
    public static int pointY;
    public static int pointX;
    public static int lowerPointY;
    public static int lowerBigPointY;
    /**
     * MIDP setColor ignores the top byte, so the ff prefix has no effect, and the background and
     * white are the same colour.
     */
    public static final int COLOR_BLACK = 0xff000000;
    public static final int COLOR_WHITE = 0xffffffff;
    public static final int COLOR_BACKGROUND = 0xffffffff;
    /**
     * run moves through states 0 to 4 by ticks, keyPressed can jump straight to 4, and only paint
     * sets 5.
     */
    public static final int STATE_START = 0;
    public static final int STATE_RAISE = 1;
    public static final int STATE_FILL = 2;
    public static final int STATE_FINALE = 3;
    public static final int STATE_SKIP = 4;
    public static final int STATE_DONE = 5;
    /**
     * running and thread together gate the run loop: it continues only while running is true and
     * thread is the current thread.
     */
    private boolean running;
    private Thread thread;
    /**
     * Volatile because it is written by the run thread, by keyPressed on the event thread and by
     * paint.
     */
    public volatile int state;
    /**
     * Per-state tick counters, each incremented by run only while its state is current and never
     * reset, so a hide and show resumes the animation where it stopped.
     */
    private int idleTicks;
    private int slideY;
    private int fillTicks;
    private int finaleTicks;
    private Image breakImage;
    private Image pointImage;
    private Image pointSmallImage;
    private Image pointBigImage;
    /**
     * Makes the finale vibration happen once per instance.
     */
    private boolean vibrated;

    static
    {
        barWidth = RIGHT - LEFT + 1;
        barHeight = midY - topY + 1;
        blinkWidth = 19;
        blinkHeight = 21;
        logoY = 34;
        logoX = 15;
        blinkX0 = 15;
        blinkX1 = 34;
        blinkX2 = 52;
        blinkX3 = 73;
        blinkX4 = 94;
        // Reveal widths from x 15 are 19, 35, 56 and 77 columns, and each step's blink block
        // starts to the right of the revealed strip.
        clipW1 = 33;
        clipW2 = 49;
        clipW3 = 70;
        clipW4 = 91;
        pointY = 64;
        pointX = 15;
        lowerPointY = 51;
        lowerBigPointY = 41;
    }

    public BreakScreen()
    {
        this.state = STATE_START;
        // Starting at midY gives the side lines zero length on the first raise frame; run then
        // grows it one pixel per tick.
        this.slideY = midY;

        // If a load throws, the IOException is swallowed and that image and any later ones in this
        // block stay null.
        try
        {
            this.breakImage = Image.createImage("/data/logo/break.png");
            this.pointImage = Image.createImage("/data/logo/point.png");
            this.pointSmallImage = Image.createImage("/data/logo/point_s.png");
            this.pointBigImage = Image.createImage("/data/logo/point_b.png");
        }
        catch (IOException e) {}

        this.vibrated = false;
    }

    /**
     * Redraws the complete frame for the current state from scratch; counters change only in run,
     * so repainting within one tick draws the same frame, except that the skip state changes state
     * itself.
     */
    protected void paint(Graphics graphics)
    {
        // Fill the background
        graphics.setColor(COLOR_BACKGROUND);
        // Clearing the whole screen first is what erases the previous frame, including the
        // one-pixel shifts of the finale.
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        switch (this.state)
        {
        case STATE_START:
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
            break;

        case STATE_RAISE:
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
            // Side lines run from the bar's bottom row down to slideY, growing one pixel per tick.
            graphics.drawLine(BreakScreen.LEFT, BreakScreen.midY, BreakScreen.LEFT, this.slideY);
            graphics.drawLine(BreakScreen.RIGHT, BreakScreen.midY, BreakScreen.RIGHT, this.slideY);
            break;

        case STATE_FILL:
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
            graphics.drawLine(BreakScreen.LEFT, BreakScreen.midY, BreakScreen.LEFT, BreakScreen.bottomY);
            graphics.drawLine(BreakScreen.RIGHT, BreakScreen.midY, BreakScreen.RIGHT, BreakScreen.bottomY);
            graphics.drawLine(BreakScreen.LEFT, BreakScreen.bottomY, BreakScreen.RIGHT, BreakScreen.bottomY);
            // Fill ticks fall into six-tick steps: 1 to 6 blink only, 7 to 12 reveal the first
            // segment, 13, 19 and 25 widen it, and 31 to 33 show the whole logo; tick 34 switches
            // to the finale before painting.
            if (this.fillTicks > 30)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            if (this.fillTicks > 24)
            {
                // Clip to the revealed strip, here 91 - 15 + 1 = 77 columns from x 15 and the
                // block height, so only that part of the logo image shows.
                graphics.setClip(BreakScreen.logoX, BreakScreen.logoY, BreakScreen.clipW4 - BreakScreen.logoX + 1, BreakScreen.blinkHeight);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                // The clip is reset before the blink block because the block lies right of the
                // strip and would otherwise be clipped away.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The block shows on ticks not divisible by 3, e.g. 25 and 26 but not 27, giving a
                // two-on, one-off blink.
                if (this.fillTicks % 3 != 0)
                {
                    graphics.setColor(COLOR_WHITE);
                    graphics.fillRect(BreakScreen.blinkX4, BreakScreen.logoY, BreakScreen.blinkWidth, BreakScreen.blinkHeight);
                }
                break;
            }
            if (this.fillTicks > 18)
            {
                graphics.setClip(BreakScreen.logoX, BreakScreen.logoY, BreakScreen.clipW3 - BreakScreen.logoX + 1, BreakScreen.blinkHeight);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (this.fillTicks % 3 != 0)
                {
                    graphics.setColor(COLOR_WHITE);
                    graphics.fillRect(BreakScreen.blinkX3, BreakScreen.logoY, BreakScreen.blinkWidth, BreakScreen.blinkHeight);
                }
                break;
            }
            if (this.fillTicks > 12)
            {
                graphics.setClip(BreakScreen.logoX, BreakScreen.logoY, BreakScreen.clipW2 - BreakScreen.logoX + 1, BreakScreen.blinkHeight);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (this.fillTicks % 3 != 0)
                {
                    graphics.setColor(COLOR_WHITE);
                    graphics.fillRect(BreakScreen.blinkX2, BreakScreen.logoY, BreakScreen.blinkWidth, BreakScreen.blinkHeight);
                }
                break;
            }
            if (this.fillTicks > 6)
            {
                graphics.setClip(BreakScreen.logoX, BreakScreen.logoY, BreakScreen.clipW1 - BreakScreen.logoX + 1, BreakScreen.blinkHeight);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (this.fillTicks % 3 != 0)
                {
                    graphics.setColor(COLOR_WHITE);
                    graphics.fillRect(BreakScreen.blinkX1, BreakScreen.logoY, BreakScreen.blinkWidth, BreakScreen.blinkHeight);
                }
                break;
            }
            else
            {
                // Before any reveal the first block blinks at x 15 inside the black bar, whose
                // rows 28 to 60 contain the block's rows 34 to 54.
                if (this.fillTicks % 3 != 0)
                {
                    graphics.setColor(COLOR_WHITE);
                    graphics.fillRect(BreakScreen.blinkX0, BreakScreen.logoY, BreakScreen.blinkWidth, BreakScreen.blinkHeight);
                    break;
                }
                break;
            }

        case STATE_FINALE:
            // In time order: ticks 1 to 5 logo only, 6 to 8 big point, 9 to 11 small point, 12 to
            // 14 shifted right with vibration, 15 to 17 left and down, 18 to 20 up, 21 to 25 rest
            // frame with the point.
            if (this.finaleTicks > 20)
            {
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.midY, BreakScreen.LEFT, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.RIGHT, BreakScreen.midY, BreakScreen.RIGHT, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.bottomY, BreakScreen.RIGHT, BreakScreen.bottomY);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.pointImage, BreakScreen.pointX, BreakScreen.pointY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            if (this.finaleTicks > 17)
            {
                graphics.setColor(COLOR_BLACK);
                // Whole frame raised one pixel: every y gets -1 while x stays.
                graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY - 1, BreakScreen.barWidth, BreakScreen.barHeight);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.midY - 1, BreakScreen.LEFT, BreakScreen.bottomY - 1);
                graphics.drawLine(BreakScreen.RIGHT, BreakScreen.midY - 1, BreakScreen.RIGHT, BreakScreen.bottomY - 1);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.bottomY - 1, BreakScreen.RIGHT, BreakScreen.bottomY - 1);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.pointImage, BreakScreen.pointX, BreakScreen.pointY - 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            if (this.finaleTicks > 14)
            {
                graphics.setColor(COLOR_BLACK);
                // Whole frame moved one pixel left and one pixel down.
                graphics.fillRect(BreakScreen.LEFT - 1, BreakScreen.topY + 1, BreakScreen.barWidth, BreakScreen.barHeight);
                graphics.drawLine(BreakScreen.LEFT - 1, BreakScreen.midY + 1, BreakScreen.LEFT - 1, BreakScreen.bottomY + 1);
                graphics.drawLine(BreakScreen.RIGHT - 1, BreakScreen.midY + 1, BreakScreen.RIGHT - 1, BreakScreen.bottomY + 1);
                graphics.drawLine(BreakScreen.LEFT - 1, BreakScreen.bottomY + 1, BreakScreen.RIGHT - 1, BreakScreen.bottomY + 1);
                graphics.drawImage(this.breakImage, BreakScreen.logoX - 1, BreakScreen.logoY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.pointImage, BreakScreen.pointX - 1, BreakScreen.pointY + 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            if (this.finaleTicks > 11)
            {
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(BreakScreen.LEFT + 1, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
                graphics.drawLine(BreakScreen.LEFT + 1, BreakScreen.midY, BreakScreen.LEFT + 1, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.RIGHT + 1, BreakScreen.midY, BreakScreen.RIGHT + 1, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.LEFT + 1, BreakScreen.bottomY, BreakScreen.RIGHT + 1, BreakScreen.bottomY);
                graphics.drawImage(this.breakImage, BreakScreen.logoX + 1, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.pointImage, BreakScreen.pointX + 1, BreakScreen.pointY, Graphics.TOP | Graphics.LEFT);
                // Only the first paint of ticks 12 to 14 vibrates; the flag is set even when the
                // call throws, so it is not retried.
                if (!this.vibrated)
                {
                    try
                    {
                        // startVibra takes a frequency and a duration in ms; the sleep holds this
                        // paint for the 50 ms the vibration lasts.
                        DeviceControl.startVibra(100, 50L);
                        Thread.sleep(50L);
                    }
                    catch (Exception ex)
                    {
                    }
                    this.vibrated = true;
                    break;
                }
                break;
            }
            else if (this.finaleTicks > 8)
            {
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.midY, BreakScreen.LEFT, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.RIGHT, BreakScreen.midY, BreakScreen.RIGHT, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.bottomY, BreakScreen.RIGHT, BreakScreen.bottomY);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                // The small and big point images are drawn at x 0, not at pointX.
                graphics.drawImage(this.pointSmallImage, 0, BreakScreen.lowerPointY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            else if (this.finaleTicks > 5)
            {
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.midY, BreakScreen.LEFT, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.RIGHT, BreakScreen.midY, BreakScreen.RIGHT, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.bottomY, BreakScreen.RIGHT, BreakScreen.bottomY);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.pointBigImage, 0, BreakScreen.lowerBigPointY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            else
            {
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.midY, BreakScreen.LEFT, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.RIGHT, BreakScreen.midY, BreakScreen.RIGHT, BreakScreen.bottomY);
                graphics.drawLine(BreakScreen.LEFT, BreakScreen.bottomY, BreakScreen.RIGHT, BreakScreen.bottomY);
                graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
                break;
            }

        // Reached from the finale's end or from a key press; paints the final frame once and then
        // ends the animation.
        case STATE_SKIP:
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(BreakScreen.LEFT, BreakScreen.topY, BreakScreen.barWidth, BreakScreen.barHeight);
            graphics.drawLine(BreakScreen.LEFT, BreakScreen.midY, BreakScreen.LEFT, BreakScreen.bottomY);
            graphics.drawLine(BreakScreen.RIGHT, BreakScreen.midY, BreakScreen.RIGHT, BreakScreen.bottomY);
            graphics.drawLine(BreakScreen.LEFT, BreakScreen.bottomY, BreakScreen.RIGHT, BreakScreen.bottomY);
            graphics.drawImage(this.breakImage, BreakScreen.logoX, BreakScreen.logoY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.pointImage, BreakScreen.pointX, BreakScreen.pointY, Graphics.TOP | Graphics.LEFT);
            // Setting done makes run stop repainting, and clearing running ends its loop after the
            // current sleep.
            this.state = STATE_DONE;
            this.running = false;
            break;
        }
    }

    /**
     * Each pass advances the current state's counter, possibly moving to the next state, then
     * paints synchronously and sleeps 37 ms; the full run is 5 idle, 34 raise, 34 fill and 26
     * finale passes, then one skip pass.
     */
    public void run()
    {
        // The identity test lets hideNotify and showNotify stop this loop by nulling or replacing
        // the field.
        while (this.running && this.thread == Thread.currentThread())
        {
            switch (this.state)
            {
            case STATE_START:
                ++this.idleTicks;
                // The fifth tick switches state before painting, so the bar alone shows for four
                // frames.
                if (this.idleTicks == 5)
                {
                    this.state = STATE_RAISE;
                    break;
                }
                break;

            case STATE_RAISE:
                ++this.slideY;
                // Raise frames are painted with slideY 60 to 93; the tick that reaches 94 switches
                // to fill first, and fill draws the lines to bottomY.
                if (this.slideY == bottomY)
                {
                    this.state = STATE_FILL;
                    break;
                }
                break;

            case STATE_FILL:
                ++this.fillTicks;
                if (this.fillTicks > 33)
                {
                    this.state = STATE_FINALE;
                    break;
                }
                break;

            case STATE_FINALE:
                ++this.finaleTicks;
                if (this.finaleTicks > 25)
                {
                    this.state = STATE_SKIP;
                    break;
                }
                break;
            }
            // In the done state nothing more is drawn; the loop still sleeps once before it sees
            // that running is false.
            if (this.state != STATE_DONE)
            {
                this.repaint();
                // serviceRepaints waits for the pending paint, so each tick's frame is drawn
                // before the next increment.
                this.serviceRepaints();
            }
            try
            {
                Thread.sleep(37L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Any key in states 0 to 3 jumps to the final frame on the next tick; in skip or done it is
     * ignored.
     */
    protected void keyPressed(int keyCode)
    {
        if (this.state != STATE_SKIP && this.state != STATE_DONE)
        {
            this.state = STATE_SKIP;
        }
    }

    /**
     * Nulling thread makes the run loop fail its identity test and exit after its current sleep;
     * the counters are kept.
     */
    protected void hideNotify()
    {
        this.running = false;
        this.thread = null;
    }

    /**
     * A fresh thread starts on every show; an older thread that is still sleeping exits on its
     * next check because the field no longer refers to it.
     */
    protected void showNotify()
    {
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }
}
