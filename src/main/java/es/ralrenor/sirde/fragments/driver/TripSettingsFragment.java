/*
 * Holds the departure date and time for a trip in two edit fields that open picker dialogs when
 * tapped. On start it loads the trip whose id is stored under trip_id in the preferences. If no id
 * is stored, it fills in the current date and time with the minute rounded down to a multiple of
 * five. The chosen values live in five int fields. buildTrip turns them, together with the
 * company, route and concession preferences, into currentTrip, and saveTrip then hands that trip
 * to the hosting activity through TripSettingsListener.
 */
package es.ralrenor.sirde.fragments.driver;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.driver.TripEditActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.MyDatePickerDialog;
import es.ralrenor.sirde.dialogs.MyTimePickerDialog;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.Calendar;

public class TripSettingsFragment extends Fragment implements View.OnClickListener, MyTimePickerDialog.MyTimePickerDialogListener, MyDatePickerDialog.MyDatePickerDialogListener{

    private EditText departureDate;
    private EditText departureTime;

    /**
     * Date and time last chosen or loaded, with month zero-based as in Calendar. buildTrip reads
     * all five back, so the setters keep them in step with the text shown in the two fields.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    private TripSettingsListener listener;

    public static final String TRIP_SETTING_FRAGMENT="TRIP_SETTING_FRAGMENT";

    /**
     * Null until a stored trip is loaded or buildTrip creates one. When a trip is loaded,
     * buildTrip updates that same object, so any fields buildTrip does not set keep their loaded
     * values.
     */
    protected Trip currentTrip;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is set only when the host activity implements TripSettingsListener, and
        // saveTrip calls it.
        if (getActivity() instanceof TripSettingsListener){
            listener = (TripSettingsListener) getActivity();
        }
        // Under TripEditActivity only the button label differs; the click handling set below is
        // the same.
        if (getActivity() instanceof TripEditActivity){
            ((Button)getView().findViewById(R.id.button_set_route)).setText(R.string.save_changes);
        }
        getView().findViewById(R.id.button_set_route).setOnClickListener(this);
        // Both fields must be found before populateTripInfo runs, because its setters write into
        // them.
        departureDate = (EditText) getView().findViewById(R.id.edit_departure_date);
        departureTime = (EditText) getView().findViewById(R.id.edit_departure_time);

        departureDate.setOnClickListener(this);
        departureTime.setOnClickListener(this);
        MySQLiteHelper db = ((FomentoApplication)getActivity().getApplication()).getDatabase();
        populateTripInfo(db);
    }

    private void populateTripInfo(MySQLiteHelper db) {
        long tripId = PreferenceUtils.getLongPreference(getActivity(), "trip_id");
        // An id of -1 is taken to mean no trip is stored. A stored id whose trip is not found
        // leaves the fields untouched and the five int fields at zero.
        if (tripId!=-1) {
            currentTrip = db.getTrip(tripId);
            if (currentTrip != null) {

                // The stored departure string is parsed back into a Calendar so that all five int
                // fields and both text fields are refilled from it.
                Calendar calendar = DateUtils.convertFromStringToDate(currentTrip.getDepartureDate());
                setTicketDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                setTicketTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        }else{
            // Example: at 14:37 the minute becomes 35, since 37/5 is 7 in integer division and 7*5
            // is 35.
            Calendar calendar = Calendar.getInstance();
            setTicketDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            // Round the current minute down to a multiple of five
            setTicketTime(calendar.get(Calendar.HOUR_OF_DAY), (int)Math.floor(calendar.get(Calendar.MINUTE)/5)*5);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.edit_departure_date) {
            FragmentManager fragmentManager = getFragmentManager();
            MyDatePickerDialog datePicker = new MyDatePickerDialog();
            // This fragment, which implements both picker listeners, is set as each dialog's
            // target, with request code 0 for the date and 1 for the time.
            datePicker.setTargetFragment(this,0);
            datePicker.show(fragmentManager, "MyDatePickerDialog");
        }else
        if (v.getId()==R.id.edit_departure_time) {
            FragmentManager fragmentManager = getFragmentManager();
            MyTimePickerDialog newFragment = new MyTimePickerDialog();
            newFragment.setTargetFragment(this,1);
            newFragment.show(fragmentManager, "MyTimePickerDialog");
        }
    }

    @Override
    public void onTimeSet(int hour, int minute) {

        setTicketTime(hour, minute);
    }

    @Override
    public void onDateSet(int year, int month, int day, int fieldId) {
       setTicketDate(year, month, day);
    }

    private void setTicketDate(int year, int month, int day){
        this.year = year;
        this.month = month;
        this.day = day;
        departureDate.setText(DateUtils.getStringFormattedDate(year, month, day));
    }

    private void setTicketTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        departureTime.setText(DateUtils.getStringFormattedTime(hour, minute));
    }

    /**
     * Combines the five int fields into one Calendar, formats it, and writes it into currentTrip
     * along with the preference values. A new Trip is created if none is loaded. The trip is
     * marked as not over and its arrival date is cleared.
     */
    protected void buildTrip() {
        String departureDate;
        Calendar calendar = Calendar.getInstance();

        calendar.set(year, month, day, hour, minute);
        departureDate = DateUtils.getFormattedTime(calendar);
        if (currentTrip==null){
            currentTrip = new Trip();
        }
        currentTrip.setIsOver(0);

        currentTrip.setCompanyId(PreferenceUtils.getIntPreference(getActivity(), "company_id"));
        currentTrip.setDepartureDate(departureDate);
        currentTrip.setNum_route(PreferenceUtils.getIntPreference(getActivity(), "num_route"));
        currentTrip.setConcessionId(PreferenceUtils.getStringPreference(getActivity(), "concession_id"));
        currentTrip.setArrivalDate("");
    }

    /**
     * Call buildTrip first; otherwise currentTrip still holds the loaded values, or is null for a
     * new trip.
     */
    protected void saveTrip(){
        listener.onTripSaved(currentTrip);
    }

    public interface TripSettingsListener{
        void onTripSaved(Trip trip);
    }
}
