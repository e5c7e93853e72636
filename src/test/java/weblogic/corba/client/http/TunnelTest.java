package weblogic.corba.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;
import com.sun.net.httpserver.HttpServer;

import standin.StandIn;
import standin.Tunnel;
import weblogic.corba.client.Clients;

/**
 * One client ORB for all: its tunneled server socket and listen point are the process's.
 */
class TunnelTest {

	private static StandIn standIn;
	private static ORB orb;
	private static NamingContextExt root;

	@BeforeAll
	static void start() throws Exception {
		// Set before the ORB starts, so that the retry test can wait a known number of poll
		// periods.
		Tunnel.pollMillis = 300;
		standIn = StandIn.start("-port", "0");
		orb = Clients.start(TunneledORBSocketFactory.class.getName(), TunneledORBInitializer.class.getName());
		root = NamingContextExtHelper.narrow(orb.string_to_object(standIn.reference()));
	}

	@AfterAll
	static void stop() {
		// not destroy: the ORB would wait for its acceptor, which the tunneled server socket never lets go
		orb.shutdown(false);
		standIn.stop();
	}

	private static StandIn.Record last() {
		return StandIn.records.get(StandIn.records.size() - 1);
	}

	@Test
	void aCallThroughTheTunnelGetsTheRightAnswerAndAnnouncesTheListenPoint() throws Exception {
		NamingContextExt bound = NamingContextExtHelper.narrow(root.bind_new_context(root.to_name("tunnel")));
		assertEquals(bound, NamingContextExtHelper.narrow(root.resolve_str("tunnel")));
		assertTrue(last().listenPoint.startsWith(InetAddress.getLocalHost().getHostAddress() + ":"));
	}

	@Test
	void aCallbackReachesTheClientsObjectOverTheTunnel() throws Exception {
		NamingContextExt mine = NamingContextExtHelper.narrow(
			new TransientNameService((com.sun.corba.se.spi.orb.ORB)orb).initialNamingContext());
		org.omg.CORBA.Object hello = mine.bind_new_context(mine.to_name("hello"));
		root.rebind_context(root.to_name("callback"), mine);
		// the stand-in resolves "hello" by calling the client's context
		assertEquals(hello, root.resolve_str("callback/hello"));
	}

	@Test
	void aRetryIsPolledAgainAndTheDataStillArrives() throws Exception {
		// A first call makes sure the tunnel is up before the retry counter is read.
		root.to_name("before");
		int retries = Tunnel.retries.get();
		// With pollMillis at 300 this waits 900 ms, three poll periods, in which at least one
		// retry is expected.
		Thread.sleep(3 * Tunnel.pollMillis);
		assertTrue(Tunnel.retries.get() > retries);
		assertEquals("after", root.to_name("after")[0].id);
	}

	@Test
	void aFailedLoginIsAProtocolExceptionAndAFailedPollEndsTheTunnel() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Three login answers that must each be refused: no headers, WL-Result REFUSED, and
		// WL-Result OK without a Conn-Id.
		List<List<String>> answers = List.of(List.of(), List.of("WL-Result", "REFUSED"), List.of("WL-Result", "OK"));
		AtomicReference<List<String>> answer = new AtomicReference<>();
		server.createContext("/bea_wls_internal/iiop/ClientLogin/a.tun", exchange -> {
			// The answer list holds header names and values in alternate places, so it steps by 2.
			for (int i = 0; i < answer.get().size(); i += 2) {
				exchange.getResponseHeaders().add(answer.get().get(i), answer.get().get(i + 1));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// Holds every poll until the test has its logged-in socket, so that the first poll is
		// already answered 404.
		CountDownLatch reading = new CountDownLatch(1);
		server.createContext("/bea_wls_internal/iiop/ClientRecv/a.tun", exchange -> {
			try {
				reading.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			for (List<String> headers : answers) {
				answer.set(headers);
				assertThrows(ProtocolException.class,
					() -> new TunneledSocket("localhost", server.getAddress().getPort()), headers.toString());
			}
			TunneledSocket failed = new TunneledSocket();
			// The answer still holds the last list, OK without a Conn-Id, so connecting an
			// unconnected socket is refused the same way as the constructor was.
			assertThrows(ProtocolException.class, () -> failed.connect(server.getAddress()));
			failed.close();

			// logged in, then every poll fails: the reader sees the end of the stream
			answer.set(List.of("WL-Result", "OK", "Conn-Id", "1"));
			InputStream in = new TunneledSocket("localhost", server.getAddress().getPort()).getInputStream();
			reading.countDown();
			// Every poll gets 404, so read should return -1 for end of stream; the limit fails the
			// test if it blocks instead.
			assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> in.read()));
		} finally {
			server.stop(0);
		}
	}
}
