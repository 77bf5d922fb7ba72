/*
 * Produces a timestamp-based running number, plus hex MD5 and decimal CRC32 checksums of files or
 * byte arrays. The file variants read the whole file into memory and then call the byte-array
 * variants. Errors are logged and give "".
 */
package com.seltario.bloomreeflib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

@SuppressWarnings("ALL")
public class CryptoHelper {

	public static String generateRunningNumber() {
		try {
			// Example: 17 digits of local time down to milliseconds, followed by two random
			// digits, give a 19-character string.
			SimpleDateFormat runningNumberFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Random random = new Random();
			// nextInt(90) yields 0 to 89, and adding 10 keeps the suffix at exactly two digits (10
			// to 99).
			int randomNumber = random.nextInt(90) + 10;
			return runningNumberFormat.format(new Date()) + randomNumber;
		} catch (Exception e) {
			LOG.saveLOG(e);
		}
		return "";
	}

	public String Md5(String filePath) {
		try {

			File file = new File(filePath);

			if (file.exists()) {

				try (InputStream is = new FileInputStream(file)) {

					long length = file.length();
					// The buffer is sized from the file length cast to int.
					byte[] bytes = new byte[(int) length];

					is.read(bytes);

					return Md5(bytes);

				} catch (Exception ex) {
					LOG.saveLOG(ex);
				}
			}

		} catch (Exception ex) {
			LOG.saveLOG(ex);
		}

		return "";
	}

	public String Md5(byte[] byteArray) {
		try {

			MessageDigest md5Digest = MessageDigest.getInstance("MD5");

			md5Digest.update(byteArray);

			byte messageDigest[] = md5Digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				// The mask turns a signed byte into 0 to 255, so -1 becomes "ff". The padding
				// turns 0x0a into "0a", so the 16 digest bytes always give 32 hex characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2) {
					h = "0" + h;
				}

				hexString.append(h);
			}

			return hexString.toString();
		} catch (Exception ex) {
			LOG.saveLOG(ex);
		}

		return "";
	}

	public String calculateCheckSum(String filePath) {
		try {

			File file = new File(filePath);

			if (file.exists()) {

				try (InputStream is = new FileInputStream(file)) {

					long length = file.length();
					byte[] bytes = new byte[(int) length];

					is.read(bytes);

					return calculateCheckSum(bytes);

				} catch (Exception ex) {
					LOG.saveLOG(ex);
				}
			}

		} catch (Exception ex) {
			LOG.saveLOG(ex);
		}

		return "";
	}

	public String calculateCheckSum(byte[] bytes) {
		Checksum checksum = new CRC32();

		// update the current checksum with the specified array of bytes
		checksum.update(bytes, 0, bytes.length);

		// get the current checksum value
		long checksumValue = checksum.getValue();

		// The CRC32 value is an unsigned 32-bit number in decimal, from 0 to 4294967295; an empty
		// array gives "0".
		return String.valueOf(checksumValue);
	}

}
