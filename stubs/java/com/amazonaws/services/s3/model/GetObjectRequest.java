/*
 * Stand-in for the AWS SDK for Android (Cognito sign-in and S3 cannot be reached here). Only the
 * members the app calls; AmazonS3Client reads objects from a local store folder, see its comment.
 */
package com.amazonaws.services.s3.model;

public class GetObjectRequest {

    private final String bucketName;
    private final String key;

    public GetObjectRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }
}
