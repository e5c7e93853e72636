package weblogic.corba.iiop.cluster;

/**
 * Picks the replica after the current one, wrapping to the first.
 */
public final class RoundRobinSelector implements Selector {

	public static final Selector SELECTOR = new RoundRobinSelector();

	public int select(int current, int length) {
		// Current 2 of 3 gives 0. floorMod keeps the result non-negative: current -1 gives 0.
		return Math.floorMod(current + 1, length);
	}
}
