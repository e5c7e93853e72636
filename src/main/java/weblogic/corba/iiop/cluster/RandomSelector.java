/*
 * Load-balancing selector that ignores the current replica.
 */
package weblogic.corba.iiop.cluster;

import java.util.Random;

/**
 * Picks a replica at random.
 */
public final class RandomSelector implements Selector {

	public static final Selector SELECTOR = new RandomSelector();

	private final Random random = new Random();

	public int select(int current, int length) {
		// With length 0, nextInt throws IllegalArgumentException.
		return random.nextInt(length);
	}
}
