package dk.melnetix.lib.config;

/**
 * Resource identifiers used by the configuration library.
 */
public final class R {
    private R() {
    }

    public static final class string {

        public static final int configuration_preferences
                = 2131492998;

        public static final int prefs_images_web_service_base_url
                = 2131493081;

        public static final int prefs_developer_mode_server_url
                = 2131493080;

        public static final int prefs_production_mode_server_url
                = 2131493082;

        public static final int prefs_melnetix_api_key
                = 2131493083;

        public static final int not_public
                = 2131493077;

        private string() {
        }
    }
}
