/*
 * Re-arms the saved alarm once the device finishes booting. It reads the five values AlarmActivity
 * stored and rebuilds the same pending intent. It sets an exact wake-up alarm only when the saved
 * moment is still ahead; a moment already past is just logged. A partial wake lock is held while
 * onReceive runs and released before it returns.
 */
package br.com.dordanex.rvsaplicativo;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Calendar;

public class AlarmDeviceBootReceiver extends android.content.BroadcastReceiver {

    private final String logTag = "ribas:BootReceiver";
    private android.app.PendingIntent pendingIntent;


    private int year, month, day, hour, minute;

    /**
     * Same key layout and -1 defaults as AlarmActivity's loadAlarm, read through the receiver's
     * context instead of an activity.
     */
    private int[] loadAlarm(android.content.Context context){

        android.content.SharedPreferences prefs = context.getSharedPreferences("tiporadio", Context.MODE_PRIVATE);
        int [] response = new int[]{ -1, -1, -1, -1, -1 };
        for(int i = 0; i < 5; i++) {
            response[i] = prefs.getInt("alarm" + i, response[i]);
        }
        return response;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {

        android.util.Log.d(logTag,"onReceiver invocado");

        android.os.PowerManager powerManager = (android.os.PowerManager)context.getSystemService(android.content.Context.POWER_SERVICE);
        android.os.PowerManager.WakeLock powerManagerWakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK,"TAG:alarme");
        powerManagerWakeLock.acquire();

        // Only the boot-completed broadcast restores the alarm; any other action falls through to
        // the logging branch.
        if (intent.getAction().equals(android.content.Intent.ACTION_BOOT_COMPLETED)) {

                int [] data = loadAlarm(context);
                // A first slot of -1 means the alarm was never set or was deactivated, so there is
                // nothing to restore; the lock is released here because this path returns early.
                if(data[0]==-1) {
                    android.util.Log.d(logTag,"Valores de agendamento atrazados");
                    powerManagerWakeLock.release();
                    return; // Se o alarme não foi inicializado o sistema será inicializado normalmente.
                }
                 day = data[0];
                 month = data[1];
                 year = data[2];
                 hour = data[3];
                 minute = data[4];
                android.util.Log.d(logTag,"Valores de agendamento corretos");
                android.content.Intent alarmIntent  = new android.content.Intent(context, AlarmBroadcastReceiver.class);
                alarmIntent.setAction("br.com.dordanex.rvsaplicativo.ACTION_ALARM");
                // Same request code, action and flag as in AlarmActivity, so this pending intent
                // targets the same alarm.
                pendingIntent =  android.app.PendingIntent.getBroadcast(context,0,alarmIntent, android.app.PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // As in AlarmActivity, the calendar starts from now, so seconds and milliseconds
                // keep their current values; the stored month is already 0-based.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                long time = calendar.getTimeInMillis();
                String text = "Alarme Erro";

                // A saved time that passed while the device was off is not scheduled. The log text
                // stays Alarme Erro and the stored values are left untouched.
                if (Calendar.getInstance().before(calendar)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                    text = "Alarme ativado";

                }
                android.util.Log.d(logTag,text);

        } else {
            android.util.Log.d(logTag,intent.getAction());
        }

        powerManagerWakeLock.release();

    } //onReceive
}
