/*
 * Stand-in for the Jumptap ad SDK (com.jumptap.adtag.JtAdWidgetSettings): holds the ids it is given.
 */
package com.jumptap.adtag;

public class JtAdWidgetSettings {
	private String publisherId;
	private String siteId;
	private String spotId;

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setSpotId(String spotId) {
		this.spotId = spotId;
	}
}
