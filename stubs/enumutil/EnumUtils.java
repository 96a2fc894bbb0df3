// Stand-in for the MFlisar changelog library (not served by a registry): its enum helper.
package enumutil;

public final class EnumUtils {
    private EnumUtils() {}

    public static int ordinal(Object value) { return ((Enum<?>) value).ordinal(); }
}
