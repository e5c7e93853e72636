package weblogic.corba.client.security;

import java.util.HashMap;

import javax.security.auth.Subject;

import org.omg.IOP.ServiceContext;

/**
 * A client's CSIv2 security context with a target, found by its Subject and by its
 * client_context_id. Once the target confirms the context as stateful, it holds the short
 * MessageInContext that later requests carry instead of the full evidence.
 */
public final class ClientSecurityContext
{
  /**
   * Subject overrides equals over its principals and credentials, so two subjects holding the same
   * ones share a context. Entries stay until removeClientContext.
   */
  private static final HashMap bySubject = new HashMap();
  private static final HashMap byId = new HashMap();
  /**
   * Ids start at 1, so 0 stays free for the stateless messages in EstablishContextImpl.
   */
  private static long nextId = 1;

  private final long id;
  private final Subject subject;
  private ServiceContext messageInContext = null;

  private ClientSecurityContext(long id, Subject subject)
  {
    this.id = id;
    this.subject = subject;
  }

  /**
   * Returns the subject's context, creating it with a new client_context_id when there is none.
   */
  static synchronized ClientSecurityContext createClientContext(Subject subject)
  {
    ClientSecurityContext context = getClientContext(subject);
    if (context == null) {
      // Under the class lock, so two threads cannot both create a context for one subject.
      context = new ClientSecurityContext(nextId++, subject);
      bySubject.put(subject, context);
      byId.put(Long.valueOf(context.id), context);
    }
    return context;
  }

  public static synchronized ClientSecurityContext getClientContext(Subject subject)
  {
    return (ClientSecurityContext)bySubject.get(subject);
  }

  public static synchronized ClientSecurityContext getClientContext(long id)
  {
    return (ClientSecurityContext)byId.get(Long.valueOf(id));
  }

  /**
   * An unknown id is ignored.
   */
  public static synchronized void removeClientContext(long id)
  {
    ClientSecurityContext context = (ClientSecurityContext)byId.remove(Long.valueOf(id));
    if (context != null) {
      bySubject.remove(context.subject);
    }
  }

  public long getContextId()
  {
    return id;
  }

  /**
   * Null until the target has confirmed the context.
   */
  public synchronized ServiceContext getMessageInContext()
  {
    return messageInContext;
  }

  public synchronized void setMessageInContext(ServiceContext messageInContext)
  {
    this.messageInContext = messageInContext;
  }
}
