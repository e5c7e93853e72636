/*
 * ORB initializer that, after ORB setup, builds a CDR encapsulation codec for GIOP 1.2 and
 * registers a BiDirInterceptor that uses it. Any failure is rethrown as CORBA INTERNAL with the
 * original kept as its cause.
 */
package weblogic.corba.client.http;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

public class TunneledORBInitializer extends LocalObject implements ORBInitializer {
	private static final boolean DEBUG = false;

	// ORBInitializer methods
	
	public TunneledORBInitializer() {
	}
	
	
    public void pre_init(ORBInitInfo info) {
	}
	
	
    public void post_init(ORBInitInfo info) {
	    try {
			// The narrowed result is not kept.
			CurrentHelper.narrow(info.resolve_initial_references("PICurrent"));

			org.omg.IOP.CodecFactory codecFactory = CodecFactoryHelper.narrow(info.resolve_initial_references("CodecFactory"));
			Codec codec = codecFactory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1 , (byte)2));
	
		    info.add_client_request_interceptor (new BiDirInterceptor(codec));
	
		} catch (Throwable th) {
			INTERNAL ex = new INTERNAL(th.getMessage());
			ex.initCause(th);
			throw ex;
		}
	}

	
	protected static void p(String msg) {
		System.err.println("<TunneledORBInitializer> " + msg);
	}

}
