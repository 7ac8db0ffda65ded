/*
 * Driver for DVRs reached through a separate cell port. It reuses the stream handling of
 * CameraZmodo8104UVMobilePort and changes only the default port, 34599, and the provider metadata.
 * getCompatibleMakeModels maps other brands onto this driver's name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHisung3016BCellPort extends CameraZmodo8104UVMobilePort
{
  public static final String CAMERA_HISUNG_DVR_CELL = "HISUNG 3016B DVR w/ Cell Port";
  public static final String CAMERA_DVR9008HV_CELL = "DVR-9008HV w/ Cell Port";
  public static final String CAMERA_SWANN_DVR8_1425_CELL = "Swann DVR8-1425 w/ Cell Port";

  static final String TAG = "CameraHisung3016BCellPort";

  static final int CAPABILITIES =
    17;
  final static int DEFAULT_PORT = 34599;

  /**
   * Each entry maps a make and model to CAMERA_HISUNG_DVR_CELL, so all of these devices use this
   * one driver.
   */
  public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
  {
    return new CameraProviderInterface.CompatibleMakeModel[]{
      new CameraProviderInterface.CompatibleMakeModel("LuxVision", "LuxVision LVDVR16N w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
      new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS LX ZEUSHD w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
      new CameraProviderInterface.CompatibleMakeModel("QVIS", "QVIS SHANGRI-LA w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
      new CameraProviderInterface.CompatibleMakeModel("Surway", "Surway SEDVR-63xx w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
      new CameraProviderInterface.CompatibleMakeModel("Anran", "Anran AR-VDB221 w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
      new CameraProviderInterface.CompatibleMakeModel("MHK", "MHK A8616 w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
      new CameraProviderInterface.CompatibleMakeModel("Axycam", "Axycam AX-088H w/ Cell Port", CAMERA_HISUNG_DVR_CELL),
    };
  }

  public CameraHisung3016BCellPort(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
  {
    super(cameraProvider, strUrlRoot, strUsername, strPassword);
    // Set after super returns, so it replaces whatever default the parent constructor left in
    // _iDefaultPort.
    _iDefaultPort = DEFAULT_PORT;
  }

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strMake, String strModel)
    {
      super(strMake, strModel, CAPABILITIES);
    }

    /**
     * CUSTOM_PORT has the user supply a port, labeled and defaulted by the two methods below.
     */
    @Override
    public CameraProviderInterface.PROTOCOL getProtocol()
    {
      return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
    }

    @Override
    public int getDefaultPort()
    {
      return DEFAULT_PORT;
    }

    @Override
    public String getPortLabel()
    {
      return "Cell Port";
    }

    @Override
    public String getComment()
    {
      // Built from the overridable label and port, giving "Default Cell Port is 34599".
      return "Default " + getPortLabel() + " is " + getDefaultPort();
    }
  }
}
