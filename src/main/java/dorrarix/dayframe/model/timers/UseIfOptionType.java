/*
 * Defines the four conditions under which an option applies. Each condition carries a string code
 * used to store it and look it up, plus a display label read by position from a string-array
 * resource. getUseIfType turns a stored code back into a constant, and getUseIfTypes lists every
 * code in declaration order. getTypeText maps each constant to its label through
 * getStringFromResources.
 */
package dorrarix.dayframe.model.timers;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;

public enum UseIfOptionType {
  ALWAYS("ALWAYS"), 
  SCREEN_SAVER("SCREEN_SAVER"), 
  SLEEPING("SLEEPING"),
  SCREENSAVER_OR_SLEEPING("SCREENSAVER_OR_SLEEPING");
  
  private String mType;
  
  private UseIfOptionType(String type) {
    mType = type;
  }
  
  /**
   * Scans values() in order and returns null when no code matches, including when type is null,
   * since equals(null) is false.
   */
  public static UseIfOptionType getUseIfType(String type) {
    UseIfOptionType useIfType = null;
    for (UseIfOptionType optionType: UseIfOptionType.values()) {
      if (optionType.getType().equals(type)) {
        useIfType = optionType;
        break;
      }
    }
    return useIfType;
  }
  
  
  public static String[] getUseIfTypes(Context ctx) {
    List<UseIfOptionType> typeList = new ArrayList<UseIfOptionType>();
    
    typeList.add(UseIfOptionType.ALWAYS);
    typeList.add(UseIfOptionType.SCREEN_SAVER);
    typeList.add(UseIfOptionType.SLEEPING);
    typeList.add(UseIfOptionType.SCREENSAVER_OR_SLEEPING);
    
    // Codes come out in the order added, from ALWAYS to SCREENSAVER_OR_SLEEPING, so positions 0 to
    // 3 line up with the resource indexes used in getTypeText.
    String[] strTypes = new String[typeList.size()];
    for (int i = 0; i < typeList.size(); i++) {
      strTypes[i] = typeList.get(i).getType();
    }
    L.d("strTypes.length: %d", strTypes.length);
    
    return strTypes;
  }
  
  /**
   * Compares codes, not identity; a null argument throws NullPointerException.
   */
  public boolean equals(UseIfOptionType object) {
    return getType().equals(object.getType());
  }
  
  protected String getStringFromResources(Context ctx, int index) {
    String[] from = ctx.getResources().getStringArray(R.array.useif_option_value);
    
    String text = null;
    // Out-of-range indexes return null instead of throwing, e.g. index 4 on a four-entry array.
    if (index >= 0 && index < from.length) {
      text = from[index];
    }
    return text;
  }
  
  public String getType() {
    return mType;
  }
  
  /**
   * Labels are picked by position, so useif_option_value must list them in constant order;
   * SCREEN_SAVER reads entry 1.
   */
  public String getTypeText(Context ctx) {
    String typeText = null;
    switch(this) {
    case ALWAYS:
      typeText = getStringFromResources(ctx, 0);
      break;
    case SCREEN_SAVER:
      typeText = getStringFromResources(ctx, 1);
      break;
    case SLEEPING:
      typeText = getStringFromResources(ctx, 2);
      break;
    case SCREENSAVER_OR_SLEEPING:
      typeText = getStringFromResources(ctx, 3);
    default:
    }
    
    return typeText;
  }
  
}
