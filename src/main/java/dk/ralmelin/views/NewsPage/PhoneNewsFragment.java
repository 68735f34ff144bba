package dk.ralmelin.views.NewsPage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.ralmelin.R;
import dk.ralmelin.data.ralmeLinApplication;
import dk.melnetix.lib.utils.AppConfiguration;

/**
 * Phone layout holding four news pages in one container.
 */
public class PhoneNewsFragment extends Fragment {
    private static final String TAG = PhoneNewsFragment.class.toString();
    private NewsMapper newsMapper = new NewsMapper();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_news, container, false);

        // A restored fragment gets its pages back from its child fragment manager.
        if (savedInstanceState != null) {
            return view;
        }
        final ralmeLinApplication application = (ralmeLinApplication) getActivity().getApplication();
        // The maps are rebuilt from the application's news objects every time a new view is created.
        newsMapper.createMaps(application.getNewsObjects(), AppConfiguration.getInstance().getContentLanguage());
        for (int index = 0; index < 4; index++) {
            // Even indices get the ralmeLin list and odd indices get the NetLydBog list, for
            // indices 0 to 3.
            final Fragment fragment = index % 2 == 0 ? PhoneNewsPageFragment.createInstance(index, newsMapper.getRalmeLin()) : PhoneNewsPageFragment.createInstance(index, newsMapper.getNetLydBog());
            // Added through this fragment's child fragment manager, so the pages go with it. Each
            // page is its own committed transaction, in index order.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.news_page_fragment_container, fragment)
                    .commit();
        }
        return view;
    }
}
