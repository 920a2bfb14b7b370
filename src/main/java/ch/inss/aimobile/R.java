package ch.inss.aimobile;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int settings_network_note = 2131624316;
        public static int app_name = 2131623996;
        // Agent Tasks screen
        public static int agent_title = 2131623993;
        public static int agent_tasks_section = 2131623992;
        public static int agent_field_title = 2131623973;
        public static int agent_field_description = 2131623972;
        public static int agent_clear_title_cd = 2131623964;
        public static int agent_clear_description_cd = 2131623963;
        public static int agent_copy_description_cd = 2131623966;
        public static int agent_submit = 2131623990;
        public static int agent_submitting_label = 2131623991;
        public static int agent_form_tooltip = 2131623978;
        public static int agent_form_info_cd = 2131623976;
        public static int agent_form_title = 2131623977;
        public static int agent_form_expand_cd = 2131623975;
        public static int agent_form_collapse_cd = 2131623974;
        public static int agent_no_tasks = 2131623980;
        public static int agent_load_more = 2131623979;
        public static int agent_retry_cd = 2131623981;
        public static int agent_speak_cd = 2131623982;
        public static int agent_copy_answer_cd = 2131623965;
        public static int agent_toggle_details_cd = 2131623994;
        public static int agent_detail_input = 2131623969;
        public static int agent_detail_answer = 2131623967;
        public static int agent_detail_pending = 2131623970;
        public static int agent_detail_error = 2131623968;
        public static int agent_detail_summary = 2131623971;
        public static int agent_status_queued = 2131623988;
        public static int agent_status_waiting = 2131623989;
        public static int agent_status_in_progress = 2131623986;
        public static int agent_status_completed = 2131623984;
        public static int agent_status_failed = 2131623985;
        public static int agent_status_pending = 2131623987;
        public static int agent_status_cancelled = 2131623983;
        // Image Generation screen
        public static int image_title = 2131624208;
        public static int image_history_section = 2131624193;
        public static int image_loading_history = 2131624197;
        public static int image_prompt_label = 2131624198;
        public static int image_prompt_placeholder = 2131624199;
        public static int image_steps_label = 2131624206;
        public static int image_width_label = 2131624210;
        public static int image_height_label = 2131624192;
        public static int image_seed_label = 2131624204;
        public static int image_random_seed_cd = 2131624200;
        public static int image_templates_unavailable = 2131624207;
        public static int image_generate = 2131624189;
        public static int image_generating_label = 2131624191;
        public static int image_generated_cd = 2131624190;
        public static int image_save_cd = 2131624201;
        public static int image_keep_on_cd = 2131624195;
        public static int image_keep_off_cd = 2131624194;
        public static int image_kept = 2131624196;
        public static int image_already_saved_cd = 2131624185;
        public static int image_selected_count = 2131624205;
        public static int image_cancel_selection_cd = 2131624186;
        public static int image_dialog_timeout_title = 2131624188;
        public static int image_dialog_timeout_body = 2131624187;
        public static int image_unkept = 2131624209;
        public static int image_save_failed = 2131624202;
        public static int image_saved_to = 2131624203;
        public static int countdown_generating = 2131624098;
        // Welcome / Home screen
        public static int home_title = 2131624183;
        public static int home_history_cd = 2131624176;
        public static int home_disconnect_cd = 2131624158;
        public static int home_view_details_cd = 2131624184;
        public static int home_status_section = 2131624182;
        public static int home_status_connecting = 2131624178;
        public static int home_status_idle = 2131624181;
        public static int home_status_disconnected = 2131624179;
        public static int home_status_error = 2131624180;
        public static int home_features_section = 2131624175;
        public static int home_feature_chat = 2131624165;
        public static int home_feature_chat_sub = 2131624166;
        public static int home_feature_ask_docs = 2131624163;
        public static int home_feature_ask_docs_sub = 2131624164;
        public static int home_feature_ask_dev = 2131624161;
        public static int home_feature_ask_dev_sub = 2131624162;
        public static int home_feature_records = 2131624169;
        public static int home_feature_records_sub = 2131624170;
        public static int home_feature_upload = 2131624173;
        public static int home_feature_upload_sub = 2131624174;
        public static int home_feature_translate = 2131624171;
        public static int home_feature_translate_sub = 2131624172;
        public static int home_feature_images = 2131624167;
        public static int home_feature_images_sub = 2131624168;
        public static int home_feature_agent = 2131624159;
        public static int home_feature_agent_sub = 2131624160;
        public static int home_dialog_clock_title = 2131624155;
        public static int home_dialog_clock_continue = 2131624153;
        public static int home_dialog_clock_open_settings = 2131624154;
        public static int home_dialog_pending_logout_title = 2131624157;
        public static int home_dialog_pending_logout_body = 2131624156;
        public static int home_return_to_connect = 2131624177;
        // Login screen
        public static int login_title = 2131624219;
        public static int login_subtitle = 2131624218;
        public static int login_connected_via = 2131624215;
        public static int login_back_cd = 2131624213;
        public static int login_skip = 2131624217;
        public static int login_show_password_cd = 2131624216;
        public static int login_button = 2131624214;
        // Results and errors
        public static int result_deleted_tasks = 2131624286;
        public static int result_uploaded = 2131624291;
        public static int error_file_read_failed = 2131624107;
        public static int error_file_too_large = 2131624108;
        public static int result_delete_failed = 2131624285;
        public static int error_keep_image_failed = 2131624109;
        public static int countdown_sending = 2131624099;
        public static int countdown_submitting = 2131624100;
        public static int error_agent_timeout = 2131624104;
        public static int error_parse_records_failed = 2131624112;
        public static int error_recording_failed = 2131624114;
        public static int error_no_recording = 2131624111;
        public static int error_transcription_queued = 2131624117;
        public static int error_transcription_empty = 2131624115;
        public static int error_transcription_failed = 2131624116;
        public static int error_connect_missing_credential_fields = 2131624105;
        public static int error_connect_missing_token_fields = 2131624106;
        public static int error_login_missing_credentials = 2131624110;
        public static int error_port_out_of_range = 2131624113;
        // Banner
        public static int banner_offline = 2131624004;
        public static int banner_reconnecting = 2131624005;
        public static int banner_connection_lost = 2131624002;
        public static int banner_retry = 2131624008;
        public static int banner_resend_message = 2131624007;
        public static int banner_resend = 2131624006;
        public static int banner_dismiss = 2131624003;
        // Translate screen
        public static int translate_title = 2131624379;
        public static int translate_record_cd = 2131624376;
        public static int translate_stop_record_cd = 2131624377;
        public static int translate_from_label = 2131624369;
        public static int translate_swap_cd = 2131624378;
        public static int translate_to_label = 2131624380;
        public static int translate_auto_detect = 2131624365;
        public static int translate_detected = 2131624368;
        public static int translate_input_placeholder = 2131624373;
        public static int translate_copy_cd = 2131624367;
        public static int translate_output_label = 2131624375;
        public static int translate_button = 2131624366;
        public static int translate_in_progress = 2131624372;
        public static int translate_history_section = 2131624371;
        public static int translate_history_clear = 2131624370;
        public static int translate_lang_error = 2131624374;
        // QR scanner
        public static int qrscan_grant_permission = 2131624279;
        public static int qrscan_permission_required = 2131624282;
        public static int qrscan_invalid = 2131624280;
        public static int qrscan_invalid_fallback = 2131624281;
        // Files screen
        public static int files_upload = 2131624128;
        public static int files_title = 2131624127;
        public static int files_refresh_cd = 2131624124;
        public static int files_no_records = 2131624121;
        public static int files_no_records_sub = 2131624122;
        public static int result_sync_failed = 2131624288;
        public static int files_tab_upload = 2131624126;
        public static int files_tab_records = 2131624125;
        public static int files_record_public = 2131624123;
        public static int files_add_to_vector = 2131624118;
        public static int files_choose_file = 2131624119;
        public static int files_ingestion_status = 2131624120;
        public static int result_sync_pushed_received = 2131624290;
        public static int result_sync_full_pushed_received = 2131624289;
        public static int result_local_data_deleted = 2131624287;
        // Health / Diagnostics screen
        public static int health_title = 2131624144;
        public static int health_card_backend = 2131624134;
        public static int health_card_connection = 2131624136;
        public static int health_conn_plain = 2131624142;
        public static int health_conn_connected = 2131624138;
        public static int health_conn_connecting = 2131624139;
        public static int health_conn_error = 2131624141;
        public static int health_conn_disconnected = 2131624140;
        public static int health_card_image_gen = 2131624137;
        public static int health_card_capabilities = 2131624135;
        public static int health_conn_tls = 2131624143;
        public static int health_cap_active = 2131624129;
        public static int health_cap_unavailable = 2131624133;
        public static int health_cap_name_image = 2131624131;
        public static int health_cap_name_rag = 2131624132;
        public static int health_cap_name_chat = 2131624130;
        // Settings screen
        public static int settings_no_profiles = 2131624320;
        public static int connect_delete_profile_cd = 2131624072;
        public static int settings_auto_submit_delay = 2131624297;
        public static int settings_speak_responses = 2131624337;
        public static int settings_speak_responses_sub = 2131624338;
        public static int settings_speech_rate = 2131624339;
        public static int settings_audio_mode = 2131624295;
        public static int settings_audio_mode_sub = 2131624296;
        public static int settings_translate_only = 2131624353;
        public static int settings_translate_only_sub = 2131624354;
        public static int settings_output_language = 2131624322;
        public static int settings_output_language_sub = 2131624832;
        public static int settings_language_system_default = 2131624313;
        public static int settings_store_at_server = 2131624344;
        public static int settings_store_tooltip_on = 2131624348;
        public static int settings_store_tooltip_off = 2131624347;
        public static int settings_store_server_on = 2131624346;
        public static int settings_store_server_off = 2131624345;
        public static int settings_more_info_cd = 2131624315;
        public static int settings_login_required = 2131624314;
        public static int settings_network_sent = 2131624318;
        public static int settings_network_received = 2131624317;
        public static int settings_network_unavailable = 2131624319;
        public static int settings_delete_local_data = 2131624299;
        public static int settings_sync_limit_sub = 2131624351;
        public static int settings_disable_autocorrect_sub = 2131624309;
        public static int settings_image_save_location = 2131624311;
        public static int settings_image_save_location_sub = 2131624312;
        public static int settings_delete_agent_tasks = 2131624298;
        public static int settings_full_sync = 2131624310;
        public static int settings_no_reset_url = 2131624321;
        public static int settings_dialog_delete_data_body = 2131624300;
        public static int settings_dialog_delete_data_title = 2131624301;
        public static int settings_dialog_delete_profile_body = 2131624302;
        public static int settings_dialog_delete_profile_title = 2131624303;
        public static int settings_dialog_delete_tasks_body = 2131624304;
        public static int settings_dialog_delete_tasks_title = 2131624305;
        public static int settings_dialog_sign_out_all_body = 2131624306;
        public static int settings_dialog_sign_out_all_title = 2131624307;
        public static int settings_storage_app_data = 2131624340;
        public static int settings_storage_cache = 2131624341;
        public static int settings_storage_calculating = 2131624342;
        public static int settings_storage_total = 2131624343;
        // Chat screen
        public static int chat_tab_dev = 2131624031;
        public static int chat_tab_docs = 2131624032;
        public static int chat_audio_settings_cd = 2131624016;
        public static int chat_clear_cd = 2131624018;
        public static int chat_filter_label = 2131624022;
        public static int chat_filter_or = 2131624023;
        public static int chat_tab_chat = 2131624030;
        public static int chat_clear_input_cd = 2131624019;
        public static int chat_bubble_agent_cd = 2131624017;
        public static int chat_copy_input_cd = 2131624020;
        public static int chat_copy_response_cd = 2131624021;
        public static int chat_stop_record_cd = 2131624029;
        public static int chat_save_cd = 2131624026;
        public static int chat_record_cd = 2131624025;
        public static int chat_send_cd = 2131624028;
        public static int chat_saved_snackbar = 2131624027;
        public static int chat_message_placeholder = 2131624024;
        public static int chat_translate_placeholder = 2131624033;
        // History screen
        public static int history_docs_title = 2131624147;
        public static int history_chat_title = 2131624145;
        public static int history_dev_title = 2131624146;
        public static int history_empty = 2131624148;
        public static int history_messages_count = 2131624149;
        public static int history_view_continue = 2131624150;
        public static int history_view_fallback_title = 2131624151;
        public static int history_view_not_found = 2131624152;
        // Audio Settings bottom sheet
        public static int audio_panel_language_default = 2131623999;
        public static int audio_panel_auto_send = 2131623997;
        public static int audio_panel_delay = 2131623998;
        public static int audio_panel_output = 2131624000;
        public static int audio_panel_translate_only = 2131624001;
        public static int settings_title = 2131624352;
        public static int settings_section_audio = 2131624326;
        public static int settings_section_connection = 2131624327;

        public static int settings_section_agent = 2131624325;
        public static int settings_section_images = 2131624329;

        public static int settings_disable_autocorrect = 2131624308;
        public static int settings_section_keyboard = 2131624330;
        public static int settings_section_history = 2131624328;
        public static int settings_section_language = 2131624331;
        public static int settings_section_profiles = 2131624333;
        public static int settings_transport_label = 2131624355;
        public static int settings_sync = 2131624349;
        public static int settings_sync_limit = 2131624350;
        // Common
        public static int common_back = 2131624036;
        public static int common_cancel = 2131624037;
        public static int common_close = 2131624038;
        public static int common_continue = 2131624039;
        public static int common_delete = 2131624040;
        public static int common_dismiss = 2131624041;
        public static int common_error = 2131624042;
        public static int common_forget = 2131624043;
        public static int common_ignore = 2131624059;
        public static int common_retry = 2131624061;
        public static int common_settings = 2131624062;
        public static int common_share = 2131624063;
        public static int common_sign_out = 2131624064;
        public static int settings_section_about = 2131624323;
        public static int settings_about_sub = 2131624294;

        public static int settings_section_account = 2131624324;
        public static int settings_sign_out_everywhere = 2131624335;
        public static int settings_sign_out_everywhere_sub = 2131624336;
        // Connect screen
        public static int connect_auth_login = 2131624067;
        public static int connect_auth_token = 2131624068;
        public static int connect_button = 2131624069;
        public static int connect_decryption_failure_body = 2131624070;
        public static int connect_decryption_failure_title = 2131624071;
        public static int connect_dialog_forget_password_body = 2131624073;
        public static int connect_dialog_forget_password_title = 2131624074;
        public static int connect_dialog_stale_password_body = 2131624075;
        public static int connect_dialog_stale_password_confirm = 2131624076;
        public static int connect_dialog_stale_password_field = 2131624077;
        public static int connect_dialog_stale_password_title = 2131624078;
        public static int connect_dialog_tls_body = 2131624079;
        public static int connect_dialog_tls_confirm = 2131624080;
        public static int connect_dialog_tls_title = 2131624081;
        public static int connect_field_email = 2131624082;
        public static int connect_field_email_placeholder = 2131624083;
        public static int connect_field_host = 2131624084;
        public static int connect_field_host_placeholder = 2131624085;
        public static int connect_field_port = 2131624087;
        public static int connect_forget_password_cd = 2131624089;
        public static int connect_forgot_password = 2131624090;
        public static int connect_no_network_body = 2131624092;
        public static int connect_no_network_title = 2131624093;
        public static int connect_other_profiles = 2131624094;
        public static int connect_saved_profiles = 2131624095;
        public static int connect_scan_qr_cd = 2131624096;
        public static int connect_subtitle = 2131624097;
        // Network traffic sub-section
        public static int settings_section_network = 2131624332;
        // Storage breakdown
        public static int settings_section_storage = 2131624334;
        public static int connect_new_connection = 2131624091;
        public static int connect_field_password = 2131624086;
        public static int connect_field_token = 2131624088;
        // Used by the screens
        public static int _generate_image = 2131624381;
        public static int agent_cancel_task_cd = 2131624382;
        public static int agent_countdown = 2131624383;
        public static int agent_delete_task_cd = 2131624384;
        public static int agent_form_auto_sending = 2131624385;
        public static int agent_form_cancel_processing = 2131624386;
        public static int agent_form_default_title = 2131624387;
        public static int agent_form_processing_audio = 2131624388;
        public static int agent_form_prompt = 2131624389;
        public static int agent_form_recording = 2131624390;
        public static int agent_form_recording_error = 2131624391;
        public static int agent_form_retry_error = 2131624392;
        public static int agent_form_start_recording = 2131624393;
        public static int agent_form_stop_recording = 2131624394;
        public static int agent_form_submit = 2131624395;
        public static int agent_form_submitting = 2131624396;
        public static int agent_form_tap_to_edit = 2131624397;
        public static int agent_form_task_example = 2131624398;
        public static int agent_form_task_title = 2131624399;
        public static int agent_input = 2131624400;
        public static int agent_input_placeholder = 2131624401;
        public static int agent_load_older = 2131624402;
        public static int agent_new_task = 2131624403;
        public static int agent_speech_to_text = 2131624404;
        public static int agent_title_label = 2131624405;
        public static int agent_title_placeholder = 2131624406;
        public static int agent_toggle_form_cd = 2131624407;
        public static int audio_mode_label = 2131624408;
        public static int audio_settings_hide = 2131624409;
        public static int audio_settings_show = 2131624410;
        public static int audio_settings_toggle = 2131624411;
        public static int back_button = 2131624412;
        public static int btn_cancel = 2131624413;
        public static int btn_create = 2131624414;
        public static int btn_grant = 2131624415;
        public static int btn_send = 2131624416;
        public static int cancel = 2131624417;
        public static int cd_back = 2131624418;
        public static int cd_close = 2131624419;
        public static int cd_configure_stt = 2131624420;
        public static int cd_copy = 2131624421;
        public static int cd_copy_answer = 2131624422;
        public static int cd_read_summary = 2131624423;
        public static int cd_start_recording = 2131624424;
        public static int cd_stop_recording = 2131624425;
        public static int cd_transcribing = 2131624426;
        public static int chat_clear_history = 2131624427;
        public static int chat_clear_text_cd = 2131624428;
        public static int chat_copy_text_cd = 2131624429;
        public static int chat_placeholder = 2131624430;
        public static int chat_placeholder_translate_only = 2131624431;
        public static int chat_save_success = 2131624432;
        public static int chat_start_recording = 2131624433;
        public static int chat_stop_recording = 2131624434;
        public static int check_again = 2131624435;
        public static int common_clear = 2131624436;
        public static int common_send = 2131624437;
        public static int conn_connect = 2131624438;
        public static int conn_email_label = 2131624439;
        public static int conn_forgot_password = 2131624440;
        public static int conn_host_label = 2131624441;
        public static int conn_password_label = 2131624442;
        public static int conn_port_label = 2131624443;
        public static int conn_token_label = 2131624444;
        public static int connect_cd_delete_profile = 2131624445;
        public static int connect_cd_forget_password = 2131624446;
        public static int connect_dialog_downgrade_body = 2131624447;
        public static int connect_dialog_downgrade_cancel = 2131624448;
        public static int connect_dialog_downgrade_confirm = 2131624449;
        public static int connect_dialog_downgrade_title = 2131624450;
        public static int connect_dialog_forget_password_cancel = 2131624451;
        public static int connect_dialog_forget_password_confirm = 2131624452;
        public static int connect_dialog_stale_password_cancel = 2131624453;
        public static int connect_dialog_stale_password_input = 2131624454;
        public static int connect_dialog_stale_password_retry = 2131624455;
        public static int connect_nodes_heading = 2131624456;
        public static int connect_offline_warning = 2131624457;
        public static int connect_other_nodes_heading = 2131624458;
        public static int decrypt_failure_body = 2131624459;
        public static int decrypt_failure_destroy_button = 2131624460;
        public static int decrypt_failure_title = 2131624461;
        public static int generation_timeout_message = 2131624462;
        public static int generation_timeout_title = 2131624463;
        public static int health_detail_title = 2131624464;
        public static int image_delete = 2131624465;
        public static int image_generation_title = 2131624466;
        public static int image_keep = 2131624467;
        public static int image_prompt_hint = 2131624468;
        public static int image_save_to_gallery = 2131624469;
        public static int image_saved_to_gallery = 2131624470;
        public static int image_share = 2131624471;
        public static int image_unkeep = 2131624472;
        public static int permission_voice_input = 2131624473;
        public static int scan_qr = 2131624474;
        public static int stt_language_label = 2131624475;
        public static int stt_language_placeholder = 2131624476;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class plurals {
        private plurals() {}

        public static int files_chunks_count = 2131558400;
        public static int files_records_count = 2131558401;
        public static int history_messages_count_p = 2131558402;
        public static int image_selected_count_p = 2131558403;
    }

    public static final class xml {
        private xml() {}

        public static int locales_config = 2131820545;
        public static int file_paths = 2131820544;
    }

    public static final class style {
        private style() {}

        public static int Theme_AIMobile = 2131689721;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070072;
        // Used by the screens
        public static int ic_copy_text_24 = 0x7f070073;
    }
}
