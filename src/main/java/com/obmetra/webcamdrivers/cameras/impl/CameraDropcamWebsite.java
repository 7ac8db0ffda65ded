/*
 * Builds still-image URLs for a hosted camera service, and the CameraStubMjpeg base class fetches
 * them. With no username it scrapes the public camera page for the camera's uuid and image host.
 * With a username it posts a login and keeps the session cookie in _headers. It reuses that cookie
 * for an hour, and it can map a short channel value to a uuid from the account's camera list.
 * resetPaths clears the cookie and _loginMillis, so the next getJpegUrl logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

public class CameraDropcamWebsite extends CameraStubMjpeg
{
    public static final String CAMERA_DROPCAM_WEBSITE="Dropcam Webcam";
    
    static final int CAPABILITIES=17;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake,String strModel)
        {
            super(strMake,strModel,CAPABILITIES);
        }

        public String getComment()
        {
            return "Put www.dropcam.com in IP field. For public cam, put public cam name in Ch.# field. For private cam, enter user/pass and camera's UUID in Ch.# field. UUID is the 32 chars after '...dropcam.com/watch/'.";
        }
        
        public boolean isDvr()
        {
            return false;
        }
    }    

    long _loginMillis;
    
    public CameraDropcamWebsite(CameraProviderInterface camProvider,String strUrlRoot,String strUsername,String strPassword)
    {
        // strUrlRoot is ignored: the base class always gets the fixed API root, and HTTP 1.1 is
        // set for every request.
        super(camProvider,"https://nexusapi.dropcam.com",strUsername,strPassword);
        setHttpVersion("1.1");
    }
    
    /**
     * Clearing _headers here is what forces a fresh login, because getJpegUrl only posts
     * credentials when _headers is null.
     */
    void resetPaths(boolean bJpeg,boolean bMjpeg)
    {
        _headers=null;
        _loginMillis=0L;
        super.resetPaths(bJpeg,bMjpeg);
    }
    
    void resetPathsIfNeeded()
    {
        if (_headers!=null)
        {
            // Only runs once logged in; e.g. a login at time T is dropped by a call at T+3600001
            // ms, but kept at exactly T+3600000.
            long diff=System.currentTimeMillis()-_loginMillis;
            // log in again after an hour
            if (diff>3600000L)
            {
                resetPaths(true,true);
            }
        }
    }
    
    protected String getJpegUrl(int nWidth,int nHeight,boolean bForeground)
    {
        String strUrl;
        
        String strCamInstance=m_strCamInstance;
        // Public mode: the channel field holds the public camera name, which is looked up on the
        // public page.
        if (StringUtils.isEmpty(getUsername()))
        {
            String strHtml=WebCamUtils.loadWebCamTextManual("https://www.dropcam.com/p/"+m_strCamInstance,null,null,15000);
            if (!StringUtils.contains(strHtml,"Dropcam not found"))
            {
                // The uuid runs up to the closing quote and is cut at the first '&', so "abc&x=1"
                // gives "abc"; if the page says the camera is not found, the raw channel value is
                // kept.
                String strTmp=StringUtils.getValueBetween(strHtml,"uuid=","\"");
                if (strTmp!=null)
                {
                    int idx=strTmp.indexOf("&");
                    if (idx>0)
                    {
                        strCamInstance=strTmp.substring(0,idx);
                    }
                    else
                    {
                        strCamInstance=strTmp;
                    }
                }
            }
            
            // Takes the page's image meta URL and keeps only the part before "/get_image" as the
            // host; if that yields null, the API root is used instead.
            strUrl=StringUtils.getValueBetween(strHtml,"itemprop=\"image\" content=\"","\"");
            strUrl=StringUtils.getValueBetween(strUrl,null,"/get_image");
            if (strUrl==null)
            {
                strUrl=m_strUrlRoot;
            }
            // E.g. width 320, uuid abc and public name mycam give
            // ".../get_image?width=320&uuid=abc&public=mycam".
            strUrl+=String.format("/get_image?width=%1$d&uuid=%2$s",nWidth,strCamInstance);
            strUrl+=String.format("&public=%1$s",m_strCamInstance);
        }
        else
        {
            resetPathsIfNeeded();
            
            if (_headers==null)
            {
                // log in and keep the session cookie
                String strBody=String.format("username=%1$s&password=%2$s",getUsernameUrlEncoded(),getPasswordUrlEncoded());
                ArrayList<Header> loginResponseHeaders=new ArrayList();
                String strResponse=WebCamUtils.postWebCamTextManual("https://www.dropcam.com/api/v1/login.login",null,null,null,15000,strBody,loginResponseHeaders);
                String strCookie=WebCamUtils.getCookie(loginResponseHeaders);
                // A missing cookie or a ": 400," response aborts with null; the 400 case is also
                // recorded as an HTTP 401 in the last URL response.
                if (strCookie==null||StringUtils.contains(strResponse,": 400,"))
                {
                    if (StringUtils.contains(strResponse,": 400,"))
                    {
                        WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
                    }
                    return null;
                }
                ArrayList<Header> headers=new ArrayList();
                headers.add(new Header("Cookie",strCookie));
                _headers=headers;
                _loginMillis=System.currentTimeMillis();
            }
            if (_headers!=null)
            {
                // short channel value is a 1-based index into the account's camera list
                if (m_strCamInstance==null||m_strCamInstance.length()<10)
                {
                    int nIndex=StringUtils.toint(m_strCamInstance,1)-1;
                    String strHtml=WebCamUtils.loadWebCamTextManual("https://www.dropcam.com/cameras/list",null,null,_headers,15000);
                    Ptr indexPtr=new Ptr(0);
                    String strGuid=null;
                    // Each pass advances indexPtr to the next uuid in the list page and stops
                    // early when no match is found, leaving strGuid null so the raw channel value
                    // is sent.
                    for (int i=0;i<=nIndex;i++)
                    {
                        String strValue=StringUtils.getValueBetween(strHtml,"/get_image?uuid=","\"",indexPtr);
                        if (((Integer)indexPtr.get())<0)
                            break;
                        // Cuts a uuid at a backslash, such as one before an escaped quote in
                        // embedded script text.
                        if (StringUtils.contains(strValue,"\\"))
                        {
                            strValue=StringUtils.getValueBetween(strValue,null,"\\");
                        }
                        if (i==nIndex)
                        {
                            strGuid=strValue;
                        }
                    }
                    if (strGuid!=null)
                    {
                        strCamInstance=strGuid;
                    }
                }
            }
            // Authenticated requests omit the public parameter; the cookie in _headers authorizes
            // them.
            strUrl=m_strUrlRoot+String.format("/get_image?width=%1$d&uuid=%2$s",nWidth,strCamInstance);
        }
        
        return strUrl;
    }

}
