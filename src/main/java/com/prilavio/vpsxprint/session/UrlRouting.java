/*
 * Holds one pending route request and resolves the printers it names. The get methods look each
 * printer up on the server by name through the shared lookUp helper. A match is stored in
 * pullPrinter or ppqPrinter, and the callback reports whether the printer was found. clear drops
 * the request and resets both printers.
 */
package com.prilavio.vpsxprint.session;

import android.app.Activity;
import android.text.TextUtils;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.requests.MxPrinter;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;

import java.util.function.Consumer;

/** A route request from a QR code or link (method=route&type=...&pull=...&ppq=...), consumed by the main list. */
public class UrlRouting {
    public static final String TYPE_PRINT_RELEASE = "printrelease";

    public boolean active;
    public String type;
    public String pullPrinterName;
    public String ppqPrinterName;
    public VxPrinter pullPrinter = new VxPrinter();
    public VxPrinter ppqPrinter = new VxPrinter();

    /** The prefix of legacy (custom-scheme) route links: &lt;package&gt;://route. */
    public static String getLegacyRedirect() {
        return VxApplication.getContext().getPackageName() + "://route";
    }

    public void clear() {
        active = false;
        type = null;
        pullPrinterName = null;
        ppqPrinterName = null;
        // These are fresh printer objects rather than null, so callers can still read them after a
        // clear.
        pullPrinter = new VxPrinter();
        ppqPrinter = new VxPrinter();
    }

    /** No route pending, or a route of a known type. */
    public boolean isValidType() {
        // The type comparison ignores case: an active route with type "PrintRelease" passes, and
        // one with any other type or a null type fails.
        return !active || TYPE_PRINT_RELEASE.equalsIgnoreCase(type);
    }

    public boolean isPrintRelease() {
        return active && TYPE_PRINT_RELEASE.equalsIgnoreCase(type);
    }

    /** Looks the pull printer up by name; the callback gets whether it was found (if not, its message is shown). */
    public void getPullPrinter(Activity activity, Consumer<Boolean> callback) {
        lookUp(VxPrinter.Type.PULL, pullPrinterName, R.string.PrinterNotFound, callback, printer -> pullPrinter = printer);
    }

    public void getPpqPrinter(Activity activity, Consumer<Boolean> callback) {
        lookUp(VxPrinter.Type.PERSONAL_PRINT_QUEUE, ppqPrinterName, R.string.PpqPrinterNotFound, callback, printer -> ppqPrinter = printer);
    }

    private void lookUp(VxPrinter.Type type, String name, int notFound, Consumer<Boolean> callback, Consumer<VxPrinter> found) {
        // An empty or null name fails at once, with no request and no message.
        if (TextUtils.isEmpty(name)) {
            callback.accept(false);
            return;
        }
        VxPrinter wanted = new VxPrinter();
        wanted.name = name;
        VxRequest request = new VxRequest(new MxPrinter(VxPrinter.ListType.BASIC, type, wanted));
        request.setRequestResponseCallback((vxRequest, response) -> {
            // A printer counts as found only when there is no fault and the item is a VxPrinter;
            // otherwise the given not-found message is posted.
            boolean ok = response.vxFaultItem.faultType.isEmpty() && response.item instanceof VxPrinter;
            if (ok) found.accept((VxPrinter) response.item);
            else VxNotificationView.post(VxApplication.getContext().getString(notFound), null);
            callback.accept(ok);
        });
        // When issue returns false, the callback is told false here.
        if (!request.issue()) callback.accept(false);
    }
}
