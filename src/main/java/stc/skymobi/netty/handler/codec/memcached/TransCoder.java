/*
 * Converts a value into a reusable byte buffer, returning the written length, and reads a value
 * back from a stream.
 */
package stc.skymobi.netty.handler.codec.memcached;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public interface TransCoder  {
	public int encode(ByteArrayOutputStream out, Object object) throws IOException;
	public Object decode(InputStream in) throws IOException;
}
