/*
 * Holds the fixed item identifiers for the purchase kinds and the consume-success status code.
 */
package com.fenlemex.newebsfm.common;

public class ItemDefine {
	public static final String ITEM_ID_SUBSCRIPTION = "ARS";
	public static final String ITEM_ID_CONSUMABLE = "consumable";
	public static final String ITEM_ID_NONCONSUMABLE = "non-consumable";
	
	public static final int CONSUME_STATUS_SUCCESS = 0;
}
