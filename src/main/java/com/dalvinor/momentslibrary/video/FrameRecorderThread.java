/*
 * Background thread that takes camera frames from a queue, rotates each NV21 buffer according to
 * its format, crops it to the height of the target IplImage, copies it into that image and hands
 * the image to the FrameRecorder. frameQueue is shared with producers and locked on itself for
 * every add and remove, while stopRequested and abortRequested are atomic flags read by the loop.
 * A stop lets queued frames drain before exiting, but an abort exits at once and drops them.
 * Either way release runs at the end. requestStop and abort join this thread, so they must be
 * called from another thread.
 */
package com.dalvinor.momentslibrary.video;

import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 录制线程，负责将帧录制进视频文件。
 */
public final class FrameRecorderThread extends Thread {

    /** FrameQueue 缓冲队列 */
    Queue<Frame> frameQueue = new ArrayDeque<Frame>(10);
    /** 用于录制的帧图像 */
    private opencv_core.IplImage image;
    /** FrameRecorder对象 */
    private FrameRecorder recorder;
    /** 结束录制标识 */
    AtomicBoolean stopRequested = new AtomicBoolean(false);
    /** 异常终止录制标识 */
    AtomicBoolean abortRequested = new AtomicBoolean(false);

    /**
     * 初始化录制任务
     * @param image 用于录制的帧图像
     * @param recorder 保存视频文件的FrameRecorder
     */
    public FrameRecorderThread(opencv_core.IplImage image, FrameRecorder recorder) {
        // With a null recorder the run loop never enters and the thread only releases.
        this.recorder = recorder;
        this.image = image;
    }

    /** 入队帧数据 */
    private void enqueue(Frame frame) {
        // ArrayDeque is not thread-safe, so adds and removes share the queue's lock; the 10 is
        // only the starting capacity.
        synchronized (frameQueue) {
            frameQueue.add(frame);
        }
    }

    /** 录制任务 */
    @Override
    public final void run() {
        try {
            while (!abortRequested.get() && recorder != null) {
                // isEmpty is read without the lock; since only this loop removes, a non-empty
                // result stays true until the remove below.
                if (!this.frameQueue.isEmpty()) {
                    /** 1. 出列首帧数据，并判断时间戳 */
                    Frame frame;
                    synchronized (frameQueue) {
                        frame = frameQueue.remove();
                    }

                    // Frames older than the recorder's current timestamp are dropped; equal ones
                    // pass. With the recorder at 5000, a frame at 4990 is skipped.
                    if (frame.timestamp >= this.recorder.getTimestamp()) {
                        recorder.setTimestamp(frame.timestamp);
                        /** 2. 判断帧格式：格式为 0 时顺时针旋转 90 度，否则转置后旋转 180 度 */
                        byte[] frameData;
                        // Format 0 gets the same clockwise 90 degree turn as
                        // CameraUtils.rotateYuv90, so the result is height wide and width high.
                        if (frame.format == 0) {

                            /** 顺时针旋转 90 度 */
                            byte[] nv21_rotated = null;
                            byte[] yuv = frame.data;
                            int width = frame.width;
                            int height = frame.height;
                            nv21_rotated = new byte[width * height * 3 / 2];
                            // Rotate the Y luma
                            int i = 0;
                            for (int x = 0; x < width; x++) {
                                for (int y = height - 1; y >= 0; y--) {
                                    nv21_rotated[i] = yuv[y * width + x];
                                    i++;
                                }
                            }
                            // Rotate the U and V color components
                            i = width * height * 3 / 2 - 1;
                            int u_i = 0, v_i = 0;
                            for (int x = width - 1; x > 0; x = x - 2) {
                                for (int y = 0; y < height / 2; y++) {
                                    // v_i addresses byte x and u_i byte x-1 of chroma row y,
                                    // written in that order while i moves backwards.
                                    v_i = y * width + x + height * width;
                                    nv21_rotated[i--] = yuv[v_i];
                                    u_i = y * width + (x - 1) + height * width;
                                    nv21_rotated[i--] = yuv[u_i];
                                }
                            }

                            frameData = nv21_rotated;
                        } else {
                            byte[] yuv = frame.data;
                            int width = frame.width;
                            int height = frame.height;

                            byte[] temp_data = new byte[width*height*3/2];

                            // cx 为 UV 数据的起始位置，cy 为 UV 数据的行数
                            int cx, cy;
                            // The zero-size case leaves both loops empty.
                            if (width == 0 && height == 0) {
                                cy = 0;
                                cx = 0;
                            } else {
                                cx = width * height;
                                cy = height >> 1;
                            }

                            // 转置 Y
                            int i = 0;
                            // Transpose first; the 180 degree reversal below completes the turn.
                            for (int x = 0; x < width; x++) {
                                int offset = 0;
                                for (int y = 0; y < height; y++) {
                                    temp_data[i] = yuv[offset + x];
                                    i++;
                                    offset += width;
                                }
                            }

                            // 转置 UV，每次取一对
                            for (int x = 0; x < width; x += 2) {
                                int offset = cx;
                                for (int y = 0; y < cy; y++) {
                                    temp_data[i] = yuv[offset + x];
                                    temp_data[i + 1] = yuv[offset + x + 1];
                                    i += 2;
                                    offset += width;
                                }
                            }

                            // 旋转 180 度
                            byte[] nv21_rotated = new byte[width*height*3/2];
                            int j = 0;
                            // Rotate the Y luma
                            for (int k = width*height-1; k >= 0; k--) {
                                nv21_rotated[j] = temp_data[k];
                                j++;
                            }
                            // Rotate the U and V color components
                            for (int k = width*height*3/2-1; k >= width*height; k -= 2) {
                                nv21_rotated[j++] = temp_data[k-1];
                                nv21_rotated[j++] = temp_data[k];
                            }

                            frameData = nv21_rotated;
                        }

                        /** 3. 按 IplImage 的高度裁剪并填充图像数据 */
                        int frameHeight = frame.height;
                        int frameWidth  = frame.width;
                        int qFrameHeight = image.height();

                        byte[] croppedData = new byte[frameHeight*qFrameHeight*3/2];
                        int FrameSize = 0;
                        for (int i = 0; i < qFrameHeight; i++) {
                            for (int j = 0; j < frameHeight; j++) {
                                croppedData[FrameSize] = frameData[i*frameHeight+j];
                                FrameSize++;
                            }
                        }
                        // UV 数据从第 frameWidth 行开始
                        int uvHeight = qFrameHeight/2;
                        // After rotation the Y plane has frameWidth rows, so chroma begins at row
                        // frameWidth; for 640 that is index 640*480.
                        for (int i = frameWidth; i < (uvHeight+frameWidth) ; i++) {
                            for (int j = 0; j < frameHeight; j++) {
                                croppedData[FrameSize] = frameData[i*frameHeight+j];
                                FrameSize++;
                            }
                        }
                        // The image buffer must have room for all of croppedData, or ByteBuffer.put
                        // throws BufferOverflowException.
                        image.getByteBuffer().put(croppedData);

                        try {
                            // Recording locks on the recorder object; a failed record is only
                            // printed and the loop moves on to the next frame.
                            synchronized (this.recorder) {
                                recorder.record(image);
                            }
                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    // The stop flag is checked only when the queue is empty, so every frame queued
                    // before the stop is still recorded.
                    if (stopRequested.get()) break;
                    try {
                        // Polls every 10 ms while idle instead of waiting on the queue.
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            // Runs on normal exit and on any exception thrown from the loop, such as an index
            // error from mismatched frame sizes.
            release();
        }
    }

    /** 设置结束标识 */
    private void requestStop() {
        // join blocks until run has drained the queue and released; called from this thread itself
        // it would never return.
        stopRequested.set(true);
        try {
            join();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /** 设置异常终止标识 */
    private void abort() {
        abortRequested.set(true);
        try {
            join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 释放队列、Recorder对象 */
    private void release() {
        // Drops this thread's reference to the recorder and any frames still queued.
        recorder = null;
        frameQueue.clear();
    }
}
