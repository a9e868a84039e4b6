package jp.co.quadenia.quadenia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import com.ixnotec.nci.NciApi;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.bridge.FileResources;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptActivity;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptRecord;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.smartivr.SmartIVRManager;

public class Intercept extends InterceptActivity implements Handler.Callback {

    public static final String LOG_TAG = Intercept.class.getSimpleName();
    public static final String NCI_APPLICATION_NAME = "CallGuide";
    public static long InterceptElapsedTime = 0;

    InterceptRecord interceptInfo = null;
    long deadline = 0;
    InterceptProgressDialog progressDialog = null;
    Handler handler = null;
    long lastShownTime = 0;
    boolean wasRestarted = false;

    private long userLeaveTime = 0;

    private boolean showAppIntroduction(final InterceptRecord info) {
        String display = info.getDisplayAppIntroduction();
        if (display != null && display.length() >= 0 && !display.equals("1")) {
            return false;
        }
        if (SmartIVRManager.checkLicense(getApplicationContext(), info.getDNIS())) {
            return false;
        }
        setContentView(FileResources.getLayoutResourceId("mssdk_act_app_introduction"));
        registerCloseReceiver();
        interceptInfo = info;
        handler = new Handler(this);
        ((ImageButton)findViewById(FileResources.getViewResourceId("mssdkActAppIntroductionButtonPositive"))).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NciApi.endCall();
                QuadeNiaSDKFacade.setAppPermission(null, true);
                SmartIVRManager.CallSmartIVR(Intercept.this, interceptInfo);
                finish();
            }
        });
        ((ImageButton)findViewById(FileResources.getViewResourceId("mssdkActAppIntroductionButtonNeutral"))).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NciApi.endCall();
                long now = System.currentTimeMillis();
                if (now >= deadline) {
                    finish();
                    callNumber(getCapturedNumber());
                } else {
                    progressDialog = InterceptProgressDialog.create(Intercept.this, (deadline - now), handler);
                }
            }
        });
        ((ImageButton)findViewById(FileResources.getViewResourceId("mssdkActAppIntroductionButtonNegative"))).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NciApi.endCall();
                QuadeNiaSDKFacade.registerStopIntercept(getCapturedNumber());
                long now = System.currentTimeMillis();
                if (now >= deadline) {
                    finish();
                    callNumber(getCapturedNumber());
                } else {
                    progressDialog = InterceptProgressDialog.create(Intercept.this, (deadline - now), handler);
                }
            }
        });
        {
            int id = FileResources.getViewResourceId("mssdkActAppIntroductionTextView2");
            if (id > 0) {
                final TextView textView = (TextView)findViewById(id);
                if (textView != null) {
                    textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                    boolean visible = false;
                    String message = info.getPermitMessage();
                    if (message != null && message.length() > 0) {
                        if (message.indexOf("\n\n") != -1) {
                            String[] stringArray = message.split("\n\n");
                            if (stringArray.length > 1) {
                                message = stringArray[0];
                                if (message != null && message.length() > 0) {
                                    visible = true;
                                    textView.setText(message);
                                }
                            }
                        }
                    }
                    if (visible) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                return false;
                            }
                        });
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        {
            int id = FileResources.getViewResourceId("mssdkActAppIntroductionTextView1");
            if (id > 0) {
                final TextView textView = (TextView)findViewById(id);
                if (textView != null) {
                    String phoneText = null;
                    try {
                        PhoneNumberUtil numberUtils = PhoneNumberUtil.getInstance();
                        String countrycode = "JP";
                        Phonenumber.PhoneNumber phoneNumber = numberUtils.parse(getCapturedNumber(), countrycode);
                        phoneText = numberUtils.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    } catch(Exception e) {
                        phoneText = getCapturedNumber();
                        Logger.printStackTrace(e);
                    }
                    textView.setText(phoneText);
                }
            }
        }
        {
            int id = FileResources.getViewResourceId("mssdkActAppIntroductionScrollView1");
            if (id > 0) {
                final ScrollView scrollView = (ScrollView)findViewById(id);
                if (scrollView != null) {
                    scrollView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int id2 = FileResources.getViewResourceId("mssdkActAppIntroductionTextView2");
                            if (id2 > 0) {
                                final TextView textView = (TextView)findViewById(id2);
                                if (textView != null) {
                                    textView.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            return false;
                        }
                    });
                }
            }
        }
        if (lastShownTime <= 0 && !wasRestarted) {
            lastShownTime = System.currentTimeMillis();
            wasRestarted = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        lastShownTime = 0;
                        wasRestarted = true;
                    } catch(Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
            }, 1000);
        }
        return true;
    }

    public static String getLaunchString(final Context context) {
        return context.getPackageName() + "/" + Intercept.class.getName();
    }

    void restartActivity() {
        Logger.logDebug(LOG_TAG, "F-01K: Try restart activity...");
        if(isFinishing()) {
            return;
        }
        try {
            Logger.logDebug(LOG_TAG, "F-01K: Restart activity!!");
            final Intent intent = new Intent(this.getApplicationContext(), Intercept.class);
            if (this.getIntent() != null && this.getIntent().getExtras() != null) {
                intent.putExtras(this.getIntent().getExtras());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch(Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void finish() {
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.finish()");
        super.finish();
    }

    //ハンドラメッセージのコールバック
    @Override
    public boolean handleMessage(Message message) {
        if(closeReceiver != null) {
            finish();
            callNumber(getCapturedNumber());
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        deadline = System.currentTimeMillis() + 3000;
        Logger.logDebug(LOG_TAG, "intercept.onCreate(): start!!");
        Logger.logDebug(LOG_TAG, "serial: " + Build.SERIAL);

        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onCreate()");
        super.onCreate(savedInstanceState);
        Context appContext = this.getApplicationContext();
        if(!QuadeNiaSDKFacade.isGrantedPermissions(appContext)) {
            if(QuadeNiaSDKFacade.nciInitialized(appContext)) {
                NciApi.endCall();
            }
            if(!QuadeNiaSDKFacade.isGrantedPermission(appContext,
                    Manifest.permission.CALL_PHONE)) {
                QuadeNiaSDKFacade.dialPhone(appContext, getCapturedNumber());
            } else {
                QuadeNiaSDKFacade.callPhone(getCapturedNumber());
            }
            finish();
            Logger.logDebug(LOG_TAG, "intercept.onCreate(): end(not granted permissions)...");
            return;
        }

        QuadeNiaSDKFacade.initialize(getApplicationContext());

        InterceptRecord info = searchCapturedNumber();
        if (!(info instanceof InterceptRecord)) {
            NciApi.endCall();
            callNumber(getCapturedNumber());
            finish();
            return;
        }

        if(QuadeNiaSDKFacade.checkStopIntercept(info.getDNIS())) {
            NciApi.endCall();
            callNumber(getCapturedNumber());
            finish();
            return;
        }
        // 時間計測
        long elapsedTime = System.currentTimeMillis();
        Logger.logDebug(LOG_TAG, String.format("End intercept: %d", elapsedTime));
        // 時間計測
        if(InterceptElapsedTime > 0) {
            long temp = InterceptElapsedTime;
            InterceptElapsedTime = 0;
            elapsedTime -= temp;
            Logger.logDebug(LOG_TAG, String.format("Intercept elapsed time: %d", elapsedTime));
        }
        if (showAppIntroduction(info)) {
            return;
        }
        NciApi.endCall();
        SmartIVRManager.CallSmartIVR(this, info);
        QuadeNiaSDKFacade.gcmregister(getApplicationContext());
        finish();
        Logger.logDebug(LOG_TAG, "intercept.onCreate(): end!!");
    }

    @Override
    protected void onDestroy() {
        Logger.logDebug(LOG_TAG, "intercept.onDestroy(): start!!");
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onDestroy()");
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.cancel();
            progressDialog = null;
        }
        Logger.logDebug(LOG_TAG, "intercept.onDestroy(): end!!");
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onNewIntent()");
        super.onNewIntent(intent);
        lastShownTime = 0;
        wasRestarted = true;
    }

    @Override
    protected void onPause() {
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onPause()");
        super.onPause();
        if (!isFinishing() && userLeaveTime <= 0 && !wasRestarted && lastShownTime > 0 && lastShownTime + 1000 >= System.currentTimeMillis()) {
            wasRestarted = true;
            restartActivity();
        }
        userLeaveTime = 0;
    }

    @Override
    protected void onRestart() {
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onRestart()");
        super.onRestart();
        lastShownTime = 0;
        wasRestarted = true;
    }

    @Override
    protected void onResume() {
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onStop()");
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        Logger.logDebug(LOG_TAG, "F-01K: Intercept.onUserLeaveHint()");
        super.onUserLeaveHint();
        userLeaveTime = System.currentTimeMillis();
    }

    public void setBaseContext(Context base) {
        attachBaseContext(base);
    }

}
