/*
 * Part of the server stand-in (see StandIn): the server ORB's interceptor, which records what
 * each request carried.
 */
package standin;

import java.util.HexFormat;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.UserException;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class Interceptor extends LocalObject implements ORBInitializer, ServerRequestInterceptor {

	private String replica;
	private Codec codec;

	public void pre_init(ORBInitInfo info) {
	}

	public void post_init(ORBInitInfo info) {
		Interceptor interceptor = new Interceptor();
		interceptor.replica = info.orb_id();
		try {
			interceptor.codec = info.codec_factory().create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
			info.add_server_request_interceptor(interceptor);
		} catch (Exception e) {
			throw new org.omg.CORBA.INTERNAL(e.toString());
		}
	}

	public String name() {
		return "StandInInterceptor";
	}

	public void destroy() {
	}

	public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
		StandIn.record(new StandIn.Record(replica, ri.operation(), otid(ri)));
	}

	/** The service context of the id, or null when the request carries none. */
	private static ServiceContext context(ServerRequestInfo ri, int id) {
		try {
			return ri.get_request_service_context(id);
		} catch (BAD_PARAM e) {
			return null;
		}
	}

	/** The otid of the transaction context (service context 0), in hex. */
	private String otid(ServerRequestInfo ri) {
		ServiceContext sc = context(ri, 0);
		if (sc == null) return null;
		try {
			PropagationContext pc = PropagationContextHelper.extract(
				codec.decode_value(sc.context_data, PropagationContextHelper.type()));
			return HexFormat.of().formatHex(pc.current.otid.tid);
		} catch (UserException e) {
			return "undecodable";
		}
	}

	public void receive_request(ServerRequestInfo ri) {
	}

	public void send_reply(ServerRequestInfo ri) {
	}

	public void send_exception(ServerRequestInfo ri) {
	}

	public void send_other(ServerRequestInfo ri) {
	}
}
