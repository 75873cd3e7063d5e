package unnamed;

/**
 * troops scales attack cost in Battle. grain goes to the empire's gold when an officer is
 * released.
 */
public final class City {
	// Name of the city.
	public String name = null;

	public int gold = 0;
	public int grain = 0;

	public int troops = 0;

	// 0 infantry, 1 cavalry, 2 archers, 3 crossbows.
	public int troopType = 0;
	// Attack power in percent, 100 plain.
	public int attackRate = 100;

	public boolean active = true;
}
