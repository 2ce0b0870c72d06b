/*
 * Maps color names to fixed int values, one public static final field per name, with no other code
 * in the class. Every field except line_link_text1_color gets its value in its declaration, which
 * makes it a compile-time constant that the Java compiler copies into any class reading it.
 * line_link_text1_color is a blank final filled in by the static initializer at the end, so it is
 * read from this class at run time, which also triggers the class's initialization. Values rise in
 * declaration order, with gaps between some neighbours.
 */
package net.obralix.psui;

public final class ColorResources {
  /**
   * The numbers increase strictly down the class, so a new name placed by value keeps that order.
   * A changed value here does not reach already compiled classes that embedded the old number
   * until those classes are recompiled.
   */
  public static final int abc_background_cache_hint_selector_material_dark = 2131099653;

  /**
   * Dark and light variants of one name sit at consecutive values with the dark one first, here
   * 2131099653 then 2131099654. The same holds for every pair in this class whose names differ
   * only in a dark or light ending.
   */
  public static final int abc_background_cache_hint_selector_material_light = 2131099654;

  public static final int abc_btn_colored_borderless_text_material = 2131099655;

  public static final int abc_btn_colored_text_material = 2131099656;

  public static final int abc_color_highlight_material = 2131099657;

  public static final int abc_decor_view_status_guard = 2131099658;

  /**
   * The light variant pairs with a name that has no dark ending, one value above it: 2131099658
   * then 2131099659.
   */
  public static final int abc_decor_view_status_guard_light = 2131099659;

  public static final int abc_hint_foreground_material_dark = 2131099660;

  public static final int abc_hint_foreground_material_light = 2131099661;

  public static final int abc_primary_text_disable_only_material_dark = 2131099662;

  public static final int abc_primary_text_disable_only_material_light = 2131099663;

  public static final int abc_primary_text_material_dark = 2131099664;

  public static final int abc_primary_text_material_light = 2131099665;

  public static final int abc_search_url_text = 2131099666;

  public static final int abc_search_url_text_normal = 2131099667;

  public static final int abc_search_url_text_pressed = 2131099668;

  public static final int abc_search_url_text_selected = 2131099669;

  public static final int abc_secondary_text_material_dark = 2131099670;

  public static final int abc_secondary_text_material_light = 2131099671;

  public static final int abc_tint_btn_checkable = 2131099672;

  public static final int abc_tint_default = 2131099673;

  public static final int abc_tint_edittext = 2131099674;

  public static final int abc_tint_seek_thumb = 2131099675;

  public static final int abc_tint_spinner = 2131099676;

  public static final int abc_tint_switch_track = 2131099677;

  /**
   * The sequence skips 2131099678 between the previous field and this one, and no field in this
   * class holds the skipped value.
   */
  public static final int accent_material_dark = 2131099679;

  public static final int accent_material_light = 2131099680;

  public static final int androidx_core_ripple_material_light = 2131099682;

  public static final int androidx_core_secondary_text_default_material_light = 2131099683;

  public static final int background_floating_material_dark = 2131099686;

  public static final int background_floating_material_light = 2131099687;

  public static final int background_material_dark = 2131099689;

  public static final int background_material_light = 2131099690;

  public static final int bright_foreground_disabled_material_dark = 2131099694;

  public static final int bright_foreground_disabled_material_light = 2131099695;

  public static final int bright_foreground_inverse_material_dark = 2131099696;

  public static final int bright_foreground_inverse_material_light = 2131099697;

  public static final int bright_foreground_material_dark = 2131099698;

  public static final int bright_foreground_material_light = 2131099699;

  public static final int button_material_dark = 2131099703;

  public static final int button_material_light = 2131099704;

  public static final int button_text_color = 2131099706;

  public static final int card_title_color = 2131099707;

  /**
   * Values jump from 2131099707 to 2131099770 here, leaving 62 numbers unused between neighbouring
   * fields.
   */
  public static final int dim_foreground_disabled_material_dark = 2131099770;

  public static final int dim_foreground_disabled_material_light = 2131099771;

  public static final int dim_foreground_material_dark = 2131099772;

  public static final int dim_foreground_material_light = 2131099773;

  public static final int edit_error_red = 2131099776;

  public static final int edit_ok_gray = 2131099777;

  public static final int error_color_material_dark = 2131099781;

  public static final int error_color_material_light = 2131099782;

  public static final int foreground_material_dark = 2131099785;

  public static final int foreground_material_light = 2131099786;

  public static final int formatted_line_text_color = 2131099787;

  public static final int green = 2131099789;

  public static final int highlighted_text_material_dark = 2131099791;

  public static final int highlighted_text_material_light = 2131099792;

  public static final int line_base_title_header_color = 2131099798;

  public static final int line_base_title_subtitle_color = 2131099799;

  public static final int line_combo_header_color = 2131099800;

  public static final int line_combo_subtitle_color = 2131099801;

  public static final int line_edit_color = 2131099802;

  public static final int line_edit_connection_hint_color = 2131099803;

  public static final int line_edit_hint_color = 2131099804;

  public static final int line_edit_title_color = 2131099805;

  /**
   * Declared without a value and assigned only in the static block below. Because it is not a
   * constant expression, other classes read the field when they run instead of embedding the
   * number, and it cannot serve as a switch case label, unlike its neighbours.
   */
  public static final int line_link_text1_color;

  public static final int line_link_text2_color = 2131099807;

  public static final int line_subtitle_text_color = 2131099808;

  public static final int line_title_header_color = 2131099809;

  public static final int line_title_subtitle_color = 2131099810;

  public static final int line_title_text_color = 2131099811;

  public static final int material_blue_grey_800 = 2131099816;

  public static final int material_blue_grey_900 = 2131099817;

  public static final int material_blue_grey_950 = 2131099818;

  public static final int material_deep_teal_200 = 2131099819;

  public static final int material_deep_teal_500 = 2131099820;

  public static final int material_grey_100 = 2131099821;

  public static final int material_grey_300 = 2131099822;

  public static final int material_grey_50 = 2131099823;

  public static final int material_grey_600 = 2131099824;

  public static final int material_grey_800 = 2131099825;

  public static final int material_grey_850 = 2131099826;

  public static final int material_grey_900 = 2131099827;

  /**
   * Another jump, from 2131099827 to 2131099896, leaves 68 values unused between neighbouring
   * fields.
   */
  public static final int notification_action_color_filter = 2131099896;

  public static final int notification_icon_bg_color = 2131099899;

  public static final int primary_dark_material_dark = 2131099905;

  public static final int primary_dark_material_light = 2131099906;

  public static final int primary_material_dark = 2131099907;

  public static final int primary_material_light = 2131099908;

  public static final int primary_text_default_material_dark = 2131099909;

  public static final int primary_text_default_material_light = 2131099910;

  public static final int primary_text_disabled_material_dark = 2131099911;

  public static final int primary_text_disabled_material_light = 2131099912;

  public static final int ripple_material_dark = 2131099926;

  public static final int ripple_material_light = 2131099927;

  public static final int secondary_text_default_material_dark = 2131099930;

  public static final int secondary_text_default_material_light = 2131099931;

  public static final int secondary_text_disabled_material_dark = 2131099932;

  public static final int secondary_text_disabled_material_light = 2131099933;

  public static final int switch_thumb_disabled_material_dark = 2131099956;

  public static final int switch_thumb_disabled_material_light = 2131099957;

  public static final int switch_thumb_material_dark = 2131099958;

  public static final int switch_thumb_material_light = 2131099959;

  public static final int switch_thumb_normal_material_dark = 2131099960;

  public static final int switch_thumb_normal_material_light = 2131099961;

  public static final int tooltip_background_dark = 2131099967;

  public static final int tooltip_background_light = 2131099968;

  static {
    // Runs once when the class is initialized, before any code can read line_link_text1_color, so
    // no reader sees it unset. The value 2131099806 falls between line_edit_title_color and
    // line_link_text2_color, which keeps the ascending order.
    line_link_text1_color = 2131099806;
  }
}
