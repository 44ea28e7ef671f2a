/*
 * Handles the scheduled alarm broadcast by starting MainActivity with a lock extra set to true,
 * holding a partial wake lock meanwhile. Any other action is only logged.
 */
package br.com.dordanex.rvsaplicativo;

public class AlarmBroadcastReceiver extends android.content.BroadcastReceiver {
    private final String logTag = "ribas:BroadReceiver";

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {

        String log = "";
        android.os.PowerManager powerManager = (android.os.PowerManager)context.getSystemService(android.content.Context.POWER_SERVICE);
        android.os.PowerManager.WakeLock powerManagerWakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK,"TAG:alarme");
        powerManagerWakeLock.acquire();

        if( "br.com.dordanex.rvsaplicativo.ACTION_ALARM".equals(intent.getAction())) {
            log = "ACTION_ALARM recebido";

            android.content.Intent  mainIntent = new android.content.Intent(context, MainActivity.class);
            mainIntent.putExtra("lock",true);
            mainIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no task of its own
            // to start an activity in.
            context.startActivity(mainIntent);

        }else{
            log = "ACTION_ALARM valor: " +  intent.getAction();
        }

        android.util.Log.d(logTag,log);

        powerManagerWakeLock.release();
    }


}
