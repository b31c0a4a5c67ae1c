/*
 * Callbacks through which a MemCachedClient reports a Throwable raised during initialization, get
 * (one key or several), set, delete, flush or stats, with the affected key or keys where the
 * operation has them.
 */
package stc.skymobi.netty.handler.codec.memcached;

import stc.skymobi.netty.client.MemCachedClient;

public interface ErrorHandler {
        public void handleErrorOnInit(MemCachedClient client, Throwable error);

        public void handleErrorOnGet( MemCachedClient client, Throwable error, String key );

        public void handleErrorOnGet( MemCachedClient client, Throwable error, String[] key );

        public void handleErrorOnSet( MemCachedClient client, Throwable error, String key );

        public void handleErrorOnDelete( MemCachedClient client, Throwable error, String key );

        public void handleErrorOnFlush( MemCachedClient client, Throwable error );

        public void handleErrorOnStats( MemCachedClient client, Throwable error );
}
