/*
 * Stand-in for the AWS SDK for Android (Cognito sign-in and S3 cannot be reached here). Only the
 * members the app calls; AmazonS3Client reads objects from a local store folder, see its comment.
 */
package com.amazonaws.services.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Serves the object <store>/<bucket>/<key>, where <store> is the system property stub.store
 * (default stubs/store): the folder whose zips the stand-in game server lists. A missing key fails
 * as S3 does, with an unchecked exception.
 */
public class AmazonS3Client {

    public AmazonS3Client(CognitoCachingCredentialsProvider provider, ClientConfiguration config) {
    }

    /** The local store stands in for every endpoint; the value is not used. */
    public void setEndpoint(String endpoint) {
    }

    public S3Object getObject(GetObjectRequest request) {
        File store = new File(System.getProperty("stub.store", "stubs/store"));
        File object = new File(new File(store, request.getBucketName()), request.getKey());
        try {
            return new S3Object(new FileInputStream(object));
        } catch (FileNotFoundException e) {
            // The SDK throws AmazonS3Exception here. A catch for that type would miss this
            // IllegalStateException.
            throw new IllegalStateException("NoSuchKey: The specified key does not exist: " + request.getKey(), e);
        }
    }
}
