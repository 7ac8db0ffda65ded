/*
 * Defines message codes and static helpers that post commands to an Android Handler returned by an
 * implementer of getHandler. The commands cover record mode, going back, group recall, screen
 * switching, mass actions and camera control. Each helper packs its arguments into a Message: what
 * holds the code, obj carries a payload, and arg1/arg2 carry flags, enum ordinals or numbers.
 * Camera-targeted helpers put the Integer camera id in obj when it is zero or greater and the
 * camera name string otherwise, so receivers must check obj's type. removeMessages clears every
 * code from a handler's queue.
 */
package com.obmetra.ipcamviewer;

import android.os.Handler;
import android.os.Message;

import com.obmetra.common.Tuple;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public interface CommonHandler {

	/**
	 * All eleven codes share the 0x9999 high half and run from 0x99990000 (start/stop record) to
	 * 0x9999000A (zoom).
	 */
	public static final int COMMON_HANDLER_ID_START_STOP_RECORD_MODE = 0x99990000;
	public static final int COMMON_HANDLER_ID_GO_BACK 				 = 0x99990000 | 1;
	public static final int COMMON_HANDLER_ID_RECALL_GROUP           = 0x99990000 | 2;
	public static final int COMMON_HANDLER_ID_CAMERAS_CHANGED        = 0x99990000 | 3;
	public static final int COMMON_HANDLER_ID_GOTO_SCREEN            = 0x99990000 | 4;
	public static final int COMMON_HANDLER_ID_MASS_ACTION            = 0x99990000 | 5;
	public static final int COMMON_HANDLER_ID_GALLERY_SELECT_CAMERA  = 0x99990000 | 6;
	public static final int COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF    = 0x99990000 | 7;
	public static final int COMMON_HANDLER_ID_CONTROL_RECALL_PRESET  = 0x99990000 | 8;
	public static final int COMMON_HANDLER_ID_CONTROL_PAN_TILT       = 0x99990000 | 9;
	public static final int COMMON_HANDLER_ID_CONTROL_ZOOM           = 0x99990000 | 10;

	public Handler getHandler();


	public static class CommonHandlerUtils {
		/**
		 * Removes pending messages for each of the eleven codes. A code added above must also be
		 * added here, or its messages would survive this clear.
		 */
		public static void removeMessages(Handler handler) {
			handler.removeMessages(COMMON_HANDLER_ID_START_STOP_RECORD_MODE);
			handler.removeMessages(COMMON_HANDLER_ID_GO_BACK);
			handler.removeMessages(COMMON_HANDLER_ID_RECALL_GROUP);
			handler.removeMessages(COMMON_HANDLER_ID_CAMERAS_CHANGED);
			handler.removeMessages(COMMON_HANDLER_ID_GOTO_SCREEN);
			handler.removeMessages(COMMON_HANDLER_ID_MASS_ACTION);
			handler.removeMessages(COMMON_HANDLER_ID_GALLERY_SELECT_CAMERA);
			handler.removeMessages(COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF);
			handler.removeMessages(COMMON_HANDLER_ID_CONTROL_RECALL_PRESET);
			handler.removeMessages(COMMON_HANDLER_ID_CONTROL_PAN_TILT);
			handler.removeMessages(COMMON_HANDLER_ID_CONTROL_ZOOM);
		}
		
		/**
		 * arg1 is 1 to start and 0 to stop. Like the other senders, this returns true without
		 * checking what sendMessage returned.
		 */
		public static boolean sendStartStopRecordMode(Handler handler, boolean start) {
			handler.sendMessage(handler.obtainMessage(
					COMMON_HANDLER_ID_START_STOP_RECORD_MODE,
					start ? 1 : 0, 0));
			return true;
		}

		/**
		 * Returns false without sending when BackgroundService has no app activity class. With
		 * bWaitForCompletion, it spins and yields until BackgroundService reports a different
		 * activity class (true) or about 3 seconds pass (false). If called on the handler's own
		 * thread, the posted message cannot be handled until this loop ends.
		 */
		public static boolean sendGoBack(Handler handler, boolean bWaitForCompletion) {
			Class<?> activityClsBefore = BackgroundService.getAppActivityClass();
			if (activityClsBefore == null)
				return false;
			handler.sendMessage(handler.obtainMessage(
					COMMON_HANDLER_ID_GO_BACK,
					0 , 0));
			// Without waiting, the result is false even though the message was posted.
			if (!bWaitForCompletion)
				return false;
			// wait up to 3 seconds for the active screen to change
	    	long nStop = System.currentTimeMillis() + 3000;
			for (;;) {
				Thread.yield();
				Class<?> activityClsAfter = BackgroundService.getAppActivityClass();
				if (activityClsBefore != activityClsAfter)
					return true;
				long nTime = System.currentTimeMillis();
		    	// Exits on the first check after nStop. For example, a call starting at time t
		    	// stops trying just after t+3000 ms.
		    	if (nTime - nStop > 0)
		    		break;
			}
			return false;
		}

		public static boolean sendRecallGroup(Handler handler, String strGroup) {
			handler.sendMessage(handler.obtainMessage(
					COMMON_HANDLER_ID_RECALL_GROUP,
					strGroup));
			return true;
		}
		
		public static boolean sendCamerasChanged(Handler handler) {
			handler.sendMessage(handler.obtainMessage(
					COMMON_HANDLER_ID_CAMERAS_CHANGED));
			return true;
		}

		/**
		 * The mode and screen name travel together as one Tuple in obj, so the receiver unpacks
		 * both from msg.obj.
		 */
		public static boolean sendGotoScreen(Handler handler, BackgroundService.ACTIVE_MODE activeMode, String strScreenName) {
			handler.sendMessage(handler.obtainMessage(
					COMMON_HANDLER_ID_GOTO_SCREEN,
					new Tuple(activeMode, strScreenName)));
			return true;
		}
		
		/**
		 * arg1 holds the MASS_ACTION_TYPE ordinal, so reordering that enum changes what receivers
		 * decode. arg2 is a plain integer value and obj is the extra payload.
		 */
		public static boolean sendMassAction(Handler handler, MASS_ACTION_TYPE actionType, Object objAddOn, int iValue) {
			Message msg = handler.obtainMessage(
					COMMON_HANDLER_ID_MASS_ACTION,
					objAddOn);
			msg.arg1 = actionType.ordinal();
			msg.arg2 = iValue;
			handler.sendMessage(msg);
			return true;
		}
		
		/**
		 * obj becomes the boxed Integer id when idCamera is 0 or more; for example, 5 sends
		 * Integer 5 and ignores the name. For a negative id, such as -1, obj is the
		 * strCameraDecoded string.
		 */
		public static boolean sendGallerySelectCamera(Handler handler,
				String strCameraDecoded,
				int idCamera) {
			handler.sendMessage(handler.obtainMessage(
					COMMON_HANDLER_ID_GALLERY_SELECT_CAMERA,
					idCamera >= 0 ? idCamera : strCameraDecoded));
			return true;
		}

		public static boolean sendRelayOnOff(Handler handler,
				String strCameraDecoded,
				int idCamera,
				boolean bOn) {
			Message msg = handler.obtainMessage(
					COMMON_HANDLER_ID_CONTROL_RELAY_ONOFF,
					idCamera >= 0 ? idCamera : strCameraDecoded);
			msg.arg1 = bOn ? 1 : 0;
			handler.sendMessage(msg);
			return true;
		}

		public static boolean sendRecallPreset(Handler handler,
				String strCameraDecoded,
				int idCamera,
				int nPreset) {
			Message msg = handler.obtainMessage(
					COMMON_HANDLER_ID_CONTROL_RECALL_PRESET,
					idCamera >= 0 ? idCamera : strCameraDecoded);
			msg.arg1 = nPreset;
			handler.sendMessage(msg);
			return true;
		}
		
		/**
		 * arg1 is 1 while the move is on and 0 to stop it. arg2 is the PanDirection ordinal, so it
		 * depends on that enum's declaration order.
		 */
		public static boolean sendPanDirection(Handler handler,
				String strCameraDecoded,
				int idCamera,
				boolean bDirectionOn,
				PanDirection direction) {
			Message msg = handler.obtainMessage(
					COMMON_HANDLER_ID_CONTROL_PAN_TILT,
					idCamera >= 0 ? idCamera : strCameraDecoded);
			msg.arg1 = bDirectionOn ? 1 : 0;
			msg.arg2 = direction.ordinal();
			handler.sendMessage(msg);
			return true;
		}

		/**
		 * Same message layout as sendPanDirection, with arg2 holding the CameraInterface.ZOOM
		 * ordinal.
		 */
		public static boolean sendZoomDirection(Handler handler,
				String strCameraDecoded,
				int idCamera,
				boolean bDirectionOn,
				CameraInterface.ZOOM direction) {
			Message msg = handler.obtainMessage(
					COMMON_HANDLER_ID_CONTROL_ZOOM,
					idCamera >= 0 ? idCamera : strCameraDecoded);
			msg.arg1 = bDirectionOn ? 1 : 0;
			msg.arg2 = direction.ordinal();
			handler.sendMessage(msg);
			return true;
		}
		
		/**
		 * sendMassAction sends these ordinals as arg1: EXTRA_LABEL 0, RELAY 1, PRESET_RECALL 2.
		 */
		public static enum MASS_ACTION_TYPE {
			EXTRA_LABEL,
			RELAY,
			PRESET_RECALL,			
		};
		
		
	}
}
