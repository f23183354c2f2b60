package com.torvotra.instantprint;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background = 0x7f06001d;
        public static int black = 0x7f060022;
        public static int card_background = 0x7f06002d;
        public static int divider = 0x7f060067;
        public static int error = 0x7f0600a7;
        public static int ic_launcher_background = 0x7f0600ae;
        public static int info = 0x7f0600af;
        public static int member_permanent = 0x7f060307;
        public static int member_regular = 0x7f060308;
        public static int member_trial = 0x7f060309;
        public static int on_background = 0x7f060343;
        public static int on_error = 0x7f060344;
        public static int on_primary = 0x7f060345;
        public static int on_secondary = 0x7f060346;
        public static int on_surface = 0x7f060347;
        public static int primary = 0x7f060348;
        public static int primary_dark = 0x7f060349;
        public static int primary_light = 0x7f06034c;
        public static int secondary = 0x7f060355;
        public static int secondary_dark = 0x7f060356;
        public static int success = 0x7f06035b;
        public static int surface = 0x7f06035c;
        public static int text_hint = 0x7f060363;
        public static int text_primary = 0x7f060364;
        public static int text_secondary = 0x7f060365;
        public static int warning = 0x7f06036b;
        public static int white = 0x7f06036c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_default_avatar = 0x7f0800b9;
        public static int ic_launcher = 0x7f0800bb;
        public static int ic_launcher_background = 0x7f0800bc;
        public static int ic_launcher_foreground = 0x7f0800bd;
        public static int ic_nav_gallery = 0x7f0800c5;
        public static int ic_nav_photo_live = 0x7f0800c6;
        public static int ic_nav_print = 0x7f0800c7;
        public static int ic_nav_profile = 0x7f0800c8;
        public static int kaola_app = 0x7f0800cb;
        public static int koala_loading = 0x7f0800cc;
        public static int login_bg = 0x7f0800cd;
        public static int print_camera_icon = 0x7f080116;
        public static int print_mode_cloud = 0x7f080117;
        public static int print_mode_lan = 0x7f080118;
        public static int splash_background = 0x7f080119;
        public static int splash_image = 0x7f08011a;
        public static int workspace_add_photo_alternate = 0x7f08011e;
        public static int workspace_arrow_back = 0x7f08011f;
        public static int workspace_broken_image = 0x7f080120;
        public static int workspace_check = 0x7f080121;
        public static int workspace_check_circle = 0x7f080122;
        public static int workspace_checklist = 0x7f080123;
        public static int workspace_close = 0x7f080124;
        public static int workspace_content_copy = 0x7f080125;
        public static int workspace_delete = 0x7f080126;
        public static int workspace_grid_view = 0x7f080127;
        public static int workspace_image = 0x7f080128;
        public static int workspace_info = 0x7f080129;
        public static int workspace_keyboard_arrow_down = 0x7f08012a;
        public static int workspace_keyboard_arrow_left = 0x7f08012b;
        public static int workspace_keyboard_arrow_right = 0x7f08012c;
        public static int workspace_keyboard_arrow_up = 0x7f08012d;
        public static int workspace_lock = 0x7f08012e;
        public static int workspace_photo_library = 0x7f08012f;
        public static int workspace_save = 0x7f080130;
        public static int workspace_share = 0x7f080131;
        public static int workspace_star = 0x7f080132;
        public static int workspace_view_list = 0x7f080133;
        public static int workspace_visibility = 0x7f080134;
        public static int workspace_visibility_off = 0x7f080135;
        public static int workspace_brand_family = 0x7f080136;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0023;
        public static int ic_launcher_round = 0x7f0e0024;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001f;
        public static int connection_connect = 0x7f100047;
        public static int connection_disconnect = 0x7f100048;
        public static int connection_ping = 0x7f100049;
        public static int connection_scan_qr = 0x7f10004a;
        public static int connection_server_hint = 0x7f10004b;
        public static int connection_status_connected = 0x7f10004c;
        public static int connection_status_disconnected = 0x7f10004d;
        public static int connection_title = 0x7f10004e;
        public static int dialog_cancel = 0x7f100051;
        public static int dialog_confirm = 0x7f100052;
        public static int dialog_logout_message = 0x7f100053;
        public static int dialog_logout_title = 0x7f100054;
        public static int error_connection_failed = 0x7f100113;
        public static int error_login_failed = 0x7f100115;
        public static int error_network = 0x7f100116;
        public static int error_print_failed = 0x7f100117;
        public static int log_cache_cleared = 0x7f100121;
        public static int log_connected = 0x7f100122;
        public static int log_disconnected = 0x7f100123;
        public static int log_login_auto = 0x7f100124;
        public static int log_login_success = 0x7f100125;
        public static int log_operation = 0x7f100126;
        public static int log_photo_loaded = 0x7f100127;
        public static int log_print_sent = 0x7f100128;
        public static int log_skip_sent = 0x7f100129;
        public static int login_account_hint = 0x7f10012a;
        public static int login_auto_login = 0x7f10012b;
        public static int login_button = 0x7f10012c;
        public static int login_import_csv = 0x7f10012d;
        public static int login_password_hint = 0x7f10012e;
        public static int login_title = 0x7f10012f;
        public static int nikon_mark_upload_unsupported = 0x7f1001ce;
        public static int nikon_usb_power_warning_content = 0x7f1001cf;
        public static int nikon_usb_power_warning_title = 0x7f1001d0;
        public static int notification_print_success = 0x7f1001d2;
        public static int notification_skip = 0x7f1001d3;
        public static int print_button = 0x7f1001d9;
        public static int print_face_count = 0x7f1001da;
        public static int print_file_size = 0x7f1001db;
        public static int print_no_photo = 0x7f1001dc;
        public static int print_no_server = 0x7f1001dd;
        public static int print_photos = 0x7f1001de;
        public static int print_printed_count = 0x7f1001df;
        public static int print_refresh = 0x7f1001e0;
        public static int print_skip = 0x7f1001e1;
        public static int print_title = 0x7f1001e2;
        public static int profile_account = 0x7f1001e3;
        public static int profile_change_avatar = 0x7f1001e4;
        public static int profile_edit_nickname = 0x7f1001e5;
        public static int profile_expiry_date = 0x7f1001e6;
        public static int profile_logout = 0x7f1001e7;
        public static int profile_member_type = 0x7f1001e8;
        public static int profile_nickname = 0x7f1001e9;
        public static int profile_permanent = 0x7f1001ea;
        public static int profile_regular = 0x7f1001eb;
        public static int profile_title = 0x7f1001ec;
        public static int profile_trial = 0x7f1001ed;
        public static int reprint_no_data = 0x7f1001f0;
        public static int reprint_reprint = 0x7f1001f1;
        public static int reprint_search_hint = 0x7f1001f2;
        public static int reprint_select_count = 0x7f1001f3;
        public static int reprint_title = 0x7f1001f4;
        public static int scanner_instruction = 0x7f1001f5;
        public static int scanner_title = 0x7f1001f6;
        public static int common_cancel = 0x7f1001f7;
        public static int common_done = 0x7f1001f8;
        public static int common_keep_editing = 0x7f1001f9;
    }

    public static final class style {
        private style() {}

        public static int Theme_TORVOTRAInstantPrint = 0x7f110235;
        public static int Theme_TORVOTRAInstantPrint_Splash = 0x7f110236;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int device_filter = 0x7f130002;
        public static int file_paths = 0x7f130003;
    }
}
