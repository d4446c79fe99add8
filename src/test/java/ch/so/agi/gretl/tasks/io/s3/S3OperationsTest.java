package ch.so.agi.gretl.tasks.io.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.Cli;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The S3 operations against S3Proxy on 127.0.0.1 with the in-memory transient blob store. */
class S3OperationsTest {
    static BlobStore store;
    static S3Proxy proxy;

    @TempDir
    Path local;

    @BeforeAll
    static void start() throws Exception {
        store = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
                .build(BlobStoreContext.class).getBlobStore();
        // Port 0 lets the system choose the port, which s3 reads back from proxy.getPort() on
        // every call.
        proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build();
        proxy.start();
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.stop();
    }

    private static Cli s3(String symbol, String... args) {
        return Cli.run(Map.of("S3_SECRET", "secret"), Stream.concat(Stream.of(symbol,
                "endPoint=http://127.0.0.1:" + proxy.getPort(), "region=us-east-1",
                "accessKey=access", "secretKey=S3_SECRET"), Stream.of(args))
                .toArray(String[]::new));
    }

    /**
     * Reads an object's bytes straight from the store, so the checks do not depend on the download
     * task.
     */
    private static byte[] object(String bucket, String key) throws Exception {
        try (InputStream input = store.getBlob(bucket, key).getPayload().openStream()) {
            return input.readAllBytes();
        }
    }

    @Test
    void uploadsThenDownloadsEveryObject() throws Exception {
        store.createContainerInLocation(null, "gretl-up");
        Path first = Files.writeString(local.resolve("a.xtf"), "first");
        Path second = Files.writeString(local.resolve("b.xtf"), "second");
        Cli run = s3("S3Upload", "bucketName=gretl-up", "localFiles=" + first + "," + second);
        assertEquals(0, run.code(), run.err());
        // Keys are the plain local file names.
        assertTrue(run.out().contains("keys=[a.xtf, b.xtf]"), run.out());

        // A zero-byte key ending in "/" sits next to dir/c.xtf. The download of the whole bucket
        // must still succeed and write dir/c.xtf into a subdirectory of localDir.
        store.putBlob("gretl-up", store.blobBuilder("dir/").payload(new byte[0]).build());
        store.putBlob("gretl-up", store.blobBuilder("dir/c.xtf").payload("third").build());
        Path download = local.resolve("download");
        run = s3("S3Download", "bucketName=gretl-up", "localDir=" + download);
        assertEquals(0, run.code(), run.err());
        assertEquals("third", Files.readString(download.resolve("dir/c.xtf")));
        assertArrayEquals(Files.readAllBytes(first), Files.readAllBytes(download.resolve("a.xtf")));
        assertArrayEquals(Files.readAllBytes(second), Files.readAllBytes(download.resolve("b.xtf")));

        // A key that does not exist fails the request and writes no file.
        run = s3("S3Download", "bucketName=gretl-up", "keys=missing.xtf", "localDir=" + download);
        assertTrue(run.failedWith("task.s3.request", ""), run.err());
        assertFalse(Files.exists(download.resolve("missing.xtf")));
        // A key that would resolve outside localDir is refused, and the error names the key.
        run = s3("S3Download", "bucketName=gretl-up", "keys=../evil", "localDir=" + download);
        assertTrue(run.failedWith("task.s3.localPath", "../evil"), run.err());
    }

    @Test
    void copiesToAnotherBucketThenDeletes() throws Exception {
        store.createContainerInLocation(null, "gretl-from");
        store.createContainerInLocation(null, "gretl-to");
        for (String key : new String[] {"a.xtf", "dir/b.xtf"}) {
            store.putBlob("gretl-from", store.blobBuilder(key).payload("data " + key).build());
        }
        // With no keys argument every key is copied, the nested dir/b.xtf included.
        Cli run = s3("S3Bucket2Bucket", "sourceBucket=gretl-from", "targetBucket=gretl-to");
        assertEquals(0, run.code(), run.err());
        assertArrayEquals("data dir/b.xtf".getBytes(), object("gretl-to", "dir/b.xtf"));
        assertArrayEquals("data a.xtf".getBytes(), object("gretl-to", "a.xtf"));

        // With keys given, only the named object is deleted; dir/b.xtf stays.
        run = s3("S3Delete", "bucketName=gretl-to", "keys=a.xtf");
        assertEquals(0, run.code(), run.err());
        assertFalse(store.blobExists("gretl-to", "a.xtf"));
        assertTrue(store.blobExists("gretl-to", "dir/b.xtf"));

        // Without keys every remaining object is deleted; only dir/b.xtf was left, hence count=1.
        run = s3("S3Delete", "bucketName=gretl-to");
        assertTrue(run.out().contains("count=1"), run.out());
        assertTrue(store.list("gretl-to").isEmpty());
    }
}
