package app.galnetor;

public final class R {
    private R() {
    }

    public static final class color {
        public static int galnetor_icon_background = 0x7f06005a;

        private color() {
        }
    }

    public static final class drawable {
        public static int galnetor_launcher_foreground = 0x7f080075;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int galnetor_pc_cert = 0x7f0e0000;

        private raw() {
        }
    }

    public static final class string {
        public static int galnetor_default_server = 0x7f0f008b;
        public static int galnetor_default_username = 0x7f0f008c;

        private string() {
        }
    }

    public static final class style {
        public static int GalneTorBaseTheme = 0x7f100117;
        public static int GalneTorTheme = 0x7f100118;

        private style() {
        }
    }

    public static final class xml {
        public static int galnetor_test_network_security = 0x7f120000;
        public static int viewer_paths = 0x7f120001;

        private xml() {
        }
    }
}
