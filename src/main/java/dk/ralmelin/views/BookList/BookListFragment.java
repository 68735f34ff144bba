/*
 * Wraps a BookList view as a support Fragment. newInstance either builds a new view or adopts an
 * existing one, and stores the application. The setters forward to that view, and onCreateView
 * returns the same instance each time. Between onResume and onPause the view is registered as a
 * login-change listener, so user name changes reach its adapter. A fragment made only with the
 * no-arg constructor has no view, and its setters need one.
 */
package dk.ralmelin.views.BookList;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ralmeLinApplication;

import java.util.Collection;
import java.util.List;

/**
 * BookList fragment
 */
public class BookListFragment extends Fragment {
    private static final String TAG = BookListFragment.class.getSimpleName();
    private BookList mBookList;
    private ralmeLinApplication mApplication;

    public interface OnLoadMoreListener {
        void onLoadMore(Collection<? extends ERPublizonResource> resources);
    }

    public BookListFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a new BookList with the given title and empty text.
     */
    public static BookListFragment newInstance(@NonNull Activity activity, String title, String emptyText) {
        BookListFragment fragment = new BookListFragment();
        BookList bookList = new BookList(activity);
        bookList.setTitle(title);
        bookList.setEmptyText(emptyText);

        fragment.mBookList = bookList;
        fragment.mApplication = (ralmeLinApplication) activity.getApplication();

        return fragment;
    }

    /**
     * Adopts an existing view, which keeps whatever adapter state, flags and listeners it already
     * has.
     */
    public static BookListFragment newInstance(@NonNull BookList bookList, @NonNull Activity activity) {
        BookListFragment fragment = new BookListFragment();

        // set existing book list view
        fragment.mBookList = bookList;
        fragment.mApplication = (ralmeLinApplication) activity.getApplication();

        return fragment;
    }

    public void disableAvailability() {
        mBookList.disableAvailability();
    }

    public void forceSubscription() {
        mBookList.forceSubscription();
    }

    public void setEmptyText(String text) {
        mBookList.setEmptyText(text);
    }

    public void setHasMore(boolean hasMore) {
        mBookList.setHasMore(hasMore);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mBookList.setOnLoadMoreListener(listener);
    }

    public void setResources(List<? extends ERPublizonResource> resources) {
        mBookList.setResources(resources);
    }

    public void setTitle(String title) {
        mBookList.setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view made in newInstance rather than inflating a new one.
        return mBookList;
    }

    // android lifecycle
    @Override
    public void onResume() {
        super.onResume();
        // Fallback for when newInstance did not set the application.
        if (null == mApplication) {
            mApplication = (ralmeLinApplication) getActivity().getApplication();
        }

        if (null != mApplication) {
            mApplication.addLoginChangeListener(mBookList);
        } else {
            Log.e(TAG, "Application missing");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so login changes are not delivered while the
        // fragment is paused.
        mApplication.removeLoginChangeListener(mBookList);
    }
}
