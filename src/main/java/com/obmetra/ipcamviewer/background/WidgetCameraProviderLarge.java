/*
 * Empty WidgetCameraProvider subclass that gives one widget size its own component.
 */
package com.obmetra.ipcamviewer.background;

public class WidgetCameraProviderLarge extends WidgetCameraProvider {
	
}
