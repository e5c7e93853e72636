package weblogic.security.subject;

import java.security.PrivilegedAction;

import weblogic.corba.client.security.SubjectManagerImpl;

/**
 * Keeps the subject that the current thread runs as. The process has one manager; on the
 * client it is a SubjectManagerImpl.
 */
public abstract class SubjectManager {

  /**
   * Created when the class loads, so getSubjectManager never returns null.
   */
  private static final SubjectManager manager = new SubjectManagerImpl();

  public static SubjectManager getSubjectManager() {
    return manager;
  }

  /**
   * An action answering the manager's kernel identity.
   */
  public static PrivilegedAction getKernelIdentityAction() {
    // The identity is looked up each time the action runs, not when it is created.
    return new PrivilegedAction() {
      public Object run() {
        return getSubjectManager().getKernelIdentity();
      }
    };
  }

  protected abstract AbstractSubject getKernelIdentity();

  public abstract AbstractSubject getCurrentSubject(AbstractSubject kernelId);

  public abstract void pushSubject(AbstractSubject kernelId, AbstractSubject subject);

  public abstract void popSubject(AbstractSubject kernelId);
}
