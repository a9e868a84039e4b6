package com.ixnotec.nci;

import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

final class SignedAssetReader {

	private static final String tag = "SignedAsset" + Core.logTagSuffix;

	// signedConfig is expected in the form unsignedConfig\0signature
	// where signature is the base64 encoding of the signature of unsignedConfig
	static String verifyAndExtract(String signedConfig) throws SignatureException
	{
		if (signedConfig == null)
		{
			return null;
		}
		String config = null;
		try
		{
			int sepch = signedConfig.indexOf('\u0000');
			if (sepch < 0)
			{
				throw new SignatureException("Signature not found");
			}
			config = signedConfig.substring(0, sepch);
			String signature = signedConfig.substring(sepch + 1);

			// get the public key
			BigInteger modulus = new BigInteger(PublicKeyParams.getModulus(), PublicKeyParams.getModulusRadix());
			BigInteger pubExp = new BigInteger(PublicKeyParams.getPublicExponent(), PublicKeyParams.getExponentRadix());
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, pubExp);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

			// init the object for verification
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);

			// update with the data
			byte[] configBytes = ByteUtils.toUtf8Bytes(config);
			sig.update(configBytes);

			// verify against the signature
			byte[] sigBytes = ByteUtils.toUtf8Bytes(signature);
			byte[] decodedSign = Base64Decoder.decode(sigBytes);
			boolean verified = sig.verify(decodedSign);

			if (verified)
			{
				return config;
			}
			else
			{
				throw new SignatureException("Signature verification failed");
			}
		}
		catch (NoSuchAlgorithmException nsae)
		{
			Log.e("NCI", "SignedAsset -- Getting verified data: "
					+ nsae.toString());
		}
		catch (InvalidKeySpecException ikse)
		{
			Log.e("NCI", "SignedAsset -- Getting verified data: "
					+ ikse.toString());
		}
		catch (InvalidKeyException ike)
		{
			Log.e("NCI", "SignedAsset -- Getting verified data: "
					+ ike.toString());
		}
		catch (Base64Decoder.Base64DecodeException bde)
		{
			Log.e("NCI", "SignedAsset -- Getting verified data: "
					+ bde.toString());
		}
		return null;
	}

	// returns null if the asset cannot be read or a key or decoding error occurs
	static String readVerifiedString(String assetName) throws SignatureException
	{
		long timeStart = System.currentTimeMillis();
		try
		{
			String signedData = AssetReader.readAssetString(assetName);
			return verifyAndExtract(signedData);
		}
		finally
		{
			long timeTaken = System.currentTimeMillis() - timeStart;
			Core.Logger.debug(tag, "readString -- elapsed time: " + timeTaken);
		}
	}
}
