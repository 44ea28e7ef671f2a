/*
 * Stand-in for the equalizer library's shared state, which no registry serves; written from
 * MainActivity's restoreEqualizer and saveEqualizer alone.
 */
package x2;

/**
 * State shared by the host activity and the equalizer dialog.
 */
public class e_2 {
    /** The dialog turns the equalizer on. */
    public static boolean a;
    /** The dialog starts from the band levels in f. */
    public static boolean b;
    /** Reverb preset. */
    public static short c;
    /** Equalizer preset. */
    public static int d;
    /** Bass boost strength. */
    public static short e;
    /** Band levels in millibels, one a band. */
    public static int[] f;
    /** The settings in use; the dialog keeps every change in it. */
    public static a_2 g;
}
