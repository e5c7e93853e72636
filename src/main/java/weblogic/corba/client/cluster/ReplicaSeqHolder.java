/*
 * Streamable wrapper around one replica reference array for out and inout parameters, delegating
 * marshalling and the TypeCode to ReplicaSeqHelper.
 */
package weblogic.corba.client.cluster;

public final class ReplicaSeqHolder
implements org.omg.CORBA.portable.Streamable {
    public org.omg.CORBA.Object[] value = null;

    public ReplicaSeqHolder() {
    }

    public ReplicaSeqHolder(org.omg.CORBA.Object[] initialValue) {
        value = initialValue;
    }

    /**
     * Replaces value with a newly allocated array sized by the length read from the stream.
     */
    public void _read(org.omg.CORBA.portable.InputStream istream) {
        value = weblogic.corba.client.cluster.ReplicaSeqHelper.read(istream);
    }

    public void _write(org.omg.CORBA.portable.OutputStream ostream) {
        weblogic.corba.client.cluster.ReplicaSeqHelper.write(ostream, value);
    }

    public org.omg.CORBA.TypeCode _type() {
        return weblogic.corba.client.cluster.ReplicaSeqHelper.type();
    }
}
