package weblogic.corba.iiop.cluster;

/**
 * Chooses the replica to call next for a cluster load balancing algorithm.
 */
public interface Selector {

	/**
	 * Returns the index, in [0, length), of the replica to call after the one at current.
	 */
	int select(int current, int length);
}
