package uni.net.qianjin;

public final class R {
	private R() {
		// Do not need to instantiate
	}

	public static final class drawable {

		public static int icon = 0x7f0700bd;

		private drawable() {
			// Do not need to instantiate
		}
	}

	public static final class string {

		public static int app_name = 0x7f0f001c;

		private string() {
			// Do not need to instantiate
		}
	}

	public static final class style {

		public static int DCloudActivityTheme = 0x7f1000a4;

		public static int DCloudTranslucentTheme = 0x7f1000a7;

		private style() {
			// Do not need to instantiate
		}
	}
}
