package weblogic.corba.client.security;

import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;

/**
 * A target's CSIv2 mechanism list as the client needs it: whether the target keeps stateful
 * contexts, the GSSUP target name of its first mechanism, and the address of its
 * TLS_SEC_TRANS transport, where it has one.
 */
public final class CompoundSecMechListImpl
{
  private final boolean stateful;
  private final byte[] targetName;
  private String tlsHost = null;
  /**
   * Stays -1 unless a TLS address is found.
   */
  private int tlsPort = -1;

  public CompoundSecMechListImpl(CompoundSecMechList list, Codec codec)
    throws FormatMismatch, TypeMismatch
  {
    stateful = list.stateful;
    // An empty mechanism list gives an empty target name.
    targetName = list.mechanism_list.length > 0 ?
      list.mechanism_list[0].as_context_mech.target_name : new byte[0];
    // Stops at the first TLS transport that has an address; one listing none is passed over.
    for (int i = 0; i < list.mechanism_list.length && tlsHost == null; i++) {
      CompoundSecMech mech = list.mechanism_list[i];
      if (mech.transport_mech.tag == TAG_TLS_SEC_TRANS.value) {
        TLS_SEC_TRANS tls = TLS_SEC_TRANSHelper.extract(codec.decode_value(
          mech.transport_mech.component_data, TLS_SEC_TRANSHelper.type()));
        if (tls.addresses.length > 0) {
          tlsHost = tls.addresses[0].host_name;
          // The IDL unsigned short arrives as a signed Java short: port 50000 comes as -15536, and
          // & 0xffff turns it back into 50000.
          tlsPort = tls.addresses[0].port & 0xffff;
        }
      }
    }
  }

  public boolean isStateful()
  {
    return stateful;
  }

  public byte[] getTargetName()
  {
    return targetName;
  }

  /**
   * The host of the TLS transport, or null when the target names none.
   */
  public String getTLSHost()
  {
    return tlsHost;
  }

  public int getTLSPort()
  {
    return tlsPort;
  }
}
