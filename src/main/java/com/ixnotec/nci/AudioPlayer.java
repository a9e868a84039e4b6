package com.ixnotec.nci;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class AudioPlayer {

	private static final String tag = "AudioPlayer" + Core.logTagSuffix;

	static void noOp()
	{
	}

	/**
	 * The player most recently created by startPlayer, or null once stopPlayer has released it.
	 */
	private static MediaPlayer player = null;
	private static final Object playerLock = new Object();

	static boolean playAudio(String audioUri)
	{
		Core.Logger.debug(tag, "playAudio -- audio: " + audioUri);
		if (null == audioUri)
		{
			return false;
		}
		// This exact value is reported as success without stopping or starting any player.
		if ("#####".equals(audioUri))
		{
			return true;
		}
		// Any previous player is released, and Core.onAudioCompletion runs for it, before the new
		// one starts.
		stopPlayer(player);
		return startPlayer(audioUri, Core.routeAudioPlayback());
	}

	private static boolean startPlayer(String audioFilename, final int streamType)
	{
		Core.Logger.debug(tag, "startPlayer -- entry");
		long timeStart = System.currentTimeMillis();
		boolean result = true;

		synchronized (playerLock)
		{
			player = new MediaPlayer();

			try
			{
				if (0 == audioFilename.indexOf("file://"))
				{
					String filePath = audioFilename.substring(7);
					File audioFile = new File(filePath);
					FileInputStream inputStream = new FileInputStream(audioFile);
					try
					{
						player.setDataSource(inputStream.getFD());
					}
					finally
					{
						inputStream.close();
					}
				}
				else
				{
					String assetFile;
					if (0 == audioFilename.indexOf("asset://"))
					{
						assetFile = audioFilename.substring(8);
					}
					else
					{
						assetFile = audioFilename;
					}
					Context ctx = Core.getAppContext();
					AssetFileDescriptor assetFd = ctx.getAssets().openFd(assetFile);
					try
					{
						player.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
					}
					finally
					{
						assetFd.close();
					}
				}

				long timeOpen = System.currentTimeMillis();
				Core.Logger.debug(tag, "startPlayer -- open file elapsed time: " + (timeOpen - timeStart));

				// The stream type is set before prepare, after which MediaPlayer no longer accepts
				// it.
				player.setAudioStreamType(streamType);
				long timeSetAudioStreamType = System.currentTimeMillis();
				Core.Logger.debug(tag, "startPlayer -- setAudioStreamType elapsed time: "
						+ (timeSetAudioStreamType - timeOpen));

				player.prepare();
				long timePrepare = System.currentTimeMillis();
				Core.Logger.debug(tag, "startPlayer -- prepare elapsed time: "
						+ (timePrepare - timeSetAudioStreamType));

				player.setOnCompletionListener(new PlaybackCompletionListener());
				long timeSetOnCompletionListener = System.currentTimeMillis();
				Core.Logger.debug(tag, "startPlayer -- setOnCompletionListener elapsed time: "
						+ (timeSetOnCompletionListener - timePrepare));

				player.start();
				long timeStart1 = System.currentTimeMillis();
				Core.Logger.debug(tag, "startPlayer -- start elapsed time: "
						+ (timeStart1 - timeSetOnCompletionListener));
			}
			catch (IllegalArgumentException iae)
			{
				result = false;
				Core.Logger.error("AudioPlayer -- Failure starting player: " + iae.toString());
				// stopPlayer releases the failed player, clears the field and still calls
				// Core.onAudioCompletion; playerLock is reentrant, so its nested synchronized does
				// not block here.
				stopPlayer(player);
			}
			catch (IllegalStateException ise)
			{
				result = false;
				Core.Logger.error("AudioPlayer -- Failure starting player: " + ise.toString());
				stopPlayer(player);
			}
			catch (IOException ioe)
			{
				result = false;
				Core.Logger.error("AudioPlayer -- Failure starting player: " + ioe.toString());
				stopPlayer(player);
			}
		}

		long timeEnd = System.currentTimeMillis();
		Core.Logger.debug(tag, "startPlayer -- elapsed time: " + (timeEnd - timeStart));
		return result;
	}

	static void stopAudio()
	{
		stopPlayer(player);
	}

	private static void stopPlayer(MediaPlayer thePlayer)
	{
		if (null != thePlayer)
		{
			Core.Logger.debug(tag, "stopPlayer -- entry");
			try
			{
				// stop throws IllegalStateException on a player that never started; it is logged
				// and release still runs.
				thePlayer.stop();
			}
			catch (IllegalStateException e)
			{
				Core.Logger.debug(tag, "stopPlayer -- IllegalStateException: " + e.toString());
			}
			thePlayer.release();

			synchronized (playerLock)
			{
				// The field is cleared only if it still holds this instance, so a late completion
				// of an older player cannot drop a newer one.
				if (thePlayer == player)
				{
					player = null;
				}
			}

			Core.onAudioCompletion();
		}
	}

	private static class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer player)
		{
			Core.Logger.debug(tag, "onCompletion, audio play completed");
			stopPlayer(player);
		}
	}
}
