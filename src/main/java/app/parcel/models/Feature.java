/*
 * Parcelable name-and-version pair that can hold its version in a long field or a legacy int
 * field. getVersion resolves which applies, and equals, hashCode and toString use that resolved
 * value.
 */
package app.parcel.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Feature extends e2.a_2 {
    public static final Parcelable.Creator<Feature> CREATOR = new FeatureParcelCreator();
    private final String name;
    private final int legacyVersion;
    private final long version;

    public Feature(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    public Feature(String name, long version) {
        this.name = name;
        this.version = version;
        // Marks the legacy field as unset; it is read only when version is -1.
        this.legacyVersion = -1;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof Feature) {
            Feature feature = (Feature) other;
            // Names match when equal or both null, and versions are compared after resolution by
            // getVersion.
            return ((getName() != null && getName().equals(feature.getName())) || (getName() == null && feature.getName() == null)) && getVersion() == feature.getVersion();
        }
        return false;
    }

    public long getVersion() {
        long value = this.version;
        // Example: legacyVersion 7 with version -1 reports 7, so it equals a Feature built with
        // version 7 alone.
        return value == -1 ? (long) this.legacyVersion : value;
    }

    @Override
    public final int hashCode() {
        return d2.m_2.b(getName(), getVersion());
    }

    @Override
    public final String toString() {
        d2.m_2.a_2 helper = d2.m_2.c(this);
        helper.a("name", getName());
        helper.a("version", getVersion());
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        int header = e2.b_2.a(parcel);
        e2.b_2.q(parcel, 1, getName(), false);
        // Field 2 keeps the raw legacy value while field 3 holds the resolved version.
        e2.b_2.k(parcel, 2, this.legacyVersion);
        e2.b_2.n(parcel, 3, getVersion());
        e2.b_2.b(parcel, header);
    }
}
