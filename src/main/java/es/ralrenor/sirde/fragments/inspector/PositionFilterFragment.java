/*
 * Lets the user filter recorded trips by a departure date range, a route name and a vehicle plate,
 * then shows the positions of the matching trips on a map. Route and plate are chosen in
 * AutocompleteActivity and come back through onActivityResult. Dates come from a picker dialog
 * whose fieldId argument tells onDateSet which end of the range to set. Pressing the filter button
 * builds one parameterised trips query. If that query finds trips, its WHERE clause is reused as a
 * subquery on the coordinates table, and a PositionMapFragment holding the results replaces the
 * content of info_fragment_container.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.AutocompleteActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.MyDatePickerDialog;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class PositionFilterFragment extends Fragment implements View.OnClickListener, MyDatePickerDialog.MyDatePickerDialogListener {

    /**
     * Request codes for AutocompleteActivity; onActivityResult uses them to choose which field
     * receives the returned text.
     */
    public static final int REQUEST_PLATE = 0;
    public static final int REQUEST_ROUTE = 1;

    private EditText plateNumbers;
    private EditText routes;
    private EditText sinceDate;
    private EditText untilDate;

    /**
     * Formatted bounds of the date range, null until the matching date is picked. Route and plate
     * are read from their fields at filter time instead.
     */
    private String selectedSince;
    private String selectedUntil;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_position_filter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        routes = (EditText)getView().findViewById(R.id.autoCompleteRouteFilter);
        plateNumbers = (EditText)getView().findViewById(R.id.autoCompletePlateFilter);
        sinceDate = (EditText)getView().findViewById(R.id.edit_since_date);
        untilDate = (EditText)getView().findViewById(R.id.edit_until_date);

        routes.setOnClickListener(this);
        plateNumbers.setOnClickListener(this);
        sinceDate.setOnClickListener(this);
        untilDate.setOnClickListener(this);
        getView().findViewById(R.id.button_filter_position).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.edit_since_date){
            showDateDialog(R.id.edit_since_date);
        }else
        if (v.getId()==R.id.edit_until_date){
            showDateDialog(R.id.edit_until_date);
        }else
        if (v.getId()==R.id.autoCompleteRouteFilter){
            // The current text is passed as content, so the autocomplete screen starts from what
            // is already in the field.
            Intent autocompleteIntent = new Intent(getActivity(), AutocompleteActivity.class);
            autocompleteIntent.putExtra("field", AutocompleteActivity.FIELD_ROUTES);
            autocompleteIntent.putExtra("content", routes.getText().toString());
            startActivityForResult(autocompleteIntent,REQUEST_ROUTE);
            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }else if (v.getId()==R.id.autoCompletePlateFilter){
            Intent autocompleteIntent = new Intent(getActivity(), AutocompleteActivity.class);
            autocompleteIntent.putExtra("field", AutocompleteActivity.FIELD_PLATES);
            autocompleteIntent.putExtra("content", plateNumbers.getText().toString());
            startActivityForResult(autocompleteIntent,REQUEST_PLATE);
            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }else if (v.getId()==R.id.button_filter_position){
            // Each filter that is set appends its clause and adds its value to conditions in the
            // same branch, so the ? placeholders and the values stay in the same order.
            StringBuffer queryBuffer=new StringBuffer("SELECT * FROM trips");
            ArrayList<String> conditions = new ArrayList<String>();

            // Records whether a WHERE has already been written, so later clauses are joined with
            // AND instead.
            boolean condition=false;

            if (selectedSince!=null){
                queryBuffer.append(" WHERE departure_date >= ? ");
                condition=true;
                conditions.add(selectedSince);
            }

            if (selectedUntil!=null){
                if (condition){
                    queryBuffer.append(" AND departure_date<=? ");
                }else{
                    queryBuffer.append(" WHERE departure_date<=? ");
                }
                conditions.add(selectedUntil);
                condition=true;
            }
            // Empty route or plate text means no filter on that column.
            String selectedRoute = routes.getText().toString();
            if (selectedRoute!= null && selectedRoute.length()>0){
                if (condition){
                    queryBuffer.append(" AND route_name=? ");
                }else{
                    queryBuffer.append(" WHERE route_name=? ");
                }
                condition=true;
                conditions.add(selectedRoute);
            }
            String selectedPlate = plateNumbers.getText().toString();
            if (selectedPlate!= null && selectedPlate.length()>0){
                if (condition){
                    queryBuffer.append(" AND provider_plate_number=? ");
                }else{
                    queryBuffer.append(" WHERE provider_plate_number=? ");
                }
                conditions.add(selectedPlate);
            }
            MySQLiteHelper db = ((FomentoApplication)getActivity().getApplication()).getDatabase();
            ArrayList<Trip> trips;
            // With no conditions every trip is read. The positions query below then has no WHERE
            // clause and an empty argument array, so positions for all trips are fetched.
            if (conditions.size()>0){
                trips = db.getFilteredTrips(queryBuffer.toString(), conditions.toArray(new String[conditions.size()]));
            }else{
                trips = db.getTrips();
            }
            if (trips!=null && trips.size()>0){
                // The trip ids come from the same trip query as a subquery with the same values,
                // so the positions query holds no more placeholders than the filter has.
                StringBuffer positionsQueryBuffer =new StringBuffer("SELECT * FROM coordinates WHERE expedition_id IN (");
                // Example: with only a since date and a route set, the trips query is SELECT *
                // FROM trips WHERE departure_date >= ? AND route_name=? with the since and route
                // values. The positions query then becomes SELECT * FROM coordinates WHERE
                // expedition_id IN (SELECT _id FROM trips WHERE departure_date >= ? AND
                // route_name=?) with the same two values.
                positionsQueryBuffer.append(queryBuffer.toString().replace("SELECT * FROM trips", "SELECT _id FROM trips"));
                positionsQueryBuffer.append(")");
                ArrayList<Position> positions = ((FomentoApplication)getActivity().getApplication()).getDatabase().getFilteredPositions(positionsQueryBuffer.toString(), conditions.toArray(new String[conditions.size()]));
                if (positions!=null && positions.size()>0) {

                    Bundle bundle = new Bundle();
                    // The map fragment reads this list back under the positions key.
                    bundle.putParcelableArrayList("positions", positions);

                    PositionMapFragment positionMapFragment = new PositionMapFragment();
                    positionMapFragment.setArguments(bundle);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.info_fragment_container, positionMapFragment);
                    // Add this transaction to the back stack
                    ft.addToBackStack(null);
                    ft.commit();
                }else {
                    // Trips matched but none of them had positions; the same message is shown as
                    // when no trip matches.
                    Toast.makeText(getActivity(),R.string.no_positions_found,Toast.LENGTH_LONG).show();
                }
            }else{
                //Lanzar info de no encontrado
                Toast.makeText(getActivity(),R.string.no_positions_found,Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * One picker serves both ends of the range. The field id goes into its arguments, and
     * onDateSet compares the fieldId it gets against the two field ids.
     */
    private void showDateDialog(int fieldId) {
        FragmentManager fragmentManager = getFragmentManager();
        MyDatePickerDialog datePicker = new MyDatePickerDialog();
        datePicker.setTargetFragment(this,0);
        Bundle bundle = new Bundle();
        bundle.putInt("fieldId", fieldId);
        datePicker.setArguments(bundle);
        datePicker.show(fragmentManager, "MyDatePickerDialog");
    }

    @Override
    public void onDateSet(int year, int month, int day, int fieldId) {
        Calendar calendar = Calendar.getInstance();
        if (fieldId==R.id.edit_since_date) {
            // The since bound starts at 00:00:00 and the until bound ends at 23:59:59, so picking
            // the same day for both covers that whole day.
            calendar.set(year, month, day,0,0,0);
            selectedSince = DateUtils.getFormattedTime(calendar);
            sinceDate.setText(DateUtils.getStringFormattedDate(year, month, day));
        }else
        if (fieldId==R.id.edit_until_date) {
            calendar.set(year, month, day,23,59,59);
            selectedUntil = DateUtils.getFormattedTime(calendar);
            untilDate.setText(DateUtils.getStringFormattedDate(year, month, day));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves both fields as they were.
        if ( resultCode == Activity.RESULT_OK ) {
            String selected = data.getStringExtra("content");
            if (requestCode == REQUEST_PLATE) {
                plateNumbers.setText(selected);
            }else if (requestCode == REQUEST_ROUTE) {
                routes.setText(selected);
            }
        }
    }
}
