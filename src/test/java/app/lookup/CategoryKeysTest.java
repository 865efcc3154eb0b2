/*
 * Checks the media-id key format: categories joined by '/', then '|' and the value. It also checks
 * that a category holding either separator is refused.
 */
package app.lookup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The media-id keys that the browse tree of the service is built from. */
public class CategoryKeysTest {

    @Test
    public void keyRoundTripsCategoriesAndValue() {
        String key = CategoryKeys.buildKey("track|1", "__BY_GENRE__", "Silence");
        // The value "track|1" has its own '|', and getValue still returns it whole, so the key
        // splits only at the first '|'.
        assertEquals("__BY_GENRE__/Silence|track|1", key);
        assertArrayEquals(new String[] {"__BY_GENRE__", "Silence"}, CategoryKeys.getCategories(key));
        assertEquals("Silence", CategoryKeys.getSubcategory(key));
        assertEquals("track|1", CategoryKeys.getValue(key));
        assertFalse(CategoryKeys.isPlainCategory(key));
        // A key built with a null value is a plain category, and a bare category yields a null
        // value.
        assertTrue(CategoryKeys.isPlainCategory(CategoryKeys.buildKey(null, "__ROOT__")));
        assertNull(CategoryKeys.getValue("__ROOT__"));
    }

    @Test
    public void categoryWithSeparatorIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> CategoryKeys.buildKey("x", "a/b"));
        assertThrows(IllegalArgumentException.class, () -> CategoryKeys.buildKey("x", "a|b"));
    }
}
