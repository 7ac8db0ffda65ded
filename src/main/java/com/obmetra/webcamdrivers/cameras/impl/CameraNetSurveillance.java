/*
 * Adds ONVIF extra buttons for light and patrol control to a group of PTZ camera models.
 * getExtraButtonLabel exposes two group buttons, and getExtraButtonList expands each group into
 * its entries. extraButtonKeyDown maps each entry to a fixed preset number and calls gotoPreset.
 * The constructor sets the continuous pan and tilt speed divisors and keeps the ONVIF connection
 * open until logout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraNetSurveillance extends CameraOnvif {
	public static final String CAMERA_REOLINK_RLC423 = "Reolink RLC-423";
	public static final String CAMERA_SUNBA_507_20XA = "Sunba 507-20XA";
	public static final String CAMERA_SUNBA_507_20XB = "Sunba 507-20XB";
	public static final String CAMERA_SUNBA_601_D20X = "Sunba 601-D20X";
	static final int CAPABILITIES = 37663;
	static final String TAG = "CameraNetSurveillance";
	
	static public class CameraProvider extends CameraOnvif.CameraProvider {
    	public CameraProvider(String strMake, String strModel) {
    		// One model gets its own capability value instead of CAPABILITIES.
    		super(strMake, strModel, "Sunba 507-20XA".equals(strModel) ? 4891 : CAPABILITIES);
    	}
    	public String getPortLabel() {
    		return "Onvif Port";
    	}
    }
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Lists one further model as compatible and maps it to an existing model name, so it gets
		// that model's provider settings.
		CameraProviderInterface.CompatibleMakeModel cmm = new CameraProviderInterface.CompatibleMakeModel("Sunba", "Sunba 405-D20X", CAMERA_SUNBA_601_D20X);
		return new CameraProviderInterface.CompatibleMakeModel[] {cmm};
	}
	  
	
	public CameraNetSurveillance(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_fDefaultPanContinuousDivisor = 16;
		_fDefaultTiltContinuousDivisor = 12;
		_bKeepConnectionUntilLogout = true;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int num) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, num);
	}
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
		// Any label other than the two group labels returns null, meaning there is no sub-list.
		ExtraButtons.EXTRA_LABEL[] list = null;
   		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(label))
   			list = g_extraLabelsLight;
   		else if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(label))
   			list = g_extraLabelsPatrol;
		return list;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean ret = false;
		// The model name is read only to choose the auto-scan preset.
		String modelName = getProvider().getCameraMakeModel();
		switch (label) {
		case LIGHT_OFF: ret = gotoPreset(101); break;
		case LIGHT_ON: ret = gotoPreset(103); break;
		case LIGHT_AUTO: ret = gotoPreset(102); break;
		case AUTO_SCAN:
			// Auto scan uses preset 81 on one model and preset 98 on all others.
			ret = CAMERA_SUNBA_507_20XB.equals(modelName) ? gotoPreset(81) : gotoPreset(98); break;
		case PATTERN: ret = gotoPreset(84); break;
		case PATROL: ret = gotoPreset(88); break;
		// STOP has no preset and sends a pan-left press followed by its release. The result is
		// that of the press alone; the release result is ignored.
		case STOP: ret = panKeyDown(PanDirection.Left); panKeyUp(PanDirection.Left); break;
		}
		// A label without a case returns false.
		return ret;
	}

	final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS
	};
	final static ExtraButtons.EXTRA_LABEL g_extraLabelsLight[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.LIGHT_AUTO
	};
	final static ExtraButtons.EXTRA_LABEL g_extraLabelsPatrol[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.AUTO_SCAN,
		ExtraButtons.EXTRA_LABEL.PATTERN,
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP
	};
}
