/*
 * Maps drawable names to fixed int values as public static final fields and holds no other code.
 * Most fields get their value in the declaration, so they are compile-time constants that the
 * compiler copies into the classes that use them. Six fields are blank finals set in the static
 * initializer at the end: button_gray, card_halo, and the four card_nofooter and card_noheader
 * backgrounds. Reading those six goes through this class at run time. In declaration order the
 * values only increase, though several stretches of numbers are skipped.
 */
package net.obralix.psui;

public final class DrawableResources {
  /**
   * Adding a name means choosing a value between its neighbours. A changed constant reaches other
   * classes only after they are recompiled, while a changed value in the static block is seen by
   * readers at once.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230837;

  public static final int abc_action_bar_item_background_material = 2131230838;

  public static final int abc_btn_borderless_material = 2131230839;

  public static final int abc_btn_check_material = 2131230840;

  public static final int abc_btn_check_material_anim = 2131230841;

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

  /**
   * Each holo or mtrl pair in this class whose names differ only in a dark or light ending
   * occupies two consecutive values, dark first, here 2131230877 then 2131230878.
   */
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

  public static final int abc_vector_test = 2131230922;

  /**
   * Numbering leaps from 2131230922 to 2131231037, leaving 114 values with no field between these
   * two neighbours.
   */
  public static final int back = 2131231037;

  public static final int btn_checkbox_checked_mtrl = 2131231048;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231049;

  public static final int btn_checkbox_unchecked_mtrl = 2131231050;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231051;

  public static final int btn_radio_off_mtrl = 2131231052;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131231053;

  public static final int btn_radio_on_mtrl = 2131231054;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131231055;

  /**
   * Blank final, assigned 2131231058 in the static block, one below button_green, which keeps the
   * ascending order. As a non-constant it cannot appear as a switch case label and is not embedded
   * in classes that read it.
   */
  public static final int button_gray;

  public static final int button_green = 2131231059;

  public static final int card_footer_background = 2131231066;

  /**
   * Also assigned in the static block, to 2131231067, which sits between card_footer_background
   * and card_header_background.
   */
  public static final int card_halo;

  public static final int card_header_background = 2131231068;

  /**
   * This field and the next three blank finals take 2131231069 through 2131231072 in the static
   * block, one apart in the order declared. They fill the run right after card_header_background
   * at 2131231068.
   */
  public static final int card_nofooter_background;

  public static final int card_nofooter_background_extended;

  public static final int card_noheader_background;

  public static final int card_noheader_background_extended;

  /**
   * Values skip from 2131231072, the last card background, to 2131231128 here.
   */
  public static final int edit_frame_error = 2131231128;

  public static final int edit_frame_grey = 2131231129;

  public static final int elipsis = 2131231132;

  public static final int gray_circle = 2131231141;

  public static final int greater_than = 2131231142;

  public static final int green_circle = 2131231143;

  public static final int limited_active_burst = 2131231170;

  /**
   * After limited_active_burst the values jump by 104, from 2131231170 to 2131231274.
   */
  public static final int notification_action_background = 2131231274;

  public static final int notification_bg = 2131231277;

  public static final int notification_bg_low = 2131231278;

  public static final int notification_bg_low_normal = 2131231279;

  public static final int notification_bg_low_pressed = 2131231280;

  public static final int notification_bg_normal = 2131231281;

  public static final int notification_bg_normal_pressed = 2131231282;

  public static final int notification_icon_background = 2131231284;

  public static final int notification_template_icon_bg = 2131231291;

  public static final int notification_template_icon_low_bg = 2131231292;

  public static final int notification_tile_bg = 2131231293;

  public static final int notify_panel_notification_icon_bg = 2131231294;

  public static final int tooltip_frame_dark = 2131231350;

  public static final int tooltip_frame_light = 2131231351;

  static {
    // Assignments follow declaration order, and each blank final must be assigned exactly once
    // here or compilation fails. The class initializer runs this block once, before code outside
    // the class can read any of these fields.
    button_gray = 2131231058;
    card_halo = 2131231067;
    card_nofooter_background = 2131231069;
    card_nofooter_background_extended = 2131231070;
    card_noheader_background = 2131231071;
    card_noheader_background_extended = 2131231072;
  }
}
