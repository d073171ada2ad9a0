/*
 * Activity subclass that adds nothing to the inherited activity behaviour.
 */
package com.dalromex.fonup.callslog;

import com.dalromex.fonup.VippieActivity;

public class CallsLogDetailsActivity extends VippieActivity{
}
