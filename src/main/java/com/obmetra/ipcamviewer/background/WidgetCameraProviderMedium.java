package com.obmetra.ipcamviewer.background;

/**
 * Provider implementation
 */
public class WidgetCameraProviderMedium 
	extends WidgetCameraProvider {
}
