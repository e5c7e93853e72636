package weblogic.corba.client.naming;

import org.omg.CORBA.ORB;

import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;

/**
  * Utility class providing method to locate the current ORBInfo for this
  * thread, and to set and unset the current.
  * <p>
  * The current ORBInfo is kept in an inheritable thread-local.
  */

public class ClientORBHelper extends ORBHelper {

  private static final boolean DEBUG = false;

  /**
   * Per-helper, inheritable: threads started after setCurrent begin with the parent's ORBInfo, and
   * later changes in either thread are not shared.
   */
  private final ThreadLocal current = new InheritableThreadLocal();

  /**
    * Retrieves the current ORBInfo instance.
    *
    * @return The current ORBInfo for this thread, or null if none
    * has been set.
    */
  public ORBInfo getCurrent() {
    // Null when neither this thread nor its creator has set one.
    return (ORBInfo)current.get();
  }

  /**
    * Sets the current thread's ORBInfo to that which is supplied.
    *
    * @param orb ORBInfo instance to set.
    */
  public void setCurrent(ORBInfo orb) {
    current.set(orb);
  }

  /**
    * Creates a ClientORBInfo instance which wraps the supplied ORB
    * instance.
    *
    * @param orb ORB instance to use
    * @return New ClientORBInfo which wraps the ORB instance.
    */
  public ORBInfo createORBInfo(ORB orb) {
    // A new wrapper on every call; nothing is cached per ORB.
    return new ClientORBInfo( orb );
  }

  protected static void p(String s) {
    System.err.println("<ClientORBHelper> " + s);
  }
}
