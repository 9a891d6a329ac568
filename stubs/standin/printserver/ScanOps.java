// Stand-in for the secure-scan server: scan sessions, jobs with their fields (e-mail, search, select, tree, list), field values and the uploaded scans.
package standin.printserver;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.printserver.PrintServer.*;

/**
 * Served under /mx/securescan/ (the address MxSystemInfo gives as secureScanServer). Requests carry the scan
 * session in sessionId; Login binds it to the user of the print-server session (X-Session-Id). Errors are
 * answered as SoapFault objects. Field values live on the fields (one job state, shared by all sessions).
 */
public class ScanOps {
    public static final String PATH = "securescan";

    /** A job field: kind = the app class (EmailField, ListField, SearchField, SelectField, TreeField). */
    public static class FieldDef {
        public final String kind, id, title;
        public final List<String> values = new CopyOnWriteArrayList<>();
        /** Choices (id -> display) of a select or search field. */
        public final Map<String, String> choices = new LinkedHashMap<>();
        public boolean dynamic;
        public final List<FieldDef> lists = new ArrayList<>();
        FieldDef(String kind, String id, String title) { this.kind = kind; this.id = id; this.title = title; }
        FieldDef choice(String id, String display) { choices.put(id, display); return this; }
    }

    public static class Job {
        public final String id, title, description;
        public final List<FieldDef> fields = new ArrayList<>();
        Job(String id, String title, String description, FieldDef... fields) {
            this.id = id; this.title = title; this.description = description; this.fields.addAll(Arrays.asList(fields));
        }
    }

    /** An uploaded scan with the values its job's fields had then. */
    public static class Upload {
        public final String jobId, fileName; public final byte[] data;
        public final Map<String, List<String>> fieldValues = new LinkedHashMap<>();
        Upload(String jobId, String fileName, byte[] data) { this.jobId = jobId; this.fileName = fileName; this.data = data; }
    }

    /** Scan session id -> user id ("" until Login). */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final List<Job> jobs = new CopyOnWriteArrayList<>();
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    /** Folder tree of the tree fields: path -> child paths; a path with no entry is a file, an empty entry a leaf folder. */
    public final Map<String, List<String>> tree = new LinkedHashMap<>();
    /** False: new sessions are refused (the scan server is down). */
    public volatile boolean available = true;

    public ScanOps(PrintServer s) {
        FieldDef email = new FieldDef("EmailField", "email", "E-mail");
        for (String l : new String[]{"To", "Cc", "Bcc"}) email.lists.add(new FieldDef("ListField", "email." + l.toLowerCase(), l));
        jobs.add(new Job("job-mail", "Scan to e-mail", "Mail the scan to the addresses given", email));
        jobs.add(new Job("job-archive", "Scan to archive", "",
                new FieldDef("SearchField", "costCentre", "Cost centre").choice("CC-100", "Finance")
                        .choice("CC-200", "Human resources").choice("CC-300", "Engineering"),
                new FieldDef("SelectField", "format", "Format").choice("pdf", "PDF").choice("pdfa", "PDF/A"),
                dynamic(new FieldDef("SelectField", "site", "Site").choice("LDN", "London").choice("NYC", "New York")),
                new FieldDef("TreeField", "folder", "Folder"),
                new FieldDef("ListField", "keywords", "Keywords")));
        tree.put("", new ArrayList<>(List.of("/Finance", "/HR")));
        tree.put("/Finance", new ArrayList<>(List.of("/Finance/Invoices", "/Finance/2024")));
        tree.put("/Finance/Invoices", new ArrayList<>(List.of("/Finance/Invoices/readme.txt")));
        tree.put("/Finance/2024", new ArrayList<>());
        tree.put("/HR", new ArrayList<>());

        SignInOps signIn = s.area(SignInOps.class);
        if (signIn != null) signIn.systemInfo.set("secureScanServer", s.url() + PATH);

        op(s, "StartSession", r -> {
            if (!available) return fault("The scan server is not available");
            String id = UUID.randomUUID().toString();
            sessions.put(id, "");
            return new Obj("SecureScanRequest").set("sessionId", id);
        });
        op(s, "GetSessionConfig", r -> session(r) == null ? fault("Scan session is not valid") : null);
        op(s, "Login", r -> {
            if (session(r) == null) return fault("Scan session is not valid");
            if (r.session == null) return fault("Session is not valid");
            sessions.put(r.str("sessionId"), r.session.user.id);
            return null;
        });
        op(s, "GetJobs", r -> {
            if (user(r) == null) return fault("Not signed in to the scan server");
            List<Obj> list = new ArrayList<>();
            for (Job j : jobs) list.add(new Obj("Job").set("id", j.id).set("title", j.title).set("description", j.description));
            return list;
        });
        op(s, "GetJobFields", r -> {
            Job job = job(r);
            if (user(r) == null || job == null) return fault("Job not found");
            List<Obj> list = new ArrayList<>();
            for (FieldDef f : job.fields) list.add(fieldObj(job, f));
            return list;
        });
        op(s, "GetFieldValue", r -> {
            FieldDef f = field(r);
            if (f == null) return fault("Field not found");
            List<String> values = new ArrayList<>(f.values);
            for (FieldDef l : f.lists) values.addAll(l.values);
            return new Obj("Value").set("values", values);
        });
        op(s, "SetFieldValue", r -> {
            FieldDef f = field(r);
            if (f == null) return fault("Field not found");
            List<String> values = new ArrayList<>();
            for (Element e : r.all("values")) values.add(e.getTextContent());
            if (!f.choices.isEmpty() && !values.stream().allMatch(f.choices::containsKey)) return fault("Not a choice of " + f.title);
            f.values.clear();
            f.values.addAll(values);
            return null;
        });
        op(s, "ResetField", r -> {
            FieldDef f = field(r);
            if (f == null) return fault("Field not found");
            f.values.clear();
            for (FieldDef l : f.lists) l.values.clear();
            return null;
        });
        op(s, "IssueSearch", r -> {
            FieldDef f = field(r);
            if (f == null) return fault("Field not found");
            String term = r.str("term") == null ? "" : r.str("term").toLowerCase();
            List<Obj> found = new ArrayList<>();
            f.choices.forEach((id, display) -> {
                if (id.toLowerCase().contains(term) || display.toLowerCase().contains(term)) found.add(new Obj("SelectValue").set("id", id).set("display", display));
            });
            return new Obj("SearchField").set("id", f.id).set("title", f.title).set("values", found);
        });
        op(s, "GetSelectedNode", r -> {
            if (field(r) == null) return fault("Field not found");
            String path = r.str("path") == null ? "" : r.str("path");
            if (!exists(path)) return fault("Path not found: " + path);
            Obj node = node(path);
            if (tree.containsKey(path) && !tree.get(path).isEmpty()) return node;
            return new Object[]{node, children(path.isEmpty() ? "" : path.substring(0, path.lastIndexOf('/')))};
        });
        op(s, "GetChildNodes", r -> {
            if (field(r) == null) return fault("Field not found");
            String path = r.str("path") == null ? "" : r.str("path");
            return tree.containsKey(path) ? children(path) : fault("Not a folder: " + path);
        });
        op(s, "UploadScan", r -> {
            String user = user(r);
            Job job = job(r);
            if (user == null || job == null) return fault("Job not found");
            Upload u = new Upload(job.id, r.str("fileName"), r.body);
            for (FieldDef f : job.fields) {
                u.fieldValues.put(f.id, new ArrayList<>(f.values));
                for (FieldDef l : f.lists) u.fieldValues.put(l.id, new ArrayList<>(l.values));
            }
            uploads.add(u);
            s.log("scan uploaded to " + job.id + ": " + u.fileName + " (" + u.data.length + " bytes)");
            return null;
        });
        op(s, "EndSession", r -> {
            if (r.str("sessionId") != null) sessions.remove(r.str("sessionId"));
            return null;
        });
    }

    private static FieldDef dynamic(FieldDef f) { f.dynamic = true; return f; }

    private static void op(PrintServer s, String name, Op handler) { s.op(PATH + "/" + name, handler); }

    private static Obj fault(String message) { return new Obj("SoapFault").set("message", message); }

    /** The scan session named by the request, null when unknown. */
    private String session(Req r) { String id = r.str("sessionId"); return id == null ? null : sessions.get(id); }

    /** The signed-in user of the scan session, null when none. */
    private String user(Req r) { String u = session(r); return u == null || u.isEmpty() ? null : u; }

    private Job job(Req r) {
        for (Job j : jobs) if (j.id.equals(r.str("jobId"))) return j;
        return null;
    }

    /** The field (or e-mail list) named by jobId and fieldId, for a signed-in session. */
    private FieldDef field(Req r) {
        Job job = job(r);
        if (user(r) == null || job == null) return null;
        for (FieldDef f : job.fields) {
            if (f.id.equals(r.str("fieldId"))) return f;
            for (FieldDef l : f.lists) if (l.id.equals(r.str("fieldId"))) return l;
        }
        return null;
    }

    private Obj fieldObj(Job job, FieldDef f) {
        Obj o = new Obj(f.kind).set("id", f.id).set("jobId", job.id).set("title", f.title).set("value", String.join(", ", f.values));
        if (f.kind.equals("SelectField")) {
            o.set("isDynamic", f.dynamic);
            List<Obj> choices = new ArrayList<>();
            if (!f.dynamic) f.choices.forEach((id, display) -> choices.add(new Obj("SelectValue").set("id", id).set("display", display)));
            o.set("values", choices);
        }
        List<Obj> lists = new ArrayList<>();
        for (FieldDef l : f.lists) lists.add(fieldObj(job, l));
        if (!lists.isEmpty()) o.set("fields", lists);
        return o;
    }

    private boolean exists(String path) {
        if (tree.containsKey(path)) return true;
        for (List<String> c : tree.values()) if (c.contains(path)) return true;
        return false;
    }

    private Obj node(String path) {
        List<String> c = tree.get(path);
        return new Obj("TreeNode").set("name", path.isEmpty() ? "/" : path.substring(path.lastIndexOf('/') + 1)).set("path", path)
                .set("isLeaf", c != null && c.isEmpty()).set("isFile", c == null);
    }

    private List<Obj> children(String path) {
        List<Obj> out = new ArrayList<>();
        for (String c : tree.getOrDefault(path, List.of())) out.add(node(c));
        return out;
    }
}
