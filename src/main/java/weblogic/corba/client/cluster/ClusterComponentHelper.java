/*
 * Marshals ClusterComponent to and from CORBA streams and Any values, and builds its struct
 * TypeCode. read and write handle the six fields in one fixed order, which must match the member
 * order in type(). insert and extract pass an Any through those same stream methods. The replica
 * array is handed to ReplicaSeqHelper, whose alias TypeCode becomes the fifth struct member.
 */
package weblogic.corba.client.cluster;

public abstract class ClusterComponentHelper {

    /**
     * Repository id used both as the struct TypeCode id and as the key for a recursive placeholder
     * TypeCode.
     */
    private static String _id =
        "IDL:weblogic/corba/client/cluster/ClusterComponent:1.0";

    public static void insert(
        org.omg.CORBA.Any any, weblogic.corba.client.cluster.ClusterComponent s) {

        // Marshals the value into a fresh stream, then loads the Any from that stream under this
        // TypeCode, so the Any holds the encoded struct.
        org.omg.CORBA.portable.OutputStream out = 
            any.create_output_stream();
        any.type(type());
        write(out, s);
        any.read_value(out.create_input_stream(), type());
    }

    public static weblogic.corba.client.cluster.ClusterComponent extract(
        org.omg.CORBA.Any any) {

        return read(any.create_input_stream());
    }

    private static org.omg.CORBA.TypeCode __typeCode = null;
    /**
     * Set only while type() is building the TypeCode, so a nested call for the same type during
     * construction can be detected.
     */
    private static boolean __active = false;

    public static synchronized org.omg.CORBA.TypeCode type() {

        if (__typeCode == null) {
            synchronized(org.omg.CORBA.TypeCode.class) {
                if (__typeCode == null) {
                    // A reentrant call while the struct is half built gets a recursive TypeCode
                    // referring to this id, instead of starting a second build.
                    if (__active) {
                        return org.omg.CORBA.ORB.init().create_recursive_tc(_id);
                    }
                    __active = true;
                    org.omg.CORBA.StructMember[] _members0 = 
                        new org.omg.CORBA.StructMember[6];
                    org.omg.CORBA.TypeCode _tcOf_members0 = null;
                    // A bound of 0 makes an unbounded string TypeCode; jndiName at index 3 uses
                    // the same form.
                    _tcOf_members0 = org.omg.CORBA.ORB.init().create_string_tc(0);
                    _members0[0] = new org.omg.CORBA.StructMember("algorithm",
                        _tcOf_members0,
                        null);
                    _tcOf_members0 = 
                        org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean);
                    _members0[1] = new org.omg.CORBA.StructMember("idempotent",
                        _tcOf_members0,
                        null);
                    _tcOf_members0 = 
                        org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean);
                    _members0[2] = new org.omg.CORBA.StructMember("stickToFirstServer",
                        _tcOf_members0,
                        null);
                    _tcOf_members0 = org.omg.CORBA.ORB.init().create_string_tc(0);
                    _members0[3] = new org.omg.CORBA.StructMember("jndiName",
                        _tcOf_members0,
                        null);
                    _tcOf_members0 = org.omg.CORBA.ObjectHelper.type();
                    // An unbounded sequence of object references, then wrapped in the ReplicaSeq
                    // alias so it matches ReplicaSeqHelper.type().
                    _tcOf_members0 = 
                        org.omg.CORBA.ORB.init().create_sequence_tc(0,
						    _tcOf_members0);
                    _tcOf_members0 = 
                        org.omg.CORBA.ORB.init().create_alias_tc(weblogic.corba.client.cluster.ReplicaSeqHelper.id(),
						    "ReplicaSeq",
						    _tcOf_members0);
                    _members0[4] = new org.omg.CORBA.StructMember("replicas",
                        _tcOf_members0,
                        null);
                    _tcOf_members0 = 
                        org.omg.CORBA.ORB.init().get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong);
                    _members0[5] = new org.omg.CORBA.StructMember("version",
                        _tcOf_members0,
                        null);
                    __typeCode = org.omg.CORBA.ORB.init().create_struct_tc(weblogic.corba.client.cluster.ClusterComponentHelper.id(),
				       "ClusterComponent",
				       _members0);
                    // Cleared after the TypeCode is cached; later calls return the cached value
                    // from the first null check.
                    __active = false;
                }
            }
        }
        return __typeCode;
    }

    public static String id() {
        return _id;
    }

    /**
     * Reads the fields in marshalling order. A stream written in any other order would assign them
     * wrongly, for example by swapping the two booleans.
     */
    public static weblogic.corba.client.cluster.ClusterComponent read(
        org.omg.CORBA.portable.InputStream istream) {

        weblogic.corba.client.cluster.ClusterComponent value = 
            new weblogic.corba.client.cluster.ClusterComponent();
        value.algorithm = istream.read_string();
        value.idempotent = istream.read_boolean();
        value.stickToFirstServer = istream.read_boolean();
        value.jndiName = istream.read_string();
        value.replicas = weblogic.corba.client.cluster.ReplicaSeqHelper.read(istream);
        value.version = istream.read_longlong();
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream,
			     weblogic.corba.client.cluster.ClusterComponent value) {

        ostream.write_string(value.algorithm);
        ostream.write_boolean(value.idempotent);
        ostream.write_boolean(value.stickToFirstServer);
        ostream.write_string(value.jndiName);
        weblogic.corba.client.cluster.ReplicaSeqHelper.write(ostream,
			     value.replicas);
        ostream.write_longlong(value.version);
    }
}
