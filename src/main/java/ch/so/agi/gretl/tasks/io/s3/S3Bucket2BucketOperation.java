/*
 * Registers a task that copies objects between two buckets reached through one S3 connection,
 * keeping each object's key. type() describes the inputs and outputs, the builder gathers the
 * input values into an immutable request, and the handler opens a client, settles the key list and
 * issues one server-side copy per key. An empty key list makes the handler list the whole source
 * bucket first. Cancellation is checked before each copy and progress is reported after it, so a
 * stop or a failure leaves the objects copied so far in the target and returns no result.
 */
package ch.so.agi.gretl.tasks.io.s3;

import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;

/** Copies objects from one bucket to another on the same service; each keeps its key. */
public final class S3Bucket2BucketOperation {
    /**
     * ID identifies the operation to the runtime, while SYMBOL is the type name scripts use, as in
     * task('copy', S3Bucket2Bucket).
     */
    public static final String ID = "gretl.s3-bucket2bucket";
    public static final String SYMBOL = "S3Bucket2Bucket";

    private S3Bucket2BucketOperation() {
    }

    public static OperationType<S3Bucket2BucketRequest, S3Bucket2BucketResult> type() {
        // The shared connection inputs come first; copying them into a new ArrayList lets this
        // operation append its own fields without changing the common list.
        List<InputField<S3Bucket2BucketRequest, ?>> inputs =
                new ArrayList<>(S3Fields.commonInputs());
        inputs.add(new InputField<>("sourceBucket", "text", "Bucket to copy from", true,
                Optional.empty(), List.of(), "sourceBucket = 'gretl-in'", S3Fields::text,
                (builder, value) -> ((S3Bucket2BucketBuilder) builder).setSourceBucket(value)));
        inputs.add(new InputField<>("targetBucket", "text", "Bucket to copy to", true,
                Optional.empty(), List.of(), "targetBucket = 'gretl-out'", S3Fields::text,
                (builder, value) -> ((S3Bucket2BucketBuilder) builder).setTargetBucket(value)));
        // An empty list, which is also the default, copies every object in the source bucket.
        InputField<S3Bucket2BucketRequest, List<String>> keys = new InputField<>("keys", "list",
                "Object keys; empty means all", false, Optional.of(List.of()), List.of(),
                "keys = ['a.xtf']", S3Fields::keys,
                (builder, value) -> ((S3Bucket2BucketBuilder) builder).setKeys(value));
        inputs.add(keys);
        // This output reuses the name keys but reports the keys actually copied, which for an
        // empty input list are the listed source keys.
        OutputField<S3Bucket2BucketResult, List<String>> copied = Fields.output("keys", "list",
                "Keys of the copied objects", false, S3Bucket2BucketResult::keys);
        // count always equals the size of the keys output, since the handler builds both from the
        // same list.
        OutputField<S3Bucket2BucketResult, Integer> count = Fields.output("count", "integer",
                "Number of copied objects", false, S3Bucket2BucketResult::count);
        return new OperationType<>(ID, SYMBOL, "Copy objects from one S3 bucket to another",
                S3Bucket2BucketRequest.class, S3Bucket2BucketResult.class,
                S3Bucket2BucketBuilder::new, S3Bucket2BucketHandler::new, inputs,
                List.of(copied, count),
                """
                        task('copy', S3Bucket2Bucket) {
                            endPoint = 'https://s3.eu-central-1.amazonaws.com'
                            region = 'eu-central-1'
                            accessKey = 'AKIA...'
                            secretKey = secret('s3SecretKey')
                            sourceBucket = 'gretl-in'
                            targetBucket = 'gretl-out'
                        }
                        """);
    }

    public record S3Bucket2BucketRequest(S3Connection connection, String sourceBucket,
                                         String targetBucket, List<String> keys) {
        /**
         * List.copyOf keeps an unmodifiable copy and throws NullPointerException for a null list
         * or a null key.
         */
        public S3Bucket2BucketRequest {
            keys = List.copyOf(keys);
        }
    }

    public record S3Bucket2BucketResult(List<String> keys, int count) {
        public S3Bucket2BucketResult {
            keys = List.copyOf(keys);
        }
    }

    public static final class S3Bucket2BucketBuilder
            extends S3Fields.BaseS3Builder<S3Bucket2BucketRequest> {
        private String sourceBucket;
        private String targetBucket;
        private List<String> keys = List.of();

        public S3Bucket2BucketBuilder setSourceBucket(String value) {
            sourceBucket = value;
            return this;
        }

        public S3Bucket2BucketBuilder setTargetBucket(String value) {
            targetBucket = value;
            return this;
        }

        public S3Bucket2BucketBuilder setKeys(List<String> value) {
            // Null becomes the empty list, which the handler reads as every object, the same as
            // leaving keys unset.
            keys = value == null ? List.of() : value;
            return this;
        }

        @Override
        public S3Bucket2BucketRequest build() {
            // Both names go through required before they are compared. Equal buckets are rejected
            // because each copy would then target its own source object under the same key. The
            // comparison is exact, so names that differ only in case pass.
            if (required("sourceBucket", sourceBucket)
                    .equals(required("targetBucket", targetBucket))) {
                throw new IllegalArgumentException("sourceBucket and targetBucket must differ");
            }
            return new S3Bucket2BucketRequest(connection(), sourceBucket, targetBucket, keys);
        }
    }

    static final class S3Bucket2BucketHandler
            implements OperationHandler<S3Bucket2BucketRequest, S3Bucket2BucketResult> {
        @Override
        public S3Bucket2BucketResult execute(S3Bucket2BucketRequest request,
                                             OperationContext context) {
            // try-with-resources closes the client on every path, including cancellation and a
            // failed copy.
            try (S3Client client = S3Support.open(request.connection())) {
                // With keys ['a.xtf', 'b.xtf'] only those two are copied; with no keys the source
                // is listed once up front, so objects added later are not copied.
                List<String> keys = request.keys().isEmpty()
                        ? S3Support.listKeys(client, request.sourceBucket()) : request.keys();
                List<String> copied = new ArrayList<>();
                for (String key : keys) {
                    // The check runs before each copy, so a stop takes effect between objects.
                    context.cancellation().throwIfCancellationRequested();
                    client.copyObject(copy -> copy.sourceBucket(request.sourceBucket())
                            .sourceKey(key).destinationBucket(request.targetBucket())
                            .destinationKey(key));
                    copied.add(key);
                    // Progress counts completed copies against the key total, for example 2 of 5
                    // after the second object.
                    context.progress(new Progress("s3-bucket2bucket", copied.size(),
                            OptionalLong.of(keys.size()), "objects"));
                }
                context.log().log(LogLevel.INFO, "gretl.s3.copy.finished",
                        S3Support.msg(context, "task.s3.copy.finished"),
                        Map.of("s3.objects", Integer.toString(copied.size())), null);
                return new S3Bucket2BucketResult(copied, copied.size());
            } catch (S3TaskException | SdkException exception) {
                // Client and task errors go to S3Support.failure with the action copy, and the
                // exception it returns is thrown.
                throw S3Support.failure(context, exception, "copy");
            }
        }
    }
}
