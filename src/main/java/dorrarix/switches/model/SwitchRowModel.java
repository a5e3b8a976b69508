package dorrarix.switches.model;

/**
 * Row level model object storing information about each
 * configurable switch row on the screen.
 */
public class SwitchRowModel {

    public String id;
    public int titleResource;
    public String[] switchIds;
    public boolean isCustom = false;
    public String customTitle;
    
    public SwitchRowModel(String id, int titleResource, String[] switchIds) {
        this.id = id;
        this.titleResource = titleResource;
        this.switchIds = switchIds;
    }
    
    public SwitchRowModel(String id, String customTitle, String[] switchIds) {
        this.id = id;
        this.customTitle = customTitle;
        this.switchIds = switchIds;
        isCustom = true;
    }
    
    public String[] getSwitchsIds(int switchCount) {
        String[] sids;
        // A null switchIds also takes this branch and is treated as a row with no entries.
        int oldLength = switchIds == null ? 0 : switchIds.length;
        if (switchIds == null || switchCount != switchIds.length) {
            // The requested count differs from the stored row, so the array is resized here.
            sids = new String[switchCount];
            
            // Copy over the original array so that we don't lose any previous settings
            // if switches are added/removed.
            for (int i = 0; i < switchCount && i < oldLength; i++) {
                sids[i] = switchIds[i];
            }
            
            // Padding with "blank" only happens when the row grows; when it shrinks, entries past
            // the new count are dropped.
            if (oldLength < switchCount){
                for (int i = 0; i < switchCount; i++) {
                    if (sids[i] == null) {
                        sids[i] = "blank";
                    }
                }
            }
        } else {
            // When the count already matches, the stored array itself is returned, so changes made
            // by the caller affect this row.
            sids = switchIds;
        }
        return sids;
    }
    
    /**
     * id|custom title|switchId,switchId,switchId,switchId
     */
    public String serialize() {
        StringBuilder result = new StringBuilder();
        result.append(id).append("|")
            .append(customTitle).append("|");
        for (int i = 0; i < switchIds.length; i++) {
            result.append(switchIds[i]);
            if (i < (switchIds.length - 1)) {
                result.append(",");
            }
        }
        return result.toString();
    }
    
    public static SwitchRowModel getInstance(String serialRow) {
        SwitchRowModel instance = null;
        if (serialRow != null && serialRow.length() > 0) {
            // The split expects exactly three fields; an empty custom title or any extra "|" in
            // the title makes the count differ and null is returned.
            String[] data = serialRow.split("\\|");
            if (data.length == 3) {
                // Every parsed row is treated as custom, so titleResource stays 0.
                instance = new SwitchRowModel(data[0], data[1], data[2].split(","));
            }
        }
        return instance;
    }
}
