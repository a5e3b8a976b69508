package dorrarix.dayframe.model.timers;

import android.content.Context;

import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * List of conditions to call execute or continue a timer
 */
public enum PowerSourceOptionType {
  /** The timer should execute only when the PowerSource is from a charger or dock */
  CHARGER_DOCK("CHARGER_DOCK"),
  
  /** The timer should execute only when the PowerSource is from USB or charger or dock */
  USB_CHARGER_DOCK("USB_CHARGER_DOCK"),
  
  /** The timer can execute when the PowerSource is from Battery, assuming all the other conditions are ok */
  BATTERY("BATTERY");
  
  private String mType;

  private PowerSourceOptionType(String type) {
    mType = type;
  }

  /**
   * Gets a PowerSourceOptionType based on its String representation
   * 
   * @param type  The String that represents the PowerSourceOptionType
   * @return  the PowerSourceOptionType corresponding to type, or null if none matches
   */
  public static PowerSourceOptionType getPowerSourceType(String type) {
    PowerSourceOptionType powerSourceType = null;
    
    // Iterate through different PowerSourceOptionType options and see what matches the type param
    for (PowerSourceOptionType optionType : PowerSourceOptionType.values()) {
        // The argument is the one dereferenced, so a null type never matches and gives null
        // instead of throwing.
        if (optionType.getType().equals(type)) {
            powerSourceType = optionType;
            break;
        }
    }
    
    return powerSourceType;
  }

  /**
   * Gets the String representations of all the PowerSourceOptionTypes
   * 
   * @param context App's context
   * @return the raw types of CHARGER_DOCK, USB_CHARGER_DOCK and BATTERY
   */
  public static String[] getPowerSourceTypes(Context context) {
    // new array list
    List<PowerSourceOptionType> list = new ArrayList<PowerSourceOptionType>();

     // The order added here is the order of the returned array, so any list indexed by position
     // depends on it.
     list.add(CHARGER_DOCK);
     list.add(USB_CHARGER_DOCK);
     list.add(BATTERY);
     
    // transform list to string array
    String[] strTypes = new String[list.size()];
    
    for (int i = 0; i < list.size(); i++) {
        strTypes[i] = list.get(i).getType();
    }
    
    // The context is not used; the array always has three entries.
    L.d("strTypes.length: %d", strTypes.length);
    
    return strTypes;
  }

  /**
   * Compares the raw types of this and another PowerSourceOptionType
   * 
   * @param type  the PowerSourceOptionType to compare with
   * @return true if both have the same raw type
   */
  public boolean equals(PowerSourceOptionType type) {
    // This overloads rather than overrides Object.equals, so collections and equals(Object) still
    // use identity; a null argument throws.
    return getType().equals(type.getType());
  }

  public String getType() {
    return mType;
  }

  /**
   * Gets a prettier String used to differentiate different PowerSourceOptionTypes without having to expose the raw types
   * 
   * @param context App's context
   * @return A prettier String to match the PowerSourceOptionType
   */  
  public String getTypeText(Context context) {
    // The labels are fixed English strings, not resources, and the context is not used.
    String typeText = null;
    
    // check to see which type this PowerSourceOptionType is
    switch (this) {
      case CHARGER_DOCK:
        typeText = "Charger/Dock";
        break;

      case USB_CHARGER_DOCK:
        typeText = "USB/Charger/Dock";
        break;
   
      case BATTERY:
        typeText = "Battery";
        break;
    }
    
    return typeText;
  }  

  /**
   * Checks to see if the current PowerSourceOptionType is satisfied by the power source available on the device
   * 
   * @param context App's context
   * @return true if the current PowerSourceOptionType is satisfied by the power source available
   */
  public boolean isPowerSourceAvailable( Context context) {
    boolean ok = false;
    
    L.d("getTypeText(context): %s", getTypeText(context));
    
    // make sure that this a PowerSourceOptionType that makes sense for the available power source on the device
    switch (this) {
      case CHARGER_DOCK:
        ok = Util.isChargingByCharger(context) || Util.isDocked(context);
        break;

      case USB_CHARGER_DOCK:
        // USB_CHARGER_DOCK also accepts wireless charging, which CHARGER_DOCK does not.
        ok = Util.isChargingByUSB(context) || Util.isChargingByCharger(context) ||  Util.isChargingByWireless(context) || Util.isDocked(context);
        break;
   
      case BATTERY:        
        // Battery places no power condition here; the other checks are left to the caller.
        ok = true;
        break;

      default:
        break;
    }
    
    return ok;
  }
}
