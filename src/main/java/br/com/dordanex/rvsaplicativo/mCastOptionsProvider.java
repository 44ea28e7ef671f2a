package br.com.dordanex.rvsaplicativo;

import android.content.Context;

import com.google.android.gms.cast.framework.media.a_2;
import com.google.android.gms.cast.framework.media.h_2;

import java.util.List;

import u3.f_2;

import v3.c_2;
import v3.i_2;
import v3.v_2;

/**
 * Cast options provider, named by the app's manifest metadata. It supplies the receiver app id
 * from R.string.app_id.
 */
public class mCastOptionsProvider implements i_2 {

    @Override
    public c_2 getCastOptions(Context context) {
        h_2 notificationOptions = new h_2.a_2().a();
        // Launch options are built with a single boolean flag set to true.
        f_2 launchOptions = new f_2.a_2().b(true).a();
        return new c_2.a_2()
                .e(context.getString(R.string.app_id))
                .g(true)
                .b(new a_2.a_3()
                        .b(true)
                        .c(notificationOptions)
                        .a()
                )
                .d(launchOptions)
                .c(true)
                .a();
    }

    @Override
    public List<v_2> getAdditionalSessionProviders(Context context) {
        // No extra session providers are used; null is returned instead of an empty list.
        return null;
    }
}
