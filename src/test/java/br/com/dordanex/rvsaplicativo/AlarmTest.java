/*
 * Robolectric tests drive AlarmActivity through its date and time fields and its activate and
 * deactivate buttons. Each outcome is checked in three places: the latest toast, the "tiporadio"
 * preferences, and the AlarmManager shadow. Helpers type a Calendar into the fields the way the
 * pickers format it, or write the five saved alarm keys directly so the boot receiver has
 * something to read. One test follows a scheduled alarm to its end: it sends the alarm's
 * PendingIntent, launches the MainActivity intent that results through Host, and waits until
 * Servico plays.
 */
package br.com.dordanex.rvsaplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * JUnit builds a new instance for each test, so these fields, and the current time held in
     * when, are fresh for every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Starts at the moment the test instance is built. Tests move it with Calendar.add to get a
     * past or future target; for example, add(MINUTE, -1) gives one minute ago.
     */
    private final Calendar when = Calendar.getInstance();
    /**
     * Only the test that launches MainActivity from the fired alarm assigns this field; in every
     * other test it stays null.
     */
    private Host host;

    @After
    public void leave() {
        // Closing ends the activity and the service, so playback does not run on into the next
        // test.
        if (host != null) {
            host.close();
        }
    }

    private AlarmActivity open() {
        return Robolectric.buildActivity(AlarmActivity.class).setup().get();
    }

    /**
     * Writes the month 1-based and without zero padding, and adds a fixed ":00" for seconds, as
     * the pickers do. For example, 9 March 2031 at 07:05 becomes "9-3-2031" and "7:5:00".
     */
    private void fill(AlarmActivity activity, Calendar at) {
        ((EditText) activity.findViewById(R.id.in_date)).setText(at.get(Calendar.DAY_OF_MONTH) + "-" + (at.get(Calendar.MONTH) + 1) + "-" + at.get(Calendar.YEAR));
        ((EditText) activity.findViewById(R.id.in_time)).setText(at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + ":00");
    }

    private String field(AlarmActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Stores day, zero-based month, year, hour of day and minute under keys alarm0 to alarm4. The
     * boot test relies on this layout to get back an alarm at the same minute as when.
     */
    private void save(Calendar at) {
        SharedPreferences.Editor editor = app.getSharedPreferences("tiporadio", 0).edit();
        int[] values = {at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.MONTH), at.get(Calendar.YEAR), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)};
        for (int i = 0; i < 5; i++) {
            editor.putInt("alarm" + i, values[i]);
        }
        // commit writes synchronously, so the boot broadcast sent right after this call sees the
        // values.
        editor.commit();
    }

    @Test
    public void overlayDialogAndPickersFillTheFields() {
        AlarmActivity activity = open();
        // This test does not grant the overlay permission, so opening the activity shows an
        // AlertDialog. Its positive button has to lead to the overlay settings screen.
        AlertDialog overlay = (AlertDialog) ShadowDialog.getLatestDialog();
        overlay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted click work before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.btn_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 is March and the field shows "3".
        date.updateDate(2031, 2, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9-3-2031", field(activity, R.id.in_date));
        activity.findViewById(R.id.btn_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The minute 5 is written without padding, which gives "7:5:00".
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7:5:00", field(activity, R.id.in_time));
    }

    @Test
    public void activateSavesAndSetsOneExactWakeUpAlarmThatOpensThePlayingRadio() throws Exception {
        // With both permissions granted, no overlay dialog appears and activation goes on to
        // schedule the alarm.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Two days ahead keeps the target in the future whatever the time of day.
        when.add(Calendar.DAY_OF_MONTH, 2);
        AlarmActivity activity = open();
        assertNull(ShadowDialog.getLatestDialog());
        fill(activity, when);
        activity.findViewById(R.id.btn_ativar).performClick();
        assertEquals("Alarme agendado com sucesso", ShadowToast.getTextOfLatestToast());
        // alarm4 holds the minute, so finding it here proves that activation saved the alarm.
        assertEquals(when.get(Calendar.MINUTE), app.getSharedPreferences("tiporadio", 0).getInt("alarm4", -1));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Compared in whole minutes because fill drops the seconds that when still carries. For
        // example, a when of 12:34:56 and a trigger of 12:34:00 both floor to the same minute.
        assertEquals(when.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        // A single entry shows that activating did not leave a second alarm behind.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // A newly opened activity must read the saved alarm back into the same date and time text.
        AlarmActivity reopened = open();
        assertEquals(field(activity, R.id.in_date), field(reopened, R.id.in_date));
        assertEquals(field(activity, R.id.in_time), field(reopened, R.id.in_time));
        // The alarm fires.
        alarm.operation.send();
        // Idling delivers the PendingIntent, which leads to MainActivity being started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The "lock" extra marks a start that comes from the alarm; the launched MainActivity must
        // then set the two window flags checked below.
        assertTrue(started.getBooleanExtra("lock", false));
        host = new Host().launch(started);
        int flags = host.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        // Waits up to 10000 ms of app time for Servico to report that it is playing.
        assertTrue(host.runUntil(10000, Servico::isPlaying));
    }

    @Test
    public void activateRefusals() {
        ShadowSettings.setCanDrawOverlays(true);
        AlarmActivity activity = open();
        activity.findViewById(R.id.btn_ativar).performClick();
        assertEquals("Selecione uma data para ativar o alarme", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.in_date)).setText("1-1-2030");
        activity.findViewById(R.id.btn_ativar).performClick();
        assertEquals("Selecione a hora e os minutos para ativar o alarme", ShadowToast.getTextOfLatestToast());
        // One minute before now fails the check that the time is not in the past.
        when.add(Calendar.MINUTE, -1);
        fill(activity, when);
        activity.findViewById(R.id.btn_ativar).performClick();
        assertEquals("Erro: A data e hora selecionada é anterior a data atual", ShadowToast.getTextOfLatestToast());
        // One day after that moment lies about a day minus a minute ahead, so only the exact-alarm
        // permission is still missing.
        when.add(Calendar.DAY_OF_MONTH, 1);
        fill(activity, when);
        activity.findViewById(R.id.btn_ativar).performClick();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNotEquals("Alarme agendado com sucesso", ShadowToast.getTextOfLatestToast());
        // The default of -1 coming back shows that the refused activation saved nothing.
        assertEquals(-1, app.getSharedPreferences("tiporadio", 0).getInt("alarm4", -1));
    }

    @Test
    public void deactivateCancelsClearsAndStoresMinusOne() {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmActivity activity = open();
        // With nothing scheduled, deactivating only shows a toast.
        activity.findViewById(R.id.btn_desativar).performClick();
        assertEquals("O alarme já está desativado", ShadowToast.getTextOfLatestToast());
        // Three hours ahead gives a future alarm to cancel.
        when.add(Calendar.HOUR_OF_DAY, 3);
        fill(activity, when);
        activity.findViewById(R.id.btn_ativar).performClick();
        activity.findViewById(R.id.btn_desativar).performClick();
        assertEquals("Alarme desativado com sucesso", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("", field(activity, R.id.in_date));
        // The default here is 0, so a missing key would fail; each of the five keys must hold -1.
        for (int i = 0; i < 5; i++) {
            assertEquals(-1, app.getSharedPreferences("tiporadio", 0).getInt("alarm" + i, 0));
        }
    }

    @Test
    public void bootSetsASavedFutureAlarmAgainAndNothingElse() {
        // A boot with no saved alarm schedules nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Five minutes in the past: the alarm is saved, but the boot must not set it again.
        when.add(Calendar.MINUTE, -5);
        save(when);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // One day after that lies in the future, so the boot sets the alarm for the same minute.
        when.add(Calendar.DAY_OF_MONTH, 1);
        save(when);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(when.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        // Android 12 refuses a pending intent that states no mutability.
        assertTrue((shadowOf(alarm.operation).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }
}
