/**
 * Holds two fixed integer codes in a shared static array.
 */
public class Constants {
    protected static final int[] codes = new int[] {
        0x00A83C16,
        0x006F290F
    };
}
