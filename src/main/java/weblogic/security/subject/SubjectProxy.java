/*
 * Lets a JAAS Subject be pushed onto the subject manager, which holds AbstractSubjects; getSubject
 * returns that same reference.
 */
package weblogic.security.subject;

import javax.security.auth.Subject;

/**
 * An AbstractSubject wrapping a JAAS Subject.
 */
public class SubjectProxy extends AbstractSubject {

  private final Subject subject;

  public SubjectProxy(Subject subject) {
    this.subject = subject;
  }

  public Subject getSubject() {
    return subject;
  }
}
