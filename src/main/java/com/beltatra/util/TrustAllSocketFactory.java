/*
 * Extends Apache HttpClient's SSLSocketFactory, but creates sockets from its own TLS SSLContext
 * initialised with the platform defaults. Before wrapping a layered socket, it writes the
 * requested host name into the socket's InetAddress by reflection, so the TLS layer sees the
 * caller's host name rather than one derived from the address. The trust store given to the
 * constructor goes only to the superclass.
 */
package com.beltatra.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustAllSocketFactory extends SSLSocketFactory {
    /**
     * Created after super(trustStore) returns; getInstance's NoSuchAlgorithmException propagates
     * through the constructor, which declares it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore trustStore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        super(trustStore);
        // Null arguments select the platform's default key managers, trust managers and
        // SecureRandom.
        sslContext.init(null, null, null);
    }

    // 在这里修改掉hostName
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        try {
            // Any reflection failure, such as the field missing on this runtime, is ignored, and
            // the socket is wrapped anyway.
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(socket.getInetAddress(), host);
        } catch (Exception e) {
        }
        // Wraps the already connected socket in TLS; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return sslContext.getSocketFactory().createSocket(socket,
                host,
                port,
                autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context, with no host name rewrite.
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * The same reflective host name write as in createSocket, as a standalone helper.
     */
    private static void setHostName(Socket socket,String hostName)
    {
        try {
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(socket.getInetAddress(), hostName);
        } catch (Exception e) {
        }
    }
}
