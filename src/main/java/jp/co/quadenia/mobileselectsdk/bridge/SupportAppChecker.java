/*
 * Builds, once at class load, a fixed JSON list of package names with numeric ids, adding one
 * extra entry outside production, and answers whether a given name is on that list. getInstance
 * lazily creates one shared instance that parses the list into config. Given a Context,
 * getInstalledPackageNames walks the list and keeps only packages the PackageManager finds.
 * containsPackage passes null, so isSupportApp matches against the whole list whether or not the
 * app is installed.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.network.AppConfig;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * Checks for the known pre-installed support applications.
 */
class SupportAppChecker {
    final static String TAG = SupportAppChecker.class.getSimpleName();

    /**
     * Kept as serialized text, so each instance parses its own copy into config.
     */
    final static String applicationsJson;

    static {
    	JSONObject json = new JSONObject();
    	JSONArray array = new JSONArray();
    	JSONObject o;
	    		
	    // Each entry has its own try, so a failure in one put drops only that entry.
	    try {
			o = new JSONObject();
			o.put("id", 2);
			o.put("package_name", "com.quadenia.somcprein");
			array.put(o);
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
    	try {
    		o = new JSONObject();
    		o.put("id", 3);
    		o.put("package_name", "jp.co.rakuten.broadband.sim");
    		array.put(o);
    	} catch (JSONException e) {
    		Logger.printStackTrace(e);
    	}
    	try {
    		o = new JSONObject();
    		o.put("id", 4);
    		o.put("package_name", "jp.co.jcom.SupportApp");
    		array.put(o);
    	} catch (JSONException e) {
    		Logger.printStackTrace(e);
    	}
    	// Outside production a fourth entry, with id 0, is added.
    	if (!AppConfig.ENVIRONMENT.equals(AppConfig.Environment.PRODUCTION)) {
    		try {
    			o = new JSONObject();
    			o.put("id", 0);
    			o.put("package_name", "com.quadenia.optbroadcast");
    			array.put(o);
    		} catch (JSONException e) {
    			Logger.printStackTrace(e);
    		}
    	}

    	try {
			json.put("applications", array);
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		
        applicationsJson = json.toString();
    	Logger.logDebug(TAG, applicationsJson);
    }
    
    /**
     * Created lazily without any locking.
     */
    static SupportAppChecker instance = null;
    static SupportAppChecker getInstance() {
        if (!(instance instanceof SupportAppChecker)) {
            instance = new SupportAppChecker();
        }
        return instance;
    }

    JSONObject config;
    SupportAppChecker() {
        try {
            // On a parse failure config stays null, and every lookup then finds no names.
            config = new JSONObject(applicationsJson);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            config = null;
        }
    }
    
    static boolean isSupportApp(String packageName) {
        return getInstance().containsPackage(packageName);
    }

    boolean isPackageInstalled(Context context, String packageName) {
        // getApplicationInfo throws NameNotFoundException for an absent package; any other
        // exception also counts as not installed.
        boolean b = true;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            b = false;
        } catch (Exception e) {
            b = false;
            Logger.printStackTrace(e);
        }
        return b;
    }

    boolean containsPackage(String packageName) {
        // Null or empty names are never matched.
        if (packageName instanceof String && packageName.length() > 0) {
        	String[] ret = getInstalledPackageNames(null);
        	// null means no name qualified or the list could not be read.
        	if (ret != null) {
        		for (String s : ret) {
        			if (s.equals(packageName)) return true;
        		}
        	}
        }
        return false;
    }

    String[] getInstalledPackageNames(Context context) {
        JSONArray list = null;
        if (config != null) {
            try {
                list = config.getJSONArray("applications");
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        List<String> packageNames = new ArrayList<String>();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject o = list.getJSONObject(i);
                    String packageName = o.getString("package_name");
                    // A null Context skips the installed check and keeps every listed name.
                    if (context == null) {
        	        	packageNames.add(packageName);
                    } else if (isPackageInstalled(context, packageName)) {
                    	packageNames.add(packageName);
                    }

                } catch (Exception e) {
                    // A bad entry is logged and skipped, and the rest are still read.
                    Logger.printStackTrace(e);
                }
            }
        }
        String[] packageNames_ = null;
        // Returns null, not an empty array, when no name qualifies, so callers must check for
        // null.
        if (packageNames.size() > 0) {
        	packageNames_ = packageNames.toArray(new String[packageNames.size()]);
        }
        return packageNames_;
    }

}
