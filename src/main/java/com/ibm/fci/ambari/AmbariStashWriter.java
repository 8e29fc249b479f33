package com.ibm.fci.ambari;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.RandomStringUtils;

class AmbariStashWriter {
  
  public static final String COPYRIGHT = 
      "\n\nLicensed Materials - Property of IBM\n\n" + 
          "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
          "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
          "(C) Copyright IBM Corp. 2018, 2019"+ "  All Rights Reserved\n\n" +
          "US Government Users Restricted Rights - Use, duplication or\n" +
          "disclosure restricted by GSA ADP Schedule Contract with\n" +
          "IBM Corp.\n\n";
  
  /**
   * Updates the obfuscated Ambari admin password stash file.
   * 
   * @param randomString the new/generated admin password
   * 
   * @throws AmbariPasswordException thrown if the stash file can't be created or finalized
   * @throws IOException thrown if the admin group can't be looked up
   * @throws AmbariClientException thrown if an error occurs when reading existing passwords
   */
  protected void write(String randomString) throws AmbariPasswordException, IOException,
      AmbariClientException {
    
    // Starts as null so the loop runs at least once; randomString must not be null, or the loop
    // condition throws.
    String adminPassword = null;
    AmbariStashReader stashReader = new AmbariStashReader();
    Set<PosixFilePermission> filePerms = PosixFilePermissions.fromString("rw-r-----");
    Set<PosixFilePermission> dirPerms = PosixFilePermissions.fromString("rwxr-x---");
    UserPrincipalLookupService lookupService = 
        FileSystems.getDefault().getUserPrincipalLookupService();
    // The group is looked up once, outside the try, so a missing group comes out as IOException,
    // not AmbariPasswordException.
    GroupPrincipal fciAdminGroup = lookupService.lookupPrincipalByGroupName(AmbariConstants.STASH_GROUP);

    
    // repeat until the stash reads back the new password
    while (!randomString.equals(adminPassword)) {
      try {
        // An existing directory keeps the permissions and group it already has; only a newly
        // created one gets rwxr-x--- and the group.
        if (!Files.exists(Paths.get(AmbariConstants.STASH_DIR))) {
          // create directory w/ correct permissions
          Path stashDir = Files.createDirectories(Paths.get(AmbariConstants.STASH_DIR), 
              PosixFilePermissions.asFileAttribute(dirPerms));
          // The creation attribute carries only permission bits, so the group is set in a separate
          // step.
          Files.setAttribute(stashDir, "posix:group", fciAdminGroup, LinkOption.NOFOLLOW_LINKS);
        }
        
        // create temp stash
        Path tempPath =
            Files.createTempFile(Paths.get(AmbariConstants.STASH_DIR), ".temp", 
                ".sth", PosixFilePermissions.asFileAttribute(filePerms));
        // The group is applied before any password bytes are written to the file.
        Files.setAttribute(tempPath, "posix:group", fciAdminGroup, LinkOption.NOFOLLOW_LINKS);

        // get temp stash creation time for crypt seed
        BasicFileAttributes attrs = Files.readAttributes(tempPath, BasicFileAttributes.class);
        String fileInfo = attrs.fileKey().toString();
        // inode id value isn't currently used
        fileInfo.substring(fileInfo.indexOf("ino=") + 4, fileInfo.indexOf(")"));
        // Only the creation time is passed on to encrypt, where it sets the length of the random
        // lead.
        FileTime fts = attrs.creationTime();

        // write generated password to stash file
        Files.write(tempPath, encrypt(randomString, fts.to(TimeUnit.SECONDS)));

        // rename temp stash to the official stash
        if (!tempPath.toFile().renameTo(new File(AmbariConstants.STASH_PATH))) {
          throw new AmbariPasswordException("Unable to finalize stash operation"); // NOSONAR
        }

        // read back current admin password from stash
        adminPassword = stashReader.read();
      } catch (IOException e) {
        // Any I/O failure in a pass ends the loop instead of retrying.
        throw new AmbariPasswordException("Unable to initiate stash operation"); // NOSONAR
      }
    }
  }

  /**
   * Obfuscates the password by prefixing random padding and XOR-ing each byte.
   * 
   * @param pass the password to encrypt
   * @param time the time in seconds from epoch
   *
   * @return an encrypted password
   */
  private byte[] encrypt(String pass, long time) {
    // For non-negative time the lead is 256 to 767 characters; e.g. time 1000 gives 1000 % 512 =
    // 488, so 744.
    int leadLength = (int)(256 + (time % 512));
    
    String lead = generateFixedLengthAlphaNumericString(leadLength);
    // getBytes uses the platform default charset; the alphanumeric lead takes one byte per
    // character in ASCII-compatible charsets.
    byte[] inBytes = lead.concat(pass).getBytes();
    byte[] outBytes = new byte[inBytes.length];
    
    for (int i = 0; i < inBytes.length; i++) {
       // XOR with a fixed byte is its own inverse, so applying the same XOR again restores the
       // bytes.
       outBytes[i] = (byte) (inBytes[i] ^ 0x3F);
    }
    
    return outBytes;
  }
  
  /**
   * Generates a pseudorandom alphanumeric string of a given length.
   *
   * @param length the length of the string to generate
   *
   * @return the generated string
   */
  private String generateFixedLengthAlphaNumericString(int length) {
    boolean useLetters = true;
    boolean useNumbers = true;
    // Letters and digits only.
    return RandomStringUtils.random(length, useLetters, useNumbers);
  }


}
