package com.jaldetor;

public final class R {
    private R() {}

    public static final class array {
        public static int dialog_chat_selector=0x7f030000;
        public static int dialog_list_operator_send_image=0x7f030001;
        /**
         * Definition for list.
         */
        public static int dialog_list_settings=0x7f030002;
        public static int dialog_list_user_send_image=0x7f030003;
        public static int dialog_tel_list_settings_off=0x7f030004;
        public static int dialog_tel_list_settings_on=0x7f030005;
        public static int dialog_tel_list_settings_video=0x7f030006;
        public static int dialog_tel_list_settings_voice=0x7f030007;
        /**
         * 未送信
         * Definition for some contents for arrays.
         */
        public static int dialog_unsend_selector=0x7f030008;
        /**
         * nendのApikeyとSpotIDを取り出すためのリスト宣言場所
         */
        public static int nend_banner_apikey=0x7f030009;
        public static int nend_banner_spotid=0x7f03000a;
        public static int nend_banner_view=0x7f03000b;

        private array() {}
    }

    public static final class attr {
        public static int mirror=0x7f0400b9;
        public static int overlaySurface=0x7f0400c1;

        private attr() {}
    }

    public static final class bool {
        /**
         * ビデオ通話
         * Definition for some Config for boolean.
         */
        public static int Display_Video_Call=0x7f050000;
        public static int adjust_environment=0x7f050003;
        public static int auto_transition_regist_form=0x7f050004;
        public static int bulkchat_show_subfooter=0x7f050005;
        public static int careward_mcwait=0x7f050006;
        public static int chat_dev_debugger=0x7f050007;
        public static int chat_show_subfooter=0x7f050008;
        public static int default_check_dialog_by_time=0x7f050009;
        public static int default_check_dialog_by_write=0x7f05000a;
        public static int isCheckNoxAppPlayer=0x7f05000e;
        public static int isCheckRootedDevice=0x7f05000f;
        public static int is_check_flack=0x7f050010;
        public static int is_check_ops=0x7f050011;
        public static int is_checkdeveloper=0x7f050012;
        public static int is_checkmanager=0x7f050013;
        public static int metaps_event_settle=0x7f050014;
        public static int minify_process_dev_debugger=0x7f050015;
        public static int nend_auto_size=0x7f050016;
        public static int partytrack_sdk_event_settle=0x7f050017;
        /**
         * 権限許可系
         */
        public static int permission_description_display_vertical=0x7f050018;
        public static int popup_disp_flag_by_press_hold=0x7f050019;
        public static int send_chat_dev_debugger=0x7f05001a;
        public static int use_adjust_sdk=0x7f05001b;
        public static int use_admob_sdk=0x7f05001c;
        public static int use_adstore_sdk=0x7f05001d;
        public static int use_camp_sdk=0x7f05001e;
        public static int use_careward_sdk=0x7f05001f;
        public static int use_cross_sdk=0x7f050020;
        public static int use_eeaf_sdk=0x7f050021;
        public static int use_expanded_prof_image_in_voice=0x7f050022;
        public static int use_facebook_sdk=0x7f050023;
        public static int use_fox_sdk=0x7f050024;
        public static int use_friend_sort=0x7f050025;
        public static int use_ga_tracking=0x7f050026;
        public static int use_gamefeat_sdk=0x7f050027;
        public static int use_imobile_sdk=0x7f050028;
        public static int use_metaps_sdk=0x7f050029;
        public static int use_nend_sdk=0x7f05002a;
        public static int use_nex8_sdk=0x7f05002b;
        public static int use_partytrack_sdk=0x7f05002c;
        public static int use_settle_subscription=0x7f05002d;
        public static int use_twilio_voice=0x7f05002e;

        private bool() {}
    }

    public static final class drawable {
        public static int caution=0x7f080057;
        public static int icon=0x7f08006f;
        public static int msgbaloon_my=0x7f080071;
        public static int msgbaloon_target=0x7f080072;
        public static int permission_description_1=0x7f08007f;
        public static int permission_description_2=0x7f080080;
        public static int permission_description_3=0x7f080081;
        public static int permission_description_4=0x7f080082;
        public static int permission_description_5=0x7f080083;
        public static int start=0x7f080084;
        public static int status_icon=0x7f080085;
        public static int status_msg_icon=0x7f080086;

        private drawable() {}
    }

    public static final class id {
        public static int BulkChatLayout=0x7f090001;
        public static int ChatLayout=0x7f090003;
        public static int LinearMoveBtn_Center=0x7f090005;
        public static int LinearMoveBtn_Left=0x7f090006;
        public static int LinearMoveBtn_Right=0x7f090007;
        public static int LinearSendChatBtn=0x7f090008;
        public static int LinearSendImgBtn=0x7f090009;
        public static int LinerFooter=0x7f09000a;
        public static int LinerHeader=0x7f09000b;
        public static int LinerSubFooter=0x7f09000c;
        public static int RelativeSendRandomChat=0x7f09000e;
        public static int VoiceLayout=0x7f090011;
        public static int back_chat_btn=0x7f09004d;
        public static int button_answer=0x7f090053;
        public static int button_cancel=0x7f090054;
        public static int chat_edit=0x7f090056;
        public static int chat_header=0x7f090057;
        public static int chat_image_LinerFooter=0x7f090058;
        public static int chat_image_LinerHeader=0x7f090059;
        public static int chat_image_header=0x7f09005a;
        public static int chat_img_view=0x7f09005b;
        public static int chat_list_block_linear=0x7f09005c;
        public static int chat_list_caution=0x7f09005d;
        public static int chat_list_date=0x7f09005e;
        public static int chat_list_inner_linear=0x7f09005f;
        public static int chat_list_message=0x7f090060;
        public static int chat_list_message_linear=0x7f090061;
        public static int chat_list_row=0x7f090062;
        public static int chat_list_thumbnail=0x7f090063;
        public static int chat_list_userimage=0x7f090064;
        public static int chat_list_username=0x7f090065;
        public static int chat_list_waitBar=0x7f090066;
        public static int chat_option_btn=0x7f090067;
        public static int chat_return=0x7f090068;
        public static int chat_send_btn=0x7f090069;
        public static int close_btn=0x7f09006d;
        public static int full_screen_chat_btn=0x7f090080;
        public static int imageView=0x7f090089;
        public static int imageview=0x7f09008a;
        public static int layout=0x7f09008d;
        public static int linearLayout1=0x7f090091;
        public static int list_chatlog=0x7f090093;
        public static int move_btn_Center=0x7f090097;
        public static int move_btn_Left=0x7f090098;
        public static int move_btn_Right=0x7f090099;
        public static int msg_send_random_chat_text_title=0x7f09009a;
        public static int msg_send_random_target_sex_title=0x7f09009b;
        public static int msg_send_random_target_title=0x7f09009c;
        public static int notification_text=0x7f0900a4;
        /**
         * Definition for some Config for id.
         */
        public static int profileList=0x7f0900a8;
        public static int profile_dialog_row_content=0x7f0900a9;
        public static int profile_dialog_row_title=0x7f0900aa;
        public static int progressBar=0x7f0900ab;
        public static int rdo_send_random_target_sex_all=0x7f0900af;
        public static int rdo_send_random_target_sex_man=0x7f0900b0;
        public static int rdo_send_random_target_sex_woman=0x7f0900b1;
        public static int report_chat_btn=0x7f0900b2;
        public static int select_image_LinerFooter=0x7f0900c5;
        public static int select_image_LinerHeader=0x7f0900c6;
        public static int select_image_header=0x7f0900c7;
        public static int send_image_btn=0x7f0900c8;
        public static int send_image_view=0x7f0900c9;
        public static int slide=0x7f0900ce;
        public static int targetSex=0x7f0900e7;
        public static int textView=0x7f0900ec;
        public static int videoView=0x7f0900f7;
        public static int video_container=0x7f0900f8;
        public static int video_disconnect_button=0x7f0900f9;
        public static int video_mute_button=0x7f0900fa;
        public static int video_primary_view=0x7f0900fb;
        public static int video_thumbnail_view=0x7f0900fc;
        public static int video_waiting_image=0x7f0900fd;
        public static int voice_answer_button=0x7f090103;
        public static int voice_call_button=0x7f090104;
        public static int voice_footer=0x7f090105;
        public static int voice_hangup_button=0x7f090106;
        public static int voice_reject_button=0x7f090107;
        public static int voice_speaker_button=0x7f090108;
        public static int voice_target_user_image=0x7f090109;
        public static int voice_target_user_name=0x7f09010a;
        public static int webview_error_page=0x7f09010b;

        private id() {}
    }

    public static final class integer {
        public static int admob_view_index=0x7f0a0002;
        public static int app_id=0x7f0a0003;
        public static int appli_store=0x7f0a0004;
        public static int caht_textview_max_line=0x7f0a0005;
        public static int camp_cvid_for_app_start=0x7f0a0006;
        public static int camp_cvid_for_registered=0x7f0a0007;
        public static int camp_cvid_for_settle=0x7f0a0008;
        public static int careward_nor=0x7f0a000a;
        public static int chat_prof_image_click=0x7f0a000b;
        public static int chat_send_restrict=0x7f0a000c;
        public static int chat_show_header_button=0x7f0a000d;
        public static int check_unsend_interval=0x7f0a000e;
        public static int default_value_by_icon_disp=0x7f0a0011;
        public static int default_value_by_msg_notice=0x7f0a0012;
        public static int default_value_by_point_exception=0x7f0a0013;
        public static int default_value_by_sound_config=0x7f0a0014;
        public static int default_value_by_vib_config=0x7f0a0015;
        public static int design_id=0x7f0a0016;
        public static int fox_cvid_for_registered=0x7f0a0017;
        public static int fox_cvid_for_settle=0x7f0a0018;
        public static int imobile_sid=0x7f0a001a;
        /**
         * 通知の文字列表示設定
         * チャット受信
         */
        public static int notice_receive_chat_content_length=0x7f0a001b;
        /**
         * サポート返信受信
         */
        public static int notice_support_reply_content_length=0x7f0a001c;
        /**
         * パーティトラック
         */
        public static int partytrack_sdk_app_id=0x7f0a001d;
        public static int partytrack_sdk_eventid_quit=0x7f0a001e;
        public static int partytrack_sdk_eventid_regist=0x7f0a001f;

        private integer() {}
    }

    public static final class layout {
        public static int full_screen_movie=0x7f0c001c;
        public static int chat_row=0x7f0c001d;
        public static int notification_incoming_voice_call=0x7f0c001e;
        public static int voice_call=0x7f0c001f;
        public static int bulksendchat_profimg=0x7f0c0020;
        public static int permission_description_horizontal=0x7f0c0021;
        public static int profile_dialog_row=0x7f0c0022;
        public static int select_send_image=0x7f0c0023;
        public static int chat_image_view=0x7f0c0025;
        public static int permission_description_vertical=0x7f0c0026;
        public static int random_chat=0x7f0c0027;
        public static int list_item=0x7f0c0028;
        public static int main=0x7f0c0029;
        public static int voice_incoming_footer=0x7f0c0030;
        public static int permission=0x7f0c0031;
        public static int voice_in_call_footer=0x7f0c0032;
        public static int start_screen=0x7f0c0033;
        public static int chat_slide_menu=0x7f0c0034;
        public static int chat=0x7f0c0038;
        public static int chat_with_subfooter=0x7f0c003a;
        public static int bulk_chat=0x7f0c003c;
        public static int bulk_chat_with_subfooter=0x7f0c003d;
        public static int thebercomplaint=0x7f0c003e;
        public static int profile_dialog=0x7f0c003f;
        public static int random_chat_with_subfooter=0x7f0c0040;
        public static int video_content=0x7f0c0041;

        private layout() {}
    }

    public static final class string {
        public static int VideoCall=0x7f0d0000;
        /**
         * アジャストSDK
         * app token
         */
        public static int adjust_app_token=0x7f0d001c;
        public static int adjust_firstload_token=0x7f0d001d;
        public static int adjust_regist_token=0x7f0d001e;
        public static int adjust_settle_token_no_pay_1000=0x7f0d001f;
        public static int adjust_settle_token_no_pay_1400=0x7f0d0020;
        public static int adjust_settle_token_no_pay_1500=0x7f0d0021;
        public static int adjust_settle_token_no_pay_160=0x7f0d0022;
        public static int adjust_settle_token_no_pay_19800=0x7f0d0023;
        public static int adjust_settle_token_no_pay_29800=0x7f0d0024;
        public static int adjust_settle_token_no_pay_3000=0x7f0d0025;
        public static int adjust_settle_token_no_pay_39800=0x7f0d0026;
        public static int adjust_settle_token_no_pay_480=0x7f0d0027;
        public static int adjust_settle_token_no_pay_49800=0x7f0d0028;
        public static int adjust_settle_token_no_pay_5000=0x7f0d0029;
        public static int adjust_settle_token_no_pay_650=0x7f0d002a;
        public static int adjust_settle_token_no_pay_7000=0x7f0d002b;
        public static int adjust_settle_token_no_pay_9800=0x7f0d002c;
        public static int adjust_settle_token_paid_1000=0x7f0d002d;
        public static int adjust_settle_token_paid_1400=0x7f0d002e;
        public static int adjust_settle_token_paid_1500=0x7f0d002f;
        public static int adjust_settle_token_paid_160=0x7f0d0030;
        public static int adjust_settle_token_paid_19800=0x7f0d0031;
        public static int adjust_settle_token_paid_29800=0x7f0d0032;
        public static int adjust_settle_token_paid_3000=0x7f0d0033;
        public static int adjust_settle_token_paid_39800=0x7f0d0034;
        public static int adjust_settle_token_paid_480=0x7f0d0035;
        public static int adjust_settle_token_paid_49800=0x7f0d0036;
        public static int adjust_settle_token_paid_5000=0x7f0d0037;
        public static int adjust_settle_token_paid_650=0x7f0d0038;
        public static int adjust_settle_token_paid_7000=0x7f0d0039;
        public static int adjust_settle_token_paid_9800=0x7f0d003a;
        public static int admob_ad_unit_id=0x7f0d003b;
        public static int adstore_accesscode=0x7f0d003c;
        public static int adstore_settle_key=0x7f0d003d;
        /**
         * Definition for some Strings.
         */
        public static int app_name=0x7f0d003f;
        public static int backup_resource01=0x7f0d0040;
        public static int backup_resource06=0x7f0d0041;
        public static int broken_signal=0x7f0d0042;
        public static int button_notification_voice_answer=0x7f0d0043;
        public static int button_notification_voice_cancel=0x7f0d0044;
        public static int camera_storage_path=0x7f0d0045;
        public static int careward_appkey=0x7f0d0046;
        public static int careward_cid=0x7f0d0047;
        public static int careward_pid_for_first_install=0x7f0d0048;
        public static int careward_pid_for_registered=0x7f0d0049;
        public static int channel_1=0x7f0d004a;
        public static int channel_2=0x7f0d004b;
        public static int channel_3=0x7f0d004c;
        public static int channel_4=0x7f0d004d;
        public static int chat_btn_call=0x7f0d004e;
        public static int chat_btn_option=0x7f0d004f;
        public static int chat_btn_return=0x7f0d0050;
        public static int chat_btn_send=0x7f0d0051;
        public static int chat_btn_send_image=0x7f0d0052;
        public static int chat_confirm_708=0x7f0d0053;
        public static int chat_confirm_709=0x7f0d0054;
        public static int chat_confirm_713=0x7f0d0055;
        public static int chat_confirm_714=0x7f0d0056;
        public static int chat_confirm_715=0x7f0d0057;
        public static int chat_confirm_716=0x7f0d0058;
        public static int chat_confirm_kakin_mode_Msg=0x7f0d0059;
        public static int chat_confirm_kakin_mode_Time=0x7f0d005a;
        public static int chat_confirm_kakin_mode_random_Msg=0x7f0d005b;
        public static int chat_confirm_kakin_string=0x7f0d005c;
        public static int chat_confirm_send_image=0x7f0d005d;
        public static int chat_confirm_send_movie=0x7f0d005e;
        public static int chat_confirm_view_image=0x7f0d005f;
        public static int chat_confirm_view_movie=0x7f0d0060;
        public static int chat_image_view_btn_full_screen=0x7f0d0061;
        public static int chat_image_view_btn_report=0x7f0d0062;
        public static int chat_image_view_btn_return=0x7f0d0063;
        public static int chat_limit_no_msg=0x7f0d0064;
        public static int chat_limit_yes_msg=0x7f0d0065;
        public static int chat_no_more_dialog_msg=0x7f0d0066;
        /**
         * Definition for some Strings.
         */
        public static int chat_result_modifier=0x7f0d0067;
        public static int command_divider=0x7f0d0068;
        public static int confirm_btn_delete_album_negative=0x7f0d007b;
        public static int confirm_btn_delete_album_positive=0x7f0d007c;
        public static int confirm_btn_delete_movie_negative=0x7f0d007d;
        public static int confirm_btn_delete_movie_positive=0x7f0d007e;
        public static int confirm_btn_new_entry_negative=0x7f0d007f;
        public static int confirm_btn_new_entry_positive=0x7f0d0080;
        public static int confirm_btn_report_danger_user_negative=0x7f0d0081;
        public static int confirm_btn_report_danger_user_positive=0x7f0d0082;
        public static int confirm_btn_restore_chat_history_negative=0x7f0d0083;
        public static int confirm_btn_restore_chat_history_positive=0x7f0d0084;
        public static int confirm_msg_delete_album=0x7f0d0085;
        public static int confirm_msg_delete_movie=0x7f0d0086;
        public static int confirm_msg_new_entry=0x7f0d0087;
        public static int confirm_msg_report_danger_time_line=0x7f0d0088;
        public static int confirm_msg_report_danger_user=0x7f0d0089;
        public static int confirm_msg_restore_chat_history=0x7f0d008a;
        public static int confirm_title_delete_album=0x7f0d008b;
        public static int confirm_title_delete_movie=0x7f0d008c;
        public static int confirm_title_new_entry=0x7f0d008d;
        public static int confirm_title_report_danger_user=0x7f0d008e;
        public static int confirm_title_restore_chat_history=0x7f0d008f;
        public static int debug_stop_command=0x7f0d0090;
        public static int default_web_client_id=0x7f0d0091;
        public static int dialog_call_msg_title_off=0x7f0d0092;
        public static int dialog_call_msg_title_on=0x7f0d0093;
        /**
         * Definition for some Strings.
         */
        public static int dialog_chat_title=0x7f0d0094;
        public static int dialog_close=0x7f0d0095;
        public static int dialog_complete_delete=0x7f0d0096;
        public static int dialog_confirm_delete=0x7f0d0097;
        public static int dialog_list_msg_add_block=0x7f0d0098;
        public static int dialog_list_msg_add_friend=0x7f0d0099;
        public static int dialog_list_msg_cancel=0x7f0d009a;
        public static int dialog_list_msg_delete_chat_history=0x7f0d009b;
        public static int dialog_list_msg_profile=0x7f0d009c;
        public static int dialog_list_msg_profile_comment=0x7f0d009d;
        public static int dialog_list_msg_refresh=0x7f0d009e;
        public static int dialog_list_msg_remove_block=0x7f0d009f;
        public static int dialog_list_msg_remove_friend=0x7f0d00a0;
        public static int dialog_list_msg_report=0x7f0d00a1;
        public static int dialog_list_msg_videocall_off=0x7f0d00a2;
        public static int dialog_list_msg_videocall_on=0x7f0d00a3;
        /**
         * Definition for some Strings.
         */
        public static int dialog_list_msg_voicecall_off=0x7f0d00a4;
        public static int dialog_list_msg_voicecall_on=0x7f0d00a5;
        public static int dialog_loading_settings_error_msg=0x7f0d00a6;
        public static int dialog_no=0x7f0d00a7;
        public static int dialog_permission_check=0x7f0d00a8;
        public static int dialog_review_no=0x7f0d00a9;
        public static int dialog_review_offer=0x7f0d00aa;
        public static int dialog_review_yes=0x7f0d00ab;
        public static int dialog_title=0x7f0d00ac;
        public static int dialog_unsend_title=0x7f0d00ad;
        /**
         * Definition for some Strings.
         */
        public static int dialog_update=0x7f0d00ae;
        public static int dialog_video_btn_answer=0x7f0d00af;
        public static int dialog_video_btn_cancel=0x7f0d00b0;
        public static int dialog_video_call_msg=0x7f0d00b1;
        public static int dialog_yes=0x7f0d00b2;
        public static int domain=0x7f0d00b3;
        public static int eeaf_cvid_for_first_install=0x7f0d00b4;
        public static int eeaf_cvid_for_registered=0x7f0d00b5;
        public static int eeaf_cvid_for_settle=0x7f0d00b6;
        public static int fox_tracing_settle_eventname=0x7f0d00b8;
        /**
         * Definition for some Config for GoogleAnalytics.
         */
        public static int ga_campaignURL=0x7f0d00b9;
        /**
         * 送信用のGCMID
         */
        public static int gcm_defaultSenderId=0x7f0d00ba;
        public static int google_api_key=0x7f0d00bc;
        public static int google_app_id=0x7f0d00bd;
        public static int google_crash_reporting_api_key=0x7f0d00be;
        public static int google_storage_bucket=0x7f0d00bf;
        public static int messageStay=0x7f0d00c0;
        /**
         * アプリID
         */
        public static int metaps_app_id=0x7f0d00c1;
        public static int metaps_event_category_quit=0x7f0d00c2;
        public static int metaps_event_category_regist=0x7f0d00c3;
        public static int metaps_event_name_quit=0x7f0d00c4;
        public static int metaps_event_name_regist=0x7f0d00c5;
        public static int msg_add_friendlist=0x7f0d00c6;
        public static int msg_added_friend=0x7f0d00c7;
        public static int msg_blocked=0x7f0d00c8;
        public static int msg_bulkchat_dialog_btn=0x7f0d00c9;
        public static int msg_bulkchat_dialog_titlle=0x7f0d00ca;
        public static int msg_bulksend_limit=0x7f0d00cb;
        public static int msg_bulksend_not_selectuser=0x7f0d00cc;
        public static int msg_delete_friendlist=0x7f0d00cd;
        public static int msg_error=0x7f0d00ce;
        public static int msg_failure_restore_chat_history=0x7f0d00cf;
        /**
         * Definition for some Strings.
         */
        public static int msg_get_unsend_chatid_error=0x7f0d00d0;
        public static int msg_loading_full_screen_movie=0x7f0d00d1;
        public static int msg_loading_page_error=0x7f0d00d2;
        public static int msg_loginbonus_dialog_close_button=0x7f0d00d3;
        public static int msg_loginbonus_dialog_title=0x7f0d00d4;
        public static int msg_no_app_campaign=0x7f0d00d5;
        public static int msg_no_consume_point=0x7f0d00d6;
        public static int msg_no_exchange=0x7f0d00d7;
        public static int msg_no_friend_list=0x7f0d00d8;
        public static int msg_no_point=0x7f0d00d9;
        public static int msg_not_age_certify=0x7f0d00da;
        public static int msg_open_image_error_exception=0x7f0d00db;
        public static int msg_open_image_error_no_data=0x7f0d00dc;
        public static int msg_open_image_error_no_file=0x7f0d00dd;
        public static int msg_open_image_error_no_uri=0x7f0d00de;
        public static int msg_open_movie_error_exception=0x7f0d00df;
        public static int msg_open_movie_error_no_data=0x7f0d00e0;
        public static int msg_open_movie_error_no_file=0x7f0d00e1;
        public static int msg_open_movie_error_no_uri=0x7f0d00e2;
        public static int msg_removed_friend=0x7f0d00e3;
        public static int msg_repeat_send_movie_error=0x7f0d00e4;
        public static int msg_report_danger_contents=0x7f0d00e5;
        public static int msg_search_advice=0x7f0d00e6;
        public static int msg_send_bulk_chat_complete=0x7f0d00e7;
        public static int msg_send_error=0x7f0d00e8;
        public static int msg_send_image_error=0x7f0d00e9;
        public static int msg_send_image_no_file_error=0x7f0d00ea;
        public static int msg_send_movie_file_size_error=0x7f0d00eb;
        public static int msg_send_movie_no_file_error=0x7f0d00ec;
        public static int msg_send_random_chat_complete=0x7f0d00ed;
        public static int msg_send_random_chat_text_title=0x7f0d00ee;
        public static int msg_send_random_target_sex_all=0x7f0d00ef;
        public static int msg_send_random_target_sex_man=0x7f0d00f0;
        public static int msg_send_random_target_sex_title=0x7f0d00f1;
        public static int msg_send_random_target_sex_woman=0x7f0d00f2;
        public static int msg_send_random_target_title=0x7f0d00f3;
        public static int msg_settle_wallet_continue_restore=0x7f0d00f4;
        public static int msg_settle_wallet_continue_restore_error=0x7f0d00f5;
        public static int msg_start_restore_chat_history=0x7f0d00f6;
        public static int msg_start_sending_movie=0x7f0d00f7;
        public static int msg_success_delete_album=0x7f0d00f8;
        public static int msg_success_delete_movie=0x7f0d00f9;
        public static int msg_success_report_danger_user=0x7f0d00fa;
        public static int msg_success_restore_chat_history=0x7f0d00fb;
        public static int msg_unblocked=0x7f0d00fc;
        public static int msg_upload_error=0x7f0d00fd;
        public static int msg_upload_error_extension=0x7f0d00fe;
        public static int msg_upload_error_image_size_over=0x7f0d00ff;
        public static int msg_upload_error_movie_size_over=0x7f0d0100;
        public static int msg_upload_success=0x7f0d0101;
        public static int msg_upload_success_closed=0x7f0d0102;
        public static int msg_uploading_album_image=0x7f0d0103;
        public static int msg_uploading_certify_image=0x7f0d0104;
        public static int msg_uploading_movie=0x7f0d0105;
        public static int msg_uploading_prof_image=0x7f0d0106;
        public static int msg_view_image_error=0x7f0d0107;
        public static int msg_view_movie_error=0x7f0d0108;
        public static int nex8_sdk_key=0x7f0d0109;
        public static int notification_content_text_for_chat_image=0x7f0d010a;
        public static int notification_content_text_for_chat_movie=0x7f0d010b;
        public static int notification_content_title_for_campagin=0x7f0d010c;
        public static int notification_content_title_for_chat=0x7f0d010d;
        public static int notification_content_title_for_chat_image=0x7f0d010e;
        public static int notification_content_title_for_chat_movie=0x7f0d010f;
        public static int notification_content_title_for_incoming_call=0x7f0d0110;
        public static int notification_content_title_for_incoming_video=0x7f0d0111;
        public static int notification_content_title_for_support_reply=0x7f0d0112;
        public static int notification_ticker_text_for_campagin=0x7f0d0113;
        public static int notification_ticker_text_for_chat=0x7f0d0114;
        public static int notification_ticker_text_for_chat_image=0x7f0d0115;
        public static int notification_ticker_text_for_chat_movie=0x7f0d0116;
        public static int notification_ticker_text_for_incoming_call=0x7f0d0117;
        public static int notification_ticker_text_for_incoming_video=0x7f0d0118;
        public static int notification_ticker_text_for_support_reply=0x7f0d0119;
        public static int notification_time_line_title=0x7f0d011a;
        public static int notification_voice_default=0x7f0d011b;
        public static int partytrack_sdk_app_key=0x7f0d011c;
        public static int process_check_dev_debugger=0x7f0d011d;
        public static int project_id=0x7f0d011e;
        public static int sender_rudder=0x7f0d0120;
        public static int show_regist_confirm_popup=0x7f0d0121;
        public static int storage_path=0x7f0d0123;
        public static int storage_thumbnail_path=0x7f0d0124;
        public static int tmp_ang_path02=0x7f0d0125;
        public static int tmp_ang_path03=0x7f0d0126;
        public static int tmp_ang_path04=0x7f0d0127;
        public static int tmp_ang_path06=0x7f0d0128;
        public static int video_btn_disconnect=0x7f0d0129;
        public static int video_btn_mute=0x7f0d012a;
        public static int video_finished_call=0x7f0d012b;
        public static int voice_btn_answer=0x7f0d012c;
        public static int voice_btn_hangup=0x7f0d012d;
        public static int voice_btn_reject=0x7f0d012e;
        public static int voice_btn_speaker_off=0x7f0d012f;
        public static int voice_btn_speaker_on=0x7f0d0130;
        public static int websocket_addr=0x7f0d0131;

        private string() {}
    }

    public static final class style {
        /**
         * Definition for Theme.
         */
        public static int AppTheme=0x7f0e0005;
        public static int MenuItemPadding=0x7f0e00a9;
        public static int behindMenuItemLabel=0x7f0e016a;
        public static int behindMenuItemTitle=0x7f0e016b;
        public static int behindMenuScrollContent=0x7f0e016c;
        public static int leftBehindMenuScroll=0x7f0e016d;
        public static int rightBehindMenuScroll=0x7f0e016e;

        private style() {}
    }

    public static final class xml {
        public static int config=0x7f100000;
        public static int paths=0x7f100001;

        private xml() {}
    }
}
