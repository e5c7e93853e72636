/*
 * Part of the server stand-in (see StandIn): the server ORB's interceptor, which records what
 * each request carried.
 */
package standin;

import java.util.HexFormat;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;

import com.sun.corba.se.impl.interceptors.ORBInitInfoImpl;

import weblogic.corba.client.cluster.VendorInfoCluster;
import weblogic.corba.client.cluster.VendorInfoClusterHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class Interceptor extends LocalObject implements ORBInitializer, ServerRequestInterceptor {

	private String replica;
	private Codec codec;
	private ORB orb;

	public void pre_init(ORBInitInfo info) {
	}

	public void post_init(ORBInitInfo info) {
		Interceptor interceptor = new Interceptor();
		interceptor.replica = info.orb_id();
		interceptor.orb = ((ORBInitInfoImpl)info).getORB();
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
		ServiceContext cluster = context(ri, 0x42454103);
		if (cluster != null) {
			try {
				VendorInfoCluster vic = VendorInfoClusterHelper.extract(
					codec.decode_value(cluster.context_data, VendorInfoClusterHelper.type()));
				VendorInfoCluster view = StandIn.running.viewAfter(vic.version);
				if (view != null) {
					Any any = orb.create_any();
					VendorInfoClusterHelper.insert(any, view);
					ri.add_reply_service_context(new ServiceContext(0x42454103, codec.encode_value(any)), true);
				}
			} catch (UserException e) {
				System.out.println("standin: undecodable cluster context: " + e);
			}
		}
		SystemException failure = StandIn.running.takeFailure();
		if (failure != null) {
			throw failure;
		}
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
