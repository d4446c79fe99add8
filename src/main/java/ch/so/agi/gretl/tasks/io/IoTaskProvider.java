/*
 * Collects the I/O operation types this provider exposes: HTTP and curl downloads, GZIP and
 * archive extraction, FTP, S3 and XSLT. Each entry comes from the static type() factory of its
 * operation class, so adding an operation means adding its type() call to this list.
 */
package ch.so.agi.gretl.tasks.io;

import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.tasks.io.archive.ExtractOperation;
import ch.so.agi.gretl.tasks.io.archive.GzipOperation;
import ch.so.agi.gretl.tasks.io.ftp.FtpDeleteOperation;
import ch.so.agi.gretl.tasks.io.ftp.FtpDownloadOperation;
import ch.so.agi.gretl.tasks.io.ftp.FtpListOperation;
import ch.so.agi.gretl.tasks.io.ftp.FtpUploadOperation;
import ch.so.agi.gretl.tasks.io.http.CurlOperation;
import ch.so.agi.gretl.tasks.io.http.HttpDownloadOperation;
import ch.so.agi.gretl.tasks.io.s3.S3Bucket2BucketOperation;
import ch.so.agi.gretl.tasks.io.s3.S3DeleteOperation;
import ch.so.agi.gretl.tasks.io.s3.S3DownloadOperation;
import ch.so.agi.gretl.tasks.io.s3.S3UploadOperation;
import ch.so.agi.gretl.tasks.io.xslt.XslTransformerOperation;

import java.util.Collection;
import java.util.List;

/** Registry of the I/O operations. */
public final class IoTaskProvider implements OperationProvider {
    @Override
    public Collection<OperationType<?, ?>> operations() {
        // List.of keeps the written order, returns an unmodifiable list and throws on a null
        // element, so every type() call here must return a non-null value; a new list is built on
        // each call.
        return List.of(HttpDownloadOperation.type(), CurlOperation.type(), GzipOperation.type(),
                ExtractOperation.type(), FtpListOperation.type(), FtpDownloadOperation.type(),
                FtpUploadOperation.type(), FtpDeleteOperation.type(), S3DownloadOperation.type(),
                S3UploadOperation.type(), S3DeleteOperation.type(), S3Bucket2BucketOperation.type(),
                XslTransformerOperation.type());
    }
}
