/*
 * Stand-in for the equalizer library's settings object, which no registry serves; written from
 * MainActivity's restoreEqualizer and saveEqualizer alone.
 */
package x2;

/**
 * The equalizer settings the dialog works on: each setter pairs with the getter that reads it back
 * (e with a, g with b, h with c, i with d).
 */
public class a_2 {
    private int[] bandLevels;
    private int preset;
    private short bassStrength;
    private short reverbPreset;

    public void e(int[] bandLevels) {
        this.bandLevels = bandLevels;
    }

    public int[] a() {
        return bandLevels;
    }

    public void g(int preset) {
        this.preset = preset;
    }

    public int b() {
        return preset;
    }

    public void h(short bassStrength) {
        this.bassStrength = bassStrength;
    }

    public short c() {
        return bassStrength;
    }

    public void i(short reverbPreset) {
        this.reverbPreset = reverbPreset;
    }

    public short d() {
        return reverbPreset;
    }
}
