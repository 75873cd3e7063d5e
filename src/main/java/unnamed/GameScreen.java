/*
 * Runs the game loop on a canvas and owns the resources that scenes draw with. Each pass of run
 * either advances a resource load by one item or lets the current scene handle keys and paint,
 * then flushes a 240x320 area and sleeps to fill out 100 ms. startLoad closes the old players,
 * releases the old scene's images and queues the new scene's image paths and then its media paths.
 * loadStep loads one item per frame and installs the scene at the end. The constructor sets
 * graphics, random and app, so it must run before any static helper is used.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    // ===== 靜態實例與系統服務 =====
    public static Random random = null;
    /**
     * Graphics of this canvas, set once by the constructor and used by every static drawing
     * helper.
     */
    public static Graphics graphics = null;
    public static MApp app = null;

    // ===== 場景與畫面 =====
    public static Screen currentScene = null;
    public static MainScreen titleScreen = null;
    public static WarGameCanvas strategyScreen = null;
    public static BattleScreen battleScreen = null;
    public static Font font = null;

    // ===== 計時 =====
    long frameStartTime = 0L;
    long frameEndTime = 0L;
    /**
     * Time the last frame took; run sleeps for the rest of 100 ms when it is shorter.
     */
    long frameDuration = 0L;

    // ===== 資源載入 =====
    private static Screen pendingScene = null;
    /**
     * Next item to load: values below imageCount select an image path, values from imageCount up
     * to loadTotal select a media entry.
     */
    private static int loadIndex = 0;
    private static int loadTotal = 0;
    private static int imageCount = 0;
    private static int playerCount = 0;
    /**
     * When false, loading runs behind a frame that is still flushed but not redrawn.
     */
    private static boolean showLoadingScreen = false;
    private static boolean loading = false;
    /**
     * Images of the current scene in imagePaths order; an entry is null when its file failed to
     * load, so indexes stay aligned with the paths.
     */
    private static Vector images = new Vector<>();
    /**
     * Players of the current scene in mediaPaths order; an entry is null when creation failed.
     */
    private static Vector players = new Vector<>();

    // ===== 載入動畫 =====
    private static Image loadingImage = null;
    private static String loadingText = "讀取中...";
    /**
     * Cycles 0 to 2 and picks which 16-pixel cell of the loading strip is drawn.
     */
    private int loadingFrame = 0;

    // ===== 輸入與狀態 =====
    public static int keyCounter = -1;

    // ===== 常數 =====
    private static final int[] dirX = new int[]{1, 0, -1, 0};
    /**
     * Paired with dirX, entry i gives the offset (dirX[i], dirY[i]), which is right, down, left
     * and up in turn; drawOutlinedText rings the text with these four copies.
     */
    private static final int[] dirY = new int[]{0, 1, 0, -1};
    /**
     * Used per layer by drawStackedRects: layer i is shifted by shadowOffset[i] and grown by
     * shadowSize[i], so layer 2 is drawn at (x+1, y+1) with size (width-3, height-3); at most five
     * layers fit.
     */
    public static final int[] shadowOffset = new int[]{0, 1, 1, 2, 3};
    public static final int[] shadowSize = new int[]{0, -2, -3, -4, -6};

    // ===== 其他 =====
    public static int soundMode = 1;

    /**
     * All three scenes are built before the title load is queued, so startLoad gets a non-null
     * scene; the title loads without the loading screen.
     */
    protected GameScreen(MApp midlet, boolean suppressKeys) {
        super(suppressKeys);

        app = midlet;
        setFullScreenMode(true);
        graphics = this.getGraphics();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        
        random = new Random();
        // Seeding with the clock gives a different sequence on each start.
        random.setSeed(System.currentTimeMillis());

        titleScreen = new MainScreen(this);
        strategyScreen = new WarGameCanvas(this);
        battleScreen = new BattleScreen(this);

        MainScreen.resetState();

        startLoad(titleScreen, false);
    }

    public static void exitApp() {
        try {
            // A refused destroy is ignored and the app keeps running.
            app.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
    }

    public static void setSoundMode(int mode) {
        // playMusic only plays while the mode is 0.
        soundMode = mode;
    }

    public final void keyPressed(int keyCode) {
        // Negative key codes are stored by magnitude, so -6 becomes 6, which mapKey in mapped mode
        // treats like 53.
        Screen.keyCode = Math.abs(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Resetting the counter makes the next press fire at once and restart the repeat delay.
        keyCounter = -1;
        Screen.keyCode = 0;
    }

    public final void hideNotify() {
        // The platform calls this when the canvas is hidden; the scene is reset so it does not
        // resume with stale state.
        if (currentScene != null) {
            currentScene.reset();
        }
    }

    public final void showNotify() {
        // Called when the canvas becomes visible again; the scene is reset the same way as on
        // hide.
        if (currentScene != null) {
            currentScene.reset();
        }
    }

    /**
     * Loops for the life of the app; nothing in it breaks out.
     */
    public final void run() {
        while(true) {
            this.frameStartTime = System.currentTimeMillis();
            if (loading) {
                loadStep();
                if (showLoadingScreen) {
                    drawLoading();
                }
            } else {
                // When loading is false, the last loadStep has installed currentScene. The null
                // check before paint covers a handleKey that starts a new load, because startLoad
                // clears currentScene.
                currentScene.handleKey();
                if (currentScene != null) {
                    currentScene.paint();
                }
            }

            flushGraphics(0, 0, 240, 320);
            this.frameEndTime = System.currentTimeMillis();
            this.frameDuration = this.frameEndTime - this.frameStartTime;
            
            // Wraps Screen.frame to 0 once it reaches Integer.MAX_VALUE.
            Screen.frame %= Integer.MAX_VALUE;
            // Caps the rate at about 10 frames a second: a 30 ms frame sleeps 70 ms, and a frame
            // of 100 ms or more does not sleep.
            if (this.frameDuration < 100L) {
                try {
                    Thread.sleep(100L - this.frameDuration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the old resources before counting the new ones, then leaves the actual loading to
     * loadStep on later frames.
     */
    public static void startLoad(Screen sceneToLoad, boolean showLoadingScreen) {
        // The vectors are emptied first, so entry i of the new scene lands at index i.
        images.removeAllElements();

        for(int i = 0; i < players.size(); ++i) {
            ((Player)players.elementAt(i)).close();
        }

        players.removeAllElements();

        try {
            // If this fails, loadingImage stays as before or null, and drawLoading then draws
            // nothing.
            loadingImage = Image.createImage("/lod.png");
        } catch (IOException e) {
        }

        if (currentScene != null) {
            currentScene.releaseImages();
        }

        currentScene = null;
        pendingScene = sceneToLoad;
        imageCount = pendingScene.imagePaths != null ? pendingScene.imagePaths.length : 0;
        playerCount = pendingScene.mediaPaths != null ? pendingScene.mediaPaths.length : 0;
        // With 3 image paths and 2 media entries, loadTotal is 5. loadStep then takes six frames:
        // three images, two players, then the switch to the new scene.
        loadTotal = imageCount + playerCount;
        loadIndex = 0;
        loading = true;
        GameScreen.showLoadingScreen = showLoadingScreen;
    }

    /**
     * Loads exactly one item per call, so a long load keeps the loop and the loading animation
     * running.
     */
    private void loadStep() {
        if (loadIndex < imageCount) {
            loadImage();
        } else if (loadIndex < loadTotal) {
            createPlayer();
        } else {
            loading = false;
            // loadImages runs only after every item is in the vectors, so the scene can read them
            // through getImage and getPlayer.
            pendingScene.loadImages();
            currentScene = pendingScene;
            pendingScene = null;
            loadingImage = null;
            return;
        }

        // The index advances after the item is loaded, because loadImage and createPlayer read
        // loadIndex.
        ++loadIndex;
    }

    private static void loadImage() {
        Image image = null;
        try {
            // On failure null is added, so later images keep their indexes.
            image = Image.createImage(pendingScene.imagePaths[loadIndex]);
        } catch (IOException e) {
        }
        images.addElement(image);
    }

    public static Image getImage(int index) {
        // Returns null only while nothing is loaded; otherwise an index outside the vector makes
        // elementAt throw.
        return images.size() == 0 ? null : (Image)images.elementAt(index);
    }

    public static Player getPlayer(int index) {
        return players.size() == 0 ? null : (Player)players.elementAt(index);
    }

    private void createPlayer() {
        Player player = null;

        try {
            // Players load after the images, so this step takes media entry loadIndex - imageCount.
            InputStream stream = this.getClass().getResourceAsStream(pendingScene.mediaPaths[loadIndex - imageCount][0]);
            // Each mediaPaths row holds the resource path at 0 and the content type at 1.
            player = Manager.createPlayer(stream, pendingScene.mediaPaths[loadIndex - imageCount][1]);
            player.addPlayerListener(this);
        } catch (Exception e) {
        }

        // Any failure, such as a missing resource, leaves null here so the next player keeps its
        // index.
        players.addElement(player);
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    private void drawLoading() {
        if (loadingImage != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Copies cell loadingFrame of the 16x16 strip, centred at x 120 near the bottom of the
            // screen.
            graphics.drawRegion(loadingImage, this.loadingFrame * 16, 0, 16, 16, Sprite.TRANS_NONE, 120, 280, Graphics.TOP | Graphics.HCENTER);
            // 16777215 is 0xFFFFFF, white, for the caption.
            graphics.setColor(16777215);
            graphics.drawString(loadingText, 120, 300, Graphics.TOP | Graphics.HCENTER);
            ++this.loadingFrame;
            if (this.loadingFrame == 3) {
                this.loadingFrame = 0;
            }
        }
    }

    /**
     * Returns a value from min up to max-1. For min 3 and max 7, nextInt % 4 lies in -3..3, abs
     * gives 0..3, and the result is 3..6. max must differ from min, or the modulo divides by zero.
     */
    public static int randomInt(int min, int max) {
        return Math.abs(random.nextInt() % (max - min)) + min;
    }

    /**
     * Turns a held key into repeat events, one call per frame. The counter starts at -1, so the
     * first call gives 0 and fires. Calls at 1 to 5 do not fire, then even counts fire. At 100 ms
     * frames the key fires at once, again after 600 ms, then every 200 ms.
     */
    public static boolean keyFires(int key) {
        if (key == 0) {
            return false;
        } else {
            keyCounter++;
            // Wraps to 0 on reaching Integer.MAX_VALUE, so the increment never overflows.
            keyCounter = keyCounter % Integer.MAX_VALUE;
            if (keyCounter > 1 && keyCounter < 6) {
                return false;
            } else {
                return keyCounter % 2 == 0;
            }
        }
    }

    /**
     * When mode is true, MIDP digit keys 2, 8, 4 and 6 (codes 50, 56, 52, 54) map to 1 to 4, and 5
     * (53) or code 6 maps to 5. Code 11 maps to 7. Other codes, and every code when mode is false,
     * are returned unchanged.
     */
    public static int mapKey(int input, boolean mode) {
        if (!mode) {
            return input;
        } else if (input == 50) {
            return 1;
        } else if (input == 56) {
            return 2;
        } else if (input == 52) {
            return 3;
        } else if (input == 54) {
            return 4;
        } else if (input == 53 || input == 6) {
            return 5;
        } else {
            return input == 11 ? 7 : input;
        }
    }

    public static void drawShadowText(String text, int x, int y, int anchor, int color) {
        // A black copy one pixel right and down is drawn first, so the coloured text sits on it.
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedText(String text, int x, int y, int anchor, int mainColor, int outlineColor) {
        graphics.setColor(outlineColor);

        // Draws the four offset copies in the outline colour before the main text covers the
        // centre.
        for(int i = 0; i < dirY.length; ++i) {
            graphics.drawString(text, x + dirX[i], y + dirY[i], anchor);
        }

        graphics.setColor(mainColor);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawStackedRects(int x, int y, int width, int height, int[] colors) {
        // One rectangle per colour, each offset and shrunk by the shadow tables; more than five
        // colours runs past those tables.
        for(int i = 0; i < colors.length; ++i) {
            graphics.setColor(colors[i]);
            graphics.fillRect(x + shadowOffset[i], y + shadowOffset[i], width + shadowSize[i], height + shadowSize[i]);
        }
    }

    public static void drawButton(int[] colors, int x, int y, int width, int height, String text, int textColor) {
        // Uses colors 0 to 2. Layer i is offset by i/2 (0, 0, 1) and shrunk by i, so layer 2 is at
        // (x+1, y+1) with size (width-2, height-2).
        for(int i = 0; i < 3; ++i) {
            graphics.setColor(colors[i]);
            graphics.fillRect(x + i / 2, y + i / 2, width - i, height - i);
        }

        int textX = x + width / 2;
        // Centres text of an assumed 18-pixel height: a 30-pixel button puts it at y+6.
        int textY = y + (height - 18) / 2;
        graphics.setColor(textColor);
        graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.HCENTER);
    }

    public static void playMusic(Player player, int loopCount) {
        // Plays only when soundMode is 0 and the player is not already started. The default mode 1
        // keeps it silent.
        if (soundMode == 0 && player.getState() != Player.STARTED) {
            try {
                player.realize();
                player.setLoopCount(loopCount);
                player.start();
            } catch (MediaException e) {
            }
        }

    }
}
