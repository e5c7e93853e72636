package weblogic.corba.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.impl.orbutil.ORBUtility;
import com.sun.corba.se.internal.core.IOR;

import standin.StandIn;
import weblogic.corba.client.Clients;

class HttpsTunnelTest {

	@Test
	void theHttpsTunnelCarriesACallToTheTLSPort() throws Exception {
		StandIn standIn = StandIn.start("-port", "0", "-users", "alice:secret");
		System.setProperty("javax.net.ssl.trustStore", "target/standin.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		ORB orb = Clients.start(TunneledSSLORBSocketFactory.class.getName(), TunneledORBInitializer.class.getName());
		try {
			NamingContextExt root = NamingContextExtHelper.narrow(orb.string_to_object(standIn.reference()));
			// to_name is a remote call on the root context, so a correct answer shows the request
			// went through the tunnel.
			assertEquals("https", root.to_name("https")[0].id);
			assertTrue(standIn.tlsConnections.get() > 0);

			// an SSL type equal to the factory's, but another string, still goes over https
			TunneledSSLORBSocketFactory factory = new TunneledSSLORBSocketFactory();
			EndPointInfo tls = factory.getEndPointInfo(orb, new IOR(ORBUtility.getIOR(root)), null);
			// The socket is closed at once; the test only needs createSocket to return without
			// throwing.
			factory.createSocket(new weblogic.corba.client.utils.EndPointInfo(
				tls.getHost(), tls.getPort(), new String(tls.getType()))).close();
		} finally {
			orb.shutdown(false);
			standIn.stop();
		}
	}
}
