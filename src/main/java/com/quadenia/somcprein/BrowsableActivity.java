/*
 * Handles a VIEW link with scheme "quadenia", host "com.quadenia.somcprein" and a first path
 * segment starting with "browsable_". It first notifies MyAppBroadcastReceiver, then opens
 * SplashActivity if the SDK reports the app enabled. Otherwise it enables the app and polls until
 * the splash can start. Any other intent finishes the activity at once.
 */
package com.quadenia.somcprein;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.quadenia.somcprein.permissions.MyAppBroadcastReceiver;

import java.util.List;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class BrowsableActivity extends AppCompatActivity {
    /**
     * Number of polls done so far; a poll that fails to launch increments it first.
     */
    int retryCount = 0 ;
	Runnable checkRunnable = new Runnable() {
		
		@Override
		public void run() {
			Logger.logDebug(BrowsableActivity.class.getSimpleName(),"run()!!") ;

			// The first poll runs 100 ms after onCreate and later ones every 1000 ms; with the
			// pre-increment, three failed polls (count 1, 2, 3) finish the activity. A successful
			// launch short-circuits and finishes without counting.
			if(launchSplashIfEnabled() || (++retryCount) >= 3)finish() ;
			else new Handler().postDelayed(checkRunnable, 1000) ;
		}
	} ;

	boolean launchSplashIfEnabled(){
		if(QuadeNiaSDKFacade.isAppEnabled(getApplicationContext())){
			Intent intent = new Intent(getApplicationContext(), SplashActivity.class );
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent) ;
			return true ;
		}else return false ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState) ;
	    Intent intent = getIntent(); 
	    String action = intent.getAction(); 
	    Uri data = intent.getData(); 
	    // true while checkRunnable is pending and will finish the activity itself
	    boolean fire = false ;
	    if(Intent.ACTION_VIEW.equals(action) && data != null){ 
	      String scheme = data.getScheme();
	      String host = data.getHost();
	      List<String> params = data.getPathSegments();
	      // An empty path gives "", which fails the "browsable_" check, so the activity finishes.
	      String action_name = params.isEmpty() ? "" : params.get(0);
	      if("quadenia".equals(scheme) && "com.quadenia.somcprein".equals(host)
	    		  && action_name.startsWith("browsable_")){
	    	  MyAppBroadcastReceiver.onBrowsableLaunch(getApplicationContext()) ;
	    	  if(!launchSplashIfEnabled()){
	    		  QuadeNiaSDKFacade.appEnabled(getApplicationContext());
	    		  fire = true ;
	    		  new Handler().postDelayed(checkRunnable, 100) ;
	    	  }
	      }
	    }
	    if(!fire)finish() ;
	    
	}
}
