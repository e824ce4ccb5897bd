package com.beltatra.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What is shared or forwarded into a chat: a stream (uri with its MIME type), a link (url, title,
 * description, imageUrl) or text, with where it came from.
 */
public class ForwardInfo implements Parcelable {
    public String type;
    public Uri uri;
    public String title;
    public String url;
    public String description;
    public String imageUrl;
    public String content;
    public String fromName;
    public int flag;

    public ForwardInfo() {
    }

    private ForwardInfo(Parcel in) {
        type = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        url = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        content = in.readString();
        fromName = in.readString();
        flag = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeParcelable(uri, flags);
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(imageUrl);
        out.writeString(content);
        out.writeString(fromName);
        out.writeInt(flag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ForwardInfo> CREATOR = new Creator<ForwardInfo>() {
        @Override
        public ForwardInfo createFromParcel(Parcel in) {
            return new ForwardInfo(in);
        }

        @Override
        public ForwardInfo[] newArray(int size) {
            return new ForwardInfo[size];
        }
    };
}
