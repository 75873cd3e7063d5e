package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.IntPredicate;

import org.microemu.app.Headless;

/**
 * One MicroEmulator for the whole test run, started in this JVM with the system class loader, so
 * the tests read the same statics as the game. Keys are held for more than one 100 ms frame.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    // WarGameCanvas states.
    static final int LORD = 7, HUB = 8, MUSTER = 14, MESSAGE = 16;

    private Emulator() {
    }

    static synchronized void start() throws Exception {
        if (MApp.canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "unnamed.MApp"});
            waitFor(() -> GameScreen.currentScene != null, 10000);
        }
    }

    static void press(int key) throws InterruptedException {
        MApp.canvas.keyPressed(key);
        Thread.sleep(150);
        MApp.canvas.keyReleased(key);
        Thread.sleep(120);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Reaches the title menu from wherever the last test left the game: yes to the music question,
     * a key at "press any key", back out of the strategy screen.
     */
    static void titleMenu() throws Exception {
        start();
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.currentScene != GameScreen.titleScreen || Screen.state != 5) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no title menu");
            }
            if (GameScreen.currentScene == null || Screen.state < 3 || Screen.state == MESSAGE) {
                Thread.sleep(50);
            } else {
                press(Screen.state == 3 ? FIRE : Screen.state == 4 ? DOWN : SOFT_RIGHT);
            }
        }
    }

    static void chooseTitleEntry(int entry) throws Exception {
        while (GameScreen.titleScreen.selection != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * A new game as the lord of force 0 (Wei), at the hub.
     */
    static void newGame() throws Exception {
        titleMenu();
        chooseTitleEntry(0);
        waitFor(() -> GameScreen.currentScene == GameScreen.strategyScreen && Screen.state == LORD, 5000);
        press(FIRE);
        waitFor(() -> Screen.state == HUB, 2000);
    }

    static void hubCommand(int command) throws Exception {
        while ((Integer) field(GameScreen.strategyScreen, "selection") != command) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForHub() throws Exception {
        waitFor(() -> GameScreen.currentScene == GameScreen.strategyScreen && Screen.state == HUB, 60000);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Object call(Object owner, String name) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    static Empire player() throws Exception {
        return (Empire) field(GameScreen.strategyScreen, "player");
    }

    static Empire force(int index) throws Exception {
        return ((Empire[]) field(GameScreen.strategyScreen, "forces"))[index];
    }

    /**
     * The first seed whose first GameScreen.randomInt(0, 8), the end of turn's attacker roll,
     * passes the test.
     */
    static long endTurnSeed(IntPredicate test) {
        long seed = 0;
        while (!test.test(Math.abs(new Random(seed).nextInt() % 8))) {
            seed++;
        }
        return seed;
    }
}
