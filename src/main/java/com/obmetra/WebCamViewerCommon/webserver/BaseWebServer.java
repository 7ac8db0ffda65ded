package com.obmetra.WebCamViewerCommon.webserver;

import android.content.res.AssetManager;
import android.util.Log;

import com.obmetra.common.CloseUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's web server on NanoHTTPD. A path given to registerCGI is served by its
 * CommonGatewayInterface; every other path serves the static file of that name under the root
 * folder of the assets ("/" is index.html).
 */
public class BaseWebServer extends NanoHTTPD
{
	static final String TAG = BaseWebServer.class.getSimpleName();

	// The password of the keystore that createKeystore makes for this installation, and of a
	// keystore that the user puts in place of it.
	static final char[] KEYSTORE_PASSWORD = "ipcamviewer".toCharArray();

	public static abstract class CommonGatewayInterface
	{
		public abstract Response serve(WebRequestInfo info);
	}

	public static class WebRequestInfo
	{
		public String uri;
		public Method method;
		public Map<String, String> headers;	// names in lower case
		public Map<String, String> parms;
		public Object authInfo;				// set by the CGI that checks the login
	}

	final String _strIp;
	final AssetManager _assets;
	final String _strRoot;
	boolean _bSecure;
	final Map<String, CommonGatewayInterface> _mapCgi = new ConcurrentHashMap<String, CommonGatewayInterface>();
	final Map<String, byte[]> _mapCachedContent = new ConcurrentHashMap<String, byte[]>();

	/** strIp null: every interface. strRoot: the assets folder of the static files. */
	public BaseWebServer(String strIp, int iPort, AssetManager assets, String strRoot)
	{
		super(strIp, iPort);
		_strIp = strIp;
		_assets = assets;
		_strRoot = strRoot;
	}

	public void registerCGI(String strPath, CommonGatewayInterface cgi)
	{
		_mapCgi.put(strPath, cgi);
	}

	/** SSL with the keystore file (of the platform's default keystore type); false if it can't be read. */
	public boolean makeSecure(File store)
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(store);
			return makeSecure(fis, KeyStore.getDefaultType());
		}
		catch (Exception e)
		{
			Log.e(TAG, "keystore not usable: " + store, e);
			return false;
		}
		finally
		{
			CloseUtils.close(fis);
		}
	}

	/**
	 * Makes the keystore file (of the platform's default keystore type) with a new RSA key pair and
	 * a self-signed certificate for CN=localhost, valid for 10 years; false if it can't be made.
	 */
	public static boolean createKeystore(File store)
	{
		FileOutputStream fos = null;
		try
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			// DER of an X.509 v1 certificate: sha256WithRSAEncryption, the name as issuer and subject
			byte[] algorithm = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00};
			byte[] name = der(0x30, der(0x31, der(0x30, new byte[] {0x06, 0x03, 0x55, 0x04, 0x03}, der(0x0c, "localhost".getBytes("UTF-8")))));
			SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			long lNow = System.currentTimeMillis();
			byte[] validity = der(0x30, der(0x17, fmt.format(new Date(lNow)).getBytes("US-ASCII")),
					der(0x17, fmt.format(new Date(lNow + 3650L * 24 * 60 * 60 * 1000)).getBytes("US-ASCII")));
			byte[] tbs = der(0x30, der(0x02, BigInteger.valueOf(lNow).toByteArray()), algorithm, name, validity, name, kp.getPublic().getEncoded());
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(kp.getPrivate());
			sig.update(tbs);
			byte[] cert = der(0x30, tbs, algorithm, der(0x03, new byte[1], sig.sign()));
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			ks.setKeyEntry("webserver", kp.getPrivate(), KEYSTORE_PASSWORD,
					new Certificate[] {CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))});
			store.getParentFile().mkdirs();
			fos = new FileOutputStream(store);
			ks.store(fos, KEYSTORE_PASSWORD);
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "keystore not made: " + store, e);
			return false;
		}
		finally
		{
			CloseUtils.close(fos);
		}
	}

	/** The DER encoding of the parts under the tag (lengths up to 65535). */
	static byte[] der(int iTag, byte[]... parts) throws IOException
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts)
			content.write(part);
		int iLen = content.size();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(iTag);
		if (iLen > 0xff)
			baos.write(new byte[] {(byte)0x82, (byte)(iLen >> 8), (byte)iLen});
		else if (iLen > 0x7f)
			baos.write(new byte[] {(byte)0x81, (byte)iLen});
		else
			baos.write(iLen);
		content.writeTo(baos);
		return baos.toByteArray();
	}

	boolean makeSecure(InputStream is, String strType) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(strType);
		ks.load(is, KEYSTORE_PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		makeSecure(ctx.getServerSocketFactory());
		_bSecure = true;
		return true;
	}

	/** e.g. http://192.168.1.5:8080 (no slash at the end); null while the server is not running. */
	public String getWebServerUrl()
	{
		if (!isAlive())
			return null;
		String strHost = _strIp;
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress addr : Collections.list(ni.getInetAddresses()))
					if (strHost == null && addr instanceof Inet4Address && !addr.isLoopbackAddress())
						strHost = addr.getHostAddress();
		}
		catch (Exception e)
		{
		}
		if (strHost == null)
			strHost = "127.0.0.1";
		return (_bSecure ? "https://" : "http://") + strHost + ":" + getListeningPort();
	}

	/** The static file at strPath under the root; kept in memory when at most iMaxCacheSize bytes. null if missing. */
	public byte[] getCachedStaticContent(String strPath, int iMaxCacheSize)
	{
		byte[] content = _mapCachedContent.get(strPath);
		if (content != null)
			return content;
		InputStream is = null;
		try
		{
			is = openStatic(strPath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int iRead;
			while ((iRead = is.read(buf)) > 0)
				baos.write(buf, 0, iRead);
			content = baos.toByteArray();
			if (content.length <= iMaxCacheSize)
				_mapCachedContent.put(strPath, content);
		}
		catch (Exception e)
		{
			Log.e(TAG, "no static content " + strPath, e);
		}
		finally
		{
			CloseUtils.close(is);
		}
		return content;
	}

	InputStream openStatic(String strPath) throws Exception
	{
		if (strPath.contains(".."))
			throw new java.io.FileNotFoundException(strPath);
		if (strPath.endsWith("/"))
			strPath += "index.html";
		return _assets.open(_strRoot + (strPath.startsWith("/") ? "" : "/") + strPath);
	}

	static String getMimeType(String strPath)
	{
		String strExt = strPath.substring(strPath.lastIndexOf('.') + 1).toLowerCase();
		if (strExt.equals("html") || strExt.equals("htm") || strExt.equals("xhtml"))
			return "text/html";
		if (strExt.equals("js"))
			return "application/javascript";
		if (strExt.equals("css"))
			return "text/css";
		if (strExt.equals("png") || strExt.equals("gif"))
			return "image/" + strExt;
		if (strExt.equals("jpg") || strExt.equals("jpeg"))
			return "image/jpeg";
		if (strExt.equals("ico"))
			return "image/x-icon";
		return "text/plain";
	}

	@Override
	public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms)
	{
		CommonGatewayInterface cgi = _mapCgi.get(uri);
		if (cgi != null)
		{
			WebRequestInfo info = new WebRequestInfo();
			info.uri = uri;
			info.method = method;
			info.headers = headers;
			info.parms = parms;
			return cgi.serve(info);
		}
		try
		{
			return new Response(Response.Status.OK, getMimeType(uri.endsWith("/") ? "index.html" : uri), openStatic(uri));
		}
		catch (Exception e)
		{
			return new Response(Response.Status.NOT_FOUND, "text/plain", "not found: " + uri);
		}
	}
}
