/*
 * Displays the top menu and highlights one of its tabs. The focused tab is held as a Tabs value
 * and carried between instances as its ordinal: newInstance puts it in the arguments,
 * onSaveInstanceState writes the current one, and onCreate reads it back, preferring saved state.
 * Once the view exists, onViewCreated sets label fonts and calls doFocus, which un-highlights News
 * and highlights the focused tab. Portrait and landscape layouts use different view ids, and only
 * the non-portrait branches touch text labels.
 */
package dk.ralmelin.views.TopMenu;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.helper.TextUtil;

public class TopMenuFragment extends Fragment {
    public static final int REQUEST_CODE_TAB = 8932;
    public static final String RESULT_CODE_TAB = "resultCodeTab";
    public static final String FOCUS_KEY = "focus";

    /**
     * Unique identification used as key for Tab selected
     */
    public enum Tabs {
        /**
         * Bundles store these ordinals, so reordering or inserting constants changes which tab a
         * saved or argument int maps to.
         */
        News,       //0
        eBooks,     //1
        AudioBooks, //2
        Search,     //3
        Profile     //4
    }

    /**
     * Stays News when onCreate finds neither saved state nor arguments.
     */
    private Tabs mFocus = Tabs.News;

    /**
     * @param focus the Tab to focus/select
     * @return a new instance of TopMenuFragment
     */
    public static TopMenuFragment newInstance(final Tabs focus) {
        final TopMenuFragment fragment = new TopMenuFragment();
        final Bundle args = new Bundle();
        // Stored as an int; Search, for example, is written as 3.
        args.putInt(FOCUS_KEY, focus.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recorded so a recreated fragment restores the current tab instead of the one passed to
        // newInstance.
        outState.putInt(FOCUS_KEY, mFocus.ordinal());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments because it holds the latest focus. A bundle without
        // the key yields News's ordinal 0, and an int of 3 selects values()[3], Search.
        Bundle startingMenu = savedInstanceState;
        if (startingMenu == null)
            startingMenu = getArguments();
        if (startingMenu != null)
            mFocus = Tabs.values()[startingMenu.getInt(FOCUS_KEY, Tabs.News.ordinal())];
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Must call after onCreateView
        if (!getResources().getBoolean(R.bool.portrait)) {
            // Runs only when the portrait resource flag is false, and applies the same typeface to
            // all five tab labels.
            final Typeface ot = TextUtil.getOpenSans600();
            ((TextView) view.findViewById(R.id.icon_profile_text)).setTypeface(ot);
            ((TextView) view.findViewById(R.id.icon_search_text)).setTypeface(ot);
            ((TextView) view.findViewById(R.id.icon_news_text)).setTypeface(ot);
            ((TextView) view.findViewById(R.id.icon_e_book_text)).setTypeface(ot);
            ((TextView) view.findViewById(R.id.icon_audio_book_text)).setTypeface(ot);
        }
        // Must run here, after inflation, because doFocus finds its views through getView().
        doFocus();
    }

    private void doFocus() {
        // Does nothing while the fragment has no view.
        if (getView() == null) return;
        // The text color is used only in landscape branches, while the background color goes on
        // the tab's button in both orientations.
        @ColorInt final int selected = getResources().getColor(R.color.top_menu_textColor_selected);
        @ColorInt final int backGroundSelected = getResources().getColor(R.color.top_menu_background_selected);

        // News needs no work and falls to default, so its views keep their inflated look. Every
        // other case first un-highlights News so it does not look selected next to the new tab.
        switch (mFocus) {
            case Profile:
                deselectNews();
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) getView().findViewById(R.id.top_menu_profile_icon_imageview)).setImageResource(R.drawable.icon_profile_selected);
                } else {
                    ((ImageView) getView().findViewById(R.id.icon_profile)).setImageResource(R.drawable.icon_profile_selected);
                    ((TextView) getView().findViewById(R.id.icon_profile_text)).setTextColor(selected);
                }
                getView().findViewById(R.id.profile_button).setBackgroundColor(backGroundSelected);
                break;
            case eBooks:
                deselectNews();
                // In portrait the icon is set on e_books_button itself, the same view that then
                // gets the background. Search and audio books follow this pattern, but profile
                // uses a separate image view.
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) getView().findViewById(R.id.e_books_button)).setImageResource(R.drawable.icon_e_book_selected);
                } else {
                    ((ImageView) getView().findViewById(R.id.icon_e_book)).setImageResource(R.drawable.icon_e_book_selected);
                    ((TextView) getView().findViewById(R.id.icon_e_book_text)).setTextColor(selected);
                }
                getView().findViewById(R.id.e_books_button).setBackgroundColor(backGroundSelected);
                break;
            case AudioBooks:
                deselectNews();
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) getView().findViewById(R.id.audio_books_button)).setImageResource(R.drawable.icon_audio_book_selected);
                } else {
                    ((ImageView) getView().findViewById(R.id.icon_audio_book)).setImageResource(R.drawable.icon_audio_book_selected);
                    ((TextView) getView().findViewById(R.id.icon_audio_book_text)).setTextColor(selected);
                }
                getView().findViewById(R.id.audio_books_button).setBackgroundColor(backGroundSelected);
                break;
            case Search:
                deselectNews();
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) getView().findViewById(R.id.search_button)).setImageResource(R.drawable.icon_search_selected);
                } else {
                    ((ImageView) getView().findViewById(R.id.icon_search)).setImageResource(R.drawable.icon_search_selected);
                    ((TextView) getView().findViewById(R.id.icon_search_text)).setTextColor(selected);
                }
                getView().findViewById(R.id.search_button).setBackgroundColor(backGroundSelected);
                break;
            default:
                break;
        }
    }

    /**
     * Reverses the News highlight: unselected icon, the landscape label color, and the unselected
     * background on news_button.
     */
    private void deselectNews() {
        if (getView() == null) return;
        if (getResources().getBoolean(R.bool.portrait)) {
            ((ImageView) getView().findViewById(R.id.news_button)).setImageResource(R.drawable.icon_news_unselected);
        } else {
            ((ImageView) getView().findViewById(R.id.icon_news)).setImageResource(R.drawable.icon_news_unselected);
            ((TextView) getView().findViewById(R.id.icon_news_text)).setTextColor(getResources().getColor(R.color.top_menu_textColor_unselected));
        }
        getView().findViewById(R.id.news_button).setBackgroundColor(getResources().getColor(R.color.top_menu_background_unselected));
    }
}
