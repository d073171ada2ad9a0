/*
 * Adapts an Android account to IAccount, using "name#type" as its id, display name and string
 * form.
 */
package com.dalromex.fonup.contacts.auth;

import android.accounts.Account;

import com.jalvatra.contacts.IAccount;

public class AndroidAccountWrapper implements IAccount {

	private Account mAccount;
	
	public AndroidAccountWrapper(Account account) {
		mAccount = account;
	}
		
	@Override
	public String getId() {
		// For example, name "a" and type "b" give "a#b".
		return  String.format("%s#%s", mAccount.name, mAccount.type);
	}
	
	@Override
	public String getDisplayName() {
		return getId();
	}
	
	@Override
	public String getType() {
		return mAccount.type;
	}
	
	@Override
	public String getName() {
		return mAccount.name;
	}
	
	/**
	 * Equality and hashCode both go by the id, so wrappers of accounts with the same name and type
	 * are equal and hash alike.
	 */
	@Override
	public boolean equals(Object object) {
		
		boolean equals = false;
		
		if(!(object instanceof AndroidAccountWrapper)) {
			equals = false;
		} else if(object == this) {			
			equals = true;
		} else {
			AndroidAccountWrapper comparedAccount = (AndroidAccountWrapper)object;
			equals = comparedAccount.getId().equals(this.getId());
		}
		
		return equals;
	}
	
	@Override
	public int hashCode() {
		return getId().hashCode();
	}
	
	@Override
	public String toString() {
		return getId();
	}
}
