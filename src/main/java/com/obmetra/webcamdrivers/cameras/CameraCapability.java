/*
 * Defines camera capabilities as single-bit int flags that callers OR together into one mask, and
 * tests a mask for a given flag with a bitwise AND.
 */
package com.obmetra.webcamdrivers.cameras;

public class CameraCapability {
   /////////////// Define all the capabilities the camera can have
   public static final int HAS_SNAPSHOT               = 0x0000001;
   public static final int HAS_HOME_PRESET            = 0x0000002;
   public static final int HAS_PRESETS                = 0x0000004;
   public static final int HAS_PAN_TILT               = 0x0000008;
   public static final int HAS_MULTIPLE_CAMS          = 0x0000010;
   
   /**
    * Values keep doubling up to HAS_WAKE_ON_LAN, so no two flags share a bit.
    */
   public static final int SELECTABLE_ROOT_URL        = 0x0000020;
   public static final int SELECTABLE_CAM_INSTANCE    = 0x0000040;
   public static final int NO_USER_PASS               = 0x0000080;
   public static final int HAS_ZOOM                   = 0x0000100;
   public static final int HAS_RELAYS                 = 0x0000200;
   public static final int NOT_USED_1                 = 0x0000400;
   public static final int IS_WEBCAM                  = 0x0000800;
   public static final int HAS_MICROPHONE             = 0x0001000;
   public static final int NOT_USED_2                 = 0x0002000;
   public static final int HAS_SPEAKER                = 0x0004000;
   public static final int SET_PRESETS                = 0x0008000;
   public static final int HAS_WAKE_ON_LAN            = 0x0010000;

   // Convenience method
   public static boolean hasCapability(int flags, int cap) {
      // If cap holds several flags, the result is true when any one of them is set. Example: flags
      // 0x101 (snapshot plus zoom) with HAS_ZOOM gives 0x100, so true; with HAS_PRESETS it gives
      // 0, so false.
      return (flags&cap)>0;
   }
}
