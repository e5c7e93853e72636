/*
 * Subject stack delegate that mirrors each push or pop into the ORB helper's current by calling
 * setSubject with the underlying JAAS Subject, or null. getCurrentSubject passes the subject
 * through unchanged, and addDelegate appends delegates to the end of a singly linked chain.
 */
package weblogic.corba.client.security;

import javax.security.auth.Subject;

import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectProxy;
import weblogic.security.subject.SubjectStackDelegate;

public class SubjectStackDelegateImpl
  implements SubjectStackDelegate
{

  /**
   * Head of the rest of the delegate chain; only addDelegate reads it.
   */
  private SubjectStackDelegate next;
  private static final boolean DEBUG=false;

  public AbstractSubject getCurrentSubject(AbstractSubject kernelId,
                                           AbstractSubject subject)
  {
    return subject;
  }

  public void pushSubject(AbstractSubject kernelId, AbstractSubject subject)
  {
    Subject s = null;
    if (subject != null) {
      // Cast assumes SubjectProxy; a null subject clears the ORB current instead.
      s = ((SubjectProxy)subject).getSubject();
    }
    ORBHelper.getORBHelper().getCurrent().setSubject(s);
  }

  public void popSubject(AbstractSubject kernelId, AbstractSubject subject)
  {
    Subject s = null;
    if (subject != null) {
      s = ((SubjectProxy)subject).getSubject();
    }
    // Sets the ORB current to the Subject this method is given, or null.
    ORBHelper.getORBHelper().getCurrent().setSubject(s);
  }

  public void addDelegate(SubjectStackDelegate delegate)
  {
    if (next == null) {
      next = delegate;
    } else {
      // Recurses down the chain so a new delegate always goes last; with three delegates added,
      // the third lands on the second's next.
      next.addDelegate(delegate);
    }
  }

  protected static void p(String s)
  {
    System.err.println("<SubjectStackDelegateImpl> " +  s);
  }
}
