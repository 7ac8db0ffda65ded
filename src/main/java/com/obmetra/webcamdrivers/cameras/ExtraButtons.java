/*
 * Defines the catalogue of extra camera command buttons, each carrying a short label, an icon
 * resource and a description string resource. Labels starting with "Opt_" mark entries that open a
 * list of further choices rather than sending a single command. getExtraButtonLabel does a
 * bounds-checked lookup into a driver's button array. The static arrays group related commands,
 * such as the motion, light, sound and trigger sub-choices, in the order they are presented.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import com.obmetra.webcamdrivers.R;

public class ExtraButtons {
	/**
	 * Each constant is a single shared instance, so any state changed on it through
	 * setDescriptionOverride is seen by every caller.
	 */
	public enum EXTRA_LABEL {
		AC_MODE("M+", R.drawable.ac_mode, R.string.extra_cmd_ac_mode),
		INDOOR_MODE("Mi", R.drawable.indoor_mode, R.string.extra_cmd_indoor_mode),
		OUTDOOR_MODE("Mo", R.drawable.outdoor_mode, R.string.extra_cmd_outdoor_mode),
		DAY_MODE("Md", R.drawable.day_mode, R.string.extra_cmd_day_mode),
		NIGHT_MODE("Mn", R.drawable.night_mode, R.string.extra_cmd_night_mode),
		BRIGHTNESS_DECR("B-", R.drawable.brightness_minus, R.string.extra_cmd_brightness_decr),
		BRIGHTNESS_INCR("B+", R.drawable.brightness_plus, R.string.extra_cmd_brightness_incr),
		CONTRAST_DECR("C-", R.drawable.contrast_minus, R.string.extra_cmd_contrast_decr),
		CONTRAST_INCR("C+", R.drawable.contrast_plus, R.string.extra_cmd_contrast_incr),
		SATURATION_DECR("S-", R.drawable.saturation_minus, R.string.extra_cmd_saturation_decr),
		SATURATION_INCR("S+", R.drawable.saturation_plus, R.string.extra_cmd_saturation_incr),
		FOCUS_DECR("F-", R.drawable.focus_minus, R.string.extra_cmd_focus_decr),
		AUTO_FOCUS("AF", R.drawable.focus_auto, R.string.extra_cmd_auto_focus),
		FOCUS_INCR("F+", R.drawable.focus_plus, R.string.extra_cmd_focus_incr),
		IRIS_DECR("I-", R.drawable.iris_minus, R.string.extra_cmd_iris_decr),
		AUTO_IRIS("AI", R.drawable.iris_auto, R.string.extra_cmd_auto_iris),
		IRIS_INCR("I+", R.drawable.iris_plus, R.string.extra_cmd_iris_incr),
		LIGHT_OFF("L-", R.drawable.light_off, R.string.extra_cmd_light_off),
		LIGHT_ON("L+", R.drawable.light_on, R.string.extra_cmd_light_on),
		LIGHT_AUTO("La", R.drawable.light_on, R.string.extra_cmd_light_auto),
		ALARM("Al", R.drawable.alarm, R.string.extra_cmd_alarm),
		PAN_HORZ("Ph", R.drawable.pan_horz, R.string.extra_cmd_pan_horz),
		PAN_VERT("Pv", R.drawable.pan_vert, R.string.extra_cmd_pan_vert),
		TOUR_OPTIONS("Opt_TO", R.drawable.tour, R.string.extra_cmd_tour_options),
		PATROL("Pa", R.drawable.patrol, R.string.extra_cmd_patrol),
		AUTO_SCAN("AS", R.drawable.patrol, R.string.extra_cmd_auto_scan),
		STOP("St", R.drawable.stop, R.string.extra_cmd_stop),
		TRIGGER_OFF("T-", R.drawable.trigger_off, R.string.extra_cmd_trigger_off),
		TRIGGER_ON("T+", R.drawable.trigger_on, R.string.extra_cmd_trigger_on),
		/**
		 * The TRIGGER2 pair reuses the "T-" and "T+" labels of the first trigger pair, and other
		 * pairs also share labels ("M+", "Md", "C-", "C+", "M-"), so the label string does not
		 * identify a constant and constants should be compared directly.
		 */
		TRIGGER2_OFF("T-", R.drawable.trigger_off, R.string.extra_cmd_trigger2_off),
		TRIGGER2_ON("T+", R.drawable.trigger_on, R.string.extra_cmd_trigger2_on),
		MOTION_OFF("M-", R.drawable.motion_off, R.string.extra_cmd_motion_off),
		MOTION_ON("M+", R.drawable.motion_on, R.string.extra_cmd_motion_on),
		SHARPNESS_DECR("C-", R.drawable.sharpness_minus, R.string.extra_cmd_sharpness_decr),
		SHARPNESS_INCR("C+", R.drawable.sharpness_plus, R.string.extra_cmd_sharpness_incr),
		MODE_DECR("M-", R.drawable.mode_minus, R.string.extra_cmd_mode_decr),
		MODE_INCR("M+", R.drawable.mode_plus, R.string.extra_cmd_mode_incr),
		MODE_DEFAULT("Md", R.drawable.mode_default, R.string.extra_cmd_mode_default),
		PATROL_OPTIONS("Opt_PA", R.drawable.patrol, R.string.extra_cmd_patrol_options),

		INDOOR_50HZ_MODE("M5", R.drawable.indoor_mode, R.string.extra_cmd_50hz_mode),
		INDOOR_60HZ_MODE("M6", R.drawable.indoor_mode, R.string.extra_cmd_60hz_mode),
		/**
		 * Entries whose label starts with "Opt_", such as this one, are the ones for which isList
		 * returns true.
		 */
		AC_MODE_OPTIONS("Opt_AC", R.drawable.ac_mode, R.string.extra_cmd_acmode_options),

		MOTION_OPTIONS("Opt_MD", R.drawable.motion, R.string.extra_cmd_motion_options),

		LIGHT_OPTIONS("Opt_LI", R.drawable.light_on, R.string.extra_cmd_light_options),

		TRIGGER_OPTIONS("Opt_TR", R.drawable.io, R.string.extra_cmd_trigger_options),

		SOUND1("S1", R.drawable.alarm, R.string.extra_cmd_sound1),
		SOUND2("S2", R.drawable.alarm, R.string.extra_cmd_sound2),
		SOUND3("S3", R.drawable.alarm, R.string.extra_cmd_sound3),
		SOUND4("S4", R.drawable.alarm, R.string.extra_cmd_sound4),
		SOUND5("S5", R.drawable.alarm, R.string.extra_cmd_sound5),
		SOUND6("S6", R.drawable.alarm, R.string.extra_cmd_sound6),
		SOUND7("S7", R.drawable.alarm, R.string.extra_cmd_sound7),
		SOUND8("S8", R.drawable.alarm, R.string.extra_cmd_sound8),
		SOUND9("S9", R.drawable.alarm, R.string.extra_cmd_sound9),
		SOUND_OPTIONS("Opt_SO", R.drawable.alarm, R.string.extra_cmd_sound_options),

		AUTO_TRACK("At", R.drawable.track, R.string.extra_cmd_auto_track),

		MORE_OPTIONS("Opt_MR", R.drawable.more, R.string.extra_cmd_more_options),

		PRIVACY_OFF("P-", R.drawable.trigger_off, R.string.extra_cmd_privacy_off),
		PRIVACY_ON("P+", R.drawable.trigger_on, R.string.extra_cmd_privacy_on),

		IMAGE_OPTIONS("Opt_IM", R.drawable.saturation_plus, R.string.extra_cmd_image_options),

		REBOOT("Rb", R.drawable.io, R.string.extra_cmd_reboot),

		SOUND_DETECT_OFF("Sd-", R.drawable.alarm, R.string.extra_cmd_sound_detect_off),
		SOUND_DETECT_ON("Sd+", R.drawable.alarm, R.string.extra_cmd_sound_detect_on),

		PATTERN("Pt", R.drawable.tour, R.string.extra_cmd_pattern)
		;

		String _strLabel;
		int _iResDescr;
		Integer _iResIcon;
		/**
		 * Stays null until setDescriptionOverride is called; while set it replaces the resource
		 * text for every user of this constant.
		 */
		String _strDescrOverride;

		/**
		 * The icon is passed before the description here, in a different order from the field
		 * declarations.
		 */
		EXTRA_LABEL(String strLabel, Integer iResIcon, int iResDescr) {
			_strLabel = strLabel;
			_iResIcon = iResIcon;
			_iResDescr = iResDescr;
		}

		@Override
		public String toString() {
			return _strLabel;
		}

		public String getLabel() {
			return _strLabel;
		}

		/**
		 * For example "Opt_SO" gives true, while "S1" and "Sd+" give false.
		 */
		public boolean isList() {
			return _strLabel != null && _strLabel.startsWith("Opt_");
		}

		public Integer getResIcon() {
			return _iResIcon;
		}

		/**
		 * An override wins and the format args are then ignored; otherwise Context.getString
		 * formats the description resource with args.
		 */
		public String getDescription(Context ctx, Object... args) {
			if (_strDescrOverride != null) {
				return _strDescrOverride;
			}
			return ctx.getString(_iResDescr, args);
		}

		/**
		 * Passing null removes the override, so getDescription goes back to the string resource.
		 */
		public void setDescriptionOverride(String sDescr) {
			_strDescrOverride = sDescr;
		}
	};

	/**
	 * Gives null when the array is null or iIdx is at or past its length, so a caller can probe
	 * for a button slot that a driver does not define.
	 */
	public static EXTRA_LABEL getExtraButtonLabel(
			EXTRA_LABEL[] arrExtras, int iIdx) {
		EXTRA_LABEL labelRet;
		if (arrExtras != null && iIdx < arrExtras.length) {
			labelRet = arrExtras[iIdx];
		} else {
			labelRet = null;
		}
		return labelRet;
	}

	/**
	 * Sub-choice arrays, kept in off-then-on order for the two-state groups.
	 */
	public static final EXTRA_LABEL[] g_extraLabelsMotion = {
		EXTRA_LABEL.MOTION_OFF,
		EXTRA_LABEL.MOTION_ON,
	};

	public static final EXTRA_LABEL[] g_extraLabelsLight = {
		EXTRA_LABEL.LIGHT_OFF,
		EXTRA_LABEL.LIGHT_ON,
	};

	/**
	 * Index i holds SOUND(i+1); for example index 0 is SOUND1 and index 8 is SOUND9.
	 */
	public static final EXTRA_LABEL[] g_extraLabelsSounds = {
		EXTRA_LABEL.SOUND1,
		EXTRA_LABEL.SOUND2,
		EXTRA_LABEL.SOUND3,
		EXTRA_LABEL.SOUND4,
		EXTRA_LABEL.SOUND5,
		EXTRA_LABEL.SOUND6,
		EXTRA_LABEL.SOUND7,
		EXTRA_LABEL.SOUND8,
		EXTRA_LABEL.SOUND9,
	};

	public static final EXTRA_LABEL[] g_extraLabelsTriggers = {
		EXTRA_LABEL.TRIGGER_OFF,
		EXTRA_LABEL.TRIGGER_ON,
		EXTRA_LABEL.TRIGGER2_OFF,
		EXTRA_LABEL.TRIGGER2_ON,
	};
}
