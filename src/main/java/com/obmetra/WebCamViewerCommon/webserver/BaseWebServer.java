package com.obmetra.WebCamViewerCommon.webserver;

import android.content.res.AssetManager;
import android.util.Log;

import com.obmetra.common.CloseUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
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

	// The built-in self-signed certificate (assets), and the password of it and of a keystore
	// that the user puts in place of it.
	static final String BUILTIN_KEYSTORE = "webserver_keystore.p12";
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

	/** SSL with the built-in self-signed certificate. */
	public boolean makeSecure()
	{
		InputStream is = null;
		try
		{
			is = _assets.open(BUILTIN_KEYSTORE);
			return makeSecure(is, "PKCS12");
		}
		catch (Exception e)
		{
			Log.e(TAG, "built-in keystore not usable", e);
			return false;
		}
		finally
		{
			CloseUtils.close(is);
		}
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
