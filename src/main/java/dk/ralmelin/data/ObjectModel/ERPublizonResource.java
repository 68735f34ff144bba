package dk.ralmelin.data.ObjectModel;

import android.app.Activity;

import dk.ralmelin.views.BookListItem;

/**
 * Common interface between resources, such as ebooks and audiobooks.
 */

public interface ERPublizonResource {
    /**
     * Whether or not this resource is subscription only.
     */
    boolean isSubscription();

    /**
     * The source of the resource - i.e. ralmeLin ebooks or Netlydbøger audiobooks.
     */
    enum Source {
        /**
         * Constant names are written into parcels and intent extras as strings and read back with
         * valueOf, partly after upper-casing. Renaming a constant changes those strings and the
         * lookups that depend on them.
         */
        RALMELIN,
        NETLYDBOG,
    }

    /**
     * Availability of a book.
     */
    enum Availability {
        /**
         * Availability unknown
         */
        UNKNOWN,
        /**
         * Book available for neither borrowing nor reservation
         */
        UNAVAILABLE,
        /**
         * Book available for immediate borrowing
         */
        AVAILABLE,
        /**
         * Book available for immediate borrowing by members of selected subscription only
         */
        SUBSCRIPTION,
    }

    /**
     * Marks whether the book is subscription only.
     *
     * @param subscription True if subscription.
     */
    void setSubscription(boolean subscription);

    /**
     * Getter
     */
    String getIsbn();

    /**
     * Getter
     */
    String getTitle();

    /**
     * Getter
     */
    Source getSource();

    /**
     * Method responsible for populating a BookListItem with data.
     *
     * @param bookListItem The view to be populated
     */
    void populate(BookListItem bookListItem, Activity activity);
}
