/*
 * Holds an empty string table whose constructor runs the overridable initTable hook.
 */
package com.velbevan.mcalendarglb.localization;

public class StringTable {
	public StringTable() {
		initTable();
	}

	protected void initTable() {

	}

	public String getLocalizedString() {
		return "";
	}
}
