package weblogic.corba.client.utils;

/**
 * Host, port and socket type of an IIOP end point, as the socket factories hand it to the ORB.
 */
public class EndPointInfo implements com.sun.corba.se.connection.EndPointInfo {

    private final String host;
    private final int port;
    private final String type;

    /**
     * Immutable; the type alone decides between SSL and plain in createSocket.
     */
    public EndPointInfo(String host, int port, String type) {
        this.host = host;
        this.port = port;
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }
}
