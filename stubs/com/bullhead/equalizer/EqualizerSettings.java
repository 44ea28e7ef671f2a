/*
 * Stand-in for the equalizer library's stored settings, which no registry serves; written from
 * MainActivity's restoreEqualizer and saveEqualizer alone. Gson writes and reads its fields, under
 * the keys that settings already stored carry.
 */
package com.bullhead.equalizer;

import com.google.gson.annotations.SerializedName;

public class EqualizerSettings {
    /** Reverb preset. */
    @SerializedName("a")
    public short reverbPreset;
    /** Equalizer preset. */
    @SerializedName("b")
    public int presetPos;
    /** Bass boost strength. */
    @SerializedName("c")
    public short bassStrength;
    /** Band levels in millibels, one a band. */
    @SerializedName("d")
    public int[] seekbarpos;
}
