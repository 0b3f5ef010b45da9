package app.synobex.identity;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int synobex_can_title = 2131623993;
    public static int synobex_can_hint = 2131623992;
    public static int synobex_capture_title = 2131623996;
    public static int synobex_capture_text = 2131623995;
    public static int synobex_nfc_title = 2131624004;
    public static int synobex_nfc_text = 2131624003;
    public static int synobex_nfc_missing = 2131624002;
    public static int synobex_cancel = 2131623994;
    public static int synobex_mrz_title = 2131624001;
    public static int synobex_mrz_number = 2131624000;
    public static int synobex_mrz_birth = 2131623998;
    public static int synobex_mrz_expiry = 2131623999;
    public static int synobex_step_still = 2131624010;
    public static int synobex_step_turn_left = 2131624011;
    public static int synobex_step_turn_right = 2131624012;
    public static int synobex_step_look_up = 2131624009;
    public static int synobex_step_look_down = 2131624008;
    public static int synobex_step_blink = 2131624007;
    public static int synobex_continue = 2131623997;
    public static int synobex_refuse = 2131624005;
    public static int synobex_sending = 2131624006;
  }

  public static final class raw {
    private raw() {}

    public static int synobex_presence_consent_v3 = 2131558401;
  }
}
