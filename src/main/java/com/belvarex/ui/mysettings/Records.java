/*
 * Gson bean for one group of wallet records: a typeId and that kind's activity records. It is read
 * only through its two getters and holds no logic.
 */
package com.belvarex.ui.mysettings;

import java.util.List;

/**
 * One group of the wallet's "records" array (Gson): the records of one kind, by typeId (5 faces,
 * 6 cash bonus, 7 Didi bonus, 8 codes).
 */
public class Records {

	private long typeId;
	private List<ActivityRecord> activityRecords;

	public long getTypeId() {
		return typeId;
	}

	public List<ActivityRecord> getActivityRecords() {
		return activityRecords;
	}
}
