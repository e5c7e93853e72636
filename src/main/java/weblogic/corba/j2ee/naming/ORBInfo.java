package weblogic.corba.j2ee.naming;

import javax.security.auth.Subject;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;

/**
 * An ORB together with what the calls made through it carry: the subject and the transaction.
 */
public abstract class ORBInfo {

  protected final ORB orb;

  /**
   * The ORB is fixed for this info's lifetime.
   */
  public ORBInfo(ORB orb) {
    this.orb = orb;
  }

  public abstract void setSubject(Subject subj);

  public abstract void setTransaction(UserTransaction current) throws SystemException;
}
