/*
 * An unconnected socket whose input and output streams throw IOException on every single-byte read
 * or write, so a caller holding it fails on first use rather than at creation.
 */
package weblogic.corba.client.cluster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket whose streams fail on every read and write.
 *
*/

public class DummySocket extends Socket
{
    @Override
    public InputStream getInputStream() throws IOException
    {
        // Array reads inherited from InputStream call read(), so they fail too.
        return new InputStream() {
            @Override
            public int read() throws IOException
            {
                throw new IOException("read not supported");
            }
        };
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return new OutputStream() {
            @Override
            public void write(int i) throws IOException
            {
                throw new IOException("write not supported");
            }
        };
    }
}
