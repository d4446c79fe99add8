package ch.so.agi.gretl.tasks.io.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.Cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FTP operations against Apache MINA FtpServer on 127.0.0.1 over a temporary folder. */
class FtpOperationsTest {
    /**
     * The password argument names a key of this map, and the run uses that key's value. The value
     * "secret" must equal the password set on the server user, or login fails as in
     * refusesWrongPasswordAndPathNames.
     */
    static final Map<String, String> SECRETS = Map.of("FTP_PASSWORD", "secret");
    /**
     * Static, so one directory serves as the server home for every test of the class.
     */
    @TempDir
    static Path root;
    static FtpServer server;
    static String address;

    /**
     * Per test, so downloads and uploads of different tests never see each other's local files.
     */
    @TempDir
    Path local;

    @BeforeAll
    static void start() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real port is read back after start into
        // address.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("gretl");
        user.setPassword("secret");
        user.setHomeDirectory(root.toString());
        // Without write permission the server would refuse the upload and delete tasks.
        user.setAuthorities(List.of(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // The cast is needed because getListener is declared on DefaultFtpServer, not on the
        // FtpServer interface.
        address = "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A path below root appears on the server as "/" plus the same name, so remoteDir("list") is
     * reached with remoteDir=/list. Each file holds "content of " plus its own name.
     */
    private static Path remoteDir(String name, String... files) throws Exception {
        Path dir = Files.createDirectories(root.resolve(name));
        for (String file : files) {
            Files.writeString(dir.resolve(file), "content of " + file);
        }
        return dir;
    }

    /**
     * Puts the connection arguments before the test's own ones, with the password given as the key
     * FTP_PASSWORD into SECRETS.
     */
    private static Cli ftp(String symbol, String... args) {
        return Cli.run(SECRETS, Stream.concat(Stream.of(symbol, "server=" + address,
                "user=gretl", "password=FTP_PASSWORD"), Stream.of(args)).toArray(String[]::new));
    }

    @Test
    void listsTheRegularFiles() throws Exception {
        // The sub directory must not be listed: only the two regular files count, in either order.
        Files.createDirectories(remoteDir("list", "a.xtf", "b.txt").resolve("sub"));
        Cli run = ftp("FtpList", "remoteDir=/list");
        assertEquals(0, run.code(), run.err());
        assertTrue(run.out().matches("files=\\[(a.xtf, b.txt|b.txt, a.xtf)]\\s*"), run.out());
    }

    @Test
    void downloadsPatternAndLiteralNames() throws Exception {
        remoteDir("download", "a.xtf", "b.xtf", "c.txt", "d.txt");
        // a.xtf matches the pattern and is also named literally, yet it is fetched once. Three
        // files of 16 bytes each ("content of " is 11 characters plus a five-character name) give
        // bytes=48.
        Cli run = ftp("FtpDownload", "remoteDir=/download", "localDir=" + local,
                "remoteFiles=*.xtf,c.txt,a.xtf");
        assertEquals(0, run.code(), run.err());
        assertTrue(run.out().contains("bytes=48"), run.out());
        for (String name : List.of("a.xtf", "b.xtf", "c.txt")) {
            assertEquals("content of " + name, Files.readString(local.resolve(name)));
        }
        assertFalse(Files.exists(local.resolve("d.txt")));
    }

    @Test
    void deletesByPattern() throws Exception {
        Path dir = remoteDir("delete", "a.tmp", "b.tmp", "keep.txt");
        Cli run = ftp("FtpDelete", "remoteDir=/delete", "remoteFiles=*.tmp");
        assertEquals(0, run.code(), run.err());
        assertTrue(run.out().contains("count=2"), run.out());
        try (Stream<Path> left = Files.list(dir)) {
            assertEquals(List.of(dir.resolve("keep.txt")), left.toList());
        }
    }

    @Test
    void uploadsFilesAndChecksThemBeforeConnecting() throws Exception {
        Path dir = remoteDir("upload");
        Path first = Files.writeString(local.resolve("one.xtf"), "first");
        Path second = Files.writeString(local.resolve("two.xtf"), "second");
        Cli run = ftp("FtpUpload", "remoteDir=/upload", "localFiles=" + first + "," + second);
        assertEquals(0, run.code(), run.err());
        assertEquals("first", Files.readString(dir.resolve("one.xtf")));
        assertEquals("second", Files.readString(dir.resolve("two.xtf")));

        Path missing = local.resolve("missing.xtf");
        run = Cli.run(SECRETS, "FtpUpload", "server=127.0.0.1:1", "user=gretl",
                "password=FTP_PASSWORD", "remoteDir=/upload", "localFiles=" + missing);
        assertTrue(run.failedWith("task.ftp.localFile", missing), run.err());
    }

    @Test
    void refusesWrongPasswordAndPathNames() {
        Cli run = Cli.run(Map.of("FTP_PASSWORD", "wrong"), "FtpList", "server=" + address,
                "user=gretl", "password=FTP_PASSWORD", "remoteDir=/");
        assertTrue(run.failedWith("task.ftp.login", "gretl", ""), run.err());
        // A remote name that climbs out of the directory with ".." is rejected by validation
        // alone, without a server.
        assertThrows(IllegalArgumentException.class,
                () -> FtpSupport.validateRemoteName("../x", true));
    }
}
