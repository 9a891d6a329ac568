/*
 * Holds the request versions agreed with the server, keyed by request type. update replaces the
 * table from the server's list and sets each bestVersion to the lower of the client and server
 * versions. getTrid reads the table and returns a new, unstored entry with bestVersion -1 for a
 * type that is absent. Until update runs, every type therefore reads as not offered. Both methods
 * are synchronized on the class.
 */
package com.prilavio.vpsxprint.requests;

import java.util.EnumMap;
import java.util.Map;

/**
 * The request versions the server supports (from the system-info reply's trids): bestVersion is the highest
 * version both sides speak, -1 when the server does not offer the request.
 */
public class VxTrid {
    public enum Type {
        UNKNOWN(""),
        LOGON("VxLogon"),
        SYSTEM_INFO("MxSystemInfo"),
        MX_PRINTER_LIST("MxPrinterList"),
        /**
         * Shares "MxPrinterList" with MX_PRINTER_LIST; forRequest returns the first match in
         * declaration order, so an MxPrinterList object always maps to MX_PRINTER_LIST.
         */
        PRINTER_LIST_6("MxPrinterList"),
        MX_PRINTER("MxPrinter"),
        UPLOAD("Upload");

        /** The request (operation) name. */
        public final String trid;

        Type(String trid) { this.trid = trid; }

        /** The type of a request object, UNKNOWN when it has none. */
        public static Type forRequest(Object requestObject) {
            String name = requestObject == null ? "" : requestObject.getClass().getSimpleName();
            for (Type t : values()) if (t != UNKNOWN && t.trid.equals(name)) return t;
            return UNKNOWN;
        }
    }

    /** Highest version of each request this app speaks. */
    private static final Map<Type, Integer> CLIENT_VERSIONS = new EnumMap<>(Type.class);
    static {
        CLIENT_VERSIONS.put(Type.LOGON, 1);
        CLIENT_VERSIONS.put(Type.SYSTEM_INFO, 1);
        CLIENT_VERSIONS.put(Type.MX_PRINTER_LIST, 1);
        CLIENT_VERSIONS.put(Type.PRINTER_LIST_6, 1);
        CLIENT_VERSIONS.put(Type.MX_PRINTER, 1);
        CLIENT_VERSIONS.put(Type.UPLOAD, 1);
    }
    private static final Map<Type, VxTrid> TRIDS = new EnumMap<>(Type.class);

    // filled from the reply: <trids><type>PRINTER_LIST_6</type><version>1</version></trids>
    public Type type;
    /**
     * The server's version of the request, as read from the reply.
     */
    public int version;
    public int bestVersion = -1;

    public static synchronized VxTrid getTrid(Type type) {
        VxTrid t = TRIDS.get(type);
        // The placeholder is not stored, so each call for a missing type returns a separate
        // object.
        if (t == null) {
            t = new VxTrid();
            t.type = type;
        }
        return t;
    }

    /** Records the server's versions (replacing earlier ones). */
    public static synchronized void update(Iterable<VxTrid> serverTrids) {
        // Cleared before the null check, so update(null) leaves an empty table.
        TRIDS.clear();
        if (serverTrids == null) return;
        for (VxTrid t : serverTrids) {
            if (t == null || t.type == null) continue;
            Integer mine = CLIENT_VERSIONS.get(t.type);
            // Example: server version 3 and client version 1 give 1; a type with no client entry,
            // such as UNKNOWN, gives -1.
            t.bestVersion = mine == null ? -1 : Math.min(mine, t.version);
            TRIDS.put(t.type, t);
        }
    }
}
