/*
 * The TLS context of HTTP clients: the JDK's TLS with its default key and trust managers, so a
 * server is trusted by the JVM's trust store (javax.net.ssl.trustStore).
 */
package stc.skymobi.netty.handler.codec.http.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public final class HttpSslContextFactory {

    private static SSLContext clientContext;

    private HttpSslContextFactory() {
    }

    public static synchronized SSLContext getClientContext() throws GeneralSecurityException {
        if (null == clientContext) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            clientContext = context;
        }
        return clientContext;
    }
}
