/*
 * Stand-in for the AWS SDK for Android (Cognito sign-in and S3 cannot be reached here). Only the
 * members the app calls; AmazonS3Client reads objects from a local store folder, see its comment.
 */
package com.amazonaws;

public class ClientConfiguration {

    /** Reading a local file needs no timeout; the value is not used. */
    public void setConnectionTimeout(int connectionTimeout) {
    }
}
