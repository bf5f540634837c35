/*
 * Extends Apache HttpClient's SSLSocketFactory and makes its sockets from its own TLS context.
 * That context trusts the certificates accepted by a TrustManagerFactory built from the given
 * KeyStore.
 */
package com.fenlemex.newebsfm.common;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.TrustManagerFactory;

public class MySSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
    /**
     * Field initializers run before the constructor body, so the NoSuchAlgorithmException from
     * getInstance surfaces through the constructor.
     */
    javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
 
    public MySSLSocketFactory(java.security.KeyStore truststore) throws java.security.NoSuchAlgorithmException, java.security.KeyManagementException, java.security.KeyStoreException, java.security.UnrecoverableKeyException {
        // The parent also receives the truststore and supplies the hostname verifier used below.
        super(truststore);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(truststore);

        // No key managers means no client certificate is offered; a null SecureRandom selects the
        // default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }
 
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket, as when tunnelling through a proxy, and
        // checks the host name as the parent does.
        Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, (javax.net.ssl.SSLSocket) sslSocket);
        return sslSocket;
    }
 
    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; connecting it is left to the
        // caller.
        return sslContext.getSocketFactory().createSocket();
    }
}
