/*
 * Supplies the Cast framework's options: the receiver application id from a string resource,
 * relaunching the receiver when it is already running, stopping it when the session ends, a
 * reconnection service, and a media session with default notification options for Cast playback.
 */
package br.com.dordanex.rvsaplicativo;

import android.content.Context;

import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

import com.google.android.gms.cast.LaunchOptions;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

public class mCastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder().build();
        LaunchOptions launchOptions = new LaunchOptions.Builder().setRelaunchIfRunning(true).build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.app_id))
                .setStopReceiverApplicationWhenEndingSession(true)
                .setCastMediaOptions(new CastMediaOptions.Builder()
                        .setMediaSessionEnabled(true)
                        .setNotificationOptions(notificationOptions)
                        .build()
                )
                .setLaunchOptions(launchOptions)
                .setEnableReconnectionService(true)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null is returned, so no session providers are added beyond the Cast framework's own.
        return null;
    }
}
