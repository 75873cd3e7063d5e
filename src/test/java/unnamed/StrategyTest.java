/*
 * Drives the strategy screen through the emulator, starting each test from a new game at the hub
 * as force 0's lord. Tests choose a different lord, appoint a governor, recruit troops, trade
 * grain both ways, and end a turn. Each one checks the resulting gold, grain, troops and morale by
 * the formulas the asserts spell out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The strategy screen: new game, lord choice, hub, officers, recruit, trade, end turn.
 */
public class StrategyTest {
    @Before
    public void start() throws Exception {
        newGame();
    }

    @Test
    public void newGameChoosesALordAndReachesTheHub() throws Exception {
        // SOFT_RIGHT leaves the hub for the title. At the lord choice, DOWN moves to force 1.
        press(SOFT_RIGHT);
        titleMenu();
        chooseTitleEntry(0);
        waitFor(() -> Screen.state == LORD, 5000);
        press(DOWN);
        press(FIRE);
        assertEquals(HUB, Screen.state);
        assertSame(force(1), player());
        assertEquals("劉備", player().currentRegion.leader.name);
        assertEquals(2, player().stats[Empire.TERRITORIES]);
    }

    @Test
    public void officersShowFieldsAndAppointAGovernor() throws Exception {
        hubCommand(1);
        // The array is read before any presses, so its officers show the rank changes made
        // afterward.
        Officer[] listed = (Officer[]) field(GameScreen.strategyScreen, "listed");
        press(DOWN);
        press(FIRE);
        assertEquals(1, listed[1].stats[4]);
        assertEquals("太守", listed[1].getFieldText(4));
        assertEquals("曹操", listed[1].getFieldText(6));
        waitFor(() -> Screen.state == 10, 3000);
        // At state 10, DOWN 2 then FIRE appoints row 2. It takes rank 1 and becomes the selected
        // officer, while row 1 moves to rank 2.
        press(DOWN, 2);
        press(FIRE);
        assertEquals(2, listed[1].stats[4]);
        assertEquals(1, listed[2].stats[4]);
        assertSame(listed[2], player().selectedOfficer);
    }

    @Test
    public void recruitBuysTroopsAndRefusesWhatGoldCannotPay() throws Exception {
        hubCommand(2);
        // Three RIGHT steps buy 3000 troops for 1500 gold. Morale becomes (8000 * 60 + 3000 * 40)
        // / 11000 = 54.
        press(RIGHT, 3);
        press(FIRE);
        assertEquals(3500, player().stats[Empire.GOLD]);
        assertEquals(11000, player().stats[Empire.YIELD]);
        assertEquals((8000 * 60 + 3000 * 40) / 11000, player().stats[Empire.UPKEEP]);
        waitForHub();
        hubCommand(2);
        // At that rate, eight steps would cost 4000 gold, more than the 3500 left. The game shows
        // a message, returns to state 11, and leaves gold and troops unchanged.
        press(RIGHT, 8);
        press(FIRE);
        assertEquals(MESSAGE, Screen.state);
        waitFor(() -> Screen.state == 11, 3000);
        assertEquals(3500, player().stats[Empire.GOLD]);
        assertEquals(11000, player().stats[Empire.YIELD]);
    }

    @Test
    public void tradeBuysAndSellsGrainUpToTheCaps() throws Exception {
        hubCommand(3);
        // The purchase spends all 5000 gold at two grain per gold, taking grain from 8000 to
        // 18000.
        press(RIGHT, 11);
        press(FIRE);
        assertEquals(0, player().stats[Empire.GOLD]);
        assertEquals(8000 + 5000 * 2, player().stats[Empire.GRAIN]);
        waitForHub();
        hubCommand(3);
        // DOWN switches to selling. The sale empties all 18000 grain at half a gold each, giving
        // 9000 gold.
        press(DOWN);
        press(RIGHT, 19);
        press(FIRE);
        assertEquals(0, player().stats[Empire.GRAIN]);
        assertEquals(18000 / 2, player().stats[Empire.GOLD]);
    }

    @Test
    public void endTurnRestoresOfficersAndPaysIncome() throws Exception {
        Officer lord = player().currentRegion.leader;
        lord.active = false;
        // No force attacks: the roll picks the player's own force or none.
        GameScreen.random.setSeed(endTurnSeed(roll -> roll == 0 || roll >= 4));
        hubCommand(6);
        waitForHub();
        assertEquals(1, player().turns);
        assertTrue(lord.active);
        // Income is 300 gold and 500 grain for each of the player's 4 territories.
        assertEquals(5000 + 300 * 4, player().stats[Empire.GOLD]);
        assertEquals(8000 + 500 * 4, player().stats[Empire.GRAIN]);
    }
}
