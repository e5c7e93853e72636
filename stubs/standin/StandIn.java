/*
 * Stand-in for the application server that the IIOP client calls, which cannot be had here:
 * server ORBs (replicas) on loopback, each hosting a transient naming service as the remote
 * object. With more than one replica the reference it hands out is clustered: it carries the
 * client's cluster component (tag 0x42454103) naming all replicas. It records and logs what each
 * request carried. Started by main (see the README) or in-process by the tests.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CSI.EstablishContext;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;

import weblogic.corba.client.cluster.ClusterComponent;
import weblogic.corba.client.cluster.ClusterComponentHelper;
import weblogic.corba.client.cluster.VendorInfoCluster;

public final class StandIn {

	/** What one request carried, as the stand-in saw it. */
	public static final class Record {
		public final String replica;
		public final String operation;
		/**
		 * The user the request was authenticated as, followed by " in context N" when by the
		 * stateful context N that the stand-in holds; null without a SAS context.
		 */
		public final String user;
		/** The transaction id (otid) of the propagation context, in hex, or null. */
		public final String otid;

		/** The BiDir listen point (host:port) the request announced, or null. */
		public final String listenPoint;

		Record(String replica, String operation, String user, String otid, String listenPoint) {
			this.replica = replica;
			this.operation = operation;
			this.user = user;
			this.otid = otid;
			this.listenPoint = listenPoint;
		}

		public String toString() {
			return replica + " " + operation + " user=" + (user == null ? "none" : user)
				+ " transaction=" + (otid == null ? "none" : otid)
				+ " listenpoint=" + (listenPoint == null ? "none" : listenPoint);
		}
	}

	/** The requests served, oldest first. */
	public static final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());

	/** The stand-in running in this process. */
	static volatile StandIn running;

	/** One server ORB with its naming service. */
	private static final class Replica {
		final ORB orb;
		final org.omg.CORBA.Object reference;

		Replica(String name, String host, int port) {
			Properties props = new Properties();
			props.setProperty("com.sun.CORBA.ORBServerHost", host);
			props.setProperty("com.sun.CORBA.ORBServerPort", String.valueOf(port));
			props.setProperty("org.omg.CORBA.ORBId", name);
			props.setProperty("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", SocketFactory.class.getName());
			props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Interceptor.class.getName(), "");
			orb = ORB.init(new String[0], props);
			reference = new TransientNameService((com.sun.corba.se.spi.orb.ORB)orb).initialNamingContext();
		}
	}

	private final Replica[] replicas;
	/** The cluster view: the replicas not stopped, and its version. */
	private final List<Replica> view = new ArrayList<Replica>();
	private long version = 1;
	private final Codec codec;
	private final org.omg.CORBA.Object reference;
	private SystemException failNext = null;
	/** The users' passwords by name; null when the stand-in does not check security. */
	private final Map<String, String> users;
	/** The users of the stateful security contexts it holds, by client_context_id. */
	private final Map<Long, String> contexts = new ConcurrentHashMap<Long, String>();
	private SSLServerSocket tls;
	/** How many connections the TLS listener carried. */
	public final AtomicInteger tlsConnections = new AtomicInteger();

	private StandIn(String host, int port, int count, ClusterComponent cluster, Map<String, String> users)
		throws Exception {
		this.users = users;
		replicas = new Replica[count];
		for (int i = 0; i < count; i++) {
			replicas[i] = new Replica("replica" + i, host, port == 0 ? 0 : port + i);
			view.add(replicas[i]);
		}
		ORB orb = replicas[0].orb;
		codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
			.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
		org.omg.CORBA.Object base = replicas[0].reference;
		if (users != null) {
			tls = openTls(host, port == 0 ? 0 : port + 100);
			base = withComponent(base, new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value,
				mechanismList(host, tls.getLocalPort())));
			int clearPort = profile(ior(base)).port & 0xffff;
			SocketFactory.daemon(() -> serveTls(host, clearPort), "standin TLS listener");
		}
		if (count > 1) {
			cluster.replicas = references();
			cluster.version = version;
			Any any = orb.create_any();
			ClusterComponentHelper.insert(any, cluster);
			base = withComponent(base, new TaggedComponent(0x42454103, codec.encode_value(any)));
		}
		reference = base;
	}

	/**
	 * Starts the stand-in. Options: -host H (default localhost, or the standin.host setting),
	 * -port P (default 7001, or standin.port; 0 for any free port; replica i listens on P + i),
	 * -replicas N (default 1), and for a cluster -algorithm A (default round-robin), -idempotent
	 * and -stick (stickToFirstServer). With -users name:password,... the reference carries a
	 * stateful CSIv2 mechanism list (GSSUP) naming a TLS port (P + 100, or any with P = 0), and
	 * requests are authenticated against those users.
	 */
	public static StandIn start(String... args) throws Exception {
		String host = System.getProperty("standin.host", "localhost");
		int port = Integer.getInteger("standin.port", 7001).intValue();
		int count = 1;
		Map<String, String> users = null;
		ClusterComponent cluster = new ClusterComponent("round-robin", false, false, "NameService", null, 0);
		List<String> options = Arrays.asList(args);
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-host")) host = args[i + 1];
			else if (args[i].equals("-port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-replicas")) count = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-algorithm")) cluster.algorithm = args[i + 1];
			else if (args[i].equals("-users")) {
				users = new HashMap<String, String>();
				for (String user : args[i + 1].split(",")) {
					users.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
				}
			}
		}
		cluster.idempotent = options.contains("-idempotent");
		cluster.stickToFirstServer = options.contains("-stick");
		running = new StandIn(host, port, count, cluster, users);
		return running;
	}

	/** The reference that clients call: the root naming context, clustered with replicas. */
	public String reference() {
		return replicas[0].orb.object_to_string(reference);
	}

	private org.omg.CORBA.Object[] references() {
		org.omg.CORBA.Object[] refs = new org.omg.CORBA.Object[view.size()];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = view.get(i).reference;
		}
		return refs;
	}

	private IOR ior(org.omg.CORBA.Object obj) throws UserException {
		String hex = replicas[0].orb.object_to_string(obj).substring(4);
		return IORHelper.extract(codec.decode_value(HexFormat.of().parseHex(hex), IORHelper.type()));
	}

	/** The body of the IIOP profile, the first of the reference. */
	private ProfileBody_1_1 profile(IOR ior) throws UserException {
		return ProfileBody_1_1Helper.extract(
			codec.decode_value(ior.profiles[0].profile_data, ProfileBody_1_1Helper.type()));
	}

	/** The reference with a tagged component added to its IIOP profile. */
	private org.omg.CORBA.Object withComponent(org.omg.CORBA.Object obj, TaggedComponent component)
		throws UserException {
		ORB orb = replicas[0].orb;
		IOR ior = ior(obj);
		ProfileBody_1_1 body = profile(ior);
		body.components = Arrays.copyOf(body.components, body.components.length + 1);
		body.components[body.components.length - 1] = component;
		Any any = orb.create_any();
		ProfileBody_1_1Helper.insert(any, body);
		ior.profiles[0].profile_data = codec.encode_value(any);
		any = orb.create_any();
		IORHelper.insert(any, ior);
		return orb.string_to_object("IOR:" + HexFormat.of().formatHex(codec.encode_value(any)));
	}

	/**
	 * A stateful CSIv2 mechanism list: GSSUP authentication of the client, with a GSS exported
	 * target name, over a TLS_SEC_TRANS transport on the TLS port.
	 */
	private byte[] mechanismList(String host, int tlsPort) throws UserException {
		ORB orb = replicas[0].orb;
		Any any = orb.create_any();
		TLS_SEC_TRANSHelper.insert(any, new TLS_SEC_TRANS((short)0x66, (short)0,
			new TransportAddress[] { new TransportAddress(host, (short)tlsPort) }));
		TaggedComponent transport = new TaggedComponent(TAG_TLS_SEC_TRANS.value, codec.encode_value(any));
		byte[] name = "standin".getBytes(StandardCharsets.UTF_8);
		ByteBuffer targetName = ByteBuffer.allocate(4 + GSSUP_OID.length + 4 + name.length)
			.put(new byte[] { 0x04, 0x01, 0x00, (byte)GSSUP_OID.length }).put(GSSUP_OID)
			.putInt(name.length).put(name);
		CompoundSecMech mech = new CompoundSecMech(EstablishTrustInClient.value, transport,
			new AS_ContextSec(EstablishTrustInClient.value, EstablishTrustInClient.value, GSSUP_OID, targetName.array()),
			new SAS_ContextSec((short)0, (short)0, new ServiceConfiguration[0], new byte[0][], 0));
		any = orb.create_any();
		CompoundSecMechListHelper.insert(any, new CompoundSecMechList(true, new CompoundSecMech[] { mech }));
		return codec.encode_value(any);
	}

	/** DER encoding of the GSSUP mechanism OID 2.23.130.1.1.1. */
	static final byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte)0x81, 0x02, 0x01, 0x01, 0x01 };

	/**
	 * A TLS server socket with the stand-in's key pair, which keytool makes in
	 * target/standin.p12 (password "standin") when it is not there yet.
	 */
	private static SSLServerSocket openTls(String host, int port) throws Exception {
		File store = new File("target/standin.p12");
		char[] password = "standin".toCharArray();
		synchronized (StandIn.class) {
			if (!store.exists()) {
				store.getParentFile().mkdirs();
				new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
					.inheritIO().start().waitFor();
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return (SSLServerSocket)context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
	}

	/** Decrypts each TLS connection and carries it to the clear port. */
	private void serveTls(String host, int clearPort) {
		try {
			while (true) {
				Socket in = tls.accept();
				Socket out = new Socket(host, clearPort);
				tlsConnections.incrementAndGet();
				log("TLS connection carried to port " + clearPort);
				pump(in, out);
				pump(out, in);
			}
		} catch (IOException e) {
			// the listener was closed
		}
	}

	/** Copies what one socket reads to the other, in a thread of its own. */
	static void pump(Socket from, Socket to) {
		SocketFactory.daemon(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// either side closed
			}
			try {
				to.close();
				from.close();
			} catch (IOException e) {
			}
		}, "standin pump");
	}

	/**
	 * The user of an EstablishContext whose GSSUP token carries a known user and password, and
	 * the context it then holds when it is stateful; null otherwise.
	 */
	String authenticate(EstablishContext establish, String user, String password) {
		if (users == null || !password.equals(users.get(user))) return null;
		if (establish.client_context_id != 0) {
			contexts.put(establish.client_context_id, user);
		}
		return user;
	}

	/** The user of a context it holds, or null. */
	String user(long clientContextId) {
		return contexts.get(clientContextId);
	}

	/** Forgets the security contexts, as a restarted server does. */
	public void forgetContexts() {
		contexts.clear();
		log("forgot the security contexts");
	}

	/**
	 * The cluster view for a client that holds the given version, or null when it is current.
	 */
	synchronized VendorInfoCluster viewAfter(long clientVersion) {
		return clientVersion < version ? new VendorInfoCluster(version, references()) : null;
	}

	/** Stops replica i; the cluster view drops it and advances. */
	public synchronized void stopReplica(int i) {
		if (view.remove(replicas[i])) {
			version++;
			replicas[i].orb.shutdown(true);
			replicas[i].orb.destroy();
			log("stopped replica" + i + ", view version " + version);
		}
	}

	/** The next request is answered with this exception. */
	public synchronized void failNext(SystemException e) {
		failNext = e;
	}

	synchronized SystemException takeFailure() {
		SystemException e = failNext;
		failNext = null;
		return e;
	}

	public void stop() {
		for (int i = 0; i < replicas.length; i++) {
			stopReplica(i);
		}
		try {
			if (tls != null) tls.close();
		} catch (IOException e) {
		}
		running = null;
	}

	/** Where main also writes the records, for the example client to read. */
	private static File log;

	static void record(Record r) {
		records.add(r);
		log(r.toString());
	}

	/** Prints a line, and writes it to the log when main runs. */
	static void log(String line) {
		System.out.println("standin: " + line);
		if (log != null) {
			try (FileWriter w = new FileWriter(log, true)) {
				w.write(line + "\n");
			} catch (IOException e) {
				System.out.println("standin: cannot write " + log + ": " + e);
			}
		}
	}

	/**
	 * Starts the stand-in with the options of start, writes the reference to target/standin.ior
	 * and the records to target/standin.log, then reads commands: "stop N" stops replica N,
	 * "forget" forgets the security contexts.
	 */
	public static void main(String[] args) throws Exception {
		StandIn standIn = start(args);
		File file = new File("target/standin.ior");
		file.getParentFile().mkdirs();
		log = new File("target/standin.log");
		log.delete();
		try (FileWriter w = new FileWriter(file)) {
			w.write(standIn.reference());
		}
		log(standIn.replicas.length + " replica(s) serving, reference in " + file);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] command = line.trim().split("\\s+");
			if (command[0].equals("stop") && command.length > 1) {
				standIn.stopReplica(Integer.parseInt(command[1]));
			} else if (command[0].equals("forget")) {
				standIn.forgetContexts();
			}
		}
		standIn.replicas[0].orb.run();
	}
}
