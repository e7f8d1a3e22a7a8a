package net.ralmero;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The TLS platform: configures sockets (ALPN protocols) and makes SSL contexts with the JDK's own
 * provider. Subclasses such as ConscryptProvider replace it for their sockets.
 */
public class TlsPlatform {

    /** Offers the protocols' ALPN names on the socket. */
    public void configureSocket(SSLSocket sslSocket, String host, List<?> protocols) {
        SSLParameters parameters = sslSocket.getSSLParameters();
        parameters.setApplicationProtocols(protocolNames(protocols).toArray(new String[0]));
        sslSocket.setSSLParameters(parameters);
    }

    /** The protocol the handshake agreed on through ALPN, or null when none was. */
    public String getSelectedProtocol(SSLSocket sslSocket) {
        String protocol = sslSocket.getApplicationProtocol();
        return protocol == null || protocol.isEmpty() ? null : protocol;
    }

    public SSLContext createSslContext() {
        try {
            return SSLContext.getInstance("TLS");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No TLS provider", e);
        }
    }

    /** The ALPN names of the protocols, each protocol's string form (for example "h2", "http/1.1"). */
    public static List<String> protocolNames(List<?> protocols) {
        List<String> names = new ArrayList<>(protocols.size());
        for (Object protocol : protocols) {
            names.add(protocol.toString());
        }
        return names;
    }
}
