/*
 * Inflates a fixed introductory layout and holds no state.
 */
package info.melteria.each;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * First page of the registration wizard: tells what the following pages ask for.
 */
public class LeadPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_lead_page, container, false);
    }
}
