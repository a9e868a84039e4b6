package jp.co.quadenia.mobileselectsdk.bridge;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.DeviceInfo;
import jp.co.quadenia.mobileselectsdk.network.HashUtils;

/**
 * Device information read from the SDK's application context. When encrypted, the IMEI, the IMSI
 * and the device's own number are given as their SHA-256 hashes (HashUtils); carrier and model
 * stay plain, since settings records are matched against them. A value that could not be read
 * stays "".
 */
public class EncryptedDeviceInfo extends DeviceInfo {

    private final boolean encrypted;

    public EncryptedDeviceInfo(boolean encrypted) {
        super(QuadeNiaSDKFacade.getApplicationContext());
        this.encrypted = encrypted;
    }

    /**
     * HashUtils gives null for null or empty input, which is returned here as "".
     */
    protected String encrypt(String value) {
        if (!encrypted) {
            return value;
        }
        String result = HashUtils.encrypt(value);
        return result instanceof String ? result : "";
    }

    @Override
    public String getIMEI() {
        return encrypt(super.getIMEI());
    }

    @Override
    public String getIMSI() {
        return encrypt(super.getIMSI());
    }

    @Override
    public String getMyNumber() {
        return encrypt(super.getMyNumber());
    }
}
