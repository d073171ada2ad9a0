/*
 * Callbacks for contact synchronization: a JSON array of changed contacts, and sync
 * initialization.
 */
package com.dalromex.fonup.sip;

public interface IOnSyncContactsListener
{
  void onSynchronizedContactsChanged(String jsonArray);
  void onSipContactsSyncInited();
}
