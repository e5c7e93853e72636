package weblogic.corba.client;

import java.util.Properties;

import org.omg.CORBA.ORB;

import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Starts client ORBs as applications do: the plug-ins loaded by ORB properties.
 */
public final class Clients {

	public static final String INITIALIZER = "org.omg.PortableInterceptor.ORBInitializerClass.";
	public static final String SOCKET_FACTORY = "com.sun.CORBA.legacy.connection.ORBSocketFactoryClass";

	/**
	 * An ORB loading ClientORBInitializer and the given socket factory, set as the thread's
	 * current ORB info.
	 */
	public static ORB start(String socketFactory, String... initializers) {
		Properties props = new Properties();
		props.setProperty(SOCKET_FACTORY, socketFactory);
		// The initializer is named by the property name; the value is ignored.
		props.setProperty(INITIALIZER + ClientORBInitializer.class.getName(), "");
		for (String initializer : initializers) {
			props.setProperty(INITIALIZER + initializer, "");
		}
		ORB orb = ORB.init(new String[0], props);
		// Only the calling thread gets this ORB as its current one.
		ORBHelper.getORBHelper().setCurrent(ORBHelper.getORBHelper().createORBInfo(orb));
		return orb;
	}
}
