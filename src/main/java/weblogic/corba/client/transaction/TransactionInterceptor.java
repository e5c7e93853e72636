/*
 * Client-side portable interceptor that sends a CosTransactions PropagationContext as service
 * context id 0 on outgoing requests. setTransaction stores a value in a PI Current slot, and
 * send_request reads the request's copy of that slot. If it holds a TransactionManagerImpl with a
 * context, send_request encodes the context and attaches it. The reply hooks do nothing;
 * getTxContext can decode a transaction context from a reply and returns null when none is
 * present.
 */
package weblogic.corba.client.transaction;

import java.io.Serializable;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import com.sun.corba.se.impl.logging.OMGSystemException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;

import weblogic.corba.j2ee.transaction.TransactionManagerImpl;

/**
 * The TransactionInterceptor is responsible for keeping track of the
 * Transaction Context associated with a client transaction.
 */

public final class TransactionInterceptor
  extends LocalObject
  implements ClientRequestInterceptor
{
  private static final boolean DEBUG = false;

  public static final String NAME = "TransactionInterceptor";

  // service context id of the transaction propagation context
  private static final int TX_CONTEXT = 0;

  // Portable Interceptor Parameters
  private Current piCurrent;
  private Codec codec;
  private int slot;

  public TransactionInterceptor(Current current, Codec codec, int slot)
  {
    super();
    this.piCurrent = current;
    this.codec = codec;
    this.slot = slot;
  }

  public String name()
  {
    return NAME;
  }

  public void setTransaction(UserTransaction ut)
    throws SystemException
  {
    try {
      // The singleton ORB from ORB.init() serves only as an Any factory.
      ORB orb = ORB.init();
      Any any = orb.create_any();
      if (ut != null) {
        // The cast needs a Serializable UserTransaction; otherwise the ClassCastException is
        // turned into a SystemException below.
        any.insert_Value((Serializable)ut);      
      }
      // Under portable interceptor semantics, slots set on the thread's Current are copied to each
      // request at invocation, which is where send_request reads them.
      piCurrent.set_slot(slot, any);
    } catch (InvalidSlot is) {
      throw new SystemException(is.getMessage());
    } catch (ClassCastException cce) {
      throw new SystemException(cce.getMessage());
    }
  }

  public void destroy()
  {
  }

  public void send_request(ClientRequestInfo _ri)
    throws ForwardRequest
  {
    try {
      // If the slot id is invalid, InvalidSlot is swallowed and the request goes out with no
      // transaction context.
      Any any = _ri.get_slot(slot);
      // An Any never given a value has a tk_null type code, so a cleared or never-set slot sends
      // nothing.
      if (!any.type().kind().equals(TCKind.tk_null)) {
        TransactionManagerImpl txManager = 
          (TransactionManagerImpl)
          any.extract_Value();
        if (txManager.get_txcontext() != null) {
          // The true flag replaces any transaction context already on the request.
          _ri.add_request_service_context(createTxContext(txManager.get_txcontext()), true);
        }
      }
    } catch(InvalidSlot is) {
    }
  }

  public void send_poll(ClientRequestInfo _ri)
  {
  }

  public void receive_reply(ClientRequestInfo _ri)
  {
  }

  public void receive_other(ClientRequestInfo _ri)
  {
  }

  public void receive_exception(ClientRequestInfo _ri)
    throws ForwardRequest
  {
  }

  /**
   * Returns null when the reply has no transaction context (INVALID_SERVICE_CONTEXT_ID) or
   * decoding fails; other BAD_PARAM minors are rethrown.
   */
  private PropagationContext getTxContext(ClientRequestInfo _ri)
  {
    try {
      ServiceContext cntx =
        _ri.get_reply_service_context(TransactionInterceptor.TX_CONTEXT);
      // The reply bytes are decoded with the PropagationContext type code; FormatMismatch or
      // TypeMismatch also makes the method return null.
      Any any = codec.decode_value(cntx.context_data,
                                   PropagationContextHelper.type());
      return PropagationContextHelper.extract(any);
    } catch(FormatMismatch fm) {
    } catch(TypeMismatch tm) {
    } catch(BAD_PARAM bp) {
      switch (bp.minor) {
      case OMGSystemException.INVALID_SERVICE_CONTEXT_ID:
        break;
      default:
        throw bp;
      }
    }
    return null;
  }

  /**
   * Encodes the PropagationContext with the codec into service context 0, or returns null if the
   * codec rejects the type.
   */
  private ServiceContext createTxContext(PropagationContext cntx)
  {
    try {
      ORB orb = ORB.init();
      Any any = orb.create_any();
      PropagationContextHelper.insert(any, cntx);
      byte[] b = codec.encode_value(any);
      return new ServiceContext(TransactionInterceptor.TX_CONTEXT, b);
    } catch(InvalidTypeForEncoding i) {
      return null;
    }
  }

  /**
   * Debug output helper that prefixes each message with the class name on standard error.
   */
  protected static void p(String s)
  {
    System.err.println("<TransactionInterceptor> " +  s);
  }
}
