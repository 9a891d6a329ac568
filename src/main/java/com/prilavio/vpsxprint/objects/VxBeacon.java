/*
 * Models one scanned iBeacon and the printer the server assigned to it. fromManufacturerData turns
 * the raw advertisement into uuid, major and minor. getKey then forms the lookup key.
 * convertBeaconListToPrinter reduces scanned beacons to their distinct printers.
 * retrieveIBeaconUUIDList asks the server which UUIDs to scan for.
 */
package com.prilavio.vpsxprint.objects;

import android.content.Context;

import com.prilavio.vpsxprint.requests.MxPrinterList;
import com.prilavio.vpsxprint.requests.VxRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A nearby iBeacon (proximity UUID, major, minor) and the printer the server ties to it.
 */
public class VxBeacon {
    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    public VxPrinter printer;

    public VxBeacon(String uuid, int major, int minor, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    /** The key the server knows the beacon by: "UUID:major:minor". */
    public String getKey() {
        // For example, major 1 and minor 258 give "<UUID>:1:258".
        return uuid.toUpperCase() + ":" + major + ":" + minor;
    }

    /** Parses an iBeacon advertisement (Apple manufacturer data, id 0x004C); null if it is not one. */
    public static VxBeacon fromManufacturerData(byte[] data, int rssi) {
        // Needs 23 bytes: two marker bytes, a 16-byte UUID, 2 for major, 2 for minor and one more
        // byte that is not read here.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            // Dashes before bytes 6, 8, 10 and 12 split the 16 bytes into the 8-4-4-4-12 hex
            // groups of a UUID.
            if (i == 6 || i == 8 || i == 10 || i == 12) sb.append('-');
            sb.append(String.format("%02X", data[i]));
        }
        // Big-endian and unsigned: bytes 0x01 then 0x02 give 258, and 0xFF 0xFF gives 65535, not
        // -1.
        int major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
        int minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
        return new VxBeacon(sb.toString(), major, minor, rssi);
    }

    public static ArrayList<VxPrinter> convertBeaconListToPrinter(List<VxBeacon> beacons) {
        ArrayList<VxPrinter> printers = new ArrayList<>();
        for (VxBeacon b : beacons) {
            // Beacons with no printer are dropped, and duplicates (as judged by contains) are kept
            // once, in first-seen order.
            if (b.printer != null && !printers.contains(b.printer)) printers.add(b.printer);
        }
        return printers;
    }

    /** Asks the server for the beacon UUIDs its printers use; the reply's list holds Strings. */
    public static void retrieveIBeaconUUIDList(Context context, VxRequest.RequestResponseCallback callback) {
        VxRequest request = new VxRequest(new MxPrinterList());
        ((MxPrinterList) request.requestObject).listType = VxPrinter.ListType.BEACON_UUID;
        request.requestResponseCallback = callback;
        request.issue();
    }
}
