package cn.com.garrolix.corelib.ocr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recognised business card, handed between screens as a Parcelable; no field is read here.
 */
public class VCard implements Parcelable {

    public VCard() {
    }

    protected VCard(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VCard> CREATOR = new Creator<VCard>() {
        @Override
        public VCard createFromParcel(Parcel in) {
            return new VCard(in);
        }

        @Override
        public VCard[] newArray(int size) {
            return new VCard[size];
        }
    };
}
