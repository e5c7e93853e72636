/*
 * Socket factory for the ORB. Server sockets and client sockets come from the platform default
 * factories, and endpoint data is taken from the primary address of the target IOR's profile. A
 * client connect that raises SocketException yields a DummySocket, so the failure shows up on the
 * first read or write instead.
 */
package weblogic.corba.client.cluster;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.internal.core.IOR;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.omg.CORBA.ORB;

/**
 * Corba socket factory
 *
 */

public class ORBSocketFactory implements com.sun.corba.se.connection.ORBSocketFactory {

    protected final static boolean DEBUG = false;

    @Override
    public ServerSocket createServerSocket(String type, int port)
            throws IOException
    {
        // The type argument is ignored; every server socket is a plain default socket on the given
        // port.
        return ServerSocketFactory.getDefault().createServerSocket(port);
    }

    @Override
    public EndPointInfo getEndPointInfo(ORB orb,
                                        IOR ior,
                                        EndPointInfo endPointInfo)
    {
        // Ignores the passed endPointInfo and always uses the profile's primary host and port,
        // with the clear-text IIOP type.
        return new weblogic.corba.client.utils.EndPointInfo(
                ior.getProfile().getTemplate().getPrimaryAddress().getHost(),
                ior.getProfile().getTemplate().getPrimaryAddress().getPort(),
                "IIOP_CLEAR_TEXT");
    }

    @Override
    public Socket createSocket(EndPointInfo endPointInfo)
            throws IOException, GetEndPointInfoAgainException
    {
        // Only SocketException and its subclasses are caught. Other IOExceptions, such as
        // UnknownHostException, still propagate to the caller.
        try {
            return SocketFactory.getDefault().createSocket(endPointInfo.getHost(), endPointInfo.getPort());
        } catch (SocketException e) {
            // Return a socket that fails on use instead of rethrowing the connect error
            return new DummySocket();
        }
    }

    /** Debugging **/
    protected static void p(String s) {
        System.err.println("<ORBSocketFactory> "+s);
    }
}
