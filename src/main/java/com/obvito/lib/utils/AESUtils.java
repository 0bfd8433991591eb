/*
 * AES helpers in CBC and ECB modes, with the padding name chosen by the caller. It also encodes
 * cipher output as upper-case hex and decodes hex input. A string key is padded with '0' or cut to
 * 32 characters, then turned into UTF-8 key bytes. The String overloads wrap the byte[] versions
 * with hex2byte or byte2hex. Failures print a stack trace and come back as null or as an empty
 * string, depending on the method.
 */
package com.obvito.lib.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils
{
	/** 数据填充方式 */
	public static final String PADDING_PKCS5 = "PKCS5Padding";

	public static final String PADDING_PKCS7 = "PKCS7Padding";

	public static final String PADDING_ZERO = "ZeroPadding";


	/** 利用key 得到key */
	private static SecretKeySpec buildKeySpec(String key) {
		if (key == null) key = "";

		// 密钥长度不是32补足
		StringBuffer keyAsciiSb = new StringBuffer(32);
		keyAsciiSb.append(key);

		while (keyAsciiSb.length() < 32)
			keyAsciiSb.append("0");

		// 密钥长度大于32切割
		if (keyAsciiSb.length() > 32)
			keyAsciiSb.setLength(32);


		byte[] raw = null;
		try
		{
			raw = keyAsciiSb.toString().getBytes("UTF-8");
		}catch (UnsupportedEncodingException e)
		{
		}

		return new SecretKeySpec(raw, "AES");
	}

	/**
	 * 将byte[]转为16进制字符串
	 * @param bytes byte[]
	 * @return 转换后的字符串
	 */
	public static String byte2hex(byte[] bytes)
	{
		if (bytes == null)
			return "";

		StringBuffer md5str = new StringBuffer(bytes.length * 2);
		int digital;
		for (int i = 0; i < bytes.length; i++)
		{
			// Adding 256 maps the signed range -128..-1 to 128..255. A single hex digit gets a
			// leading 0, so each byte gives exactly two characters. Example: -1 becomes 255, then
			// "ff", then "FF"; 10 becomes "a", then "0a", then "0A".
			digital = bytes[i];
			if (digital < 0)
			{
				digital += 256;
			}
			String tmp = Integer.toHexString(digital);
			if (tmp.length() == 1)
			{
				md5str.append("0");
			}
			md5str.append(tmp);
		}
		return md5str.toString().toUpperCase();
	}

	/**
	 * 字节解密,cbc模式
	 *
	 * @param bytesIv 加密内容
	 * @param secKey  key
	 * @param padding 填充方式
	 * @param secIv   secIv
	 * @return 解密后的字节
	 */
	public static byte[] cbc_decrypt(byte[] bytesIv, String secKey, String secIv, String padding) {
		SecretKeySpec key = buildKeySpec(secKey);
		try
		{
			// Mode and padding form the transformation name, such as "AES/CBC/PKCS5Padding". The
			// IV is secIv's default-charset bytes, which must be 16 long for AES. An IV of the
			// wrong length or an unknown transformation makes this method return null.
			Cipher cipher = Cipher.getInstance("AES/CBC/" + padding);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(secIv.getBytes()));
			byte[] result = cipher.doFinal(bytesIv);

			return result;

		}catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 字符串加密,CBC模式
	 *
	 * @param cleartext cleartext
	 * @param secKey    key
	 * @param padding   填充方式
	 * @param secIv     secIv
	 * @return 加密后的字符串
	 */
	public static String cbc_encrypt(String cleartext, String secKey, String secIv, String padding) {
		// The clear text becomes bytes in the platform default charset, whereas the ecb String
		// overload uses UTF-8. A failed encryption yields an empty string, because byte2hex maps
		// null to "".
		byte[] rawKey = cbc_encrypt(cleartext.getBytes(), secKey, secIv, padding);
		String result = byte2hex(rawKey);
		return result;
	}

	/**
	 * ecb解密
	 * @param encrypted 已加密的内容
	 * @param secKey key
	 * @param padding 填充方式
	 * @return 解密后的字节
	 */
	public static byte[] ecb_decrypt(byte[] encrypted, String secKey, String padding)
	{
		byte[] result = null;
		try
		{
			SecretKeySpec skeySpec = buildKeySpec(secKey);
			Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			result = cipher.doFinal(encrypted);
		}catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Converts hex text to cipher bytes; if hex parsing throws, raw stays null and is still passed
	 * to ecb_decrypt.
	 */
	public static byte[] ecb_decrypt_bytes(String sSrc, String secKey, String padding) {
		byte[] raw = null;
		try
		{
			raw = hex2byte(sSrc);
		}catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return ecb_decrypt(raw, secKey, padding);
	}

	public static byte[] ecb_encrypt(byte[] byteContent, String secKey, String padding)
	{
		byte[] result = null;
		try
		{
			SecretKeySpec skeySpec = buildKeySpec(secKey);
			Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			result = cipher.doFinal(byteContent);
		}catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}
		return result;
	}





	/** 把16进制字符串转换成字节数组 */
	public static byte[] hex2byte(String hexStr)
	{
		if (hexStr == null || hexStr.length() < 2)
			return new byte[0];

		hexStr = hexStr.toLowerCase();
		// The length is halved, so an odd trailing character is ignored. Any pair that is not hex
		// makes parseInt throw NumberFormatException. Example: "0A1b" gives {10, 27}.
		byte[] bytes = new byte[hexStr.length() / 2];
		int value;
		for (int i = 0; i < bytes.length; i++)
		{
			value = Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
			bytes[i] = (byte)(value & 0xff);
		}

		return bytes;
	}

	public static byte[] cbc_encrypt(byte[] cleartext, String secKey, String secIv, String padding)
	{
		SecretKeySpec key = buildKeySpec(secKey);
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/" + padding);
			// Same IV rule as in cbc_decrypt: secIv's default-charset bytes must be 16 long.
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(secIv.getBytes()));
			byte[] ivrst = cipher.doFinal(cleartext);

			return ivrst;
		}catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 字符串解密, CBC模式
	 * @param secKey key
	 * @param padding 填充方式
	 * @param secIv secIv
	 */
	public static String cbc_decrypt(String sSrc, String secKey, String secIv, String padding)
	{
		byte[] raw;
		try
		{
			// Unparsable hex returns an empty string, while a failed decryption returns null.
			raw = hex2byte(sSrc);
		}catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}

		byte[] encrypted = cbc_decrypt(raw, secKey, secIv, padding);
		if (encrypted == null)
			return null;

		String result = new String(encrypted, Charset.forName("UTF8"));
		return result;

	}


	/**
	 * Returns null when decryption fails, and otherwise decodes the bytes as UTF-8.
	 */
	public static String ecb_decrypt(String sSrc, String secKey, String padding) {
		byte[] encrypted = ecb_decrypt_bytes(sSrc, secKey, padding);

		if(encrypted==null){
			return null;
		}

		String strDecrypted = null;
		try
		{
			strDecrypted = new String(encrypted, "UTF-8");
		}catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return strDecrypted;
	}

	public static String ecb_encrypt(String sSrc, String secKey, String padding) {
		byte[] encryptBytes = null;
		try
		{
			encryptBytes = sSrc.getBytes("UTF-8");
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// byte2hex turns a null from a failed encryption into an empty string.
		String result = byte2hex(ecb_encrypt(encryptBytes, secKey, padding));

		return result;
	}
}
