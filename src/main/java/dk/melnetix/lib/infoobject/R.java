package dk.melnetix.lib.infoobject;

final public class R {

	private R() {
	}

	final public static class string {
		private string() {
		}

		public static final int not_public = 0x7f0c00d5;
		public static final int configuration_preferences = 0x7f0c0086;
		public static final int prefs_developer_mode_server_url = 0x7f0c00d8;
		public static final int prefs_production_mode_server_url = 0x7f0c00da;
		public static final int prefs_images_web_service_base_url = 0x7f0c00d9;
		public static final int prefs_melnetix_api_key = 0x7f0c00db;
	}
}
