/*
 * Declares one callback taking a tab id, action code and extra-value map.
 */
package com.jaldetor.util;

import java.util.Map;

public interface Callback 
{
	static final int SUCCESS = 0;
	static final int ERROR = -1;

	public void callbackTask(int nMovieTabId, int nAction, Map<String, Object> mapAdditionalInfo);
}
