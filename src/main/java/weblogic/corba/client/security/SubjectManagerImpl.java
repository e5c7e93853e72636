/*
 * Subject manager that keeps subjects on a DelegatingSubjectStack, with one
 * SubjectStackDelegateImpl registered at construction so pushes and pops also reach the ORB's
 * current subject; the kernel identity here is null.
 */
package weblogic.corba.client.security;

import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.DelegatingSubjectStack;
import weblogic.security.subject.SubjectManager;

public class SubjectManagerImpl
  extends SubjectManager
{

  private DelegatingSubjectStack stack;

  public SubjectManagerImpl()
  {
    stack = new DelegatingSubjectStack();
    // Without this delegate, stack changes would not be mirrored into the ORB current.
    addDelegate();
  }

  public DelegatingSubjectStack getStack()
  {
    return stack;
  }

  public void addDelegate()
  {
    // Each call registers another SubjectStackDelegateImpl, so calling it again after construction
    // adds a second delegate.
    stack.addDelegate(new SubjectStackDelegateImpl());
  }

  protected AbstractSubject getKernelIdentity()
  {
    return null;
  }

  public AbstractSubject getCurrentSubject(AbstractSubject kernelId)
  {
    return stack.getCurrentSubject(kernelId);
  }

  public void pushSubject(AbstractSubject kernelId, AbstractSubject subject)
  {
    stack.pushSubject(kernelId, subject);
  }

  public void popSubject(AbstractSubject kernelId)
  {
    stack.popSubject(kernelId);
  }
}
