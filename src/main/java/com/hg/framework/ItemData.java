package com.hg.framework;

/**
 * What a billing backend knows of one store item (SKU): whether it is consumable or managed, as
 * the properties say, and the title and price that item information fills in.
 */
public class ItemData {

	public final boolean isConsumable;

	public String title = null;

	public String price = null;

	public ItemData(boolean consumable) {
		isConsumable = consumable;
	}
}
