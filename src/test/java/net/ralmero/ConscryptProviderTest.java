/*
 * Checks the TLS platforms. createIfAvailable gives a platform exactly when Conscrypt can run
 * here; its contexts are Conscrypt ones that set hostname and ALPN protocols, and it falls back to
 * SSLParameters on other sockets. The base TlsPlatform offers protocols through SSLParameters and
 * reports none selected before a handshake.
 */
package net.ralmero;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.net.ssl.*;
import org.conscrypt.Conscrypt;
import org.junit.Test;

public class ConscryptProviderTest {
    static SSLSocket socket(SSLContext context) throws Exception {
        // Null managers and random make init use the defaults; the socket is left unconnected, so
        // no handshake takes place.
        context.init(null, null, null);
        return (SSLSocket) context.getSocketFactory().createSocket();
    }

    @Test
    public void makesAConscryptPlatformWhereAvailable() throws Exception {
        TlsPlatform platform = ConscryptProvider.createIfAvailable();
        // Conscrypt ships no native library for every machine (e.g. none for arm64 Linux): then null.
        assertEquals(Conscrypt.isAvailable(), platform != null);
        if (platform == null) return;
        SSLContext context = platform.createSslContext();
        assertTrue(Conscrypt.isConscrypt(context.getProvider()));
        SSLSocket s = socket(context);
        platform.configureSocket(s, "media.test", Arrays.asList("h2", "http/1.1"));
        assertEquals("media.test", Conscrypt.getHostname(s));
        assertArrayEquals(new String[] {"h2", "http/1.1"}, Conscrypt.getApplicationProtocols(s));
        // A SunJSSE socket is not a Conscrypt one, so the platform must take the standard
        // SSLParameters route.
        SSLSocket plain = socket(SSLContext.getInstance("TLS", "SunJSSE"));
        platform.configureSocket(plain, null, Arrays.asList("h2"));
        assertArrayEquals(new String[] {"h2"}, plain.getSSLParameters().getApplicationProtocols());
        assertNull(platform.getSelectedProtocol(plain));
    }

    @Test
    public void basePlatformOffersProtocolNames() throws Exception {
        TlsPlatform base = new TlsPlatform();
        SSLSocket s = socket(base.createSslContext());
        base.configureSocket(s, "media.test", Arrays.asList("http/1.1"));
        assertArrayEquals(new String[] {"http/1.1"}, s.getSSLParameters().getApplicationProtocols());
        assertNull(base.getSelectedProtocol(s));
    }
}
