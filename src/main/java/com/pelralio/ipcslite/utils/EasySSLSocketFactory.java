/*
 * Supplies TLS sockets to the Apache HTTP client's scheme registry. getSSLContext builds one TLS
 * context on first use, with EasyTrustManager as its only trust manager, and both createSocket
 * methods take their sockets from that context's factory. connectSocket binds the socket when
 * asked, connects it within the connection timeout from the params and sets the read timeout.
 */
package com.pelralio.ipcslite.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS socket factory for the Apache HTTP client whose TLS context takes the server's certificate
 * without checking it. HTTPClient does not use it: it takes the platform's verifying factory instead.
 */
public class EasySSLSocketFactory implements SocketFactory, LayeredSocketFactory {

	private SSLContext sslContext = null;

	private SSLContext getSSLContext() throws IOException {
		// Built once and reused. On failure the field is reset to null and the cause is rethrown
		// as an IOException, so the next call tries again.
		if (sslContext == null) {
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new EasyTrustManager() }, null);
			} catch (Exception e) {
				sslContext = null;
				throw new IOException(e.getMessage());
			}
		}
		return sslContext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket socket = (sock != null) ? sock : createSocket();
		// Binds only when a local address or port is given. A negative port becomes 0, which lets
		// the system pick one.
		if (localAddress != null || localPort > 0) {
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		// Both timeouts come from the client's params; with Java sockets, 0 means wait without
		// limit.
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return socket;
	}

	public boolean isSecure(Socket socket) {
		return true;
	}

	/**
	 * Accepts every server certificate chain.
	 */
	private static class EasyTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			// Names no accepted issuers.
			return new X509Certificate[0];
		}
	}
}
