package tls;

import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;

/**
 * Strategy for configuring TLS on a secure {@link javax.net.ssl.SSLSocket}.
 *
 */
public interface TlsSocketAdapter {

    /**
     * @return true if is supported
     */
    boolean isSupported();

    /**
     * @param sslSocket sslSocket
     * @return true if this adapter handles the socket.
     */
    boolean matchesSocket(SSLSocket sslSocket);

    /**
     * Configure TLS extensions on {@code sslSocket} for {@code hostname} and {@code protocols}.
     * @param sslSocket sslSocket
     * @param hostname host
     * @param protocols  protocols to offer
     */
    void configureProtocols(SSLSocket sslSocket, String hostname,
            List<? extends Protocol> protocols);

    /**
     * Returns the negotiated protocol.
     * @param sslSocket  sslSocket
     * @return selected
     */
    String selectProtocol(SSLSocket sslSocket);
}
