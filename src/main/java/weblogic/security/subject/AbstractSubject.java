package weblogic.security.subject;

/**
 * A subject as the subject manager keeps it.
 */
public abstract class AbstractSubject {
}
