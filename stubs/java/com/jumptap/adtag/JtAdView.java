/*
 * Stand-in for the Jumptap ad SDK (com.jumptap.adtag.JtAdView): an empty view that shows no ad.
 */
package com.jumptap.adtag;

import android.app.Activity;
import android.widget.LinearLayout;

public class JtAdView extends LinearLayout {
	public JtAdView(Activity activity, JtAdWidgetSettings settings) {
		super(activity);
	}
}
