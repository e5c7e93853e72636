/*
 * Part of the server stand-in (see StandIn): the server ORB's interceptor, which records what
 * each request carried.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.MTMessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IIOP.BiDirIIOPServiceContextHelper;
import org.omg.IIOP.ListenPoint;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ForwardRequest;

import com.sun.corba.se.impl.interceptors.ORBInitInfoImpl;
import com.sun.corba.se.spi.legacy.interceptor.RequestInfoExt;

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
		StandIn.record(new StandIn.Record(replica, ri.operation(), user(ri), otid(ri), listenPoint(ri)));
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
				StandIn.log("undecodable cluster context: " + e);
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

	/**
	 * The user that the SAS context (service context 15) authenticates. A known context or good
	 * credentials pass, and a stateful EstablishContext is answered with CompleteEstablishContext;
	 * anything else is answered with ContextError and NO_PERMISSION.
	 */
	private String user(ServerRequestInfo ri) {
		ServiceContext sc = context(ri, 15);
		if (sc == null) return null;
		long id = 0;
		try {
			SASContextBody body = SASContextBodyHelper.extract(
				codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
			if (body.discriminator() == MTMessageInContext.value) {
				id = body.in_context_msg().client_context_id;
				String user = StandIn.running.user(id);
				if (user == null) throw refuse(ri, id, 4);
				return user + " in context " + id;
			}
			EstablishContext establish = body.establish_msg();
			id = establish.client_context_id;
			// the GSSUP token: 0x60, DER length, the mechanism OID, then the encoded token
			byte[] token = establish.client_authentication_token;
			int start = token[1] >= 0 ? 2 : 2 + (token[1] & 0x7f);
			start += StandIn.GSSUP_OID.length;
			InitialContextToken t = InitialContextTokenHelper.extract(codec.decode_value(
				Arrays.copyOfRange(token, start, token.length), InitialContextTokenHelper.type()));
			String user = StandIn.running.authenticate(establish,
				new String(t.username, StandardCharsets.UTF_8), new String(t.password, StandardCharsets.UTF_8));
			if (user == null) throw refuse(ri, id, 1);
			if (id != 0) {
				SASContextBody complete = new SASContextBody();
				complete.complete_msg(new CompleteEstablishContext(id, true, new byte[0]));
				reply(ri, complete);
			}
			return user;
		} catch (UserException e) {
			throw refuse(ri, id, 1);
		}
	}

	private void reply(ServerRequestInfo ri, SASContextBody body) {
		Any any = orb.create_any();
		SASContextBodyHelper.insert(any, body);
		try {
			ri.add_reply_service_context(new ServiceContext(15, codec.encode_value(any)), true);
		} catch (UserException e) {
			throw new org.omg.CORBA.INTERNAL(e.toString());
		}
	}

	/** Answers ContextError with the major status and NO_PERMISSION. */
	private NO_PERMISSION refuse(ServerRequestInfo ri, long id, int major) {
		SASContextBody error = new SASContextBody();
		error.error_msg(new ContextError(id, major, 1, new byte[0]));
		reply(ri, error);
		StandIn.log(replica + " " + ri.operation() + " refused, context error " + major);
		return new NO_PERMISSION();
	}

	/**
	 * The listen point of the BiDir context (service context 5), which the tunnel that carried
	 * the request then carries callbacks to.
	 */
	private String listenPoint(ServerRequestInfo ri) {
		ServiceContext sc = context(ri, 5);
		if (sc == null) return null;
		try {
			ListenPoint lp = BiDirIIOPServiceContextHelper.extract(codec.decode_value(
				sc.context_data, BiDirIIOPServiceContextHelper.type())).listen_points[0];
			String point = lp.host + ":" + (lp.port & 0xffff);
			Tunnel.announce(((RequestInfoExt)ri).connection().getSocket().getPort(), point);
			return point;
		} catch (UserException e) {
			return "undecodable";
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
