package kankan.wheel;

public final class R {

    public static final class attr {
        public static final int adSize = 2130903064;
        public static final int adSizes = 2130903065;
        public static final int adUnitId = 2130903066;
        public static final int appTheme = 2130903067;
        public static final int buyButtonAppearance = 2130903084;
        public static final int buyButtonHeight = 2130903085;
        public static final int buyButtonText = 2130903086;
        public static final int buyButtonWidth = 2130903087;
        public static final int cameraBearing = 2130903088;
        public static final int cameraTargetLat = 2130903089;
        public static final int cameraTargetLng = 2130903090;
        public static final int cameraTilt = 2130903091;
        public static final int cameraZoom = 2130903092;
        public static final int circleCrop = 2130903093;
        public static final int environment = 2130903102;
        public static final int fragmentMode = 2130903106;
        public static final int fragmentStyle = 2130903107;
        public static final int imageAspectRatio = 2130903115;
        public static final int imageAspectRatioAdjust = 2130903116;
        public static final int liteMode = 2130903129;
        public static final int mapType = 2130903131;
        public static final int maskedWalletDetailsBackground = 2130903132;
        public static final int maskedWalletDetailsButtonBackground = 2130903133;
        public static final int maskedWalletDetailsButtonTextAppearance = 2130903134;
        public static final int maskedWalletDetailsHeaderTextAppearance = 2130903135;
        public static final int maskedWalletDetailsLogoImageType = 2130903136;
        public static final int maskedWalletDetailsLogoTextColor = 2130903137;
        public static final int maskedWalletDetailsTextAppearance = 2130903138;
        public static final int uiCompass = 2130903204;
        public static final int uiMapToolbar = 2130903205;
        public static final int uiRotateGestures = 2130903206;
        public static final int uiScrollGestures = 2130903207;
        public static final int uiTiltGestures = 2130903208;
        public static final int uiZoomControls = 2130903209;
        public static final int uiZoomGestures = 2130903210;
        public static final int useViewLifecycle = 2130903211;
        public static final int windowTransitionStyle = 2130903224;
        public static final int zOrderOnTop = 2130903225;

        private attr() {
        }
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131034158;
        public static final int common_signin_btn_dark_text_default = 2131034159;
        public static final int common_signin_btn_dark_text_disabled = 2131034160;
        public static final int common_signin_btn_dark_text_focused = 2131034161;
        public static final int common_signin_btn_dark_text_pressed = 2131034162;
        public static final int common_signin_btn_default_background = 2131034163;
        public static final int common_signin_btn_light_text_default = 2131034164;
        public static final int common_signin_btn_light_text_disabled = 2131034165;
        public static final int common_signin_btn_light_text_focused = 2131034166;
        public static final int common_signin_btn_light_text_pressed = 2131034167;
        public static final int common_signin_btn_text_dark = 2131034168;
        public static final int common_signin_btn_text_light = 2131034169;
        public static final int wallet_bright_foreground_disabled_holo_light = 2131034284;
        public static final int wallet_bright_foreground_holo_dark = 2131034285;
        public static final int wallet_bright_foreground_holo_light = 2131034286;
        public static final int wallet_dim_foreground_disabled_holo_dark = 2131034287;
        public static final int wallet_dim_foreground_holo_dark = 2131034288;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2131034289;
        public static final int wallet_dim_foreground_inverse_holo_dark = 2131034290;
        public static final int wallet_highlighted_text_holo_dark = 2131034291;
        public static final int wallet_highlighted_text_holo_light = 2131034292;
        public static final int wallet_hint_foreground_holo_dark = 2131034293;
        public static final int wallet_hint_foreground_holo_light = 2131034294;
        public static final int wallet_holo_blue_light = 2131034295;
        public static final int wallet_link_text_light = 2131034296;
        public static final int wallet_primary_text_holo_light = 2131034297;
        public static final int wallet_secondary_text_holo_dark = 2131034298;

        private color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165355;
        public static final int common_ic_googleplayservices = 2131165356;
        public static final int common_signin_btn_icon_dark = 2131165357;
        public static final int common_signin_btn_icon_disabled_dark = 2131165358;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2131165359;
        public static final int common_signin_btn_icon_disabled_focus_light = 2131165360;
        public static final int common_signin_btn_icon_disabled_light = 2131165361;
        public static final int common_signin_btn_icon_focus_dark = 2131165362;
        public static final int common_signin_btn_icon_focus_light = 2131165363;
        public static final int common_signin_btn_icon_light = 2131165364;
        public static final int common_signin_btn_icon_normal_dark = 2131165365;
        public static final int common_signin_btn_icon_normal_light = 2131165366;
        public static final int common_signin_btn_icon_pressed_dark = 2131165367;
        public static final int common_signin_btn_icon_pressed_light = 2131165368;
        public static final int common_signin_btn_text_dark = 2131165369;
        public static final int common_signin_btn_text_disabled_dark = 2131165370;
        public static final int common_signin_btn_text_disabled_focus_dark = 2131165371;
        public static final int common_signin_btn_text_disabled_focus_light = 2131165372;
        public static final int common_signin_btn_text_disabled_light = 2131165373;
        public static final int common_signin_btn_text_focus_dark = 2131165374;
        public static final int common_signin_btn_text_focus_light = 2131165375;
        public static final int common_signin_btn_text_light = 2131165376;
        public static final int common_signin_btn_text_normal_dark = 2131165377;
        public static final int common_signin_btn_text_normal_light = 2131165378;
        public static final int common_signin_btn_text_pressed_dark = 2131165379;
        public static final int common_signin_btn_text_pressed_light = 2131165380;
        public static final int ic_plusone_medium_off_client = 2131165422;
        public static final int ic_plusone_small_off_client = 2131165423;
        public static final int ic_plusone_standard_off_client = 2131165424;
        public static final int ic_plusone_tall_off_client = 2131165425;
        public static final int powered_by_google_dark = 2131165484;
        public static final int powered_by_google_light = 2131165485;
        public static final int wheel_bg = 2131165572;
        public static final int wheel_val = 2131165573;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131230774;
        public static final int adjust_width = 2131230775;
        public static final int book_now = 2131230782;
        public static final int buyButton = 2131230827;
        public static final int buy_now = 2131230828;
        public static final int buy_with_google = 2131230829;
        public static final int classic = 2131230839;
        public static final int donate_with_google = 2131230881;
        public static final int grayscale = 2131230916;
        public static final int holo_dark = 2131230920;
        public static final int holo_light = 2131230921;
        public static final int hybrid = 2131230924;
        public static final int match_parent = 2131230993;
        public static final int monochrome = 2131231007;
        public static final int none = 2131231008;
        public static final int normal = 2131231009;
        public static final int production = 2131231029;
        public static final int sandbox = 2131231063;
        public static final int satellite = 2131231064;
        public static final int selectionDetails = 2131231072;
        public static final int slide = 2131231077;
        public static final int strict_sandbox = 2131231082;
        public static final int terrain = 2131231089;
        public static final int wrap_content = 2131231182;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296263;

        private integer() {
        }
    }

    public static final class raw {
        public static final int gtm_analytics = 2131492864;

        private raw() {
        }
    }

    public static final class string {
        public static final int accept = 2131558420;
        public static final int common_android_wear_notification_needs_update_text = 2131558458;
        public static final int common_android_wear_update_text = 2131558459;
        public static final int common_android_wear_update_title = 2131558460;
        public static final int common_google_play_services_enable_button = 2131558461;
        public static final int common_google_play_services_enable_text = 2131558462;
        public static final int common_google_play_services_enable_title = 2131558463;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131558464;
        public static final int common_google_play_services_install_button = 2131558465;
        public static final int common_google_play_services_install_text_phone = 2131558466;
        public static final int common_google_play_services_install_text_tablet = 2131558467;
        public static final int common_google_play_services_install_title = 2131558468;
        public static final int common_google_play_services_invalid_account_text = 2131558469;
        public static final int common_google_play_services_invalid_account_title = 2131558470;
        public static final int common_google_play_services_needs_enabling_title = 2131558471;
        public static final int common_google_play_services_network_error_text = 2131558472;
        public static final int common_google_play_services_network_error_title = 2131558473;
        public static final int common_google_play_services_notification_needs_installation_title = 2131558474;
        public static final int common_google_play_services_notification_needs_update_title = 2131558475;
        public static final int common_google_play_services_notification_ticker = 2131558476;
        public static final int common_google_play_services_sign_in_failed_text = 2131558477;
        public static final int common_google_play_services_sign_in_failed_title = 2131558478;
        public static final int common_google_play_services_unknown_issue = 2131558479;
        public static final int common_google_play_services_unsupported_text = 2131558480;
        public static final int common_google_play_services_unsupported_title = 2131558481;
        public static final int common_google_play_services_update_button = 2131558482;
        public static final int common_google_play_services_update_text = 2131558483;
        public static final int common_google_play_services_update_title = 2131558484;
        public static final int common_open_on_phone = 2131558485;
        public static final int common_signin_button_text = 2131558486;
        public static final int common_signin_button_text_long = 2131558487;
        public static final int commono_google_play_services_api_unavailable_text = 2131558488;
        public static final int create_calendar_message = 2131558494;
        public static final int create_calendar_title = 2131558495;
        public static final int decline = 2131558498;
        public static final int store_picture_message = 2131558598;
        public static final int store_picture_title = 2131558599;
        public static final int wallet_buy_button_place_holder = 2131558610;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131623999;
        public static final int WalletFragmentDefaultButtonTextAppearance = 2131624006;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 2131624007;
        public static final int WalletFragmentDefaultDetailsTextAppearance = 2131624008;
        public static final int WalletFragmentDefaultStyle = 2131624009;

        private style() {
        }
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int CustomWalletTheme_windowTransitionStyle = 0;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int MapAttrs_cameraBearing = 0;
        public static final int MapAttrs_cameraTargetLat = 1;
        public static final int MapAttrs_cameraTargetLng = 2;
        public static final int MapAttrs_cameraTilt = 3;
        public static final int MapAttrs_cameraZoom = 4;
        public static final int MapAttrs_liteMode = 5;
        public static final int MapAttrs_mapType = 6;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 8;
        public static final int MapAttrs_uiRotateGestures = 9;
        public static final int MapAttrs_uiScrollGestures = 10;
        public static final int MapAttrs_uiTiltGestures = 11;
        public static final int MapAttrs_uiZoomControls = 12;
        public static final int MapAttrs_uiZoomGestures = 13;
        public static final int MapAttrs_useViewLifecycle = 14;
        public static final int MapAttrs_zOrderOnTop = 15;
        public static final int WalletFragmentOptions_appTheme = 0;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentMode = 2;
        public static final int WalletFragmentOptions_fragmentStyle = 3;
        public static final int WalletFragmentStyle_buyButtonAppearance = 0;
        public static final int WalletFragmentStyle_buyButtonHeight = 1;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonWidth = 3;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 4;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 10;
        public static final int[] AdsAttrs = {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int[] CustomWalletTheme = {R.attr.windowTransitionStyle};
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int[] MapAttrs = {R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.mapType, R.attr.uiCompass, R.attr.uiMapToolbar, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop};
        public static final int[] WalletFragmentOptions = {R.attr.appTheme, R.attr.environment, R.attr.fragmentMode, R.attr.fragmentStyle};
        public static final int[] WalletFragmentStyle = {R.attr.buyButtonAppearance, R.attr.buyButtonHeight, R.attr.buyButtonText, R.attr.buyButtonWidth, R.attr.maskedWalletDetailsBackground, R.attr.maskedWalletDetailsButtonBackground, R.attr.maskedWalletDetailsButtonTextAppearance, R.attr.maskedWalletDetailsHeaderTextAppearance, R.attr.maskedWalletDetailsLogoImageType, R.attr.maskedWalletDetailsLogoTextColor, R.attr.maskedWalletDetailsTextAppearance};

        private styleable() {
        }
    }

    private R() {
    }
}
