package ch.so.agi.gretl.tasks.io.s3;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;

import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.S3Object;

/** S3 client setup shared by the S3 operations. */
final class S3Support {
    private S3Support() {
    }

    /**
     * A client with static credentials that sends path-style requests to the end point.
     * Checksums are sent and checked only where S3 requires them, as S3-compatible services
     * such as S3Proxy refuse the SDK's default ones.
     */
    static S3Client open(S3Connection connection) {
        return S3Client.builder()
                .endpointOverride(connection.endPoint())
                .region(Region.of(connection.region()))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                        connection.accessKey(), connection.secretKey().reveal())))
                .forcePathStyle(true)
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED)
                .build();
    }

    /** Every key in the bucket, read page by page. */
    static List<String> listKeys(S3Client client, String bucket) {
        return client.listObjectsV2Paginator(request -> request.bucket(bucket)).contents().stream()
                .map(S3Object::key).toList();
    }

    /**
     * Logs the failure of the operation named by phase and returns it: an S3TaskException as it
     * is, an SDK failure (S3_REQUEST) or an I/O failure (S3_IO) wrapped with its message, which
     * holds the service's error.
     */
    static S3TaskException failure(OperationContext context, Exception exception, String phase) {
        boolean request = exception instanceof SdkException;
        S3TaskException failure = exception instanceof S3TaskException known ? known
                : new S3TaskException(request ? "S3_REQUEST" : "S3_IO",
                        msg(context, request ? "task.s3.request" : "task.s3.io",
                                exception.getMessage()), phase, exception);
        context.log().log(LogLevel.WARN, "gretl.s3." + phase + ".failed",
                msg(context, "task.s3." + phase + ".failed"),
                Map.of("s3.phase", failure.phase()), failure);
        return failure;
    }

    static String msg(OperationContext context, String key, Object... args) {
        return Messages.format(context.locale(), key, args);
    }
}
