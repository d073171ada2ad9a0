/*
 * Holds one recharge option parsed from the server reply and derives the store product id used
 * when it is bought.
 */
package com.dalromex.fonup.features.recharge;

import com.dalromex.fonup.VippieApplication;

public class RechargeAmount {
	private Double amount;
	private String description;
	private String productId;

	public RechargeAmount(Double amount, String description) {
		if(amount != null) {
			this.amount = amount;
			this.description = description;
			String packageName = VippieApplication.getVippiePackageName();
	 		// Amount 10.0 gives "<package>.recharge.10"; intValue truncates, so 4.99 becomes
	 		// ".recharge.4".
	 		this.productId = String.format("%s.recharge.%d", packageName, amount.intValue());
		} else {
			this.description = description;
			this.productId = description;
		}
	}
	
	public String getProductId() {
		return productId;
	}
	
	@Override
	public String toString() {
		return String.format("Amounts: %f|Description: %s", amount, description);
	}
	
	public Double getAmount() {
		return amount;
	}
	
	public String getDescription() {
		return description;
	}
}
