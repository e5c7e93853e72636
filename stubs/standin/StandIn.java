/*
 * Stand-in for the application server that the IIOP client calls, which cannot be had here: a
 * server ORB on loopback hosting a transient naming service as the remote object. It records and
 * logs what each request carried. Started by main (see the README) or in-process by the tests.
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;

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

	private final String host;
	private final ORB orb;
	private final org.omg.CORBA.Object reference;

	private StandIn(String host, int port) {
		this.host = host;
		Properties props = new Properties();
		props.setProperty("com.sun.CORBA.ORBServerHost", host);
		props.setProperty("com.sun.CORBA.ORBServerPort", String.valueOf(port));
		props.setProperty("org.omg.CORBA.ORBId", "replica0");
		props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Interceptor.class.getName(), "");
		orb = ORB.init(new String[0], props);
		reference = new TransientNameService((com.sun.corba.se.spi.orb.ORB)orb).initialNamingContext();
	}

	/**
	 * Starts the stand-in on host and port (0 for any free port).
	 */
	public static StandIn start(String host, int port) {
		running = new StandIn(host, port);
		return running;
	}

	/** The reference that clients call: the root naming context. */
	public String reference() {
		return orb.object_to_string(reference);
	}

	public void stop() {
		orb.shutdown(true);
		orb.destroy();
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
	 * Options: -host (default localhost, or the standin.host setting), -port (default 7001, or
	 * standin.port). Writes the reference to target/standin.ior and the records to
	 * target/standin.log.
	 */
	public static void main(String[] args) throws Exception {
		String host = System.getProperty("standin.host", "localhost");
		int port = Integer.getInteger("standin.port", 7001).intValue();
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-host")) host = args[++i];
			else if (args[i].equals("-port")) port = Integer.parseInt(args[++i]);
		}
		StandIn standIn = start(host, port);
		File file = new File("target/standin.ior");
		file.getParentFile().mkdirs();
		log = new File("target/standin.log");
		log.delete();
		try (FileWriter w = new FileWriter(file)) {
			w.write(standIn.reference());
		}
		System.out.println("standin: serving on " + host + ":" + port + ", reference in " + file);
		standIn.orb.run();
	}
}
