/*
 * Holds an episode's URI and display fields, sorts the URI by its prefix into remote, asset or
 * local file, and passes through a Parcel field by field. The asset and local-file checks exclude
 * each other, and a URI with none of the known prefixes is none of the three kinds.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.os.Parcel;
import android.os.Parcelable;

// One episode of a playlist: where its audio is and what the screens show of it.
public class AudioItem implements Parcelable
{
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String date;
    public String description;
    // Length in seconds; 0 when unknown.
    public int duration;

    public AudioItem()
    {
    }

    public boolean isRemote()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAssetFile()
    {
        return uri != null && uri.startsWith("file:///android_asset/");
    }

    public boolean isLocalFile()
    {
        return uri != null && !isAssetFile() && (uri.startsWith("file://") || uri.startsWith("/"));
    }

    /**
     * A remote playlist of a stream (m3u, m3u8, pls) rather than an audio file.
     */
    public boolean isLiveStream()
    {
        if (!isRemote())
            return false;
        String path = uri.toLowerCase();
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
    }

    public boolean isSameItem(AudioItem other)
    {
        // Two items without a URI are never the same, not even one item compared with itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    protected AudioItem(Parcel in)
    {
        // Reads in the order writeToParcel writes, so the two must change together.
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        description = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(description);
        out.writeInt(duration);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
