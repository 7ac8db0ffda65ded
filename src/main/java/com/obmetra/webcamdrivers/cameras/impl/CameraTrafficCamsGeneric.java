/*
 * Drives traffic cameras whose sites and camera instances come from asset files under tc/. The
 * parsed tables are cached per model in a static map that every provider instance shares. The
 * nested CameraProvider loads that table, lists sites and instances for selection, and builds each
 * camera's image URL from a site's root URL and an instance value. It then creates either a
 * specific driver matched from that URL or, by reflection, the configured camera class. The camera
 * resolves its site record lazily, and getBitmap picks a fetch strategy from the site's call type
 * and spaces successful frames about a second apart.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NativeLibUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraTrafficCamsGeneric extends CameraInterface.Stub {
	static final String ASSET_PREFIX = "tc/";
	static final String TAG = "CameraTrafficCamsGeneric";
	static final int CAPABILITIES = 2289;

	static final int DELAY_BETWEEN_FRAMES = 1000;

	/**
	 * Time the last frame was released. It is read and written only by delayIfNeeded and starts at
	 * zero, so the first frame never waits.
	 */
	long _lLastUpdateMillis;

	Context m_context;
	/**
	 * Holds the instance value parsed as an Integer, filled once by getCamId; it stays null while
	 * the site is unknown.
	 */
	Integer m_strCamId;
	String m_strSiteName;
	/**
	 * Set by getUrlRoot when the built URL ends in .gif, .png or .tif.
	 */
	boolean m_bNonJpeg;
	/**
	 * Built on the first getBitmap of a NORMAL, MANUAL or REFERER site and reused after that. A
	 * camera's site record is cached, so only one of those branches ever fills it.
	 */
	List<Header> m_headers;

	/**
	 * If only 300 ms have passed since the last frame, it sleeps 700 ms unless the worker is
	 * cancelled. A null frame or an interrupted thread leaves the timestamp alone, so failed loads
	 * never wait. bForeground is not used.
	 */
	void delayIfNeeded(Bitmap bmpNew, boolean bForeground) {
		if (bmpNew == null || Thread.currentThread().isInterrupted())
			return;
		
		long lSleep = DELAY_BETWEEN_FRAMES;
		long lNow = System.currentTimeMillis();
		long lElapsed = lNow - _lLastUpdateMillis;
		if (lElapsed < lSleep) {
			if (! WebCamUtils.isThreadCancelled())
				ThreadUtils.sleep(lSleep - lElapsed);
			// Re-read after sleeping so the next interval counts from when this frame was actually
			// released.
			lNow = System.currentTimeMillis();
		}
		_lLastUpdateMillis = lNow;
	}


	public static class
	CameraProvider extends CameraProviderInterface.Stub {
		String _strModel;
		Class<? extends CameraInterface> _clzCamera;
		Constructor<? extends CameraInterface> _clzConstructor;
		String _filenameCameras;
		String _filenameCamerasNative;
		/**
		 * Parsed site tables keyed by model, shared by all providers and guarded by synchronizing
		 * on the map itself.
		 */
		static Map<String,Map<String,TrafficCamUtils.RootUrlInfo>> g_hashRootUrls = new HashMap<String,Map<String,TrafficCamUtils.RootUrlInfo>>();
		@SuppressWarnings("unchecked")
		public
		CameraProvider(Class<? extends CameraInterface> clzCamera, String strModel, String filenameCameras) {
			// getClass() is the runtime class, so a provider nested in another camera class
			// defaults to that outer camera class.
			_clzCamera = (clzCamera == null) ? (Class<? extends CameraInterface>) getClass().getEnclosingClass() : clzCamera;
			_strModel = strModel;
			_filenameCameras = ASSET_PREFIX + filenameCameras;
		}
		public
		CameraProvider(String strModel, String filenameCameras) {
			this(null, strModel, filenameCameras);
		}
		/**
		 * The merged table is cached on the first getRootUrls for this model, so this must be
		 * called before that call to have any effect. Returns this for chaining.
		 */
		public CameraProvider addNative(String filenameCamerasNative) {
			_filenameCamerasNative = ASSET_PREFIX + filenameCamerasNative;
			return this;
		}

		@Override
		public String getCameraMakeModel() {
			return _strModel;
		}

		@Override
		public
		boolean supportsCamera(String strMakeModel) {
			return _strModel.equals(strMakeModel);
		}

		public
		Map<String,TrafficCamUtils.RootUrlInfo> getRootUrls(Context c) {
			synchronized (g_hashRootUrls) {
				Map<String,TrafficCamUtils.RootUrlInfo> hashRootUrls = g_hashRootUrls.get(_strModel);
				if (hashRootUrls == null) {
					hashRootUrls = TrafficCamUtils.createRootUrlInfosFromAsset(c, _filenameCameras);
					// Native-only sites are merged only when the native library is loaded. On a
					// duplicate key the native entry replaces the main one.
					if (NativeLibUtils._bNativeLoaded && _filenameCamerasNative != null) {
						Map<String,TrafficCamUtils.RootUrlInfo> hashNative = TrafficCamUtils.createRootUrlInfosFromAsset(c, _filenameCamerasNative);
						hashRootUrls.putAll(hashNative);
					}
					g_hashRootUrls.put(_strModel, hashRootUrls);
				}
				return hashRootUrls;
			}
		}
		
		/**
		 * An instance value of "12,34" puts 12 into <cam#> and 34 into <cam2#>. A value with
		 * commas but not exactly two parts leaves the URL unchanged, and a value without a comma
		 * fills <cam#> only. replaceFirst reads the value as replacement text, so $ and backslash
		 * in it are special.
		 */
		static String replaceCamPound(String strRootUrl, String camInstance) {
			if (camInstance != null && camInstance.contains(",")) {
				String[] array = camInstance.split(",");
				if (array != null && array.length == 2) {
					String strCam1 = array[0];
					String strCam2 = array[1];
					strRootUrl = strRootUrl.replaceFirst("<cam#>", strCam1);
					strRootUrl = strRootUrl.replaceFirst("<cam2#>", strCam2);
				}
			} else {
				strRootUrl = strRootUrl.replaceFirst("<cam#>", camInstance);
			}
			return strRootUrl;
		}

		String buildUrlRoot(TrafficCamUtils.RootUrlInfo rui, String strCamInstance) {
			StringBuilder sb = new StringBuilder();
			String strInstance = rui._camInstances.get(strCamInstance);
			if (strInstance != null) {
				if (strInstance.contains("://"))
					sb.append(strInstance);
				else if (StringUtils.contains(rui._strRootUrl, "<cam#>"))
					sb.append(replaceCamPound(rui._strRootUrl, strInstance));
				else {
					sb.append(rui._strRootUrl);
					if (!StringUtils.isEmpty(strInstance))
						sb.append(strInstance);
					else
						sb.append(strCamInstance);
				}
			}
			return sb.toString();
		}
		
		@Override
		public
		CameraInterface createCamera(Context c,
									 String strModel, String strRootUrl,
									 String strUser, String strPass, String strCamInstance
									 ) {
			TrafficCamUtils.RootUrlInfo rui = getRootUrls(c).get(strRootUrl);
			CameraInterface cam = null;
			if (rui != null) {
				String strCamUrlRoot = buildUrlRoot(rui, strCamInstance);
				cam = CameraGenericUrlImage.findSpecificDriverIfPossible(strModel, strCamUrlRoot, strUser, strPass, null);
			}

			// The reflective path runs only when no specific driver matched the built URL. It
			// passes the site name, not the URL, and logs failures and returns null.
			if (cam == null) {
				try {
					if (_clzConstructor == null)
						_clzConstructor = _clzCamera.getConstructor(Context.class, CameraProviderInterface.class, String.class);
					if (_clzConstructor != null)
						cam = _clzConstructor.newInstance(c, this, strRootUrl);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "could not create camera instance for: " + strModel, e);
				}
			}
			
			return cam;
		}

		@Override
		public
		boolean hasCapability(int nCapability) {
			return CameraCapability.hasCapability(CAPABILITIES, nCapability);
		}

		@Override
		public
		String[] getSelectableRootUrls(Context c) {
			Set<String> setCameras = getRootUrls(c).keySet();
			return setCameras.toArray(new String[0]);
		}

		@Override
		public
		String[] getSelectableCamInstances(Context c, String strSiteName) {
			TrafficCamUtils.RootUrlInfo rui = getRootUrls(c).get(strSiteName);
			if (rui != null) {
				Set<String> setInstances = rui._camInstances.keySet();
				return setInstances.toArray(new String[0]);
			}
			// Unknown sites give null, not an empty array.
			return null;
		}

		@Override
		public
		int getPortOverrideCount() {
			return 0;
		}

		@Override
		public
		String getPortOverrideName(int i) {
			return null;
		}

		@Override
		public
		String getDriverProblemString() {
			return null;
		}

		@Override
		public
		String getCategory() { return "Traffic Cams"; }
	}

	public
	CameraTrafficCamsGeneric(Context c, CameraProviderInterface provider, String strRootUrl) {
		super(provider, null, null, null);
		// The application context is stored rather than the one passed in; strRootUrl is the site
		// key into the provider's table.
		m_context = c.getApplicationContext();
		m_strSiteName = strRootUrl;
	}

	private TrafficCamUtils.RootUrlInfo m_rootInfo;
	/**
	 * On success the scale state is seeded once with the site's visible and not-visible scale
	 * factors. An unknown site stays null and is looked up again on every call.
	 */
	public
	TrafficCamUtils.RootUrlInfo getRootInfo() {
		if (m_rootInfo == null) {
			Map<String,TrafficCamUtils.RootUrlInfo> hash = getRootUrls(m_context);
			m_rootInfo = hash.get(m_strSiteName);
			if (m_rootInfo != null) {
				getScaleState().setInitialScaleDown(
													 m_rootInfo._iScaleVisible, m_rootInfo._iScaleNotVisible);
			}
		}
		return m_rootInfo;
	}
	public
	Map<String, TrafficCamUtils.RootUrlInfo> getRootUrls(Context c) {
		// Requires the provider given at construction to be this family's CameraProvider.
		return ((CameraProvider)getProvider()).getRootUrls(c);
	}

	public
	Integer getCamId() {
		TrafficCamUtils.RootUrlInfo rui;
		if (m_strCamId == null
			&& (rui = getRootInfo()) != null) {
			m_strCamId = StringUtils.toint(rui._camInstances.get(getCamInstance()));
		}
		return m_strCamId;
	}

	@Override
	public
	String getUrlRoot() {
		// Built once into the inherited m_strUrlRoot; while the site is unknown it returns null
		// and caches nothing.
		if (m_strUrlRoot == null) {
			TrafficCamUtils.RootUrlInfo rui = getRootInfo();
			if (rui == null)
				return null;
			CameraProvider provider = (CameraProvider)getProvider();
			m_strUrlRoot = provider.buildUrlRoot(rui, getCamInstance());
			m_bNonJpeg = m_strUrlRoot.endsWith(".gif")
				|| m_strUrlRoot.endsWith(".png")
				|| m_strUrlRoot.endsWith(".tif")
				;
		}
		return m_strUrlRoot;
	}

	@Override
	public
	Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bmp = null;
		
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null)
			return null;

		int iScaleDown = getScaleState().getScaleDown(bForeground);
		if (rui._call == TrafficCamUtils.CALL.NORMAL
			|| rui._call == TrafficCamUtils.CALL.MANUAL) {
			String strUrlRoot = getUrlRoot();
			String strUser = getUsername();
			String strPwd = getPassword();
			
			// take user:password@ credentials out of the url when none are configured
			String strSearch = "@";
			if (strUser == null && strPwd == null && strUrlRoot.contains(strSearch)) {
				String strProtocolPrefix = "://";
				int iStart = strUrlRoot.indexOf(strProtocolPrefix) + strProtocolPrefix.length();
				int iColon = strUrlRoot.indexOf(":", iStart);
				if (iColon > 0) {
					int iAt = strUrlRoot.indexOf(strSearch, iColon+1);
					if (iAt > 0) {
						strUser = strUrlRoot.substring(iStart, iColon);
						strPwd = strUrlRoot.substring(iColon+1, iAt);
						strUrlRoot = strUrlRoot.substring(0, iStart) + strUrlRoot.substring(iAt+strSearch.length());
					}
				}
			}
			// Only spaces are escaped; every other character is sent as is.
			strUrlRoot = strUrlRoot.replace(" ", "%20");
			byte[] preData = null;
			// MANUAL differs from NORMAL only by passing END_MARKER_NONE as preData.
			if (rui._call == TrafficCamUtils.CALL.MANUAL) {
				preData = END_MARKER_NONE;
			}
			if (m_headers == null) {
				m_headers = WebCamUtils.getFirefoxRequestHeader();
			}
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrlRoot, strUser, strPwd, iScaleDown, preData, m_headers, null);
		} else if (rui._call == TrafficCamUtils.CALL.TRAFFICLAND) {
			// A token is fetched for every frame from the camera id, and the built URL serves as
			// the format pattern that receives it. No token means no frame.
			String strPubToken = TrafficLandUtils.getPubToken(getCamId());
			if (strPubToken == null)
				return null;
			bmp = WebCamUtils.loadWebCamBitmapManual(
													 String.format(getUrlRoot(), strPubToken),
													 getUsername(), getPassword(), iScaleDown,
													 null,
													 TrafficLandUtils.getRefererHeaders(),
													 null
													 );
		} else if (rui._call == TrafficCamUtils.CALL.REFERER) {
			String strUrlRoot = getUrlRoot();
			
			// Empty or missing Referer and Cookie values add no header. The Referer's <cam#> is
			// filled from this camera's stored instance value.
			if (m_headers == null) {
				m_headers = new ArrayList<Header>();
				if (rui._strReferer != null && rui._strReferer.length() > 0) {
					String strReferer = rui._strReferer;
					if (StringUtils.contains(strReferer, "<cam#>")) {
						strReferer = CameraProvider.replaceCamPound(strReferer, rui._camInstances.get(getCamInstance()));
					}
					m_headers.add(new Header("Referer", strReferer));	
				}
				if (rui._strCookie != null && rui._strCookie.length() > 0) {
					m_headers.add(new Header("Cookie", rui._strCookie));
				}
			}

			bmp = WebCamUtils.loadWebCamBitmapManual(
													 strUrlRoot, 
													 getUsername(), getPassword(), iScaleDown,
													 null,
													 m_headers,
													 null
													 );
		}

		// Any other call type leaves bmp null, which delayIfNeeded ignores.
		delayIfNeeded(bmp, bForeground);
		return bmp;
	}
	@Override
	public
	String getUrlWebAdmin() {
		return getUrlRoot();
	}
}
