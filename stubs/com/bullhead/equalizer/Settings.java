/*
 * Stand-in for the equalizer library's shared state, which no registry serves; written from
 * MainActivity's restoreEqualizer and saveEqualizer alone.
 */
package com.bullhead.equalizer;

/**
 * State shared by the host activity and the equalizer dialog.
 */
public class Settings {
    /** The dialog turns the equalizer on. */
    public static boolean isEqualizerEnabled;
    /** The dialog starts from the band levels in seekbarpos. */
    public static boolean isEqualizerReloaded;
    /** Reverb preset. */
    public static short reverbPreset;
    /** Equalizer preset. */
    public static int presetPos;
    /** Bass boost strength. */
    public static short bassStrength;
    /** Band levels in millibels, one a band. */
    public static int[] seekbarpos;
    /** The settings in use; the dialog keeps every change in it. */
    public static EqualizerModel equalizerModel;
}
