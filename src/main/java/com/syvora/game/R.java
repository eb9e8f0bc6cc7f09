package com.syvora.game;

public final class R {
	private R() {}

	public static final class mipmap {
		private mipmap() {}

		public static int icon = 0x7f0c0000;
		public static int icon_background = 0x7f0c0001;
		public static int icon_foreground = 0x7f0c0002;
	}

	public static final class string {
		private string() {}

		public static int game_services_project_id = 0x7f0e003c;
		public static int godot_project_name_string = 0x7f0e003d;
	}

	public static final class style {
		private style() {}

		public static int GodotAppMainTheme = 0x7f0f00a9;
		public static int GodotAppSplashTheme = 0x7f0f00aa;
	}
}
