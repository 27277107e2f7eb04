package org.selreza.j2mechat.settings;

import javax.microedition.rms.RecordFilter;

/*
 * Matches the "key|value" records of settingsStore whose key is exactly keyName.
 */
public class Filter implements RecordFilter {
	private String keyName;

	public Filter(String keyName) {
		this.keyName = keyName;
	}

	public boolean matches(byte[] candidate) {
		String record = new String(candidate);
		int bar = record.indexOf("|");
		// Whole-key match: "test" never matches "test key|..."; records lacking '|' never match.
		return bar > -1 && record.substring(0, bar).equals(keyName);
	}
}
