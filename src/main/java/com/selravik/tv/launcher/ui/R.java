package com.selravik.tv.launcher.ui;

/**
 * Android resource identifiers.
 */
public final class R {
	private R() {
	}

	public static final class color {
		public static int ic_launcher_background = 2131034179;

		private color() {
		}
	}

	public static final class drawable {
		public static int banner = 2131165264;
		public static int ic_launcher_background = 2131165302;
		public static int ic_launcher_foreground = 2131165303;
		public static int splash = 2131165318;

		private drawable() {
		}
	}

	public static final class layout {
		public static int activity_main = 2131427357;

		private layout() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131492864;
		public static int ic_launcher_background = 2131492865;
		public static int ic_launcher_foreground = 2131492866;
		public static int ic_launcher_round = 2131492867;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 2131558437;
		public static int custom_url_scheme = 2131558463;
		public static int package_name = 2131558464;
		public static int title_activity_main = 2131558467;

		private string() {
		}
	}

	public static final class style {
		public static int AppTheme = 2131623941;
		public static int AppTheme_NoActionBar = 2131623942;
		public static int AppTheme_NoActionBarLaunch = 2131623943;

		private style() {
		}
	}

	public static final class xml {
		public static int accessibility_service_config = 2131755008;
		public static int config = 2131755010;
		public static int file_paths = 2131755011;

		private xml() {
		}
	}
}
