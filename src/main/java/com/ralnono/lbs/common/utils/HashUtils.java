package com.ralnono.lbs.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A class to provide hashing utilities (MD5 hashing of data and files),
 * along with means of converting hex strings to/from byte arrays.
 *
 */
public class HashUtils {
	
	public static byte[] md5Digest(byte[] bytes) {
		
		byte[] digest = null;
		
		if (bytes != null) {
			
			try {
				MessageDigest digestor = MessageDigest.getInstance("MD5");
				
				digestor.update(bytes, 0, bytes.length);
				
				digest = digestor.digest();
				
			} catch (NoSuchAlgorithmException nsae) { nsae.printStackTrace(); }
			
		}
		
		return digest;
		
	}
	
	public static byte[] md5OfFile(File file) {
		
		byte[] result = null;
		
		if (file != null) {
			
			MessageDigest digestor;
			
			FileInputStream fis = null;
			
			try {
				
				digestor = MessageDigest.getInstance("MD5");
				fis = new FileInputStream(file);
				
				byte[] buffer = new byte[100 * 1024];
				
				int numBytesRead = 0;
				
				do {
					numBytesRead = fis.read(buffer);
					
					if (numBytesRead != -1) {
						digestor.update(buffer, 0, numBytesRead);
					} else {
						result = digestor.digest();
						break;
					}
					
				} while (true);
					
					
			} catch (NoSuchAlgorithmException nsae) {
				nsae.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			
		}
		
		return result;
		
	}
	
	public static String md5Hex(byte[] bytes) {
		return toHex(md5Digest(bytes));
	}
	
	private static String toHex(byte[] digest) {
		
		String hexString = null;
		
		if (digest != null) {
			
			StringBuilder hexStringBuilder = new StringBuilder(digest.length * 2);
			
			for (Byte b : digest) {
				hexStringBuilder.append(String.format("%02x", b));
			}
			
			hexString = hexStringBuilder.toString();
			
		}
		
		return hexString;
	}
	
	/**
	 * Validates a file by comparing a pre-computed MD5 hash of the file
	 * with the actual hash of the file
	 * 
	 * @param file          - The file to validate
	 * @param expectedHash  - The expected hash of the file
	 * 
	 * @return              true if the pre-computed hash matches the actual hash (indicating a file is valid)
	 */
	public static boolean matchesDigest(File file, byte[] expectedHash) {
		
		boolean result = false;
		
		if ((expectedHash != null) && (file != null)) {
			
			byte[] actualdDigest = md5OfFile(file);
			
			result = arraysEqual(actualdDigest, expectedHash);
		}
		
		return result;
	}

	private static boolean arraysEqual(byte[] a, byte[] b) {
		boolean result = false;
		if ((a != null) && (b != null) && (a.length == b.length)) {
			result = true;
			for (int index = 0 ; index < a.length ; index++) {
				if (a[index] != b[index]) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Converts a hex string to an array of bytes
	 * 
	 * @param hex - The hex to convert
	 * 
	 * @return      the resulting byte array
	 */
	public static byte[] hexToBytes(String hex) {
		int length = hex.length();
		byte[] data = new byte[length / 2];
		for (int i = 0 ; i < length ; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
								  + Character.digit(hex.charAt(i+1), 16));
		}
		return data;
	}

}
