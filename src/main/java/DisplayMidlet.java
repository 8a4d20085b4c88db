/*
 * Gives each subclass the Display of this MIDlet, fetched at construction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class DisplayMidlet extends MIDlet {
   public Display display = Display.getDisplay(this);
}
