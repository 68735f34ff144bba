package dk.ralmelin.views.NewsPage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dk.ralmelin.R;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.VerticalViewPager;
import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.utils.AppConfiguration;

import java.util.List;

/**
 * Vertical pager of NUM_PAGES news pages with a dot image showing the current page.
 */
public class NewsFragment extends Fragment {
	private static final String TAG = NewsFragment.class.toString();
	/**
	 * Must match the cases in PageChangeListener; positions beyond 3 are only logged.
	 */
	private static final int NUM_PAGES = 4;
	private ImageView mPageIndicator;
	private NewsMapper newsMapper;

	public NewsFragment() {
		newsMapper = new NewsMapper();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/// - Construct the root view and attach the home screen's pager as content
		/// - Create a set of pages (fragments)
		/// - change the indicator icon when turning pages
		View rootView = inflater.inflate(R.layout.fragment_news, container, false);
		mPageIndicator = (ImageView) rootView.findViewById(R.id.news_page_page_indicator);

		// Instantiate a ViewPager and a PagerAdapter.
		VerticalViewPager mVViewPager = (VerticalViewPager) rootView.findViewById(R.id.fragment_news);
		PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		// Keeps one page on each side of the current one alive.
		mVViewPager.setOffscreenPageLimit(1);
		mVViewPager.setAdapter(mPagerAdapter);
		mVViewPager.setOnPageChangeListener(new PageChangeListener());

		// Get the news
		ralmeLinApplication app = (ralmeLinApplication) getActivity().getApplication();
		List<IGInfoObject> newsObjects = app.getNewsObjects();
		String locale = AppConfiguration.getInstance().getContentLanguage();
		// The pages receive the mapper's maps themselves, so filling them here after setAdapter is
		// what the pages show.
		newsMapper.createMaps(newsObjects, locale);

		return rootView;
	}

	/** Updates the page indicator when the selected page changes*/
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		/** Called when the page selected has changed*/
		@Override public void onPageSelected(int position) {
			// Positions 0 to 3 select the images dots_1 to dots_4.
			switch(position) {
			case 0:
				// page 1 selected
				mPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.dots_1_selected));
				break;
			case 1:
				// page 2 selected
				mPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.dots_2_selected));
				break;
			case 2:
				// page 3 selected
				mPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.dots_3_selected));
				break;
			case 3:
				// page 4 selected
				mPageIndicator.setImageDrawable(getResources().getDrawable(R.drawable.dots_4_selected));
				break;
			default:
				Log.w(TAG, "Page position " + position + " unrecognized");
				break;
			}
		}
	}

	/** A simple pager adapter with a set of 4 fragments to represent the news pages*/
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/** Returns the page at the given position; even pages show ralmeLin news, odd pages Netlydbog news*/
		@Override public Fragment getItem(int position) {
			NewsPageFragment page = new NewsPageFragment();
			page.setPosition(position);
			// Positions 0 and 2 get the ralmeLin map; 1 and 3 get the Netlydbog map.
			if (position % 2 == 0)
				page.setInfoObjects(newsMapper.getRalmeLin());
			else
				page.setInfoObjects(newsMapper.getNetLydBog());
			return page;
		}

		/** Returns the number of fragments*/
		@Override public int getCount() {
			return NUM_PAGES;
		}
	}
}
