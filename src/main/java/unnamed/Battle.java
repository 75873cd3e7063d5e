package unnamed;

public final class Battle {
	// References to the officers and regions involved. 
	public Officer[] units = null;
	public FrameData region = null;

	// Accumulates change to gold and food for involved officer's cities.
	public int goldChange = 0;
	public int foodChange = 0;

	// Total cost to units involved in attack.
	public int totalCost = 0;
	public int totalTroops = 0;
	public boolean running = true;

	/**
	 * units must be non-empty. Cost per officer is stats[1] * upkeep * city troops / 10, e.g. 5 *
	 * 3 * 40 / 10 = 60. totalTroops is not reset here.
	 */
	public final void initialize(Officer[] cs) {
		units = cs;
		totalCost = 0;
		for (int i = 0; i < units.length; i++) {
			units[i].active = false;
			totalCost += units[i].stats[1] * units[i].upkeep * units[i].city.troops / 10;
			totalTroops += units[i].stats[5];
		}
		region = units[0].empire.currentRegion;
	}

	/**
	 * Gold and food go to the first officer's empire, clamped by adjustStat.
	 */
	public final void settle() {
		for (int i = 0; i < units.length; i++)
			units[i].release();
		units[0].empire.adjustStat(Empire.GOLD, goldChange);
		units[0].empire.adjustStat(Empire.GRAIN, foodChange);
	}
}
