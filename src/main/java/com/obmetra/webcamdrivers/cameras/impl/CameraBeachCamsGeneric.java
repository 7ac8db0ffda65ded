/*
 * Drives a family of image cameras whose sites and camera entries come from bundled asset files
 * rather than user-entered addresses. CameraProvider loads those site tables once per model and
 * caches them. It offers site names and camera names for selection, and creates a camera for a
 * chosen pair, preferring a more specific URL driver when one matches. The camera resolves its
 * site entry and URL lazily from the same tables and downloads one still image per getBitmap call,
 * in a way chosen by the site's call type. Successful fetches are throttled to one per
 * DELAY_BETWEEN_FRAMES milliseconds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.NativeLibUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraBeachCamsGeneric extends CameraInterface.Stub {

    final static String TAG = CameraBeachCamsGeneric.class.getSimpleName();
    /**
     * Prefix added to every asset file name, so a provider built with cams.txt reads bc/cams.txt.
     */
    final static String ASSET_PREFIX = "bc/";

    String m_filenameCameras;
    String m_strSiteName;
    /**
     * Parsed from the camera entry's value by getCamId and cached after the first successful
     * lookup.
     */
    Integer m_strCamId;
    /**
     * Time of the last successful fetch, read and updated by delayIfNeeded.
     */
    long _lLastUpdateMillis;
    /**
     * Referer header list built on the first REFERER fetch and reused for every later one.
     */
    List<Header> m_headers;
    Context m_context;
    final static int DELAY_BETWEEN_FRAMES = 1000;
    /**
     * Set by getUrlRoot when the URL ends in .gif, .png or .tif; such URLs are fetched without the
     * binary end marker.
     */
    boolean m_bNonJpeg;

    /**
     * Keeps a minimum gap of DELAY_BETWEEN_FRAMES between successful frames: with the last frame
     * at 0 ms and this one at 300 ms, it sleeps 700 ms and then records the new time. Null bitmaps
     * and interrupted threads leave the timestamp unchanged, and a cancelled thread skips the
     * sleep but still records the time.
     */
    void delayIfNeeded(Bitmap bmp, boolean isVisible) {
        if (bmp != null) {
            if (!Thread.currentThread().isInterrupted()) {
                long lCurrentTime = System.currentTimeMillis();
                long lTimeElapsed = lCurrentTime - _lLastUpdateMillis;
                if (lTimeElapsed < DELAY_BETWEEN_FRAMES) {
                    if (!WebCamUtils.isThreadCancelled())
                        ThreadUtils.sleep(DELAY_BETWEEN_FRAMES - lTimeElapsed);
                    lCurrentTime = System.currentTimeMillis();
                }
                _lLastUpdateMillis = lCurrentTime;
            }
        }
    }

    static final int CAPABILITIES = 2289;

    public CameraBeachCamsGeneric(Context context, CameraProviderInterface cameraProvider, String strSiteName,
            String filenameCameras) {
        // Passes no URL root or credentials; getUrlRoot later builds the URL from the site table,
        // using m_strSiteName as the key.
        super(cameraProvider, null, null, null);

        m_context = context.getApplicationContext();
        m_strSiteName = strSiteName;
        m_filenameCameras = filenameCameras;
    }

    private TrafficCamUtils.RootUrlInfo m_rootInfo;

    /**
     * Looks up this camera's site entry on first use and applies the site's visible and
     * not-visible scale-downs; an unknown site returns null and is looked up again on the next
     * call.
     */
    public TrafficCamUtils.RootUrlInfo getRootInfo() {
        if (m_rootInfo == null) {
            m_rootInfo = getRootUrls(m_context).get(m_strSiteName);
            if (m_rootInfo != null) {
                getScaleState().setInitialScaleDown(m_rootInfo._iScaleVisible, m_rootInfo._iScaleNotVisible);
            }
        }
        return m_rootInfo;
    }

    public Integer getCamId() {
        if (m_strCamId == null) {
            TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
            if (rootInfo == null)
                return null;

            // Parses the value stored under this camera's instance name as an integer.
            m_strCamId = StringUtils.toint(rootInfo._camInstances.get(getCamInstance()));
        }
        return m_strCamId;
    }

    @Override
    public String getUrlRoot() {
        // Builds the URL once and caches it; a missing site or camera entry returns null and is
        // retried on the next call.
        if (m_strUrlRoot == null) {
            TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
            if (rootInfo == null)
                return null;
            String camInstVal = rootInfo._camInstances.get(getCamInstance());

            if (camInstVal != null) {
                StringBuilder sb = new StringBuilder();
                if (camInstVal.contains("://")) {
                    sb.append(camInstVal);
                } else if (StringUtils.contains(rootInfo._strRootUrl, "<cam#>")) {
                    sb.append(rootInfo._strRootUrl.replaceFirst("<cam#>", camInstVal));
                } else {
                    sb.append(rootInfo._strRootUrl);
                    sb.append(camInstVal);
                }
                m_strUrlRoot = sb.toString();
                m_bNonJpeg = m_strUrlRoot.endsWith(".gif") ||
                        m_strUrlRoot.endsWith(".png") ||
                        m_strUrlRoot.endsWith(".tif");
            }
        }
        return m_strUrlRoot;
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean isVisible) {
        // Resolving the site first also sets the initial scale-down, so the getScaleDown call
        // below sees the site's values.
        TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
        if (rootInfo == null)
            return null;

        int scale = getScaleState().getScaleDown(isVisible);

        Bitmap bmp = null;
        if (rootInfo._call == TrafficCamUtils.CALL.NORMAL || rootInfo._call == TrafficCamUtils.CALL.MANUAL) {
            String url = getUrlRoot();
            if (url == null)
                return null;
            // For this host the URL's query string is a document id. An open command returns XML
            // whose id entry is copied into a new video URL along with the document id, and a
            // reply without that entry ends the call with null.
            if (url.startsWith("http://webcams.sagenetworks.net")) {
                String id = url.substring(url.indexOf("?") + 1);
                String cmd = "http://webcams.sagenetworks.net/ptz.cgi?doc=" + id + "&xml=1&cmd=open&version=20110615&kind=ctl";
                String info = WebCamUtils.loadWebCamTextManual(cmd, null, null, 15000);
                int i, j;
                i = StringUtils.indexOf(info, "<entry key=\"id\" value=\"", 0, true);
                if (i < 0)
                    return null;
                j = info.indexOf('\"', i);
                String num = info.substring(i, j);
                url = "http://webcams.sagenetworks.net/vid.cgi?id=" + num + "&doc=" + id + "&i=1&r=0.5";
            }
            // credentials embedded in the url as user:pass@host
            String username = getUsername();
            String password = getPassword();
            if (username == null && password == null && url.contains("@")) {
                int iSlash = url.indexOf("//") + 2;
                int iColon = url.indexOf(":", iSlash);
                int iColon2 = iColon + 1;
                int iAt = url.indexOf("@", iColon2);
                if (iColon > 0 && iAt > 0) {
                    username = url.substring(iSlash, iColon);
                    password = url.substring(iColon2, iAt);
                    url = url.substring(0, iSlash) + url.substring(iAt + 1);
                }
            }

            // MANUAL sites and non-JPEG images get no end marker; other NORMAL sites pass
            // END_MARKER_BINARY.
            bmp = WebCamUtils.loadWebCamBitmapManual(url, username, password, scale,
                    (rootInfo._call == TrafficCamUtils.CALL.MANUAL || m_bNonJpeg) ? null : END_MARKER_BINARY,
                    null,
                    null
                    );
            
        } else if (rootInfo._call == TrafficCamUtils.CALL.REFERER) {
            String url = getUrlRoot();
            if (m_headers == null) {
                m_headers = new ArrayList<Header>();
                m_headers.add(new Header("Referer", rootInfo._strReferer));
            }

            bmp = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scale,
                    null,
                    m_headers,
                    null
                    );
        }

        // Any other call type leaves bmp null, and a null bitmap skips the throttle.
        delayIfNeeded(bmp, isVisible);
        
        return bmp;
    }

    @Override
    public String getUrlWebAdmin() {
        // The camera's image URL doubles as its web admin address.
        return getUrlRoot();
    }

    public Map<String, TrafficCamUtils.RootUrlInfo> getRootUrls(Context context) {
        // Delegates to the provider's shared cache, so all cameras of one model read the same
        // tables.
        return ((CameraProvider) getProvider()).getRootUrls(context);
    }

    public static class CameraProvider extends CameraProviderInterface.Stub {

        /**
         * Site tables keyed by model name, then by site name; shared by every provider instance
         * and guarded by synchronizing on the map itself.
         */
        static Map<String, Map<String, TrafficCamUtils.RootUrlInfo>> g_hashRootUrls = new HashMap<String, Map<String, TrafficCamUtils.RootUrlInfo>>();

        String _strModel;
        String _filenameCameras;
        String _filenameCamerasNative;

        public CameraProvider(String strModel, String filenameCameras) {
            _strModel = strModel;
            _filenameCameras = ASSET_PREFIX + filenameCameras;
        }

        /**
         * Registers an optional second asset whose sites are merged in when the native library is
         * loaded; returns this for chaining.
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
        public boolean supportsCamera(String strModel) {
            return _strModel.equals(strModel);
        }

        @Override
        public int getPortOverrideCount() {
            return 0;
        }

        @Override
        public String getPortOverrideName(int iIndex) {
            return null;
        }

        @Override
        public String getCategory() {
            return "Beach Cams";
        }

        @Override
        public String getDriverProblemString() {
            return null;
        }

        public Map<String, TrafficCamUtils.RootUrlInfo> getRootUrls(Context context) {
            Map<String, TrafficCamUtils.RootUrlInfo> rootInfos;
            // The lock covers both the check and the load, so concurrent callers parse each
            // model's assets only once.
            synchronized (g_hashRootUrls) {
                rootInfos = g_hashRootUrls.get(_strModel);
                if (rootInfos == null) {
                    rootInfos = TrafficCamUtils.createRootUrlInfosFromAsset(context, _filenameCameras);
                    if (NativeLibUtils._bNativeLoaded) {
                        if (_filenameCamerasNative != null)
                            rootInfos.putAll(TrafficCamUtils.createRootUrlInfosFromAsset(context, _filenameCamerasNative));
                    }
                    g_hashRootUrls.put(_strModel, rootInfos);
                }
            }
            return rootInfos;
        }

        /**
         * Same URL rules as getUrlRoot, except that an unknown camera instance yields an empty
         * string rather than null.
         */
        String buildUrlRoot(TrafficCamUtils.RootUrlInfo rootInfo, String strCamInstance) {
            StringBuilder sb = new StringBuilder();
            String camInstVal = rootInfo._camInstances.get(strCamInstance);
            if (camInstVal != null) {
                if (camInstVal.contains("://")) {
                    sb.append(camInstVal);
                } else if (StringUtils.contains(rootInfo._strRootUrl, "<cam#>")) {
                    sb.append(rootInfo._strRootUrl.replaceFirst("<cam#>", camInstVal));
                } else {
                    sb.append(rootInfo._strRootUrl);
                    sb.append(camInstVal);
                }
            }
            return sb.toString();
        }

        @Override
        public CameraInterface createCamera(Context context, String strName, String strUrlRoot, String strUsername,
                String strPassword, String strCamInstance) {
            // strUrlRoot here is a site name used as the table key, not an address.
            TrafficCamUtils.RootUrlInfo rootInfo = getRootUrls(context).get(strUrlRoot);
            CameraInterface cameraInterface = null;
            if (rootInfo != null) {
                // A more specific driver matched against the built URL takes precedence;
                // otherwise, and also for unknown sites, the generic camera is created.
                cameraInterface = CameraGenericUrlImage.findSpecificDriverIfPossible(strName, buildUrlRoot(rootInfo,
                        strCamInstance), strUsername, strPassword, null);
            }
            if (cameraInterface == null)
                cameraInterface = new CameraBeachCamsGeneric(context, this, strUrlRoot, _filenameCameras);
            return cameraInterface;
        }

        @Override
        public boolean hasCapability(int iCap) {
            return CameraCapability.hasCapability(CAPABILITIES, iCap);
        }

        @Override
        public String[] getSelectableRootUrls(Context context) {
            // Selectable roots are the site names, in the map's iteration order.
            Set<String> sites = getRootUrls(context).keySet();
            String[] siteList = sites.toArray(new String[0]);
            return siteList;
        }

        @Override
        public String[] getSelectableCamInstances(Context context, String strUrlRoot) {
            TrafficCamUtils.RootUrlInfo rootInfo = getRootUrls(context).get(strUrlRoot);
            // Stays null, not an empty array, when the site is unknown.
            String[] instances = null;
            if (rootInfo != null) {
                Set<String> instList = rootInfo._camInstances.keySet();
                instances = instList.toArray(new String[0]);
            }
            return instances;
        }
    }
}
