/*
 * Client-side portable interceptor that attaches a CSIv2 security service context (id 15) for the
 * current thread's Subject to each outgoing request and tracks per-Subject security contexts
 * across replies. The constructor fetches a kernel identity once, and send_request passes it to
 * SubjectManager to find the current subject. When no cached MessageInContext exists for that
 * Subject, send_request decodes the target's mechanism list from its IOR and sends an
 * EstablishContext. Otherwise it resends the cached message. receive_reply caches a
 * MessageInContext when the server confirms a stateful context, and receive_exception drops that
 * cache and re-sends the request when the server reports the context as missing.
 */
package weblogic.corba.client.security;

import java.io.UnsupportedEncodingException;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.security.auth.Subject;

import com.sun.corba.se.impl.logging.OMGSystemException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.MTCompleteEstablishContext;
import org.omg.CSI.MTContextError;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;

import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

/**
 * The SecurityInterceptor is responsible for keeping track of the
 * Security Context associated with a Client's Subject.
 */

public final class SecurityInterceptor
  extends LocalObject
  implements ClientRequestInterceptor
{
  private static final boolean DEBUG = false;

  public static final String NAME = "SecurityInterceptor";

  /**
   * Service context id used both when adding the request context and when reading the reply
   * context.
   */
  public static final int SecurityAttributeService = 15;

  /**
   * Stays null if the privileged lookup is refused; it is passed as-is to getCurrentSubject on
   * every request.
   */
  private AbstractSubject kernelId = null;

  /**
   * Only CEMinor and CEMajorNoContext are compared against a reply's ContextError, in
   * receive_exception.
   */
  public int CEMinor = 1;

  public int CEMajorInvalidEvidence = 1;
  public int CEMajorInvalidMechanism = 2;
  public int CEMajorConflictingEvidence = 3;
  public int CEMajorNoContext = 4;

  private Current piCurrent;

  /**
   * Used both to CDR-encode outgoing SAS bodies and to decode the IOR component and reply
   * contexts.
   */
  private Codec codec;

  /**
   * Slot index in piCurrent that setSubject writes; the shown request path reads the subject from
   * SubjectManager instead.
   */
  private int slot;

  public SecurityInterceptor(Current current, Codec codec, int slot)
  {
    super();
    this.piCurrent = current;
    this.codec = codec;
    this.slot = slot;
    try {
      // Run as privileged so the kernel identity can be obtained even when the calling code lacks
      // the permission itself.
      kernelId = (AbstractSubject)AccessController.doPrivileged(
        SubjectManager.getKernelIdentityAction());
    } catch (java.security.AccessControlException ac) {
      kernelId = null;
    }
  }

  public String name()
  {
    return NAME;
  }

  public void setSubject(Subject subject)
  {
    try {
      // The argument-less ORB.init() returns the singleton ORB, used here only as a factory for
      // the Any.
      org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
      Any any = orb.create_any();
      // A null subject leaves the Any empty, so the slot is cleared rather than left holding an
      // older Subject.
      if (subject != null) {
        any.insert_Value(subject);      
      }
      piCurrent.set_slot(slot, any);
    } catch (InvalidSlot is) {
      // InvalidSlot is checked, so it is rethrown as an unchecked SecurityException.
      throw new SecurityException(is.getMessage());
    }
  }

  public void destroy()
  {
  }

  public void send_request(ClientRequestInfo ri)
    throws ForwardRequest
  {
    try {
      AbstractSubject subject =
        SubjectManager.getSubjectManager().getCurrentSubject(kernelId);

      if (subject != null) {
        // Assumes the subject manager hands out SubjectProxy instances; any other AbstractSubject
        // fails with an uncaught ClassCastException.
        Subject s = ((SubjectProxy)subject).getSubject();
        if (s != null) {
          ClientSecurityContext context = ClientSecurityContext.getClientContext(s);

          // No cached MessageInContext means either no context for this Subject yet, or one that
          // the server never confirmed as stateful, so a full EstablishContext is sent.
          if (context == null || context.getMessageInContext() == null) {
            // Takes the first CSI mechanism list component; a target without one makes this call
            // raise BAD_PARAM, handled in the catch below.
            TaggedComponent component =
              ri.get_effective_components(TAG_CSI_SEC_MECH_LIST.value)[0];
            ServiceContext cntx = createEstablishContext(component, s);
            // The true flag replaces any security context already on the request instead of
            // raising BAD_INV_ORDER.
            ri.add_request_service_context(cntx, true);
          } else {
            ri.add_request_service_context(context.getMessageInContext(),
                                           true);
          }
        }
      }
    } catch(BAD_PARAM bp) {
      // BAD_PARAM INVALID_COMPONENT_ID is swallowed, so the request proceeds with no security
      // context; any other minor is rethrown. UserException and encoding errors are also dropped
      // the same way.
      switch (bp.minor) {
      case OMGSystemException.INVALID_COMPONENT_ID:
        break;
      default:
          throw bp;
      }
    } catch(UserException ue) {
    } catch (UnsupportedEncodingException uee) {
    }
  }

  public void send_poll(ClientRequestInfo ri)
  {
  }

  public void receive_reply(ClientRequestInfo ri)
  {
    try {
      // Null when the reply carries no SAS context; a ContextError body instead throws MARSHAL,
      // which the UserException catch does not stop, so it leaves receive_reply.
      CompleteEstablishContext context = getCompleteEstablishContext(ri);
      if (context != null) {
        // Only stateful contexts are cached; after a stateless reply the next request sends a full
        // EstablishContext again.
        if (context.context_stateful) {
          ClientSecurityContext cc =
            ClientSecurityContext.getClientContext(context.client_context_id);
          // Builds the reusable MessageInContext from the server-assigned context id so later
          // requests from this Subject skip establishment.
          cc.setMessageInContext(createMessageInContext(context.client_context_id));
        }
      }
    } catch(UserException ue) {
    }
  }

  public void receive_other(ClientRequestInfo ri)
  {
  }

  public void receive_exception(ClientRequestInfo ri)
    throws ForwardRequest
  {
    try {
      ContextError ce = getContextError(ri);
      // Reacts only to minor 1 with major 4, the server saying it no longer holds the referenced
      // context.
      if (ce != null &&
          (ce.minor_status == CEMinor) &&
          (ce.major_status == CEMajorNoContext)) {
        ClientSecurityContext cc =
          ClientSecurityContext.getClientContext(ce.client_context_id);
        // Retries only if a cached context existed, so a second NoContext error for the same id
        // finds nothing and the exception propagates instead of looping.
        if (cc != null) {
          // Removing the cache first makes the re-sent request take the EstablishContext branch in
          // send_request.
          ClientSecurityContext.removeClientContext(ce.client_context_id);
          // ForwardRequest to the same effective target makes the ORB reissue the call there.
          throw new ForwardRequest(ri.effective_target());
        } 
      }
    } catch(TypeMismatch tm) {
    } catch(FormatMismatch fm) {
    }
  }

  /**
   * Decodes the target's CompoundSecMechList from the IOR component, builds an EstablishContext
   * for the Subject against it, and returns it CDR-encoded as service context 15.
   */
  private ServiceContext createEstablishContext(TaggedComponent component,
                                                Subject subject)
    throws InvalidTypeForEncoding,
           UnsupportedEncodingException,
           FormatMismatch,
           TypeMismatch
  {
    Any any = codec.decode_value(component.component_data,
      CompoundSecMechListHelper.type());
    CompoundSecMechListImpl mechList =
      new CompoundSecMechListImpl(CompoundSecMechListHelper.extract(any),
        codec);

    SASContextBody body = new SASContextBody();
    EstablishContextImpl establishCtxt =
      new EstablishContextImpl(mechList, subject, codec);
    body.establish_msg(establishCtxt.getContext());
    // Reuses the Any from the decode step, replacing its mechanism-list contents with the SAS body
    // before encoding.
    SASContextBodyHelper.insert(any, body);
    byte[] b = codec.encode_value(any);
    return new ServiceContext(SecurityAttributeService, b);
  }

  /**
   * Builds the short-form message that refers to an already established context by id; false means
   * the server is not asked to discard it.
   */
  private ServiceContext createMessageInContext(long contextId)
    throws InvalidTypeForEncoding,
    FormatMismatch
  {
    SASContextBody body = new SASContextBody();
    MessageInContext context = new MessageInContext(contextId, false);
    body.in_context_msg(context);

    org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
    Any any = orb.create_any();
    SASContextBodyHelper.insert(any, body);
    byte[] b = codec.encode_value(any);
    return new ServiceContext(SecurityAttributeService, b);
  }

  /**
   * Returns the CompleteEstablishContext from the reply, or null when the reply has no SAS context
   * (INVALID_SERVICE_CONTEXT_ID); any other BAD_PARAM minor is rethrown.
   */
  private CompleteEstablishContext getCompleteEstablishContext(ClientRequestInfo ri)
    throws TypeMismatch,
           FormatMismatch
  {
    CompleteEstablishContext cec = null;
    try {
      ServiceContext cntx =
        ri.get_reply_service_context(SecurityAttributeService);
      Any any = codec.decode_value(cntx.context_data, SASContextBodyHelper.type());
      SASContextBody body = SASContextBodyHelper.extract(any);

      switch(body.discriminator())
      {
      case MTCompleteEstablishContext.value:
        cec = body.complete_msg();
        break;
      case MTContextError.value:
        // An error body in a normal reply is turned into a MARSHAL system exception rather than
        // returned.
        throw new org.omg.CORBA.MARSHAL("CSI authentication error");
      default:
        throw new org.omg.CORBA.MARSHAL("Unsupported CSI reply");
      }
    } catch(org.omg.CORBA.BAD_PARAM bp) {
      switch (bp.minor) {
      case OMGSystemException.INVALID_SERVICE_CONTEXT_ID:
        break;
      default:
        throw bp;
      }
    }

    return cec;
  }

  /**
   * Returns the ContextError from a SYSTEM_EXCEPTION reply's SAS context, or null for other reply
   * statuses, a missing context, or a non-error body.
   */
  private ContextError getContextError(ClientRequestInfo ri)
    throws TypeMismatch,
           FormatMismatch
  {
    ContextError ce = null;
    if (ri.reply_status() != SYSTEM_EXCEPTION.value)
      return null;
    try {
      ServiceContext cntx =
        ri.get_reply_service_context(SecurityAttributeService);
      Any any = codec.decode_value(cntx.context_data,
        SASContextBodyHelper.type());
      SASContextBody body = SASContextBodyHelper.extract(any);

      if (body.discriminator() == MTContextError.value) {
        ce = body.error_msg();
      }
    } catch(org.omg.CORBA.BAD_PARAM bp) {
      switch (bp.minor) {
      case OMGSystemException.INVALID_SERVICE_CONTEXT_ID:
        break;
      default:
        throw bp;
      }
    } catch (NullPointerException npe) {
    }

    return ce;
  }

  /**
   * Debug output helper; every message is prefixed with the class name on standard error.
   */
  protected static void p(String s)
  {
    System.err.println("<SecurityInterceptor> " +  s);
  }
}
