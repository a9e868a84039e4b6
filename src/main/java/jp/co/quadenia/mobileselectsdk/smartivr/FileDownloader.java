/*
 * Downloads a file over HTTP to a local path through the inherited downloadFile, passing it the
 * SDK's application context. Every instance passes 3000 as the first transport argument and the
 * caller's read timeout as the second. The network check and each download return false without
 * any request when the facade has no context.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.Context;
import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.UrlConnectionTransport;

public class FileDownloader extends UrlConnectionTransport {
    
    public FileDownloader(int readTimeout) {
        super(3000, readTimeout);
    }
    
    public static boolean checkNetworkEnabled() {
        Context context = QuadeNiaSDKFacade.getApplicationContext();
        // instanceof is false for null, so this returns false while the facade has no application
        // context.
        if (!(context instanceof Context)) {
            return false;
        }
        return HttpTransport.checkNetworkEnabled(context);
    }
    
    public boolean doDownloadFile(String apiUrl, boolean verboseOutput, String strPath, String params) {
        boolean bRet = true;
        
        Context context = QuadeNiaSDKFacade.getApplicationContext();
        if (!(context instanceof Context)) {
            return false;
        }
        bRet = this.downloadFile(context, apiUrl, verboseOutput, strPath, params);
        return bRet;
    }
    
    /**
     * The GET form passes true and null params into the shared path; the POST form below passes
     * false and the caller's params.
     */
    public boolean doGetDownloadFile(String apiUrl, String strPath) {
        return this.doDownloadFile(apiUrl, true, strPath, null);
    }
    
    public boolean doPostDownloadFile(String apiUrl, String strPath, String params) {
        return this.doDownloadFile(apiUrl, false, strPath, params);
    }
    
}
