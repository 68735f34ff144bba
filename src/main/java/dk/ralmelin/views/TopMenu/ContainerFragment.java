/*
 * Inflates the fragment_container layout as this fragment's view and does nothing else.
 */
package dk.ralmelin.views.TopMenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.ralmelin.R;

public class ContainerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager rather than the
        // inflater.
        return inflater.inflate(R.layout.fragment_container, container, false);
    }
}
