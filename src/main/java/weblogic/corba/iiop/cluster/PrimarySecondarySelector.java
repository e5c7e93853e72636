package weblogic.corba.iiop.cluster;

/**
 * Always picks the primary, the first replica; a failed primary is removed from the list, so
 * the secondary then stands first.
 */
public final class PrimarySecondarySelector implements Selector {

	public static final Selector SELECTOR = new PrimarySecondarySelector();

	public int select(int current, int length) {
		// current and length are ignored, so even an empty list gets index 0.
		return 0;
	}
}
