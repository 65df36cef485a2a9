package com.galdevex.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int slide_left = 2130772012;
        public static int slide_up = 2130772013;

        private anim() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int dark_transparent = 2131034160;
        public static int gray = 2131034207;
        public static int ic_anniversary_background = 2131034210;
        public static int ic_cricket_background = 2131034211;
        public static int ic_eid_adha_background = 2131034212;
        public static int ic_eid_background = 2131034213;
        public static int ic_eid_fitr_background = 2131034214;
        public static int ic_independence_background = 2131034215;
        public static int ic_new_year_background = 2131034216;
        public static int ic_original_launcher_background = 2131034217;
        public static int ic_sale_10_10_background = 2131034218;
        public static int ic_sale_11_11_background = 2131034219;
        public static int ic_sale_12_12_background = 2131034220;
        public static int ic_sale_9_9_background = 2131034221;
        public static int ic_sale_spring_background = 2131034222;
        public static int ic_summer_background = 2131034223;
        public static int light_gray = 2131034224;
        public static int primary_blue = 2131034881;
        public static int primary_yellow = 2131034890;
        public static int purple_200 = 2131034891;
        public static int purple_500 = 2131034892;
        public static int purple_700 = 2131034893;
        public static int teal_200 = 2131034906;
        public static int teal_700 = 2131034907;
        public static int transparent = 2131034910;
        public static int white = 2131034911;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 2131165303;
        public static int app_icon_anniversary = 2131165304;
        public static int app_icon_cricket = 2131165305;
        public static int app_icon_eid_adha = 2131165306;
        public static int app_icon_eid_fitr = 2131165307;
        public static int app_icon_new_year = 2131165308;
        public static int app_icon_sale_10 = 2131165309;
        public static int app_icon_sale_11 = 2131165310;
        public static int app_icon_sale_12 = 2131165311;
        public static int app_icon_sale_9 = 2131165312;
        public static int app_icon_sale_azadi = 2131165313;
        public static int app_icon_spring = 2131165314;
        public static int app_icon_summer = 2131165315;
        public static int background = 2131165318;
        public static int baseline_arrow_back_24 = 2131165319;
        public static int error_icon = 2131165333;
        public static int ic_cancel = 2131165341;
        public static int ic_notifications = 2131165352;
        public static int logo_horizontal = 2131165355;
        public static int logo_vertical = 2131165356;

        private drawable() {}
    }

    public static final class font {
        public static int avenir_next = 2131230720;
        public static int recoleta = 2131230721;
        public static int roboto = 2131230722;
        public static int urbanist = 2131230723;

        private font() {}
    }

    public static final class id {
        public static int animationView = 2131296334;
        public static int btnBack = 2131296356;
        public static int dynamicImageView = 2131296425;
        public static int errorView = 2131296439;
        public static int ivFailedIcon = 2131296496;
        public static int ivLogo = 2131296497;
        public static int progress_bar = 2131296624;
        public static int skip_intro_button = 2131296671;
        public static int splash_layout = 2131296682;
        public static int topView = 2131296741;
        public static int tvPleaseCheckYourInternetConnection = 2131296754;
        public static int tvSlogan = 2131296755;
        public static int tvSomethingWentWrong = 2131296756;
        public static int webView = 2131296771;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_splash = 2131492893;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_anniversary = 2131623936;
        public static int ic_anniversary_foreground = 2131623937;
        public static int ic_anniversary_round = 2131623938;
        public static int ic_cricket = 2131623939;
        public static int ic_cricket_foreground = 2131623940;
        public static int ic_cricket_round = 2131623941;
        public static int ic_eid_adha = 2131623942;
        public static int ic_eid_adha_foreground = 2131623943;
        public static int ic_eid_adha_round = 2131623944;
        public static int ic_eid_fitr = 2131623945;
        public static int ic_eid_fitr_foreground = 2131623946;
        public static int ic_eid_fitr_round = 2131623947;
        public static int ic_independence = 2131623948;
        public static int ic_independence_foreground = 2131623949;
        public static int ic_independence_round = 2131623950;
        public static int ic_new_year = 2131623951;
        public static int ic_new_year_foreground = 2131623952;
        public static int ic_new_year_round = 2131623953;
        public static int ic_original_launcher = 2131623954;
        public static int ic_original_launcher_foreground = 2131623955;
        public static int ic_original_launcher_round = 2131623956;
        public static int ic_sale_10_10 = 2131623957;
        public static int ic_sale_10_10_foreground = 2131623958;
        public static int ic_sale_10_10_round = 2131623959;
        public static int ic_sale_11_11 = 2131623960;
        public static int ic_sale_11_11_foreground = 2131623961;
        public static int ic_sale_11_11_round = 2131623962;
        public static int ic_sale_12_12 = 2131623963;
        public static int ic_sale_12_12_foreground = 2131623964;
        public static int ic_sale_12_12_round = 2131623965;
        public static int ic_sale_9_9 = 2131623966;
        public static int ic_sale_9_9_foreground = 2131623967;
        public static int ic_sale_9_9_round = 2131623968;
        public static int ic_sale_spring = 2131623969;
        public static int ic_sale_spring_foreground = 2131623970;
        public static int ic_sale_spring_round = 2131623971;
        public static int ic_summer = 2131623972;
        public static int ic_summer_foreground = 2131623973;
        public static int ic_summer_round = 2131623974;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int click_here = 2131755055;
        public static int default_web_client_id = 2131755057;
        public static int gcm_defaultSenderId = 2131755064;
        public static int google_api_key = 2131755065;
        public static int google_app_id = 2131755066;
        public static int google_crash_reporting_api_key = 2131755067;
        public static int google_storage_bucket = 2131755068;
        public static int oops_something_went_wrong = 2131755172;
        public static int please_check_your_internet_connection = 2131755178;
        public static int project_id = 2131755179;
        public static int skip_intro = 2131755186;
        public static int slogan = 2131755187;

        private string() {}
    }

    public static final class style {
        public static int Theme_GaldeVex = 2131821174;
        public static int mainTheme = 2131821673;
        public static int splashTheme = 2131821674;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
