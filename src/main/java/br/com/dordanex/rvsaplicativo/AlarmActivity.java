/*
 * Lets the user pick a date and time, then schedules one exact wake-up alarm that broadcasts to
 * AlarmBroadcastReceiver, or cancels it. onCreate wires the four buttons to onClick and restores
 * any saved alarm from shared preferences into the text fields and picker defaults. It also builds
 * the single pending intent that both activation and cancellation use. The chosen values are
 * stored as five ints under keys alarm0 to alarm4, the layout AlarmDeviceBootReceiver reads to
 * re-arm the alarm after a reboot, and -1 marks no alarm. While drawing over other apps is not
 * allowed, onCreate shows a dialog that offers to open that setting.
 */
package br.com.dordanex.rvsaplicativo;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {



    /**
     * Variaveis internas do programa
     */

    private static int overlayRequestCode = 0x155D;

    private final String logTag = "ribas:AlarmeActivity";
    /**
     * Built once in onCreate and reused by both activate and deactivate, so cancel removes exactly
     * the alarm that activate set.
     */
    private android.app.PendingIntent pendingIntent;

    Button dateButton;
    Button timeButton;
    EditText dateInput;
    EditText timeInput;
    Button activateButton;
    Button deactivateButton;

    /**
     * Variaveis agendamento*
     */

    private int year, month, day, hour, minute;


    /**
     * Opens the system overlay-permission screen only while the permission is still missing; the
     * outcome arrives in onActivityResult.
     */
    private void requestOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Intent intentRequest = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivityForResult(intentRequest, overlayRequestCode);
        }
    }
    /**
     * Stores day, 0-based month, year, hour and minute under keys alarm0 to alarm4 in that order.
     * commit writes synchronously, so the values are persisted before the success toast. Passing
     * -1 for every field marks the alarm as cleared.
     */
    private void saveAlarm(int dayAlarm, int monthAlarm, int yearAlarm, int hourAlarm, int minuteAlarm ){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("tiporadio", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putInt("alarm0",dayAlarm);
        spEditor.putInt("alarm1",monthAlarm);
        spEditor.putInt("alarm2",yearAlarm);
        spEditor.putInt("alarm3",hourAlarm);
        spEditor.putInt("alarm4",minuteAlarm);

        spEditor.commit();
    }
    private void showToast(String text){
        android.widget.Toast.makeText(getApplicationContext(),text,android.widget.Toast.LENGTH_LONG).show();
    }
    /**
     * Reads the five slots back in the same order saveAlarm writes them; any slot never written
     * stays -1, so a fresh install returns all -1.
     */
    private int[] loadAlarm(){

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("tiporadio", Context.MODE_PRIVATE);
        int [] response = new int[]{ -1, -1, -1, -1, -1 };
        for(int i = 0; i < 5; i++) {
            response[i] = prefs.getInt("alarm" + i, response[i]);
        }
        return response;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only logs when the permission was granted; a refusal changes nothing, and onCreate
        // offers the dialog again on the next launch.
        if (requestCode == overlayRequestCode) {
            if (Settings.canDrawOverlays(this)) {
                android.util.Log.d(logTag,"Permissao de overlay autorizada");
            }
        }
    }


    @Override
    public void onClick(View v) {

        if(v  == dateButton) {
            // The dialog opens on the year, month and day fields, which onCreate fills from the
            // saved alarm or from today.
            android.app.DatePickerDialog datePicker = new android.app.DatePickerDialog(this,  new android.app.DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(android.widget.DatePicker view, int year, int month, int date) {
                            // DatePicker months are 0-based, so one is added for display and the
                            // activate branch subtracts it again; month index 2 on day 5 shows as
                            // 5-3-year.
                            dateInput.setText( date + "-" + (month + 1) + "-" + year);
                        }
                    },

                    year, month, day);

            datePicker.show();

        }

        if(v== timeButton) {
            android.app.TimePickerDialog timePicker = new android.app.TimePickerDialog(this,  new android.app.TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
                            // Shown in 24-hour form with seconds fixed at 00 and no zero padding,
                            // so 9 and 5 show as 9:5:00; activate reads only the first two
                            // colon-separated parts back as 9 and 5.
                            timeInput.setText(hour + ":" + minute + ":00");
                        }
                    }
                    ,hour, minute,true);
            timePicker.show();
        }
        if(v == activateButton){
            // Both fields must hold text before anything is parsed; an empty field stops here with
            // a toast.
            if( dateInput.length() == 0) {
                showToast("Selecione uma data para ativar o alarme");
                return;
            }
            if (timeInput.length() == 0) {
                showToast("Selecione a hora e os minutos para ativar o alarme");
                return;
            }
            // Date text must be day-month-year and time text hour:minute:seconds, the formats
            // written by the pickers and by onCreate.
            String[] dateParts = dateInput.getText().toString().split("-");
            String[] timeParts = timeInput.getText().toString().split(":");

            int dayAlarm = Integer.parseInt(dateParts[0]);
            int monthAlarm = Integer.parseInt(dateParts[1]) - 1; //  janeiro=0...dezembro=11;
            int yearAlarm = Integer.parseInt(dateParts[2]);
            int hourAlarm = Integer.parseInt(timeParts[0]);
            int minuteAlarm = Integer.parseInt(timeParts[1]);



            // Data e hora do agendamento.

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The calendar starts from the current instant, so seconds and milliseconds keep their
            // present values and only day, month, year, hour and minute are replaced.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, dayAlarm);
            calendar.set(Calendar.MONTH, monthAlarm);
            calendar.set(Calendar.YEAR, yearAlarm);
            calendar.set(Calendar.HOUR_OF_DAY, hourAlarm);
            calendar.set(Calendar.MINUTE, minuteAlarm);

            long time = calendar.getTimeInMillis();


            // A target equal to or earlier than now is rejected, so only a future moment is
            // scheduled.
            if (!Calendar.getInstance().before(calendar)) {
                showToast("Erro: A data e hora selecionada é anterior a data atual");
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later, exact alarms need a separate permission. Without
                    // it, the user is sent to that settings screen and nothing is scheduled or
                    // saved, so activate must be pressed again after granting.
                    if (!alarmManager.canScheduleExactAlarms()) {

                        android.util.Log.d(logTag, "O app nao tem permissao para rodar o alarme");
                        try {
                            startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                            android.util.Log.d(logTag, "Chamando o Intent para pedir permissao");

                        } catch (Exception e) {

                        }
                        return;
                    }
                }

                android.util.Log.d(logTag,"O app tem permissao para rodar o alarme");

                // RTC_WAKEUP takes wall-clock time and wakes the device; the allow-while-idle
                // variant lets the alarm fire during doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);

                android.util.Log.d(logTag,"Executando para: Build.VERSION_CODES.M");
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                android.util.Log.d(logTag,"Executando para: Build.VERSION_CODES.M");
            }

            // Guarda as configurações do alarme para que possa ser reativado quando o aparelho reiniciar.

            saveAlarm(dayAlarm,monthAlarm,yearAlarm,hourAlarm,minuteAlarm);
            showToast("Alarme agendado com sucesso");


        }
        if(v == deactivateButton){

            // Empty fields are read as no alarm, because deactivation clears them and onCreate
            // fills them only from a saved alarm.
            if((dateInput.getText().length() == 0)||(timeInput.getText().length() == 0)){
                showToast("O alarme já está desativado");
                return;
            }

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The matching pending intent removes the scheduled broadcast. The fields and
                // stored values are then cleared, so the boot receiver finds -1 and does not
                // re-arm.
                alarmManager.cancel(pendingIntent);
                dateInput.setText("");
                timeInput.setText("");
                saveAlarm(-1,-1,-1,-1,-1);
                showToast("Alarme desativado com sucesso");

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);


        dateButton = findViewById(R.id.btn_date);
        timeButton = findViewById(R.id.btn_time);
        dateInput = findViewById(R.id.in_date);
        timeInput = findViewById(R.id.in_time);
        activateButton = findViewById(R.id.btn_ativar);
        deactivateButton = findViewById(R.id.btn_desativar);
        dateButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        activateButton.setOnClickListener(this);
        deactivateButton.setOnClickListener(this);


        int [] data = loadAlarm();
        // Only the first slot is checked: -1 there means nothing is saved, so the pickers default
        // to the current date and time.
        if(data[0]== -1) {
            Calendar calendar = Calendar.getInstance();
            day = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }else{
            day = data[0];
            month = data[1];
            year = data[2];
            hour = data[3];
            minute = data[4];
            // Rebuilds the same text formats the pickers produce, so activate can parse a restored
            // alarm unchanged.
            dateInput.setText(day + "-" + (month + 1) + "-" + year);
            timeInput.setText(hour + ":" + minute + ":00");

        }


        // Preparação para o Activity ser inicializado junto com a hora do alarme agendado
        Intent intent = new Intent(this, AlarmBroadcastReceiver.class);
        intent.setAction("br.com.dordanex.rvsaplicativo.ACTION_ALARM");
        // Request code 0 and this explicit intent with its action identify the alarm.
        // AlarmDeviceBootReceiver builds an equal pending intent, so it re-arms the same alarm.
        pendingIntent = android.app.PendingIntent.getBroadcast(this,0,intent, android.app.PendingIntent.FLAG_IMMUTABLE);



        //Permissao para sobrepor outros apps
        if (!Settings.canDrawOverlays(this)) {
            // Sim opens the settings screen through requestOverlayPermission; Não only closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_menu_manage);
            builder.setMessage("Para que o alarme possa funcionar corretamente, é necessário fornecer a permissão.\n\n" +
                    "O nome da permissão é [Sobrepor outros apps].\n\nVocê deseja habilitar essa opção ?");
            builder.setNegativeButton("Não", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton( "Sim", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestOverlayPermission();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }
}
