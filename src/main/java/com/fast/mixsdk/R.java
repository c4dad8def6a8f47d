package com.fast.mixsdk;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int fast_mixsdk_bg_dark = 2131034161;

        public static int fast_mixsdk_bg_white = 2131034162;

        public static int fast_mixsdk_button_content_white_color = 2131034163;

        public static int fast_mixsdk_dark_color = 2131034164;

        public static int fast_mixsdk_default_dialog_bg = 2131034165;

        public static int fast_mixsdk_gray_color = 2131034166;

        public static int fast_mixsdk_loading_bg_dark = 2131034167;

        public static int fast_mixsdk_main_color = 2131034168;

        public static int fast_mixsdk_split_line = 2131034169;

        public static int fast_mixsdk_text_color = 2131034170;

        public static int fast_mixsdk_tint_color = 2131034171;

        public static int fast_mixsdk_tips_content_color = 2131034172;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fast_mixsdk_dialog_tittle_size = 2131099738;

        public static int fast_mixsdk_option_btn_text_size = 2131099739;

        public static int fast_mixsdk_tips_content_size = 2131099740;

        public static int fast_mixsdk_tips_title_size = 2131099741;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int fast_mixsdk_agree_btn_bg = 2131165274;

        public static int fast_mixsdk_cancel_button_bg = 2131165275;

        public static int fast_mixsdk_cancel_button_bg_selector = 2131165276;

        public static int fast_mixsdk_cancel_button_normal_shape = 2131165277;

        public static int fast_mixsdk_cancel_button_pressed_shape = 2131165278;

        public static int fast_mixsdk_confirm_button_bg_selector = 2131165279;

        public static int fast_mixsdk_confirm_button_normal_shape = 2131165280;

        public static int fast_mixsdk_confirm_button_pressed_shape = 2131165281;

        public static int fast_mixsdk_custom_dialog_bg = 2131165282;

        public static int fast_mixsdk_loading = 2131165283;

        public static int fast_mixsdk_permission_title_shape = 2131165284;

        public static int fast_mixsdk_progress_bar = 2131165285;

        public static int permissionx_default_dialog_bg = 2131165304;

        public static int permissionx_ic_alert = 2131165305;

        public static int permissionx_ic_install = 2131165306;

        public static int permissionx_ic_notification = 2131165307;

        public static int permissionx_ic_setting = 2131165308;
    }

    public static final class id {
        private id() {
        }

        public static int fast_mixsdk_btn_agree = 2131230803;

        public static int fast_mixsdk_btn_back = 2131230804;

        public static int fast_mixsdk_btn_bar_cancel = 2131230805;

        public static int fast_mixsdk_btn_denied = 2131230806;

        public static int fast_mixsdk_btn_forward = 2131230807;

        public static int fast_mixsdk_btn_main_cancel = 2131230808;

        public static int fast_mixsdk_btn_refresh = 2131230809;

        public static int fast_mixsdk_double_btn_dialog_left_btn = 2131230810;

        public static int fast_mixsdk_double_btn_dialog_msg = 2131230811;

        public static int fast_mixsdk_double_btn_dialog_right_btn = 2131230812;

        public static int fast_mixsdk_double_btn_dialog_title = 2131230813;

        public static int fast_mixsdk_ll_parent = 2131230814;

        public static int fast_mixsdk_privacy_progress_bar = 2131230815;

        public static int fast_mixsdk_privacy_tittle = 2131230816;

        public static int fast_mixsdk_progress_dialog_center_view = 2131230817;

        public static int fast_mixsdk_progress_dialog_progress_bar = 2131230818;

        public static int fast_mixsdk_progress_dialog_progress_msg = 2131230819;

        public static int fast_mixsdk_progress_dialog_progress_tv = 2131230820;

        public static int fast_mixsdk_single_btn_dialog_btn = 2131230821;

        public static int fast_mixsdk_single_btn_dialog_msg = 2131230822;

        public static int fast_mixsdk_single_btn_dialog_title = 2131230823;

        public static int fast_mixsdk_tv_tittle = 2131230824;

        public static int fast_mixsdk_view_fastwebview = 2131230825;

        public static int fast_mixsdk_webview_bar = 2131230826;

        public static int fast_mixsdk_wv_cus = 2131230827;

        public static int fast_mixsdk_wv_privacy = 2131230828;

        public static int fast_mixsdk_wv_progress_bar = 2131230829;

        public static int fast_permission_button_black = 2131230830;

        public static int fast_permission_cancel_bt = 2131230831;

        public static int fast_permission_confirm_bt = 2131230832;

        public static int fast_permission_settings_bt = 2131230833;

        public static int fast_permission_tips_tv = 2131230834;

        public static int fast_permission_title_tv = 2131230835;

        public static int fast_root_permission_activity = 2131230836;

        public static int ll_bar = 2131230852;

        public static int ll_container_btn = 2131230853;

        public static int messageText = 2131230855;

        public static int negativeBtn = 2131230858;

        public static int negativeLayout = 2131230859;

        public static int permissionIcon = 2131230869;

        public static int permissionText = 2131230870;

        public static int permissionsLayout = 2131230871;

        public static int positiveBtn = 2131230872;

        public static int positiveLayout = 2131230873;
    }

    public static final class layout {
        private layout() {
        }

        public static int fast_mixsdk_activity_permission = 2131427357;

        public static int fast_mixsdk_activity_privacy_agr = 2131427358;

        public static int fast_mixsdk_bar_webview = 2131427359;

        public static int fast_mixsdk_cus_webview = 2131427360;

        public static int fast_mixsdk_dialog_cus_webview = 2131427361;

        public static int fast_mixsdk_dialog_privacy_agr = 2131427362;

        public static int fast_mixsdk_double_btn_dialog = 2131427363;

        public static int fast_mixsdk_progress_dialog = 2131427364;

        public static int fast_mixsdk_single_btn_dialog = 2131427365;

        public static int permissionx_default_dialog_layout = 2131427372;

        public static int permissionx_permission_item = 2131427373;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int fast_mixsdk_icon_big_close = 2131492866;

        public static int fast_mixsdk_icon_close = 2131492867;

        public static int fast_mixsdk_icon_left = 2131492868;

        public static int fast_mixsdk_icon_refresh = 2131492869;

        public static int fast_mixsdk_icon_right = 2131492870;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558433;

        public static int fast_mixsdk_access_background_location = 2131558441;

        public static int fast_mixsdk_body_sensor_background = 2131558442;

        public static int fast_mixsdk_custom_dialog_message = 2131558443;

        public static int fast_mixsdk_custom_dialog_title = 2131558444;

        public static int fast_mixsdk_dialog_option_agree = 2131558445;

        public static int fast_mixsdk_dialog_option_denied = 2131558446;

        public static int fast_mixsdk_dialog_tittle_privacy_agr = 2131558447;

        public static int fast_mixsdk_manage_external_storage = 2131558448;

        public static int fast_mixsdk_permission_cancel_button = 2131558449;

        public static int fast_mixsdk_permission_confirm_button = 2131558450;

        public static int fast_mixsdk_permission_settings_button = 2131558451;

        public static int fast_mixsdk_permission_title = 2131558452;

        public static int fast_mixsdk_post_notification = 2131558453;

        public static int fast_mixsdk_request_install_packages = 2131558454;

        public static int fast_mixsdk_system_alert_window = 2131558455;

        public static int fast_mixsdk_write_settings = 2131558456;
    }

    public static final class style {
        private style() {
        }

        public static int PermissionXDefaultDialog = 2131624098;

        public static int fast_mixsdk_custom_dialog_fullScreen = 2131624294;

        public static int fast_mixsdk_custom_dialog_style = 2131624295;
    }

    public static final class xml {
        private xml() {
        }

        public static int fast_file_paths = 2131755008;
    }
}
