/*
 * Stores any serializable object in memcached by Java serialization.
 */
package stc.skymobi.netty.handler.codec.memcached;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ObjectTransCoder extends AbstractTransCoder {

    @Override
    public void encode(OutputStream out, Object object) throws IOException {
        // Each call writes a fresh serialization stream header. flush pushes the buffered bytes to
        // out without closing out.
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeObject(object);
        objectOut.flush();
    }

    @Override
    public Object decode(InputStream in) throws IOException {
        try {
            // Reads one object, which must have been written with its own stream header as encode
            // does.
            return new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException e) {
            // A class missing on this side becomes an IOException, so callers handle one exception
            // type.
            throw new IOException(e);
        }
    }
}
