/*
 * Gives TransCoder's byte-array encode: the buffer is cleared, the subclass writes the object as a
 * stream, and the written length is returned.
 */
package stc.skymobi.netty.handler.codec.memcached;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractTransCoder  implements TransCoder {
	

	@Override
	public int encode(ByteArrayOutputStream out, Object object) throws IOException {
		// Reset first so a reused buffer holds only this object and size() counts only its bytes.
		out.reset();
		encode((OutputStream)out, object);
		return out.size();
	}

	public abstract void encode(OutputStream out, Object object) throws IOException;

}
