package com.milezo.sdxandroid;

public final class R {
	private R() {}

	public static final class bool {
		public static int sdx_phone_ui = 2130771968;
		public static int sdx_single_brand = 2130771969;

		private bool() {}
	}

	public static final class string {
		public static int app_name = 2130968576;
		public static int sdx_brand_id = 2130968577;
		public static int sdx_device_target = 2130968578;

		private string() {}
	}

	public static final class color {
		public static int kdx_black = 2130837504;
		public static int kdx_yellow = 2130837505;

		private color() {}
	}

	public static final class drawable {
		public static int ic_launcher = 2130903040;
		public static int splash_screen = 2130903041;

		private drawable() {}
	}

	public static final class style {
		public static int AppTheme = 2131034112;
		public static int AppTheme_Splash = 2131034113;

		private style() {}
	}

	public static final class xml {
		public static int network_security_config = 2131099648;
		public static int usb_device_filter = 2131099649;

		private xml() {}
	}
}
