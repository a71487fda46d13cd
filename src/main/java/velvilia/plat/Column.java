package velvilia.plat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One row of an ad's info table, from the "column" object of each element of "table": a title
 * and its content, both HTML.
 */
public class Column implements Parcelable {
    private String title;
    private String context;

    public Column(JSONObject object) {
        title = object.optString("title", "");
        context = object.optString("context", "");
    }

    public static final Creator<Column> CREATOR = new Creator<Column>() {
        @Override
        public Column createFromParcel(Parcel in) {
            return new Column(in);
        }

        @Override
        public Column[] newArray(int size) {
            return new Column[size];
        }
    };

    private Column(Parcel source) {
        title = source.readString();
        context = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(context);
    }

    public String getTitle() {
        return title;
    }

    public String getContext() {
        return context;
    }
}
