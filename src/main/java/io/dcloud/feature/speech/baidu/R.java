package io.dcloud.feature.speech.baidu;

public final class R {
	private R() {}

	public static final class layout {
		private layout() {}

		public static int speech_dialog = 2131361892;
	}

	public static final class id {
		private id() {}

		public static int voiceDialogContent = 2131165656;
		public static int voiceDialogRootView = 2131165657;
		public static int voiceDialogTitle = 2131165658;
		public static int voiceToTextAnimationIV = 2131165659;
		public static int voiceToTextAnimationLayout = 2131165660;
	}

	public static final class drawable {
		private drawable() {}

		public static int browser_voice_dialog_content_bg = 2131099737;
		public static int default_ptr_rotate = 2131099864;
		public static int voice_dialog_voice_icon = 2131099956;
	}

	public static final class string {
		private string() {}

		public static int dcloud_feature_speech_baidu_error_appkey_message_format = 2131624237;
		public static int dcloud_feature_speech_baidu_error_appkey_not_match = 2131624238;
		public static int dcloud_feature_speech_baidu_error_no_audio_voice_assistant_get = 2131624239;
		public static int dcloud_feature_speech_baidu_error_no_network = 2131624240;
		public static int dcloud_feature_speech_baidu_exception_distinguish = 2131624241;
		public static int dcloud_feature_speech_baidu_exception_distinguish_engine_idle = 2131624242;
		public static int dcloud_feature_speech_baidu_exception_long_voice_distinguish_done = 2131624243;
		public static int dcloud_feature_speech_baidu_exception_not_call_release = 2131624244;
		public static int dcloud_feature_speech_baidu_fixmessage_check_appid_appkey_again = 2131624245;
		public static int dcloud_feature_speech_baidu_msg_asset_check_done = 2131624246;
		public static int dcloud_feature_speech_baidu_msg_asset_file_loss = 2131624247;
		public static int dcloud_feature_speech_baidu_msg_asset_file_loss_fix = 2131624248;
		public static int dcloud_feature_speech_baidu_msg_file_path_check_done = 2131624249;
		public static int dcloud_feature_speech_baidu_msg_file_path_not_exist = 2131624250;
		public static int dcloud_feature_speech_baidu_msg_file_path_not_exist_fix = 2131624251;
		public static int dcloud_feature_speech_baidu_msg_listening_now = 2131624252;
		public static int dcloud_feature_speech_baidu_msg_param_error_format = 2131624254;
		public static int dcloud_feature_speech_baidu_msg_param_error_format_fix = 2131624255;
		public static int dcloud_feature_speech_baidu_msg_param_error_format_fix_two = 2131624256;
		public static int dcloud_feature_speech_baidu_msg_res_check_done = 2131624257;
		public static int dcloud_feature_speech_baidu_msg_res_file_loss = 2131624258;
		public static int dcloud_feature_speech_baidu_msg_res_file_loss_fix = 2131624259;
		public static int dcloud_feature_speech_baidu_sb_text_check_again = 2131624260;
		public static int dcloud_feature_speech_baidu_sb_text_error = 2131624261;
		public static int dcloud_feature_speech_baidu_sb_text_fix_method = 2131624262;
		public static int dcloud_feature_speech_baidu_sb_text_no_error_report = 2131624263;
		public static int dcloud_feature_speech_baidu_sb_text_success_no_error = 2131624264;
		public static int dcloud_feature_speech_baidu_sdk_fix_message_step = 2131624265;
		public static int dcloud_feature_speech_baidu_text_appid_empty = 2131624266;
		public static int dcloud_feature_speech_baidu_text_appid_fill = 2131624267;
		public static int dcloud_feature_speech_baidu_text_appkey_empty = 2131624268;
		public static int dcloud_feature_speech_baidu_text_appkey_fill = 2131624269;
		public static int dcloud_feature_speech_baidu_text_check_android_permission = 2131624270;
		public static int dcloud_feature_speech_baidu_text_check_android_so = 2131624271;
		public static int dcloud_feature_speech_baidu_text_check_appid_appkey = 2131624272;
		public static int dcloud_feature_speech_baidu_text_check_package_name = 2131624273;
		public static int dcloud_feature_speech_baidu_text_copy_permission_from_manifest = 2131624274;
		public static int dcloud_feature_speech_baidu_text_jni_dir = 2131624275;
		public static int dcloud_feature_speech_baidu_text_jni_error_msg_one = 2131624276;
		public static int dcloud_feature_speech_baidu_text_jni_error_msg_three = 2131624277;
		public static int dcloud_feature_speech_baidu_text_jni_error_msg_two = 2131624278;
		public static int dcloud_feature_speech_baidu_text_jni_fix_message = 2131624279;
		public static int dcloud_feature_speech_baidu_text_loss_permission = 2131624280;
		public static int dcloud_feature_speech_baidu_text_recognition = 2131624281;
		public static int dcloud_feature_speech_baidu_text_secretkey_empty = 2131624282;
		public static int dcloud_feature_speech_baidu_text_secretkey_fill = 2131624283;
		public static int dcloud_feature_speech_baidu_text_vertify_offline_bsg = 2131624284;
		public static int dcloud_feature_speech_baidu_text_vertify_out_audio = 2131624285;
	}
}
