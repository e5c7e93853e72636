package weblogic.corba.client.cluster;

import org.omg.CORBA.portable.IDLEntity;

/**
 * WebLogic clustering service context content.
 */
public final class VendorInfoCluster implements IDLEntity
{
  /**
   * Version and list of all known replicas for a clustered object
   */
  public long version = 0L;
  /**
   * Null until it is set or read from a stream.
   */
  public org.omg.CORBA.Object[] replicas = null;

  public VendorInfoCluster ()
  {
  } // ctor

  /**
   * Constructor to fill in the structure <br>
   * <br>
   * @param __version version number of this structure
   * @param __replicas list of IIOP replicas
   */
  public VendorInfoCluster (long __version, org.omg.CORBA.Object[] __replicas)
  {
    version = __version;
    replicas = __replicas;
  } // ctor

} // class VendorInfoCluster
