package weblogic.corba.client.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.security.auth.UserPrincipal;

import standin.StandIn;
import weblogic.corba.client.Clients;
import weblogic.corba.client.cluster.ORBSocketFactory;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

class SecurityTest {

	static {
		// Set once when the class loads, before any test creates a client ORB.
		System.setProperty("javax.net.ssl.trustStore", "target/standin.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
	}

	private static final String LONG = "p".repeat(200);

	private StandIn standIn;
	private ORB orb;
	private NamingContextExt root;
	private int pushed = 0;

	@AfterEach
	void stop() throws Exception {
		// Pops as many subjects as this test pushed, so the next test starts without them.
		for (; pushed > 0; pushed--) SubjectManager.getSubjectManager().popSubject(null);
		if (orb != null) orb.destroy();
		if (standIn != null) standIn.stop();
	}

	private void start(String socketFactory) throws Exception {
		standIn = StandIn.start("-port", "0", "-users", "alice:secret,bob:pw,carol:pw,dave:pw,erin:pw,frank:" + LONG);
		orb = Clients.start(socketFactory);
		root = NamingContextExtHelper.narrow(orb.string_to_object(standIn.reference()));
	}

	private Subject push(String user, String password) {
		// The password goes in as a private credential beside the user principal.
		Subject subject = new Subject(false, Set.of(new UserPrincipal(user)), Set.of(), Set.of(password));
		SubjectManager.getSubjectManager().pushSubject(null, new SubjectProxy(subject));
		pushed++;
		return subject;
	}

	/** Calls and answers the user the stand-in authenticated. */
	private String call() throws Exception {
		root.to_name("x");
		return StandIn.records.get(StandIn.records.size() - 1).user;
	}

	@Test
	void thePushedSubjectIsAuthenticatedThenCallsInItsStatefulContext() throws Exception {
		start(ORBSocketFactory.class.getName());
		Subject alice = push("alice", "secret");
		assertEquals("alice", call());
		long id = ClientSecurityContext.getClientContext(alice).getContextId();
		assertEquals("alice in context " + id, call());
	}

	@Test
	void aTokenOf128BytesOrMoreIsFramedWithALongLength() throws Exception {
		start(ORBSocketFactory.class.getName());
		push("frank", LONG);
		assertEquals("frank", call());
	}

	@Test
	void aWrongPasswordIsRefused() throws Exception {
		start(ORBSocketFactory.class.getName());
		push("bob", "wrong");
		assertThrows(NO_PERMISSION.class, () -> root.to_name("x"));
	}

	@Test
	void aForgottenContextIsEstablishedAgain() throws Exception {
		start(ORBSocketFactory.class.getName());
		push("carol", "pw");
		call();
		standIn.forgetContexts();
		assertEquals("carol", call());
	}

	@Test
	void poppingASubjectLeavesThePreviousOneCurrent() throws Exception {
		start(ORBSocketFactory.class.getName());
		push("dave", "pw");
		push("bob", "pw");
		SubjectManager.getSubjectManager().popSubject(null);
		// Kept in step with the manual pop, so stop pops only what is still pushed.
		pushed--;
		assertEquals("dave", call());
	}

	@Test
	void sslORBSocketFactoryCallsOverTLS() throws Exception {
		start(SSLORBSocketFactory.class.getName());
		push("erin", "pw");
		assertEquals("erin", call());
		assertTrue(standIn.tlsConnections.get() > 0);
	}
}
