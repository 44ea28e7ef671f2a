/*
 * Stand-in for the equalizer library's dialog, which no registry serves; written from
 * MainActivity's equalizer menu item alone. It shows one control a band of an
 * android.media.audiofx.Equalizer on the given audio session and keeps each change in Settings.
 */
package com.bullhead.equalizer;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Builds a dialog with only one slider for each equalizer band; it never reads or sets the preset,
 * bass boost or reverb values in Settings, whereas the library's dialog also offers controls for
 * presets, bass boost and reverb.
 */
public class DialogEqualizerFragment extends DialogFragment {
    private Equalizer equalizer;

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Takes the audio session and the colours, then gives the dialog. */
    public static class Builder {
        private final Bundle arguments = new Bundle();

        public Builder setAudioSessionId(int audioSessionId) {
            arguments.putInt("session", audioSessionId);
            return this;
        }

        public Builder themeColor(int color) {
            arguments.putInt("primary", color);
            return this;
        }

        public Builder textColor(int color) {
            arguments.putInt("text", color);
            return this;
        }

        public Builder accentAlpha(int color) {
            arguments.putInt("playingCard", color);
            return this;
        }

        public Builder darkColor(int color) {
            arguments.putInt("primaryDark", color);
            return this;
        }

        public Builder setAccentColor(int color) {
            arguments.putInt("secondary", color);
            return this;
        }

        public DialogEqualizerFragment build() {
            DialogEqualizerFragment dialog = new DialogEqualizerFragment();
            dialog.setArguments(arguments);
            return dialog;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle colors = requireArguments();
        equalizer = new Equalizer(0, colors.getInt("session"));
        equalizer.setEnabled(Settings.isEqualizerEnabled);
        short[] reported = equalizer.getBandLevelRange();
        // An effect that reports no range (Robolectric's) gets the usual -15 dB to +15 dB.
        short[] range = reported[0] < reported[1] ? reported : new short[]{-1500, 1500};
        int[] levels = new int[equalizer.getNumberOfBands()];
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(colors.getInt("primary"));
        TextView header = new TextView(requireContext());
        header.setText("Equalizador");
        header.setTextColor(colors.getInt("text"));
        header.setBackgroundColor(colors.getInt("primaryDark"));
        layout.addView(header);
        for (short band = 0; band < levels.length; band++) {
            // Starts from the stored levels when there are some for this band, else flat.
            boolean stored = Settings.isEqualizerReloaded && Settings.seekbarpos != null && band < Settings.seekbarpos.length;
            levels[band] = stored ? Settings.seekbarpos[band] : 0;
            equalizer.setBandLevel(band, (short) levels[band]);
            TextView label = new TextView(requireContext());
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            label.setTextColor(colors.getInt("text"));
            SeekBar bar = new SeekBar(requireContext());
            bar.setMax(range[1] - range[0]);
            bar.setProgress(levels[band] - range[0]);
            bar.setProgressTintList(ColorStateList.valueOf(colors.getInt("secondary")));
            bar.setThumbTintList(ColorStateList.valueOf(colors.getInt("playingCard")));
            short index = band;
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    levels[index] = progress + range[0];
                    equalizer.setBandLevel(index, (short) levels[index]);
                    Settings.seekbarpos = levels;
                    Settings.isEqualizerReloaded = true;
                    Settings.equalizerModel.setSeekbarpos(levels);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(label);
            layout.addView(bar);
        }
        return new AlertDialog.Builder(requireContext()).setView(layout).setPositiveButton("Fechar", null).create();
    }
}
