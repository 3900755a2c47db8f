/*
 * Runs the splash screen and chooses where the app goes next. A tap on the start image fetches an
 * asset list, offers and performs ZIP downloads into the files directory, then registers or logs
 * in and opens the main screen after a minimum splash time. A tap on the menu image registers or
 * logs in and opens the transfer screen instead. Account and asset state are kept in the default
 * SharedPreferences under platform_id and got_asset_version, together with the sound flags the
 * server returns. The static transitionLocked flag ignores repeat taps until a dialog releases it,
 * and network or parse failures show a retry dialog that reruns beginStartup.
 */
package com.lanrodex.ngtstory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

import cz.msebera.android.httpclient.Header;

public class SplashActivity extends BaseActivity {
    /**
     * Posted by startGame through a Handler. It sets transitionLocked before leaving, so
     * pauseOpeningBgm in this activity's onStop does not pause the opening track. finish then
     * removes the splash from the back stack.
     */
    class GoToMainTask implements Runnable {
        @Override
        public void run() {
            transitionLocked = true;
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Posted by startTransfer. Unlike GoToMainTask it leaves transitionLocked as it is, so onStop
     * pauses the opening track only if the lock is false at that moment.
     */
    class GoToTransferTask implements Runnable {
        @Override
        public void run() {
            Intent i = new Intent(getApplicationContext(), TransferActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Passing false writes 0, which clears every system UI flag. The version checks use strict
     * greater-than: API 19 and up get sticky immersive full screen, API 16 to 18 get full screen
     * with hidden navigation, API 14 and 15 only hide navigation, and older versions get the
     * visible flag.
     */
    public static void setImmersiveMode(SplashActivity activity, boolean is_immersive) {
        View decorView = activity.getWindow().getDecorView();
        int flag = 0;
        if(is_immersive) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                flag = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                flag = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                flag = View.SYSTEM_UI_FLAG_VISIBLE;
            }
        }
        decorView.setSystemUiVisibility(flag);
    }

    /**
     * Free bytes usable on the file system that holds path, computed as block size times available
     * blocks, or -1 when path is null. Both factors are long, so large volumes do not overflow an
     * int.
     */
    public static long getAvailableBytes(String path)  {
        long size = -1;
        if(null != path){
            StatFs statFs = new StatFs(path);
            size = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        }
        return size;
    }

    /**
     * Works like getAvailableBytes but multiplies by the full block count, giving the file
     * system's total size, or -1 for a null path.
     */
    public static long getTotalBytes(String path)  {
        long size = -1;
        if(null != path){
            StatFs statFs = new StatFs(path);
            size = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
        }
        return size;
    }

    /**
     * Counts files whose download task finished with OK. Each onPostExecute compares it with
     * totalFileCount to tell when the whole set is done.
     */
    public int downloadedCount = 0;
    /**
     * Number of files in the current asset list, set from listSize in fetchAssetList.
     */
    public int totalFileCount = 0;
    /**
     * Version string from the asset list. It is written to got_asset_version only after every file
     * has downloaded.
     */
    public String latestAssetVersion;

    /**
     * Turns a byte count into a string with a binary unit, using steps of 1024 and one decimal
     * rounded half up. Values under 1024 print as a plain integer: 512 gives 512 B. 1536 gives
     * 1536 / 1024.0 = 1.5, so 1.5 KB. 1048576 is not below 1024*1024, so it falls to the MB branch
     * as 1.0 MB.
     */
    protected String formatByteSize(long size) {
        String volume = "";
        String returnVal = "";
        if (1024 > size) {
            volume = String.valueOf(size);
            returnVal = volume + " B";
        } else if (1024 *1024 > size) {
            volume = String.valueOf(size / 1024.0);
            // The double is first turned into its decimal string, so BigDecimal rounds the printed
            // digits; 1280 bytes gives 1.25, which rounds to 1.3 KB.
            double val = new BigDecimal(volume).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            returnVal = val + " KB";
        } else if (1024 * 1024 * 1024 > size) {
            volume = String.valueOf(size / 1024.0 / 1024.0);
            double val = new BigDecimal(volume).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            returnVal = val + " MB";
        } else {
            volume = String.valueOf(size / 1024.0 / 1024.0 / 1024.0);
            double val = new BigDecimal(volume).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            returnVal = val + " GB";
        }
        return returnVal;
    }

    /**
     * Streams one S3 object into the files directory, unpacks it there and moves the unpacked
     * files up, all on an AsyncTask so the UI thread stays free. url is both the S3 key and the
     * local file name; size is the expected byte count as decimal text and is used only for
     * progress.
     */
    protected void downloadAsset(String url, String size) {
        // On API 11 and later, execute runs AsyncTasks one at a time on a shared serial executor,
        // so several calls from startAssetDownload download their files in sequence.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String url_string = params[0];
                String byte_size = params[1];

                try {
                    InputStream in = openS3Stream("assets.example", url_string);
                    String file_path = activityContext.getFilesDir().getPath() + "/" + url_string;
                    // Rejects a key that resolves outside the files directory, such as one
                    // containing ../, before anything is written. The thrown IOException ends the
                    // task with NG.
                    requireInsideDir(activityContext.getFilesDir(), new File(file_path));
                    FileOutputStream fout = new FileOutputStream(file_path);

                    BigDecimal total_file_size_decimal = new BigDecimal(byte_size);
                    int loaded_bytes = 0;
                    // Reads up to 1 MiB per call and reports progress once per read, so a file
                    // smaller than the buffer may jump from 0 straight to 100.
                    byte[] buffer = new byte[1024 * 1024];
                    int len = 0;
                    double progress = 0.0;
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        fout.write(buffer, 0, len);
                        loaded_bytes = loaded_bytes + len;

                        // The running total loaded_bytes is an int, so files of 2 GiB or more would
                        // overflow it. The size from the asset list is also read with getInt, so it
                        // has the same limit.
                        BigDecimal loaded = new BigDecimal(loaded_bytes + "");
                        // Progress is loaded bytes divided by expected size, kept to three
                        // decimals. For example, 524288 of 1048576 bytes gives 0.500; the multiply
                        // by 100 below makes 50, and intValue truncates any fraction.
                        BigDecimal dec = loaded.divide(total_file_size_decimal, 3, BigDecimal.ROUND_HALF_UP);
                        progress = dec.doubleValue();

                        BigDecimal rate = new BigDecimal(progress);
                        BigDecimal rateInt = rate.multiply(new BigDecimal("100"));
                        publishProgress(rateInt.intValue());
                    }

                    // Both streams are flushed and closed before unpacking, so ZipUtil reads a
                    // complete archive.
                    fout.flush();

                    if (null != in) {
                        in.close();
                    }
                    fout.close();

                    File zip = new File(file_path);
                    File dest = new File(activityContext.getFilesDir().getPath());
                    // Unpacks straight into the files directory. The step below then looks for a
                    // folder named after the archive.
                    ZipUtil.unpack(zip, dest);

                    // move the unzipped files up into the files directory
                    String unzipped_folder_name = url_string.replace(".zip", "");
                    // Strips .zip to find that folder; for example, key voice1.zip gives
                    // files/voice1. The folder is checked against the files directory the same way
                    // as the archive path.
                    File unzipped_folder = new File(activityContext.getFilesDir().getPath() + "/" + unzipped_folder_name);
                    requireInsideDir(activityContext.getFilesDir(), unzipped_folder);
                    File[] files = unzipped_folder.listFiles();
                    // Plain files are renamed into the files directory under their own names, so
                    // files with the same name from different archives end up on one path.
                    // Subdirectories are passed to File.delete, which removes a directory only
                    // when it is empty.
                    for (File file : files) {
                        if (file.isDirectory()) {
                            file.delete();
                        }
                        if (file.isFile()) {
                            file.renameTo(new File(activityContext.getFilesDir().getPath() + "/" + file.getName()));
                        }
                    }

                    // The archive is removed once its contents have been moved, leaving only the
                    // extracted files.
                    zip.delete();

                } catch (IOException e) {
                    // An IOException from the path check, the copy or the unpack becomes NG, which
                    // onPostExecute shows as the network error dialog.
                    Logger.log(e.getMessage());
                    return "NG";
                }
                return "OK";
            }

            @Override
            protected void onPostExecute(String result) {
                // A failed file is not counted, so the saved version stays and the next start
                // offers the download again.
                if (!result.equals("OK")) {
                    showNetworkError();
                    return;
                }
                // onPostExecute runs on the UI thread, so this counter is only changed there even
                // though the copying happens in the background.
                downloadedCount = downloadedCount + 1;
                progressText.setText("ファイル(" + downloadedCount + "/" + totalFileCount + ") ダウンロード中..." + "100%");
                progressBar.setProgress(100, true);

                // update version
                if (downloadedCount >= totalFileCount) {
                    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = defaults.edit();
                    editor.putString("got_asset_version", latestAssetVersion);
                    editor.commit();

                    beginStartup();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progressText.setText("ファイル(" + downloadedCount + "/" + totalFileCount + ") ダウンロード中..." + values[0] + "%");
                progressBar.setProgress(values[0], true);
            }

            @Override
            protected void onPreExecute() {
                progressText.setText("");
                progressBar.setProgress(0, true);
            }
        }.execute(url, size);
    }

    /**
     * Throws IOException unless target's canonical path, with .. and links resolved, lies strictly
     * below baseDir. The added separator keeps a sibling such as /data/files2 from passing as
     * inside /data/files, and a target equal to baseDir itself also fails.
     */
    private static void requireInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Path is outside of " + basePath + ": " + target.getPath());
        }
    }

    /**
     * The field initializer runs at construction, so this holds the activity itself; the inner
     * callbacks use it as their context.
     */
    Context activityContext = this;
    /**
     * Looked up in onCreate and hidden until a download starts; the download task callbacks update
     * them.
     */
    TextView progressText = null;
    ProgressBar progressBar = null;

    /**
     * Holds the last asset list response when a download is offered. showDownloadConfirm,
     * startAssetDownload and showDownloadCanceled read totalByte and lists from it.
     */
    JSONObject assetList = null;
    /**
     * Filled once in onCreate with the app version and the stored platform ID.
     */
    TextView versionText = null;
    TextView platformIdText = null;

    /**
     * optString returns an empty string for any missing key, so a partial response still shows the
     * maintenance dialog.
     */
    public void showMaintenanceDialog(JSONObject res_data) {
        String title = res_data.optString("title");
        String message = res_data.optString("message");
        String schedule = res_data.optString("schedule");

        MaintenanceDialog dialog = MaintenanceDialog.newInstance(title, message, schedule);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Builds a new S3 client on every call, points it at the Tokyo regional endpoint and returns
     * the object's content stream. The caller owns the stream and must close it.
     */
    public InputStream openS3Stream(String bucketName, String key) {
        AmazonS3Client s3Client = createS3Client();
        s3Client.setEndpoint("s3-ap-northeast-1.amazonaws.com");
        S3Object object = s3Client.getObject(new GetObjectRequest(bucketName, key));
        return object.getObjectContent();
    }

    /**
     * Logs in a stored account on the start path. On success it copies the bgm, se, voice and
     * bgm_track settings from the response into preferences and calls startGame. For an unknown or
     * disabled account it clears the stored ID and reruns beginStartup; checkLoginState then sees
     * an empty ID and registers a new account.
     */
    protected void loginWithPlatformId(String platform_id) {
        Logger.log("call login");

        WebView wv = new WebView(this);
        GameApiClient client = new GameApiClient(wv);
        client.login(platform_id, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Logger.log(responseBody);
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject res_data) {
                Logger.log("failure" + String.valueOf(statusCode));
                if (res_data != null) {
                    // A maintenance reply is recognized by the error message text and is checked
                    // before the status field.
                    if (error.getMessage().equals("maintenance")) {
                        Logger.log("maintentance2");
                        showMaintenanceDialog(res_data);
                        return;
                    }

                    // optString with a default turns a missing status into an empty string, which
                    // falls through to the retry dialog.
                    String status_string = res_data.optString("status", "");
                    if (status_string.equals("user_not_found")) {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = defaults.edit();
                        // An empty platform_id is what checkLoginState and loginOrRegister treat
                        // as no account.
                        editor.putString("platform_id", "");
                        editor.commit();

                        beginStartup();
                        return;
                    } else if (status_string.equals("user_is_disabled")) {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = defaults.edit();
                        editor.putString("platform_id", "");
                        editor.commit();

                        beginStartup();
                        return;
                    }

                }
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.log("success");

                GameApplication ga = (GameApplication) getApplication();
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = defaults.edit();

                try {
                    String bgm_flag = response.getString("bgm");
                    String se_flag = response.getString("se");
                    String voice_flag = response.getString("voice");
                    String track_flag = response.getString("bgm_track");

                    // All four getString calls run before any put, so if one key is missing
                    // JSONException skips the commit and no setting is saved.
                    editor.putBoolean("bgm", ga.parseFlag(bgm_flag));
                    editor.putBoolean("se", ga.parseFlag(se_flag));
                    editor.putBoolean("voice", ga.parseFlag(voice_flag));
                    editor.putString("bgm_track", track_flag);
                    editor.commit();
                } catch (JSONException e) {
                    String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                    RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");

                    return;
                }

                // startGame waits out the rest of the minimum splash time before opening the main
                // screen.
                startGame();
            }
        });
    }

    /**
     * Same login call as loginWithPlatformId, but for the transfer path. Success calls
     * startTransfer. For an unknown or disabled account it clears the stored ID and calls
     * loginOrRegister, which then registers a new account for transfer.
     */
    protected void loginExistingUser(String platform_id) {
        Logger.log("call login");

        WebView wv = new WebView(this);
        GameApiClient client = new GameApiClient(wv);
        client.login(platform_id, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Logger.log(responseBody);
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject res_data) {
                Logger.log("failure" + String.valueOf(statusCode));
                if (res_data != null) {

                    if (error.getMessage().equals("maintenance")) {
                        Logger.log("maintentance");
                        showMaintenanceDialog(res_data);
                        return;
                    }

                    String status_string = res_data.optString("status", "");
                    if (status_string.equals("user_not_found")) {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = defaults.edit();
                        editor.putString("platform_id", "");
                        editor.commit();

                        loginOrRegister();
                        return;
                    } else if (status_string.equals("user_is_disabled")) {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = defaults.edit();
                        editor.putString("platform_id", "");
                        editor.commit();
                        loginOrRegister();
                        return;
                    }

                }

                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.log("success");

                GameApplication ga = (GameApplication) getApplication();
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = defaults.edit();

                try {
                    String bgm_flag = response.getString("bgm");
                    String se_flag = response.getString("se");
                    String voice_flag = response.getString("voice");
                    String track_flag = response.getString("bgm_track");

                    editor.putBoolean("bgm", ga.parseFlag(bgm_flag));
                    editor.putBoolean("se", ga.parseFlag(se_flag));
                    editor.putBoolean("voice", ga.parseFlag(voice_flag));
                    editor.putString("bgm_track", track_flag);
                    editor.commit();
                } catch (JSONException e) {
                    String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                    RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");

                    return;
                }

                startTransfer();
            }
        });
    }

    /**
     * Logs total and free space for external storage and for the data partition, in
     * thousands-grouped KB; a value of 1234567 prints as 1,234,567KB. Only the data partition's
     * free bytes are returned, and fetchAssetList compares them with the download size.
     */
    public long checkStorageSpace() {
        DecimalFormat format = new DecimalFormat("#,###KB");

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        long totalBytes = getTotalBytes(path);
        long availableBytes = getAvailableBytes(path);

        //内部ストレージの容量を取得
        String path2 = Environment.getDataDirectory().getPath();
        long totalBytes2 = getTotalBytes(path2);
        long availableBytes2 = getAvailableBytes(path2);

        Logger.log("---------- Data --------");
        Logger.log("外部メモリーの利用可能容量:" + format.format(availableBytes / 1024));
        Logger.log("外部メモリーの総容量:" + format.format(totalBytes / 1024));
        Logger.log("内部メモリーの利用可能容量:" + format.format(availableBytes2 / 1024));
        Logger.log("内部メモリーの総容量:" + format.format(totalBytes2 / 1024));
        Logger.log("--------------------------------");

        return availableBytes2;
    }

    /**
     * Shows the progress views, hides the start image and queues one download per entry in lists.
     * If a JSON error occurs part-way, no more entries are queued and the retry dialog appears,
     * while files already queued still run.
     */
    public void startAssetDownload() {
        progressText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        ImageView start_btn = findViewById(R.id.start);
        start_btn.setVisibility(View.GONE);

        try {
            JSONArray asset_list_array = assetList.getJSONArray("lists");
            for (int i = 0; i < asset_list_array.length(); i++) {
                JSONObject row = asset_list_array.getJSONObject(i);
                int url_byte_size = row.getInt("byte");
                String url = row.getString("url");
                Logger.log(url + " : " + url_byte_size);

                downloadAsset(url, String.valueOf(url_byte_size));
            }

        } catch (JSONException e) {
            Logger.log(e.getMessage());
            showNetworkError();
        }
    }

    /**
     * Registers when no platform ID is stored and otherwise logs in with it; on success both paths
     * end in startGame.
     */
    public void checkLoginState() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (defaults.getString("platform_id", "").equals("")) {
            // Account not registered.
            registerUser();
        } else {
            // Account registered.
            loginWithPlatformId(defaults.getString("platform_id", ""));
        }
    }

    /**
     * Asks the server for assets newer than the stored got_asset_version, which defaults to 0
     * before any download. If the list has files and its total size fits the data partition's free
     * space, a confirm dialog is shown; if it does not fit, a retry dialog gives the size. An
     * empty list goes straight to beginStartup.
     */
    protected void fetchAssetList() {
        Logger.log("call asset list");

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String got_asset_version = defaults.getString("got_asset_version", "0");

        WebView wv = new WebView(this);
        GameApiClient client = new GameApiClient(wv);
        client.getAssetList(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Logger.log(responseBody);
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject res_data) {
                Logger.log("failure" + String.valueOf(statusCode));
                if (res_data != null) {
                    if (error.getMessage().equals("maintenance")) {
                        Logger.log("maintentance3");
                        showMaintenanceDialog(res_data);
                        return;
                    }

                    String status_string = res_data.optString("status", "");
                    // Here an unknown account leads directly to registerUser, and a disabled
                    // account returns without showing a dialog.
                    if (status_string.equals("user_not_found")) {
                        registerUser();
                        return;
                    } else if (status_string.equals("user_is_disabled")) {
                        return;
                    }
                }
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.log("success");
                try {
                    latestAssetVersion = response.getString("latestVersion");
                    totalFileCount = response.getInt("listSize");
                    int totalByte = response.getInt("totalByte");
                    long availableBytes2 = checkStorageSpace();
                    if (totalFileCount > 0) {
                        // The int totalByte is compared with the long free byte count; for
                        // example, 300 MB needed with 2 GB free stores the response and shows the
                        // confirm dialog.
                        if (totalByte < availableBytes2) {
                            assetList = response;
                            showDownloadConfirm();
                        } else {
                            String message = "空き容量が足りません。\nあと " + formatByteSize(totalByte) + " 必要です。";
                            RetryDialog.newInstance("データダウンロード失敗", message).show(getSupportFragmentManager(), "dialog");
                        }

                    } else {
                        beginStartup();
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage());
                    showNetworkError();
                }
            }
        }, got_asset_version);
    }

    /**
     * Called by the retry dialog's button. It reruns from beginStartup, not from the asset list
     * fetch.
     */
    public void retryStartup() {
        beginStartup();
    }

    /**
     * Registers a new account on the start path and sends the stored platform ID, which is empty
     * unless one was saved. On success it stores the returned ID and the four sound settings in
     * one commit, then calls startGame.
     */
    protected void registerUser() {
        Logger.log("call register");
        WebView wv = new WebView(this);
        GameApiClient client = new GameApiClient(wv);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String platform_id = defaults.getString("platform_id", "");
        client.register(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Logger.log(responseBody);
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject res_data) {
                Logger.log("failure" + String.valueOf(statusCode));
                // A maintenance reply shows that dialog; any other failure offers a retry.
                if (error.getMessage().equals("maintenance")) {
                    Logger.log("maintentance1");
                    showMaintenanceDialog(res_data);
                    return;
                }
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                GameApplication ga = (GameApplication) getApplication();
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = defaults.edit();
                Logger.log("success");
                try {
                    String new_platform_id = response.getString("platform_id");
                    String bgm_flag = response.getString("bgm");
                    String se_flag = response.getString("se");
                    String voice_flag = response.getString("voice");
                    String track_flag = response.getString("bgm_track");

                    editor.putString("platform_id", new_platform_id);
                    editor.putBoolean("bgm", ga.parseFlag(bgm_flag));
                    editor.putBoolean("se", ga.parseFlag(se_flag));
                    editor.putBoolean("voice", ga.parseFlag(voice_flag));
                    editor.putString("bgm_track", track_flag);
                    editor.commit();
                } catch (JSONException e) {
                    String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                    RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");

                    return;
                }

                startGame();
            }
        }, platform_id);
    }

    /**
     * Shown when the download prompt is cancelled. Its OK button calls beginStartup, so login goes
     * ahead with got_asset_version unchanged, and the next asset fetch sends the old version
     * again.
     */
    public void showDownloadCanceled() {

        try {
            int totalByte = assetList.getInt("totalByte");
            String message = "追加データダイアログをキャンセルしました。";
            String under_message = "ボイスを再生するには追加データのダウンロードが必要になります。";
            ContinueDialog.newInstance(message, under_message).show(getSupportFragmentManager(), "dialog");
        } catch (JSONException e) {
            Logger.log(e.getMessage());
            showNetworkError();
        }
    }

    /**
     * Download prompt. Both buttons cast the host to SplashActivity, so the fragment must be shown
     * from this activity.
     */
    public static class DownloadConfirmDialog extends DialogFragment {
        public static DownloadConfirmDialog newInstance(String title, String message) {
            // Creating any of these dialogs releases transitionLocked, so the start and menu
            // images accept taps again once the dialog is up.
            transitionLocked = false;
            DownloadConfirmDialog frag = new DownloadConfirmDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            // Title and message go in the arguments bundle so they are still available when the
            // system recreates the fragment.
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("ダウンロード",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((SplashActivity) getActivity()).startAssetDownload();
                                }
                            })
                    .setNegativeButton("キャンセル",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((SplashActivity) getActivity()).showDownloadCanceled();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * Single retry button that calls retryStartup on the hosting SplashActivity.
     */
    public static class RetryDialog extends DialogFragment {
        public static RetryDialog newInstance(String title, String message) {
            transitionLocked = false;
            RetryDialog frag = new RetryDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("再試行",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((SplashActivity) getActivity()).retryStartup();
                                }
                            })
                    .create();
        }
    }

    /**
     * Single OK button that continues with beginStartup; it is used after the download is
     * cancelled.
     */
    public static class ContinueDialog extends DialogFragment {
        public static ContinueDialog newInstance(String title, String message) {
            transitionLocked = false;
            ContinueDialog frag = new ContinueDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((SplashActivity) getActivity()).beginStartup();
                                }
                            })
                    .create();
        }
    }

    /**
     * Builds the download prompt with the rounded total size; for example, totalByte 157286400
     * reads as about 150.0 MB. A missing totalByte shows the retry dialog instead.
     */
    public void showDownloadConfirm() {
        try {
            int totalByte = assetList.getInt("totalByte");
            String title = "データダウンロード";
            String message = "追加データをダウンロードします。\nWi-Fi環境でのダウンロードをおすすめします。\n\nダウンロードサイズ：およそ " + formatByteSize(totalByte);

            DownloadConfirmDialog dialog = DownloadConfirmDialog.newInstance(title, message);
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch (JSONException e) {
            Logger.log(e.getMessage());
            showNetworkError();
        }
    }

    /**
     * Shared retry dialog for failed requests and downloads; its button leads back to
     * beginStartup.
     */
    public void showNetworkError() {
        String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
        RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Static so the dialog factories, which have no activity reference, can reset it. onCreate
     * sets it to false.
     */
    public static Boolean transitionLocked;
    /**
     * Plays the bundled opening video in a loop behind the splash.
     */
    public VideoView backgroundVideo;

    /**
     * The client's credentials come from a Cognito identity pool in the Tokyo region and are
     * cached by the provider. The connection timeout is 30000 ms, that is 30 seconds.
     */
    private AmazonS3Client createS3Client() {
        CognitoCachingCredentialsProvider credentialsProvider =
                new CognitoCachingCredentialsProvider(getApplicationContext(), "ap-northeast-1:YOUR_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_1);
        // context=アプリケーションコンテキスト, identityPoolId=Cognito IdentityPoolId, regionはAWSリージョン(ap-northeast-1=東京)

        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setConnectionTimeout(30000);
        return new AmazonS3Client(credentialsProvider, clientConfig);
    }

    /**
     * Only request code 0 is handled. If the first permission is granted the login flow starts; a
     * denial is only logged and leaves the screen as it is.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.log("パーミッションが必要な処理");
                beginStartup();
            } else {
                Logger.log("パーミッションが得られなかった時");
            }
        }
    }

    /**
     * Static and based on the application context, so the task holds no reference to this
     * activity. When the se preference is on, which is the default, it enables the sound effect
     * manager and plays one of opening1 to opening28 at random. nextInt(28) gives 0 to 27 and the
     * +1 shifts it, so 4 becomes opening5.
     */
    public static void playOpeningVoice() {
        final Context appContext = GameApplication.getInstance().getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String message = "";
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(appContext);
                if (defaults.getBoolean("se", true)) {
                    SoundEffectManager.getInstance().setEnabled(true);
                    Random rand = new Random();
                    int val = rand.nextInt(28) + 1;
                    String se_name = String.format("opening%d", val);
                    Logger.log(se_name);
                    SoundEffectManager.getInstance().playSe(se_name, 0);
                    message = "タイトルコール鳴らす " + se_name;
                } else {
                    message = "タイトルコール鳴らさない";
                }
                Logger.log(message);

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {

            }
        }.execute();

    }

    /**
     * Locks portrait, fills the labels, starts the looped background video and the animated start
     * image, and wires the two tap targets. Nothing contacts the server until one of them is
     * tapped. Each tap sets transitionLocked, so a second tap is ignored until a dialog releases
     * the lock.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.splash);

        RelativeLayout systemUIVisibilityLayout = findViewById(R.id.tapLayout);
        setSystemUiVisibilityLayout(systemUIVisibilityLayout);

        // WebViewのクッキーを有効にする
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The flag is static and may still be true from an earlier instance, so each new splash
        // unlocks taps here.
        transitionLocked = false;

        progressText = findViewById(R.id.download_progress_text);
        progressText.setVisibility(View.GONE);

        progressBar = findViewById(R.id.download_progress_bar);
        progressBar.setVisibility(View.GONE);

        backgroundVideo = findViewById(R.id.videoView);
        // The android.resource URI points at the raw opening video inside this package.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.opening;
        backgroundVideo.setVideoPath(path);

        platformIdText = findViewById(R.id.platform_id);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Shows ID:- when no account is stored yet, and otherwise the stored ID.
        if (defaults.getString("platform_id", "").equals("")) {
            platformIdText = findViewById(R.id.platform_id);
            platformIdText.setText("ID:-");
        } else {
            platformIdText.setText("ID:" + defaults.getString("platform_id", "-"));
        }

        versionText = findViewById(R.id.version);

        PackageInfo packageInfo;
        int versionCode = 0;
        String versionName = "";
        PackageManager packageManager = activityContext.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(activityContext.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup fails, the label reads Version:(0).
        versionText.setText("Version:" + versionName + "(" + versionCode + ")");

        backgroundVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                backgroundVideo.start();
            }
        });

        // Seeking to 0 and restarting on each completion makes the video loop.
        backgroundVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Logger.log("再生完了");
                backgroundVideo.seekTo(0);
                backgroundVideo.start();
            }
        });

        ImageView start = findViewById(R.id.start);
        Drawable startAnimation = ContextCompat.getDrawable(this, R.drawable.animate_start_btn);
        start.setImageDrawable(startAnimation);
        // The cast requires animate_start_btn to be an animation-list drawable; start begins its
        // frame loop.
        AnimationDrawable frameAnimation = (AnimationDrawable) start.getDrawable();
        frameAnimation.start();
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap locks and fetches the asset list; later taps return at once until
                // the lock is released.
                if (transitionLocked) return;
                transitionLocked = true;

                fetchAssetList();
            }
        });

        ImageView transfer = findViewById(R.id.transfer);
        Drawable menuDrawable = ContextCompat.getDrawable(this, R.drawable.hamburger);
        transfer.setImageDrawable(menuDrawable);

        transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same lock as the start image, so only one of the two flows can begin at
                // a time.
                if (transitionLocked) return;
                transitionLocked = true;

                loginOrRegister();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.log("onDestroy");
        super.onPause();
    }

    /**
     * Reapplies immersive mode every time the screen comes back, and starts the opening BGM when
     * the bgm preference is on, which is the default.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setImmersiveMode(this, true);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref.getBoolean("bgm", true)) {
            playOpeningBgm();
        }
    }

    /**
     * Pauses the opening BGM with a fade when the screen goes to the background; pauseOpeningBgm
     * skips this while transitionLocked is true.
     */
    @Override
    public void onStop() {
        Logger.log("onStop");
        super.onStop();
        pauseOpeningBgm();
    }

    /**
     * Sends SoundManager a play command for the openingbgm track as a JSON object, with no fade
     * and loopCount 1.
     */
    public void playOpeningBgm() {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "play");
            param.put("id", "openingbgm");
            param.put("fadeDuration", 0);
            param.put("loopCount", 1);
            param.put("noPlaySameId", false);
            SoundManager.getInstance().handleCommand(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the transfer as started on the application, then makes the splash last at least five
     * seconds from the app's start time: the delay is 5000 minus elapsed time, clamped at 0. With
     * 3200 ms elapsed the delay is 1800 ms; with 7000 ms elapsed it is 0.
     */
    protected void startGame() {
        Logger.log("startGame");
        GameApplication ga = (GameApplication)getApplication();
        ga.setTransferStarted(true);
        final long DELAY = 5000;
        long diff = DELAY - (System.currentTimeMillis() - ga.getStartTime());
        if (diff < 0) diff = 0;
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new GoToMainTask(), diff);
    }

    /**
     * Same timing as startGame, but opens the transfer screen.
     */
    protected void startTransfer() {
        Logger.log("startTransfer");
        GameApplication ga = (GameApplication)getApplication();
        ga.setTransferStarted(true);
        final long DELAY = 5000;
        long diff = DELAY - (System.currentTimeMillis() - ga.getStartTime());
        if (diff < 0) diff = 0;
        new Handler().postDelayed(new GoToTransferTask(), diff);
    }

    /**
     * Common continuation after downloads, retries, a granted permission or the continue dialog.
     * It plays a random title voice on a background task and then chooses between register and
     * login.
     */
    public void beginStartup() {
        playOpeningVoice();
        checkLoginState();
    }

    /**
     * Pause command with a 1000 ms fade. It is sent only while transitionLocked is false, so a
     * move to the main screen, which sets the lock first, leaves the track unpaused.
     */
    public void pauseOpeningBgm() {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "pause");
            param.put("id", "openingbgm");
            param.put("fadeDuration", 1000);
            param.put("loopCount", 1);
            param.put("noPlaySameId", false);
            if(!transitionLocked) {
                SoundManager.getInstance().handleCommand(param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Transfer-path version of registerUser. It stores the new ID and sound settings the same way,
     * then calls startTransfer instead of startGame.
     */
    protected void registerForTransfer() {
        Logger.log("call register");
        WebView wv = new WebView(this);
        GameApiClient client = new GameApiClient(wv);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String platform_id = defaults.getString("platform_id", "");
        client.register(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Logger.log(responseBody);
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject res_data) {
                Logger.log("failure" + String.valueOf(statusCode));
                if (error.getMessage().equals("maintenance")) {
                    Logger.log("maintentance");
                    showMaintenanceDialog(res_data);
                    return;
                }
                String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                GameApplication ga = (GameApplication) getApplication();
                SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = defaults.edit();
                Logger.log("success");
                try {
                    String new_platform_id = response.getString("platform_id");
                    String bgm_flag = response.getString("bgm");
                    String se_flag = response.getString("se");
                    String voice_flag = response.getString("voice");
                    String track_flag = response.getString("bgm_track");

                    editor.putString("platform_id", new_platform_id);
                    editor.putBoolean("bgm", ga.parseFlag(bgm_flag));
                    editor.putBoolean("se", ga.parseFlag(se_flag));
                    editor.putBoolean("voice", ga.parseFlag(voice_flag));
                    editor.putString("bgm_track", track_flag);
                    editor.commit();
                } catch (JSONException e) {
                    String message = "ネットワークへの接続に失敗しました。\n電波の届く場所でもう一度お試しください";
                    RetryDialog.newInstance("接続失敗", message).show(getSupportFragmentManager(), "dialog");

                    return;
                }

                startTransfer();
            }
        }, platform_id);
    }

    /**
     * Called by the menu tap and after a failed transfer login. It registers for transfer when no
     * ID is stored and otherwise logs in with the stored ID; on success both paths end in
     * startTransfer.
     */
    public void loginOrRegister() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String platform_id = defaults.getString("platform_id", "");
        if (platform_id.equals("")) {
            // Account not registered.
            registerForTransfer();
        } else {
            // Account registered.
            loginExistingUser(platform_id);
        }
    }
}
