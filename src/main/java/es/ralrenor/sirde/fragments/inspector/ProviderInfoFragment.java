/*
 * Shows the stored service provider. The concession id and company name come straight from the
 * preferences. When a provider_id is stored, that provider's plate and its subscribed and
 * collaboration flags are read from the database.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.utils.PreferenceUtils;

public class ProviderInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_provider_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView concession = (TextView)getView().findViewById(R.id.text_concession_name);
        concession.setText(PreferenceUtils.getStringPreference(getActivity(), "concession_id"));
        TextView companyName = ((TextView)getView().findViewById(R.id.text_company_name));
        companyName.setText(PreferenceUtils.getStringPreference(getActivity(), "company_name"));

        populateProviderData();
    }

    private void populateProviderData(){
        // An id of -1 is treated as no provider stored; in that case the plate and both switches
        // keep their layout defaults.
        long providerId = PreferenceUtils.getLongPreference(getActivity(), "provider_id");
        if (providerId!=-1){
            MySQLiteHelper db = ((FomentoApplication)getActivity().getApplication()).getDatabase();
            // Each switch is on only when the stored flag equals the matching TRUE constant of
            // ServiceProvider; any other value turns it off.
            ServiceProvider provider = db.getServiceProvider(providerId);
            ((TextView)getView().findViewById(R.id.text_vehicle_plate)).setText(provider.getPlateNumber());
            ((Switch)getView().findViewById(R.id.toggle_subscribed)).setChecked(provider.getSubscribed()==ServiceProvider.SUBSCRIBED_TRUE);
            ((Switch)getView().findViewById(R.id.toggle_collaboration)).setChecked(provider.getCollaboration()==ServiceProvider.COLLABORATION_TRUE);
        }
    }
}
