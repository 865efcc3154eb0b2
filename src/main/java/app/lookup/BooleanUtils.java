/*
 * Converts between primitive booleans and Boolean objects, treating a null Boolean as false.
 */
package app.lookup;

public abstract class BooleanUtils {
    public static Boolean boxBoolean(boolean value) {
        return value? Boolean.TRUE : Boolean.FALSE;
    }

    public static boolean isTrue(Boolean value) {
        if (value==null)
            return false;
        return value;
    }
}
