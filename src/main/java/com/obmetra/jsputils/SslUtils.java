/*
 * Supplies one shared SSLSocketFactory, created lazily and installed as the HttpsURLConnection
 * default together with a hostname verifier that returns true; if construction fails, the platform
 * factory is used instead. Each socket MySSLSocketFactory creates is adjusted on API 21 and later.
 * Its cipher suites keep the enabled ones and add the listed legacy ones, and its protocols may
 * lose TLS 1.1+ or gain SSLv3 depending on a mode flag. Both arrays are computed from the first
 * socket and cached in static fields under the SslUtils class lock, and changing the mode clears
 * that cache.
 */
package com.obmetra.jsputils;

import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import com.obmetra.androidutils.FragmentationUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslUtils {
	
	public static final String TAG = SslUtils.class.getPackage().getName();

	static SSLSocketFactory _gSslSocketFactory;

	/**
	 * The unlocked read is a fast path, and the second check inside the lock keeps two threads
	 * from building and installing separate factories. The defaults are installed only on the
	 * first call, whether or not construction succeeds.
	 */
	public static SSLSocketFactory ignoreSslServerCertErrors() {
		if (_gSslSocketFactory != null)
			return _gSslSocketFactory;
		
		synchronized(SslUtils.class) {
			if (_gSslSocketFactory != null)
				return _gSslSocketFactory;

			try {
				_gSslSocketFactory = new MySSLSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(_gSslSocketFactory);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "could not disable certificate chain validation", e);
			} catch (KeyManagementException e) {
				Log.e(TAG, "could not disable certificate chain validation", e);
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}

			// also make sure we don't care about host names
			HostnameVerifier hv = new IgnoreHostnameVerifier();
			// The verifier is installed even when the factory could not be built, so it does not
			// depend on construction succeeding.
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
			
			// Callers never get null. On failure they receive the platform default factory, and
			// later calls return it without trying again.
			if (_gSslSocketFactory == null)
				_gSslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

		} // synchronized(SslUtils.class)
		return _gSslSocketFactory;
	}

	static class IgnoreHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	public static class MySSLSocketFactory extends SSLCertificateSocketFactory {

		// 0 = default, 1 = drop TLS 1.1+ and offer SSLv3, 2 = don't add the legacy ciphers
		static int g_iDisableNewerTls11Plus;
		
		public MySSLSocketFactory() throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException,
				UnrecoverableKeyException {
			// 15000 is the handshake timeout in milliseconds for SSLCertificateSocketFactory. The
			// sockets below are created by sslContext's factory, not by this superclass.
			super(15000);
			final X509TrustManager byPassTrustManager = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { byPassTrustManager }, new SecureRandom());

		}

		SSLContext sslContext;
		
		/**
		 * Clears both caches under the same lock setupSocket uses, so the next socket rebuilds
		 * them with the new mode. Sockets that were already configured keep their settings.
		 */
		public static void setDisableNewerTls11Plus(int disableNewerTls11Plus) {
			g_iDisableNewerTls11Plus = disableNewerTls11Plus;
			synchronized (SslUtils.class) {
				g_android50Ciphers = null;
				g_android50Protocols = null;
			}
		}

		
		
		void setupSocket(SSLSocket socket) {
			// Below API 21 sockets keep the platform defaults untouched.
			if (FragmentationUtils.getSdkInt() >= 21) {

				// Read once into a local so that a concurrent reset between the null check and the
				// use cannot hand a null array to the socket.
				String[] ciphers = g_android50Ciphers;
				if (ciphers == null) {
					synchronized (SslUtils.class) {
						if (g_android50Ciphers == null) {

							// the currently enabled ciphers go first, followed by the supported legacy ones,
							// so a server that follows the client's order picks a legacy one only when it has no other
							List<String> allCiphers = Arrays.asList(socket.getSupportedCipherSuites());
							String[] enabledCurrently = socket.getEnabledCipherSuites();
							List<String> newCiphers = new ArrayList<String>();
							
							// Duplicates are skipped so each suite appears once. In mode 2 the
							// result is just the currently enabled suites.
							for (String cipher : enabledCurrently) {
								if (!newCiphers.contains(cipher))
									newCiphers.add(cipher);
							}
							if (g_iDisableNewerTls11Plus < 2) // so by default these are added 
							{
							for (String cipher : ANDROID50_CIPHERS2ADD) {
								// Only suites the socket supports are added, because
								// setEnabledCipherSuites rejects unsupported names.
								if (allCiphers.contains(cipher) && !newCiphers.contains(cipher))
									newCiphers.add(cipher);
							}
							}

							g_android50Ciphers = newCiphers.toArray(new String[0]);
						}
						ciphers = g_android50Ciphers;
					}
				}
				socket.setEnabledCipherSuites(ciphers);

				// drop TLS 1.1+ on API 21 or when mode 1 is set; mode 1 also makes sure SSLv3 is offered
				String[] protocols = g_android50Protocols;
				if (protocols == null) {
					synchronized (SslUtils.class) {
						if (g_android50Protocols == null) {
							String[] allProtocols = socket.getEnabledProtocols();
							List<String> newProtocols = new ArrayList<String>();
							boolean sslv3Present = false;
							for (String protocol : allProtocols) {
								// A protocol is kept on API 22+ outside mode 1, or whenever it is
								// not TLS 1.1, 1.2 or 1.3. Example: on API 21 in mode 0, enabled
								// [TLSv1, TLSv1.1, TLSv1.2] becomes [TLSv1]; on API 23 in mode 0
								// all three stay; on API 23 in mode 1 the result is [TLSv1, SSLv3]
								// after the addition below.
								if ((FragmentationUtils.getSdkInt() >= 22 && g_iDisableNewerTls11Plus != 1) || 
										(!protocol.equals("TLSv1.1") && !protocol.equals("TLSv1.2") && !protocol.equals("TLSv1.3")))
								{
									newProtocols.add(protocol);
									if (protocol.equals("SSLv3"))
										sslv3Present = true;
								}
							}
							// SSLv3 is appended only in mode 1 and only when it is not already
							// enabled, so it never appears twice.
							if (!sslv3Present && g_iDisableNewerTls11Plus == 1)
								newProtocols.add("SSLv3");
							
							g_android50Protocols = newProtocols.toArray(new String[0]);
						}
						protocols = g_android50Protocols;
					}
				}
				// An empty result, for example when only TLS 1.1+ was enabled on API 21, is not
				// applied, and the socket keeps its own protocols.
				if (protocols.length > 0)
					socket.setEnabledProtocols(protocols);
				
			}
		}

		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			// Layers over an existing socket; autoClose decides whether closing the SSL socket
			// also closes s.
			SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
			setupSocket(ss);
			return ss;
		}

		public Socket createSocket() throws IOException {
			SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket();
			setupSocket(ss);
			return ss;
		}

		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
			setupSocket(ss);
			return ss;
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
			setupSocket(ss);
			return ss;
		}

		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
			SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
			setupSocket(ss);
			return ss;
		}

		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
			setupSocket(ss);
			return ss;
		}

		/**
		 * Both methods report the values of sslContext's factory, not the adjusted lists that
		 * setupSocket applies.
		 */
		public String[] getDefaultCipherSuites() {
			return sslContext.getSocketFactory().getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return sslContext.getSocketFactory().getSupportedCipherSuites();
		}
	}

	static final String[] ANDROID50_CIPHERS2ADD = new String [] {
		"SSL_RSA_WITH_RC4_128_MD5",
		"TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
		"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDH_RSA_WITH_RC4_128_SHA",
		"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 
		"SSL_RSA_WITH_DES_CBC_SHA",
		"SSL_DHE_RSA_WITH_DES_CBC_SHA", 
		"SSL_DHE_DSS_WITH_DES_CBC_SHA",
		"SSL_RSA_EXPORT_WITH_RC4_40_MD5", 
		"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 
		"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
	};
	
	/**
	 * These caches are shared by all MySSLSocketFactory instances, guarded by the SslUtils class
	 * lock and reset by setDisableNewerTls11Plus.
	 */
	static String[] g_android50Ciphers;
	static String[] g_android50Protocols;
}
