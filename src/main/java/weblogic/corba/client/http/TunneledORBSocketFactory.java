/*
 * Socket factory for the ORB that replaces plain sockets with TunneledSocket and
 * TunneledServerSocket instances. Endpoint data is taken from the IOR's primary address and cached
 * per IOR, so repeated lookups return the same EndPointInfo.
 */
package weblogic.corba.client.http;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.connection.ORBSocketFactory;
import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.omg.CORBA.ORB;

public class TunneledORBSocketFactory implements ORBSocketFactory
{
	/**
	 * A Hashtable, so concurrent gets and puts are synchronized; entries are never removed.
	 */
	private static Hashtable epiCache = new Hashtable();

	protected final static boolean DEBUG = false;
	
	public TunneledORBSocketFactory() {
	}

	public ServerSocket createServerSocket (String type, int port) throws IOException {
		return new TunneledServerSocket(port);
	}


	public EndPointInfo getEndPointInfo (ORB orb, IOR ior, EndPointInfo endPointInfo) {
		// The endPointInfo passed in is not consulted; the result depends only on the IOR and its
		// equals and hashCode.
		EndPointInfo newEndPointInfo = (EndPointInfo)epiCache.get (ior);
		if (newEndPointInfo == null) 			
		{
			// Always typed as clear-text IIOP, whatever the IOR offers.
			newEndPointInfo = new weblogic.corba.client.utils.EndPointInfo(
				ior.getProfile().getTemplate().getPrimaryAddress().getHost(),
				ior.getProfile().getTemplate().getPrimaryAddress().getPort(), "IIOP_CLEAR_TEXT");

			epiCache.put (ior, newEndPointInfo);
		}

		return newEndPointInfo;
		
	}


    public Socket createSocket (EndPointInfo endPointInfo)
    	throws IOException, GetEndPointInfoAgainException 
    {
    	return new TunneledSocket(endPointInfo.getHost(), endPointInfo.getPort());
	}

	
    /**
     *	Debugging output.
     */
	protected static void p(String msg) {
		System.err.println("<TunneledORBSocketFactory> " + msg);
	}

}
