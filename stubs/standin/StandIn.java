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
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.IIOP.ProfileBody_1_1;
import org.omg.IIOP.ProfileBody_1_1Helper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TAG_INTERNET_IOP;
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
		/** The transaction id (otid) of the propagation context, in hex, or null. */
		public final String otid;

		Record(String replica, String operation, String otid) {
			this.replica = replica;
			this.operation = operation;
			this.otid = otid;
		}

		public String toString() {
			return replica + " " + operation + " transaction=" + (otid == null ? "none" : otid);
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

	private StandIn(String host, int port, int count, ClusterComponent cluster) throws UserException {
		replicas = new Replica[count];
		for (int i = 0; i < count; i++) {
			replicas[i] = new Replica("replica" + i, host, port == 0 ? 0 : port + i);
			view.add(replicas[i]);
		}
		ORB orb = replicas[0].orb;
		codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
			.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
		if (count > 1) {
			cluster.replicas = references();
			cluster.version = version;
			Any any = orb.create_any();
			ClusterComponentHelper.insert(any, cluster);
			reference = withComponent(replicas[0].reference, new TaggedComponent(0x42454103, codec.encode_value(any)));
		} else {
			reference = replicas[0].reference;
		}
	}

	/**
	 * Starts the stand-in. Options: -host H (default localhost, or the standin.host setting),
	 * -port P (default 7001, or standin.port; 0 for any free port; replica i listens on P + i),
	 * -replicas N (default 1), and for a cluster -algorithm A (default round-robin), -idempotent
	 * and -stick (stickToFirstServer).
	 */
	public static StandIn start(String... args) throws UserException {
		String host = System.getProperty("standin.host", "localhost");
		int port = Integer.getInteger("standin.port", 7001).intValue();
		int count = 1;
		ClusterComponent cluster = new ClusterComponent("round-robin", false, false, "NameService", null, 0);
		List<String> options = Arrays.asList(args);
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-host")) host = args[i + 1];
			else if (args[i].equals("-port")) port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-replicas")) count = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-algorithm")) cluster.algorithm = args[i + 1];
		}
		cluster.idempotent = options.contains("-idempotent");
		cluster.stickToFirstServer = options.contains("-stick");
		running = new StandIn(host, port, count, cluster);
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

	/** The reference with a tagged component added to its IIOP profile. */
	private org.omg.CORBA.Object withComponent(org.omg.CORBA.Object obj, TaggedComponent component)
		throws UserException {
		ORB orb = replicas[0].orb;
		String hex = orb.object_to_string(obj).substring(4);
		IOR ior = IORHelper.extract(codec.decode_value(HexFormat.of().parseHex(hex), IORHelper.type()));
		for (int i = 0; i < ior.profiles.length; i++) {
			if (ior.profiles[i].tag == TAG_INTERNET_IOP.value) {
				ProfileBody_1_1 body = ProfileBody_1_1Helper.extract(
					codec.decode_value(ior.profiles[i].profile_data, ProfileBody_1_1Helper.type()));
				body.components = Arrays.copyOf(body.components, body.components.length + 1);
				body.components[body.components.length - 1] = component;
				Any any = orb.create_any();
				ProfileBody_1_1Helper.insert(any, body);
				ior.profiles[i].profile_data = codec.encode_value(any);
			}
		}
		Any any = orb.create_any();
		IORHelper.insert(any, ior);
		return orb.string_to_object("IOR:" + HexFormat.of().formatHex(codec.encode_value(any)));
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
			System.out.println("standin: stopped replica" + i + ", view version " + version);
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
		running = null;
	}

	/** Where main also writes the records, for the example client to read. */
	private static File log;

	static void record(Record r) {
		records.add(r);
		System.out.println("standin: " + r);
		if (log != null) {
			try (FileWriter w = new FileWriter(log, true)) {
				w.write(r + "\n");
			} catch (java.io.IOException e) {
				System.out.println("standin: cannot write " + log + ": " + e);
			}
		}
	}

	/**
	 * Starts the stand-in with the options of start, writes the reference to target/standin.ior
	 * and the records to target/standin.log, then reads commands: "stop N" stops replica N.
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
		System.out.println("standin: " + standIn.replicas.length + " replica(s) serving, reference in " + file);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] command = line.trim().split("\\s+");
			if (command[0].equals("stop") && command.length > 1) {
				standIn.stopReplica(Integer.parseInt(command[1]));
			}
		}
		standIn.replicas[0].orb.run();
	}
}
