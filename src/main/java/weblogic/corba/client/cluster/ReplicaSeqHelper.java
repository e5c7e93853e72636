/*
 * Marshals an array of CORBA object references as a length-prefixed sequence and builds its
 * ReplicaSeq alias TypeCode, which ClusterComponentHelper embeds. insert and extract pass an Any
 * through the same read and write.
 */
package weblogic.corba.client.cluster;

public abstract class ReplicaSeqHelper {

    private static String _id = "IDL:weblogic/corba/client/cluster/ReplicaSeq:1.0";

    public static void insert(org.omg.CORBA.Any any, org.omg.CORBA.Object[] s) {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
        any.type(type());
        write(out, s);
        any.read_value(out.create_input_stream(), type());
    }

    public static org.omg.CORBA.Object[] extract(org.omg.CORBA.Any any) {
        return read(any.create_input_stream());
    }

    private static org.omg.CORBA.TypeCode __typeCode = null;

    /**
     * Built once: an unbounded sequence of Object, wrapped in an alias that carries this
     * repository id.
     */
    public static synchronized org.omg.CORBA.TypeCode type() {
        if (__typeCode == null) {
            __typeCode = org.omg.CORBA.ObjectHelper.type();
            __typeCode = org.omg.CORBA.ORB.init().create_sequence_tc(0, __typeCode);
            __typeCode = org.omg.CORBA.ORB.init().create_alias_tc(weblogic.corba.client.cluster.ReplicaSeqHelper.id(),
                    "ReplicaSeq",
                    __typeCode);
        }
        return __typeCode;
    }

    public static String id() {
        return _id;
    }

    public static org.omg.CORBA.Object[] read(org.omg.CORBA.portable.InputStream istream) {
        org.omg.CORBA.Object[] value = null;
        // The count comes first as a 32-bit long; a negative count makes the array allocation
        // throw NegativeArraySizeException.
        int _len0 = istream.read_long();
        value = new org.omg.CORBA.Object[_len0];
        for (int _o1 = 0; _o1 < value.length; ++_o1)
            value[_o1] = org.omg.CORBA.ObjectHelper.read(istream);
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream,
                             org.omg.CORBA.Object[] value) {
        // Writes the count, then each reference in index order; a null array throws
        // NullPointerException here.
        ostream.write_long(value.length);
        for (int _i0 = 0; _i0 < value.length; ++_i0)
            org.omg.CORBA.ObjectHelper.write(ostream, value[_i0]);
    }
}
