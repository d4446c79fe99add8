/*
 * Registers a task that deletes objects from one bucket: either the given keys or, when the list
 * is empty, every key the bucket lists. type() declares the fields, the builder turns them into a
 * request with an unmodifiable key list, and the handler deletes the keys one by one over a client
 * it closes afterwards. Cancellation is checked before each delete, so a stop or an error leaves
 * the earlier deletions in effect and returns no result.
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

/** Deletes objects from an S3 bucket. */
public final class S3DeleteOperation {
    public static final String ID = "gretl.s3-delete";
    public static final String SYMBOL = "S3Delete";

    private S3DeleteOperation() {
    }

    public static OperationType<S3DeleteRequest, S3DeleteResult> type() {
        // The common connection inputs are copied into a mutable list so the bucket and key fields
        // can be appended.
        List<InputField<S3DeleteRequest, ?>> inputs = new ArrayList<>(S3Fields.commonInputs());
        inputs.add(new InputField<>("bucketName", "text", "Bucket to delete from", true,
                Optional.empty(), List.of(), "bucketName = 'gretl-data'", S3Fields::text,
                (builder, value) -> ((S3DeleteBuilder) builder).setBucketName(value)));
        // An empty list, which is also the default, deletes every object in the bucket.
        InputField<S3DeleteRequest, List<String>> keys = new InputField<>("keys", "list",
                "Object keys; empty means all", false, Optional.of(List.of()), List.of(),
                "keys = ['a.xtf']", S3Fields::keys,
                (builder, value) -> ((S3DeleteBuilder) builder).setKeys(value));
        inputs.add(keys);
        OutputField<S3DeleteResult, List<String>> deleted = Fields.output("keys", "list",
                "Keys of the deleted objects", false, S3DeleteResult::keys);
        OutputField<S3DeleteResult, Integer> count = Fields.output("count", "integer",
                "Number of deleted objects", false, S3DeleteResult::count);
        // Because keys defaults to empty, a task that sets only bucketName removes all of the
        // bucket's content; the example sets keys to limit the deletion.
        return new OperationType<>(ID, SYMBOL, "Delete objects from an S3 bucket",
                S3DeleteRequest.class, S3DeleteResult.class, S3DeleteBuilder::new,
                S3DeleteHandler::new, inputs, List.of(deleted, count),
                """
                        task('delete', S3Delete) {
                            endPoint = 'https://s3.eu-central-1.amazonaws.com'
                            region = 'eu-central-1'
                            accessKey = 'AKIA...'
                            secretKey = secret('s3SecretKey')
                            bucketName = 'gretl-data'
                            keys = ['a.xtf']
                        }
                        """);
    }

    public record S3DeleteRequest(S3Connection connection, String bucketName, List<String> keys) {
        /**
         * List.copyOf keeps an unmodifiable copy and rejects a null list or a null key with
         * NullPointerException.
         */
        public S3DeleteRequest {
            keys = List.copyOf(keys);
        }
    }

    public record S3DeleteResult(List<String> keys, int count) {
        public S3DeleteResult {
            keys = List.copyOf(keys);
        }
    }

    public static final class S3DeleteBuilder extends S3Fields.BaseS3Builder<S3DeleteRequest> {
        private String bucketName;
        private List<String> keys = List.of();

        public S3DeleteBuilder setBucketName(String value) {
            bucketName = value;
            return this;
        }

        public S3DeleteBuilder setKeys(List<String> value) {
            // A null list becomes empty and so means every object, the same as leaving keys unset.
            keys = value == null ? List.of() : value;
            return this;
        }

        @Override
        public S3DeleteRequest build() {
            // The bucket name goes through required. keys is not checked here because the field
            // starts empty and the setter never stores null.
            return new S3DeleteRequest(connection(), required("bucketName", bucketName), keys);
        }
    }

    static final class S3DeleteHandler implements OperationHandler<S3DeleteRequest, S3DeleteResult> {
        @Override
        public S3DeleteResult execute(S3DeleteRequest request, OperationContext context) {
            try (S3Client client = S3Support.open(request.connection())) {
                // The bucket is listed once before the loop. For example, keys ['a.xtf'] deletes
                // just that object, while no keys deletes all keys found at this moment.
                List<String> keys = request.keys().isEmpty()
                        ? S3Support.listKeys(client, request.bucketName()) : request.keys();
                List<String> deleted = new ArrayList<>();
                for (String key : keys) {
                    // The stop check runs between deletions, so a cancelled run has removed
                    // exactly the keys reported in progress so far.
                    context.cancellation().throwIfCancellationRequested();
                    // A key enters the result only after deleteObject returns without throwing.
                    client.deleteObject(delete -> delete.bucket(request.bucketName()).key(key));
                    deleted.add(key);
                    context.progress(new Progress("s3-delete", deleted.size(),
                            OptionalLong.of(keys.size()), "objects"));
                }
                // The number of deleted objects is attached to the log entry as the s3.objects
                // attribute.
                context.log().log(LogLevel.INFO, "gretl.s3.delete.finished",
                        S3Support.msg(context, "task.s3.delete.finished"),
                        Map.of("s3.objects", Integer.toString(deleted.size())), null);
                return new S3DeleteResult(deleted, deleted.size());
            } catch (S3TaskException | SdkException exception) {
                // Failures go to S3Support.failure with the action delete, and the exception it
                // returns is thrown; the keys deleted before the failure are not reported.
                throw S3Support.failure(context, exception, "delete");
            }
        }
    }
}
