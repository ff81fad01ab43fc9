package de.brasatra.hdsky;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher = 2131231008;

    public static int ic_launcher_hds = 2131231009;

    public static int tv_banner = 2131231319;

    private drawable() {
    }
  }

  public static final class raw {
    public static int portal_horse_adopt = 2131689472;

    public static int portal_horse_feed = 2131689473;

    public static int portal_horse_official_join = 2131689474;

    public static int portal_horse_official_leave = 2131689475;

    public static int portal_horse_race_join = 2131689476;

    public static int portal_horse_race_leave = 2131689477;

    public static int portal_horse_race_start = 2131689478;

    public static int portal_horse_rename = 2131689479;

    public static int portal_horse_revive = 2131689480;

    public static int portal_horse_walk = 2131689481;

    public static int portal_lucky_result = 2131689482;

    public static int portal_lucky_spin = 2131689483;

    public static int portal_tenhalf_fold = 2131689484;

    public static int portal_tenhalf_hit = 2131689485;

    public static int portal_tenhalf_join = 2131689486;

    public static int portal_tenhalf_stand = 2131689487;

    public static int portal_tenhalf_start = 2131689488;

    public static int portal_turn_tenhalf = 2131689489;

    public static int portal_turn_zhajinhua = 2131689490;

    public static int portal_zhajinhua_join = 2131689491;

    public static int portal_zhajinhua_start = 2131689492;

    public static int zhajinhua_action_call = 2131689493;

    public static int zhajinhua_action_fold = 2131689494;

    public static int zhajinhua_action_fold_confirm = 2131689495;

    public static int zhajinhua_action_join = 2131689496;

    public static int zhajinhua_action_open = 2131689497;

    public static int zhajinhua_action_peek = 2131689498;

    public static int zhajinhua_action_raise = 2131689499;

    public static int zhajinhua_action_showdown = 2131689500;

    public static int zhajinhua_card_club_10 = 2131689501;

    public static int zhajinhua_card_club_2 = 2131689502;

    public static int zhajinhua_card_club_3 = 2131689503;

    public static int zhajinhua_card_club_4 = 2131689504;

    public static int zhajinhua_card_club_5 = 2131689505;

    public static int zhajinhua_card_club_6 = 2131689506;

    public static int zhajinhua_card_club_7 = 2131689507;

    public static int zhajinhua_card_club_8 = 2131689508;

    public static int zhajinhua_card_club_9 = 2131689509;

    public static int zhajinhua_card_club_a = 2131689510;

    public static int zhajinhua_card_club_j = 2131689511;

    public static int zhajinhua_card_club_k = 2131689512;

    public static int zhajinhua_card_club_q = 2131689513;

    public static int zhajinhua_card_diamond_10 = 2131689514;

    public static int zhajinhua_card_diamond_2 = 2131689515;

    public static int zhajinhua_card_diamond_3 = 2131689516;

    public static int zhajinhua_card_diamond_4 = 2131689517;

    public static int zhajinhua_card_diamond_5 = 2131689518;

    public static int zhajinhua_card_diamond_6 = 2131689519;

    public static int zhajinhua_card_diamond_7 = 2131689520;

    public static int zhajinhua_card_diamond_8 = 2131689521;

    public static int zhajinhua_card_diamond_9 = 2131689522;

    public static int zhajinhua_card_diamond_a = 2131689523;

    public static int zhajinhua_card_diamond_j = 2131689524;

    public static int zhajinhua_card_diamond_k = 2131689525;

    public static int zhajinhua_card_diamond_q = 2131689526;

    public static int zhajinhua_card_heart_10 = 2131689527;

    public static int zhajinhua_card_heart_2 = 2131689528;

    public static int zhajinhua_card_heart_3 = 2131689529;

    public static int zhajinhua_card_heart_4 = 2131689530;

    public static int zhajinhua_card_heart_5 = 2131689531;

    public static int zhajinhua_card_heart_6 = 2131689532;

    public static int zhajinhua_card_heart_7 = 2131689533;

    public static int zhajinhua_card_heart_8 = 2131689534;

    public static int zhajinhua_card_heart_9 = 2131689535;

    public static int zhajinhua_card_heart_a = 2131689536;

    public static int zhajinhua_card_heart_j = 2131689537;

    public static int zhajinhua_card_heart_k = 2131689538;

    public static int zhajinhua_card_heart_q = 2131689539;

    public static int zhajinhua_card_spade_10 = 2131689540;

    public static int zhajinhua_card_spade_2 = 2131689541;

    public static int zhajinhua_card_spade_3 = 2131689542;

    public static int zhajinhua_card_spade_4 = 2131689543;

    public static int zhajinhua_card_spade_5 = 2131689544;

    public static int zhajinhua_card_spade_6 = 2131689545;

    public static int zhajinhua_card_spade_7 = 2131689546;

    public static int zhajinhua_card_spade_8 = 2131689547;

    public static int zhajinhua_card_spade_9 = 2131689548;

    public static int zhajinhua_card_spade_a = 2131689549;

    public static int zhajinhua_card_spade_j = 2131689550;

    public static int zhajinhua_card_spade_k = 2131689551;

    public static int zhajinhua_card_spade_q = 2131689552;

    public static int zhajinhua_cloud_doubt_0 = 2131689553;

    public static int zhajinhua_cloud_doubt_1 = 2131689554;

    public static int zhajinhua_cloud_doubt_2 = 2131689555;

    public static int zhajinhua_cloud_fear_0 = 2131689556;

    public static int zhajinhua_cloud_fear_1 = 2131689557;

    public static int zhajinhua_cloud_fear_2 = 2131689558;

    public static int zhajinhua_cloud_hurry_0 = 2131689559;

    public static int zhajinhua_cloud_hurry_1 = 2131689560;

    public static int zhajinhua_cloud_hurry_2 = 2131689561;

    public static int zhajinhua_cloud_mercy_0 = 2131689562;

    public static int zhajinhua_cloud_mercy_1 = 2131689563;

    public static int zhajinhua_cloud_mercy_2 = 2131689564;

    public static int zhajinhua_cloud_proud_0 = 2131689565;

    public static int zhajinhua_cloud_proud_1 = 2131689566;

    public static int zhajinhua_cloud_proud_2 = 2131689567;

    public static int zhajinhua_cloud_taunt_0 = 2131689568;

    public static int zhajinhua_cloud_taunt_1 = 2131689569;

    public static int zhajinhua_cloud_taunt_2 = 2131689570;

    public static int zhajinhua_type_235 = 2131689571;

    public static int zhajinhua_type_flush = 2131689572;

    public static int zhajinhua_type_high_card = 2131689573;

    public static int zhajinhua_type_leopard = 2131689574;

    public static int zhajinhua_type_pair = 2131689575;

    public static int zhajinhua_type_straight = 2131689576;

    public static int zhajinhua_type_straight_flush = 2131689577;

    public static int portal_showhand_bet = 2131689578;

    public static int portal_showhand_call = 2131689579;

    public static int portal_showhand_check = 2131689580;

    public static int portal_showhand_fold = 2131689581;

    public static int portal_showhand_join = 2131689582;

    public static int portal_showhand_raise = 2131689583;

    public static int portal_showhand_showhand = 2131689584;

    public static int portal_showhand_start = 2131689585;

    public static int portal_showhand_view_hand = 2131689586;

    public static int portal_turn_showhand = 2131689587;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131755036;

    public static int tv_choose_subtitle = 2131755037;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_HDSky = 2131820869;

    public static int Theme_HDSky_Cast = 2131820870;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int update_file_paths = 2131951618;

    private xml() {
    }
  }
}
