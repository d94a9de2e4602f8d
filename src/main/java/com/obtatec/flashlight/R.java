package com.obtatec.flashlight;

public final class R {
    public static final class array {
        public static final int gn_timeout_close_torch_options=0x7f060000;
        public static final int gn_timeout_close_torch_values=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int gn_flash_app=0x7f020000;
        public static final int gn_flash_body=0x7f020001;
        public static final int gn_flash_head=0x7f020002;
        public static final int gn_flash_light_off=0x7f020003;
        public static final int gn_flash_light_on=0x7f020004;
        public static final int gn_flash_notification=0x7f020005;
        public static final int gn_flash_notification_item=0x7f020006;
        public static final int gn_flash_sos_off=0x7f020007;
        public static final int gn_flash_sos_on=0x7f020008;
        public static final int gn_flash_thumb=0x7f020009;
        public static final int gn_flash_trace=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int notify_panel_notification_icon_bg=0x7f02000c;
        public static final int notify_panel_notification_icon_bg_tile=0x7f02000d;
    }
    public static final class id {
        public static final int control=0x7f0a0003;
        public static final int flash=0x7f0a0000;
        public static final int head=0x7f0a0001;
        public static final int menu_settings=0x7f0a0009;
        public static final int notification_icon=0x7f0a0007;
        public static final int notification_title=0x7f0a0008;
        public static final int sos_button=0x7f0a0006;
        public static final int switch_layout=0x7f0a0002;
        public static final int thumbImage=0x7f0a0005;
        public static final int trace=0x7f0a0004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int notification=0x7f030001;
    }
    public static final class menu {
        public static final int menu=0x7f090000;
    }
    public static final class raw {
        public static final int sound=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int gn_flash_exception=0x7f07000d;
        public static final int gn_flash_notify_off=0x7f07000b;
        public static final int gn_flash_notify_on=0x7f07000a;
        public static final int gn_flash_ok=0x7f07000c;
        public static final int gn_flash_settings=0x7f070004;
        public static final int gn_lockscreen_enable=0x7f070007;
        public static final int gn_not_close=0x7f070009;
        public static final int gn_open_sound_effect_off=0x7f07000e;
        public static final int gn_open_sound_effect_on=0x7f07000f;
        public static final int gn_open_sound_effect_title=0x7f070013;
        public static final int gn_open_torch=0x7f070006;
        public static final int gn_open_vibrate_off=0x7f070010;
        public static final int gn_open_vibrate_on=0x7f070011;
        public static final int gn_open_vibrate_title=0x7f070012;
        public static final int gn_timeout_close_torch=0x7f070008;
        public static final int gn_torch_setting=0x7f070005;
        public static final int menu_settings=0x7f070003;
        public static final int menu_sound_effect_off=0x7f070001;
        public static final int menu_sound_effect_on=0x7f070002;
    }
    public static final class style {
        public static final int FlashTheme=0x7f080000;
        public static final int GnActionBarStyle=0x7f080001;
    }
    public static final class xml {
        public static final int gn_flash_settings=0x7f040000;
    }
}
