/*
 * Opens and closes logged-in FTP sessions with Apache Commons Net. It wraps listing, wildcard
 * expansion, download, upload and delete so that a refused server reply becomes an
 * FtpTaskException carrying a code, a localized message and a phase. Callers open a session, pass
 * its client to the other helpers and close it, typically with try-with-resources. Every network
 * helper checks the operation's cancellation token first. Remote paths are joined with the
 * session's separator, and names can be checked with validateRemoteName.
 */
package ch.so.agi.gretl.tasks.io.ftp;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/** FTP session handling and remote-name rules shared by the FTP operations. */
final class FtpSupport {
    private FtpSupport() {
    }

    /** An open, logged-in session; close() logs out and disconnects. */
    record FtpSession(FTPClient client, String separator) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            // Logs out only while still connected; disconnect sits in finally, so it runs even
            // when logout throws.
            try {
                if (client.isConnected()) {
                    client.logout();
                }
            } finally {
                client.disconnect();
            }
        }
    }

    /**
     * Connects to "host" or "host:port" (default 21) and logs in. A refused connection or login
     * fails with FTP_CONNECT or FTP_LOGIN.
     */
    static FtpSession open(FtpConnection connection, OperationContext context)
            throws IOException {
        context.cancellation().throwIfCancellationRequested();
        String server = connection.server();
        // The last colon splits off the port: ftp.example.ch:2121 gives host ftp.example.ch and
        // port 2121, and a server without a colon uses port 21. A non-numeric port throws
        // NumberFormatException before any client exists.
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        int port = colon < 0 ? FTP.DEFAULT_PORT : Integer.parseInt(server.substring(colon + 1));
        FTPClient client = new FTPClient();
        client.configure(new FTPClientConfig(connection.systemType()));
        // Zero or a negative value leaves the client's own keep-alive setting in place.
        if (connection.controlKeepAliveTimeout() > 0) {
            client.setControlKeepAliveTimeout(
                    Duration.ofSeconds(connection.controlKeepAliveTimeout()));
        }
        // The separator is "/" unless the connection names one; join uses it later.
        FtpSession session = new FtpSession(client,
                connection.fileSeparator() == null ? "/" : connection.fileSeparator());
        try {
            try {
                client.connect(host, port);
            } catch (IOException exception) {
                throw new FtpTaskException("FTP_CONNECT",
                        msg(context, "task.ftp.connect", server, exception.getMessage()),
                        "connect", exception);
            }
            // A socket can connect while the server's greeting is not a 2xx reply; that also
            // counts as FTP_CONNECT, with the reply text in the message.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new FtpTaskException("FTP_CONNECT",
                        msg(context, "task.ftp.connect", server, reply(client)), "connect", null);
            }
            // The password is revealed only for this call; a refused login gives FTP_LOGIN naming
            // the user and the server reply.
            if (!client.login(connection.user(), connection.password().reveal())) {
                throw new FtpTaskException("FTP_LOGIN",
                        msg(context, "task.ftp.login", connection.user(), reply(client)),
                        "login", null);
            }
            // Passive mode governs the data connections of later transfers, so it is set after
            // login and before the session is returned.
            if (connection.passiveMode()) {
                client.enterLocalPassiveMode();
            }
            return session;
        } catch (IOException | RuntimeException exception) {
            // Any failure disconnects the half-open client before rethrowing, because the caller
            // never receives a session it could close.
            client.disconnect();
            throw exception;
        }
    }

    /** The names of the regular files in remoteDir, as the server lists them. */
    static List<String> list(FTPClient client, String remoteDir, OperationContext context)
            throws IOException {
        context.cancellation().throwIfCancellationRequested();
        // The reply code is checked after listFiles, so a refused listing becomes FTP_LIST instead
        // of an empty result.
        FTPFile[] files = client.listFiles(remoteDir);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new FtpTaskException("FTP_LIST",
                    msg(context, "task.ftp.listRefused", remoteDir, reply(client)), "list", null);
        }
        List<String> names = new ArrayList<>();
        for (FTPFile file : files) {
            // Null entries and anything that is not a regular file, such as directories, are left
            // out.
            if (file != null && file.isFile()) {
                names.add(file.getName());
            }
        }
        return names;
    }

    /**
     * Matches each wildcard pattern against the listing of remoteDir and takes each literal name
     * as is; a name found twice is returned once.
     */
    static List<String> expand(FTPClient client, String remoteDir, List<String> patterns,
            OperationContext context) throws IOException {
        // A LinkedHashSet keeps first-seen order and drops a name that a literal and a pattern
        // both produce.
        Set<String> names = new LinkedHashSet<>();
        List<String> listing = null;
        for (String pattern : patterns) {
            if (!containsWildcard(pattern)) {
                // Literal names are taken without asking the server whether they exist.
                names.add(pattern);
                continue;
            }
            if (listing == null) {
                // The directory is listed at most once, and only if some pattern has a wildcard.
                listing = list(client, remoteDir, context);
            }
            // The whole pattern is quoted, and each wildcard closes and reopens the quote: a*.xtf
            // becomes \Qa\E.*\Q.xtf\E, which matches ab.xtf in full but not b.xtf, while ? matches
            // exactly one character.
            Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E")
                    .replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
            for (String name : listing) {
                if (regex.matcher(name).matches()) {
                    names.add(name);
                }
            }
        }
        return List.copyOf(names);
    }

    /** Downloads remotePath into localFile and returns the bytes written. */
    static long retrieve(FTPClient client, String remotePath, Path localFile,
            OperationContext context) throws IOException {
        context.cancellation().throwIfCancellationRequested();
        // The output stream is closed before the size is read, so the count covers everything
        // written; a refused retrieve gives FTP_TRANSFER in phase download.
        try (OutputStream output = Files.newOutputStream(localFile)) {
            if (!client.retrieveFile(remotePath, output)) {
                throw new FtpTaskException("FTP_TRANSFER",
                        msg(context, "task.ftp.transfer", remotePath, reply(client)), "download",
                        null);
            }
        }
        // The byte count is the local file's size on disk, not a count taken during the transfer.
        return Files.size(localFile);
    }

    /** Uploads localFile to remotePath and returns the bytes sent. */
    static long store(FTPClient client, Path localFile, String remotePath,
            OperationContext context) throws IOException {
        context.cancellation().throwIfCancellationRequested();
        try (InputStream input = Files.newInputStream(localFile)) {
            if (!client.storeFile(remotePath, input)) {
                throw new FtpTaskException("FTP_TRANSFER",
                        msg(context, "task.ftp.transfer", remotePath, reply(client)), "upload",
                        null);
            }
        }
        // Returns the local file's size, read after the server accepted the upload.
        return Files.size(localFile);
    }

    static void delete(FTPClient client, String remotePath, OperationContext context)
            throws IOException {
        context.cancellation().throwIfCancellationRequested();
        // A false result from deleteFile becomes FTP_DELETE with the server's reply text.
        if (!client.deleteFile(remotePath)) {
            throw new FtpTaskException("FTP_DELETE",
                    msg(context, "task.ftp.deleteRefused", remotePath, reply(client)), "delete",
                    null);
        }
    }

    /** Sets "ASCII" or "BINARY" transfer mode. */
    static void setFileType(FTPClient client, String fileType) throws IOException {
        // Only the exact text BINARY selects binary mode; any other text, including lowercase
        // binary, selects ASCII.
        client.setFileType(fileType.equals("BINARY") ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
    }

    static String join(String dir, String name, String separator) {
        // Adds the separator only when dir lacks a trailing one, so /incoming and /incoming/
        // joined with a.xtf both give /incoming/a.xtf.
        return dir.endsWith(separator) ? dir + name : dir + separator + name;
    }

    static boolean containsWildcard(String name) {
        return name.indexOf('*') >= 0 || name.indexOf('?') >= 0;
    }

    /**
     * Rejects blank names, path separators and control characters; without allowWildcards also
     * ".", ".." and wildcard characters.
     */
    static void validateRemoteName(String name, boolean allowWildcards) {
        // The blank check runs first, so the later checks never see null.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Remote file name must not be blank");
        }
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Remote file name must not contain a path: " + name);
        }
        // Codes below 32 and code 127 count as control characters.
        if (name.chars().anyMatch(character -> character < 32 || character == 127)) {
            throw new IllegalArgumentException("Remote file name contains control characters");
        }
        // With allowWildcards set, . and .. and the characters * and ? all pass; without it, each
        // of them is rejected.
        if (!allowWildcards && (name.equals(".") || name.equals("..") || containsWildcard(name))) {
            throw new IllegalArgumentException("Invalid remote file name: " + name);
        }
    }

    private static String reply(FTPClient client) {
        // A missing reply string becomes empty text, so the message can still be formatted.
        String reply = client.getReplyString();
        return reply == null ? "" : reply.trim();
    }

    private static String msg(OperationContext context, String key, Object... args) {
        return Messages.format(context.locale(), key, args);
    }
}
