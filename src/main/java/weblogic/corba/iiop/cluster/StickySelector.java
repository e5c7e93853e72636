package weblogic.corba.iiop.cluster;

/**
 * Keeps the current replica; when the index is past the end, as after a failed replica was
 * removed, it starts again at the first.
 */
public class StickySelector implements Selector {

	public static final Selector SELECTOR = new StickySelector();

	public int select(int current, int length) {
		// Current 3 with 2 replicas gives 0, and so does -1.
		return (current >= 0 && current < length) ? current : 0;
	}
}
