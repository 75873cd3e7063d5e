/*
 * Base for the game's screens. graphics, state, keyCode and frame are static, so every subclass
 * shares the same values, and a newly active screen starts from whatever the previous one left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public String[] imagePaths;
	public String[][] mediaPaths;

	public static Graphics graphics = null;
	public static int state = 1;
	public static int keyCode = 0;
	public static int frame = 0;

	public Screen(GameScreen app) {
		imagePaths = null;
		mediaPaths = null;
		graphics = GameScreen.graphics;
	}

	public abstract void paint();

	public abstract void handleKey();

	public abstract void loadImages();

	public abstract void releaseImages();

	public abstract void reset();
}
