/*
 * Packs per-camera settings into one long: single-bit flags, a two-bit rotation value, a three-bit
 * motion sensitivity and two five-bit hour fields. Each setter is a static function that takes the
 * current options and returns the changed value, so the caller must store the result. The getters
 * pull fields out with shifts and masks. getHourBits combines the two hour fields into a 24-bit
 * mask of the hours to record.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.motiondetection.MotionDetection;

public class PerCameraBitOptions 
{
		public static final long INVERT_PAN				= 0x01;
		public static final long INVERT_TILT				= 0x02;
		public static final long ROTATE_VIDEO_1			= 0x04;
		public static final long INVERT_RELAY				= 0x08;
		public static final long PULSE_RELAY_ON			= 0x10;
		public static final long PREFER_QUALITY_OVER_SPEED	= 0x20;
		public static final long REMOVE_BOTTOM_HALF		= 0x40;
		public static final long FULL_DUPLEX_AUDIO			= 0x80;
		public static final long AUTO_LISTEN				= 0x400;
		public static final long MIRROR_VIDEO_LR			= 0x200;
		/**
		 * ROTATE_VIDEO_0 is the low bit and ROTATE_VIDEO_1 the high bit of the rotation value
		 * returned by getRotateOption, so the two bits of that value are not adjacent in the long.
		 */
		public static final long ROTATE_VIDEO_0			= 0x100;	// in combination with 1 we add 1 and 2 to the bit test
		public static final long RECORD_ONLY_MOTION		= 0x200000;
		
		public static final long VIEWER_USE_MD				= 0x1000000;
		
		/**
		 * These three bits together hold a sensitivity value from 0 to 7, with MD_SENS_BIT0 as its
		 * lowest bit.
		 */
		public static final long MD_SENS_BIT0				= 0x2000000;
		public static final long MD_SENS_BIT1				= 0x4000000;
		public static final long MD_SENS_BIT2				= 0x8000000;

		public static final long RECORD_NOTIFY_MOTION		= 0x800000;
		
		public static final long RECORD_PLAY_SOUND_MOTION	= 0x400000;
		
		// default options to start with
		public static final long DEFAULT_OPTIONS			= RECORD_PLAY_SOUND_MOTION;
		
		/**
		 * Each hour field is five bits wide, enough for 0 to 31; the start hour uses bits 11 to 15
		 * and the stop hour bits 16 to 20.
		 */
		static final int RECORD_START_HOUR_BIT0			= 11;	// 11,12,13,14,15 
		static final int RECORD_STOP_HOUR_BIT0				= 16;	// 16,17,18,19,20		
		
		public static int getHourBits(long options)
		{
			int mask = 0;
			
			int hourStart = getRecordStartHour(options);
			int hourStop = getRecordStopHour(options);
			
			// Equal start and stop means every hour, and 0xffffff sets all 24 bits; this includes
			// options where both fields are zero.
			if(hourStart == hourStop)
				mask = 0xffffff;
			else if(hourStart < hourStop)
				for(int l = hourStart; l < hourStop; l++)
					mask |= 1 << l;
			else {
				
				// A start after the stop wraps past midnight: start 22 and stop 6 set bits 22 and
				// 23, then bits 0 to 5.
				for(int l = hourStart; l < 24; l++)
					mask |= 1 << l;
				for(int l = 0; l < hourStop; l++)
					mask |= 1 << l;
			}
			
			return mask;
		}
		
		public static MotionDetection.SENSITIVITY getMotionSensitivity(long options)
		{
			// Values 0 and 5 to 7 fall to NORMAL, so options with no sensitivity bits set read as
			// normal sensitivity.
			switch(getMotionSensitivityInt(options))
			{
			case 1:
				return MotionDetection.SENSITIVITY.LOWEST;
			case 2:
				return MotionDetection.SENSITIVITY.LOW;
			case 3:
				return MotionDetection.SENSITIVITY.HIGH;
			case 4:
				return MotionDetection.SENSITIVITY.HIGHEST;
			default:
				return MotionDetection.SENSITIVITY.NORMAL;
			}
		}
		
		public static long setMotionSensitivityInt(long options, int intValue)
		{
			// All three bits are cleared first, so 0 and any value outside 1 to 4 leave a stored
			// sensitivity of zero.
			options = options & ~(MD_SENS_BIT0 | MD_SENS_BIT1 | MD_SENS_BIT2);
			
			switch(intValue)
			{
			case 0:
				return options;
			case 1:
				options |= MD_SENS_BIT0;
				break;
			case 2:
				options |= MD_SENS_BIT1;
				break;
			case 3:
				options |= MD_SENS_BIT0 | MD_SENS_BIT1;
				break;
			case 4:
				options |= MD_SENS_BIT2;
				break;
			}
			
			return options;
		}
		
		public static int getMotionSensitivityInt(long options)
		{
			int mask_bit0 = (options & MD_SENS_BIT0) > 0 ? 1 : 0;
			int mask_bit1 = (options & MD_SENS_BIT1) > 0 ? 1 : 0;
			int mask_bit2 = (options & MD_SENS_BIT2) > 0 ? 1 : 0;
			
			return (mask_bit2 << 2) | (mask_bit1 << 1) | (mask_bit0);			
		}
		
		public static int getRecordStartHour(long options)
		{
			return (int)((options >> RECORD_START_HOUR_BIT0) & 0x1f);
		}
		
		public static long setRecordStartHour(long options, int hour)
		{
			// The old five-bit field is cleared before the new hour is or-ed in, and the hour is
			// masked to five bits so it cannot spill into the stop-hour field.
			options &= ~((long)0x1f << RECORD_START_HOUR_BIT0);
			
			options |= (long)(hour & 0x1f) << (long)RECORD_START_HOUR_BIT0;
			
			return options;
		}
		
		public static int getRecordStopHour(long options)
		{
			return (int)((options >> RECORD_STOP_HOUR_BIT0) & 0x1f);
		}
		
		public static long setRecordStopHour(long options, int hour)
		{
			options &= ~((long)0x1f << RECORD_STOP_HOUR_BIT0);
			
			options |= (long)(hour & 0x1f) << (long)RECORD_STOP_HOUR_BIT0;
			
			return options;
		}
		
		public static int getRotateOption(long options)
		{
			int bits = 0;
			
			if((options & ROTATE_VIDEO_0) > 0)
				bits |= 0x1;

			if((options & ROTATE_VIDEO_1) > 0)
				bits |= 0x2;

			return bits;
		}
		
		public static long setRotateOption(long options, int rotateOption)
		{
			options &= ~(ROTATE_VIDEO_0 | ROTATE_VIDEO_1);
			
			// Bit 1 of rotateOption maps to ROTATE_VIDEO_1 and bit 0 to ROTATE_VIDEO_0; for
			// example, 3 sets both flags and 2 sets only ROTATE_VIDEO_1.
			if(((rotateOption >> 1) & 0x1) > 0)
				options |= ROTATE_VIDEO_1;

			if((rotateOption & 0x1) > 0)
				options |= ROTATE_VIDEO_0;

			return options;			
		}
		
		public static boolean isOptionSet(long options, long option)
		{
			return (options & option) > 0;
		}

		public static long setOption(long options, long option, boolean bOn)
		{
			// When bOn is false, every bit in option is cleared, so a mask of several flags can be
			// turned off in one call.
			return bOn ? (options | option) : (options & ~(option));
		}
		
}
