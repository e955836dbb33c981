/*
 * Holds a bundle key constant shared by fragments and their callers.
 */
package utils;

/** Argument keys shared by fragments and the screens that create them. */
public class FragmentArgs {

    public static final String IS_EMBEDDED = "IS_EMBEDDED";
}
