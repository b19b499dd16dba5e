/*
 * Holds a flat table of named int constants, grouped by name prefix, whose values rise strictly in
 * declaration order, so no two names share a value. The class has no methods and does nothing
 * beyond class initialization. Two fields get their values in the static initializer instead of
 * inline, and this changes how other classes see them. Callers read the fields directly.
 */
package app.player;

/**
 * Final, with only static fields. Values lie between 2131230727 and 2131231413, all positive and
 * below Integer.MAX_VALUE (2147483647), so each fits an int with no sign wrap.
 */
public final class DrawableResources {
    /**
     * The abc_ run spans 74 names from 2131230727 to 2131230805. That range holds 79 numbers, so
     * five go unused inside it, at the two breaks marked below.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public static final int abc_action_bar_item_background_material = 2131230728;
    public static final int abc_btn_borderless_material = 2131230729;
    public static final int abc_btn_check_material = 2131230730;
    public static final int abc_btn_check_material_anim = 2131230731;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;
    public static final int abc_btn_colored_material = 2131230734;
    public static final int abc_btn_default_mtrl_shape = 2131230735;
    public static final int abc_btn_radio_material = 2131230736;
    public static final int abc_btn_radio_material_anim = 2131230737;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;
    public static final int abc_cab_background_internal_bg = 2131230742;
    public static final int abc_cab_background_top_material = 2131230743;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230744;
    public static final int abc_control_background_material = 2131230745;
    public static final int abc_dialog_material_background = 2131230746;
    public static final int abc_edit_text_material = 2131230747;
    public static final int abc_ic_ab_back_material = 2131230748;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;
    public static final int abc_ic_clear_material = 2131230750;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;
    public static final int abc_ic_go_search_api_material = 2131230752;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;
    public static final int abc_ic_menu_overflow_material = 2131230755;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;
    public static final int abc_ic_search_api_material = 2131230759;
    public static final int abc_ic_voice_search_api_material = 2131230760;
    public static final int abc_item_background_holo_dark = 2131230761;
    public static final int abc_item_background_holo_light = 2131230762;
    public static final int abc_list_divider_material = 2131230763;
    public static final int abc_list_divider_mtrl_alpha = 2131230764;
    public static final int abc_list_focused_holo = 2131230765;
    public static final int abc_list_longpressed_holo = 2131230766;
    public static final int abc_list_pressed_holo_dark = 2131230767;
    public static final int abc_list_pressed_holo_light = 2131230768;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230769;
    public static final int abc_list_selector_background_transition_holo_light = 2131230770;
    public static final int abc_list_selector_disabled_holo_dark = 2131230771;
    public static final int abc_list_selector_disabled_holo_light = 2131230772;
    public static final int abc_list_selector_holo_dark = 2131230773;
    public static final int abc_list_selector_holo_light = 2131230774;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230775;
    public static final int abc_popup_background_mtrl_mult = 2131230776;
    public static final int abc_ratingbar_indicator_material = 2131230777;
    public static final int abc_ratingbar_material = 2131230778;
    public static final int abc_ratingbar_small_material = 2131230779;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230780;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230781;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230782;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230783;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230784;
    public static final int abc_seekbar_thumb_material = 2131230785;
    public static final int abc_seekbar_tick_mark_material = 2131230786;
    public static final int abc_seekbar_track_material = 2131230787;
    public static final int abc_spinner_mtrl_am_alpha = 2131230788;
    public static final int abc_spinner_textfield_background_material = 2131230789;
    /**
     * No constant holds 2131230790 or 2131230791, so the value jumps by three from the line above.
     * A value can't be worked out from a name's position in the list alone.
     */
    public static final int abc_switch_thumb_material = 2131230792;
    public static final int abc_switch_track_mtrl_alpha = 2131230793;
    public static final int abc_tab_indicator_material = 2131230794;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
    public static final int abc_text_cursor_material = 2131230796;
    /**
     * Second break in the abc_ run: 2131230797 through 2131230799 are unused between
     * abc_text_cursor_material and this line.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131230800;
    public static final int abc_textfield_default_mtrl_alpha = 2131230801;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230802;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230803;
    public static final int abc_textfield_search_material = 2131230804;
    public static final int abc_vector_test = 2131230805;
    /**
     * After abc_vector_test at 2131230805, the next value is 2131230814, nine higher. The avd_
     * pair takes two adjacent values.
     */
    public static final int avd_hide_password = 2131230814;
    public static final int avd_show_password = 2131230815;
    /**
     * The btn_checkbox_ four sit at 2131230834 to 2131230837 and the btn_radio_ four at 2131230855
     * to 2131230858. Each group is contiguous, and within it the animation entries fall between
     * the plain entries in name order.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230834;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230835;
    public static final int btn_checkbox_unchecked_mtrl = 2131230836;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230837;
    public static final int btn_radio_off_mtrl = 2131230855;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230856;
    public static final int btn_radio_on_mtrl = 2131230857;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230858;
    /**
     * The only constant between the btn_radio_ group and the checkbox_ group.
     */
    public static final int button_text_color = 2131230865;
    /**
     * The checkbox_ group covers 2131230877 to 2131230880, but only its first two members are
     * assigned inline. The other two get their values in the static block at the end.
     */
    public static final int checkbox_selector = 2131230877;
    public static final int checkbox_selector_dark = 2131230878;
    /**
     * A blank final with no initializer here, so it is not a compile-time constant. Other classes
     * read it from this class at run time instead of having the number copied into their own code,
     * and it cannot serve as a switch case label.
     */
    public static final int checkbox_selector_excluding;
    /**
     * Treated the same as the field above; its value is one higher.
     */
    public static final int checkbox_selector_excluding_dark;
    /**
     * deny_button_selector and the design_ names run unbroken from 2131230915 to 2131230921, and
     * edittext_background follows at 2131230925.
     */
    public static final int deny_button_selector = 2131230915;
    public static final int design_bottom_navigation_item_background = 2131230916;
    public static final int design_fab_background = 2131230917;
    public static final int design_ic_visibility = 2131230918;
    public static final int design_ic_visibility_off = 2131230919;
    public static final int design_password_eye = 2131230920;
    public static final int design_snackbar_background = 2131230921;
    public static final int edittext_background = 2131230925;
    /**
     * The exo_ block is the longest unbroken run: 79 names from 2131230937 to 2131231015, each one
     * higher than the line before. Within it, value minus 2131230937 gives the zero-based
     * position. For example, exo_controls_vr is 2131230950, which gives 13, so it is the
     * fourteenth entry.
     */
    public static final int exo_controls_fastforward = 2131230937;
    public static final int exo_controls_fullscreen_enter = 2131230938;
    public static final int exo_controls_fullscreen_exit = 2131230939;
    public static final int exo_controls_next = 2131230940;
    public static final int exo_controls_pause = 2131230941;
    public static final int exo_controls_play = 2131230942;
    public static final int exo_controls_previous = 2131230943;
    public static final int exo_controls_repeat_all = 2131230944;
    public static final int exo_controls_repeat_off = 2131230945;
    public static final int exo_controls_repeat_one = 2131230946;
    public static final int exo_controls_rewind = 2131230947;
    public static final int exo_controls_shuffle_off = 2131230948;
    public static final int exo_controls_shuffle_on = 2131230949;
    public static final int exo_controls_vr = 2131230950;
    public static final int exo_edit_mode_logo = 2131230951;
    public static final int exo_ic_audiotrack = 2131230952;
    public static final int exo_ic_check = 2131230953;
    public static final int exo_ic_chevron_left = 2131230954;
    public static final int exo_ic_chevron_right = 2131230955;
    public static final int exo_ic_default_album_image = 2131230956;
    public static final int exo_ic_forward = 2131230957;
    public static final int exo_ic_fullscreen_enter = 2131230958;
    public static final int exo_ic_fullscreen_exit = 2131230959;
    public static final int exo_ic_pause_circle_filled = 2131230960;
    public static final int exo_ic_play_circle_filled = 2131230961;
    public static final int exo_ic_rewind = 2131230962;
    public static final int exo_ic_settings = 2131230963;
    public static final int exo_ic_skip_next = 2131230964;
    public static final int exo_ic_skip_previous = 2131230965;
    public static final int exo_ic_speed = 2131230966;
    public static final int exo_ic_subtitle_off = 2131230967;
    public static final int exo_ic_subtitle_on = 2131230968;
    /**
     * The exo_icon_ names take 16 values, 2131230969 to 2131230984. They come after the exo_ic_
     * entries and before exo_notification_.
     */
    public static final int exo_icon_circular_play = 2131230969;
    public static final int exo_icon_fastforward = 2131230970;
    public static final int exo_icon_fullscreen_enter = 2131230971;
    public static final int exo_icon_fullscreen_exit = 2131230972;
    public static final int exo_icon_next = 2131230973;
    public static final int exo_icon_pause = 2131230974;
    public static final int exo_icon_play = 2131230975;
    public static final int exo_icon_previous = 2131230976;
    public static final int exo_icon_repeat_all = 2131230977;
    public static final int exo_icon_repeat_off = 2131230978;
    public static final int exo_icon_repeat_one = 2131230979;
    public static final int exo_icon_rewind = 2131230980;
    public static final int exo_icon_shuffle_off = 2131230981;
    public static final int exo_icon_shuffle_on = 2131230982;
    public static final int exo_icon_stop = 2131230983;
    public static final int exo_icon_vr = 2131230984;
    public static final int exo_notification_fastforward = 2131230985;
    public static final int exo_notification_next = 2131230986;
    public static final int exo_notification_pause = 2131230987;
    public static final int exo_notification_play = 2131230988;
    public static final int exo_notification_previous = 2131230989;
    public static final int exo_notification_rewind = 2131230990;
    public static final int exo_notification_small_icon = 2131230991;
    public static final int exo_notification_stop = 2131230992;
    public static final int exo_rounded_rectangle = 2131230993;
    /**
     * exo_styled_controls_ holds the last 22 values of the exo_ block, 2131230994 to 2131231015.
     */
    public static final int exo_styled_controls_audiotrack = 2131230994;
    public static final int exo_styled_controls_check = 2131230995;
    public static final int exo_styled_controls_fastforward = 2131230996;
    public static final int exo_styled_controls_fullscreen_enter = 2131230997;
    public static final int exo_styled_controls_fullscreen_exit = 2131230998;
    public static final int exo_styled_controls_next = 2131230999;
    public static final int exo_styled_controls_overflow_hide = 2131231000;
    public static final int exo_styled_controls_overflow_show = 2131231001;
    public static final int exo_styled_controls_pause = 2131231002;
    public static final int exo_styled_controls_play = 2131231003;
    public static final int exo_styled_controls_previous = 2131231004;
    public static final int exo_styled_controls_repeat_all = 2131231005;
    public static final int exo_styled_controls_repeat_off = 2131231006;
    public static final int exo_styled_controls_repeat_one = 2131231007;
    public static final int exo_styled_controls_rewind = 2131231008;
    public static final int exo_styled_controls_settings = 2131231009;
    public static final int exo_styled_controls_shuffle_off = 2131231010;
    public static final int exo_styled_controls_shuffle_on = 2131231011;
    public static final int exo_styled_controls_speed = 2131231012;
    public static final int exo_styled_controls_subtitle_off = 2131231013;
    public static final int exo_styled_controls_subtitle_on = 2131231014;
    public static final int exo_styled_controls_vr = 2131231015;
    /**
     * The ic_ names come in small unbroken clusters with wide unused stretches between them: three
     * ic_action_close names from 2131231037, six ic_call_ names from 2131231070, three
     * ic_mtrl_chip_ names from 2131231147 and three ic_tick_ names from 2131231212.
     */
    public static final int ic_action_close = 2131231037;
    public static final int ic_action_close_focused = 2131231038;
    public static final int ic_action_close_selector = 2131231039;
    public static final int ic_call_answer = 2131231070;
    public static final int ic_call_answer_low = 2131231071;
    public static final int ic_call_answer_video = 2131231072;
    public static final int ic_call_answer_video_low = 2131231073;
    public static final int ic_call_decline = 2131231074;
    public static final int ic_call_decline_low = 2131231075;
    public static final int ic_mtrl_chip_checked_black = 2131231147;
    public static final int ic_mtrl_chip_checked_circle = 2131231148;
    public static final int ic_mtrl_chip_close_circle = 2131231149;
    public static final int ic_tick_checked = 2131231212;
    public static final int ic_tick_checked_dark = 2131231213;
    public static final int ic_tick_mark = 2131231214;
    /**
     * The mtrl_ pair holds 2131231331 and 2131231332; navigation_empty_icon then skips one value,
     * to 2131231334.
     */
    public static final int mtrl_snackbar_background = 2131231331;
    public static final int mtrl_tabs_default_indicator = 2131231332;
    public static final int navigation_empty_icon = 2131231334;
    /**
     * Thirteen notification_ and notify_ names form one unbroken run from 2131231336 to
     * 2131231348, with 2131231335 unused before it.
     */
    public static final int notification_action_background = 2131231336;
    public static final int notification_bg = 2131231337;
    public static final int notification_bg_low = 2131231338;
    public static final int notification_bg_low_normal = 2131231339;
    public static final int notification_bg_low_pressed = 2131231340;
    public static final int notification_bg_normal = 2131231341;
    public static final int notification_bg_normal_pressed = 2131231342;
    public static final int notification_icon_background = 2131231343;
    public static final int notification_oversize_large_icon_bg = 2131231344;
    public static final int notification_template_icon_bg = 2131231345;
    public static final int notification_template_icon_low_bg = 2131231346;
    public static final int notification_tile_bg = 2131231347;
    public static final int notify_panel_notification_icon_bg = 2131231348;
    /**
     * The rectangle_ and rounded_button_ names share a single unbroken run, 2131231368 to
     * 2131231371.
     */
    public static final int rectangle_green = 2131231368;
    public static final int rectangle_red = 2131231369;
    public static final int rounded_button_base = 2131231370;
    public static final int rounded_button_deny = 2131231371;
    /**
     * The send_button_ three hold 2131231373 to 2131231375; 2131231372 is unused.
     */
    public static final int send_button_pressed = 2131231373;
    public static final int send_button_selector = 2131231374;
    public static final int send_button_selector_dark = 2131231375;
    /**
     * The tooltip_frame_ pair holds the two largest values in the table, 2131231412 and
     * 2131231413.
     */
    public static final int tooltip_frame_dark = 2131231412;
    public static final int tooltip_frame_light = 2131231413;

    static {
        // Runs once during class initialization. 2131230879 and 2131230880 follow straight after
        // checkbox_selector_dark (2131230878), so ascending order holds even though these
        // assignments sit here. Dropping either line fails compilation, since a blank static final
        // must be definitely assigned.
        checkbox_selector_excluding = 2131230879;
        checkbox_selector_excluding_dark = 2131230880;
    }
}
