package com.calbevex.compassdot;

public final class R {

    private R() {
    }

    public static final class array {

        private array() {
        }

        public static int altimeter_entries = 0x7f030000;

        public static int distance_entries = 0x7f030001;

        public static int pref_displayTypes_values = 0x7f030002;

        public static int vario_entries = 0x7f030003;

        public static int vario_states = 0x7f030004;

        public static int vario_states_values = 0x7f030005;

        public static int wind_entries = 0x7f030006;
    }

    public static final class color {

        private color() {
        }

        public static int activeButtonColor = 0x7f06001b;

        public static int all_background_color = 0x7f06001c;

        public static int black = 0x7f060023;

        public static int blue = 0x7f060024;

        public static int bubble_center = 0x7f06002b;

        public static int display_border = 0x7f06006c;

        public static int display_dark = 0x7f06006d;

        public static int display_reflect = 0x7f06006e;

        public static int inactiveButton = 0x7f060075;

        public static int less_white = 0x7f060076;

        public static int level_border = 0x7f060077;

        public static int level_border_reflect = 0x7f060078;

        public static int level_liquid_dark = 0x7f060079;

        public static int level_liquid_reflect = 0x7f06007a;

        public static int marker_dark = 0x7f06022e;

        public static int marker_reflect = 0x7f06022f;

        public static int marker_stroke = 0x7f060230;

        public static int orange = 0x7f06030e;

        public static int red = 0x7f060318;

        public static int semitranslucent = 0x7f06031f;

        public static int translucent = 0x7f060328;

        public static int violet = 0x7f060329;

        public static int white = 0x7f06032a;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int arrow_padding = 0x7f0702e6;

        public static int bubble_border = 0x7f0702e7;

        public static int display_border = 0x7f070326;

        public static int display_gap = 0x7f070327;

        public static int display_padding = 0x7f070328;

        public static int level_border_height = 0x7f070336;

        public static int level_border_width = 0x7f070337;

        public static int marker_thickness = 0x7f0704bc;

        public static int sensor_gap = 0x7f0705be;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int app_icon = 0x7f08007a;

        public static int arrow = 0x7f08007b;

        public static int baseline_height_black_24dp = 0x7f08007e;

        public static int baseline_social_distance_24 = 0x7f08007f;

        public static int battery_icon = 0x7f08013c;

        public static int bg_horizontal_dotted_line = 0x7f080080;

        public static int black_bg = 0x7f080081;

        public static int bubble = 0x7f08008a;

        public static int circle = 0x7f08008b;

        public static int circle_inner = 0x7f08008c;

        public static int circle_outter = 0x7f08008d;

        public static int close_option = 0x7f08008e;

        public static int compass = 0x7f0800a2;

        public static int compass_dial = 0x7f0800a3;

        public static int compass_dial_new = 0x7f0800a4;

        public static int compass_new = 0x7f0800a5;

        public static int custom_rectangle = 0x7f0800a6;

        public static int dashed_line = 0x7f0800a7;

        public static int display = 0x7f0800ad;

        public static int dot = 0x7f0800ae;

        public static int glider_plane = 0x7f0800af;

        public static int glider_plane_white = 0x7f080139;

        public static int green_arrow = 0x7f0800b2;

        public static int ic_bubble = 0x7f0800b5;

        public static int ic_calibrate = 0x7f0800b6;

        public static int ic_coarse = 0x7f0800bf;

        public static int ic_fine = 0x7f0800c0;

        public static int ic_info = 0x7f0800c1;

        public static int ic_launcher_background = 0x7f0800c3;

        public static int ic_launcher_foreground = 0x7f0800c4;

        public static int ic_launcher_monochrome = 0x7f0800c5;

        public static int ic_reset = 0x7f0800ce;

        public static int ic_ruler = 0x7f0800cf;

        public static int ic_settings = 0x7f0800d1;

        public static int info = 0x7f0800d3;

        public static int left_arrow = 0x7f0800d4;

        public static int left_foot = 0x7f0800d5;

        public static int left_pointer = 0x7f0800d6;

        public static int level_1d = 0x7f0800d7;

        public static int level_2d = 0x7f0800d8;

        public static int line = 0x7f0800d9;

        public static int marker_1d = 0x7f0800e5;

        public static int marker_2d = 0x7f0800e6;

        public static int needle = 0x7f080117;

        public static int outline_align_vertical_center_24 = 0x7f080125;

        public static int outline_height_24 = 0x7f080126;

        public static int outline_settings_brightness_24 = 0x7f080127;

        public static int outline_wind_power_24 = 0x7f080128;

        public static int red_dot = 0x7f08012a;

        public static int red_dot_circle = 0x7f08012b;

        public static int red_dot_path = 0x7f08012c;

        public static int right_arrow = 0x7f08012d;

        public static int right_foot = 0x7f08012e;

        public static int right_pointer = 0x7f08012f;

        public static int round_height_24 = 0x7f080130;

        public static int round_panorama_horizontal_24 = 0x7f080131;

        public static int rounded_speed_24 = 0x7f080132;

        public static int seettings_icon = 0x7f080133;

        public static int sharp_airware_24 = 0x7f080134;

        public static int speaker_icon = 0x7f08013a;

        public static int ic_ogn_wind_arrow = 0x7f08013b;

        public static int orange = 0x7f080110;

        public static int therml_wind_tracker = 0x7f080136;
    }

    public static final class id {

        private id() {
        }

        public static int ahrsButton = 0x7f09024c;

        public static int ahrsView = 0x7f09024b;

        public static int altitude = 0x7f09004d;

        public static int applyButton = 0x7f090055;

        public static int bankState = 0x7f09005d;

        public static int baroMeterSpeed = 0x7f09005e;

        public static int batteryPctTV = 0x7f09024d;

        public static int bubbleView = 0x7f09006a;

        public static int clockTextView = 0x7f09023b;

        public static int close = 0x7f090080;

        public static int distanceIndicator = 0x7f0900a8;

        public static int findingLocation = 0x7f0900c8;

        public static int gliderSpinner = 0x7f0900db;

        public static int heading = 0x7f0900e3;

        public static int headingButton = 0x7f0900e4;

        public static int infoButton = 0x7f0900f8;

        public static int leftFoot = 0x7f090102;

        public static int macreadySlider = 0x7f09010e;

        public static int macreadyTVDialog = 0x7f09010f;

        public static int main = 0x7f090110;

        public static int mainBg = 0x7f090111;

        public static int mainCompassImageView = 0x7f090112;

        public static int markHintTV = 0x7f09023d;

        public static int messageTextView = 0x7f09012d;

        public static int minRV = 0x7f09012f;

        public static int returnToIt = 0x7f09018f;

        public static int rightFoot = 0x7f090192;

        public static int s2fAdjust = 0x7f090199;

        public static int sb0 = 0x7f09023e;

        public static int sb1 = 0x7f09023f;

        public static int sb2 = 0x7f090240;

        public static int sb3 = 0x7f090241;

        public static int sb4 = 0x7f090242;

        public static int sb5 = 0x7f090243;

        public static int sb6 = 0x7f090244;

        public static int sb7 = 0x7f090245;

        public static int settingButton = 0x7f0901b4;

        public static int settings = 0x7f0901b5;

        public static int showBubble = 0x7f0901b9;

        public static int slidIndicatorLayout = 0x7f0901c0;

        public static int slipSkidIndicator = 0x7f0901c2;

        public static int speedToFlyTV = 0x7f0901ca;

        public static int speedToFlyView = 0x7f0901cb;

        public static int terrainHorizon = 0x7f090261;

        public static int thermalButton = 0x7f090202;

        public static int thermalPlaneView = 0x7f090203;

        public static int tiltBigArrow = 0x7f090204;

        public static int trackThermal = 0x7f09020d;

        public static int triangleProgressBar = 0x7f090219;

        public static int wind = 0x7f09022b;

        public static int windDirection = 0x7f09022c;

        public static int windFromDialogTV = 0x7f09022d;

        public static int windFromSlider = 0x7f09022e;

        public static int windSpeedDialogTV = 0x7f09022f;

        public static int windSpeedSlider = 0x7f090230;

        public static int windSpeedTV = 0x7f09023c;

        public static int zeroButton = 0x7f09023a;
    }

    public static final class integer {

        private integer() {
        }

        public static int bip_rate = 0x7f0a0003;

        public static int frame_rate = 0x7f0a0009;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 0x7f0c001d;

        public static int activity_track_thermal = 0x7f0c001e;

        public static int dialog_layout = 0x7f0c0032;

        public static int settings_activity = 0x7f0c0085;

        public static int speed_fly_adjustment = 0x7f0c0086;

        public static int spinner_item = 0x7f0c0087;

        public static int track_thermal = 0x7f0c0089;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f10001c;

        public static int attachment_summary_off = 0x7f10001e;

        public static int attachment_summary_on = 0x7f10001f;

        public static int attachment_title = 0x7f100020;

        public static int macready = 0x7f100068;

        public static int messages_header = 0x7f10007f;

        public static int prefKey_displayType = 0x7f1000c5;

        public static int prefKey_displayType_angle = 0x7f1000c6;

        public static int prefKey_displayType_inclination = 0x7f1000c7;

        public static int prefKey_enableSound = 0x7f1000c8;

        public static int prefKey_lockOrientation = 0x7f1000c9;

        public static int prefKey_showAngle = 0x7f1000ca;

        public static int reply_title = 0x7f1000cc;

        public static int signature_title = 0x7f1000d3;

        public static int sotw_east = 0x7f1000d4;

        public static int sotw_north = 0x7f1000d5;

        public static int sotw_northeast = 0x7f1000d6;

        public static int sotw_northwest = 0x7f1000d7;

        public static int sotw_south = 0x7f1000d8;

        public static int sotw_southeast = 0x7f1000d9;

        public static int sotw_southwest = 0x7f1000da;

        public static int sotw_west = 0x7f1000db;

        public static int sync_header = 0x7f1000de;

        public static int sync_title = 0x7f1000df;

        public static int title_activity_settings = 0x7f1000e0;

        public static int wind_from = 0x7f1000e3;

        public static int wind_speed_knots = 0x7f1000e4;
    }

    public static final class style {

        private style() {
        }

        public static int Base_Theme_CompassDot = 0x7f110059;

        public static int MyThemeOverlay_MaterialComponents_MaterialAlertDialog = 0x7f11013b;

        public static int NegativeButtonStyle = 0x7f11013c;

        public static int PositiveButtonStyle = 0x7f11014b;

        public static int RoundedCornersDialog = 0x7f11016b;

        public static int Theme_CompassDot = 0x7f110249;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f130000;

        public static int data_extraction_rules = 0x7f130001;

        public static int root_preferences = 0x7f130002;
    }
}
