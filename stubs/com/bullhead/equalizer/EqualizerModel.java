/*
 * Stand-in for the equalizer library's settings object, which no registry serves; written from
 * MainActivity's restoreEqualizer and saveEqualizer alone.
 */
package com.bullhead.equalizer;

/**
 * The equalizer settings the dialog works on: each setter pairs with the getter that reads it back.
 */
public class EqualizerModel {
    private int[] bandLevels;
    private int preset;
    private short bassStrength;
    private short reverbPreset;

    public void setSeekbarpos(int[] bandLevels) {
        this.bandLevels = bandLevels;
    }

    public int[] getSeekbarpos() {
        return bandLevels;
    }

    public void setPresetPos(int preset) {
        this.preset = preset;
    }

    public int getPresetPos() {
        return preset;
    }

    public void setBassStrength(short bassStrength) {
        this.bassStrength = bassStrength;
    }

    public short getBassStrength() {
        return bassStrength;
    }

    public void setReverbPreset(short reverbPreset) {
        this.reverbPreset = reverbPreset;
    }

    public short getReverbPreset() {
        return reverbPreset;
    }
}
