/*
 * Groups the FTP server settings and credentials, with the password held as a SecretValue.
 */
package ch.so.agi.gretl.tasks.io.ftp;

import ch.so.agi.gretl.runtime.api.SecretValue;

public record FtpConnection(
    String server,
    String user,
    SecretValue password,
    String systemType,
    String fileSeparator,
    boolean passiveMode,
    long controlKeepAliveTimeout) {}
