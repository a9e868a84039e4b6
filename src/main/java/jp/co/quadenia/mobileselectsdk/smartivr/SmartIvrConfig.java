package jp.co.quadenia.mobileselectsdk.smartivr;

import java.util.List;

/**
 * スマートIVR全体設定データ用.
 */
public class SmartIvrConfig {
	public int ahead_caching;
	public int cache_mode;
	public int cache_term;
	public String css;
	public String end_action;
	public String end_announce;
	public List<String> inner_prefix;
	public int internet_timeout;
	public List<ScreenConfig> menu_data;
	public List<PageTimeSetting> prev_page;
	public String start_announce;
	public String timeout_action;
	public String timeout_announce;
	public String top_page;
	public String touch_sound;
	public int use_cache;
	public int use_internet;
}
