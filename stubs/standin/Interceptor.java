/*
 * Part of the server stand-in (see StandIn): the server ORB's interceptor, which records what
 * each request carried.
 */
package standin;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class Interceptor extends LocalObject implements ORBInitializer, ServerRequestInterceptor {

	private String replica;

	public void pre_init(ORBInitInfo info) {
	}

	public void post_init(ORBInitInfo info) {
		Interceptor interceptor = new Interceptor();
		interceptor.replica = info.orb_id();
		try {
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
		StandIn.record(new StandIn.Record(replica, ri.operation()));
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
