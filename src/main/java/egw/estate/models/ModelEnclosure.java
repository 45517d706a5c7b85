/*
 * Holds the columns that describe one downloadable file and lets it travel between Android
 * components as a Parcelable. ORMLite maps the annotated fields onto each subclass's table.
 * writeToParcel and CREATOR must handle the id and the five fields in the same order, or the
 * values read back land in the wrong fields.
 */
package egw.estate.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * A file named by the store: its URL, SHA-1 hash, length in bytes, MIME type and name. The
 * columns become part of each subclass's table.
 */
public class ModelEnclosure extends Model implements Parcelable {
    /**
     * These names are used in the annotations below. Changing one changes the column name ORMLite
     * expects in every subclass's table.
     */
    public static final String COL_URL = "url";
    public static final String COL_HASH = "hash";
    public static final String COL_LENGTH = "length";
    public static final String COL_MIME_TYPE = "mime_type";
    public static final String COL_NAME = "name";

    @DatabaseField(columnName = COL_URL)
    private String url;

    @DatabaseField(columnName = COL_HASH)
    private String hash;

    @DatabaseField(columnName = COL_LENGTH)
    private int length;

    @DatabaseField(columnName = COL_MIME_TYPE)
    private String mimeType;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    public ModelEnclosure() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The order is id, url, hash, length, mimeType, name. createFromParcel reads them in exactly
     * this order, and a new field must be added at the same place in both.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(url);
        out.writeString(hash);
        out.writeInt(length);
        out.writeString(mimeType);
        out.writeString(name);
    }

    /**
     * The creator builds a plain ModelEnclosure. An object read back through it carries only the
     * id and these five fields, whatever class wrote it.
     */
    public static final Parcelable.Creator<ModelEnclosure> CREATOR = new Parcelable.Creator<ModelEnclosure>() {
        public ModelEnclosure createFromParcel(Parcel in) {
            ModelEnclosure enclosure = new ModelEnclosure();
            // id is the field inherited from Model; it is restored first, because it was written
            // first.
            enclosure.id = in.readInt();
            enclosure.url = in.readString();
            enclosure.hash = in.readString();
            enclosure.length = in.readInt();
            enclosure.mimeType = in.readString();
            enclosure.name = in.readString();
            return enclosure;
        }

        // Arrays of the given size hold nulls until filled.
        public ModelEnclosure[] newArray(int size) {
            return new ModelEnclosure[size];
        }
    };
}
