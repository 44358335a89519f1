package net.telronix.altynasyr.android.MobileTV;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040007;
        public static final int green=0x7f040003;
        public static final int greenTransparent=0x7f040004;
        public static final int greenStart=0x7f040005;
        public static final int greenEnd=0x7f040006;
        public static final int white=0x7f040000;
        public static final int whiteStart=0x7f040001;
        public static final int whiteEnd=0x7f040002;
        public static final int red=0x7f040008;
    }
    public static final class drawable {
        public static final int alert=0x7f020000;
        public static final int ar_169=0x7f020001;
        public static final int ar_43=0x7f020002;
        public static final int ar_fill=0x7f020003;
        public static final int ar_fit=0x7f020004;
        public static final int channel_placeholder=0x7f020005;
        public static final int corner_band=0x7f020006;
        public static final int generate_dpi=0x7f020007;
        public static final int gridview=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int kp_logo=0x7f02000a;
        public static final int listview=0x7f02000b;
        public static final int notconnected=0x7f02000c;
        public static final int notlte=0x7f02000d;
        public static final int notsubscribed=0x7f02000e;
        public static final int nottmcell=0x7f02000f;
        public static final int pause=0x7f020010;
        public static final int play=0x7f020011;
        public static final int reload=0x7f020012;
        public static final int rounded_green_bg=0x7f020013;
        public static final int settings=0x7f020014;
        public static final int tmcell_logo=0x7f020015;
    }
    public static final class id {
        public static final int headerBar=0x7f070000;
        public static final int textView=0x7f070001;
        public static final int reloadBtn=0x7f070003;
        public static final int settingsBtn=0x7f070004;
        public static final int alertBtn=0x7f070005;
        public static final int footerBar=0x7f070002;
        public static final int progressBar=0x7f070006;
        public static final int overlayButton=0x7f070007;
        public static final int infoView=0x7f070008;
        public static final int infoImage=0x7f070009;
        public static final int infoText=0x7f07000a;
        public static final int videoView=0x7f07000b;
        public static final int controlsBar=0x7f07000c;
        public static final int playButton=0x7f07000d;
        public static final int channelLabel=0x7f07000e;
        public static final int settingsButton=0x7f07000f;
        public static final int image=0x7f070010;
        public static final int label=0x7f070011;
        public static final int lbl_language=0x7f070012;
        public static final int linearLayoutLang=0x7f070013;
        public static final int radioGroupLang=0x7f070014;
        public static final int radioLangTm=0x7f070015;
        public static final int radioLangEn=0x7f070016;
        public static final int radioLangRu=0x7f070017;
        public static final int lbl_aspect_ratio=0x7f070018;
        public static final int horizontalScrollViewAspectRatio=0x7f070019;
        public static final int linearLayoutAspectRatio=0x7f07001a;
        public static final int btn_ar_fit=0x7f07001b;
        public static final int btn_ar_fill=0x7f07001c;
        public static final int btn_ar_169=0x7f07001d;
        public static final int btn_ar_43=0x7f07001e;
        public static final int lbl_current_ar=0x7f07001f;
        public static final int lbl_client_version=0x7f070020;
        public static final int txt_client_version=0x7f070021;
        public static final int lbl_client_id=0x7f070022;
        public static final int txt_client_id=0x7f070023;
        public static final int kp_logo=0x7f070024;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int player=0x7f030001;
        public static final int rowlayout=0x7f030002;
        public static final int settings=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int tmcell_logo_description=0x7f050001;
        public static final int copyright=0x7f050002;
        public static final int corner_band_description=0x7f050003;
        public static final int reload_btn_description=0x7f050004;
        public static final int row_image_description=0x7f050005;
        public static final int header=0x7f050006;
        public static final int control_btn_play_description=0x7f050007;
        public static final int control_btn_pause_description=0x7f050008;
        public static final int control_btn_mute_description=0x7f050009;
        public static final int control_btn_unmute_description=0x7f05000a;
        public static final int language=0x7f05000b;
        public static final int channels=0x7f05000c;
        public static final int news=0x7f05000d;
        public static final int settings=0x7f05000e;
        public static final int preference_file_name=0x7f05000f;
        public static final int lang_en=0x7f050010;
        public static final int lang_ru=0x7f050011;
        public static final int lang_tm=0x7f050012;
        public static final int ID=0x7f050013;
        public static final int unknown=0x7f050014;
        public static final int version=0x7f050015;
        public static final int connection_error=0x7f050016;
        public static final int try_again=0x7f050017;
        public static final int message_not_lte=0x7f050018;
        public static final int message_not_subscribed=0x7f050019;
        public static final int kp_logo=0x7f05001a;
        public static final int settings_btn_description=0x7f05001b;
        public static final int aspect_ratio=0x7f05001c;
        public static final int ar_fill=0x7f05001e;
        public static final int ar_fit=0x7f05001d;
        public static final int ar_169=0x7f05001f;
        public static final int ar_43=0x7f050020;
        public static final int alert=0x7f050021;
        public static final int id_copied=0x7f050022;
    }
    public static final class style {
        public static final int MobileTV=0x7f060000;
    }
}
