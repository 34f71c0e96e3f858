/*
 * Shows a no-organisation screen and forwards contact button taps to an OnContactListener. The
 * listener comes from the constructor or, if that is absent, from onAttach, which prefers a parent
 * fragment implementing the interface over the host context. Taps when no listener was found do
 * nothing.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnetro.smartaccess.R;

import app.main.AppUtils;

public class NoOrganisationFragment extends Fragment {

    private TextView welcomeText, accessText;
    private Button contactButton;
    private OnContactListener listener;

    /**
     * Used when the system recreates the fragment; the listener is then taken from the host.
     */
    public NoOrganisationFragment() {
    }

    /**
     * The listener is kept only for this instance and is not restored when the fragment is
     * recreated.
     */
    public NoOrganisationFragment(OnContactListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener passed to the constructor takes priority. The lookup runs only when none was
        // given, for example after the system recreates the fragment.
        if (listener == null) {
            if (getParentFragment() instanceof OnContactListener) {
                listener = (OnContactListener) getParentFragment();
            } else if (context instanceof OnContactListener) {
                listener = (OnContactListener) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_organisation, container, false);
        welcomeText = view.findViewById(R.id.welcomeText);
        accessText = view.findViewById(R.id.accessText);
        contactButton = view.findViewById(R.id.contactButton);
        welcomeText.setTypeface(AppUtils.boldTypeface);
        accessText.setTypeface(AppUtils.mediumTypeface);
        contactButton.setTypeface(AppUtils.boldTypeface);
        contactButton.setOnClickListener(this::onContactClicked);

        return view;
    }

    private void onContactClicked(View view) {
        // Neither the parent fragment nor the host may implement the interface, so the listener
        // can still be null here.
        if (listener != null) {
            listener.onContact();
        }
    }

    /**
     * Implemented by whatever hosts this screen to handle the contact request.
     */
    public interface OnContactListener {
        void onContact();
    }

}
