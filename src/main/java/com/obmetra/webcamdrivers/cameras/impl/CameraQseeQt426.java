/*
 * Fetches single still frames from DVRs that use a binary protocol on TCP port 6036, for the
 * models named in the class constants and the compatible make/model table. getBitmap holds the
 * host's synchronized access while it connects and checks the device's greeting. It then sends a
 * login packet made of LOGIN_BLOCK_START, the credentials and LOGIN_BLOCK_END, followed by a video
 * request carrying the channel bitmask that setCamInstance stored. The raw H.264 reply goes to a
 * borrowed temp file, native code converts it to a BMP under a class-wide lock, and the BMP is
 * decoded with the current scale-down options.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * One driver class serves every model constant below; all of them share the same login and video
 * request layout.
 */
public class CameraQseeQt426 extends CameraInterface.Stub{
   /**
    * Passed unchanged to the provider superclass by CameraProvider.
    */
   static final int CAPABILITIES = 17;
   
   public static final String CAMERA_QSEE_QT426="Q-See QT426 DVR";
   public static final String CAMERA_TVT_TD2500HE="TVT TD-2500HE";
   
   public static final String CAMERA_QSEE_QT504="Q-See QT504 DVR";
   public static final String CAMERA_QSEE_QT528="Q-See QT528 DVR";
   public static final String CAMERA_LTS_LTD2516="LTS LTD2516";
   
   public static final String CAMERA_LTS_LTD2308="LTS LTD2308";
   public static final String CAMERA_ACTIVE_VISION_SX414="Active Vision SX-414";
   public static final String CAMERA_APPRO_DVR_8116M="Appro DVR-8116M";
   public static final String CAMERA_DVR_C264_16ME="COP-USA DVR C264-16ME";
   public static final String CAMERA_ACTIVE_VISION_SX461_471="Active Vision SX-461/471";
   
   /**
    * Used for both the provider's advertised default and the actual connection in getBitmap and
    * canConnect.
    */
   static final int DEFAULT_PORT=6036;
   
   
   /**
    * Describes the driver to the user as needing a custom port rather than a URL.
    */
   public static class CameraProvider extends CameraProviderInterface.ClassStub{
      public CameraProvider(String strMake,String strModel){
         super(strMake,strModel,CAPABILITIES);
      }
      
      /**
       * For example, this yields "The default Server Port is 6036".
       */
      public String getComment(){
         return "The default " + getPortLabel() + " is " + getDefaultPort();
      }
      
      public CameraProviderInterface.PROTOCOL getProtocol(){
         return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
      }
      
      public int getDefaultPort(){
         return DEFAULT_PORT;
      }
      
      public String getPortLabel() {
         return "Server Port";
      }
      
   }
   
   
   /**
    * Each entry maps another make/model name to one of this driver's model constants, so those
    * devices reuse the same protocol.
    */
   public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
      return new CameraProviderInterface.CompatibleMakeModel[] { 
            new CameraProviderInterface.CompatibleMakeModel("LTS", "LTS LTD2316", CAMERA_LTS_LTD2308),
            new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QT428", CAMERA_QSEE_QT426),
            new CameraProviderInterface.CompatibleMakeModel("Q-See", "Q-See QT526", CAMERA_QSEE_QT528),
            
            new CameraProviderInterface.CompatibleMakeModel("TVT Digital","TVT Digital TD-2308ME",CAMERA_TVT_TD2500HE),
            new CameraProviderInterface.CompatibleMakeModel("TVG", "TD-23xxSE", CAMERA_TVT_TD2500HE),
            new CameraProviderInterface.CompatibleMakeModel("CP Plus","CP Plus CP-0804H-T",CAMERA_ACTIVE_VISION_SX414),
            new CameraProviderInterface.CompatibleMakeModel("CNM","CNM SEC D8SERVO-WB",CAMERA_ACTIVE_VISION_SX414),
            new CameraProviderInterface.CompatibleMakeModel("SEC","SEC D8SERVO-WB",CAMERA_ACTIVE_VISION_SX414),
            new CameraProviderInterface.CompatibleMakeModel("CCTV Outlet","CCTV Outlet MAX-PLEX8S",CAMERA_ACTIVE_VISION_SX414),
            
            
            new CameraProviderInterface.CompatibleMakeModel("TechSon","TechSon SS30xx/MM30xx Series",CAMERA_TVT_TD2500HE),
            new CameraProviderInterface.CompatibleMakeModel("Android","Supercam",CAMERA_TVT_TD2500HE),
            new CameraProviderInterface.CompatibleMakeModel("Android","SuperLivePro",CAMERA_TVT_TD2500HE),
            
            new CameraProviderInterface.CompatibleMakeModel("TecVoz","TECVOZ TV-TD2316SS",CAMERA_TVT_TD2500HE), 
            new CameraProviderInterface.CompatibleMakeModel("TechSon","TechSon MN3024",CAMERA_TVT_TD2500HE),
            new CameraProviderInterface.CompatibleMakeModel("Visar","Visar VSD 804H",CAMERA_TVT_TD2500HE),
           
            
            new CameraProviderInterface.CompatibleMakeModel("Elvox","Elvox 46840",CAMERA_QSEE_QT528), 
            
         };
   }

   
   public CameraQseeQt426(CameraProviderInterface cameraProviderInterface,String strUrlRoot,String strUsername,String strPassword) {
      super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
      getScaleState().setInitialScaleDown(1, 1);
   }


   
   //bytes of the camera channel bitmask, lowest byte first
   byte m_iCamInstance1;
   byte m_iCamInstance2;
   byte m_iCamInstance3;
   byte m_iCamInstance4;
   /**
    * Turns a 1-based channel number into a one-hot 32-bit mask split into four bytes. For example,
    * "3" gives 1<<2 = 4, so byte 1 is 4 and the rest are 0. "10" gives 1<<9 = 512, so byte 1 is 0
    * and byte 2 is 2.
    */
   public void setCamInstance(String str){
      super.setCamInstance(str);
      
      // Java uses only the low five bits of a shift count, so only channels 1 to 32 map to
      // distinct bits.
      int tmp=1 << (StringUtils.toint(str,1)-1);  //q-see devices counts camera instances from 1
      m_iCamInstance1=(byte) ((tmp>>(0))&(~0x00));
      m_iCamInstance2=(byte) ((tmp>>(8))&(~0x00));
      m_iCamInstance3=(byte) ((tmp>>(16))&(~0x00));
      m_iCamInstance4=(byte) ((tmp>>(24))&(~0x00));
   }


   
   static final String TAG= "CameraQseeQt426";
   
   
   /**
    * 32-byte header that opens the login packet; the credentials follow it at offset 32.
    */
   static final byte LOGIN_BLOCK_START[]={(byte)'1',(byte)'1',(byte)'1',(byte)'1',(byte)'\210',(byte)'\000',(byte)'\000',(byte)'\000',
                                     (byte)'\001',(byte)'\001',(byte)'\000',(byte)'\000',(byte)'\377',(byte)'\377',(byte)'\377',(byte)'\377',
                                     (byte)'\004',(byte)'\000',(byte)'\000',(byte)'\000',(byte)'x',(byte)'\000',(byte)'\000',(byte)'\000',
                                     (byte)'\003',(byte)'\000',(byte)'\000',(byte)'\000',(byte)'\000',(byte)'\000',(byte)'\000',(byte)'\000'};

   /**
    * 16-byte trailer copied at offset 128, which ends the 144-byte login packet.
    */
   static final byte LOGIN_BLOCK_END[]={(byte)'\000',(byte)'\000',(byte)'\000',(byte)'\000',(byte)'\000',(byte)'%',(byte)'\323',(byte)'\210',
                                                    (byte)'\257',(byte)'\202',(byte)'\000',(byte)'\000',(byte)'\004',(byte)'\000',(byte)'\000',(byte)'\000'};
   
   /**
    * 16-byte header of the 60-byte video request.
    */
   static final byte START_VIDEO_START[]={
      (byte)'1',(byte)'1',(byte)'1',(byte)'1',
      (byte)'4',(byte)'\000',(byte)'\000',(byte)'\000',
      (byte)'\001',(byte)'\002',(byte)'\000',(byte)'\000',
      (byte)'\000',(byte)'\000',(byte)'\000',(byte)'\000'};
   
   
   /**
    * Returns null on any failed step, whether a short read, an unexpected reply, a conversion
    * failure or an exception. The socket, the raw file and the borrowed filename are released in
    * the outer finally on every path.
    */
   public Bitmap getBitmap(int maxWidth,int maxHeight,boolean bForeground){

      Bitmap bitmap=null;
      
      Socket hSocket=null;
      FileOutputStream out2=null;
      String tempBitmapFilenameRoot=null;
      try{
         
         HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
         Thread threadCurrent=hostInfo.startSynchronizedAccess();
         // A null thread means access to this host was not granted, so no connection is attempted.
         if(threadCurrent==null){
            return bitmap;
         }
         
         String strRawFile;
         try{
            synchronized(hostInfo){
               
               /*Socket*/ hSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT); 
             
               // The device speaks first, so 64 bytes are read before anything is written.
               InputStream in = hSocket.getInputStream();
               OutputStream out = hSocket.getOutputStream();
               
               byte buf[]=ResourceUtils.getReadBuf();
               int iStartSize=64;
               int iNumRead=ResourceUtils.readIntoBuffer(in, buf, 0,iStartSize);
               
               // A greeting shorter than 64 bytes ends the attempt.
               if(iNumRead<iStartSize){
                  return bitmap;
               }            
              
               // Only a greeting beginning with "he" is accepted.
               if((buf[0]=='h')&&(buf[1]=='e')){
                  //good
               }else{
                  return bitmap;
               }
               
               //we will reuse buf so clear it
               Arrays.fill(buf, (byte)(0),32+36+36+24+16, (byte)0);
               // The buffer was zeroed first, so any unused bytes of the 36-byte username and
               // password fields stay zero-padded.
               System.arraycopy(LOGIN_BLOCK_START, 0, buf, 0, LOGIN_BLOCK_START.length);
               
               byte username[]=getUsername().getBytes();
               byte password[]=getPassword().getBytes();
            
               // Layout is header 0–31, username 32–67, password 68–103, then a 24-byte block at
               // 104 and the trailer at 128.
               System.arraycopy(username, 0, buf, 32, username.length);
               System.arraycopy(password, 0, buf, 32+36, password.length);
               
               buf[32+36+36+0]=114;
               
               System.arraycopy(LOGIN_BLOCK_END, 0, buf, 32+36+36+24, LOGIN_BLOCK_END.length);
               // 32+36+36+24+16 = 144 bytes are sent.
               out.write(buf, 0, 32+36+36+24+16);
               
            
               iStartSize=8;
               iNumRead=ResourceUtils.readIntoBuffer(in, buf, 0,iStartSize);
               
               if(iNumRead<=0){
                  return bitmap;
               }
              
               // Bytes are signed, so a value of 128 or more at offset 4 also reads as negative
               // here and fails this check.
               if(buf[4]<32){
                  return bitmap;
               }
               
               //we will reuse buf so clear it
               Arrays.fill(buf, (byte)(0),24+36, (byte)0);
               
               // The 60-byte area was zeroed just before, so only the header, byte 20 and the mask
               // bytes are non-zero.
               System.arraycopy(START_VIDEO_START, 0, buf, 0, START_VIDEO_START.length);
               
               buf[16+4]=0x24;
               
               //camera channel bitmask, the two low bytes are repeated at 52
               buf[36]=buf[52]=m_iCamInstance1;
               // Channels 1–16 fill the repeated bytes at 52–53 as well as 36–37, while channels
               // 17–32 appear only in bytes 38–39.
               buf[37]=buf[53]=m_iCamInstance2;
               buf[38]=m_iCamInstance3;
               buf[39]=m_iCamInstance4;
               
               
               
               out.write(buf, 0, 24+36); //fixed length request
               
               
               //skip the reply to the video request
               final int MAX_DUP_PROBE=124;
               // Reads up to 124 bytes and discards them; the returned count is not checked.
               ResourceUtils.readIntoBuffer(in, buf, 0,MAX_DUP_PROBE);
               
               
               // The borrowed name is returned in the outer finally, even when a step before
               // conversion fails.
               tempBitmapFilenameRoot=H264Utils.borrowTempCacheBitmapFilename();
             
               //write the raw h264 still to a file so that native code can convert it to a bitmap
               strRawFile=tempBitmapFilenameRoot+".raw";
               out2=new FileOutputStream(strRawFile);
               
               
               // Uses the same "1111" marker that opens both request headers, and the same 0x24
               // value written at request byte 20.
               boolean bResult=H264Utils.readAndWriteH264StillFragment(in, out2, 10000,0, (byte)'1',(byte)'1',(byte)'1',(byte)'1', 0x24);
              
               if(!bResult){
                  return bitmap;
               }
               
               // Closing here flushes the raw file before native code reads it and frees the
               // socket before the host lock is released.
               CloseUtils.close(out2); 
               out2=null;
               CloseUtils.close(hSocket);
               hSocket=null;
            }
         }finally{
            // Runs on early returns too, so a failed attempt never keeps the host locked.
            hostInfo.endSynchronizedAccessViaUrlRoot();
         }
                
         String strOutputFilenameBmp=tempBitmapFilenameRoot+".bmp";
         File fileOutputFilenameBmp=new File(strOutputFilenameBmp);
         // Removes any stale BMP so that the exists check below reflects only this conversion.
         fileOutputFilenameBmp.delete();
        
         BitmapFactory.Options opts=WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
         
         //native h264 conversions are done one at a time
         synchronized(WebCamUtils.class){
            // A BMP is decoded only when the call returns 0 and the file actually exists.
            int iRet=NativeLib.getNativeLib().extractRawH264StillToBmp(strRawFile, strOutputFilenameBmp,0);
            if((iRet==0)&&(fileOutputFilenameBmp.exists())){
               bitmap = BitmapFactory.decodeFile(strOutputFilenameBmp,opts);
            }
         }
          
      }catch(OutOfMemoryError ex){
         // Drops cached bitmaps and asks for a collection so that the next attempt has memory to
         // work with.
         LastBitmapCache.clearCache();
         System.gc();
         Log.e(TAG,"OutOfMemoryError",ex);
      }catch(Exception ex){
         Log.d(TAG,"failed to get frame",ex);
      }finally{
         
         CloseUtils.close(hSocket);
         CloseUtils.close(out2);
         
         // Nulling the field after return keeps the filename from being handed back twice.
         if(tempBitmapFilenameRoot!=null){
            H264Utils.returnTempCacheBitmapFilename(tempBitmapFilenameRoot);tempBitmapFilenameRoot=null;
         }
      }

      return bitmap;
   }
   
   
   /**
    * getBitmap likewise sends nothing until it has read the device's 64-byte greeting.
    */
   public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
      return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
   }
   
   @Override
   public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
      // Probes the fixed port 6036, the same one getBitmap connects to.
      return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
   }
   
   
}
