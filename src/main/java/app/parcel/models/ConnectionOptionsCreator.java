/*
 * Parcelable creator that reads a parcel field by field until its data position reaches the end
 * value, collecting a name, an IBinder and four boolean flags, and builds a ConnectionParams from
 * them. Fields absent from the parcel keep their defaults: null for the name and binder, false for
 * each flag.
 */
package app.parcel.models;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        boolean firstFlag;
        int end = SafeParcelReader.y(parcel);
        String name = null;
        IBinder binder = null;
        boolean secondFlag = false;
        boolean thirdFlag = false;
        firstFlag = false;

        boolean fourthFlag = false;

        // Each pass reads a header and switches on the field number taken from it; cases 1 to 6
        // fill the matching local.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.r(parcel);
            switch (SafeParcelReader.l(header)) {
                case 1:
                    name = SafeParcelReader.f(parcel, header);
                    break;

                case 2:
                    firstFlag = SafeParcelReader.m(parcel, header);
                    break;

                case 3:
                    secondFlag = SafeParcelReader.m(parcel, header);
                    break;

                case 4:
                    binder = SafeParcelReader.s(parcel, header);
                    break;

                case 5:
                    thirdFlag = SafeParcelReader.m(parcel, header);
                    break;

                case 6:
                    fourthFlag = SafeParcelReader.m(parcel, header);
                    break;

                // Any field number other than 1 to 6 is handed to SafeParcelReader.x with its
                // header instead of being stored.
                default:
                    SafeParcelReader.x(parcel, header);
            }
        }
        SafeParcelReader.k(parcel, end);

        // Argument order differs from field order: the flags from fields 2 and 3 come before the
        // binder from field 4.
        return new ConnectionParams(name, firstFlag, secondFlag, binder, thirdFlag, fourthFlag);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ConnectionParams[i];
    }
}
