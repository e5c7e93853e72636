/*
 * Converts VendorInfoCluster between CDR streams and CORBA Any values, and supplies its TypeCode:
 * a struct of a long long version followed by a ReplicaSeq sequence of object references. write
 * and read handle the fields in that same order, so the two must stay in step. insert is built on
 * write and extract on read.
 */
package weblogic.corba.client.cluster;

/**
 * WebLogic clustering service context content helper.
 */
public abstract class VendorInfoClusterHelper
{
  private static String _id = "IDL:weblogic/corba/client/cluster/VendorInfoCluster:1.0";

  public static void insert (org.omg.CORBA.Any a, VendorInfoCluster that)
  {
    // The struct is written into a fresh stream and then loaded back into the Any under the struct
    // TypeCode, so the Any ends up holding the value.
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static VendorInfoCluster extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  synchronized public static org.omg.CORBA.TypeCode type ()
  {
    // Built once, lazily; the null check is repeated under the TypeCode class lock after the
    // method lock is taken.
    if (__typeCode == null) {
      synchronized (org.omg.CORBA.TypeCode.class) {
        if (__typeCode == null) {
          // __active is true only while the TypeCode is being built, so a re-entrant call during
          // that time gets a recursive TypeCode by id instead of recursing without end.
          if (__active) {
            return org.omg.CORBA.ORB.init().create_recursive_tc ( _id );
          }
          __active = true;
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [2];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_longlong);
          _members0[0] = new org.omg.CORBA.StructMember (
            "version",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ObjectHelper.type ();
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_sequence_tc (0, _tcOf_members0);
          // The sequence is wrapped in an alias carrying ReplicaSeq's repository id, matching the
          // IDL typedef.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_alias_tc (weblogic.corba.client.cluster.ReplicaSeqHelper.id (), "ReplicaSeq", _tcOf_members0);
          _members0[1] = new org.omg.CORBA.StructMember (
            "replicas",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (VendorInfoClusterHelper.id (), "VendorInfoCluster", _members0);
          __active = false;
        }
      }
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static VendorInfoCluster read (org.omg.CORBA.portable.InputStream istream)
  {
    VendorInfoCluster value = new VendorInfoCluster ();
    value.version = istream.read_longlong ();
    value.replicas = weblogic.corba.client.cluster.ReplicaSeqHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, VendorInfoCluster value)
  {
    ostream.write_longlong (value.version);
    weblogic.corba.client.cluster.ReplicaSeqHelper.write (ostream, value.replicas);
  }

}
