/*
 * Plain public-field holder for an item's code, description, allocated count, type, size and image
 * URL.
 */
package com.seltario.amsf.models.api;

public class POSMBrandingItem {
	public String ItemCode;
	public String ItemDescription;
	public int ItemAllocatedCount;
    public int ItemType;
	public String ItemSize;
	public String ItemImageURL;
}
