/*
 * Plain holder that pairs an action type with a tag; the no-argument constructor leaves both
 * fields null.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

public class SettingRecord
{
	public SmartIvrConfig.ActionType	type;
	public String		tag;
	
	public SettingRecord() {
	}
	
	public SettingRecord( SmartIvrConfig.ActionType type, String tag ) {
		this.type = type;
		this.tag = tag;
	}
}
