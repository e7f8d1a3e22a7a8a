/*
 * Supplies TLS through Conscrypt when that library is present. createIfAvailable probes for it and
 * returns null otherwise, and the instance builds SSLContexts from Conscrypt's OpenSSL provider.
 * For Conscrypt sockets it sets session tickets, the hostname and ALPN protocols, and reads the
 * negotiated protocol directly. Other sockets are passed to the TlsPlatform superclass methods.
 */
package net.ralmero;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;
import org.conscrypt.OpenSSLProvider;

/**
 * TLS platform implementation that uses {@code Conscrypt}.
 */
public class ConscryptProvider extends TlsPlatform {

    private ConscryptProvider() {}

    public static TlsPlatform createIfAvailable() {
        try
        {
            // If this class is missing, the ClassNotFoundException is caught and the method
            // returns null.
            Class.forName( "org.conscrypt.ConscryptEngineSocket" );

            if ( !Conscrypt.isAvailable() ) {
                return null;
            }

            // This global setting makes Conscrypt sockets created afterwards default to the
            // engine-based implementation.
            Conscrypt.setUseEngineSocketByDefault( true );
            return new ConscryptProvider();
        }
        catch ( ClassNotFoundException ignored ) {}

        return null;
    }

    private Provider createOpenSslProvider() {
        return new OpenSSLProvider();
    }

    @Override
    public void configureSocket(SSLSocket sslSocket, String host, List protocols) {
        if ( Conscrypt.isConscrypt( sslSocket ) ) {

            // Session tickets and the hostname are set only when a host is given.
            if ( host != null ) {
                Conscrypt.setUseSessionTickets( sslSocket, true );
                Conscrypt.setHostname( sslSocket, host );
            }

            // The ALPN list is applied whether or not host is null.
            Conscrypt.setApplicationProtocols( sslSocket, protocolNames( protocols ).toArray( new String[ 0 ] ) );
        }
        else {
            super.configureSocket( sslSocket, host, protocols );
        }
    }

    @Override
    public SSLContext createSslContext() {
        try {
            return SSLContext.getInstance( "TLS", createOpenSslProvider() );
        }
        catch ( NoSuchAlgorithmException e ) {
            // The checked exception is rethrown as an unchecked one, so callers need no catch.
            throw new IllegalStateException( "No TLS provider", e );
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) {
        if ( Conscrypt.isConscrypt( sslSocket ) ) {
            return Conscrypt.getApplicationProtocol( sslSocket );
        }
        else {
            return super.getSelectedProtocol( sslSocket );
        }
    }
}
