/*
 * Static helpers for Android camera capture: a comparator that orders preview sizes, the
 * display-orientation calculation from camera info and screen rotation, preview-size lookup,
 * timestamped output paths under external storage, and rotation and cropping of NV21 frame
 * buffers. The buffer helpers read a Y plane of width*height bytes followed by height/2 rows of
 * interleaved chroma pairs, and each returns a new width*height*3/2 array. The methods share no
 * state and need no call order.
 */
package com.dalvinor.momentslibrary.video;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.view.Surface;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public final class CameraUtils {

    /**
     * 按高度、再按宽度比较 Camera.Size 的 Comparator
     */
    public static final class SizeComparator implements Comparator {
        @Override
        public final int compare(Object lhs, Object rhs) {
            // Raw Comparator, so passing anything other than a Camera.Size throws
            // ClassCastException.
            return compareSizes((Camera.Size)lhs, (Camera.Size)rhs);
        }
        private static int compareSizes(Camera.Size lhs, Camera.Size rhs) {
            // Height decides first and width breaks ties, so 640x480 sorts before 1280x720, and
            // 640x480 before 720x480.
            if (lhs.height != rhs.height)
                return lhs.height - rhs.height;
            else
                return lhs.width - rhs.width;
        }
    }

    /**
     * 计算相机的显示方向.
     * CameraInfo.orientation 值为摄像头顺时针旋转角度，
     * 前置摄像头需要使用 360 度圆的补角，
     * 每次旋转后需要纠正在360度的圆内；
     * @param activity the Activity
     * @param cameraId the camera id
     * @return the display orientation
     */
    private static int getDisplayOrientation(Activity activity, int cameraId) {
        int result = 0;
        // 仅在 API 版本大于 8 时计算
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            // Any rotation value outside the four constants leaves degrees at 0.
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera example: orientation 270, rotation 0 gives 270, then (360 - 270) %
                // 360 = 90; the outer % 360 turns a sum of 0 into 0 rather than 360.
                result = (info.orientation + degrees) % 360;
                // 纠正在360的圆内
                result = (360 - result) % 360;
            } else {
                // Adding 360 keeps the result non-negative: back camera orientation 90 with
                // rotation 270 gives (90 - 270 + 360) % 360 = 180.
                result = (info.orientation - degrees + 360) % 360;
            }
        }
        return result;
    }

    /**
     * 获取屏幕的旋转角度
     * @param activity the Activity
     * @return display degrees
     */
    private static int getDisplayRotationDegrees(Activity activity) {
        int degrees = 0;
        // Same mapping as getDisplayOrientation, without the camera adjustment.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        return degrees;
    }

    /** 获得预览帧尺寸列表 */
    private static List<Camera.Size> getPreviewSizes(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getSupportedPreviewSizes();
    }

    /** 生成照片存放路径 */
    private static String newImagePath(Context context) {
        // The name comes from the millisecond clock, so two calls in the same millisecond return
        // the same path.
        String date = "VIDEO_" + System.currentTimeMillis();
        String picture_name = date + ".jpg";
        String picture_path = Environment.getExternalStorageDirectory() +
                "/Android/data/" + context.getPackageName() + "/video";
        File directory = new File(picture_path);
        // The path is returned whether or not mkdirs succeeds.
        if (!directory.exists() || !directory.isDirectory()){
            directory.mkdirs();
        }
        return picture_path + "/" + picture_name;
    }

    /** 生成录制视频后存放路径 */
    private static String newVideoPath(Context context) {

        // Same directory and naming as newImagePath; only the extension differs.
        String date = "VIDEO_" + System.currentTimeMillis();
        String video_name = date + ".mp4";
        String video_path = Environment.getExternalStorageDirectory() +
                "/Android/data/" + context.getPackageName() + "/video";

        File directory = new File(video_path);
        if (!directory.exists() || !directory.isDirectory()){
            directory.mkdirs();
        }

        return video_path + "/" + video_name;
    }

    //顺时针旋转90度
    private static byte[] rotateYuv90(byte[] data, int width, int height) {
        /** 将NV21格式的图像数据顺时针旋转90度. */
        byte[] rotated = null;
        byte[] yuv = data;
        rotated = new byte[width * height * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        // Each source column is read bottom to top and becomes one output row, so the output is
        // height wide and width high; for width 4, height 2 the first output bytes are yuv[4],
        // yuv[0].
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                rotated[i] = yuv[y * width + x];
                i++;
            }
        }
        // Rotate the U and V color components
        i = width * height * 3 / 2 - 1;
        // Chroma is written from the end backwards, one pair per step, so storing byte x before
        // byte x-1 keeps each pair in its original order; with an even width the loop ends at x =
        // 1.
        for (int x = width - 1; x > 0; x = x - 2) {
            for (int y = 0; y < height / 2; y++) {
                rotated[i] = yuv[(width * height) + (y * width) + x];
                i--;
                rotated[i] = yuv[(width * height) + (y * width) + (x - 1)];
                i--;
            }
        }

        return rotated;
    }

    //旋转180度
    private static byte[] rotateYuv180(byte[] data, int width, int height) {
        byte[] rotated = null;

        int i =0;
        rotated = new byte[width * height * 3 / 2];
        // Rotate the Y luma
        for (int Y = width*height-1; Y >= 0; Y--) {
            rotated[i] = data[Y];
            i++;
        }
        // Rotate the U and V color components
        for (int UV = (width*height*3/2)-1; UV >= width*height; UV = UV - 2) {
            rotated[i] = data[UV-1];
            i++;
            rotated[i] = data[UV];
            i++;
        }

        return rotated;
    }

    //转置后旋转180度
    private static byte[] rotateYuv270(byte[] data, int width, int height) {
        byte[] rotated = null;

        byte[] yuv = data;
        // cx 为 UV 数据的起始位置，cy 为 UV 数据的行数
        int cx, cy;

        // cx is the offset where chroma starts and cy the number of chroma rows; for 640x480 that
        // is 307200 and 240.
        if (width == 0 && height == 0) {
            cy = 0; cx = 0;
        } else {
            cx = width * height; cy = height >> 1;
        }

        byte[] tmp = new byte[width * height * 3 / 2];
        // 转置 Y
        int i = 0;
        // Plain transpose: column x becomes output row x, with no reversal.
        for (int x = 0; x < width; x++) {
            int offset = 0;
            for (int y = 0; y < height; y++) {
                tmp[i] = yuv[offset + x];
                i++;
                offset += width;
            }
        }

        // 转置 UV，每次取一对
        for (int x = 0; x < width; x += 2) {
            int offset = cx;
            for (int y = 0; y < cy; y++) {
                tmp[i] = yuv[offset + x];
                tmp[i + 1] = yuv[offset + x + 1];
                i += 2;
                offset += width;
            }
        }

        rotated = new byte[width * height * 3 / 2];
        // Rotate the Y luma
        int Y =0;
        // The transposed buffer then gets the same Y and chroma-pair reversal as rotateYuv180.
        for (int o = width*height-1; o >= 0; o--) {
            rotated[Y] = tmp[o];
            Y++;
        }
        // Rotate the U and V color components
        for (int UV = (width*height*3/2)-1; UV >= width*height; UV = UV - 2) {
            rotated[Y] = tmp[UV-1];
            Y++;
            rotated[Y] = tmp[UV];
            Y++;
        }
        return rotated;

    }

    //裁剪
    private static byte[] cropYuv420(byte[] yuv, int width, int offsetY, int height) {
        // The output holds the first height rows of Y and height/2 chroma rows, all width bytes
        // wide.
        byte[] YUV420sp_Util = new byte[width * height * 3 / 2];

        int indexOut = 0;

        // 处理亮度 Y
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                YUV420sp_Util[indexOut++] = yuv[row * width + col];
            }
        }

        // 处理 UV，从第 offsetY 行开始
        for (int row = offsetY; row < height / 2 + offsetY; row++) {
            for (int col = 0; col < width; col++) {
                YUV420sp_Util[indexOut++] = yuv[row * width + col];
            }
        }

        return YUV420sp_Util;
    }

}
