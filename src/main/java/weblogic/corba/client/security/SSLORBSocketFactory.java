/*
 * Decides, per target, whether IIOP runs over SSL or over clear text, then opens a matching
 * socket. getEndPointInfo reads the target IOR's CSIv2 mechanism list: when it names a TLS
 * address, the end point is that host and port, typed IIOP_SSL. Otherwise it is the IOR's primary
 * address, typed clear text. createSocket and createServerSocket pick the socket kind from that
 * type.
 */
package weblogic.corba.client.security;

import com.sun.corba.se.connection.EndPointInfo;
import com.sun.corba.se.connection.GetEndPointInfoAgainException;
import com.sun.corba.se.connection.ORBSocketFactory;
import com.sun.corba.se.internal.core.IOR;
import com.sun.corba.se.spi.ior.TaggedComponent;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;

/**
 * Socket factory that carries IIOP over SSL to the TLS address named by the target's CSIv2
 * mechanism list, and over clear text to targets that name none.
 */
public class SSLORBSocketFactory implements ORBSocketFactory
{
  /**
   * createSocket tests for this exact string, so it must match the type getEndPointInfo sets.
   */
  private static final String IIOP_SSL = "IIOP_SSL_WLS";

  public ServerSocket createServerSocket(String type, int port)
    throws IOException
  {
    // Every other type, including IIOP_SSL and unknown ones, listens through the JVM's default SSL
    // server factory.
    if (IIOP_CLEAR_TEXT.equals(type)) {
      return ServerSocketFactory.getDefault().createServerSocket(port);
    }
    return SSLServerSocketFactory.getDefault().createServerSocket(port);
  }

  public EndPointInfo getEndPointInfo(ORB orb, IOR ior, EndPointInfo endPointInfo)
  {
    // Only the first mechanism-list component is read.
    Iterator components = ior.getProfile().getTemplate().iteratorById(TAG_CSI_SEC_MECH_LIST.value);
    if (components.hasNext()) {
      try {
        Codec codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
          .create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
        byte[] data = ((TaggedComponent)components.next()).getIOPComponent(orb).component_data;
        CompoundSecMechListImpl mechList = new CompoundSecMechListImpl(
          CompoundSecMechListHelper.extract(codec.decode_value(data, CompoundSecMechListHelper.type())),
          codec);
        // Example: a mechanism whose TLS transport names host h and port 7002 gives the end point
        // (h, 7002, IIOP_SSL). A list with no TLS transport falls through to clear text.
        if (mechList.getTLSHost() != null) {
          return new weblogic.corba.client.utils.EndPointInfo(
            mechList.getTLSHost(), mechList.getTLSPort(), IIOP_SSL);
        }
      } catch (UserException e) {
        // an unreadable mechanism list leaves the target on clear text
      }
    }
    // Also reached when the mechanism list fails to decode.
    IIOPAddress address = ior.getProfile().getTemplate().getPrimaryAddress();
    return new weblogic.corba.client.utils.EndPointInfo(
      address.getHost(), address.getPort(), IIOP_CLEAR_TEXT);
  }

  public Socket createSocket(EndPointInfo endPointInfo)
    throws IOException, GetEndPointInfoAgainException
  {
    // Any other type, clear text included, gets a plain socket.
    if (IIOP_SSL.equals(endPointInfo.getType())) {
      return SSLSocketFactory.getDefault().createSocket(endPointInfo.getHost(), endPointInfo.getPort());
    }
    return SocketFactory.getDefault().createSocket(endPointInfo.getHost(), endPointInfo.getPort());
  }
}
