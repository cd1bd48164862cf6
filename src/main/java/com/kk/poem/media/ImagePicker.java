package com.kk.poem.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Async image selector: takes a picture or picks one from the gallery, then crops it.
 */
public abstract class ImagePicker {

    /**
     * These request codes are passed to startActivityForResult and matched in onActivityResult, so
     * they must stay distinct.
     */
    private final int REQUEST_CAPTURE = 0;  /* take a picture from camera */
    private final int REQUEST_PICK = 1;     /* get a picture from gallery */
    private final int REQUEST_CROP = 2;     /* crop the image */

    private Uri cameraUri;  /* must retain uri that camera uses */
    private Uri cropUri;    /* output of the crop action */

    /**
     * Receives the uri of the cropped image.
     */
    public interface ResultListener {
        public void onImageSelected(Uri uri);
    }

    private ResultListener listener;

    public ImagePicker() { }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    protected abstract Activity getActivity();


    /**
     * Caller must pass in onActivityResult() to this method for this to work.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Capture is tested before the null data check. With EXTRA_OUTPUT set the camera may
        // return no Intent, and the picture is read from cameraUri instead. resultCode is read
        // only on the capture branch.
        if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == Activity.RESULT_OK && cameraUri != null && !TextUtils.isEmpty(cameraUri.getPath())) {
                /* We got an image from the camera; now let's crop it. */
                startCrop(cameraUri);
            }
        } else if (data != null) {
            if (requestCode == REQUEST_PICK) {
                // get image from gallery
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    // The uri is turned into a file path so it can be wrapped again for the crop
                    // activity. A path that can't be resolved ends the pick without cropping.
                    String path = DeviceUtils.getRealPathFromUri(getActivity(), uri);
                    if (!TextUtils.isEmpty(path)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".ShareFileProvider", new File(path));
                        } else {
                            uri = Uri.fromFile(new File(path));
                        }
                        startCrop(uri);
                    }
                }
            } else if (requestCode == REQUEST_CROP) {
                // The listener fires only when the crop output file exists.
                if (cropUri != null) {
                    String filePath = cropUri.getPath();
                    if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                        if (listener != null) {
                            listener.onImageSelected(cropUri);
                        }
                    }
                }
            }
        }
    }

    /** show cropping dialog*/
    protected void startCrop(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // The 4:3 aspect matches the 640x480 output.
            intent.putExtra("aspectX", 4);
            intent.putExtra("aspectY", 3);
            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", 640);
            intent.putExtra("outputY", 480);
            intent.putExtra("scale", true);
            // The result is written to cropUri instead of coming back in the Intent, which keeps
            // large bitmaps out of the result.
            intent.putExtra("return-data", false);
            String path = createTempFilePath();
            // This is kept in a field so onActivityResult can find the crop output.
            cropUri = Uri.fromFile(new File(path));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            getActivity().startActivityForResult(intent, REQUEST_CROP);
        } catch (Exception e) {
            // Frame 0 of a new Throwable is this method, so the log tag gives this file and line,
            // not where e was thrown.
            StackTraceElement traceElement = ((new Throwable()).getStackTrace())[0];
            ErrorLogger.logError(traceElement.getFileName() + ":" + traceElement.getLineNumber(), e.toString());
        }
    }

    /** Start the camera 使用自带相机*/
    protected void startCamera() {
        try {
            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String path = createTempFilePath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraUri = android.support.v4.content.FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".ShareFileProvider", new File(path));
                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                cameraUri = Uri.fromFile(new File(path));
            }
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            getActivity().startActivityForResult(intentFromCapture, REQUEST_CAPTURE);
        } catch (Exception e) {
            StackTraceElement traceElement = ((new Throwable()).getStackTrace())[0];
            ErrorLogger.logError(traceElement.getFileName() + ":" + traceElement.getLineNumber(), e.toString());
        }
    }

    /** Select an image from gallery */
    protected void startPick() {
        try {
            Intent pickIntent = new Intent();
            pickIntent.setAction(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            getActivity().startActivityForResult(pickIntent, REQUEST_PICK);
        } catch (Exception e) {
            StackTraceElement traceElement = ((new Throwable()).getStackTrace())[0];
            ErrorLogger.logError(traceElement.getFileName() + ":" + traceElement.getLineNumber(), e.toString());
        }
    }


    private String createTempFilePath() {
        String directory = StoragePaths.rootPath + "picturetemp/";
        File dirFile = new File(directory);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The name has one-second resolution, so two calls in the same second return the same
        // path. The pattern is picturetemp/yyyy-MM-dd-HH-mm-ss.jpg under StoragePaths.rootPath.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String filename = dateFormat.format(new Date());
        return directory + filename + ".jpg";
    }
}
