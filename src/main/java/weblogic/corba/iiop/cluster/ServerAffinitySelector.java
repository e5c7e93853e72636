package weblogic.corba.iiop.cluster;

/**
 * Selector of the "-affinity" algorithms: stays with the server already in use, as the sticky
 * selector does.
 */
public final class ServerAffinitySelector extends StickySelector {

	/**
	 * Its select is the one inherited from StickySelector.
	 */
	public static final Selector SELECTOR = new ServerAffinitySelector();
}
