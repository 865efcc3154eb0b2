package app.viewmodel;

import y4.g_2;
import y4.l_2;

/**
 * A mutable version of a {@link CreationExtras} class.
 *
 */
public final class MutableCreationExtras extends CreationExtras {

    /**
     * It initialises an empty instance of {@link CreationExtras}
     */
    public MutableCreationExtras() {
        // Mask bit 0 is set, so EmptyCreationExtras is copied and the null argument is never read.
        this(null, 1, null);
    }

    /**
     * It initialises an instance of {@link CreationExtras}
     * with the elements from the passed {@link CreationExtras}
     *
     * @param initialExtras a class from which elements should be copied.
     */
    public MutableCreationExtras(CreationExtras initialExtras) {
        super();
        l_2.f(initialExtras, "initialExtras");
        // Copies the entries once. Later changes to initialExtras do not show here, but the stored
        // values are shared references.
        this.getExtras().putAll(initialExtras.getExtras());
    }

    /**
     * Uses empty extras instead of the given ones when bit 0 of the mask is set.
     */
    public MutableCreationExtras(CreationExtras initialExtras, int mask, g_2 marker) {
        // For example, a mask of 1 or 3 ignores initialExtras, while 0 or 2 copies it.
        this((mask & 1) != 0 ? CreationExtras.EmptyCreationExtras.INSTANCE : initialExtras);
    }

    @Override
    public Object get(Key key) {
        l_2.f(key, "key");
        return this.getExtras().get(key);
    }

    /**
     * Stores data associated with a specified {@link Key}
     *
     * @param key     the key that will be used to retrieve the data later on
     * @param element an element stored in a {@link CreationExtras}
     */
    public final void set(Key key, Object element) {
        l_2.f(key, "key");
        // Replaces any earlier value for the same key. A null element reads back the same as an
        // absent key.
        this.getExtras().put(key, element);
    }
}
