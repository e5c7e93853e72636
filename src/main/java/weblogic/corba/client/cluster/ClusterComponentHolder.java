/*
 * Streamable wrapper around one ClusterComponent for out and inout parameters; its read, write and
 * type calls all delegate to ClusterComponentHelper.
 */
package weblogic.corba.client.cluster;

public final class ClusterComponentHolder
implements org.omg.CORBA.portable.Streamable {
    public ClusterComponent value = null;

    public ClusterComponentHolder() {
    }

    public ClusterComponentHolder(weblogic.corba.client.cluster.ClusterComponent initialValue) {
        value = initialValue;
    }

    /**
     * Replaces value with a newly decoded instance rather than filling in the existing one.
     */
    public void _read(org.omg.CORBA.portable.InputStream istream) {
        value = weblogic.corba.client.cluster.ClusterComponentHelper.read(istream);
    }

    public void _write(org.omg.CORBA.portable.OutputStream ostream) {
        weblogic.corba.client.cluster.ClusterComponentHelper.write(ostream, value);
    }

    public org.omg.CORBA.TypeCode _type() {
        return weblogic.corba.client.cluster.ClusterComponentHelper.type();
    }
}
