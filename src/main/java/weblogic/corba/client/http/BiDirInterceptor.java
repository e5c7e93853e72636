/*
 * Client request interceptor that adds a BiDirectional IIOP service context, advertising a listen
 * point, to each outgoing request once a listen point is known. A static global listen point is
 * set through setGlobalListenPoint. Each interceptor re-encodes its cached service context with
 * its own codec when it sees that global change, and attaches nothing while none has been set.
 */
package weblogic.corba.client.http;

import java.net.UnknownHostException;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IIOP.BiDirIIOPServiceContext;
import org.omg.IIOP.BiDirIIOPServiceContextHelper;
import org.omg.IIOP.ListenPoint;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 *	Class to handle BiDir connections for an ORB.
 */
public final class BiDirInterceptor extends LocalObject implements ClientRequestInterceptor {
	private static final boolean DEBUG = false;

	private final Codec codec;
	private ServiceContext info;
	private ListenPoint listenPoint = null;
	/**
	 * volatile, so a listen point set on one thread is seen by send_request on other threads.
	 */
	private static volatile ListenPoint globalListenPoint = null;
    /**
     * Service context id used for the BiDir IIOP context.
     */
    private static final int BI_DIR_IIOP = 5;

	
	public BiDirInterceptor(Codec codec) throws UnknownHostException {
		this.codec = codec;
	}

	
	static final void setGlobalListenPoint(ListenPoint lp) {
		globalListenPoint = lp;
	}
	

	private final synchronized void setListenPoint(ListenPoint lp) {
		// Compared by reference: only a different ListenPoint object triggers re-encoding, and
		// otherwise the cached context is reused.
		if (lp != listenPoint) {
			byte[] context = null;
			try {
				Any any = ORB.init().create_any();		
				BiDirIIOPServiceContextHelper.insert(any, new BiDirIIOPServiceContext(new ListenPoint[] { lp}));
				context = codec.encode_value(any);
			} catch (InvalidTypeForEncoding ex) {
			}

			info = new ServiceContext(BI_DIR_IIOP, context);
			listenPoint = lp;						
		}
	}
	

	// org.omg.CORBA.Interceptor methods

	/**
	 * Name of the interceptor;
	 */
	public String name() {
		return "BiDirInterceptor";
	}
	
	
	/**
	 *	Destructor called from ORB.destroy()
	 */
	public void destroy() {
	}


	// ClientRequestInterceptor methods

    /**
     *	Called on sending a request
     */
	public synchronized void send_request(ClientRequestInfo ri) throws ForwardRequest {
		// A null global never clears an existing listen point, so the last one set stays in use.
		if (listenPoint != globalListenPoint && globalListenPoint != null) {
			setListenPoint(globalListenPoint);
		}
		
		// The second argument true replaces any context with the same id already on the request.
		if (listenPoint != null)
			ri.add_request_service_context(info, true);			
	}
	
	
    public void send_poll(ClientRequestInfo ri) {
	}
	
	
    public void receive_reply(ClientRequestInfo ri) {
	}
	
	
    public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
	}
	
	
	public void receive_other(ClientRequestInfo ri) {
	}


	protected static void p(String msg) {
		System.err.println("<BiDirInterceptor> " + msg);
	}
}
