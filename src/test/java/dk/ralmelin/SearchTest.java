package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import dk.ralmelin.views.BookList.BookList;
import dk.ralmelin.views.BookListItem;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

@RunWith(AppTestRunner.class)
public class SearchTest {

    private static Activity main() throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        return AppStart.follow(splash, SideMenuActivity.class);
    }

    private static List<String> rows(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof BookList && v.isShown()) {
            StringBuilder b = new StringBuilder(((TextView) v.findViewById(R.id.book_list_title)).getText()).append(":");
            View empty = v.findViewById(R.id.book_list_empty);
            if (empty.isShown()) b.append(' ').append(((TextView) empty).getText());
            books(v, b);
            out.add(b.toString());
            return;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static void books(View v, StringBuilder b) {
        if (v instanceof BookListItem) {
            b.append(' ').append(((TextView) v.findViewById(R.id.book_list_item_title)).getText());
            return;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) books(((ViewGroup) v).getChildAt(i), b);
    }

    private static void pause(int ms) throws Exception {
        long t = System.currentTimeMillis() + ms;
        AppStart.waitFor("time", 30, () -> System.currentTimeMillis() > t);
    }

    @Test
    public void search() throws Exception {
        Activity main = main();
        main.findViewById(R.id.search_button).performClick();
        Activity search = AppStart.follow(main, SearchActivity.class);
        Menu menu = shadowOf(search).getOptionsMenu();
        System.out.println("MENU " + menu);
        SearchView sv = (SearchView) menu.findItem(R.id.action_search).getActionView();
        sv.setQuery("holm", true);
        pause(3000);
        System.out.println("ROWS " + rows(search.getWindow().getDecorView()));
        sv.setQuery("", true);
        pause(3000);
        System.out.println("ROWS " + rows(search.getWindow().getDecorView()));
    }
}
