package weblogic.corba.j2ee.naming;

import org.omg.CORBA.ORB;

import weblogic.corba.client.naming.ClientORBHelper;

/**
 * Locates the ORBInfo of the current thread. The process has one helper; on the client it is
 * a ClientORBHelper.
 */
public abstract class ORBHelper {

  /**
   * Created when the class loads, so getORBHelper never returns null.
   */
  private static final ORBHelper helper = new ClientORBHelper();

  public static ORBHelper getORBHelper() {
    return helper;
  }

  public abstract ORBInfo getCurrent();

  public abstract void setCurrent(ORBInfo orb);

  public abstract ORBInfo createORBInfo(ORB orb);
}
