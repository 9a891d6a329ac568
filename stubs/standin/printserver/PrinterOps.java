// Stand-in for the print server: printers (lookups, paged lists, beacon UUIDs), uploads of documents to print, guest release codes.
package standin.printserver;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.printserver.PrintServer.*;

/**
 * Printers are the seeded {@code s.printers}; besides the app's VxPrinter fields they carry the server-only "qr"
 * (the value of the printer's QR label), "beacon" ("UUID:major:minor" of its iBeacon) and "kind" ("vpsx" for
 * another print server), which are not sent. An upload keeps its bytes in {@code s.uploads} and its job
 * (Obj "VxPrintJob": name, printer, copies, options, uploadId) in the printer's queue ({@link #queue}), or in the
 * user's personal print queue ({@code s.jobs}) for a personal print queue or a pull printer.
 */
public class PrinterOps {
    public static final int COLOR = 1, DUPLEX = 2, STAPLE = 4, PULL = 8, PPQ = 16, MOBILE = 32;
    public static final String BEACON_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final Set<String> SERVER_ONLY = Set.of("qr", "beacon", "kind");
    private static final AtomicInteger NEXT_UPLOAD = new AtomicInteger(1);
    private static final String OPTIONS = "color|Color|no=Black and white,yes=Color;duplex|Two-sided|no=Off,long=Long edge,short=Short edge;"
            + "orientation|Orientation|auto=Auto,portrait=Portrait,landscape=Landscape";

    public PrinterOps(PrintServer s) {
        seed(s);
        s.op("MxPrinter", r -> {
            r.user();
            Obj p = lookup(s, r);
            int wanted = r.num("deviceProperty", 0);
            if (p == null || (props(p) & wanted) != wanted) return null;
            return "PERSONAL_PRINT_QUEUE".equals(r.str("printerType")) ? ReleaseOps.withCounts(s, r.user().id, p) : view(p);
        });
        s.op("MxPrinterList", r -> {
            String userId = r.user().id;
            if ("BEACON_UUID".equals(r.str("listType"))) {
                Set<String> uuids = new LinkedHashSet<>();
                for (Obj p : s.printers) if (p.str("beacon") != null) uuids.add(p.str("beacon").split(":")[0]);
                return new ArrayList<>(uuids);
            }
            String type = r.str("printerType") == null ? "NORMAL" : r.str("printerType");
            String filter = r.str("filter") == null ? "" : r.str("filter").toLowerCase();
            boolean hideDuplicates = (r.num("listFilter", 0) & 1) != 0;
            List<Obj> all = new ArrayList<>();
            Set<String> names = new LinkedHashSet<>();
            for (Obj p : s.printers) {
                if (!ofType(p, type) || !p.str("name").toLowerCase().contains(filter)) continue;
                if (hideDuplicates && !names.add(p.str("name").toLowerCase())) continue;
                all.add("PERSONAL_PRINT_QUEUE".equals(type) ? ReleaseOps.withCounts(s, userId, p) : view(p));
            }
            Element after = r.node("printer");
            String afterName = after == null ? "" : String.valueOf(Req.text(after, "name"));
            String afterId = after == null ? "" : String.valueOf(Req.text(after, "vpsid"));
            int start = 0;
            if (!afterName.isEmpty() && !afterName.equals("null")) {
                start = all.size();
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).str("name").equalsIgnoreCase(afterName) && all.get(i).str("vpsid").equalsIgnoreCase(afterId)) start = i + 1;
                }
            }
            return new ArrayList<>(all.subList(start, Math.min(all.size(), start + s.pageSize)));
        });
        s.op("Upload", r -> {
            User u = r.user();
            Obj p = find(s, r.str("printerName"), r.str("vpsid"));
            if (p == null) throw new Fault("1", "Printer not found");
            String name = r.str("documentName");
            String uploadId = "U" + NEXT_UPLOAD.getAndIncrement();
            s.uploads.put(uploadId, r.body);
            Obj job;
            if ((props(p) & (PPQ | PULL)) != 0) {
                String queue = (props(p) & PPQ) != 0 ? p.str("name") : firstQueue(s);
                job = ReleaseOps.addJob(s, u.id, queue, "OUTPUT", name, 1);
            } else {
                job = new Obj("VxPrintJob").set("name", name).set("printer", p.str("name"));
                queue(s, p.str("name")).add(job);
            }
            job.set("copies", r.num("copies", 1)).set("options", r.str("options")).set("uploadId", uploadId).set("user", u.id);
            s.log("upload " + name + " (" + r.body.length + " bytes) to " + p.str("name") + " for " + u.id);
            return null;
        });
        s.op("GuestMfpCode", r -> {
            r.user();
            Obj p = find(s, r.str("printerName"), r.str("vpsid"));
            if (p == null || p.str("guestMFP") == null || p.str("guestMFP").isEmpty()) throw new Fault("1", "No guest printer");
            String code = String.format("%06d", new Random().nextInt(1_000_000));
            s.log("guest release code " + code + " for " + r.str("guestId") + " at " + p.str("guestMFP"));
            return new Obj("GuestMfpCode").set("code", code);
        });
    }

    /** The jobs printed directly to a printer, by printer name. */
    @SuppressWarnings("unchecked")
    public static List<Obj> queue(PrintServer s, String printer) {
        Map<String, List<Obj>> queues = (Map<String, List<Obj>>) s.state.computeIfAbsent("print.queues", k -> new ConcurrentHashMap<>());
        return queues.computeIfAbsent(printer, k -> new ArrayList<>());
    }

    private static void seed(PrintServer s) {
        s.printers.add(printer("Office-Color", "VPS1", "Colour laser, first floor", "ready", "Floor 1", COLOR | DUPLEX | STAPLE, OPTIONS)
                .set("qr", "PRN-0001").set("beacon", BEACON_UUID + ":1:1"));
        s.printers.add(printer("Office-Mono", "VPS2", "Mono laser, first floor", "busy", "Floor 1", DUPLEX,
                "duplex|Two-sided|no=Off,long=Long edge").set("qr", "PRN-0002").set("beacon", BEACON_UUID + ":1:2"));
        s.printers.add(printer("Lobby-MFP", "VPS3", "Multifunction printer, lobby", "ready", "Lobby", PULL | COLOR | MOBILE, OPTIONS).set("qr", "PRN-0003"));
        s.printers.add(printer("Warehouse", "VPS4", "Label printer", "offline", "Warehouse", 0, ""));
        s.printers.add(printer("MyQueue", "VPS5", "Personal print queue", "ready", "", PPQ, OPTIONS).set("guestMFP", "Lobby-MFP"));
        s.printers.add(printer("TeamQueue", "VPS6", "Team print queue", "ready", "", PPQ, ""));
        s.printers.add(printer("Branch-Server", "VPS7", "Print server, branch office", "ready", "Branch", 0, "").set("kind", "vpsx"));
    }

    private static Obj printer(String name, String vpsid, String longName, String status, String location, int props, String options) {
        return new Obj("VxPrinter").set("name", name).set("vpsid", vpsid).set("longName", longName).set("status", status)
                .set("location", location).set("properties", String.valueOf(props)).set("mconOptions", options);
    }

    private static boolean ofType(Obj p, String type) {
        boolean vpsx = "vpsx".equals(p.str("kind"));
        switch (type) {
            case "PULL": return (props(p) & PULL) != 0;
            case "PERSONAL_PRINT_QUEUE": return (props(p) & PPQ) != 0;
            case "VPSX_TO_VPSX": return vpsx;
            default: return !vpsx && (props(p) & PPQ) == 0;
        }
    }

    private static Obj lookup(PrintServer s, Req r) {
        String code = r.str("code");
        if (code != null && !code.isEmpty()) {
            for (Obj p : s.printers) {
                for (String k : new String[]{"qr", "beacon", "name", "vpsid"}) {
                    if (code.equalsIgnoreCase(p.str(k))) return p;
                }
            }
            return null;
        }
        Element p = r.node("printer");
        return p == null ? null : find(s, Req.text(p, "name"), Req.text(p, "vpsid"));
    }

    private static Obj find(PrintServer s, String name, String vpsid) {
        for (Obj p : s.printers) if (name != null && !name.isEmpty() && name.equalsIgnoreCase(p.str("name"))) return p;
        for (Obj p : s.printers) if (vpsid != null && !vpsid.isEmpty() && vpsid.equalsIgnoreCase(p.str("vpsid"))) return p;
        return null;
    }

    private static String firstQueue(PrintServer s) {
        for (Obj p : s.printers) if ((props(p) & PPQ) != 0) return p.str("name");
        throw new Fault("1", "No personal print queue");
    }

    private static Obj view(Obj p) {
        Obj copy = new Obj(p.name);
        p.f.forEach((k, v) -> { if (!SERVER_ONLY.contains(k)) copy.set(k, v); });
        return copy;
    }

    private static int props(Obj p) {
        String v = p.str("properties");
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }
}
