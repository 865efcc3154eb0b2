/*
 * Parcelable creator that reads a name (field 1), an IBinder (field 2) and two boolean flags
 * (fields 3 and 4) until the parcel's data position reaches the end value, then builds a
 * ServiceParams. Missing fields keep null or false, and other field numbers go with their header
 * to SafeParcelReader.x.
 */
package app.parcel.models;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.y(parcel);
        IBinder binder = null;
        String name = null;
        boolean firstFlag = false;
        boolean secondFlag = false;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.r(parcel);
            switch (SafeParcelReader.l(header)) {
                case 1:
                    name = SafeParcelReader.f(parcel, header);
                    break;

                case 2:
                    binder = SafeParcelReader.s(parcel, header);
                    break;

                case 3:
                    firstFlag = SafeParcelReader.m(parcel, header);
                    break;

                case 4:
                    secondFlag = SafeParcelReader.m(parcel, header);
                    break;

                default:
                    SafeParcelReader.x(parcel, header);
            }
        }
        SafeParcelReader.k(parcel, end);
        // Arguments follow field order: name, binder, then the flags from fields 3 and 4.
        return new ServiceParams(name, binder, firstFlag, secondFlag);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ServiceParams[i];
    }
}
