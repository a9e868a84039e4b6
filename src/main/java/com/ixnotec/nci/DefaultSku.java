package com.ixnotec.nci;

/**
 * The trial SKU: registrations are kept per launch string, the intercept audio is played when one
 * is configured, and everything stops once the trial period from its first use has passed.
 */
final class DefaultSku extends BaseSku {

	private static final long trialPeriod = 30L * 24 * 60 * 60 * 1000;

	// registration status per launch string: 1 registered, 2 unregistered, 0 undefined
	@Override
	void storeValue(String sku, String key)
	{
		DataStore.putString("Registration." + key, "1");
	}

	@Override
	void setOverride(String application, String flag)
	{
		DataStore.putString("Registration." + flag, "2");
	}

	@Override
	int getStatus(String application)
	{
		return Integer.parseInt(DataStore.getStringOrDefault("Registration." + application, "0"));
	}

	@Override
	boolean isCallAllowed(String application)
	{
		String audio = new OverrideAudioStore().getOverrideAudioFile();
		if (audio == null)
		{
			// "#####" plays nothing when no audio is configured
			audio = AudioAssetResolver.assetsByLocale.isEmpty() ? "#####" : AudioAssetResolver.getAudioUri(application);
		}
		return AudioPlayer.playAudio(audio);
	}

	@Override
	boolean isExpired()
	{
		long now = System.currentTimeMillis();
		long firstUse = DataStore.getLong("Sku_FirstUse", 0L);
		if (firstUse == 0L)
		{
			firstUse = now;
			DataStore.putLong("Sku_FirstUse", firstUse);
		}
		return now - firstUse > trialPeriod;
	}

	@Override
	boolean isReady()
	{
		return !isExpired();
	}

	@Override
	void release()
	{
		AudioPlayer.stopAudio();
	}
}
