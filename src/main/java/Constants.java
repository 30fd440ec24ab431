/**
 * Holds the two background colours of the record table's rows in a shared static array.
 */
public class Constants {
    protected static final int[] rowColors = new int[] {
        0x00A83C16,
        0x006F290F
    };
}
