/*
 * Holds the purchase outcomes that payment providers report to their observers.
 */
package com.dalromex.fonup.payment;

public class ConstantsUtils {

	/**
	 * Outcome of a purchase.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED
	}
}
