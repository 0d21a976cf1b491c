/*
 * Locates the app's picture folder and clears the Linky photos from it.
 * getApplicationPictureFolder picks the storage root and makes sure the sub-folder exists.
 * deleteLinkyPictureFiles lists that folder and removes only the names that match
 * LINKY_PICTURE_FILE, a pattern built once by toRegex from the two file-name formats.
 */
package com.selvelor.esoftlink.android.harmony.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.selvelor.esoftlink.android.constant.Constants;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Files of the Linky pictures taken during the eligibility check. They live in the app's own
 * picture folder, "Atome", so no storage permission is needed.
 */
public final class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * The file names written by LinkyPictureActivity: Constants.LINKY_PICTURE_FILENAME_FORMAT and
     * Constants.LINKY_FULL_PICTURE_FILENAME_FORMAT with the %d timestamp as any number.
     */
    private static final Pattern LINKY_PICTURE_FILE = Pattern.compile(
            "(" + toRegex(Constants.LINKY_PICTURE_FILENAME_FORMAT) + ")|(" + toRegex(Constants.LINKY_FULL_PICTURE_FILENAME_FORMAT) + ")");

    private ImageUtils() {
    }

    /**
     * The app-specific external picture folder, or the internal files folder when no external
     * storage is mounted, with the "Atome" sub-folder created if needed.
     */
    public static File getApplicationPictureFolder(Context context) {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (root == null) {
            root = context.getFilesDir();
        }
        File folder = new File(root, Constants.ATOME_PICTURE_FOLDER_NAME);
        // A failed mkdirs is only logged: the folder is returned anyway, so callers may receive
        // one that does not exist.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "Unable to create the picture folder " + folder.getAbsolutePath());
        }
        return folder;
    }

    /**
     * Deletes the full and cropped Linky pictures; other files of the folder stay.
     */
    public static void deleteLinkyPictureFiles(Context context) {
        File[] files = getApplicationPictureFolder(context).listFiles();
        // listFiles gives null when the folder is missing or unreadable; nothing is deleted then.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // matches() needs the whole name to fit one of the formats, and isFile skips
            // sub-folders.
            if (file.isFile() && LINKY_PICTURE_FILE.matcher(file.getName()).matches() && !file.delete()) {
                Log.e(TAG, "Unable to delete " + file.getAbsolutePath());
            }
        }
    }

    private static String toRegex(String fileNameFormat) {
        // Limit -1 keeps empty parts, so a format that starts or ends with %d still gets its \d+;
        // e.g. "a%d.jpg" becomes quoted "a", then \d+, then quoted ".jpg".
        String[] parts = fileNameFormat.split("%d", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append("\\d+");
            }
            // Pattern.quote makes the literal parts, dots included, match only themselves.
            regex.append(Pattern.quote(parts[i]));
        }
        return regex.toString();
    }
}
