/*
 * Rebuilds a ConnectionOptions from a parcel, reading field 1 as the enabled flag, 2 as the name,
 * and 3 and 4 as the type and level integers, the same numbers ConnectionOptions.writeToParcel
 * writes. Missing fields default to false, null and 0.
 */
package app.parcel.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        int end = SafeParcelReader.y(parcel);
        int level = 0;
        int type = 0;
        boolean enabled = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.r(parcel);
            switch (SafeParcelReader.l(header)) {
                case 1:
                    enabled = SafeParcelReader.m(parcel, header);
                    break;

                case 2:
                    name = SafeParcelReader.f(parcel, header);
                    break;

                case 3:
                    type = SafeParcelReader.t(parcel, header);
                    break;

                case 4:
                    level = SafeParcelReader.t(parcel, header);
                    break;

                default:
                    SafeParcelReader.x(parcel, header);
                    break;
            }
        }
        SafeParcelReader.k(parcel, end);
        // The constructor re-maps type and level, so a stored type index of 4 comes back as 4 and
        // an out-of-range one such as 9 as 0.
        return new ConnectionOptions(enabled, name, type, level);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionOptions[i];
    }
}
