package weblogic.security.subject;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A per-thread stack of subjects that hands each change on to a chain of delegates.
 */
public class DelegatingSubjectStack {

  private final ThreadLocal stack = new ThreadLocal() {
    protected Object initialValue() {
      return new ArrayDeque();
    }
  };

  /**
   * The delegate chain is shared by all threads, while the stack is per thread.
   */
  private SubjectStackDelegate delegate = null;

  public void addDelegate(SubjectStackDelegate d) {
    // Later delegates go to the first one, which extends the chain.
    if (delegate == null) {
      delegate = d;
    } else {
      delegate.addDelegate(d);
    }
  }

  private Deque subjects() {
    return (Deque)stack.get();
  }

  public AbstractSubject getCurrentSubject(AbstractSubject kernelId) {
    // Null when the thread's stack is empty.
    AbstractSubject subject = (AbstractSubject)subjects().peek();
    return delegate == null ? subject : delegate.getCurrentSubject(kernelId, subject);
  }

  public void pushSubject(AbstractSubject kernelId, AbstractSubject subject) {
    // ArrayDeque rejects null, so pushing null throws.
    subjects().push(subject);
    if (delegate != null) {
      delegate.pushSubject(kernelId, subject);
    }
  }

  /**
   * Removes the top subject; the delegates are handed the one that is current after it.
   */
  public void popSubject(AbstractSubject kernelId) {
    // Popping an empty stack throws NoSuchElementException.
    subjects().pop();
    if (delegate != null) {
      delegate.popSubject(kernelId, (AbstractSubject)subjects().peek());
    }
  }
}
