/*
 * An MJPEG-only driver whose single URL builder combines the root, the channel and the requested
 * size, while CameraStubMjpeg opens and reads the stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDvr2010Server extends CameraStubMjpeg
{
    public static final String CAMERA_VISUALTOOLS_VX4BOX="Visual Tools VX4-BOX";
    public static final String CAMERA_DVR2010="DVR2010 Video Server";
    
    static final String URL_PATH_MJPEG="/axis-cgi/mjpg/video.cgi?fps=3&camera=%1$s&resolution=%2$dx%3$d";
    static final int CAPABILITIES=17;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake,String strModel)
        {
            super(strMake,strModel,CAPABILITIES);
        }
    }
    
    /**
     * Lists one more make and model pair that this same driver serves.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[]{
            new CameraProviderInterface.CompatibleMakeModel("tinyCam","tinyCam Pro Web Server","DVR2010 Video Server"),
        };
    }

    public CameraDvr2010Server(CameraProviderInterface camProvider,String strUrlRoot,String strUsername,String strPassword)
    {
        super(camProvider,strUrlRoot,strUsername,strPassword);
    }

    protected String getMjpegUrl(int nWidth,int nHeight,boolean bForeground)
    {
        return m_strUrlRoot+String.format(URL_PATH_MJPEG,getCamInstance(),nWidth,nHeight);
    }
}
