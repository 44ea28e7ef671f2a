/*
 * Stand-in for the equalizer library's stored settings, which no registry serves; written from
 * MainActivity's restoreEqualizer and saveEqualizer alone. Gson writes and reads its fields.
 */
package w2;

public class b_2 {
    /** Reverb preset. */
    public short a;
    /** Equalizer preset. */
    public int b;
    /** Bass boost strength. */
    public short c;
    /** Band levels in millibels, one a band. */
    public int[] d;
}
