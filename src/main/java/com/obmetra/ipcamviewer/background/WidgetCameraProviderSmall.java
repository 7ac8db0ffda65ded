/*
 * Empty WidgetCameraProvider subclass that lets one more widget size register separately.
 */
package com.obmetra.ipcamviewer.background;

public class WidgetCameraProviderSmall extends WidgetCameraProvider {
}
