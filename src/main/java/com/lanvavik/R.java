package com.lanvavik;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int about=0x7f09002c;
        public static final int adr=0x7f09000b;
        public static final int clear=0x7f090027;
        public static final int configure_read_button=0x7f090007;
        public static final int configure_write_button=0x7f090008;
        public static final int configuremenu_advanced=0x7f090024;
        public static final int configuremenu_export=0x7f090022;
        public static final int configuremenu_import=0x7f090021;
        public static final int configuremenu_name=0x7f090023;
        public static final int decoderList=0x7f090009;
        public static final int editText1=0x7f090019;
        public static final int editText2=0x7f09001a;
        public static final int editText3=0x7f09001b;
        public static final int header=0x7f09000a;
        public static final int import_filter_spinner=0x7f090010;
        public static final int import_filter_spinner_text=0x7f09000f;
        public static final int import_filter_title=0x7f09000e;
        public static final int itemlayout_button=0x7f090011;
        public static final int itemlayout_textview_left=0x7f090012;
        public static final int itemlayout_textview_middle=0x7f090013;
        public static final int list=0x7f090006;
        public static final int name=0x7f09000c;
        public static final int name2=0x7f090018;
        public static final int newD=0x7f090029;
        public static final int numberpopup_edittext=0x7f09001d;
        public static final int numberpopup_textview=0x7f09001c;
        public static final int open=0x7f09002a;
        public static final int reconnect=0x7f090028;
        public static final int savepopup_input=0x7f09001e;
        public static final int scrollView1=0x7f090016;
        public static final int search=0x7f090026;
        public static final int settings=0x7f09002b;
        public static final int terminal=0x7f090025;
        public static final int terminalAddressInput=0x7f090014;
        public static final int terminalTextView=0x7f090017;
        public static final int textView1=0x7f090002;
        public static final int textView2=0x7f090003;
        public static final int textView3=0x7f090004;
        public static final int textView4=0x7f090005;
        public static final int thrownClosedToggleButton=0x7f090015;
        public static final int type=0x7f09000d;
        public static final int valuelistpopup_spinner=0x7f090020;
        public static final int valuelistpopup_textview=0x7f09001f;
        public static final int versionExpl=0x7f090001;
        public static final int versionText=0x7f090000;
    }
    public static final class layout {
        public static final int about_layout=0x7f030000;
        public static final int activity_configure=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int configurescreen_loader=0x7f030003;
        public static final int decoderitem_layout=0x7f030004;
        public static final int import_filter_title=0x7f030005;
        public static final int item_layout=0x7f030006;
        public static final int loconet_terminal_layout=0x7f030007;
        public static final int nameddecoderitem_layout=0x7f030008;
        public static final int new_decoder_popup=0x7f030009;
        public static final int number_popup=0x7f03000a;
        public static final int save_popup=0x7f03000b;
        public static final int valuelist_popup=0x7f03000c;
    }
    public static final class menu {
        public static final int configure=0x7f080000;
        public static final int main=0x7f080001;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int title_activity_configure=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int Theme_Default=0x7f060002;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
