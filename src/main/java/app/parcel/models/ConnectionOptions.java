/*
 * Parcelable value holding an enabled flag, a name and two integer indexes, written by
 * writeToParcel and rebuilt by ConnectionRequestCreator from the same four field numbers.
 */
package app.parcel.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionOptions extends e2.a_2 {
    public static final Parcelable.Creator<ConnectionOptions> CREATOR = new ConnectionRequestCreator();

    private final boolean enabled;

    private final String name;

    private final int typeIndex;

    private final int levelIndex;

    ConnectionOptions(boolean enabled, String name, int type, int level) {
        this.enabled = enabled;
        this.name = name;
        // ResultCodeMapper.indexToValue returns type + 1 for type 0 to 5 and 1 otherwise, so type
        // 3 stays 3 while type 9 becomes 0.
        this.typeIndex = ResultCodeMapper.indexToValue(type) -1;
        this.levelIndex = LevelMapper.indexToValue(level) -1;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final int getLevelIndex() {
        return LevelMapper.indexToValue(this.levelIndex);
    }

    public final int getTypeIndex() {
        // Maps the stored index back through ResultCodeMapper, giving typeIndex + 1, so 1 to 6.
        return ResultCodeMapper.indexToValue(this.typeIndex);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = e2.b_2.a(parcel);
        e2.b_2.c(parcel, 1, isEnabled());
        e2.b_2.q(parcel, 2, getName(), false);
        // Stores the raw indexes rather than the getter values; the creator feeds them back into
        // the constructor, which leaves a type index of 0 to 5 unchanged.
        e2.b_2.k(parcel, 3, this.typeIndex);
        e2.b_2.k(parcel, 4, this.levelIndex);
        e2.b_2.b(parcel, header);
    }
}
