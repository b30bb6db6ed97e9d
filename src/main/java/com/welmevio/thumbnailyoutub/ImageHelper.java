/*
 * Utility calls used by the activities to find a video's thumbnail, store and open images, and
 * keep the viewing history. A thumbnail is found by sending HEAD requests to candidate URLs and
 * keeping one that answers 200. Bitmaps are written as JPEG either to an app-private "images"
 * folder or to the public Downloads folder. The files are then handed to other apps through the
 * FileProvider authority packageName + ".fileprovider". History calls open a new HistoryDatabase
 * each time, and the only state left behind is the process-wide redirect setting changed in
 * isUrlReachable.
 */
package com.welmevio.thumbnailyoutub;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.welmevio.thumbnailyoutub.history.HistoryDatabase;
import com.welmevio.thumbnailyoutub.history.HistoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ImageHelper {

    /**
     * Builds each candidate as base_image_url + videoId + a size suffix and falls back from
     * maxresdefault to sddefault to hqdefault, returning null if the last one held fails too. Each
     * check probes whatever URL the variable holds at that moment, so three HEAD requests are
     * always made. For example, if maxres answers 200 it is probed three times; if only hq
     * answers, each suffix is probed once. The calls block on the network, so this belongs off the
     * UI thread.
     */
    public static String findThumbnailUrl(Context context, String videoId){
        //maxresdefault
        String maxUrl = context.getString(R.string.base_image_url)
                + videoId
                + context.getString(R.string.maxresdefault);
        if (!isUrlReachable(maxUrl)){
            maxUrl = context.getString(R.string.base_image_url)
                    + videoId
                    + context.getString(R.string.sddefault);
        }
        if (!isUrlReachable(maxUrl)){
            maxUrl = context.getString(R.string.base_image_url)
                    + videoId
                    + context.getString(R.string.hqdefault);
        }
        if (!isUrlReachable(maxUrl)){
            maxUrl = null;
        }
        return maxUrl;
    }

    /**
     * HistoryActivity sorts and clears the returned list in place, so loadEntries must hand back a
     * mutable list.
     */
    public static List<HistoryEntry> loadHistory(Context context){
        HistoryDatabase database = new HistoryDatabase(context);
        return database.loadEntries();
    }

    /**
     * The notification's tap opens the saved image with ACTION_VIEW and a read grant on its
     * content URI, and TaskStackBuilder adds the activity's parent stack behind it. The tag is the
     * current time in milliseconds with id 0, so each save posts a separate notification instead
     * of replacing the last one. "Notification" is passed as the channel id. getUriForFile throws
     * IllegalArgumentException when the file lies outside the provider's configured paths; it is
     * caught, and then no notification is shown.
     */
    private static void showDownloadNotification(Activity activity, File file) {
        try {
            Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = ShareCompat.IntentBuilder.from(activity)
                    .setStream(imageUri)
                    .getIntent()
                    .setAction(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .setDataAndType(imageUri, "image/*");

            PendingIntent resultPendingIntent = TaskStackBuilder.create(activity)
                    .addParentStack(activity)
                    .addNextIntent(intent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(activity, "Notification")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(file.getName())
                    .setContentText(activity.getString(R.string.download_complete))
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent);
            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(String.valueOf(System.currentTimeMillis()),
                    0,
                    notification.build());
        }
        catch (IllegalArgumentException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to filesDir/images/imageName, truncating any earlier
     * file of that name, then starts ACTION_SEND with the content URI directly, without a chooser.
     * An IOException is only logged, so the user gets no message.
     */
    public static void shareImage(Activity activity, String imageName, Bitmap bitmap){
        File imagePath = new File(activity.getFilesDir(), "images");
        // mkdir returns false when the folder already exists, which is fine here because only the
        // folder's presence matters.
        imagePath.mkdir();
        File file = new File(imagePath, imageName);

        try {
            FileOutputStream stream;
            file.createNewFile();
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();

            Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

            Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setStream(imageUri)
                    .setType("image/*")
                    .getIntent()
                    .setAction(Intent.ACTION_SEND)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(shareIntent);
        }
        catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Never overwrites: an existing name in Downloads only shows already_exists. An IOException
     * deletes the file it created and shows failed_to_save, as does a NullPointerException, for
     * example from a null bitmap.
     */
    public static void saveImageToDownloads(Activity activity, String imagePath, Bitmap image, View rootView) {
        try {
            // This is shared external storage, not app-private storage, so the saved file is
            // visible to other apps and is not removed with the app's own files.
            File platformDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File externalImageFile = new File(platformDownloadsDir, imagePath);

            FileOutputStream fos;
            if (!externalImageFile.exists()) {
                try {
                    externalImageFile.createNewFile();
                    fos = new FileOutputStream(externalImageFile);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    // The notification is posted before the Snackbar; a provider failure inside it
                    // is caught there, so "saved" is still shown.
                    showDownloadNotification(activity, externalImageFile);
                    Snackbar.make(rootView, R.string.saved, Snackbar.LENGTH_LONG)
                            .show();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial file would make the next save report already_exists.
                    externalImageFile.delete();
                    Snackbar.make(rootView, R.string.failed_to_save, Snackbar.LENGTH_LONG)
                            .show();
                }
            } else {
                Snackbar.make(rootView, R.string.already_exists, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
        catch (NullPointerException ex){
            ex.printStackTrace();
            Snackbar.make(rootView, R.string.failed_to_save, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * videoName is appended to the query string exactly as given.
     */
    public static void searchImageOnGoogle(Context context, String videoName, View rootView){
        String query = "https://www.google.com/search?hl=en&site=imghp&tbm=isch&source=hp&q=" + videoName;
        Intent searchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
        // The handler check is needed because startActivity throws ActivityNotFoundException when
        // no app resolves the intent.
        if (context.getPackageManager().queryIntentActivities(searchIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            context.startActivity(searchIntent);
        }
        else{
            Snackbar.make(rootView,
                    R.string.no_apps_can_open,
                    Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    public static void saveToHistory(Context context, String url, String thumbnailUrl){
        HistoryDatabase database = new HistoryDatabase(context);
        // The timestamp is the current time in milliseconds, which HistoryActivity uses to list
        // entries newest first.
        database.saveEntry(new HistoryEntry(System.currentTimeMillis(), url, thumbnailUrl));
    }

    /**
     * Returns true only when the permission is already held. When it returns false, the request
     * has only been started: the answer arrives later in the activity's onRequestPermissionsResult
     * with requestCode, and the caller has to retry the action from there.
     */
    public static boolean ensurePermission(Activity activity, String permission, int requestCode){
        boolean granted = true;

        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    requestCode);
        }

        return granted;
    }

    /**
     * setFollowRedirects is static and affects every HttpURLConnection created afterwards in the
     * process. Because redirects are off and only an exact 200 counts, a 301 or 302 answer means
     * unreachable. Any exception, such as a malformed or null URL or no network, also gives false.
     */
    private static boolean isUrlReachable(String url){
        boolean reachable = false;
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");

            reachable = ((con.getResponseCode() == HttpURLConnection.HTTP_OK));
        }
        catch (Exception e) {
            e.printStackTrace();
        } return reachable; }

    /**
     * Uses the same file handling as shareImage but sends ACTION_VIEW, and checks first that some
     * app can handle it; otherwise it shows no_apps_can_open.
     */
    public static void openSavedImage(Activity activity, String imageName, Bitmap bitmap, View rootView){
        File imagePath = new File(activity.getFilesDir(), "images");
        imagePath.mkdir();
        File file = new File(imagePath, imageName);

        try {
            FileOutputStream stream;
            file.createNewFile();
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();

            Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

            Intent intent = ShareCompat.IntentBuilder.from(activity)
                    .setStream(imageUri)
                    .getIntent()
                    .setAction(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .setDataAndType(imageUri, "image/*");

            if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                activity.startActivity(intent);
            } else {
                Snackbar.make(rootView,
                        R.string.no_apps_can_open,
                        Snackbar.LENGTH_LONG)
                        .show();
            }
        }
        catch (IOException ex){
            ex.printStackTrace();
        }
    }

    public static void clearHistory(Context context){
        HistoryDatabase database = new HistoryDatabase(context);
        database.clearEntries();
    }
}
