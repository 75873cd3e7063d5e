/*
 * Holds one officer's stats and links to its city and empire. getFieldText turns a field index
 * into display text. Indices 4, 6, 7 and 8 come from the rank table, the region leader, the city
 * and the empire. Any other index comes from stats, with negative values shown as the placeholder.
 */
package unnamed;

public final class Officer {
	// Rank designations.
	public static String[] rankNames = new String[]{
		"君主", "太守", "普通", "在野", "俘虜"
	};
	public static String emptyText = "---";

	// Officer's name.
	public String name = null;

	// Officer's attributes; stats[4] is the rank index.
	public int[] stats = new int[6];

	public int upkeep = 0;
	// Status bits.
	public int statusBits = 0;

	public int experience = 0;

	public int loyalty = 0;

	public City city = null;

	public Empire empire = null;

	public boolean active = true;

	public boolean ready = true;

	public boolean locked = false;

	public final String getFieldText(int i) {
		if (i == 6) {
			if ((stats[4] == 3) || (stats[4] == 4)) {
				return emptyText;
			} else {
				return empire.currentRegion.leader.name;
			}
		} else if (i == 4) {
			return rankNames[stats[4]];
		} else if (i == 8) {
			return empire.name;
		} else if (i == 7) {
			if (city == null) {
				return emptyText;
			} else {
				return city.name;
			}
		} else {
			int v = stats[i];
			return (v < 0) ? emptyText : (v + "");
		}
	}

	public static int getMaxStat() { // 最大属性值
		return 10000;
	}

	/**
	 * Only when stats[5] is positive is it folded into the empire's yield at this officer's
	 * upkeep, with the city's grain added to the empire's gold. stats[5], upkeep and city are
	 * cleared either way.
	 */
	public final void release() {
		if (stats[5] > 0) {
			empire.addYield(stats[5], upkeep);
			if (city != null) {
				empire.adjustStat(Empire.GOLD, city.grain);
			}
		}
		stats[5] = 0;
		upkeep = 0;
		city = null;
	}

	public final String toString() {
		return name;
	}

	public final int statusBit(int index) {
		// Index 8 reads bit 0 and index 1 reads bit 7, so statusBits 0x80 gives statusBit(1) == 1.
		return statusBits >> (8 - index) & 1;
	}
}
