package com.lanvovo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: HTTPS for the app's HttpClient. The Android classes Robolectric loads include the
 * platform's own org.apache.http.conn.ssl.SSLSocketFactory, which HttpClient 4.2's default https scheme
 * cannot use (IncompatibleClassChangeError), so DefaultHttpClient gets its https scheme from the JVM's TLS,
 * checking the server's certificate and name as that scheme does (registered in robolectric.properties).
 */
@Implements(value = SchemeRegistryFactory.class, isInAndroidSdk = false)
public class ShadowSchemeRegistryFactory
{
	@Implementation
	protected static SchemeRegistry createDefault()
	{
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new Tls()));
		return registry;
	}

	static class Tls implements SchemeLayeredSocketFactory
	{
		public Socket createSocket(HttpParams params)
		{
			return new Socket();
		}

		public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local,
				HttpParams params) throws IOException
		{
			Socket plain = socket != null ? socket : new Socket();
			if (local != null)
				plain.bind(local);
			plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			plain.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			String host = remote instanceof HttpInetSocketAddress
					? ((HttpInetSocketAddress) remote).getHttpHost().getHostName() : remote.getHostName();
			return createLayeredSocket(plain, host, remote.getPort(), params);
		}

		public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params) throws IOException
		{
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host,
					port, true);
			SSLParameters checks = ssl.getSSLParameters();
			checks.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(checks);
			ssl.startHandshake();
			return ssl;
		}

		public boolean isSecure(Socket socket)
		{
			return true;
		}
	}
}
