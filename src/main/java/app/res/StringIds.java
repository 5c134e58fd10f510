/*
 * Maps string resources to integer ids in two blocks. The first block holds literal values, so
 * they stay as written whatever the generated resources later hold. The second block copies fields
 * of the generated R.string class, so those values follow the resources on each build. Callers use
 * either block only as plain int ids.
 */
package app.res;

import co.quateto.gap.R;

/**
 * String resource ids.
 */
public final class StringIds {

    /**
     * Each literal here is a compile-time constant, so Java copies its value into every class that
     * reads it; after changing one, the classes that use it must be recompiled too.
     */
    public static final int ID_7F120000 = 2131886080;

    public static final int ID_7F120001 = 2131886081;

    public static final int ID_7F120021 = 2131886113;

    public static final int ID_7F120022 = 2131886114;

    public static final int ID_7F120025 = 2131886117;

    public static final int ID_7F120027 = 2131886119;

    public static final int ID_7F120028 = 2131886120;

    public static final int ID_7F120029 = 2131886121;

    public static final int ID_7F12007F = 2131886207;

    public static final int ID_7F120080 = 2131886208;

    public static final int ID_7F12009E = 2131886238;

    public static final int ID_7F1200BB = 2131886267;

    public static final int ID_7F1200BC = 2131886268;

    public static final int ID_7F1200CE = 2131886286;

    public static final int ID_7F1200CF = 2131886287;

    public static final int ID_7F1200D0 = 2131886288;

    public static final int ID_7F1200DA = 2131886298;

    public static final int ID_7F1200DB = 2131886299;

    public static final int ID_7F1200DC = 2131886300;

    public static final int ID_7F1200E0 = 2131886304;

    public static final int ID_7F1200E1 = 2131886305;

    public static final int ID_7F1200E2 = 2131886306;

    public static final int ID_7F1200EC = 2131886316;

    public static final int ID_7F1200ED = 2131886317;

    public static final int ID_7F1200EE = 2131886318;

    public static final int ID_7F1200F0 = 2131886320;

    public static final int ID_7F1200F1 = 2131886321;

    public static final int ID_7F1200F2 = 2131886322;

    public static final int ID_7F1200F3 = 2131886323;

    public static final int ID_7F120100 = 2131886336;

    public static final int ID_7F120104 = 2131886340;

    public static final int ID_7F120105 = 2131886341;

    public static final int ID_7F120112 = 2131886354;

    public static final int ID_7F120113 = 2131886355;

    public static final int ID_7F120114 = 2131886356;

    public static final int ID_7F120115 = 2131886357;

    public static final int ID_7F120116 = 2131886358;

    public static final int ID_7F120117 = 2131886359;

    public static final int ID_7F120118 = 2131886360;

    public static final int ID_7F120119 = 2131886361;

    public static final int ID_7F12011A = 2131886362;

    public static final int ID_7F12011B = 2131886363;

    public static final int ID_7F12011C = 2131886364;

    public static final int ID_7F12011D = 2131886365;

    public static final int ID_7F12011E = 2131886366;

    public static final int ID_7F12011F = 2131886367;

    public static final int ID_7F120120 = 2131886368;

    public static final int ID_7F120121 = 2131886369;

    public static final int ID_7F120122 = 2131886370;

    public static final int ID_7F120145 = 2131886405;

    public static final int ID_7F120146 = 2131886406;

    public static final int ID_7F120158 = 2131886424;

    public static final int ID_7F120159 = 2131886425;

    public static final int ID_7F120162 = 2131886434;

    public static final int ID_7F1201B7 = 2131886519;

    public static final int ID_7F1201B8 = 2131886520;

    public static final int ID_7F1201B9 = 2131886521;

    public static final int ID_7F1201BA = 2131886522;

    public static final int ID_7F1201BB = 2131886523;

    public static final int ID_7F1201BC = 2131886524;

    public static final int ID_7F1201BD = 2131886525;

    public static final int ID_7F1201BE = 2131886526;

    public static final int ID_7F1201BF = 2131886527;

    public static final int ID_7F1201C0 = 2131886528;

    public static final int ID_7F1201C2 = 2131886530;

    public static final int ID_7F1201C3 = 2131886531;

    public static final int ID_7F1201C5 = 2131886533;

    public static final int ID_7F1201D0 = 2131886544;

    public static final int ID_7F1201D1 = 2131886545;

    public static final int ID_7F1201DE = 2131886558;

    public static final int ID_7F1201E5 = 2131886565;

    public static final int ID_7F1201E6 = 2131886566;

    public static final int ID_7F1201E7 = 2131886567;

    public static final int ID_7F1201E9 = 2131886569;

    public static final int ID_7F1201EB = 2131886571;

    public static final int ID_7F1201FC = 2131886588;

    public static final int ID_7F1201FE = 2131886590;

    public static final int ID_7F120200 = 2131886592;

    public static final int ID_7F120203 = 2131886595;

    public static final int ID_7F120204 = 2131886596;

    public static final int ID_7F120209 = 2131886601;

    public static final int ID_7F12020A = 2131886602;

    public static final int ID_7F12020B = 2131886603;

    public static final int ID_7F12020C = 2131886604;

    public static final int ID_7F12022D = 2131886637;

    public static final int ID_7F12023F = 2131886655;

    public static final int ID_7F120240 = 2131886656;

    public static final int ID_7F12028B = 2131886731;

    public static final int ID_7F12028F = 2131886735;

    public static final int ID_7F120299 = 2131886745;

    public static final int ID_7F1202C4 = 2131886788;

    public static final int ID_7F1202C5 = 2131886789;

    public static final int ID_7F1202C6 = 2131886790;

    public static final int ID_7F1202C7 = 2131886791;

    public static final int ID_7F1202D5 = 2131886805;

    public static final int ID_7F1202D9 = 2131886809;

    public static final int ID_7F1202DA = 2131886810;

    public static final int ID_7F1202DB = 2131886811;

    public static final int ID_7F1202DC = 2131886812;

    public static final int ID_7F1202ED = 2131886829;

    public static final int ID_7F1202EF = 2131886831;

    public static final int ID_7F1202FB = 2131886843;

    public static final int ID_7F1202FC = 2131886844;

    public static final int ID_7F1202FD = 2131886845;

    public static final int ID_7F1202FE = 2131886846;

    public static final int ID_7F120313 = 2131886867;

    public static final int ID_7F120329 = 2131886889;

    public static final int ID_7F12032A = 2131886890;

    public static final int ID_7F12037E = 2131886974;

    public static final int ID_7F12037F = 2131886975;

    public static final int ID_7F120380 = 2131886976;

    public static final int ID_7F120381 = 2131886977;

    public static final int ID_7F120382 = 2131886978;

    public static final int ID_7F120384 = 2131886980;

    public static final int ID_7F120385 = 2131886981;

    public static final int ID_7F120386 = 2131886982;

    public static final int ID_7F120387 = 2131886983;

    public static final int ID_7F120388 = 2131886984;

    public static final int ID_7F120389 = 2131886985;

    public static final int ID_7F120407 = 2131887111;

    public static final int ID_7F120408 = 2131887112;

    public static final int ID_7F12042A = 2131887146;

    public static final int ID_7F120441 = 2131887169;

    public static final int ID_7F12046D = 2131887213;

    public static final int ID_7F120473 = 2131887219;

    public static final int ID_7F120474 = 2131887220;

    public static final int ID_7F120475 = 2131887221;

    public static final int ID_7F120480 = 2131887232;

    public static final int ID_7F120481 = 2131887233;

    public static final int ID_7F120482 = 2131887234;

    public static final int ID_7F120483 = 2131887235;

    public static final int ID_7F120484 = 2131887236;

    public static final int ID_7F120486 = 2131887238;

    public static final int ID_7F120487 = 2131887239;

    public static final int ID_7F120488 = 2131887240;

    public static final int ID_7F12048A = 2131887242;

    public static final int ID_7F12048B = 2131887243;

    public static final int ID_7F12048C = 2131887244;

    public static final int ID_7F12048E = 2131887246;

    public static final int ID_7F12048F = 2131887247;

    public static final int ID_7F1204BD = 2131887293;

    public static final int ID_7F1204BE = 2131887294;

    public static final int ID_7F1204C0 = 2131887296;

    public static final int ID_7F1204CF = 2131887311;

    public static final int ID_7F1204D0 = 2131887312;

    public static final int ID_7F1204D1 = 2131887313;

    public static final int ID_7F1204E1 = 2131887329;

    public static final int ID_7F1204E2 = 2131887330;

    public static final int ID_7F120542 = 2131887426;

    public static final int ID_7F120599 = 2131887513;

    public static final int ID_7F12059A = 2131887514;

    public static final int ID_7F12059B = 2131887515;

    public static final int ID_7F12059C = 2131887516;

    public static final int ID_7F1205A0 = 2131887520;

    public static final int ID_7F1205A1 = 2131887521;

    public static final int ID_7F1205A2 = 2131887522;

    public static final int ID_7F1205BF = 2131887551;

    public static final int ID_7F1205C0 = 2131887552;

    public static final int ID_7F1205C2 = 2131887554;

    public static final int ID_7F1205C3 = 2131887555;

    public static final int ID_7F1205C4 = 2131887556;

    public static final int ID_7F1205C5 = 2131887557;

    public static final int ID_7F1205C6 = 2131887558;

    public static final int ID_7F1205C9 = 2131887561;

    public static final int ID_7F1205D4 = 2131887572;

    public static final int ID_7F1205D5 = 2131887573;

    public static final int ID_7F1205D7 = 2131887575;

    public static final int ID_7F1205D8 = 2131887576;

    public static final int ID_7F1205D9 = 2131887577;

    public static final int ID_7F1205DC = 2131887580;

    public static final int ID_7F1205DD = 2131887581;

    public static final int ID_7F1205DE = 2131887582;

    public static final int ID_7F1205E0 = 2131887584;

    public static final int ID_7F120603 = 2131887619;

    // Named ids. They point at the generated R, so their values follow the resources and need no
    // hexadecimal name.

    // App settings
    public static final int SCHEME = R.string.scheme;
    /**
     * From here on each value is read from R.string, so a resource that is renamed or removed
     * breaks compilation of this class rather than failing at run time.
     */
    public static final int IMAGE_PROXY_BASE_URL = R.string.image_proxy_base_url;

    // Tasks
    public static final int my_tasks = R.string.my_tasks;
    /**
     * The field names mix camel case, lower case and upper case; the style carries no meaning, as
     * every field is a plain static int.
     */
    public static final int yesterday = R.string.yesterday;
    public static final int today = R.string.today;
    public static final int tomorrow = R.string.tomorrow;
    /**
     * Field and resource names differ here: normalPriority reads priority_normal, so search by the
     * resource name when tracing a string.
     */
    public static final int normalPriority = R.string.priority_normal;
    public static final int importantPriority = R.string.priority_important;
    public static final int veryImportantPriority = R.string.priority_very_important;

    // Feed filters
    public static final int feed_filter_all = R.string.feed_filter_all;
    public static final int feed_filter_funnel = R.string.feed_filter_funnel;
    public static final int feed_filter_tasks = R.string.feed_filter_tasks;
    public static final int feed_filter_clients = R.string.feed_filter_clients;
    public static final int feed_filter_chats = R.string.feed_filter_chats;
    public static final int feed_filter_messages = R.string.feed_filter_messages;

    // Funnel templates
    public static final int SALES_TITLE = R.string.funnel_template_sales;
    public static final int HIRING_TITLE = R.string.funnel_template_hiring;
    public static final int PROJECTS_TITLE = R.string.funnel_template_projects;
    public static final int LEADS_TITLE = R.string.funnel_template_leads;

    // Chats
    public static final int deal = R.string.chat_subtype_deal;
    public static final int thread = R.string.chat_subtype_thread;
    public static final int discussion = R.string.chat_subtype_discussion;
    public static final int CHAT_NO_MESSAGES = R.string.chat_no_messages;
    /**
     * INTEGRATION and YOU read resources with the same names, integration and you.
     */
    public static final int INTEGRATION = R.string.integration;
    public static final int YOU = R.string.you;
    public static final int CENTER_DOT_WITH_SPACES = R.string.center_dot_with_spaces;

    // Notification channels and notifications
    public static final int CHAT_CHANNEL_TITLE = R.string.notification_channel_chats_title;
    public static final int CHAT_CHANNEL_DESCRIPTION = R.string.notification_channel_chats_description;
    public static final int INFO_CHANNEL_TITLE = R.string.notification_channel_info_title;
    public static final int INFO_CHANNEL_DESCRIPTION = R.string.notification_channel_info_description;
    public static final int CALLS_CHANNEL_TITLE = R.string.notification_channel_calls_title;
    public static final int CALLS_CHANNEL_DESCRIPTION = R.string.notification_channel_calls_description;
    public static final int TASK_CHANNEL_TITLE = R.string.notification_channel_tasks_title;
    public static final int TASK_CHANNEL_DESCRIPTION = R.string.notification_channel_tasks_description;
    public static final int EMAIL_CHANNEL_TITLE = R.string.notification_channel_email_title;
    public static final int EMAIL_CHANNEL_DESCRIPTION = R.string.notification_channel_email_description;
    public static final int PAYMENT_CHANNEL_TITLE = R.string.notification_channel_payment_title;
    public static final int PAYMENT_CHANNEL_DESCRIPTION = R.string.notification_channel_payment_description;
    public static final int ABANDONED_DEAL_CHANNEL_TITLE = R.string.notification_channel_abandoned_deal_title;
    public static final int ABANDONED_DEAL_CHANNEL_DESCRIPTION = R.string.notification_channel_abandoned_deal_description;
    public static final int INBOX_REQUESTS_CHANNEL_TITLE = R.string.notification_channel_inbox_requests_title;
    public static final int INBOX_REQUESTS_CHANNEL_DESCRIPTION = R.string.notification_channel_inbox_requests_description;
    /**
     * Grouped with the notification channels but read from fallback_self_username.
     */
    public static final int fallback_self_username = R.string.fallback_self_username;

    // Push notification titles, texts and actions
    public static final int ID_PERSONAL_MESSAGE = R.string.notification_personal_message;
    public static final int ID_GROUP_MESSAGE = R.string.notification_group_message;
    public static final int ID_THREAD_TITLE = R.string.notification_thread_title;
    public static final int ID_CHAT_TITLE = R.string.notification_chat_title;
    public static final int ID_MARK_AS_READ = R.string.notification_action_mark_as_read;
    public static final int ID_REPLY = R.string.notification_action_reply;
    public static final int CHATS_TITLE = R.string.notification_chats_title;
    public static final int CHATS_SUMMARY = R.string.notification_chats_summary;
    public static final int INBOX_MESSAGE_TITLE = R.string.notification_inbox_message_title;
    public static final int INBOX_MESSAGES_HEADING = R.string.notification_inbox_messages_heading;
    public static final int INBOX_SUMMARY_TITLE = R.string.notification_inbox_summary_title;
    public static final int INBOX_SUMMARY_TEXT = R.string.notification_inbox_summary_text;
    public static final int LEAD_TRACKING_TEXT = R.string.notification_lead_tracking_text;
    public static final int task_notification_title = R.string.task_notification_title;

    // Tags
    public static final int all = R.string.tag_option_all;

    // Mail
    public static final int mailOwnershipAll = R.string.mail_ownership_all;
    public static final int mailOwnershipMy = R.string.mail_ownership_my;

    // Products
    public static final int PRODUCT_PRICE_EMPTY = R.string.product_price_empty;
    /**
     * Sits beside PRODUCT_PRICE_EMPTY; both read product_price resources.
     */
    public static final int PRODUCT_PRICE_WITH_UNITS = R.string.product_price_with_units;

    // Clients and deal links
    public static final int linkableClient = R.string.linkable_client;
    public static final int linkableOrganization = R.string.linkable_organization;
    public static final int CLIENT_LIST_ACTIVE_TITLE = R.string.client_list_active_title;
    public static final int CLIENT_LIST_ARCHIVED_TITLE = R.string.client_list_archived_title;

    // Sign-in providers
    public static final int oauth_vk = R.string.oauth_vk;
    public static final int oauth_google = R.string.oauth_google;
    public static final int oauth_yandex = R.string.oauth_yandex;
    public static final int oauth_mail_ru = R.string.oauth_mail_ru;
    public static final int oauth_apple = R.string.oauth_apple;

    // Months: "<month name> <year>"
    public static final int monthYear = R.string.month_year;

    // Dialogs, image picker, call durations, task filters
    public static final int DEFAULT_DIALOG_TITLE = R.string.default_dialog_title;
    public static final int DEFAULT_DIALOG_MESSAGE = R.string.default_dialog_message;
    public static final int DEFAULT_DIALOG_POSITIVE = R.string.default_dialog_positive;
    public static final int NO_CAMERA_APP = R.string.no_camera_app;
    public static final int NO_GALLERY_APP = R.string.no_gallery_app;
    public static final int IMAGE_SOURCE_DIALOG_GALLERY = R.string.image_source_dialog_gallery;
    public static final int IMAGE_SOURCE_DIALOG_TITLE = R.string.image_source_dialog_title;
    /**
     * DIALOG_TITLE, DIALOG_MESSAGE and DIALOG_BUTTON read the error_dialog resources, while the
     * DEFAULT_DIALOG fields above read the default_dialog ones.
     */
    public static final int DIALOG_TITLE = R.string.error_dialog_title;
    public static final int DIALOG_MESSAGE = R.string.error_dialog_message;
    public static final int DIALOG_BUTTON = R.string.error_dialog_button;
    /**
     * The two call duration fields read seconds and minutes resources that are separate from each
     * other.
     */
    public static final int CALL_DURATION_SECONDS = R.string.call_duration_seconds;
    public static final int CALL_DURATION_MINUTES = R.string.call_duration_minutes;
    public static final int created_by_me_tasks = R.string.created_by_me_tasks;
    public static final int all_tasks = R.string.all_tasks;
    public static final int completed_tasks = R.string.completed_tasks;

    // Chat actions and their confirmation dialogs
    public static final int CHAT_ACTIONS_TITLE = R.string.chat_actions_title;
    /**
     * The action fields drop the chat_action prefix, so ADD_MEMBERS reads chat_action_add_members.
     */
    public static final int ADD_MEMBERS = R.string.chat_action_add_members;
    public static final int ARCHIVE = R.string.chat_action_archive;
    public static final int DELETE = R.string.chat_action_delete;
    public static final int HIDE_CHAT = R.string.chat_action_hide;
    public static final int LEAVE = R.string.chat_action_leave;
    public static final int CHANNEL_SETTINGS = R.string.chat_action_channel_settings;
    public static final int DEAL_SETTINGS = R.string.chat_action_deal_settings;
    public static final int CHAT_SETTINGS = R.string.chat_action_chat_settings;
    public static final int OPEN_PROFILE = R.string.chat_action_open_profile;
    public static final int DEAL_SUCCESSFUL = R.string.chat_action_deal_successful;
    public static final int DEAL_FAILED = R.string.chat_action_deal_failed;
    public static final int MUTE = R.string.chat_action_mute;
    public static final int UNMUTE = R.string.chat_action_unmute;
    public static final int PIN = R.string.chat_action_pin;
    public static final int UNPIN = R.string.chat_action_unpin;
    public static final int DEAL_NEXT_STAGE = R.string.chat_action_deal_next_stage;
    /**
     * The dialog fields read chat_dialog resources: LEAVE_CHAT_TITLE reads
     * chat_dialog_leave_title.
     */
    public static final int LEAVE_CHAT_TITLE = R.string.chat_dialog_leave_title;
    public static final int LEAVE_CHAT_MESSAGE = R.string.chat_dialog_leave_message;
    public static final int LEAVE_DISCUSSION_MESSAGE = R.string.chat_dialog_leave_discussion_message;
    public static final int LEAVE_CHAT_CONFIRM = R.string.chat_dialog_leave_confirm;
    public static final int DELETE_CHAT_TITLE = R.string.chat_dialog_delete_title;
    public static final int DELETE_CHAT_MESSAGE = R.string.chat_dialog_delete_message;
    public static final int DELETE_CHAT_CONFIRM = R.string.chat_dialog_delete_confirm;
    public static final int ARCHIVE_CHAT_TITLE = R.string.chat_dialog_archive_title;
    public static final int ARCHIVE_CHAT_MESSAGE = R.string.chat_dialog_archive_message;
    public static final int ARCHIVE_CHAT_CONFIRM = R.string.chat_dialog_archive_confirm;
    public static final int TOGGLE_DISCUSSION_TITLE = R.string.chat_dialog_toggle_discussion_title;
    public static final int TOGGLE_DISCUSSION_MESSAGE = R.string.chat_dialog_toggle_discussion_message;
    public static final int TOGGLE_CHAT_TITLE = R.string.chat_dialog_toggle_chat_title;
    public static final int TOGGLE_CHAT_MESSAGE = R.string.chat_dialog_toggle_chat_message;
    public static final int TOGGLE_CONFIRM = R.string.chat_dialog_toggle_confirm;
    public static final int CHOOSE_STAGE_TITLE = R.string.chat_dialog_choose_stage_title;
    public static final int CHOOSE_STAGE_CONFIRM = R.string.chat_dialog_choose_stage_confirm;
    public static final int CHOOSE_STAGE_CANCEL = R.string.chat_dialog_choose_stage_cancel;
    /**
     * From CANCEL on, the values read resources without a chat prefix, such as cancel and the
     * period entries.
     */
    public static final int CANCEL = R.string.cancel;
    public static final int DATE_HEADER_ACTION = R.string.date_header_action;
    /**
     * The PERIOD fields each read the period resource of the same suffix, for example
     * PERIOD_LAST_30_DAYS reads period_last_30_days.
     */
    public static final int PERIOD_THIS_YEAR = R.string.period_this_year;
    public static final int PERIOD_THIS_WEEK = R.string.period_this_week;
    public static final int PERIOD_THIS_MONTH = R.string.period_this_month;
    public static final int PERIOD_TODAY = R.string.period_today;
    public static final int PERIOD_LAST_MONTH = R.string.period_last_month;
    public static final int PERIOD_LAST_YEAR = R.string.period_last_year;
    public static final int PERIOD_ALL_TIME = R.string.period_all_time;
    public static final int PERIOD_LAST_30_DAYS = R.string.period_last_30_days;
    public static final int PERIOD_LAST_3_MONTHS = R.string.period_last_3_months;
    public static final int PERIOD_LAST_6_MONTHS = R.string.period_last_6_months;
    public static final int PERIOD_CUSTOM = R.string.period_custom;

    /**
     * Read from unknown_client, outside any of the groups above.
     */
    public static final int unknownClient = R.string.unknown_client;
}
