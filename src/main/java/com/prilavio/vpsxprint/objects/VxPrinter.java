/*
 * Models a printer as sent by the server, maps its status word to a colour or indicator image, and
 * tests its property bits. It also keeps, per printer Type, a list of recent printers in private
 * preferences, newest first and capped at MAX_RECENT. addRecentPrinter reads the stored list,
 * moves the printer to the front using equals (name plus vpsid, ignoring case), and writes the
 * list back. The stored records are tab-separated lines. Parcel reading and writing must keep the
 * same field order.
 */
package com.prilavio.vpsxprint.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A printer as the print server describes it. properties is a decimal bit mask of DeviceProperty
 * values ("" = none); mconOptions holds the printer's print options (see VxPrintOptions).
 */
public class VxPrinter implements Parcelable {
    /**
     * The Type's name is the preference key of its recent-printer list, so renaming a constant
     * orphans that stored list.
     */
    public enum Type { NORMAL, PULL, PERSONAL_PRINT_QUEUE, VPSX_TO_VPSX }

    public enum ListType { BASIC, MCONOPTS, CUSTOM, PRINT_RELEASE, BEACON_UUID }

    public enum ListFilter {
        HIDE_DUPLICATE_NAMES(1);
        public final int flagValue;
        ListFilter(int flagValue) { this.flagValue = flagValue; }
    }

    /**
     * The values are single bits combined in the decimal properties string. For example, "3" means
     * COLOR and DUPLEX.
     */
    public enum DeviceProperty {
        NONE(0), COLOR(1), DUPLEX(2), STAPLE(4), PULL(8), PERSONAL_PRINT_QUEUE(16), MOBILE_PRINT(32);
        private final int value;
        DeviceProperty(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum StatusColor {
        NONE(0), GREEN(0xFF2E7D32), YELLOW(0xFFF9A825), RED(0xFFC62828), GRAY(0xFF9E9E9E);
        private final int value;
        StatusColor(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * The most printers written per Type. An older entry beyond this is dropped on the next
     * addRecentPrinter.
     */
    private static final int MAX_RECENT = 10;

    /**
     * Most fields default to "" so the string methods below need fewer null checks. mconOptions
     * stays null until set, and VxPrintOptions then uses its default options.
     */
    public String name = "";
    public String vpsid = "";
    public String longName = "";
    public String status = "";
    public String location = "";
    public String properties = "";
    public String guestMFP = "";
    public String mconOptions;
    public String outputQueueCount = "0";
    public String retainQueueCount = "0";

    public VxPrinter() {
    }

    /** Status words are "ready", "busy"/"warning", "error"/"offline"; anything else is unknown. */
    public StatusColor getPrinterStatusColor() {
        switch (statusKey(status)) {
            case 1: return StatusColor.GREEN;
            case 2: return StatusColor.YELLOW;
            case 3: return StatusColor.RED;
            default: return StatusColor.GRAY;
        }
    }

    public int getPrinterStatusImage() {
        switch (statusKey(status)) {
            case 1: return R.drawable.indicator_green;
            case 2: return R.drawable.indicator_yellow;
            case 3: return R.drawable.indicator_red;
            default: return R.drawable.indicator_gray;
        }
    }

    /**
     * Capitalises only the first letter, e.g. "BUSY" becomes "Busy". Null or empty gives "".
     */
    public static String getPrinterStatusString(String status) {
        if (status == null || status.isEmpty()) return "";
        return status.substring(0, 1).toUpperCase() + status.substring(1).toLowerCase();
    }

    /**
     * The match ignores case but must be exact, so "ready " with a space or any unlisted word
     * gives 0 (unknown). A null status also gives 0.
     */
    private static int statusKey(String status) {
        String s = status == null ? "" : status.toLowerCase();
        if (s.equals("ready") || s.equals("online") || s.equals("idle")) return 1;
        if (s.equals("busy") || s.equals("warning") || s.equals("printing")) return 2;
        if (s.equals("error") || s.equals("offline") || s.equals("stopped")) return 3;
        return 0;
    }

    /**
     * A numeric properties string is parsed each call, and Integer.parseInt throws on non-numeric
     * text. Example: "6" has DUPLEX (6 & 2 = 2) but not COLOR. NONE is always true because x & 0
     * == 0.
     */
    public boolean hasProperty(DeviceProperty property) {
        int props = properties == null || properties.isEmpty() ? 0 : Integer.parseInt(properties);
        return (props & property.getValue()) == property.getValue();
    }

    // Recent printers: newest first, per type, kept in the app's preferences.
    private static SharedPreferences recentStore() {
        // One private preferences file holds one string per Type name.
        return VxApplication.getContext().getSharedPreferences("recentPrinters", Context.MODE_PRIVATE);
    }

    public static List<VxPrinter> getRecentPrinters(Type type) {
        List<VxPrinter> list = new ArrayList<>();
        String stored = recentStore().getString(type.name(), "");
        // Each line is name, vpsid, properties, location and longName separated by tabs. The -1
        // limit keeps trailing empty fields, so an empty longName still yields five fields. An
        // empty store splits to one blank line, which is skipped.
        for (String line : stored.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length < 5) continue;
            // Only the five stored fields come back; status, mconOptions and the queue counts keep
            // their defaults.
            VxPrinter p = new VxPrinter();
            p.name = f[0];
            p.vpsid = f[1];
            p.properties = f[2];
            p.location = f[3];
            p.longName = f[4];
            list.add(p);
        }
        return list;
    }

    public static void addRecentPrinter(Type type, VxPrinter printer) {
        // A printer without a name is never recorded.
        if (printer == null || printer.name == null || printer.name.isEmpty()) return;
        List<VxPrinter> list = getRecentPrinters(type);
        // remove uses equals, so an existing entry with the same name and vpsid moves to the front
        // instead of appearing twice.
        list.remove(printer);
        list.add(0, printer);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size() && i < MAX_RECENT; i++) {
            VxPrinter p = list.get(i);
            // nz replaces tabs and newlines so that each value stays inside its own field and
            // line.
            sb.append(p.name).append('\t').append(nz(p.vpsid)).append('\t').append(nz(p.properties))
                    .append('\t').append(nz(p.location)).append('\t').append(nz(p.longName)).append('\n');
        }
        // apply writes in the background; the next getRecentPrinters reads the updated value from
        // the shared in-memory preferences.
        recentStore().edit().putString(type.name(), sb.toString()).apply();
    }

    /**
     * Returns the newest entry, or null when nothing is stored for the type.
     */
    public static VxPrinter findMostRecentPrinter(Type type) {
        List<VxPrinter> list = getRecentPrinters(type);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String nz(String s) { return s == null ? "" : s.replace('\t', ' ').replace('\n', ' '); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VxPrinter)) return false;
        VxPrinter p = (VxPrinter) o;
        // Null and "" count as equal. Other fields, such as status, are ignored.
        return nz(name).equalsIgnoreCase(nz(p.name)) && nz(vpsid).equalsIgnoreCase(nz(p.vpsid));
    }

    @Override
    public int hashCode() {
        // Lower-casing keeps the hash consistent with the case-insensitive equals for ordinary
        // names.
        return nz(name).toLowerCase().hashCode() * 31 + nz(vpsid).toLowerCase().hashCode();
    }

    /**
     * The read order must mirror writeToParcel exactly, or every field after a mismatch gets the
     * wrong value.
     */
    protected VxPrinter(Parcel in) {
        name = in.readString();
        vpsid = in.readString();
        longName = in.readString();
        status = in.readString();
        location = in.readString();
        properties = in.readString();
        guestMFP = in.readString();
        mconOptions = in.readString();
        outputQueueCount = in.readString();
        retainQueueCount = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(vpsid);
        dest.writeString(longName);
        dest.writeString(status);
        dest.writeString(location);
        dest.writeString(properties);
        dest.writeString(guestMFP);
        dest.writeString(mconOptions);
        dest.writeString(outputQueueCount);
        dest.writeString(retainQueueCount);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<VxPrinter> CREATOR = new Creator<VxPrinter>() {
        @Override
        public VxPrinter createFromParcel(Parcel in) { return new VxPrinter(in); }

        @Override
        public VxPrinter[] newArray(int size) { return new VxPrinter[size]; }
    };
}
