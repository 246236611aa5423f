package android.support.a;

public final class R {
  public static final class styleable {
    public static final int FontFamilyFont_android_font;
    
    public static final int FontFamilyFont_android_fontStyle;
    
    public static final int FontFamilyFont_android_fontVariationSettings;
    
    public static final int FontFamilyFont_android_fontWeight;
    
    public static final int FontFamilyFont_android_ttcIndex;
    
    public static final int FontFamilyFont_font;
    
    public static final int FontFamilyFont_fontStyle;
    
    public static final int FontFamilyFont_fontVariationSettings;
    
    public static final int FontFamilyFont_fontWeight;
    
    public static final int FontFamilyFont_ttcIndex;
    
    public static final int FontFamily_fontProviderAuthority = 0;
    
    public static final int FontFamily_fontProviderCerts = 1;
    
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    
    public static final int FontFamily_fontProviderPackage = 4;
    
    public static final int FontFamily_fontProviderQuery = 5;
    
    public static final int[] FontFamily = new int[] { 2130968810, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815 };
    
    public static final int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968808, 2130968816, 2130968817, 2130968818, 2130969159 };
    
    static {
      FontFamilyFont_font = 5;
      FontFamilyFont_fontStyle = 6;
      FontFamilyFont_fontVariationSettings = 7;
      FontFamilyFont_fontWeight = 8;
      FontFamilyFont_ttcIndex = 9;
      FontFamilyFont_android_font = 0;
      FontFamilyFont_android_fontWeight = 1;
      FontFamilyFont_android_fontStyle = 2;
      FontFamilyFont_android_ttcIndex = 3;
      FontFamilyFont_android_fontVariationSettings = 4;
    }
  }
  
  public static final class id {
    public static final int action_container = 2131296270;
    
    public static final int action_divider = 2131296272;
    
    public static final int action_image = 2131296273;
    
    public static final int action_text = 2131296279;
    
    public static final int actions = 2131296280;
    
    public static final int async = 2131296286;
    
    public static final int blocking = 2131296290;
    
    public static final int chronometer = 2131296299;
    
    public static final int forever = 2131296333;
    
    public static final int icon = 2131296339;
    
    public static final int icon_group = 2131296341;
    
    public static final int info = 2131296345;
    
    public static final int italic = 2131296347;
    
    public static final int line1 = 2131296352;
    
    public static final int line3 = 2131296353;
    
    public static final int normal = 2131296376;
    
    public static final int notification_background = 2131296377;
    
    public static final int notification_main_column = 2131296378;
    
    public static final int notification_main_column_container = 2131296379;
    
    public static final int right_icon = 2131296392;
    
    public static final int right_side = 2131296393;
    
    public static final int tag_transition_group = 2131296443;
    
    public static final int tag_unhandled_key_event_manager = 2131296444;
    
    public static final int tag_unhandled_key_listeners = 2131296445;
    
    public static final int text = 2131296446;
    
    public static final int text2 = 2131296447;
    
    public static final int time = 2131296454;
    
    public static final int title = 2131296455;
  }
}
