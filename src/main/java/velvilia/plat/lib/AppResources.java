/*
 * Holds integer resource ids as public static final ints in six nested holder classes, one per
 * kind: strings, view and value ids, drawables, colors, dimensions and layouts. Nothing is
 * computed; a caller reads a field and passes the number to whatever lookup expects that kind of
 * id. Fields with an initializer are compile-time constants that javac copies into each calling
 * class. Blank finals are set in their holder's static block, so reading one initializes that
 * holder first. Within each holder the numbers form mostly consecutive runs whose gaps the static
 * blocks fill, and some names recur across holders with different numbers.
 */
package velvilia.plat.lib;

/**
 * Resource ids used by the library, grouped by resource type.
 */
public final class AppResources {

    /**
     * String ids. The blank finals below fill the gaps in the run of inline values. For example,
     * velvilia_hot_game sits between 2131099812 and 2131099814 and gets 2131099813 in the static
     * block.
     */
    public final static class StringRes {
        /**
         * The nine cube_ptr strings take the consecutive ids 2131099661 to 2131099669 in name
         * order. The velvilia strings begin a separate run at 2131099766, and no field here uses
         * the numbers in between.
         */
        public static final int cube_ptr_hours_ago = 2131099661;
        public static final int cube_ptr_last_update = 2131099662;
        public static final int cube_ptr_minutes_ago = 2131099663;
        public static final int cube_ptr_pull_down = 2131099664;
        public static final int cube_ptr_pull_down_to_refresh = 2131099665;
        public static final int cube_ptr_refresh_complete = 2131099666;
        public static final int cube_ptr_refreshing = 2131099667;
        public static final int cube_ptr_release_to_refresh = 2131099668;
        public static final int cube_ptr_seconds_ago = 2131099669;

        /**
         * From here to velvilia_wifi_required_title, the 77 velvilia strings hold every id from
         * 2131099766 to 2131099842 once, in name order. A new string needs a number not used
         * elsewhere in StringRes, since two fields with the same value name the same string.
         */
        public static final int velvilia_app_detail = 2131099766;
        public static final int velvilia_app_error = 2131099767;
        public static final int velvilia_app_error_message = 2131099768;
        public static final int velvilia_app_list_title = 2131099769;
        public static final int velvilia_app_task = 2131099770;
        public static final int velvilia_appinstalled_not = 2131099771;
        public static final int velvilia_build_revision = 2131099772;
        public static final int velvilia_build_time = 2131099773;
        public static final int velvilia_button_cancel_download = 2131099774;
        public static final int velvilia_button_queue_for_wifi = 2131099775;
        public static final int velvilia_button_start_now = 2131099776;
        public static final int velvilia_cancel = 2131099777;
        public static final int velvilia_cancelTitle = 2131099778;
        public static final int velvilia_checkinInstruct = 2131099779;
        public static final int velvilia_checkinInstruct2 = 2131099780;
        public static final int velvilia_deep_detail = 2131099781;
        public static final int velvilia_delete_download = 2131099782;
        public static final int velvilia_detail = 2131099783;
        public static final int velvilia_detail_warning = 2131099784;
        public static final int velvilia_dialog_cannot_resume = 2131099785;
        public static final int velvilia_dialog_failed_body = 2131099786;
        public static final int velvilia_dialog_file_already_exists = 2131099787;
        public static final int velvilia_dialog_file_missing_body = 2131099788;
        public static final int velvilia_dialog_insufficient_space_on_cache = 2131099789;
        public static final int velvilia_dialog_insufficient_space_on_external = 2131099790;
        public static final int velvilia_dialog_media_not_found = 2131099791;
        public static final int velvilia_dialog_paused_body = 2131099792;
        public static final int velvilia_dialog_progress = 2131099793;
        public static final int velvilia_dialog_queued_body = 2131099794;
        public static final int velvilia_dialog_running_body = 2131099795;
        public static final int velvilia_dialog_title_not_available = 2131099796;
        public static final int velvilia_dialog_title_queued_body = 2131099797;
        public static final int velvilia_download_exp = 2131099798;
        public static final int velvilia_download_no_application_title = 2131099799;
        public static final int velvilia_download_pkg = 2131099800;
        public static final int velvilia_download_pkg_net = 2131099801;
        public static final int velvilia_download_queued = 2131099802;
        public static final int velvilia_download_remaining = 2131099803;
        public static final int velvilia_download_running = 2131099804;
        public static final int velvilia_download_running_percent = 2131099805;
        public static final int velvilia_download_start_title = 2131099806;
        public static final int velvilia_download_unknown_title = 2131099807;
        public static final int velvilia_exptime_format_mm = 2131099808;
        public static final int velvilia_exptime_format_mm_ss = 2131099809;
        public static final int velvilia_exptime_format_ss = 2131099810;
        public static final int velvilia_gotit = 2131099811;
        public static final int velvilia_help = 2131099812;
        /**
         * Blank final: its value comes from the static block below. Reading it makes StringRes
         * initialize first. Reading a field with an inline value, such as velvilia_loading, does not
         * make StringRes initialize.
         */
        public static final int velvilia_hot_game;
        public static final int velvilia_loading = 2131099814;
        /**
         * velvilia_ltd, velvilia_no_data and velvilia_no_search_results are blank finals set to
         * 2131099815, 2131099816 and 2131099817. This closes the gap up to
         * velvilia_notification_download_complete at 2131099818.
         */
        public static final int velvilia_ltd;
        public static final int velvilia_no_data;
        public static final int velvilia_no_search_results;
        public static final int velvilia_notification_download_complete = 2131099818;
        public static final int velvilia_notification_download_failed = 2131099819;
        public static final int velvilia_notification_filename_extras = 2131099820;
        public static final int velvilia_notification_filename_separator = 2131099821;
        public static final int velvilia_notification_need_wifi_for_size = 2131099822;
        public static final int velvilia_ok = 2131099823;
        /**
         * The permdesc and permlab strings come in five matching pairs, each permlab id 5 above
         * its permdesc partner. For example, accessAllDownloads is 2131099824 as permdesc and
         * 2131099829 as permlab.
         */
        public static final int velvilia_permdesc_accessAllDownloads = 2131099824;
        public static final int velvilia_permdesc_downloadCacheNonPurgeable = 2131099825;
        public static final int velvilia_permdesc_downloadCompletedIntent = 2131099826;
        public static final int velvilia_permdesc_downloadManager = 2131099827;
        public static final int velvilia_permdesc_downloadManagerAdvanced = 2131099828;
        public static final int velvilia_permlab_accessAllDownloads = 2131099829;
        public static final int velvilia_permlab_downloadCacheNonPurgeable = 2131099830;
        public static final int velvilia_permlab_downloadCompletedIntent = 2131099831;
        public static final int velvilia_permlab_downloadManager = 2131099832;
        public static final int velvilia_permlab_downloadManagerAdvanced = 2131099833;
        public static final int velvilia_retry_download = 2131099834;
        public static final int velvilia_submit_report = 2131099835;
        /**
         * velvilia_task fills 2131099836, between velvilia_submit_report at 2131099835 and
         * velvilia_update at 2131099837. It is a different id from velvilia_app_task at
         * 2131099770.
         */
        public static final int velvilia_task;
        public static final int velvilia_update = 2131099837;
        public static final int velvilia_upload_detail = 2131099838;
        public static final int velvilia_wifi_recommended_body = 2131099839;
        public static final int velvilia_wifi_recommended_title = 2131099840;
        public static final int velvilia_wifi_required_body = 2131099841;
        public static final int velvilia_wifi_required_title = 2131099842;

        // assigned here rather than inline, so these are not compile-time constants
        static {
            // Each blank final in StringRes must be assigned exactly once in this block; javac
            // rejects a field left unassigned, assigned twice, or given a value both inline and
            // here. Because these fields are not constant variables, they cannot serve as switch
            // case labels or annotation values, while the inline ones can.
            velvilia_hot_game = 2131099813;
            velvilia_ltd = 2131099815;
            velvilia_no_data = 2131099816;
            velvilia_no_search_results = 2131099817;
            // javac copied each inline value above into its calling classes, so changing one takes
            // effect there only after those classes are recompiled. A value set in this block is
            // read from StringRes at run time instead.
            velvilia_task = 2131099836;
        }
    }

    /**
     * View ids plus the further ids grouped under the section comments below, numbered from
     * 2131558400 to 2131558955. They are plain ints like every other holder's fields, so the
     * compiler does not stop an IdRes value from being passed where a string, drawable or layout
     * id is expected.
     */
    public final static class IdRes {
        /**
         * These first three blank finals are far apart: status_padding is 2131558506, root
         * 2131558526 and velvilia_status 2131558867. The static block assigns only literals and no
         * field reads another, so the order of its assignments does not matter.
         */
        public static final int root;
        public static final int status_padding;
        public static final int velvilia_status;
        /**
         * velvilia_layout_down is the inline 2131558868 inside a run of blank finals:
         * velvilia_remain_number 2131558866, velvilia_status 2131558867, velvilia_app_down
         * 2131558869 and velvilia_app_size 2131558870.
         */
        public static final int velvilia_layout_down = 2131558868;
        public static final int velvilia_remain_number;
        /**
         * The list containers take 2131558862 to 2131558864 (applist, checklist, deeplist).
         * velvilia_install_container is 2131558861 and velvilia_html_container 2131558860, while
         * velvilia_deep_container stands apart at 2131558852.
         */
        public static final int velvilia_applist_container;
        public static final int velvilia_checklist_container;
        public static final int velvilia_deeplist_container;
        public static final int velvilia_install_container;
        public static final int velvilia_html_container;
        public static final int velvilia_deep_container;
        public static final int velvilia_pager;
        /**
         * app_tabs_container (2131558872), app_indicator (2131558873) and velvilia_pager
         * (2131558874) are consecutive. The checklist header ids follow at 2131558875 to
         * 2131558877.
         */
        public static final int app_indicator;
        public static final int app_tabs_container;
        public static final int app_root = 2131558896;
        public static final int velvilia_action_bar_title = 2131558901;
        /**
         * The checklist title id 2131558877 differs from velvilia_action_bar_title at 2131558901.
         * Likewise velvilia_checklist_btnBack (2131558876) differs from velvilia_btnBack
         * (2131558900), so neither pair is interchangeable.
         */
        public static final int velvilia_checklist_action_bar_title = 2131558877;
        /**
         * fresh_arrow here is the view id 2131558749, while DrawableRes.fresh_arrow is the
         * drawable 2130837614. With refresh_pb at 2131558748 and fresh_desc at 2131558750, the
         * three view ids are consecutive.
         */
        public static final int fresh_arrow;
        public static final int fresh_desc;
        public static final int refresh_pb;
        public static final int app_refresh_frame;
        public static final int velvilia_app_size;
        public static final int velvilia_checklist;
        public static final int velvilia_btnBack = 2131558900;
        public static final int velvilia_checklist_btnBack;
        public static final int velvilia_checklist_relativeLayoutHeader;
        /**
         * velvilia_empty, velvilia_emptyProgress and velvilia_emptyText take 2131558880 to
         * 2131558882 in the static block, right after velvilia_checklist at 2131558879.
         */
        public static final int velvilia_empty;
        public static final int velvilia_emptyProgress;
        public static final int velvilia_emptyText;
        /**
         * velvilia_loo, velvilia_rof and velvilia_lot are inline and consecutive, 2131558883 to
         * 2131558885, continuing directly from velvilia_emptyText.
         */
        public static final int velvilia_loo = 2131558883;
        public static final int velvilia_rof = 2131558884;
        public static final int velvilia_lot = 2131558885;
        public static final int velvilia_cks_container = 2131558921;
        public static final int velvilia_donecount = 2131558922;
        public static final int velvilia_guide_layout = 2131558924;
        public static final int velvilia_tvPoint = 2131558923;
        public static final int velvilia_btnaction = 2131558889;
        public static final int velvilia_webview = 2131558926;
        public static final int velvilia_webview_load = 2131558927;
        public static final int velvilia_action = 2131558859;
        public static final int velvilia_btnaction_help = 2131558871;
        /**
         * Same name as StringRes.velvilia_gotit but a different number. Passing one where the other
         * is expected gives a different resource or none.
         */
        public static final int velvilia_gotit = 2131558857;
        public static final int velvilia_title_line = 2131558854;
        public static final int velvilia_btn_divider = 2131558858;
        public static final int velvilia_activity_title = 2131558853;
        public static final int velvilia_activity_message = 2131558856;
        public static final int velvilia_warning = 2131558891;
        public static final int velvilia_rowTextAward = 2131558892;
        public static final int velvilia_rowTextStatus = 2131558893;
        /**
         * The award ids run 2131558910 to 2131558913 in the order layout, layout_line,
         * total_award, cpl_award, the reverse of their order here. The task layout pair follows
         * the same reverse pattern at 2131558919 and 2131558920.
         */
        public static final int velvilia_cpl_award = 2131558913;
        public static final int velvilia_total_award = 2131558912;
        public static final int velvilia_award_layout_line = 2131558911;
        public static final int velvilia_award_layout = 2131558910;
        public static final int velvilia_task_layout_line = 2131558920;
        public static final int velvilia_task_layout = 2131558919;
        public static final int velvilia_detailText = 2131558915;
        public static final int velvilia_detailText_arrow = 2131558916;
        public static final int velvilia_relativeLayoutDetail = 2131558914;
        /**
         * velvilia_app_view1 and velvilia_app_view2 are 2131558908 and 2131558909.
         * velvilia_app_view3 is 2131558930, after velvilia_btnaction_one (2131558928) and
         * velvilia_btnaction_two (2131558929).
         */
        public static final int velvilia_app_view1 = 2131558908;
        public static final int velvilia_app_view2 = 2131558909;
        public static final int velvilia_app_view3 = 2131558930;
        public static final int velvilia_btnaction_one = 2131558928;
        public static final int velvilia_btnaction_two = 2131558929;
        public static final int velvilia_gift_layout = 2131558931;
        /**
         * velvilia_gift_icon here is the view id 2131558932, while DrawableRes.velvilia_gift_icon
         * is the drawable 2130837743. velvilia_gif_arrow at 2131558934 comes before
         * velvilia_gift_packs at 2131558935 even though it is declared after it.
         */
        public static final int velvilia_gift_icon = 2131558932;
        public static final int velvilia_gift_title = 2131558933;
        public static final int velvilia_gift_packs = 2131558935;
        public static final int velvilia_gif_arrow = 2131558934;
        /**
         * Each picture id sits one above its border id: velvilia_borderLinear1 is 2131558936 and
         * velvilia_pic1 2131558937; velvilia_borderLinear2 is 2131558938 and velvilia_pic2
         * 2131558939.
         */
        public static final int velvilia_pic1 = 2131558937;
        public static final int velvilia_borderLinear1 = 2131558936;
        public static final int velvilia_pic2 = 2131558939;
        public static final int velvilia_borderLinear2 = 2131558938;
        public static final int velvilia_upload_btnBack = 2131558940;
        public static final int velvilia_relativeLayoutupload = 2131558941;
        public static final int velvilia_depp_warning = 2131558942;
        public static final int velvilia_upload_container = 2131558943;
        public static final int velvilia_guideText = 2131558944;
        public static final int velvilia_emp_container = 2131558945;
        /**
         * velvilia_btnAction (2131558946) differs from velvilia_btnaction (2131558889) only in
         * letter case. Java names are case-sensitive, so the two fields are separate ids, and a
         * slip in case picks the other one.
         */
        public static final int velvilia_btnAction = 2131558946;
        public static final int velvilia_inputs_layout = 2131558947;
        /**
         * Distinct from StringRes.velvilia_cancel. This one is a view id, not a string id.
         */
        public static final int velvilia_cancel = 2131558948;
        public static final int velvilia_message = 2131558949;
        /**
         * viewHeaderBar, velvilia_backBtn, velvilia_txtTitle and velvilia_txtTotal take 2131558950
         * to 2131558953 in that numeric order. velvilia_pbweb and velvilia_web follow at
         * 2131558954 and 2131558955, the highest ids in IdRes.
         */
        public static final int viewHeaderBar = 2131558950;
        public static final int velvilia_txtTitle = 2131558952;
        public static final int velvilia_txtTotal = 2131558953;
        public static final int velvilia_backBtn = 2131558951;
        public static final int velvilia_pbweb = 2131558954;
        public static final int velvilia_web = 2131558955;
        public static final int app_tabs_indicator_text;
        /**
         * progressContainer, listContainer and internalEmpty take 2131558571, 2131558572 and
         * 2131558573. Only progressContainer is inline, so a switch can use it as a case label but
         * not the other two.
         */
        public static final int internalEmpty;
        public static final int listContainer;
        public static final int progressContainer = 2131558571;

        // PTR refresh components
        public static final int ptr_classic_header_rotate_view = 2131558565;
        /**
         * The ptr_classic_header ids span 2131558562 to 2131558566. The rotate view, declared
         * first, is 2131558565, between the last-update text at 2131558564 and the progress bar at
         * 2131558566.
         */
        public static final int ptr_classic_header_rotate_view_header_text = 2131558562;
        public static final int ptr_classic_header_rotate_view_header_title = 2131558563;
        public static final int ptr_classic_header_rotate_view_header_last_update = 2131558564;
        public static final int ptr_classic_header_rotate_view_progressbar = 2131558566;


        /**
         * These three ids run from 2131558400, the lowest value in IdRes, to 2131558402, well
         * below the view ids.
         */
        public static final int VELVILIA_TAG_DPS_ID = 2131558400;
        public static final int VELVILIA_TAG_INNERSERVICE_NOTIFY_ID = 2131558401;
        public static final int VELVILIA_TAG_POINT_NOTIFY_ID = 2131558402;

        // gravity id
        public static final int none = 2131558420;
        /**
         * These are consecutive plain numbers, not distinct bit flags: left is 2131558439 and
         * right 2131558440, one apart. Together with none at 2131558420, they reach up to top at
         * 2131558442.
         */
        public static final int top = 2131558442;
        public static final int bottom = 2131558429;
        public static final int left = 2131558439;
        public static final int right = 2131558440;
        public static final int center_vertical = 2131558432;
        public static final int fill_vertical = 2131558438;
        public static final int center_horizontal = 2131558431;
        public static final int fill_horizontal = 2131558437;
        public static final int center = 2131558430;
        public static final int fill = 2131558436;
        public static final int clip_vertical = 2131558434;
        public static final int clip_horizontal = 2131558433;
        public static final int start = 2131558441;
        public static final int end = 2131558435;

        // orientation id
        public static final int horizontal = 2131558425;
        /**
         * horizontal (2131558425) and vertical (2131558426) sit just below alignBounds
         * (2131558427) and alignMargins (2131558428), which precede bottom at 2131558429. The
         * groups under the section comments therefore interleave in the numbering.
         */
        public static final int vertical = 2131558426;

        // alignModel id
        public static final int alignBounds = 2131558427;
        public static final int alignMargins = 2131558428;

        // alignment id
        public static final int beginning = 2131558443;
        /**
         * beginning and middle, 2131558443 and 2131558444, continue the run straight after top at
         * 2131558442.
         */
        public static final int middle = 2131558444;

        public static final int frame = 2131558736;
        public static final int velvilia_app_down;
        public static final int velvilia_body = 2131558740;
        public static final int velvilia_cpl_tab_context = 2131558895;
        public static final int velvilia_cpl_tab_title = 2131558894;
        public static final int velvilia_icon_safe1 = 2131558906;
        public static final int velvilia_icon_safe2 = 2131558907;
        /**
         * velvilia_imageViewIcon (2131558680) follows velvilia_relativeLayoutRoot (2131558678) and
         * velvilia_relativeLayoutIcon (2131558679). velvilia_textViewName (2131558683) and
         * velvilia_textViewPromo (2131558685) come next, leaving 2131558681, 2131558682 and
         * 2131558684 unused here.
         */
        public static final int velvilia_imageViewIcon;
        public static final int velvilia_imageViewIconRight = 2131558897;
        public static final int velvilia_ivIcon = 2131558904;
        public static final int velvilia_linearLayoutBottom = 2131558902;
        public static final int velvilia_relativeLayoutHeader = 2131558899;
        public static final int velvilia_relativeLayoutIcon = 2131558679;
        public static final int velvilia_relativeLayoutMoney = 2131558865;
        public static final int velvilia_relativeLayoutRoot = 2131558678;
        public static final int velvilia_relativeLayoutTitle = 2131558903;
        /**
         * The row text ids interleave with velvilia_btnaction: velvilia_rowTextOne 2131558886,
         * velvilia_rowTextTwolabel 2131558887, velvilia_rowTextTwo 2131558888, velvilia_btnaction
         * 2131558889 and velvilia_rowTextThree 2131558890.
         */
        public static final int velvilia_rowTextOne = 2131558886;
        public static final int velvilia_rowTextThree = 2131558890;
        public static final int velvilia_rowTextTwo = 2131558888;
        public static final int velvilia_rowTextTwolabel = 2131558887;
        public static final int velvilia_scrollView = 2131558855;
        public static final int velvilia_tab_container = 2131558918;
        public static final int velvilia_tab_layout = 2131558917;
        public static final int velvilia_textViewName;
        public static final int velvilia_textViewPromo;
        public static final int velvilia_tvTitle = 2131558905;
        public static final int velvilia_upload = 2131558925;
        public static final int velvilia_wait_status;
        public static final int tasklistRoot = 2131558694;

        // assigned here rather than inline, so these are not compile-time constants
        static {
            // The assignments here follow mostly alphabetical name order, not declaration order. A
            // new blank final above needs a line in this block, and its value should not repeat
            // any inline IdRes number, since two fields with one value name the same view.
            app_indicator = 2131558873;
            app_refresh_frame = 2131558878;
            app_tabs_container = 2131558872;
            app_tabs_indicator_text = 2131558531;
            fresh_arrow = 2131558749;
            fresh_desc = 2131558750;
            internalEmpty = 2131558573;
            listContainer = 2131558572;
            velvilia_app_down = 2131558869;
            velvilia_app_size = 2131558870;
            velvilia_applist_container = 2131558862;
            velvilia_checklist = 2131558879;
            velvilia_checklist_btnBack = 2131558876;
            velvilia_checklist_container = 2131558863;
            velvilia_checklist_relativeLayoutHeader = 2131558875;
            velvilia_deep_container = 2131558852;
            velvilia_deeplist_container = 2131558864;
            velvilia_empty = 2131558880;
            velvilia_emptyProgress = 2131558881;
            velvilia_emptyText = 2131558882;
            velvilia_html_container = 2131558860;
            velvilia_imageViewIcon = 2131558680;
            velvilia_install_container = 2131558861;
            velvilia_pager = 2131558874;
            velvilia_remain_number = 2131558866;
            velvilia_status = 2131558867;
            velvilia_textViewName = 2131558683;
            velvilia_textViewPromo = 2131558685;
            velvilia_wait_status = 2131558898;
            refresh_pb = 2131558748;
            root = 2131558526;
            status_padding = 2131558506;
        }
    }

    /**
     * Drawable ids range from 2130837571 (apps_border) to 2130837809 (ptr_rotate_arrow). Several
     * names recur elsewhere with other numbers: fresh_arrow and velvilia_gift_icon in IdRes, and
     * velvilia_dotted_line in ColorRes.
     */
    public final static class DrawableRes {
        public static final int apps_border = 2130837571;
        public static final int fresh_arrow = 2130837614;
        public static final int velvilia_ui_navigation_bar_back_indicator_default = 2130837771;
        public static final int velvilia_icon_cancel = 2130837749;
        /**
         * velvilia_main_action (2130837761) is set in the static block, between the inline
         * velvilia_list_selector_background (2130837760) and velvilia_main_processbutton_action
         * (2130837762).
         */
        public static final int velvilia_main_action;
        public static final int velvilia_icon_clickable = 2130837750;
        public static final int velvilia_icon_fresh = 2130837751;
        public static final int velvilia_icon_arrow_up = 2130837748;
        public static final int velvilia_red_ring;
        public static final int velvilia_button_stroke_gray_pressed = 2130837729;
        public static final int velvilia_ic_vm_thumbnail_big_apps;
        public static final int velvilia_ic_stat_notify_msg = 2130837745;
        public static final int velvilia_ic_stat_notify_silhouette_msg = 2130837746;
        public static final int velvilia_main_processbutton_action = 2130837762;
        public static final int velvilia_button_stroke_green = 2130837730;
        public static final int velvilia_gray_action = 2130837744;
        public static final int velvilia_button_stroke_main = 2130837731;
        public static final int velvilia_blue_action = 2130837728;
        public static final int velvilia_icon_warning;
        public static final int velvilia_tabs_indicator_them = 2130837770;
        public static final int velvilia_custom_tab_indicator_divider = 2130837737;
        /**
         * The two checkitem selectors take 2130837733 (main) and 2130837732 (grey), between
         * velvilia_button_stroke_main at 2130837731 and velvilia_cks_check_lock at 2130837734.
         */
        public static final int velvilia_checkitem_main_selector;
        public static final int velvilia_checkitem_grey_selector;
        public static final int velvilia_spinner_48_inner_holo = 2130837768;
        public static final int velvilia_spinner_48_outer_holo = 2130837769;
        public static final int velvilia_progress_medium_holo;
        public static final int velvilia_gift_icon = 2130837743;
        public static final int velvilia_list_arrow_bluegreen = 2130837756;
        public static final int velvilia_list_arrow_grey = 2130837757;
        public static final int velvilia_cpl_table_border = 2130837735;
        public static final int velvilia_cpl_table_divider = 2130837736;
        public static final int velvilia_rect_progress = 2130837765;
        public static final int velvilia_dotted_line = 2130837738;
        public static final int velvilia_allday_collapse_small_holo_light = 2130837726;
        public static final int velvilia_allday_expand_small_holo_light = 2130837727;
        /**
         * The three edittext backgrounds run from velvilia_edittext_bg at 2130837739 through focus
         * at 2130837740 to normal at 2130837741, the reverse of their declaration order.
         */
        public static final int velvilia_edittext_bg_normal = 2130837741;
        public static final int velvilia_edittext_bg_focus = 2130837740;
        public static final int velvilia_edittext_bg = 2130837739;
        public static final int velvilia_rect_normal = 2130837764;
        public static final int velvilia_wait_status_background = 2130837772;
        public static final int velvilia_cks_check_lock = 2130837734;
        public static final int velvilia_spacer_medium = 2130837767;
        public static final int velvilia_list_logo = 2130837759;
        public static final int velvilia_icon_ready = 2130837752;
        public static final int velvilia_icon_upload = 2130837753;
        /**
         * ColorRes.velvilia_exit_btnbg shares this name but holds a color id. Qualify it by class to
         * pick the right one.
         */
        public static final int velvilia_exit_btnbg = 2130837742;
        /**
         * ptr_rotate_arrow at 2130837809 is the highest drawable id here. It lies well above the
         * velvilia run, which ends at velvilia_wait_status_background (2130837772).
         */
        public static final int ptr_rotate_arrow = 2130837809;
        public static final int velvilia_list_selector_background = 2130837760;
        public static final int velvilia_list_item_pressed_bg = 2130837758;
        public static final int velvilia_lightgrey_item_selector = 2130837755;

        // assigned here rather than inline, so these are not compile-time constants
        static {
            // Values here fill gaps in the inline run. For example, velvilia_icon_warning gets
            // 2130837754, between velvilia_icon_upload (2130837753) and
            // velvilia_lightgrey_item_selector (2130837755).
            velvilia_checkitem_grey_selector = 2130837732;
            velvilia_checkitem_main_selector = 2130837733;
            velvilia_ic_vm_thumbnail_big_apps = 2130837747;
            velvilia_icon_warning = 2130837754;
            velvilia_main_action = 2130837761;
            velvilia_progress_medium_holo = 2130837763;
            velvilia_red_ring = 2130837766;
        }
    }


    /**
     * Color ids. Two fall outside the 2131492950 to 2131492977 run: divider_color at 2131492905
     * and refresh_backgroud at 2131492992.
     */
    public final static class ColorRes {

        public static final int divider_color = 2131492905;
        public static final int velvilia_head_bg = 2131492959;
        public static final int velvilia_upload_back = 2131492976;
        public static final int velvilia_uptvcontent_text = 2131492977;
        public static final int velvilia_main_pbaction = 2131492966;
        /**
         * Each blue and gray baction color sits one below its pbaction partner:
         * velvilia_blue_baction is 2131492950 and velvilia_blue_pbaction 2131492951;
         * velvilia_gray_baction is 2131492957 and velvilia_gray_pbaction 2131492958.
         */
        public static final int velvilia_blue_baction = 2131492950;
        public static final int velvilia_blue_pbaction = 2131492951;
        public static final int velvilia_gray_baction = 2131492957;
        public static final int velvilia_gray_pbaction = 2131492958;
        public static final int velvilia_exit_btnbg = 2131492955;
        public static final int velvilia_divider_horizontal = 2131492953;
        public static final int velvilia_ic_right_menubg = 2131492961;
        public static final int velvilia_main_baction = 2131492964;
        public static final int velvilia_exit_btnbg_pressed = 2131492956;
        public static final int velvilia_track_cgray = 2131492971;
        public static final int velvilia_track_corange = 2131492972;
        public static final int velvilia_track_label = 2131492973;
        public static final int velvilia_track_lgray = 2131492974;
        public static final int velvilia_track_pic_border = 2131492975;
        public static final int velvilia_purple_progress_pbaction = 2131492968;
        public static final int velvilia_lightgrey = 2131492962;
        public static final int velvilia_purple_progress = 2131492967;
        public static final int velvilia_header_line = 2131492960;
        public static final int refresh_backgroud = 2131492992;
        public static final int velvilia_list_item_pressed_bg_color = 2131492963;

        public static final int velvilia_main_color;
        public static final int velvilia_dark_main_color;
        /**
         * velvilia_tab_them_selected_false (2131492969) sits one below
         * velvilia_tab_them_selected_true (2131492970), the reverse of their declaration order.
         */
        public static final int velvilia_tab_them_selected_true = 2131492970;
        public static final int velvilia_tab_them_selected_false = 2131492969;
        /**
         * ColorRes.velvilia_dotted_line is the color 2131492954, while
         * DrawableRes.velvilia_dotted_line is the drawable 2130837738. A lookup must use the
         * holder that matches the kind it loads.
         */
        public static final int velvilia_dotted_line;

        // assigned here rather than inline, so these are not compile-time constants
        static {
            // These values fill slots inside the 2131492950 to 2131492977 run. For example,
            // velvilia_dark_main_color takes 2131492952, between velvilia_blue_pbaction at 2131492951
            // and velvilia_divider_horizontal at 2131492953.
            velvilia_dark_main_color = 2131492952;
            velvilia_dotted_line = 2131492954;
            // velvilia_main_color takes 2131492965, between velvilia_main_baction at 2131492964
            // and velvilia_main_pbaction at 2131492966. The main pair is therefore two apart,
            // unlike the adjacent blue and gray pairs.
            velvilia_main_color = 2131492965;
        }

    }

    /**
     * Holds a single dimension id. Because refresh_arrow is a blank final, the first read of it
     * runs the static block below.
     */
    public final static class DimenRes {
        public static final int refresh_arrow;

        // assigned here rather than inline, so this is not a compile-time constant
        static {
            refresh_arrow = 2131034126;
        }
    }

    /**
     * Layout ids range from 2130968607 (app_tabs_indicator) to 2130968734 (padding_head). Of the
     * 34 fields, 15 are set in the static block.
     */
    public final static class LayoutRes {
        public static final int velvilia_activity_dlg = 2130968689;
        public static final int velvilia_activity_deep;
        public static final int velvilia_deep_item_new;
        public static final int velvilia_app_item_new;
        public static final int velvilia_activity_list_deep;
        public static final int velvilia_activity_html;
        public static final int velvilia_html_frame = 2130968716;
        public static final int velvilia_activity_install;
        public static final int velvilia_empty_loading = 2130968714;
        public static final int velvilia_custom_list_layout;
        /**
         * The two cube_ptr layouts take 2130968617 and 2130968618, apart from the velvilia
         * layouts, which start at 2130968688.
         */
        public static final int cube_ptr_classic_default_header = 2130968617;
        public static final int cube_ptr_simple_loading = 2130968618;
        public static final int velvilia_header = 2130968715;
        public static final int list_padding_refresh_layout;
        public static final int velvilia_dialog_progress_layout = 2130968713;
        public static final int velvilia_dialog_input = 2130968712;
        /**
         * The cks layouts run 2130968700 to 2130968704: velvilia_cks_check_layout,
         * velvilia_cks_check_wait_layout, velvilia_cks_dps_layout, velvilia_cks_first_layout, then
         * velvilia_cpl_cks_dps_layout.
         */
        public static final int velvilia_cks_first_layout = 2130968703;
        public static final int velvilia_cpl_cks_dps_layout = 2130968704;
        public static final int velvilia_cks_check_wait_layout = 2130968701;
        public static final int velvilia_cks_check_layout = 2130968700;
        public static final int padding_head;
        /**
         * The four detail layouts are consecutive in name order: velvilia_detail_cpl 2130968708,
         * velvilia_detail_deep 2130968709, velvilia_detail_install 2130968710 and
         * velvilia_detail_upload 2130968711.
         */
        public static final int velvilia_detail_cpl = 2130968708;
        public static final int velvilia_activity_list_app;
        public static final int velvilia_detail_upload = 2130968711;
        /**
         * velvilia_app_list_footer (2130968697) is inline, between the blank finals
         * velvilia_app_item_new (2130968696) and velvilia_app_tabs (2130968698).
         */
        public static final int velvilia_app_list_footer = 2130968697;
        public static final int velvilia_app_item_check;
        public static final int velvilia_activity_list_check;
        public static final int app_tabs_indicator;
        public static final int velvilia_detail_deep = 2130968709;
        public static final int velvilia_detail_install = 2130968710;
        public static final int velvilia_cpl_tab_layout = 2130968705;
        public static final int velvilia_check_list;
        public static final int velvilia_app_tabs;
        public static final int velvilia_cks_dps_layout = 2130968702;

        // assigned here rather than inline, so these are not compile-time constants
        static {
            // Each layout listed here must be assigned exactly once. Values such as
            // velvilia_activity_deep at 2130968688 sit right after the inline velvilia_activity_dlg at
            // 2130968689... in fact just before it, so keep every value distinct within the class.
            app_tabs_indicator = 2130968607;
            // list_padding_refresh_layout at 2130968675 lies between the cube_ptr layouts and the
            // velvilia run. Like padding_head at 2130968734, it is outside the 2130968688 to
            // 2130968716 block.
            list_padding_refresh_layout = 2130968675;
            velvilia_activity_deep = 2130968688;
            velvilia_activity_html = 2130968690;
            velvilia_activity_install = 2130968691;
            velvilia_activity_list_app = 2130968692;
            velvilia_activity_list_check = 2130968693;
            velvilia_activity_list_deep = 2130968694;
            velvilia_app_item_check = 2130968695;
            velvilia_app_item_new = 2130968696;
            velvilia_app_tabs = 2130968698;
            velvilia_check_list = 2130968699;
            velvilia_custom_list_layout = 2130968706;
            velvilia_deep_item_new = 2130968707;
            padding_head = 2130968734;
        }

    }
}
