package com.fenbero.moneyreader;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131165328;
        public static int ic_launcher_round = 2131165329;

        private drawable() {
        }
    }

    public static final class id {
        public static int actions = 2131230788;
        public static int content = 2131230846;
        public static int contributeButton = 2131230850;
        public static int contributionPreview = 2131230851;
        public static int contributionRoot = 2131230852;
        public static int heading = 2131230936;
        public static int instruction = 2131230953;
        public static int permissionOverlay = 2131231080;
        public static int previewView = 2131231085;
        public static int requestPermissionButton = 2131231092;
        public static int resultOverlay = 2131231093;
        public static int resultText = 2131231094;
        public static int saveStatus = 2131231102;
        public static int scroll = 2131231108;
        public static int statusText = 2131231159;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_contribution = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int capture_failed = 2131623979;
        public static int content_desc_preview = 2131623984;
        public static int content_desc_result = 2131623985;
        public static int contribution_amount = 2131623986;
        public static int contribution_back = 2131623987;
        public static int contribution_background = 2131623988;
        public static int contribution_background_hint = 2131623989;
        public static int contribution_cancel = 2131623990;
        public static int contribution_capture = 2131623991;
        public static int contribution_choose = 2131623992;
        public static int contribution_choose_hint = 2131623993;
        public static int contribution_chosen = 2131623994;
        public static int contribution_complete = 2131623995;
        public static int contribution_confirm_same = 2131623996;
        public static int contribution_consent = 2131623997;
        public static int contribution_consent_short = 2131623998;
        public static int contribution_data_details = 2131623999;
        public static int contribution_delete_confirm = 2131624000;
        public static int contribution_delete_question = 2131624001;
        public static int contribution_discard = 2131624002;
        public static int contribution_draft = 2131624003;
        public static int contribution_edit_amount = 2131624004;
        public static int contribution_empty_scene = 2131624005;
        public static int contribution_error_busy = 2131624006;
        public static int contribution_error_camera = 2131624007;
        public static int contribution_error_conflict = 2131624008;
        public static int contribution_error_load = 2131624009;
        public static int contribution_error_network = 2131624010;
        public static int contribution_error_permission = 2131624011;
        public static int contribution_error_preview = 2131624012;
        public static int contribution_error_rejected = 2131624013;
        public static int contribution_error_storage = 2131624014;
        public static int contribution_error_withdraw = 2131624015;
        public static int contribution_extra = 2131624016;
        public static int contribution_extra_hint = 2131624017;
        public static int contribution_frame_hint = 2131624018;
        public static int contribution_incomplete = 2131624019;
        public static int contribution_intro = 2131624020;
        public static int contribution_kind_background = 2131624021;
        public static int contribution_kind_extra = 2131624022;
        public static int contribution_kind_side_a = 2131624023;
        public static int contribution_kind_side_b = 2131624024;
        public static int contribution_loading = 2131624025;
        public static int contribution_max_photos = 2131624026;
        public static int contribution_more = 2131624027;
        public static int contribution_more_hint = 2131624028;
        public static int contribution_more_title = 2131624029;
        public static int contribution_new = 2131624030;
        public static int contribution_next_note = 2131624031;
        public static int contribution_no_drafts = 2131624032;
        public static int contribution_note_photo = 2131624033;
        public static int contribution_offline_note = 2131624034;
        public static int contribution_open = 2131624035;
        public static int contribution_pause = 2131624036;
        public static int contribution_pending = 2131624037;
        public static int contribution_permission = 2131624038;
        public static int contribution_preparing = 2131624039;
        public static int contribution_reader = 2131624040;
        public static int contribution_reader_link = 2131624041;
        public static int contribution_received = 2131624042;
        public static int contribution_received_hint = 2131624043;
        public static int contribution_remove = 2131624044;
        public static int contribution_retake = 2131624045;
        public static int contribution_retention = 2131624046;
        public static int contribution_retry = 2131624047;
        public static int contribution_retry_withdraw = 2131624048;
        public static int contribution_review = 2131624049;
        public static int contribution_review_amount = 2131624050;
        public static int contribution_review_hint = 2131624051;
        public static int contribution_review_title = 2131624052;
        public static int contribution_same = 2131624053;
        public static int contribution_saved_count = 2131624054;
        public static int contribution_saved_list = 2131624055;
        public static int contribution_saving = 2131624056;
        public static int contribution_send = 2131624057;
        public static int contribution_sending = 2131624058;
        public static int contribution_settings = 2131624059;
        public static int contribution_side_a = 2131624060;
        public static int contribution_side_b = 2131624061;
        public static int contribution_start = 2131624062;
        public static int contribution_title = 2131624063;
        public static int contribution_too_large = 2131624064;
        public static int contribution_try_again = 2131624065;
        public static int contribution_withdraw = 2131624066;
        public static int contribution_withdraw_question = 2131624067;
        public static int contribution_withdrawing = 2131624068;
        public static int contribution_withdrawn = 2131624069;
        public static int permission_camera_denied = 2131624183;
        public static int permission_camera_rationale = 2131624184;
        public static int prototype_notice = 2131624185;
        public static int result_unavailable = 2131624186;
        public static int result_unknown = 2131624187;
        public static int status_camera_unavailable = 2131624195;
        public static int status_classifier_unavailable = 2131624196;
        public static int status_initializing = 2131624197;
        public static int status_no_detection = 2131624198;
        public static int status_ready = 2131624199;
        public static int tts_install_msg = 2131624200;
        public static int tts_install_title = 2131624201;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_Contribution_SecondaryButton = 2131690110;
        public static int Theme_XofMoneyReader = 2131690100;

        private style() {
        }
    }
}
