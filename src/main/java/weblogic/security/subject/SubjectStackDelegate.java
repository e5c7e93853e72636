package weblogic.security.subject;

/**
 * A link in the chain that a DelegatingSubjectStack hands its subjects to.
 */
public interface SubjectStackDelegate {

  /**
   * Given the stack's top subject, possibly null; returns the subject to use.
   */
  AbstractSubject getCurrentSubject(AbstractSubject kernelId, AbstractSubject subject);

  void pushSubject(AbstractSubject kernelId, AbstractSubject subject);

  /**
   * Called after a pop with the subject that is now current, or null.
   */
  void popSubject(AbstractSubject kernelId, AbstractSubject subject);

  /**
   * DelegatingSubjectStack hands every delegate after the first to the first one through this.
   */
  void addDelegate(SubjectStackDelegate delegate);
}
