/*
 * An immutable record of five strings set only in the constructor, in the order id, name,
 * sourceId, sponsorAssetId, sponsorLink; since all are strings, swapped arguments still compile.
 */
package com.norlezo.common.model;

/**
 * A home-screen widget the manifest offers: its id, name, the display it shows (source id) and
 * an optional sponsor asset and link.
 */
public class NSWidgetItem {

	private String id;
	private String name;
	private String sourceId;
	private String sponsorAssetId;
	private String sponsorLink;

	public NSWidgetItem(String id, String name, String sourceId, String sponsorAssetId, String sponsorLink) {
		this.id = id;
		this.name = name;
		this.sourceId = sourceId;
		this.sponsorAssetId = sponsorAssetId;
		this.sponsorLink = sponsorLink;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getSponsorAssetId() {
		return sponsorAssetId;
	}

	public String getSponsorLink() {
		return sponsorLink;
	}
}
