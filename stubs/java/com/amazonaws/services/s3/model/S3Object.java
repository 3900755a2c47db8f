/*
 * Stand-in for the AWS SDK for Android (Cognito sign-in and S3 cannot be reached here). Only the
 * members the app calls; AmazonS3Client reads objects from a local store folder, see its comment.
 */
package com.amazonaws.services.s3.model;

import java.io.InputStream;

public class S3Object {

    private final InputStream content;

    public S3Object(InputStream content) {
        this.content = content;
    }

    /**
     * The SDK returns an S3ObjectInputStream; here it is the plain stream given.
     */
    public InputStream getObjectContent() {
        return content;
    }
}
