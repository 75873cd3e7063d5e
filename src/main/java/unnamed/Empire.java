/*
 * Tracks one faction's totals in the stats array and the officers it manages. adjustStat is the
 * clamped way to change a total; addYield uses it too, keeping UPKEEP as the yield-weighted
 * average rate. setSelected, addOfficer and removeOfficer keep selectedOfficer consistent with the
 * rank values 1 and 2. listOfficers filters officers by a bitmask of ranks.
 */
package unnamed;

import java.util.Vector;

public final class Empire {
	public static byte[] recordBuffer = null;

	// Indices into stats.
	public final static int GOLD = 0;
	public final static int GRAIN = 1;
	public final static int ACTION_POINTS = 2;
	public final static int STORAGE = 3;
	public final static int TERRITORIES = 4;
	public final static int OFFICERS = 5;
	public final static int YIELD = 6;
	public final static int UPKEEP = 7;

	// A brief summary of the over-all status of the empire.
	public int[] stats = new int[8];

	public FrameData currentRegion = null;

	// The officer currently selected.
	public Officer selectedOfficer = null;

	public Vector officers = new Vector();
	public int turns = 0;
	public int rate = 0;	// Exchange rate.
	public String name = null;

	public boolean[] flags = new boolean[]{
		true, true, true, true, true
	};

	// stats[4] of an officer holds its rank; 1 and 2 swap on selection.
	public final void setSelected(Officer officer) {
		if ((selectedOfficer != null) && (selectedOfficer.stats[4] == 1)) {
			selectedOfficer.stats[4] = 2;
		}

		selectedOfficer = officer;

		if ((selectedOfficer != null) && (selectedOfficer.stats[4] == 2)) {
			selectedOfficer.stats[4] = 1;
		}
	}

	/**
	 * Clamps the change so the stat stays between 0 and its cap, and returns the amount applied.
	 * The caps are 999999 for ACTION_POINTS and YIELD, 99999 for GOLD and GRAIN, and 100
	 * otherwise. For example, gold 99990 plus 50 applies 9, and gold 30 minus 50 applies -30.
	 */
	public final int adjustStat(int index, int val) {
		if (val < 0) {
			val = Math.max(0 - stats[index], val);
		} else {
			if (index == ACTION_POINTS) {
				val = Math.min(val, 999999 - stats[index]);
			} else if ((index == GOLD) || (index == GRAIN)) {
				val = Math.min(99999 - stats[index], val);
			} else if (index == YIELD) {
				val = Math.min(val, 999999 - stats[index]);
			} else {
				val = Math.min(val, 100 - stats[index]);
			}
		}

		stats[index] += val;
		// UPKEEP is zeroed whenever YIELD ends below 100, whichever index was changed.
		if (stats[YIELD] < 100) {
			stats[UPKEEP] = 0;
		}
		return val;
	}

	// Adds officer to management list
	public final void addOfficer(Officer o) {
		o.empire = this;
		if ((currentRegion != null) && (currentRegion.leader == o)) {
			setSelected(o);
		}
		officers.addElement(o);
	}

	// Removes officer from management list
	public final void removeOfficer(Officer o) {
		o.empire = null;

		officers.removeElement(o);
		if (selectedOfficer == o) {
			setSelected(null);
		}

		// currentRegion is dropped once no remaining officer has rank 0, 1 or 2, which includes an
		// empty list.
		if (allIdle()) {
			currentRegion = null;
		}
	}
        
	public final Officer[] listOfficers(int mask, boolean flag) {
		Vector vector = new Vector();

		for (int i = 0; i < officers.size(); i++) {
			Officer o = null;
			// Bit stats[4] of mask selects ranks, so mask 6 keeps ranks 1 and 2. Inactive officers
			// pass only when flag is true.
			if ((((o = ((Officer) officers.elementAt(i))).active) || flag) && ((mask >> o.stats[4] & 1) == 1)) {
				vector.addElement(o);
			}
		}
		Officer[] cs = new Officer[vector.size()];
		vector.copyInto(cs);
		return cs;
	}
        
	private boolean allIdle() {
		for (int i = 0; i < officers.size(); i++) {
			Officer c = (Officer) officers.elementAt(i);
			if ((c.stats[4] == 2) || (c.stats[4] == 1) || (c.stats[4] == 0)) {
				return false;
			}
		}
		return true;
	}

	public final void addYield(int troops, int rate) {
		// Weighted average: upkeep 10 over yield 200, plus 100 troops at rate 40, gives (2000 +
		// 4000) / 300 = 20. The sum counts all troops even if adjustStat clamps YIELD.
		int total = stats[UPKEEP] * stats[YIELD];
		total += troops * rate;
		adjustStat(YIELD, troops);
		if (stats[YIELD] == 0) {
			// With YIELD at 0 the division is skipped, and adjustStat has already set UPKEEP to 0.
			return;
		}

		stats[UPKEEP] = Math.max(0, total / stats[YIELD]);
	}

	public final int maxGain() {
		// The smaller of two amounts: the room left under the 99999 grain cap, and gold times
		// rate.
		return Math.min(99999 - stats[GRAIN], stats[GOLD] * rate);
	}

	public final int maxLoss() {
		return Math.min((99999 - stats[GOLD]) * rate, stats[GRAIN]);
	}
}
