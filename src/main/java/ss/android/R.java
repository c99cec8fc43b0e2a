package ss.android;

final public class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static int ic_clock = 2131165320;
		public static int ic_info = 2131165322;
		public static int ic_question = 2131165331;
		public static int ic_unzip = 2131165333;
		public static int ic_wheel = 2131165334;
		public static int ic_world = 2131165335;
		public static int logo = 2131165336;
		public static int logoact = 2131165337;
	}

	public static final class id {
		private id() {
		}

		public static int about = 2131230734;
		public static int button = 2131230809;
		public static int button1 = 2131230810;
		public static int button2 = 2131230811;
		public static int comboBox = 2131230830;
		public static int gauge = 2131230899;
		public static int image = 2131230917;
		public static int importScript = 2131230918;
		public static int import_author = 2131230919;
		public static int import_language = 2131230920;
		public static int import_modificationdate = 2131230921;
		public static int import_status = 2131230922;
		public static int import_summary = 2131230923;
		public static int import_tags = 2131230924;
		public static int import_title = 2131230925;
		public static int import_validated_text = 2131230926;
		public static int label = 2131230935;
		public static int layout = 2131230937;
		public static int mensclothes = 2131230971;
		public static int onlinehelp = 2131231022;
		public static int open = 2131231023;
		public static int open_name = 2131231024;
		public static int options_checkbox = 2131231039;
		public static int speed_fast = 2131231106;
		public static int speed_faster = 2131231107;
		public static int speed_normal = 2131231108;
		public static int speed_slow = 2131231109;
		public static int textField = 2131231146;
		public static int toys = 2131231168;
		public static int website = 2131231189;
		public static int womensclothes = 2131231193;
	}

	public static final class layout {
		private layout() {
		}

		public static int import_list_item = 2131427372;
		public static int main = 2131427378;
		public static int open_list_item = 2131427431;
		public static int options_list_item = 2131427432;
	}

	public static final class menu {
		private menu() {
		}

		public static int import1 = 2131558400;
		public static int main = 2131558401;
	}

	public static final class string {
		private string() {
		}

		public static int app_name = 2131689500;
		public static int menu_import_website_name = 2131689558;
		public static int stub = 2131689633;
	}

	public static final class style {
		private style() {
		}

		public static int SsStyle = 2131755411;
	}

	public static final class xml {
		private xml() {
		}

		public static int file_paths = 2131886080;
	}
}
