package com.dalvinor.momentslibrary.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 从相机获取的视频帧数据
 **/
public final class Frame implements Parcelable {
    /** 帧数据 */
    byte[] data;
    /** 帧时间戳 */
    long timestamp;
    /** 帧长度 */
    int dataLength;
    String label;
    /** 帧格式 */
    int format;
    /** 帧宽度 */
    int width;
    /** 帧高度 */
    int height;

    /** 默认的构造函数  */
    public Frame() {
        // Leaves format, width and height at 0.
        dataLength = 0;
        data = new byte[0];
        timestamp = 0;
        label = null;
    }

    /**
     * @param data 帧图像数据
     * @param timestamp 当前帧时间戳
     * @param format 帧格式
     * @param width 帧宽度
     * @param height 帧高度
     */
    public Frame(byte[] data, long timestamp, int format, int width, int height){
        // The array is stored, not copied, and dataLength stays 0.
        this.data = data;
        this.timestamp = timestamp;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    private byte[] getData() {
        return data;
    }

    private long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes timestamp, dataLength, data, label, format, width and height in that order.
        out.writeLong(timestamp);
        out.writeInt(dataLength);
        out.writeByteArray(data);
        out.writeString(label);
        out.writeInt(format);
        out.writeInt(width);
        out.writeInt(height);
    }

    public static final Parcelable.Creator<Frame> CREATOR = new FrameCreator();

    /**
     * Reads must follow the write order. The data array is created with the length stored in the
     * parcel.
     */
    private void readFromParcel(Parcel in) {
        timestamp = in.readLong();
        dataLength = in.readInt();
        data = in.createByteArray();
        label = in.readString();
        format = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    private static final class FrameCreator implements Parcelable.Creator<Frame> {
        @Override
        public Frame createFromParcel(Parcel in) {
            Frame frame =  new Frame();
            frame.readFromParcel(in);
            return frame;
        }

        @Override
        public Frame[] newArray(int size) {
            return new Frame[size];
        }
    }
}
