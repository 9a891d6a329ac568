/*
 * Groups a flat printer list into floor plan locations in first-seen order, using a LinkedHashMap
 * keyed by location text. Printers with no location are gathered under a label the caller
 * supplies.
 */
package com.prilavio.vpsxprint.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One location of the floor plan with the printers found there.
 */
public class VxFloorPlanLocation {
    /** What a floor plan pick may do: print to a printer, release jobs at a pull printer, or either. */
    public enum SelectionType { SELECT, PRINT_RELEASE, SELECT_OR_PRINT_RELEASE }

    public String location;
    public final List<VxPrinter> printers = new ArrayList<>();

    public VxFloorPlanLocation(String location) {
        this.location = location;
    }

    /** Groups printers by location, in the order the locations first appear. */
    public static List<VxFloorPlanLocation> groupByLocation(List<VxPrinter> printers, String noLocation) {
        Map<String, VxFloorPlanLocation> map = new LinkedHashMap<>();
        for (VxPrinter p : printers) {
            // Null and empty locations share the noLocation label, and a printer whose real
            // location equals that label joins the same group.
            String key = p.location == null || p.location.isEmpty() ? noLocation : p.location;
            VxFloorPlanLocation loc = map.get(key);
            if (loc == null) {
                loc = new VxFloorPlanLocation(key);
                map.put(key, loc);
            }
            loc.printers.add(p);
        }
        // LinkedHashMap keeps insertion order, so the first printer seen for a location decides
        // where that group appears.
        return new ArrayList<>(map.values());
    }
}
