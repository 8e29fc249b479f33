package com.ibm.fci.ambari;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

class AmbariStashReader{
	
	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of Example Corp\n\n"
			+ "Example Compliance Suite PID 5900-A0H\n\n"
			+ "Example Compliance Suite, Private PID 5737-E41\n\n"
			+ "(C) Copyright Example Corp. 2018, 2019  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Example Corp." + "\n\n";



	/**
	 * Read encrypted file contents
	 * @return
	 */
	protected String read() throws AmbariClientException{
		
		String decrypted_pass = null;
		
		try {
			/* get the encrypted password */
			FileInputStream fis = new FileInputStream(AmbariConstants.STASH_PATH);
			byte[] encrypted_pass = IOUtils.toByteArray(fis);
			fis.close();

			BasicFileAttributes attrs = Files.readAttributes(Paths.get(AmbariConstants.STASH_PATH), BasicFileAttributes.class);

			String fileInfo = attrs.fileKey().toString();
			String inodeNumber = fileInfo.substring(fileInfo.indexOf("ino=")+4, fileInfo.indexOf(")"));

			FileTime fts = attrs.creationTime();
			long fileTime = fts.to(TimeUnit.SECONDS);


			// decrypt the password
			decrypted_pass = decrypt(encrypted_pass, fileTime);

			return decrypted_pass;
		} catch (FileNotFoundException e) {
			throw new AmbariClientException("Unable to find credentials");
		} catch (IOException e) {
			throw new AmbariClientException("Unable to get credentials");
		}

	}
	
	/**
	 * Decrypt the password: skip the lead bytes at the head of the file
	 * contents, whose length is derived from the file creation time, and XOR
	 * each remaining byte with 0x3f.
	 * 
	 * @param inBytes
	 * @param time 
	 * @return
	 */
	private String decrypt(byte[] inBytes, long time) {
		
		int leadLength = (int) (256 + (time % 512));

		byte[] pwdBytes = new byte[inBytes.length - leadLength];

		for (int i = 0; i < inBytes.length; i++) {
			if (i > leadLength - 1)
				pwdBytes[i - leadLength] = ((byte) (inBytes[i] ^ 0x3f));
		}

		return new String(pwdBytes);
	}

	


}
