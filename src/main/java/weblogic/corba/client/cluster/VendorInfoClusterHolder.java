/*
 * Streamable wrapper around one VendorInfoCluster value for places where CORBA needs a holder;
 * reading, writing and typing all delegate to VendorInfoClusterHelper.
 */
package weblogic.corba.client.cluster;

/**
 * WebLogic clustering service context content holder.
 */
public final class VendorInfoClusterHolder implements org.omg.CORBA.portable.Streamable
{
  public VendorInfoCluster value = null;

  public VendorInfoClusterHolder ()
  {
  }

  public VendorInfoClusterHolder (VendorInfoCluster initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = VendorInfoClusterHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    VendorInfoClusterHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return VendorInfoClusterHelper.type ();
  }

}
