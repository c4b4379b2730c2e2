package cz.evdanex;

public final class R {
    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }
    public static final class id {
        public static final int stepsToday = 0x7f030008;
        public static final int kmToday = 0x7f030004;
        public static final int stepsWeek = 0x7f030009;
        public static final int kmWeek = 0x7f030005;
        public static final int stepsMonth = 0x7f030007;
        public static final int kmMonth = 0x7f030003;
        public static final int status = 0x7f030006;
        public static final int btnBattery = 0x7f030000;
        public static final int btnStepChange = 0x7f030002;
        public static final int tvStepHint = 0x7f03000b;
        public static final int tvStepValue = 0x7f03000c;
        public static final int btnCalib = 0x7f030001;
        public static final int tvCalibHint = 0x7f03000a;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int muted = 0x7f010004;
        public static final int green = 0x7f010002;
        public static final int green_dark = 0x7f010003;
        public static final int red = 0x7f010006;
        public static final int muted_light = 0x7f010005;
        public static final int card_stroke = 0x7f010001;
    }
    public static final class drawable {
        public static final int card = 0x7f020002;
        public static final int btn_primary = 0x7f020001;
        public static final int btn_outline = 0x7f020000;
        public static final int ic_stat = 0x7f020004;
        public static final int ic_launcher = 0x7f020003;
    }
    public static final class style {
        public static final int AppTheme = 0x7f060000;
        public static final int CardTitle = 0x7f060002;
        public static final int CardBody = 0x7f060001;
    }
}
