/*
 * Supplies socket implementations that carry their I/O over HTTP tunnel requests, through one
 * shared factory instance created when the class loads.
 */
package weblogic.corba.client.http;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * SocketImplFactory which returns TunneledSocketImpl instances.
 */

public class TunneledSocketImplFactory 
  implements SocketImplFactory {
    
    private static final TunneledSocketImplFactory singleton 
	= new TunneledSocketImplFactory();
    
    // Returns the shared factory instance.
    public static final TunneledSocketImplFactory singleton(){
	return singleton;
    }
    
  public SocketImpl createSocketImpl() { 

    // Each call builds a new instance that tunnels over plain HTTP; instances are never reused.
    return new TunneledSocketImpl(); 
  }

}
