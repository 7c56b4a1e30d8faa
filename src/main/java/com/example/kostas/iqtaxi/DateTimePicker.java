/*
 * Shows a date and time picker in a dialog and, when OK is pressed, sends the chosen moment to one
 * of four screens chosen by the "who_called" argument. The OK handler builds a Calendar from the
 * pickers and, for the two booking cases, checks that the time is far enough ahead. It then pads
 * each field to two digits and builds two strings: one shaped by the server date format for
 * display, and one in year/month/day order. Results go out through static fields of
 * CallTaxiDialogFragment and AppointmentsFragment, or through
 * AppointmentsFragment.edit_appointment, and the dialog then dismisses itself.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import definitions.Definitions;
import definitions.ServerSettingHandler;

import java.util.Calendar;
import java.util.Locale;

public class DateTimePicker extends DialogFragment{
    View rootView;
    DatePicker datePicker;
    TimePicker timePicker;
    /**
     * Hold the zero-padded parts of the last accepted pick; each OK click overwrites all of them
     * before use, so nothing carries over from an earlier pick.
     */
    String year_str, month_str, day_str, hour_str, minutes_str;
    SharedPreferences shared_preferences;

    public DateTimePicker() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The fragment needs an arguments Bundle. A missing "who_called" key gives 0, and a value
        // that matches none of the switch cases makes OK do nothing, leaving the dialog open.
        final int who_called = getArguments().getInt("who_called", 0);
        rootView = inflater.inflate(R.layout.dialog_fragment_date_time_picker, container, false);
        datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);
        timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);

        Button ok_but = (Button) rootView.findViewById(R.id.date_time_picker_ok_button);
        ok_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date_format = ServerSettingHandler.dateFormat(getActivity());
                // The format is lowercased so the "dd", "mm" and "yyyy" replacements below match
                // whatever case the server setting uses, e.g. "DD/MM/YYYY" becomes "dd/mm/yyyy".
                String date_with_format = date_format.toLowerCase();
                int year = datePicker.getYear();
                // DatePicker months are zero-based, like Calendar's, so month goes into
                // calendar.set unchanged and is only incremented afterwards for the strings;
                // picking March gives 2 here and "03" in the output.
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();
                int hour = timePicker.getCurrentHour();
                int minutes = timePicker.getCurrentMinute();
                // set() changes only year through minute, so the seconds and milliseconds of the
                // current moment stay in the calendar and therefore in epoch.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day, hour, minutes);
                long epoch = calendar.getTimeInMillis();
                long now = System.currentTimeMillis();

                switch (who_called) {
                    case Definitions.call_date:
                        // the chosen time must be at least 15 minutes ahead
                        if (epoch - now < 900000L){
                            // Example: at 10:00 a pick of 10:10 gives a difference of 600000 ms,
                            // below 900000 (15 × 60 × 1000), so this alert is shown and the picker
                            // stays open for another choice.
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.invalid_date));
                            alertDialog.setMessage(getResources().getString(R.string.invalid_date_info));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                // The empty listener only lets the button close the alert; with
                                // setCancelable(false) that button is the only way to leave it.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }else{
                            month ++;
                            // Written with apply(), which saves asynchronously; epoch was computed
                            // before month++, so the increment does not affect it.
                            shared_preferences.edit().putLong("appointment_epoch", epoch).apply();
                            // Logged at error level; the month printed here is already one-based.
                            Log.e("DateTime Picker", String.valueOf(year) + " " + String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(hour) + " " + String.valueOf(minutes));
                            Log.e("DateTime Picker", String.format(Locale.US,"epoch: %d", epoch));

                            year_str = String.format(Locale.US,"%d", year);
                            // Each field under 10 gets a leading zero, so day 5 becomes "05" and
                            // minute 7 becomes "07"; values of 10 and above are written as they
                            // are.
                            if (month < 10) {
                                month_str = String.format(Locale.US,"0%d", month);
                            } else {
                                month_str = String.format(Locale.US,"%d", month);
                            }
                            if (day < 10) {
                                day_str = String.format(Locale.US,"0%d", day);
                            } else {
                                day_str = String.format(Locale.US,"%d", day);
                            }
                            if (hour < 10) {
                                hour_str = String.format(Locale.US,"0%d", hour);
                            } else {
                                hour_str = String.format(Locale.US,"%d", hour);
                            }
                            if (minutes < 10) {
                                minutes_str = String.format(Locale.US,"0%d", minutes);
                            } else {
                                minutes_str = String.format(Locale.US,"%d", minutes);
                            }
                            // Replacement runs day, then month, then year, and each call replaces
                            // every occurrence. For example, "dd/mm/yyyy" with day 5 and month 3
                            // gives "05/03/" followed by the year, and the time is then appended
                            // after a space as hour:minute.
                            date_with_format = date_with_format.replace("dd", day_str);
                            date_with_format = date_with_format.replace("mm", month_str);
                            date_with_format = date_with_format.replace("yyyy", year_str);
                            date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                            // Writes straight into CallTaxiDialogFragment's static view and
                            // string; the second value always has the shape year/month/day
                            // hour:minute:00, whatever the server format is.
                            CallTaxiDialogFragment.call_taxi_date.setText(date_with_format);
                            CallTaxiDialogFragment.call_taxi_date_variable = String.format(Locale.US,"%s/%s/%s %s:%s:%s",
                                    year_str, month_str, day_str, hour_str, minutes_str, "00");
                            // Dismissal happens only after a valid pick, so a time that is too
                            // early never reaches the caller.
                            dismiss();
                        }
                        break;
                    // The range start and end, app_from_date and app_to_date, have no 15-minute
                    // check, so past times are accepted.
                    case Definitions.app_from_date:
                        // Same padding and formatting steps as call_date, but nothing is stored in
                        // preferences and the results go to AppointmentsFragment's range-start
                        // fields.
                        month++;
                        Log.e("DateTime Picker", String.valueOf(year) + " " + String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(hour) + " " + String.valueOf(minutes));
                        Log.e("DateTime Picker", String.format(Locale.US,"epoch: %d", epoch));

                        year_str = String.format(Locale.US,"%d", year);
                        if (month < 10) {
                            month_str = String.format(Locale.US,"0%d", month);
                        } else {
                            month_str = String.format(Locale.US,"%d", month);
                        }
                        if (day < 10) {
                            day_str = String.format(Locale.US,"0%d", day);
                        } else {
                            day_str = String.format(Locale.US,"%d", day);
                        }
                        if (hour < 10) {
                            hour_str = String.format(Locale.US,"0%d", hour);
                        } else {
                            hour_str = String.format(Locale.US,"%d", hour);
                        }
                        if (minutes < 10) {
                            minutes_str = String.format(Locale.US,"0%d", minutes);
                        } else {
                            minutes_str = String.format(Locale.US,"%d", minutes);
                        }
                        date_with_format = date_with_format.replace("dd", day_str);
                        date_with_format = date_with_format.replace("mm", month_str);
                        date_with_format = date_with_format.replace("yyyy", year_str);
                        date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                        AppointmentsFragment.appointment_date_from.setText(date_with_format);
                        AppointmentsFragment.appointment_date_from_variable = String.format(Locale.US,"%s/%s/%s %s:%s:%s",
                                year_str, month_str, day_str, hour_str, minutes_str, "00");
                        // Each accepted pick flips the checked state of
                        // AppointmentsFragment.visible_or_not, so two picks in a row bring it back
                        // to its earlier state.
                        AppointmentsFragment.visible_or_not.setChecked(!AppointmentsFragment.visible_or_not.isChecked());
                        dismiss();
                        break;
                    case Definitions.app_to_date:
                        // Mirror of app_from_date, writing to the range-end fields and also
                        // flipping visible_or_not.
                        month++;
                        Log.e("DateTime Picker", String.valueOf(year) + " " + String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(hour) + " " + String.valueOf(minutes));
                        Log.e("DateTime Picker", String.format(Locale.US,"epoch: %d", epoch));

                        year_str = String.format(Locale.US,"%d", year);
                        if (month < 10) {
                            month_str = String.format(Locale.US,"0%d", month);
                        } else {
                            month_str = String.format(Locale.US,"%d", month);
                        }
                        if (day < 10) {
                            day_str = String.format(Locale.US,"0%d", day);
                        } else {
                            day_str = String.format(Locale.US,"%d", day);
                        }
                        if (hour < 10) {
                            hour_str = String.format(Locale.US,"0%d", hour);
                        } else {
                            hour_str = String.format(Locale.US,"%d", hour);
                        }
                        if (minutes < 10) {
                            minutes_str = String.format(Locale.US,"0%d", minutes);
                        } else {
                            minutes_str = String.format(Locale.US,"%d", minutes);
                        }
                        date_with_format = date_with_format.replace("dd", day_str);
                        date_with_format = date_with_format.replace("mm", month_str);
                        date_with_format = date_with_format.replace("yyyy", year_str);
                        date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                        AppointmentsFragment.appointment_date_to.setText(date_with_format);
                        AppointmentsFragment.appointment_date_to_variable = String.format(Locale.US,"%s/%s/%s %s:%s:%s",
                                year_str, month_str, day_str, hour_str, minutes_str, "00");
                        AppointmentsFragment.visible_or_not.setChecked(!AppointmentsFragment.visible_or_not.isChecked());
                        dismiss();
                        break;
                    // Same 15-minute rule as call_date, but here the epoch is not saved to
                    // preferences.
                    case Definitions.app_new_date:
                        // the chosen time must be at least 15 minutes ahead
                        if (epoch - now < 900000L){
                            // Same alert as call_date; the picker stays open until a time at least
                            // 900000 ms ahead is chosen.
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.invalid_date));
                            alertDialog.setMessage(getResources().getString(R.string.invalid_date_info));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }else{
                            month ++;
                            Log.e("DateTime Picker", String.valueOf(year) + " " + String.valueOf(month) + " " + String.valueOf(day) + " " + String.valueOf(hour) + " " + String.valueOf(minutes));
                            Log.e("DateTime Picker", String.format(Locale.US,"epoch: %d", epoch));

                            year_str = String.format(Locale.US,"%d", year);
                            if (month < 10) {
                                month_str = String.format(Locale.US,"0%d", month);
                            } else {
                                month_str = String.format(Locale.US,"%d", month);
                            }
                            if (day < 10) {
                                day_str = String.format(Locale.US,"0%d", day);
                            } else {
                                day_str = String.format(Locale.US,"%d", day);
                            }
                            if (hour < 10) {
                                hour_str = String.format(Locale.US,"0%d", hour);
                            } else {
                                hour_str = String.format(Locale.US,"%d", hour);
                            }
                            if (minutes < 10) {
                                minutes_str = String.format(Locale.US,"0%d", minutes);
                            } else {
                                minutes_str = String.format(Locale.US,"%d", minutes);
                            }
                            // Unlike the other cases, this string has no seconds field and is not
                            // rendered through the server format.
                            String new_date = String.format(Locale.US,"%s/%s/%s %s:%s", year_str, month_str, day_str, hour_str, minutes_str);
                            // Hands the formatted pick to AppointmentsFragment.edit_appointment
                            // with the activity as context; the picker dismisses itself after that
                            // call returns.
                            AppointmentsFragment.edit_appointment(getActivity(), new_date);
                            dismiss();
                        }
                        break;
                }
            }
        });
        Button cancel_but = (Button) rootView.findViewById(R.id.date_time_picker_cancel_button);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel writes nothing back, so the caller's fields keep their earlier values.
                Log.e("DateTime Picker", "Cancel Clicked");
                dismiss();
            }
        });
            return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature can be requested here because a window feature must be set before
        // the dialog receives its content view, and the view from onCreateView is attached after
        // this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Animations
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
