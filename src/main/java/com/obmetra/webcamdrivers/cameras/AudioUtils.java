package com.obmetra.webcamdrivers.cameras;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.obmetra.WebCamViewerCommon.R;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.androidutils.supportv4.content.ContextCompat;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

/********************************************************************************************
 * A bunch of audio related utilities.
 ********************************************************************************************/
public class AudioUtils {
   static short[] _recInBuf;
   static byte[] _recOutBuf;
   static byte[] _micInBuf;
   static short[] _micOutBuf;
   
   public static byte[] getMicrophoneInputBuffer(int size) {
      if (_micInBuf == null || _micInBuf.length < size)
         _micInBuf = new byte[size];
      return _micInBuf;
   }
   
   public static short[] getMicrophoneOutputBuffer(int size) {
      if (_micOutBuf == null || _micOutBuf.length < size)
         _micOutBuf = new short[size];
      return _micOutBuf;
   }
   
   public static byte[] getNextBoundaryBlock(InputStream in, int skipExtra, Ptr<Integer> length, StringBuilder strAllRead) throws IOException
   {
      int state = 0;
      
      length.set(0);

      int len = 0;
      int c;
      
      while ((c = in.read()) >= 0)
      {
         // Append data read if requested.
         if (strAllRead != null)
            strAllRead.append((char)c);

         switch (state)
         {
            case 0:
               if (c == 'g') // begin match of "ght:"
                  state = 1;
               break;
            case 1: 
               if (c == 't')
                  state = 2;
               else
                  state = 0;
               break;
            case 2: 
               if (c == 'h')
                  state = 3;
               else
                  state = 0;
               break;
            case 3: if (c == ':') {
               // Spaces may appear anywhere among the digits of the length.
               c = in.read();
               while ((c == ' ') || ((c >= '0') && (c <= '9'))) {
                  if (c != ' ') {
                     if (len > (Integer.MAX_VALUE - (c - '0')) / 10)
                        return null; // Malformed data packet
                     len = len * 10 + (c - '0');
                  }

                  if (strAllRead != null)
                     strAllRead.append((char)c);

                  c = in.read();
               }

               if (c < 0)
                  return null; // Malformed data packet

               int dataLen = len - skipExtra;
               if (dataLen < 0)
                  return null; // Malformed data packet
               length.set(dataLen);

               // Wait for the blank line ending the headers.
               byte b1 = (byte)c;
               byte b2 = (byte)in.read();
               byte b3 = (byte)in.read();
               int b4 = in.read();
               while (b1 != 13 || b2 != 10 || b3 != 13 || (byte)b4 != 10) {
                  if (b4 < 0)
                     return null; // Malformed data packet

                  // Append data read if requested.
                  if (strAllRead != null)
                     strAllRead.append((char)b4);

                  b1 = b2;
                  b2 = b3;
                  b3 = (byte)b4;
                  b4 = in.read();
               }

               // Jump to the real data
               while (skipExtra > 0) {
                  long numskip;
                  if (strAllRead != null) {
                     int c2;
                     numskip = -1;
                     if ((c2 = in.read()) >= 0) {
                        strAllRead.append((char)c2);
                        numskip = 1;
                     }
                  }
                  else {
                     numskip = in.skip(skipExtra);
                     if (numskip == 0)
                        numskip = (in.read() < 0) ? -1 : 1;
                  }

                  if (numskip < 0)
                     return null; // malformed packet
                  else
                     skipExtra -= numskip;
               }

               // Read the data.
               int lenLeft, totalRead, lenRead;
               lenLeft = totalRead = dataLen;
               byte[] data = getMicrophoneInputBuffer(totalRead);
               while (lenLeft > 0) {
                  lenRead = ResourceUtils.readIntoBuffer(in, data, totalRead - lenLeft, lenLeft);
                  if (lenRead < 0)
                     return null;
                  else
                     lenLeft -= lenRead;
               }

               return data;
            }
               state = 0;
               break;
            default:
               break;
         }
      }
      
      return null;
   }   
   
   public static byte[] getNextBoundaryBlock(InputStream in, Ptr<Integer> length) throws IOException {
      return getNextBoundaryBlock(in, 0, length, null);
   }
   
   /**************************************************************************************
    * Fills "buffer" with the next block of data from the specified stream. 
    * The block is separated from any previous or subsequent block by one blank lines.
    * Returns the length of the block
    **************************************************************************************/
   public static int getNextBoundaryBlockFixedLength(InputStream in, byte[] buffer, int length) throws IOException {
      int consecutiveLFCount = 0;
      int ch;
      while (true) {
         ch = in.read();
         if (ch < 0) {
            return 0;
         }
         else if (ch == '\r') {
            continue;
         }
         else if (ch != '\n') {
            consecutiveLFCount = 0;
            continue;
         }

         consecutiveLFCount++;
         if (consecutiveLFCount == 2)
            break;
      }
      
      if (consecutiveLFCount < 2)
         return 0;
      
      // Read the data...
      int lenLeft = length;
      int totalRead = 0;
      while (lenLeft > 0) {
         int lenRead = ResourceUtils.readIntoBuffer(in, buffer, totalRead, lenLeft);
         if (lenRead < 0)
            return 0;
         totalRead += lenRead;
         lenLeft -= lenRead;
      }
      
      return totalRead;
   }
   
   /**************************************************************************************
    * Fills "buffer" with the next block of data from the specified stream. 
    * The block is separated from any previous or subsequent block by one blank lines.
    * Returns the length of the block
    **************************************************************************************/
   public static int getNextBoundaryBlockFixedMultipleLength(InputStream in, byte[] buffer, int length) throws IOException {
      int consecutiveLFCount = 0;
      int ch;
      while (true) {
         ch = in.read();
         if (ch < 0) {
            return 0;
         }
         else if (ch == '\r') {
            continue;
         }
         else if (ch != '\n') {
            consecutiveLFCount = 0;
            continue;
         }

         consecutiveLFCount++;
         if (consecutiveLFCount == 2)
            break;
      }
      
      if (consecutiveLFCount < 2)
         return 0;
      
      // Here we read the first two bytes ahead..
      int first = in.read();
      int second = in.read();
      
      if (first < 0 || second < 0)
         return 0; // Something is wrong
      
      if (first == '-' && second == '-')
         return 0; // this is the end
      
      buffer[0] = (byte)first;
      buffer[1] = (byte)second;

      int pos = 2;
      // Read the data...
      int lenLeft = length - pos; // We've already read the first two characters!
      while (true) {
         while (lenLeft > 0) {
            int lenRead = ResourceUtils.readIntoBuffer(in, buffer, pos, lenLeft);
            if (lenRead < 0)
               return 0; // Something is wrong
            pos += lenRead;
            lenLeft -= lenRead;
         }
         
         // Read the first two characters from the next block, so we can see if they indicate the end of stream (dashes)
         first = in.read();
         second = in.read();
         if (first < 0 || second < 0)
            return pos; // Something is wrong
         else if (first == '-' && second == '-')
            return pos; // this is the end
         
         // These are not last two characters so save them.
         buffer[pos++] = (byte) first;
         buffer[pos++] = (byte) second;
         lenLeft = length - 2;
      }
   }
   
   /**************************************************************************************
    * Fills "buffer" with the next block of data from the specified stream.
    * Attempt to find the boundary marker to know where the block data ends.
    * The block is separated from any previous or subsequent block by one blank line.
    * Returns the length of the block
    **************************************************************************************/
   public static int getNextBoundaryBlockNoLength(InputStream in, byte[] buffer, int maxLength, byte[] boundaryMarker) throws IOException {
      int consecutiveLFCount = 0;
      int ch;
      while (true) {
         ch = in.read();
         if (ch < 0) {
            return 0;
         }
         else if (ch == '\r') {
            continue;
         }
         else if (ch != '\n') {
            consecutiveLFCount = 0;
            continue;
         }

         consecutiveLFCount++;
         if (consecutiveLFCount == 2)
            break;
      }
      
      if (consecutiveLFCount < 2)
         return 0;
      
      int pos = 0;

      // Read the data...
      int boundaryPos = 0;
      while (true) {
         if ((ch = in.read()) < 0)
            return 0;
         
         if (pos >= maxLength)
            return 0;
         
         buffer[pos++] = (byte)ch;
         
         if ((byte)ch == boundaryMarker[boundaryPos]) {
            boundaryPos++;
            
            if (boundaryPos == boundaryMarker.length) {
               // The marker might have come earlier but whatever.
               return pos - boundaryMarker.length;
            }
         }
         else 
            boundaryPos = ((byte)ch == boundaryMarker[0]) ? 1 : 0;
      }
   }
   
   public static short[] getRecordInputBuffer(int size) {
      if (_recInBuf == null || _recInBuf.length < size)
         _recInBuf = new short[size];
      return _recInBuf;
   }
   
   public static byte[] getRecordOutputBuffer(int size) {
      if (_recOutBuf == null || _recOutBuf.length < size)
         _recOutBuf = new byte[size];
      return _recOutBuf;
   }
   
   public static Boolean _gHasPermissionRecordAudio;
   /*****************************************************************************
    * Make sure we have permission to record audio. If we haven't requested permission
    * then we will warn the user first about why we need it (showing an AlertDialog)
    * and then ask for permission.
    * 
    * @param activity
    * @param requestCode
    * @return true if we have permission
    *****************************************************************************/
   public static boolean hasRecordAudioPermissionOrTellUser(final Activity activity, final int requestCode) {
      if (!SystemFeatureUtils.hasSystemFeatureUsingCache("android.hardware.microphone")) {
         return false; // There is no microphone so we don't care about permission...
      }
      
      if (_gHasPermissionRecordAudio == null || !_gHasPermissionRecordAudio) {
         int sdkInt = FragmentationUtils.getSdkInt();
         if (sdkInt < 23)
            _gHasPermissionRecordAudio = true;
         else {
            _gHasPermissionRecordAudio = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==  PackageManager.PERMISSION_GRANTED;
         }
      }
      
      if (_gHasPermissionRecordAudio) {
         return true; // already has it we can record
      }

      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
         new AlertDialog.Builder(activity).
            setTitle(R.string.app_permission_title).
            setMessage(R.string.record_audio_permission_explain).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, requestCode);                
               }
            }).
            setCancelable(false).
            create().
            show();
      }
      else {
         ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, requestCode);
      }
      
      return _gHasPermissionRecordAudio; // false! We don't have permission... 
   }
   
   public static boolean hasRecordCapabilityAndPermission() {
      return SystemFeatureUtils.hasSystemFeatureUsingCache("android.hardware.microphone") && _gHasPermissionRecordAudio != null && _gHasPermissionRecordAudio;
   }
   
   /*****************************************************************************
    * Subsamples a stereo buffer of samples to one having half the size.
    * Since it handles only stereo streams, the number of bytes needs to be divisible by four.
    * NOTE that we operate directly on the specified buffer and return the new length.
    * @param buffer
    * @param start
    * @param length
    * @return number of bytes written to the buffer.
    *****************************************************************************/
   public static int subsamplePcmStereoToMono(byte[] buffer, int start, int length) {
      int outLength = length / 2;
      byte[] newbuf = buffer;
      int inIndex = start;
      int outIndex = start;
      int incount = outLength / 2;
      
      for (int i = 0; i < incount; i++) {
         newbuf[outIndex++] = buffer[inIndex++];
         newbuf[outIndex++] = buffer[inIndex++];
         inIndex += 2; // Skip a 16bit sample, we're subsampling by 50%
      }
      
      return outLength;
   }

}
