/*
 * Adds printers Branch-2 to Branch-5 to a PrintServer that already lists Branch-Server, then signs
 * in and sends MxSystemInfo. That call must set off the app's own fetches of the server-to-server
 * printers and the beacon UUIDs. The test waits for all five connections, for the beacon list, and
 * for at least four MxPrinterList requests in the server log, so the list must be gathered over
 * several requests and kept in server order.
 */
package com.prilavio.vpsxprint.session;

import static org.junit.Assert.assertEquals;

import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.requests.VxLogon;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import standin.printserver.PrintServer;
import standin.printserver.PrinterOps;

/** Job 5: once system info arrives the app fetches the server-to-server printers page by page, then the beacon UUIDs. */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception { server = TestSupport.startServer(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void printersOfEveryPageAndBeaconUuids() {
        // Four extra printers, so together with Branch-Server the list runs to more than one
        // request.
        for (int i = 2; i <= 5; i++) {
            server.printers.add(new PrintServer.Obj("VxPrinter").set("name", "Branch-" + i).set("vpsid", "VPS1" + i)
                    .set("properties", "0").set("kind", "vpsx"));
        }
        Config.userid = "bob";
        Config.password = "secret2";
        TestSupport.call(new VxLogon());
        TestSupport.call(new MxSystemInfo());
        // Both lists fill in asynchronously after system info, so the test polls instead of
        // asserting at once.
        TestSupport.waitFor(() -> VxApplication.getVpsxConnections().size() == 5 && !VxApplication.getIBeaconUUIDList().isEmpty());
        // The count shows the app kept requesting until the last page, not that it got every
        // printer in one reply.
        TestSupport.waitFor(() -> server.log.stream().filter(l -> l.startsWith("request MxPrinterList")).count() >= 4);

        assertEquals(Arrays.asList("Branch-Server", "Branch-2", "Branch-3", "Branch-4", "Branch-5"),
                VxApplication.getVpsxConnections().stream().map(p -> p.name).collect(Collectors.toList()));
        assertEquals(Arrays.asList(PrinterOps.BEACON_UUID), VxApplication.getIBeaconUUIDList());
    }
}
