package app.viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import y4.l_2;

/**
 * A class that passes information to a factory or may be used to store data
 * relevant to the creation of a single model instance.
 */
public abstract class CreationExtras {
    /**
     * Insertion-ordered map. getExtras hands out this live map, and subclasses read and write
     * entries through it.
     */
    private final Map extras = new LinkedHashMap();

    public final Map getExtras() {
        return extras;
    }

    /**
     * Retrieves an element associated with a given {@link Key}.
     *
     * @param key - the key for which the element should be returned
     * @return an element associated with a given {@link Key}.
     */
    public abstract Object get(Key key);

    /**
     * A key for data stored in a {@link CreationExtras}.
     */
    public interface Key {
    }

    /**
     * Shared stateless instance whose get always returns null for any key.
     */
    public static final class EmptyCreationExtras extends CreationExtras {
        public static final EmptyCreationExtras INSTANCE = new EmptyCreationExtras();

        private EmptyCreationExtras() {
        }

        @Override
        public Object get(Key key) {
            // The key is checked even though it is never used for a lookup.
            l_2.f(key, "key");
            return null;
        }
    }
}
