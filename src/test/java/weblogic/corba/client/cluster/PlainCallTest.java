package weblogic.corba.client.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.corba.se.impl.logging.ORBUtilSystemException;

import standin.StandIn;
import weblogic.corba.client.Clients;

class PlainCallTest {

	private StandIn standIn;
	private ORB orb;

	@AfterEach
	void stop() {
		if (orb != null) orb.destroy();
		if (standIn != null) standIn.stop();
	}

	@Test
	void callsTheStandInThroughTheSocketFactory() throws Exception {
		standIn = StandIn.start("-port", "0");
		orb = Clients.start(ORBSocketFactory.class.getName());
		NamingContextExt root = NamingContextExtHelper.narrow(orb.string_to_object(standIn.reference()));

		NamingContextExt bound = NamingContextExtHelper.narrow(root.bind_new_context(root.to_name("plain")));
		assertEquals(bound, NamingContextExtHelper.narrow(root.resolve_str("plain")));
		assertEquals("resolve_str", StandIn.records.get(StandIn.records.size() - 1).operation);
		// a target without the cluster component is called directly
		assertSame(TargetInfo.NULL_TARGET_INFO, TargetInfo.findTargetInfo(root));
		// and a cluster view in a reply for it changes nothing
		TargetInfo.updateTargetInfo(root, new VendorInfoCluster(2, new org.omg.CORBA.Object[0]), null);
		assertSame(TargetInfo.NULL_TARGET_INFO, TargetInfo.findTargetInfo(root));
	}

	@Test
	void aDeadPortEndsInASystemExceptionPromptly() throws Exception {
		int port;
		// Binds a free port and closes it again, so the number most likely has no listener by the
		// time the client connects.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		orb = Clients.start(ORBSocketFactory.class.getName());
		org.omg.CORBA.Object target = orb.string_to_object("corbaloc:iiop:1.2@localhost:" + port + "/NameService");
		// The 20-second limit runs the call in another thread, so a connect that hangs fails the
		// test instead of blocking it.
		COMM_FAILURE e = assertTimeoutPreemptively(Duration.ofSeconds(20),
			() -> assertThrows(COMM_FAILURE.class, () -> target._non_existent()));
		// the connect error is not thrown: the DummySocket fails the request on its first write
		assertEquals(ORBUtilSystemException.WRITE_ERROR_SEND, e.minor);
	}
}
