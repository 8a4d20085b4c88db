/*
 * Full-screen canvas base that stores its width and height in static fields when constructed.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class FullScreenCanvas extends FullCanvas {
	public static int screenWidth;
	public static int screenHeight;

	public FullScreenCanvas() {
		screenHeight = getHeight();
		screenWidth = getWidth();
	}
}
