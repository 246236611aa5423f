package android.support.d;

public final class R {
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
    
    public static final int ghost_view = 2131296334;
    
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
    
    public static final int parent_matrix = 2131296385;
    
    public static final int right_icon = 2131296392;
    
    public static final int right_side = 2131296393;
    
    public static final int save_non_transition_alpha = 2131296396;
    
    public static final int save_image_matrix = 2131296395;
    
    public static final int save_scale_type = 2131296397;
    
    public static final int tag_transition_group = 2131296443;
    
    public static final int tag_unhandled_key_event_manager = 2131296444;
    
    public static final int tag_unhandled_key_listeners = 2131296445;
    
    public static final int text = 2131296446;
    
    public static final int text2 = 2131296447;
    
    public static final int time = 2131296454;
    
    public static final int title = 2131296455;
    
    public static final int transition_current_scene = 2131296462;
    
    public static final int transition_layout_save = 2131296463;
    
    public static final int transition_position = 2131296464;
    
    public static final int transition_scene_layoutid_cache = 2131296465;
    
    public static final int transition_transform = 2131296466;
  }
}
