/*
 * Turns a printer's option text into a list of choosable options and a copy count, and turns the
 * choices back into the text sent with an upload. buildOptionsList parses the printer's text, or a
 * default built from the session's system info, into VxMconOpts entries. It keeps any value the
 * user picked before when the rebuilt option still offers it. getOptionString serialises the
 * current choices, and the Parcel constructor and writeToParcel carry copies and the list between
 * screens in the same order.
 */
package com.prilavio.vpsxprint.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.session.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The copies and print options chosen for one print. A printer's MConOpts text lists its options
 * as "keyword|Label|save=Display,save=Display;keyword|...", the first value being the default.
 */
public class VxPrintOptions implements Parcelable {
    public int copies = 1;
    public List<VxMconOpts> optionList = new ArrayList<>();

    /**
     * The context is not used; optionList starts empty until buildOptionsList runs.
     */
    public VxPrintOptions(Context context) {
    }

    /**
     * Rebuilds optionList from the printer's MConOpts, or from the default options (orientation,
     * paper size as the server allows) when it has none. A value chosen before is kept when the
     * same option offers it again.
     */
    public void buildOptionsList(Context context, String mconOptions, VxPrinter printer) {
        // The earlier choices are keyed by lower-cased keyword, so "Orientation" and "orientation"
        // are treated as the same option across rebuilds.
        Map<String, String> chosen = new HashMap<>();
        for (VxMconOpts o : optionList) chosen.put(o.keyword.toLowerCase(), o.getSelectedSaveValue());
        optionList = new ArrayList<>();
        String text = mconOptions;
        // A null or blank text falls back to the defaults. If the server allows neither default
        // option, the defaults are also empty and the list ends up empty.
        if (text == null || text.trim().isEmpty()) text = defaultOptions(context);
        for (String option : text.split(";")) {
            String[] parts = option.trim().split("\\|");
            // Entries without at least keyword, label and values are skipped. This includes a
            // blank piece after a trailing ';'.
            if (parts.length < 3) continue;
            VxMconOpts opts = new VxMconOpts();
            opts.keyword = parts[0].trim();
            opts.displayValue = parts[1].trim();
            for (String value : parts[2].split(",")) {
                // The limit of 2 keeps any later '=' in the display text. A value without '=' is
                // shown as its own save value, e.g. "letter" shows "letter".
                String[] pair = value.split("=", 2);
                opts.saveValues.add(pair[0].trim());
                opts.displayOptions.add(pair.length > 1 ? pair[1].trim() : pair[0].trim());
            }
            // indexOf gives -1 when there was no earlier choice (a null key) or the value is no
            // longer offered. Both -1 and 0, the default, leave selectedIndex alone. Example: an
            // earlier "portrait" in "auto,portrait,landscape" gives 1.
            int previous = opts.saveValues.indexOf(chosen.get(opts.keyword.toLowerCase()));
            if (previous > 0) opts.selectedIndex = previous;
            optionList.add(opts);
        }
    }

    private static String defaultOptions(Context context) {
        UserSession session = VxApplication.getUserSession();
        StringBuilder sb = new StringBuilder();
        // A missing session or missing system info offers both default options.
        if (session == null || session.mxSysInfo == null || session.mxSysInfo.orientation) {
            sb.append("orientation|").append(context.getString(R.string.Orientation)).append("|auto=")
                    .append(context.getString(R.string.Auto)).append(",portrait=")
                    .append(context.getString(R.string.Portrait)).append(",landscape=")
                    .append(context.getString(R.string.Landscape)).append(';');
        }
        // The papersize entry is last and needs no ';'. If only it is allowed, the text holds just
        // this one entry.
        if (session == null || session.mxSysInfo == null || session.mxSysInfo.paperSize) {
            sb.append("papersize|").append(context.getString(R.string.PaperSize)).append("|auto=")
                    .append(context.getString(R.string.Auto)).append(",letter=Letter,a4=A4");
        }
        return sb.toString();
    }

    /** The chosen values as sent with an upload: "keyword=value;keyword=value". */
    public String getOptionString() {
        StringBuilder sb = new StringBuilder();
        for (VxMconOpts o : optionList) {
            if (sb.length() > 0) sb.append(';');
            sb.append(o.keyword).append('=').append(o.getSelectedSaveValue());
        }
        return sb.toString();
    }

    /**
     * Matches keywords ignoring case and returns the first match. It returns -1 for a null list or
     * when no keyword matches.
     */
    public static int indexForOption(List<VxMconOpts> list, String keyword) {
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).keyword.equalsIgnoreCase(keyword)) return i;
        }
        return -1;
    }

    /**
     * Field initialisers run before this body, so readTypedList fills a fresh list. The read order
     * must match writeToParcel: copies, then the list.
     */
    protected VxPrintOptions(Parcel in) {
        copies = in.readInt();
        in.readTypedList(optionList, VxMconOpts.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(copies);
        dest.writeTypedList(optionList);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<VxPrintOptions> CREATOR = new Creator<VxPrintOptions>() {
        @Override
        public VxPrintOptions createFromParcel(Parcel in) { return new VxPrintOptions(in); }

        @Override
        public VxPrintOptions[] newArray(int size) { return new VxPrintOptions[size]; }
    };
}
