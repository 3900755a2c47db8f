/*
 * Stand-in for the AWS SDK for Android (Cognito sign-in and S3 cannot be reached here). Only the
 * members the app calls; AmazonS3Client reads objects from a local store folder, see its comment.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/** No identity is fetched: the local store needs no credentials. */
public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
