// Stand-in for the print server: print release (held jobs of personal print queues, node jobs at pull printers, release, delete).
package standin.printserver;

import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.printserver.PrintServer.*;

/**
 * Jobs live in {@code s.jobs} (user id -> Obj("VxPrintJob") with id, name, date, pages, printer = the queue's name,
 * queueType = OUTPUT or RETAINED). A released job moves to the printer's printed list, {@link PrinterOps#queue}.
 */
public class ReleaseOps {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int PPQ = 16, PULL = 8;

    public ReleaseOps(PrintServer s) {
        s.op("MxNodeJobList", r -> {
            Element pull = r.node("pullPrinter");
            if (find(s, Req.text(pull, "name"), PULL) == null) throw new Fault("1", "Pull printer not found");
            List<Obj> queues = new ArrayList<>();
            for (Obj p : s.printers) if ((props(p) & PPQ) != 0) queues.add(withCounts(s, r.user().id, p));
            return queues;
        });
        s.op("MxJobList", r -> {
            List<Obj> list = new ArrayList<>();
            for (Obj j : held(s, r.user().id, r)) {
                list.add(new Obj("VxPrintJob").set("id", j.str("id")).set("name", j.str("name"))
                        .set("date", j.str("date")).set("pages", j.num("pages")));
            }
            return list;
        });
        s.op("MxJobRelease", r -> {
            Element pull = r.node("pullPrinter");
            String to = pull != null ? Req.text(pull, "name") : Req.text(r.node("printer"), "name");
            for (Obj j : chosen(s, r)) {
                s.jobs.get(r.user().id).remove(j);
                PrinterOps.queue(s, to).add(j);
                s.log("released " + j.str("name") + " to " + to);
            }
            return null;
        });
        s.op("MxJobDelete", r -> {
            for (Obj j : chosen(s, r)) s.jobs.get(r.user().id).remove(j);
            return null;
        });
    }

    /** Puts a job in a user's personal print queue (as an upload to that queue does). */
    public static Obj addJob(PrintServer s, String userId, String queue, String queueType, String name, int pages) {
        Obj job = new Obj("VxPrintJob").set("id", String.valueOf(NEXT_ID.getAndIncrement())).set("name", name)
                .set("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).set("pages", pages)
                .set("printer", queue).set("queueType", queueType);
        s.jobs.computeIfAbsent(userId, k -> new ArrayList<>()).add(job);
        return job;
    }

    /** A personal print queue printer with its output and retained job counts for the user. */
    public static Obj withCounts(PrintServer s, String userId, Obj ppq) {
        int output = 0, retained = 0;
        for (Obj j : s.jobs.getOrDefault(userId, List.of())) {
            if (!ppq.str("name").equalsIgnoreCase(j.str("printer"))) continue;
            if ("RETAINED".equals(j.str("queueType"))) retained++; else output++;
        }
        Obj copy = new Obj(ppq.name);
        copy.f.putAll(ppq.f);
        return copy.set("outputQueueCount", String.valueOf(output)).set("retainQueueCount", String.valueOf(retained));
    }

    private static List<Obj> held(PrintServer s, String userId, Req r) {
        String queue = Req.text(r.node("printer"), "name");
        String type = r.str("queueType") == null ? "OUTPUT" : r.str("queueType");
        List<Obj> list = new ArrayList<>();
        for (Obj j : s.jobs.getOrDefault(userId, List.of())) {
            if (queue != null && queue.equalsIgnoreCase(j.str("printer")) && type.equals(j.str("queueType") == null ? "OUTPUT" : j.str("queueType"))) {
                list.add(j);
            }
        }
        return list;
    }

    private static List<Obj> chosen(PrintServer s, Req r) {
        List<String> ids = Arrays.asList(String.valueOf(r.str("jobIds")).split(","));
        List<Obj> list = new ArrayList<>();
        for (Obj j : held(s, r.user().id, r)) if (ids.contains(j.str("id"))) list.add(j);
        if (list.size() != ids.size()) throw new Fault("1", "Job not found");
        return list;
    }

    private static Obj find(PrintServer s, String name, int property) {
        for (Obj p : s.printers) if (p.str("name").equalsIgnoreCase(name) && (props(p) & property) != 0) return p;
        return null;
    }

    private static int props(Obj p) {
        String v = p.str("properties");
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }
}
