/*
 * Static helpers used across the screens: random and index arithmetic, reading tag id arrays from
 * AVUser fields and scoring how well two users' tags match, display sizes and down-sampled bitmap
 * decoding, cache and media file locations, resolving picked uris to paths, starting a system
 * crop, reverse geocoding, chat sign-in and sign-out, and starting audio or video playback. The
 * one shared state is a single Random; the rest works on its arguments and the application
 * instance.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the screens: numbers, tag matching, screen and bitmap sizes, files,
 * image cropping, addresses, chat sign-in and media playback.
 */
public class Utilities {

    private static final Random sRandom = new Random();

    /** A uniform number in min..max, both ends included. */
    public static int getRandomNumber(int min, int max) {
        // nextInt(max - min + 1) yields 0..max-min, so min 3 and max 5 give 3, 4 or 5; max below
        // min makes the bound zero or negative, which nextInt rejects.
        return min + sRandom.nextInt(max - min + 1);
    }

    /** Folds an index of 1 and up into 1..n, so 11 gives 1 (and 0 gives n). */
    public static int adjustIndex(int index, int n) {
        // Moves to 0-based, adds n after % so negative remainders wrap, then moves back: index -3
        // with n 10 gives (-4 % 10 + 10) % 10 + 1 = 7. n must be positive.
        return ((index - 1) % n + n) % n + 1;
    }

    /** Appends the int tag ids of the user's array field key; a missing field adds nothing. */
    public static void addTagsToArray(AVUser user, String key, List<Integer> list) {
        JSONArray array = user.getJSONArray(key);
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            // A non-integer element is logged and skipped, so the rest of the array is still read.
            try {
                list.add(array.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Percentage of the tags me wants (His* fields) that him has (his My* fields). */
    public static float calcSimilarityHimToMe(AVUser me, AVUser him) {
        return calcSimilarity(getTags(me, "His"), getTags(him, "My"));
    }

    /** Percentage of the tags him wants (His* fields) that me has (my My* fields). */
    public static float calcSimilarityMeToHim(AVUser me, AVUser him) {
        return calcSimilarity(getTags(him, "His"), getTags(me, "My"));
    }

    /**
     * Joins the ids of five category fields named prefix plus category, such as MyPersonality, in
     * a fixed order; an id found in several fields is kept each time.
     */
    private static List<Integer> getTags(AVUser user, String prefix) {
        List<Integer> tags = new ArrayList<Integer>();
        for (String category : new String[]{"StatusLifegoals", "Personality", "AppearanceBodyShape",
                "HobbiesTalents", "Profession"}) {
            addTagsToArray(user, prefix + category, tags);
        }
        return tags;
    }

    private static float calcSimilarity(List<Integer> wanted, List<Integer> owned) {
        // No wanted tags scores 0 instead of dividing by zero.
        if (wanted.isEmpty()) return 0;
        int matched = 0;
        // Each wanted entry counts on its own: wanted {101, 202, 303, 404} against owned {202,
        // 404, 505} matches 2 of 4, giving 50.0; a wanted tag listed twice counts twice.
        for (Integer tag : wanted) {
            if (owned.contains(tag)) matched++;
        }
        return 100f * matched / wanted.size();
    }

    /** A new Point holding the display size in pixels. */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Decodes the bytes sampled down by powers of two while staying at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromBytes(byte[] bytes, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int inSampleSize = 1;
        // A size of 0 (a view not yet measured) asks for no sampling.
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            // A 4000x3000 image asked for at 500x500 goes 1, 2, 4 and stops since 3000 / 8 = 375
            // is below 500, so it decodes at 1000x750.
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        // Second pass decodes the pixels at that scale; bytes that are not an image give null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** The external cache directory when storage is mounted (so a crop app can write there), else the internal one. */
    public static String getCacheDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can return null even when mounted, so that case also falls back to
        // the internal cache.
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(getCacheDir(context) + File.separator + uniqueName);
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /** A file uri for a new recording (type 1: video, the only kind the app records), in the app's movies directory. */
    public static Uri getVideoFileUri(Context context, int type) {
        // Falls back to the internal files directory when external storage is not available;
        // mkdirs makes sure the directory exists.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) dir = context.getFilesDir();
        dir.mkdirs();
        return Uri.fromFile(new File(dir, "VID_" + type + "_" + System.currentTimeMillis() + ".mp4"));
    }

    /** The file path of a file: or content: uri, or null when it cannot be found. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // A file uri already carries the path, so no query is needed.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String path = null;
        // Other uris are queried for the DATA column; a null cursor, an empty result or a row
        // without a path all give null.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    /**
     * Crops the picked image (data.getData()) to a square written to outputPath. Started from the
     * fragment's activity, so the result (6709) reaches the activity, which calls the fragment's
     * cropImage().
     */
    public static void doCrop(Intent data, String outputPath, Fragment fragment) {
        // Only apps that handle this action read the extras below; with none installed, starting
        // it throws ActivityNotFoundException.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data.getData(), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("scale", true);
        // With return-data off, the crop app writes its 512x512 PNG to the EXTRA_OUTPUT file
        // instead of returning the bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
        fragment.getActivity().startActivityForResult(intent, 6709);
    }

    /** {country, administrative area, locality} of the point, or null. Blocks: call it off the UI thread. */
    public static String[] getAddressFromLatLong(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(EachApplication.getInstance(), Locale.getDefault());
        try {
            // At most one result is asked for; an IOException such as a missing network also
            // yields null.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                return new String[]{address.getCountryName(), address.getAdminArea(), address.getLocality()};
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Signs in to chat as the user's object id with the password RegisterActivity gave the account. */
    public static void loginToEaseMob(AVUser user) {
        // The password is derived from the user name alone, so this derivation must stay the same
        // as at registration.
        String password = AVUtils.md5(user.getUsername()).toUpperCase();
        // The outcome is only logged; a failed sign-in is not reported to the caller.
        EMChatManager.getInstance().login(user.getObjectId(), password, new EMCallBack() {
            @Override
            public void onSuccess() {
                Log.d("loginToEaseMob", "signed in");
            }

            @Override
            public void onError(int code, String message) {
                Log.d("loginToEaseMob", code + " " + message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    public static void logout() {
        AVUser.logOut();
        EMChatManager.getInstance().logout();
    }

    public static void playOnlineAudio(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, AudioPlayerActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("URL", url);
        activity.startActivity(intent);
    }

    /** Hands the video URL to a player app. */
    public static void playOnlineVideo(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        context.startActivity(intent);
    }

    /** The download base address (string resource download_base_url) joined with the file name. */
    public static String GetDownloadUrl(String fileName) {
        // No separator is added, so the base must already end with one.
        return EachApplication.getInstance().getString(R.string.download_base_url) + fileName;
    }
}
