/*
 * Builds and parses string keys of the form "cat1/cat2|value": categories are joined by '/', and
 * an optional value follows a single '|'. Each parser splits on the first '|' only, so a value may
 * itself contain '|' or '/'.
 */
package app.lookup;

public abstract class CategoryKeys {
    public static String buildKey(String value, String... categories) {
        StringBuilder key = new StringBuilder();
        if (categories!=null) {
            for (int i=0; i<categories.length; i++) {
                // Null categories pass this check and are appended as the text "null". Example:
                // buildKey("x", "a", "b") yields "a/b|x".
                if (!isValidCategory(categories[i]))
                    throw new IllegalArgumentException("Invalid category: "+categories[i]);
                key.append(categories[i]);
                if (i<categories.length-1)
                    key.append('/');
            }
        }
        // With a null value no '|' is written, so isPlainCategory reports the key as plain.
        if (value!=null) {
            key.append('|');
            key.append(value);
        }
        return key.toString();
    }

    public static String getSubcategory(String key) {
        String[] categories = getCategories(key);
        // Returns a result only when the key holds exactly two categories; "a|x" or "a/b/c|x" give
        // null.
        return (categories.length==2)? categories[1] : null;
    }

    public static String getValue(String key) {
        int ipos = key.indexOf('|');
        if (ipos>=0)
            return key.substring(ipos+1);
        return null;
    }

    public static String[] getCategories(String key) {
        int ipos = key.indexOf('|');
        if (ipos>=0)
            key = key.substring(0, ipos);
        // An empty key gives a one-element array holding "".
        return key.split(String.valueOf('/'));
    }

    public static boolean isPlainCategory(String key) {
        return key.indexOf('|')<0;
    }

    private static boolean isValidCategory(String category) {
        return (category==null) || (category.indexOf('/')<0 && category.indexOf('|')<0);
    }
}
