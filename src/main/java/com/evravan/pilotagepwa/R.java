package com.evravan.pilotagepwa;

/**
 * Wrapper class for resource ids.
 */
public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static final int black = 0x7f050021;
        public static final int blue = 0x7f050022;
        public static final int blue70p = 0x7f050023;
        public static final int blue_10p = 0x7f050024;
        public static final int pink_gradient = 0x7f050236;
        public static final int purple_200 = 0x7f05023f;
        public static final int purple_500 = 0x7f050240;
        public static final int purple_700 = 0x7f050241;
        public static final int purple_gradient = 0x7f050242;
        public static final int red = 0x7f050244;
        public static final int teal_200 = 0x7f050251;
        public static final int teal_700 = 0x7f050252;
        public static final int white = 0x7f050258;
        public static final int white_background = 0x7f050259;
    }


    public static final class dimen {

        private dimen() {
        }

        public static final int fab_margin = 0x7f060092;

    }


    public static final class drawable {

        private drawable() {
        }

        public static final int ic_launcher_background = 0x7f070067;
        public static final int ic_launcher_foreground = 0x7f070068;

    }


    public static final class id {

        private id() {
        }

        public static final int action_settings = 0x7f080043;

        public static final int versionName = 0x7f0801d4;
        public static final int webview = 0x7f0801dd;

    }


    public static final class layout {

        private layout() {
        }

        public static final int activity_main = 0x7f0b001c;

    }


    public static final class menu {

        private menu() {
        }

        public static final int menu_main = 0x7f0c0002;

    }


    public static final class mipmap {

        private mipmap() {
        }

        public static final int ic_launcher = 0x7f0d0000;

        public static final int ic_launcher_background = 0x7f0d0001;

        public static final int ic_launcher_foreground = 0x7f0d0002;

        public static final int ic_launcher_round = 0x7f0d0003;

    }


    public static final class string {

        private string() {
        }

        public static final int action_settings = 0x7f0f001b;

        public static final int app_name = 0x7f0f001d;

        public static final int first_fragment_label = 0x7f0f002a;

        public static final int hello_first_fragment = 0x7f0f002b;

        public static final int hello_second_fragment = 0x7f0f002c;

        public static final int next = 0x7f0f0083;

        public static final int previous = 0x7f0f0089;

        public static final int second_fragment_label = 0x7f0f008b;

    }


    public static final class style {

        private style() {
        }

        public static final int Theme_PilotageRealityAcademyV2 = 0x7f10023d;

        public static final int Theme_PilotageRealityAcademyV2_AppBarOverlay = 0x7f10023e;

        public static final int Theme_PilotageRealityAcademyV2_NoActionBar = 0x7f10023f;

        public static final int Theme_PilotageRealityAcademyV2_PopupOverlay = 0x7f100240;

    }


    public static final class xml {

        private xml() {
        }

        public static final int backup_rules = 0x7f120000;

        public static final int data_extraction_rules = 0x7f120001;

        public static final int network_security_config = 0x7f120002;

    }

}
