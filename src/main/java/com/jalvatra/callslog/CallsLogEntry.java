/*
 * Read-only view of one call record. Its fields are protected and have no setters, and the
 * constructor is protected, so only subclasses or this package create and fill entries.
 */
package com.jalvatra.callslog;

import java.util.ArrayList;
import java.util.Date;

/**
 * One calls log row. mNumber is the SIP user (e.g. "fonup44123"), mDisplayname the number as
 * dialled, mDuration in seconds.
 */
public class CallsLogEntry {
	protected long mId;
	protected String mNumber;
	protected int mType;
	protected int mDuration;
	protected Date mDate;
	protected String mDisplayname;

	protected CallsLogEntry() {
	}

	public long getId() {
		return mId;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getType() {
		return mType;
	}

	public int getDuration() {
		return mDuration;
	}

	public Date getDate() {
		return mDate;
	}

	public String getDisplayname() {
		return mDisplayname;
	}

	/**
	 * Ids of the rows this entry stands for; an entry that groups nothing stands for itself.
	 */
	public ArrayList<Long> getIdsGroup() {
		// A new list, sized for the single id, is built on each call.
		ArrayList<Long> ids = new ArrayList<Long>(1);
		ids.add(Long.valueOf(mId));
		return ids;
	}
}
