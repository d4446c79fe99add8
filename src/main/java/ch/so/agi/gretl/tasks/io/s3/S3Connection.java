package ch.so.agi.gretl.tasks.io.s3;

import ch.so.agi.gretl.runtime.api.SecretValue;

import java.net.URI;

/**
 * Settings handed to S3Support.open; the secret key stays a SecretValue.
 */
public record S3Connection(URI endPoint, String region, String accessKey, SecretValue secretKey) {}
