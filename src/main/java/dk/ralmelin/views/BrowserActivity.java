package dk.ralmelin.views;

/**
 * In-app browser for the help, newsletter, author, review and about links: the web view screen
 * YoutubeActivity already is, loading the link passed under LINKarg.
 */
public class BrowserActivity extends YoutubeActivity {
}
