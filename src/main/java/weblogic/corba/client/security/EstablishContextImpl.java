package weblogic.corba.client.security;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;

/**
 * The EstablishContext message that carries a subject's user name and password to a target as
 * a GSSUP initial context token.
 */
public final class EstablishContextImpl
{
  /**
   * DER encoding of the GSSUP mechanism OID 2.23.130.1.1.1.
   */
  private static final byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte)0x81, 0x02, 0x01, 0x01, 0x01 };

  private final CompoundSecMechListImpl mechList;
  private final Subject subject;
  private final Codec codec;

  public EstablishContextImpl(CompoundSecMechListImpl mechList, Subject subject, Codec codec)
  {
    this.mechList = mechList;
    this.subject = subject;
    this.codec = codec;
  }

  /**
   * For a stateful target the message names the subject's client context, so that the reply
   * confirming it can be matched; for a stateless one the id is 0.
   */
  public EstablishContext getContext()
    throws InvalidTypeForEncoding, UnsupportedEncodingException
  {
    // Stateful targets reuse the subject's existing context id, so repeated calls do not create
    // new ones.
    long contextId = 0;
    if (mechList.isStateful()) {
      contextId = ClientSecurityContext.createClientContext(subject).getContextId();
    }
    IdentityToken identity = new IdentityToken();
    // No identity is asserted; the target authenticates the user name and password alone.
    identity.absent(true);
    return new EstablishContext(contextId, new AuthorizationElement[0], identity,
      createInitialContextToken());
  }

  private byte[] createInitialContextToken()
    throws InvalidTypeForEncoding, UnsupportedEncodingException
  {
    Iterator principals = subject.getPrincipals().iterator();
    // Without a principal the user name is empty, and without a String private credential so is
    // the password.
    String user = principals.hasNext() ? ((Principal)principals.next()).getName() : "";
    Iterator passwords = subject.getPrivateCredentials(String.class).iterator();
    String password = passwords.hasNext() ? (String)passwords.next() : "";

    // The no-argument ORB.init gives the singleton ORB, used here only to create the Any.
    Any any = ORB.init().create_any();
    InitialContextTokenHelper.insert(any, new InitialContextToken(
      user.getBytes("UTF-8"), password.getBytes("UTF-8"), mechList.getTargetName()));
    byte[] encoded = codec.encode_value(any);

    // GSS token framing: application tag 0x60, DER length, mechanism OID, then the token
    ByteArrayOutputStream token = new ByteArrayOutputStream();
    token.write(0x60);
    int length = GSSUP_OID.length + encoded.length;
    // Lengths up to 127 take a single byte: 100 is written as 0x64.
    if (length < 0x80) {
      token.write(length);
    } else {
      // Long form: length 300 needs 9 bits, so 2 bytes, written as 0x82 0x01 0x2C. write(int)
      // keeps only the low 8 bits of each shift.
      int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
      token.write(0x80 | bytes);
      for (int i = bytes - 1; i >= 0; i--) {
        token.write(length >>> (8 * i));
      }
    }
    token.write(GSSUP_OID, 0, GSSUP_OID.length);
    token.write(encoded, 0, encoded.length);
    return token.toByteArray();
  }
}
