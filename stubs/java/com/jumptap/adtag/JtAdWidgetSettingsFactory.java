/*
 * Stand-in for the Jumptap ad SDK (com.jumptap.adtag.JtAdWidgetSettingsFactory).
 */
package com.jumptap.adtag;

public class JtAdWidgetSettingsFactory {
	public static JtAdWidgetSettings createWidgetSettings() {
		return new JtAdWidgetSettings();
	}
}
