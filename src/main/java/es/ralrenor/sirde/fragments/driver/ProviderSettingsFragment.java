/*
 * Edits the service provider: a plate number typed twice plus collaboration and subscription
 * switches, prefilled from the database row named by the provider_id preference. On the set button
 * the plates are validated, a ServiceProvider is built from the form and from preferences, then
 * saved and passed to the host activity when it implements ProviderSettingsListener. Saving
 * inserts a new row and stores its id when the trip_id preference is -1, and otherwise updates the
 * row at the stored provider_id.
 */
package es.ralrenor.sirde.fragments.driver;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.driver.TripEditActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.utils.PreferenceUtils;

public class ProviderSettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Implemented by the host activity to be told after a save; it receives the object as built
	 * from the form, not one read back from the database.
	 */
	public interface ProviderSettingsListener {
		void onProviderSaved(ServiceProvider provider);
	}
	
	private EditText plateNumber;
	private EditText confirmPlateNumber;
	private Switch collaboration;
	private Switch subscribed;
	private ProviderSettingsListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_service_provider_edit, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (getActivity() instanceof ProviderSettingsListener) {
			listener = (ProviderSettingsListener) getActivity();
		}
		// Inside TripEditActivity the button is relabelled with the save-changes text.
		if (getActivity() instanceof TripEditActivity) {
			((Button) getView().findViewById(R.id.button_set_provider_data)).setText(R.string.save_changes);
		}
		
		plateNumber = (EditText) getView().findViewById(R.id.edit_plate_number);
		confirmPlateNumber = (EditText) getView().findViewById(R.id.edit_confirm_plate_number);
		collaboration = (Switch) getView().findViewById(R.id.toggle_collaboration);
		subscribed = (Switch) getView().findViewById(R.id.toggle_subscribed);
		
		getView().findViewById(R.id.button_set_provider_data).setOnClickListener(this);
		
		populateProviderData();
	}

	private void populateProviderData() {	
		// Cargar el provider almacenado en las preferencias (si lo hay)
		long serviceProviderID = PreferenceUtils.getLongPreference(getActivity(), 
				"provider_id"); 
		
        // A value of -1 is taken to mean no stored provider, which leaves the form empty.
        if(serviceProviderID != -1) {
        	FomentoApplication application = (FomentoApplication) (getActivity().getApplication());
    		// Cargar el provider desde la base de datos
    		ServiceProvider serviceProvider = application.getDatabase().getServiceProvider(serviceProviderID);

			// The plate goes into both fields, so an unchanged form passes the matching check.
			plateNumber.setText(serviceProvider.getPlateNumber());
			confirmPlateNumber.setText(serviceProvider.getPlateNumber());
			if(serviceProvider.getSubscribed() == ServiceProvider.SUBSCRIBED_TRUE) {
				subscribed.setChecked(true);
    		} else {
    			subscribed.setChecked(false);
    		}
			if(serviceProvider.getCollaboration() == ServiceProvider.COLLABORATION_TRUE) {
    			collaboration.setChecked(true);
    		} else {
    			collaboration.setChecked(false);
    		}
		}  
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_set_provider_data) {
			if (arePlatesCorrect()) {
				ServiceProvider provider = buildProviderObject();
				saveProviderInfo(provider);
				if (listener != null) {
					listener.onProviderSaved(provider);
				}
			}
		}
	}
	
	/**
	 * Checks in order and toasts only the first failure: both fields non-empty after trimming,
	 * equal ignoring case, then a whole-string match of one of two formats.
	 */
	private boolean arePlatesCorrect() {
		boolean isCorrect = false;
		String plate = plateNumber.getText().toString().trim();
		String confirm = confirmPlateNumber.getText().toString().trim();
		if (!plate.isEmpty() && !confirm.isEmpty()) {
			if (plate.equalsIgnoreCase(confirm)) {
				// Accepted examples: AB-1234-CD or A1234BC for the first pattern, 1234-BCD or
				// 1234bcd for the second; the dashes are optional and letters of either case pass.
				if (plate.matches("[a-zA-Z]{1,2}-?[0-9]{4}-?[a-zA-Z]{2}") || plate.matches("[0-9]{4}-?[a-zA-Z]{3}")) {
					isCorrect = true;
				} else {
					Toast.makeText(getActivity(), R.string.warning_wrong_format_plate, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.warning_matching_plate, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getActivity(), R.string.warning_empty_plate, Toast.LENGTH_LONG).show();
		}
		return isCorrect;
	}
	
	public void saveProviderInfo(ServiceProvider provider) {
		// Grabar el provider en la base de datos
        FomentoApplication application = (FomentoApplication) (getActivity().getApplication());
        MySQLiteHelper database = application.getDatabase();
        
        // Crear un provider nuevo o actualizar el existente
        long tripID = PreferenceUtils.getLongPreference(getActivity(), 
				"trip_id");
        // The trip_id preference picks insert or update; the new row id returned by
        // addServiceProvider becomes provider_id.
        if(tripID == -1) {
        	long providerId = database.addServiceProvider(provider);
            PreferenceUtils.setLongPreference(getActivity(), "provider_id", providerId);
        } else {
        	long providerId = PreferenceUtils.getLongPreference(getActivity(), 
    				"provider_id"); 
        	database.updateServiceProvider(provider, providerId);
        }       
	}
	
	private ServiceProvider buildProviderObject () {
		ServiceProvider provider = new ServiceProvider();
		// Dashes are stripped but case is kept, so 1234-bcd is stored as 1234bcd.
		provider.setPlateNumber(plateNumber.getText().toString().trim().replaceAll("-", ""));
		
		if(collaboration.isChecked()) {
			provider.setCollaboration(ServiceProvider.COLLABORATION_TRUE);
		} else {
			provider.setCollaboration(ServiceProvider.COLLABORATION_FALSE);
		}
		if(subscribed.isChecked()) {
			provider.setSubscribed(ServiceProvider.SUBSCRIBED_TRUE);
		} else {
			provider.setSubscribed(ServiceProvider.SUBSCRIBED_FALSE);
		}

		// Company and concession come from preferences, not from the form.
		provider.setCompanyId(PreferenceUtils.getIntPreference(getActivity(), "company_id"));
		provider.setConcessionId(PreferenceUtils.getStringPreference(getActivity(), "concession_id"));

		return provider;
	}
}
