/*
 * Example client: starts an ORB with the plug-ins for the job named by the first argument,
 * calls the server stand-in (its reference in target/standin.ior) and prints what came back
 * and what the stand-in saw (the last line of target/standin.log).
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;
import com.sun.security.auth.UserPrincipal;

import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.transaction.TransactionManagerImpl;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

public class Example {

	public static void main(String[] args) throws Exception {
		// With no argument, the mode is "plain", which takes the default branch below.
		String mode = args.length > 0 ? args[0] : "plain";
		Properties props = new Properties();
		props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer", "");
		// "ssl" maps to the SSL factory, "tunnel-ssl" to the tunneled SSL one, and "tunnel" and
		// "callback" to the tunneled one. Every other mode, "tx", "security" and "cluster"
		// included, uses the cluster factory.
		props.setProperty("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", "weblogic.corba.client."
			+ (mode.equals("ssl") ? "security.SSLORBSocketFactory"
			: mode.equals("tunnel-ssl") ? "http.TunneledSSLORBSocketFactory"
			: mode.equals("tunnel") || mode.equals("callback") ? "http.TunneledORBSocketFactory"
			: "cluster.ORBSocketFactory"));
		// startsWith matches both "tunnel" and "tunnel-ssl".
		if (mode.startsWith("tunnel") || mode.equals("callback")) {
			props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.http.TunneledORBInitializer", "");
		}
		// The plug-ins come only from props; the argument array is empty.
		ORB orb = ORB.init(new String[0], props);
		ORBHelper helper = ORBHelper.getORBHelper();
		// This must precede the switch, because the "tx" branch sets its transaction on
		// helper.getCurrent().
		helper.setCurrent(helper.createORBInfo(orb));
		// trim drops the line break that may end the file.
		String ior = new String(Files.readAllBytes(Paths.get("target/standin.ior"))).trim();
		NamingContextExt root = NamingContextExtHelper.narrow(orb.string_to_object(ior));

		switch (mode) {
		case "tx":
			TransactionManagerImpl tm = new TransactionManagerImpl();
			helper.getCurrent().setTransaction(tm);
			tm.begin();
			root.to_name(mode);
			System.out.println("in the transaction the stand-in saw: " + seen());
			// commit clears the thread's propagation context, so the next call goes without one.
			tm.commit();
			root.to_name(mode);
			System.out.println("after commit the stand-in saw: " + seen());
			break;
		case "security":
		case "ssl":
			// These modes need a user name in args[1] and a password in args[2]; with fewer
			// arguments this line throws ArrayIndexOutOfBoundsException. The password goes in as a
			// String private credential.
			Subject subject = new Subject(false, Set.of(new UserPrincipal(args[1])), Set.of(), Set.of(args[2]));
			// The pushed subject becomes the current subject for this thread.
			SubjectManager.getSubjectManager().pushSubject(null, new SubjectProxy(subject));
			root.to_name(mode);
			System.out.println("the stand-in authenticated: " + seen());
			// A second call, so its log line can be set beside the first; after a stateful
			// confirmation, a request can carry the short context.
			root.to_name(mode);
			System.out.println("the next call: " + seen());
			break;
		case "callback":
			// The client serves a naming context of its own on its own ORB; the cast needs the Sun
			// ORB implementation.
			NamingContextExt mine = NamingContextExtHelper.narrow(
				new TransientNameService((com.sun.corba.se.spi.orb.ORB)orb).initialNamingContext());
			org.omg.CORBA.Object hello = mine.bind_new_context(mine.to_name("hello"));
			// Binding the client's context under "callback" makes resolving "callback/hello" go
			// back into the client.
			root.rebind_context(root.to_name(mode), mine);
			org.omg.CORBA.Object resolved = root.resolve_str(mode + "/hello");
			System.out.println("the stand-in: " + seen());
			System.out.println("it resolved callback/hello in the client's own context: " + resolved._is_equivalent(hello));
			break;
		case "cluster":
			// Six calls, so a rotation over the replicas shows up more than once.
			for (int i = 1; i <= 6; i++) {
				root.to_name(mode);
				// The first word of the logged line is read as the replica's name.
				System.out.println("call " + i + " answered by " + seen().split(" ")[0]);
			}
			break;
		default:
			NameComponent[] name = root.to_name(mode);
			NamingContextExt context = NamingContextExtHelper.narrow(root.new_context());
			// rebind replaces any earlier binding, so a rerun with the same mode doesn't fail.
			root.rebind_context(name, context);
			System.out.println("bound " + root.to_string(name));
			System.out.println("resolved " + mode + ": the bound context " + root.resolve_str(mode)._is_equivalent(context));
			System.out.println("the stand-in: " + seen());
		}
		// not destroy: a tunneled ORB would wait for its acceptor, which never lets go
		orb.shutdown(false);
	}

	/** The last request the stand-in recorded. */
	private static String seen() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("target/standin.log"));
		// An empty log gives index -1, and get throws.
		return lines.get(lines.size() - 1);
	}
}
