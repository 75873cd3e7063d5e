/*
 * Drives the title sequence and main menu through the shared Screen.state value. The sequence
 * runs: the logo (1), a full-screen image (0), the slides (2), the music question (3), the
 * press-any-key title (4), the menu (5), and the help or credits pages (6). paint draws the
 * current state and advances frame, which also times the automatic steps. handleKey turns mapped
 * key codes 1, 2, 5 and 7 into cursor moves, choices and back steps. Menu choices hand control to
 * GameScreen.strategyScreen, toggle sound, make a platform request or exit.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MainScreen extends Screen {

  /**
   * Two wrappings of the same help text. The constructor keeps helpIntroB when soundOn is true and
   * helpIntroA otherwise, and scrollHelp pages either one 13 lines at a time.
   */
  String[] helpIntroA = {
		"　　         遊戲介紹:", 
                "《牛逼三國》是一款策略類", 
                "遊戲，帶您領略三國時期爭", 
                "霸天下的風采。玩家需要選", 
                "擇扮演一位君主進行遊戲，", 
                "遊戲以擊敗其他所有勢力為", 
                "目標。當玩家失去所有城市", 
                "的時遊戲失敗。遊戲整體分", 
                "策略部分和戰爭部分，在策", 
                "略部分玩家可以執行各種命", 
                "令來增強自己的實力，然後", 
                "通過征戰奪取其他勢力的城",  "市。", "", "         操作說明：", "按方向鍵移動選擇焦點，按", "中心鍵或左功能鍵選擇",
                "。功能右鍵返回。"};
  String[] helpIntroB = {
		"　　       遊戲介紹:",
		"《牛逼三國》是一款策略",
                "類遊戲，帶您領略三國時",
                "期爭霸天下的風采。玩家",
                "需要選擇扮演一位君主進",
                "行遊戲，遊戲以擊敗其他",
                "所有勢力為目標。當玩家",
                "失去所有城池的時遊戲失",
                "敗。遊戲整體分策略部分",
                "和戰爭部分，在策略部分",
                "玩家可以執行各種命令來",
                "增強自己的實力，然後通",
                "過征戰奪取其他勢力的城", "市。", "", "         操作說明：",
		"按方向鍵移動選擇焦點，",
                "按中心鍵或左功能鍵選擇",
                "。功能右鍵返回。"
  };

  /**
   * Instance fields are set after the static block has run, so version is already filled in here.
   */
  String[] creditLines = {
                "範例遊戲公司", "遊戲工作室", "官方網址：", "www.studio.example",
		"遊戲版本" + version, "製作小組：", "阿明+阿華+阿美", "遊戲測試：",
		"王小強"};

  public String pageLabel = "翻頁";

  public String backLabel = "返回";

  public String anyKeyLabel = "按任意鍵繼續";

  public String soundQuestion = "是否開啟音樂";

  public String[] yesNoLabels = {"是", "否"};

  /**
   * Index i of flagTransforms, flagX, flagY and flagAnchors together describes corner i. Entry 1
   * is ROT180 at (236, 4) anchored TOP|RIGHT, and entry 3 is unrotated at (4, 316) anchored
   * BOTTOM|LEFT.
   */
  public final int[] flagTransforms = new int[] {5, 3, 6, 0};

  public final int[] flagX = new int[] {4, 236, 236, 4};

  public final int[] flagY = new int[] {4, 4, 316, 316};

  public final int[] flagAnchors = new int[] {20, 24, 40, 36};

  // Widths and x offsets of the menu entries in the panel image.
  public final int[] spriteW = new int[] {57, 76, 38, 95, 38, 38, 36};

  public final int[] spriteX = new int[] {0, 57, 133, 302, 171, 209, 247};

  /**
   * First help line shown, always a multiple of 13 (every assignment in scrollHelp keeps it so),
   * so pages begin at 0, 13, 26 and so on.
   */
  public int scrollPos = 0;

  public final int[] frameColors = new int[] {5917, 2836819, 4625309, 5919, 10031};

  public final int[] buttonColors = new int[] {143683, 100017, 17755};

  /**
   * Menu cursor, kept in 0 to 6 by the wrapping in handleMenuKey; it indexes spriteW and spriteX.
   */
  public int selection;

  public Image flagImage = null;

  public Image logoImage = null;

  public Image titleImage = null;

  public Image panelImage = null;

  public Image bannerImage = null;

  public Image backgroundImage = null;

  public Image introImage = null;

  public Image[] splashImages = null;

  public Image splashLogo = null;

  public Image finishImage = null;

  public Player music = null;

  /**
   * Slide shown in state FADE. It ends equal to splashImages.length, by which point the state has
   * already moved to the music question.
   */
  public int splashIndex = 0;

  static String version;

  String[] lines = null;

  public static boolean soundOn;

  String[] helpText;

  public final static int SPLASH = 4;

  public final static int FADE = 2;

  public final static int SCROLL_HELP = 6;

  static {
        // Runs once when the class is first used and needs GameScreen.app assigned by then. A
        // missing MIDlet-Version attribute falls back to the default.
        version = GameScreen.app.getAppProperty("MIDlet-Version");

        if (version == null) {
            version = "1.0";
        }
        soundOn = true;
  }

  public MainScreen(GameScreen app) {
    super(app);
    helpText = soundOn ? helpIntroB : helpIntroA;
    // Eleven paths, one for each index 0 to 10 that loadImages passes to GameScreen.getImage. The
    // single mediaPaths entry pairs with getPlayer(0).
    imagePaths = new String[] {"/mainbk.png", "/jiao.png", "/mf.png",
		"/logo.png", "/ms.png", "/logb.png", "/l2.png", "/logo1.png", "/jiantou.png","/monternet.png","/proxy.png"
                       };

    mediaPaths = new String[][] {{"/open.mid", "audio/midi"}};

  }

  public final void loadImages() {
        splashImages = new Image[1];
        backgroundImage = GameScreen.getImage(0);
        flagImage = GameScreen.getImage(1);
        panelImage = GameScreen.getImage(2);
        logoImage = GameScreen.getImage(3);
        bannerImage = GameScreen.getImage(4);
        introImage = GameScreen.getImage(5);
        splashImages[0] = GameScreen.getImage(6);
        titleImage = GameScreen.getImage(7);
        GameScreen.getImage(8);
        music = GameScreen.getPlayer(0);
        splashLogo = GameScreen.getImage(9);
        finishImage = GameScreen.getImage(10);
    }

    public final void releaseImages() {
        backgroundImage = null;
        flagImage = null;
        panelImage = null;
        logoImage = null;
        titleImage = null;
        bannerImage = null;
        splashImages = null;
        introImage = null;
        music = null;
        splashLogo = null;
        finishImage = null;

    }

    public final void reset() {
    }

    public final void handleKey() {
        // Keys that do not fire are ignored. Otherwise the code is remapped before the current
        // state picks its handler.
        if (GameScreen.keyFires(keyCode)) {
            keyCode = GameScreen.mapKey(keyCode, true);

            switch (state) {
            case 3:
                handleOptionKey();

                break;

            case MainScreen.SPLASH:
                showMenu();

                break;

            case 5:
                handleMenuKey();

                break;
             case MainScreen.SCROLL_HELP:
                scrollHelp();

                break;

             default:
               break;
            }

            // Codes 5 and 7 are cleared once handled, while other codes keep their mapped value in
            // the shared keyCode.
            if ((keyCode == 5) || (keyCode == 7)) {
                keyCode = 0;
            }
        } else {
            return;
        }
    }

    public final void paint() {
        GameScreen.playMusic(music, 1);

        switch (state) {
        case 0:
            drawOutro();

            break;

        case 3:
            drawMusicQuestion();

            break;

        case 1: //INTRO_LOGO:
            drawIntroLogo();

            break;

        case FADE:
            drawSplashSlides();

            break;

        case SPLASH:
            drawSplash();

            break;

         case 5:
            drawTiles();
            drawLogo();
            drawMenu();

            break;

         case MainScreen.SCROLL_HELP:
            drawHelp();

            break;

        default:
        	   break;
        }
    }

    private void drawIntroLogo() {
        //清屏
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);

        //绘logo
        graphics.drawRegion(splashLogo, 0, 0, splashLogo.getWidth(),
                    splashLogo.getHeight(), Sprite.TRANS_NONE, 120,
                    160, Graphics.HCENTER | Graphics.VCENTER);

        // From frame 11 the caption fades from white to red over six frames. Frame 13 gives alpha
        // 127 and colour (255, 128, 128), and from frame 16 on it is clamped to pure red.
        if (frame > 10) {
            //渐深红色字体显示
            int alpha = 255 * (frame - 10) / 6;

            if (alpha > 255) {
                alpha = 255;
            }

            graphics.setColor(0xff, 0xff - alpha, 0xff - alpha);
            graphics.drawString("有牛有逼 硬是牛逼",
                    120, 160 +
                    splashLogo.getHeight() / 2 + 16,
                    Graphics.HCENTER | Graphics.TOP);
        }

        // At frame 20, resetState switches to state 0 and zeroes frame. The increment below then
        // leaves frame at 1, so drawOutro reaches 20 after 19 more paints.
        if (frame == 20) {
            resetState();
        }

        frame++;
    }
    public static void resetState() {
        frame = 0;
        state = 0;
    }
    private void drawOutro() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawRegion(finishImage, 0, 0, finishImage.getWidth(),
                    finishImage.getHeight(), Sprite.TRANS_NONE,
                    120, 160,
                    Graphics.HCENTER | Graphics.VCENTER);
        // frame carries on from drawIntroLogo, and enterFade zeroes it again for the slides.
        frame++;

        if (frame == 20) {
            enterFade();
        }
    }
    public final void showMenu() {
        selection = 0;
        state = 5;
    }

    private void handleMenuKey() {
        switch (keyCode) {
        case 5:

            // New game and load both call prepare first. Load then selects strategyScreen state 9
            // instead of calling newGame, before passing the screen to startLoad.
            if (selection == 0) { //进入玩游戏
                GameScreen.strategyScreen.prepare();
                GameScreen.strategyScreen.newGame();
                GameScreen.startLoad(GameScreen.strategyScreen, true);
            }else if (selection == 1){
                //载入游戏
                GameScreen.strategyScreen.prepare();
                GameScreen.strategyScreen.enterState(9);
                GameScreen.startLoad(GameScreen.strategyScreen, true);
            } else if (selection == 2) { //声音开关
                // 1 - soundMode flips the mode between 0 and 1. Entering 1 stops the music player,
                // and the early return keeps the menu state.
                GameScreen.setSoundMode(1 - GameScreen.soundMode);

                if (GameScreen.soundMode == 1) {
                    try {
                        music.stop();
                    } catch (MediaException e) {
                    }
                }

                return;
            }else if (selection == 3) { //浏览器操作
		try {
                    // platformRequest returns true when the MIDlet must exit before the platform
                    // can handle the request, so the app exits only in that case.
                    if (GameScreen.app.platformRequest ("http://wap.portal.example")) {
                        GameScreen.exitApp ();
                    }
                }catch (ConnectionNotFoundException cnfe) {
                }catch (Exception e) {
                }
            }
            if (selection == 4) { //帮助浏览
                // Help and credits share state 6: lines chooses the text, and scrollPos restarts
                // at the first page.
                scrollPos = 0;
                lines = helpText;
                state = MainScreen.SCROLL_HELP;

                return;
            } else if (selection == 5) { //版权信息
                scrollPos = 0;
                lines = creditLines;
                state = MainScreen.SCROLL_HELP;

                return;
            } else if (selection == 6) {
                GameScreen.exitApp();
            }

            break;

        case 1:

            // Code 1 moves the cursor to the previous entry and code 2 to the next, wrapping at
            // both ends of 0 to 6.
            if (--selection < 0) {
                selection = 6;
            }

            break;

        case 2:

            if (++selection > 6) {
                selection = 0;
            }

            break;

        default:

            break;
        }
    }

    private void drawTiles() {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < flagTransforms.length; i++) {
            // Entry 0 is ROT90 at (4, 4) anchored TOP|LEFT, and entry 2 is ROT270 at (236, 316)
            // anchored BOTTOM|RIGHT.
            graphics.drawRegion(flagImage, 0, 0, flagImage.getWidth(),
                    flagImage.getHeight(), flagTransforms[i], flagX[i], flagY[i],
                    flagAnchors[i]);

            // Bevel.
            int dy = (160 - flagY[i]) / Math.abs(160 - flagY[i]);
            // dx and dy are the signs pointing from the corner toward the screen centre (120,
            // 160): +1, +1 for the corner at (4, 4) and -1, -1 for (236, 316). A corner with x 120
            // or y 160 would divide by zero.
            int dx = (120 - flagX[i]) / Math.abs(120 - flagX[i]);
            int ox = flagX[i] + dx * flagImage.getWidth();
            int oy = flagY[i] + dy * flagImage.getHeight();
            // ox and oy lie just past the flag's far edges, while flx and fly stay at the corner:
            // 4 and 4 for (4, 4), and 235 and 315 for (236, 316). The two pairs of 22-pixel lines,
            // two pixels apart, therefore run from the flag along both screen edges.
            int flx = flagX[i] + (dx + Math.abs(dx)) / 2 - 1;
            int fly = flagY[i] + (dy + Math.abs(dy)) / 2 - 1;
            graphics.setColor(0x7f8792);
            graphics.drawLine(ox, fly, ox + (22 * dx), fly);
            graphics.drawLine(flx, oy, flx, oy + (22 * dy));
            graphics.drawLine(ox, fly + (2 * dy), ox + (22 * dx), fly + (2 * dy));
            graphics.drawLine(flx + (2 * dx), oy, flx + (2 * dx), oy + (22 * dy));

        }
    }

    private void drawLogo() {
        // Centered horizontally near the top.
        graphics.drawImage(logoImage, 120, 7, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawMenu() {
        final int MENU_LEN = 7;
        final int MENU_LEN2 = 6;
        final int MENU_TOP = 30;
        // Rows are half the panel height tall. top shifts them by half the difference between
        // banner height and row height, so the banner drawn at 120 + 25 * selection is centred on
        // the selected row.
        int top = MENU_TOP + (bannerImage.getHeight() - (panelImage.getHeight() / 2)) / 2;
        int start = 0;
        int stop = MENU_LEN;
        int offset = 0;

        if (selection > MENU_LEN2) {
            start = selection - MENU_LEN2;
            stop = start + MENU_LEN;
            offset = start;
        }

        for (int i = start; i < stop; i++) {
            // The panel image holds two rows of labels: the upper half for unselected entries and
            // the lower half for the selected one.
            int textV = ((i == selection) ? (panelImage.getHeight() / 2) : 0);
            // Entry 2 shifts 12 pixels left to make room for the sound icon at x 132. The icon is
            // the 19-pixel column at x 283 of the panel, from the upper half when soundMode is 0
            // and the lower half otherwise.
            int soundH = ((i == 2) ? (12) : 0);
            graphics.drawRegion(panelImage, spriteX[i], textV, spriteW[i], panelImage.getHeight() / 2, Sprite.TRANS_NONE, 120 - soundH, top + (i - offset) * 25 + 90, Graphics.HCENTER | Graphics.TOP);
            soundH = GameScreen.soundMode == 0 ? 0 : (panelImage.getHeight() / 2);

            if (i == 2) {
                graphics.drawRegion(panelImage, 283, (soundH),
                        19, panelImage.getHeight() / 2, Sprite.TRANS_NONE, 132,
                        top + (i -  offset)  * 25 + 90, Graphics.TOP | Graphics.LEFT);
            }
        }

        // frame cycles 0 to 9, so leftR alternates between 33 and 34 and rightR between 207 and
        // 206 every five paints. This nudges both banners inward and back.
        frame++;
        frame %= 10;
        int leftR = 33 + (frame / 5);
        int rightR = 207 - (frame) / 5;
        top = 90 + (selection * 25 + MENU_TOP);

        if (selection > MENU_LEN2) {
            top = 240;
        }

        graphics.drawRegion(bannerImage, 0, 0, bannerImage.getWidth(),
                bannerImage.getHeight(), Sprite.TRANS_NONE, leftR,
                top, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(bannerImage, 0, 0, bannerImage.getWidth(),
                bannerImage.getHeight(), Sprite.TRANS_MIRROR, rightR,
                top, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString("Ver " + version, 240, 320,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void drawHelp() {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameScreen.drawStackedRects(14, 14, 212, 268, frameColors);

        // Thirteen lines fit in the frame, 18 pixels apart from y 20. The page button appears only
        // when there is a second page.
        if (lines.length > 13) {
            GameScreen.drawButton(buttonColors, 7, 296, 40, 20, pageLabel,
                    0xffffff);
        }

        GameScreen.drawButton(buttonColors, 193, 296, 40, 20, backLabel, 0xffffff);
        graphics.setColor(0xffffff);

        for (int i = scrollPos; i < lines.length; i++) {
            if (i == scrollPos + 13) {
                break;
            }

            graphics.drawString(lines[i], 23, 20 + ((i - scrollPos) * 18),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void scrollHelp() {
        switch (keyCode) {
        case 2:
        case 5:
            // Paging forward past the last line wraps back to the first page.
            scrollPos += 13;

            if (scrollPos > (lines.length - 1)) {
                scrollPos = 0;
            }

            break;

       case 1:
            // Going back from page 0 jumps to the start of the last page: 19 lines give 19 - 19 %
            // 13 = 13, and 26 lines give 26 - 13 = 13.
            scrollPos -= 13;

            if ((scrollPos < 0) && ((lines.length % 13) == 0)) {
                scrollPos = lines.length - 13;
            } else if ((scrollPos < 0) && ((lines.length % 13) > 0)) {
                scrollPos = lines.length - (lines.length % 13);
            }

            break;
                    
          case 7:
            // Back returns to the menu with the cursor where it was.
            state = 5;

            break;

          default:
            break;
        }
    }

    private void drawSplash() {
        graphics.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(titleImage, 120, 2, Graphics.TOP | Graphics.HCENTER);

        // Starting from frame 0, the values tested are 1, 3, 5, 7, 9 and then 1 again, so the
        // prompt shows on two paints out of every five.
        frame++;
        frame %= 10;

        // frame advances twice per paint, which makes the prompt keyFires.
        if (frame / 5 == 0) {
            GameScreen.drawOutlinedText(anyKeyLabel, 120, 287,
                    Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
        }
        frame++;

    }

    private void drawMusicQuestion() {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The yes label in the bottom-left and the no label in the bottom-right match keys 5 and 7
        // in handleOptionKey.
        GameScreen.drawOutlinedText(soundQuestion, 120, 140,
                Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
        GameScreen.drawOutlinedText(yesNoLabels[0], 2, 318,
                Graphics.LEFT | Graphics.BOTTOM, 0xffffff, 0);
        GameScreen.drawOutlinedText(yesNoLabels[1], 238,
                318, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff, 0);

    }

    private void handleOptionKey() {
        switch (keyCode) {
        //开启音乐
        case 5:
            // Either answer leads to the SPLASH prompt. Key 5 stores soundMode 0 and key 7 stores
            // 1, the same two values the menu's sound entry toggles between.
            GameScreen.setSoundMode(0);
            state = SPLASH;

            break;
        //关闭音乐
        case 7:
            GameScreen.setSoundMode(1);
            state = SPLASH;

            break;

        default:

            break;
        }
    }

    private static void enterMusicQuestion() {
        state = 3;
    }

    private void drawSplashSlides() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        //current slide
        int y = (320 - splashImages[splashIndex].getHeight()) / 2;
        // Each slide is centred vertically on a black screen and held for 20 frames.
        graphics.drawImage(splashImages[splashIndex], 120, y,
                    Graphics.HCENTER | Graphics.TOP);

        frame++;

        // After the last slide the music question follows. splashIndex is left at the array length
        // and frame at 0.
        if (frame == 20) {
            frame = 0;
            splashIndex++;

            if (splashIndex == splashImages.length) {
                enterMusicQuestion();
            }
        }
    }

    private static void enterFade() {
        frame = 0;
        state = FADE;
    }
}
