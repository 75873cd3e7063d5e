/*
 * Drives the running game through emulator key presses to check battles started from the strategy
 * screen. Each test begins a new game at the hub, uses hub command 0 to pick a target and
 * officers, and waits for the battle menu. It then attacks, retreats or tries a skill, and checks
 * territories, troops and gold afterward. The battle screen is kept in a static field that is
 * refreshed before each test. One test calls startBattle directly on armies built in the test, to
 * check the weighted choice of the opening enemy officer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Dispatch from the strategy screen, the battle, and the result handed back.
 */
public class BattleTest {
    /**
     * Filled by start from GameScreen.battleScreen; waitForMenu compares the current scene against
     * it.
     */
    private static BattleScreen battle = null;

    /**
     * newGame brings the game to the hub as force 0's lord, so each test starts from the same
     * state whatever the previous test left behind.
     */
    @Before
    public void start() throws Exception {
        newGame();
        battle = GameScreen.battleScreen;
    }

    /**
     * Marks the officers at the given rows of the dispatch list and sets off.
     */
    private static void dispatch(int target, int... rows) throws Exception {
        // Hub command 0 opens the target list, and DOWN pressed target times then FIRE picks a
        // row. For example, dispatch(2, 0) takes target row 2, then marks officer row 0.
        hubCommand(0);
        press(DOWN, target);
        press(FIRE);
        musterAndGo(rows);
    }

    /**
     * Rows must ascend, since the cursor only moves DOWN by the gap from the last row: rows {1, 4}
     * give DOWN 1, FIRE, DOWN 3, FIRE. The cursor then goes to the entry at index listed.length,
     * one past the last officer, where FIRE sets off. With no rows it goes straight there.
     */
    private static void musterAndGo(int... rows) throws Exception {
        int at = 0;
        for (int row : rows) {
            press(DOWN, row - at);
            press(FIRE);
            at = row;
        }
        // The officer list is read by reflection from the strategy screen's private field.
        int last = ((Officer[]) field(GameScreen.strategyScreen, "listed")).length;
        press(DOWN, last - at);
        press(FIRE);
    }

    private static void waitForMenu() throws Exception {
        // battleState 1 is the battle command menu that every test waits on, allowing up to 10 s.
        waitFor(() -> GameScreen.currentScene == battle && battle.battleState == 1, 10000);
    }

    /**
     * Four DOWN presses from the first menu entry land on retreat, so callers must first put the
     * cursor at the top.
     */
    private static void retreat() throws Exception {
        press(DOWN, 4);
        press(FIRE);
    }

    @Test
    public void dispatchWinsATerritory() throws Exception {
        // Yuan fields only its lord, with 100 troops: one attack defeats it.
        Empire yuan = force(3);
        yuan.stats[Empire.YIELD] = 100;
        // Mask 6 selects ranks 1 and 2, as EmpireTest shows. Marking them inactive leaves the lord
        // as Yuan's only officer in the field.
        for (Officer o : yuan.listOfficers(6, true)) {
            o.active = false;
        }
        dispatch(2, 0);
        waitForMenu();
        assertSame(player(), battle.allyArmy.units[0].empire);
        assertTrue(battle.enemyArmy.running);
        // FIRE on the first menu entry attacks.
        press(FIRE);
        waitForHub();
        // One territory changes hands: the player goes from 4 to 5 and Yuan ends at 2.
        assertEquals(5, player().stats[Empire.TERRITORIES]);
        assertEquals(2, yuan.stats[Empire.TERRITORIES]);
        // Troops spent in the battle leave the player below the opening 8000.
        assertTrue(player().stats[Empire.YIELD] < 8000);
        // The lord's stats[5] is back to 0, the same value dispatchIsRefusedWithoutOfficerOrGold
        // expects when no battle took place.
        assertEquals(0, player().currentRegion.leader.stats[5]);
    }

    @Test
    public void retreatLosesATerritory() throws Exception {
        dispatch(0, 0);
        waitForMenu();
        retreat();
        waitForHub();
        assertEquals(3, player().stats[Empire.TERRITORIES]);
        // Force 1 starts with 2 territories, as newGameChoosesALordAndReachesTheHub shows, so the
        // player's lost territory goes to it.
        assertEquals(3, force(1).stats[Empire.TERRITORIES]);
    }

    @Test
    public void losingTheLastTerritoryEndsOnTheTitleMenu() throws Exception {
        // With one territory left, losing it ends the game, and the game returns to the title menu
        // (state 5).
        player().stats[Empire.TERRITORIES] = 1;
        dispatch(0, 0);
        waitForMenu();
        retreat();
        waitFor(() -> GameScreen.currentScene == GameScreen.titleScreen && Screen.state == 5, 10000);
        assertEquals(null, player().currentRegion);
        newGame();
    }

    @Test
    public void skillPastTheGoldIsRefused() throws Exception {
        // Xu Chu (row 4) owns skills 1 and 4; skill 4 costs 200.
        dispatch(0, 4);
        waitForMenu();
        // 150 is below skill 4's cost of 200, so choosing it must leave the gold unchanged.
        battle.allyArmy.goldChange = 150;
        // DOWN then FIRE on the second menu entry opens the skill list, which is state 3.
        press(DOWN);
        press(FIRE);
        assertEquals(3, battle.battleState);
        press(DOWN);
        press(FIRE);
        assertEquals(3, battle.battleState);
        assertTrue(battle.showingNoGold);
        assertEquals(150, battle.allyArmy.goldChange);
        // SOFT_RIGHT closes the list and UP returns the cursor to the top, so that retreat's four
        // DOWN presses reach retreat.
        press(SOFT_RIGHT);
        press(UP);
        retreat();
        waitForHub();
    }

    @Test
    public void dispatchIsRefusedWithoutOfficerOrGold() throws Exception {
        hubCommand(0);
        // FIRE takes target row 0, and musterAndGo with no rows confirms with no officer marked,
        // which the game refuses with a message.
        press(FIRE);
        musterAndGo();
        assertEquals(MESSAGE, Screen.state);
        waitFor(() -> Screen.state == MUSTER, 3000);
        press(SOFT_RIGHT);
        // With no gold, even a dispatch with an officer is refused. The game stays on the strategy
        // screen with troops, the lord's active flag and his stats[5] untouched.
        player().stats[Empire.GOLD] = 0;
        dispatch(0, 0);
        waitFor(() -> Screen.state == MUSTER, 3000);
        assertSame(GameScreen.strategyScreen, GameScreen.currentScene);
        assertEquals(8000, player().stats[Empire.YIELD]);
        assertTrue(player().currentRegion.leader.active);
        assertEquals(0, player().currentRegion.leader.stats[5]);
    }

    @Test
    public void endTurnAttackOnTheLastTerritoryCannotRetreat() throws Exception {
        player().stats[Empire.TERRITORIES] = 1;
        // A first roll of 1 to 3 makes one of forces 1 to 3 attack at the end of the turn, whereas
        // 0 or 4 and above means no attack.
        GameScreen.random.setSeed(endTurnSeed(roll -> roll >= 1 && roll <= 3));
        hubCommand(6);
        waitFor(() -> Screen.state == MUSTER, 3000);
        Empire attacker = (Empire) field(GameScreen.strategyScreen, "enemyForce");
        musterAndGo(0);
        waitForMenu();
        assertSame(player(), battle.allyArmy.units[0].empire);
        assertSame(attacker, battle.enemyArmy.units[0].empire);
        // running is false for the defending player, so the retreat press below leaves the battle
        // at state 1 with noRetreatHidden false.
        assertFalse(battle.allyArmy.running);
        retreat();
        assertEquals(1, battle.battleState);
        assertFalse(battle.noRetreatHidden);
        // The attacker's officer in the field is left with one troop and the others with none.
        for (int i = 0; i < battle.enemyArmy.units.length; i++) {
            battle.enemyArmy.units[i].stats[5] = (i == battle.enemyIndex) ? 1 : 0;
        }
        // Four UP presses take the cursor back from retreat to the first entry, where FIRE attacks
        // the weakened army.
        press(UP, 4);
        press(FIRE);
        waitForHub();
        // Winning the defence against the one-troop officer takes a territory, raising the player
        // from 1 to 2.
        assertEquals(2, player().stats[Empire.TERRITORIES]);
    }

    /**
     * The opening enemy officer is picked by weight (2 * force + intellect): one lighter than the
     * officer before it still opens some battles.
     */
    @Test
    public void lighterOfficerCanOpenTheBattle() throws Exception {
        // Weights are 2 * 50 + 50 = 150 for the first enemy officer and 2 * 30 + 40 = 100 for the
        // second. Over 30 draws from the fixed seed 1, the lighter officer must open at least
        // once, and the fixed seed keeps the result repeatable.
        Battle ally = army(new int[] {50, 50});
        Battle enemy = army(new int[] {50, 50}, new int[] {30, 40});
        boolean opened = false;
        GameScreen.random.setSeed(1);
        for (int i = 0; i < 30; i++) {
            battle.startBattle(ally, enemy);
            opened |= battle.enemyIndex == 1;
        }
        assertTrue(opened);
    }

    /**
     * Each row is {stats[1], stats[2]}, the force and intellect that the weight uses. Every
     * officer gets 100 troops in stats[5].
     */
    private static Battle army(int[]... officers) {
        Battle army = new Battle();
        army.units = new Officer[officers.length];
        for (int i = 0; i < officers.length; i++) {
            army.units[i] = new Officer();
            army.units[i].stats[1] = officers[i][0];
            army.units[i].stats[2] = officers[i][1];
            army.units[i].stats[5] = 100;
        }
        return army;
    }
}
