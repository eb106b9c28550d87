/*
 * Launches the image pickers the app uses and prepares output files for them. openCameraImage and
 * cropImage each create a fresh file Uri in the static fields before starting their activity. The
 * caller's result handling must therefore read those fields before another call replaces them.
 */
package com.raltanor.fancyhome.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Starts the gallery (5002), the camera (5001) and the crop step (5003). The camera and crop
 * outputs are new files whose Uris are kept in imageUriFromCamera and cropImageUri.
 */
public class ImageUtils {
    public static Uri imageUriFromCamera;
    public static Uri cropImageUri;

    public static void openLocalImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 5002);
    }

    public static void openCameraImage(Activity activity) {
        imageUriFromCamera = createImageUri(activity, "camera_", ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
        activity.startActivityForResult(intent, 5001);
    }

    /**
     * Square crop of srcUri into a new PNG file.
     */
    public static void cropImage(Activity activity, Uri srcUri) {
        cropImageUri = createImageUri(activity, "crop_", ".png");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(srcUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // A 1:1 aspect and a 200 by 200 output give a square picture.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        // With return-data set to false, the picture is written to the output Uri instead of
        // coming back inside the result Intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", "PNG");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        activity.startActivityForResult(intent, 5003);
    }

    private static Uri createImageUri(Context context, String prefix, String suffix) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, and the internal
        // files dir is used then.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Each name is the prefix, the current milliseconds and the suffix, such as
        // crop_<millis>.png.
        return Uri.fromFile(new File(dir, prefix + System.currentTimeMillis() + suffix));
    }
}
