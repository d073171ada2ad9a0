/*
 * Subclass of the library's calls log entry whose package-private setters write the inherited
 * fields directly, so the calls log store in this package can fill an entry from a database row.
 */
package com.dalromex.fonup.callslog;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.util.Log;

import java.util.Date;

public class AndroidCallsLogEntry extends CallsLogEntry
{

	AndroidCallsLogEntry()
	{
		super();
	}
	
	void setId(long id)
	{
		super.mId = id;
	}
	
	void setNumber(String number)
	{
		super.mNumber = number;
	}
	
	void setType(int type)
	{
		super.mType = type;
	}
	
	void setDuration(int duration)
	{
		super.mDuration = duration;
	}
	
	void setDate(Date date)
	{
		Log.d("CallsLogEntry: mDate: " +date);
		super.mDate = date;
	}
	
	void setDisplayname(String name)
	{
		super.mDisplayname = name;
	}
}
