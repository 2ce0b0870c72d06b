/*
 * Holds a fixed table of int constants, one per drawable name, which other code reads by field
 * name to get an integer identifier. Each field is public, static and final and is set from an int
 * literal, so every value is a compile-time constant and nothing here changes at run time. The
 * class keeps no state beyond these fields and has no methods, so there is no call order to
 * respect. Reading down the listing, the values rise strictly from the first field to the last.
 * The names run in ASCII order alongside them.
 */
package net.obralix.obralix;

/**
 * Declared final, so no subclass can add or hide entries. No constructor is written, so Java
 * supplies a public no-argument one, but an instance would carry nothing because every member is
 * static. Callers reach an entry as R$drawable plus the field name, without creating an object.
 */
public final class R$drawable {
    /**
     * This is the lowest value in the table. Every value is positive and stays well below
     * Integer.MAX_VALUE (2147483647). The highest field, 2131231359, leaves a margin of 16252288,
     * so holding these in an int never comes close to overflow.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230837;
    /**
     * The initializer is a constant expression, so Java copies the literal 2131230838 into each
     * class that reads this field when that class is compiled. Editing the number here changes
     * nothing in callers that are already compiled until they are compiled again. Renaming a
     * field, by contrast, shows up at once as a compile error in every caller that uses the old
     * name.
     */
    public static final int abc_action_bar_item_background_material = 2131230838;
    public static final int abc_btn_borderless_material = 2131230839;
    public static final int abc_btn_check_material = 2131230840;
    public static final int abc_btn_check_material_anim = 2131230841;
    /**
     * Because these fields are constant expressions, they can serve as case labels in a switch
     * over an int. For the same reason, two fields that held the same number would make such a
     * switch fail to compile with a duplicate label. Strictly rising values keep every entry
     * distinct, as the listing has them now.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230842;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230843;
    public static final int abc_btn_colored_material = 2131230844;
    public static final int abc_btn_default_mtrl_shape = 2131230845;
    public static final int abc_btn_radio_material = 2131230846;
    public static final int abc_btn_radio_material_anim = 2131230847;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230848;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230849;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230850;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230851;
    public static final int abc_cab_background_internal_bg = 2131230852;
    public static final int abc_cab_background_top_material = 2131230853;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230854;
    public static final int abc_control_background_material = 2131230855;
    public static final int abc_dialog_material_background = 2131230856;
    public static final int abc_edit_text_material = 2131230857;
    public static final int abc_ic_ab_back_material = 2131230858;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230859;
    public static final int abc_ic_clear_material = 2131230860;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230861;
    public static final int abc_ic_go_search_api_material = 2131230862;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230863;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230864;
    public static final int abc_ic_menu_overflow_material = 2131230865;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230866;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230867;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230868;
    public static final int abc_ic_search_api_material = 2131230869;
    public static final int abc_ic_star_black_16dp = 2131230870;
    public static final int abc_ic_star_black_36dp = 2131230871;
    public static final int abc_ic_star_black_48dp = 2131230872;
    public static final int abc_ic_star_half_black_16dp = 2131230873;
    public static final int abc_ic_star_half_black_36dp = 2131230874;
    public static final int abc_ic_star_half_black_48dp = 2131230875;
    public static final int abc_ic_voice_search_api_material = 2131230876;
    public static final int abc_item_background_holo_dark = 2131230877;
    public static final int abc_item_background_holo_light = 2131230878;
    public static final int abc_list_divider_material = 2131230879;
    public static final int abc_list_divider_mtrl_alpha = 2131230880;
    public static final int abc_list_focused_holo = 2131230881;
    public static final int abc_list_longpressed_holo = 2131230882;
    public static final int abc_list_pressed_holo_dark = 2131230883;
    public static final int abc_list_pressed_holo_light = 2131230884;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230885;
    public static final int abc_list_selector_background_transition_holo_light = 2131230886;
    public static final int abc_list_selector_disabled_holo_dark = 2131230887;
    public static final int abc_list_selector_disabled_holo_light = 2131230888;
    public static final int abc_list_selector_holo_dark = 2131230889;
    public static final int abc_list_selector_holo_light = 2131230890;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230891;
    public static final int abc_popup_background_mtrl_mult = 2131230892;
    public static final int abc_ratingbar_indicator_material = 2131230893;
    public static final int abc_ratingbar_material = 2131230894;
    public static final int abc_ratingbar_small_material = 2131230895;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230896;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230897;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230898;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230899;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230900;
    public static final int abc_seekbar_thumb_material = 2131230901;
    public static final int abc_seekbar_tick_mark_material = 2131230902;
    public static final int abc_seekbar_track_material = 2131230903;
    public static final int abc_spinner_mtrl_am_alpha = 2131230904;
    public static final int abc_spinner_textfield_background_material = 2131230905;
    public static final int abc_switch_thumb_material = 2131230906;
    public static final int abc_switch_track_mtrl_alpha = 2131230907;
    public static final int abc_tab_indicator_material = 2131230908;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230909;
    public static final int abc_text_cursor_material = 2131230910;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230911;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230912;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230913;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230914;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230915;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230916;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230917;
    public static final int abc_textfield_default_mtrl_alpha = 2131230918;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230919;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230920;
    public static final int abc_textfield_search_material = 2131230921;
    /**
     * This field closes a run with no holes. From abc_ab_share_pack_mtrl_alpha at 2131230837 to
     * abc_vector_test at 2131230922, the 86 fields take each number in between exactly once, one
     * step per line.
     */
    public static final int abc_vector_test = 2131230922;
    /**
     * The unbroken run ends here. abc_vector_test holds 2131230922 and about_icon_menu holds
     * 2131230924, so 2131230923 matches no field in this class. Adding one to an entry's value
     * therefore does not reliably give the next entry; each one has to be looked up by its own
     * name.
     */
    public static final int about_icon_menu = 2131230924;
    public static final int about_icon_small = 2131230925;
    public static final int action_button = 2131230927;
    public static final int action_button_disabled = 2131230928;
    public static final int action_button_normal = 2131230929;
    public static final int action_button_over = 2131230930;
    public static final int action_button_update = 2131230931;
    public static final int active_burst = 2131230932;
    public static final int alert_bar = 2131230934;
    public static final int alert_bar_gray = 2131230935;
    public static final int alert_bar_green = 2131230936;
    public static final int alert_bar_normal = 2131230937;
    public static final int alert_bar_over = 2131230938;
    public static final int alert_bar_red = 2131230939;
    public static final int alert_header = 2131230940;
    public static final int alert_header_scale = 2131230941;
    public static final int alert_icon_popup = 2131230942;
    public static final int alert_large = 2131230943;
    public static final int alert_small = 2131230944;
    public static final int alerts_menu_icon = 2131230945;
    /**
     * The widest jump in the table sits here. alerts_menu_icon holds 2131230945 and arrow_closed
     * holds 2131231033, a difference of 88, so none of the 87 numbers between them belongs to a
     * field.
     */
    public static final int arrow_closed = 2131231033;
    public static final int arrow_open = 2131231034;
    public static final int avd_hide_password = 2131231035;
    public static final int avd_show_password = 2131231036;
    public static final int background_gradient = 2131231038;
    public static final int background_gradient_alt = 2131231039;
    public static final int background_gradient_main = 2131231040;
    public static final int background_gradient_main_burst = 2131231041;
    public static final int background_solid = 2131231042;
    public static final int bg_pattern_home = 2131231044;
    public static final int brandmark_rule = 2131231046;
    public static final int browser_go = 2131231047;
    public static final int btn_checkbox_checked_mtrl = 2131231048;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231049;
    public static final int btn_checkbox_unchecked_mtrl = 2131231050;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231051;
    public static final int btn_radio_off_mtrl = 2131231052;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231053;
    public static final int btn_radio_on_mtrl = 2131231054;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231055;
    public static final int button_header = 2131231060;
    public static final int button_header_scale = 2131231061;
    public static final int button_up = 2131231063;
    public static final int calendar_icon = 2131231064;
    /**
     * Names follow ASCII order, in which '_' (code 95) sorts before any lowercase letter such as
     * 'b' (code 98). That is why check_box comes before checkbox, and why alert_small comes before
     * alerts_menu_icon. A new entry placed by that order, and given a number between its two
     * neighbours, keeps the names and the values rising together.
     */
    public static final int check_box = 2131231075;
    public static final int checkbox_checked = 2131231076;
    public static final int checkbox_unchecked = 2131231077;
    public static final int clock = 2131231079;
    public static final int closed_clock = 2131231080;
    public static final int code_field_lowres2_nine = 2131231081;
    /**
     * Another break in the numbering: code_field_lowres2_nine holds 2131231081 and
     * connections_icon_normal holds 2131231107, 26 apart. Any range check built from the first and
     * last values will also accept these unassigned numbers.
     */
    public static final int connections_icon_normal = 2131231107;
    public static final int custom_icon_alert = 2131231110;
    public static final int custom_icon_inactive = 2131231111;
    public static final int custom_icon_normal = 2131231112;
    public static final int dark_band_trans = 2131231114;
    public static final int default_connection_icon = 2131231116;
    public static final int design_bottom_navigation_item_background = 2131231117;
    public static final int design_fab_background = 2131231118;
    public static final int design_ic_visibility = 2131231119;
    public static final int design_ic_visibility_off = 2131231120;
    public static final int design_password_eye = 2131231121;
    public static final int design_snackbar_background = 2131231122;
    public static final int dialog_full_holo_light = 2131231124;
    public static final int drop_down = 2131231125;
    public static final int dropdown_normal = 2131231126;
    public static final int dropdown_over = 2131231127;
    public static final int edit_text_focussed = 2131231130;
    public static final int edit_text_normal = 2131231131;
    public static final int email_icon = 2131231133;
    public static final int enterprise_icon = 2131231134;
    public static final int file_detection_icon = 2131231135;
    public static final int footer = 2131231138;
    public static final int header = 2131231144;
    public static final int header_logo = 2131231145;
    public static final int home_background_tile = 2131231147;
    public static final int home_tab = 2131231151;
    public static final int home_tab_deselected = 2131231152;
    public static final int home_tab_selected = 2131231153;
    public static final int ic_mtrl_checked_circle = 2131231160;
    public static final int ic_mtrl_chip_checked_black = 2131231161;
    public static final int ic_mtrl_chip_checked_circle = 2131231162;
    public static final int ic_mtrl_chip_close_circle = 2131231163;
    /**
     * Digits inside a field name play no part in its value. The name is only a Java identifier,
     * and the value is whatever literal stands on the right, here 2131231164, one more than the
     * previous field.
     */
    public static final int icn18x18webbookmark = 2131231164;
    public static final int inactive_burst = 2131231165;
    public static final int intranet_icon = 2131231166;
    public static final int junos_lockup = 2131231167;
    public static final int junos_secured = 2131231168;
    public static final int launchericon = 2131231169;
    public static final int limited_active_burst = 2131231170;
    public static final int list_button = 2131231171;
    public static final int material_ic_calendar_black_24dp = 2131231176;
    public static final int material_ic_clear_black_24dp = 2131231177;
    public static final int material_ic_edit_black_24dp = 2131231178;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231179;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231180;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231181;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231182;
    public static final int messages_menu_icon = 2131231186;
    public static final int modal_arrow_normal = 2131231187;
    /**
     * No method in this class maps a value back to its name. Finding which field holds 2131231190
     * means checking the fields until module_button matches. Because the values rise with the
     * listing, a search through them in listing order can stop as soon as it passes the target.
     */
    public static final int modal_arrow_pressed = 2131231188;
    public static final int module_arrow = 2131231189;
    public static final int module_button = 2131231190;
    public static final int module_button_disabled = 2131231191;
    public static final int module_button_large = 2131231192;
    public static final int module_button_large_normal = 2131231193;
    public static final int module_button_large_over = 2131231194;
    public static final int module_button_normal = 2131231195;
    public static final int module_button_over = 2131231196;
    public static final int mtrl_dialog_background = 2131231197;
    public static final int mtrl_dropdown_arrow = 2131231198;
    public static final int mtrl_ic_arrow_drop_down = 2131231199;
    public static final int mtrl_ic_arrow_drop_up = 2131231200;
    public static final int mtrl_ic_cancel = 2131231201;
    public static final int mtrl_ic_error = 2131231202;
    public static final int mtrl_popupmenu_background = 2131231203;
    public static final int mtrl_popupmenu_background_dark = 2131231204;
    public static final int mtrl_tabs_default_indicator = 2131231205;
    public static final int navigation_empty_icon = 2131231206;
    /**
     * This is the second-widest break. navigation_empty_icon holds 2131231206 and
     * notif_foreground_round holds 2131231272, a difference of 66. Values before and after this
     * point cannot be assumed to belong to one block.
     */
    public static final int notif_foreground_round = 2131231272;
    public static final int notification = 2131231273;
    public static final int notification_action_background = 2131231274;
    public static final int notification_admin = 2131231275;
    public static final int notification_app_update = 2131231276;
    public static final int notification_bg = 2131231277;
    public static final int notification_bg_low = 2131231278;
    public static final int notification_bg_low_normal = 2131231279;
    public static final int notification_bg_low_pressed = 2131231280;
    public static final int notification_bg_normal = 2131231281;
    public static final int notification_bg_normal_pressed = 2131231282;
    public static final int notification_encryption = 2131231283;
    public static final int notification_icon_background = 2131231284;
    public static final int notification_password = 2131231285;
    public static final int notification_priority_critical = 2131231286;
    public static final int notification_priority_high = 2131231287;
    public static final int notification_priority_low = 2131231288;
    public static final int notification_priority_medium = 2131231289;
    public static final int notification_priority_none = 2131231290;
    public static final int notification_template_icon_bg = 2131231291;
    public static final int notification_template_icon_low_bg = 2131231292;
    public static final int notification_tile_bg = 2131231293;
    public static final int notify_panel_notification_icon_bg = 2131231294;
    public static final int pixel_status_icon = 2131231295;
    /**
     * From progress_bar through ps_error, the values run from 2131231298 to 2131231303 with no
     * holes: six fields for six numbers.
     */
    public static final int progress_bar = 2131231298;
    public static final int progress_bar_circle = 2131231299;
    public static final int progress_circle = 2131231300;
    public static final int progress_spinner = 2131231301;
    public static final int progress_spinner_reg = 2131231302;
    public static final int ps_error = 2131231303;
    public static final int pulse_edit_text = 2131231304;
    public static final int pulse_text_view = 2131231306;
    public static final int radio_button = 2131231307;
    public static final int radio_off = 2131231308;
    public static final int radio_on = 2131231309;
    public static final int redbox_top_border_background = 2131231311;
    public static final int refresh_menu_icon = 2131231312;
    public static final int registration_menu_icon = 2131231313;
    /**
     * Neighbouring names need not hold neighbouring values. rounded_background, rounded_edges and
     * rounded_rectangle hold 2131231315, 2131231318 and 2131231320, steps of three and then two.
     */
    public static final int rounded_background = 2131231315;
    public static final int rounded_edges = 2131231318;
    public static final int rounded_rectangle = 2131231320;
    public static final int section_bar = 2131231324;
    public static final int section_header = 2131231325;
    public static final int section_seperator = 2131231326;
    public static final int security_settings_icon_small = 2131231327;
    public static final int settings_button = 2131231328;
    public static final int settings_button_disabled = 2131231329;
    public static final int settings_button_normal = 2131231330;
    public static final int settings_icon_small = 2131231332;
    public static final int settings_menu_icon = 2131231333;
    public static final int soft_token_icon = 2131231334;
    public static final int splashscreen = 2131231337;
    public static final int standard_button = 2131231338;
    public static final int standard_button_normal = 2131231339;
    public static final int standard_button_over = 2131231340;
    public static final int standard_button_pressed = 2131231341;
    public static final int status_icon = 2131231342;
    public static final int status_icon_normal = 2131231343;
    /**
     * Every field is a primitive int, so no entry can be null. Zero also matches no field here,
     * since the smallest value is 2131230837. Code that stores one of these values can therefore
     * use 0 to mean that no entry was chosen without clashing with any name.
     */
    public static final int test_custom_background = 2131231347;
    public static final int tick = 2131231348;
    public static final int tooltip_frame_dark = 2131231350;
    public static final int tooltip_frame_light = 2131231351;
    public static final int uninstall = 2131231352;
    public static final int update_button = 2131231353;
    public static final int update_button_normal = 2131231354;
    public static final int update_icon_small = 2131231355;
    public static final int update_needed = 2131231356;
    public static final int url_icon_inactive = 2131231357;
    public static final int vpn_icon = 2131231358;
    /**
     * This is the highest value and the last field. The table holds 274 fields spread across the
     * 523 numbers from 2131230837 to 2131231359, so 249 numbers in that span match no name here. A
     * lookup by value inside the span can come back empty, and code that does one has to handle a
     * miss.
     */
    public static final int vpn_icon_small = 2131231359;
}
