/*
 * Unit-tests a bare Empire without the emulator: adjustStat clamping to each cap and returning the
 * change actually applied, addYield keeping a troop-weighted morale, and listOfficers filtering
 * ranks by a bit mask while including or leaving out inactive officers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Empire rules the strategy commands rest on.
 */
public class EmpireTest {
    @Test
    public void adjustStatClampsToEachCap() {
        Empire e = new Empire();
        e.stats[Empire.GOLD] = 99990;
        // Gold 99990 + 50 is clamped to 99999, so the returned change is 9.
        assertEquals(9, e.adjustStat(Empire.GOLD, 50));
        e.stats[Empire.GRAIN] = 30;
        // Grain 30 - 50 stops at 0, so the returned change is -30.
        assertEquals(-30, e.adjustStat(Empire.GRAIN, -50));
        assertEquals(999999, e.adjustStat(Empire.YIELD, 1000000));
        assertEquals(100, e.adjustStat(Empire.TERRITORIES, 150));
    }

    @Test
    public void addYieldKeepsTheWeightedMorale() {
        Empire e = new Empire();
        // Morale is weighted by troops: (100 * 4 + 100 * 10) / 200 = 7.
        e.addYield(100, 4);
        e.addYield(100, 10);
        assertEquals(200, e.stats[Empire.YIELD]);
        assertEquals(7, e.stats[Empire.UPKEEP]);
        // Under 100 troops the morale is dropped.
        e.adjustStat(Empire.YIELD, -150);
        assertEquals(0, e.stats[Empire.UPKEEP]);
    }

    @Test
    public void listOfficersPicksRanksByMaskAndInactiveByFlag() {
        Empire e = new Empire();
        int[] ranks = {0, 1, 2, 3};
        for (int rank : ranks) {
            Officer o = new Officer();
            o.stats[4] = rank;
            e.addOfficer(o);
        }
        ((Officer) e.officers.elementAt(2)).active = false;
        // Mask 6 sets bits 1 and 2, so it picks ranks 1 and 2. The flag true also counts the
        // inactive rank 2, giving 2, while false leaves only rank 1. Mask 16 matches none of ranks
        // 0 to 3.
        assertEquals(2, e.listOfficers(6, true).length);
        assertEquals(1, e.listOfficers(6, false).length);
        assertEquals(0, e.listOfficers(16, true).length);
    }
}
