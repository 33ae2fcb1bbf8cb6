package com.sytenia.catanwe.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int com_appboy_push_small_notification_icon = 0x7f07006a;
        public static final int omni_notification_icon = 0x7f0700e3;

        private drawable() {
        }
    }

    public static final class string {
        public static final int com_appboy_api_key = 0x7f0f0039;
        public static final int com_appboy_custom_endpoint = 0x7f0f003a;
        public static final int com_appboy_feed_listener_callback_method_name = 0x7f0f003e;
        public static final int com_appboy_feed_listener_game_object_name = 0x7f0f003f;
        public static final int com_appboy_firebase_cloud_messaging_sender_id = 0x7f0f0040;
        public static final int com_appboy_inapp_listener_callback_method_name = 0x7f0f0044;
        public static final int com_appboy_inapp_listener_game_object_name = 0x7f0f0045;
        public static final int com_appboy_push_notif_opened_game_object_name = 0x7f0f004a;
        public static final int com_appboy_push_opened_callback_method_name = 0x7f0f004b;
        public static final int com_appboy_sdk_flavor = 0x7f0f004c;
        public static final int formatted_app_name = 0x7f0f0082;

        private string() {
        }
    }

    public static final class bool {
        public static final int com_appboy_automatic_geofence_requests_enabled = 0x7f040003;
        public static final int com_appboy_enable_location_collection = 0x7f040004;
        public static final int com_appboy_firebase_cloud_messaging_registration_enabled = 0x7f040005;
        public static final int com_appboy_geofences_enabled = 0x7f040006;
        public static final int com_appboy_handle_push_deep_links_automatically = 0x7f040007;
        public static final int com_appboy_inapp_show_inapp_messages_automatically = 0x7f040008;
        public static final int com_appboy_push_adm_messaging_registration_enabled = 0x7f040009;

        private bool() {
        }
    }
}
