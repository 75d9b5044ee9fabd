/*
 * Robolectric tests of the ECU software finder: listing and grouping portal files, downloading or
 * importing a flash set with checksum checks, and the flash gate. Before each test the portal
 * config is loaded from the app's assets. XentrySoftwarePortalStub then serves the sample files on
 * the port of the config's base URL, so a client built from the same config reaches it; it is
 * stopped after each test. The run helper turns download and import callbacks into a return value:
 * null on success, or the user message on failure.
 */
package com.milezo.sdxandroid.mercedes.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.milezo.sdxandroid.MainActivity;
import com.milezo.sdxandroid.policy.MercedesEcuFlashPolicy;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The finder from the launcher, then behind its gate against the portal stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MercedesSoftwareFinderControllerTest {

    /**
     * Relative to the working directory the tests run in.
     */
    private static final File SAMPLES = new File("stubs/xentry_portal_files");
    /**
     * Bundle ids the grouper gives the two multi-file sets among the sample files.
     */
    private static final String DUAL_ZIP_SET = "zip:2769020100:2769030200:SMR:03";
    private static final String CFF_SET = "cff:ME97:20230512";

    private XentrySoftwarePortalStub portal;
    private XentrySoftwarePortalClient client;
    private EcuSoftwareSearchService search;

    @Before
    public void startPortal() throws Exception {
        XentryPortalConfig config = XentryPortalConfig.load(RuntimeEnvironment.getApplication().getAssets());
        // The port is taken from the configured base URL, so the client reaches the server without
        // further setup.
        portal = XentrySoftwarePortalStub.start(new URL(config.baseUrl).getPort(), SAMPLES);
        client = new XentrySoftwarePortalClient(config);
        search = new EcuSoftwareSearchService(client);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void launcherShowsFinderCardWithGateReason() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = activity.screenText();
        // This variant leaves the finder out, so its card shows only the gate reason.
        assertTrue(screen, screen.contains("Mercedes ECU Software Finder\n"
                + "ECU Software Finder is not included in this app variant."));
    }

    @Test
    public void searchListsPortalFilesGroupedIntoFlashSets() throws Exception {
        // "2769" lists five files. Each must carry a size of at least 64 bytes, a 32-character MD5
        // and a 64-character SHA-256 from the listing.
        ArrayList<EcuSoftwareMatch> matches = search.searchByQuery("2769");
        assertEquals(5, matches.size());
        for (EcuSoftwareMatch match : matches) {
            assertTrue(match.expectedSizeBytes >= 64 && match.expectedMd5.length() == 32
                    && match.expectedSha256.length() == 64);
        }
        ArrayList<EcuSoftwareFlashSet> sets = search.searchFlashSetsByQuery("2769");
        // The five files form three sets; the zip pair and the cff pair each need both of their
        // files.
        assertEquals(3, sets.size());
        assertEquals(2, find(sets, DUAL_ZIP_SET).requiredFileCount());
        assertEquals(2, find(sets, CFF_SET).requiredFileCount());
    }

    @Test
    public void hexRowPairsWithItsXmlRowWhileNavigationRowsAreDropped() throws Exception {
        // The portal is stopped and its port reused by a one-page server. The client, still
        // pointed at that port, gets this fixed HTML for any path.
        int port = portal.port();
        portal.stop();
        // Three rows: a hex file, an xml file of the same name, and a pager link. Only the two
        // file links count as matches. The grouper pairs them into one set keyed by the
        // lower-cased base name, with the hex as required primary and the xml as optional
        // metadata.
        byte[] page = ("<table><tr><td><a href=\"/files/2719060700_CPC.hex\">2719060700_CPC.hex</a></td><td>2719060700</td></tr>"
                + "<tr><td><a href=\"/files/2719060700_CPC.xml\">2719060700_CPC.xml</a></td><td>2719060700</td></tr>"
                + "<tr><td><a href=\"/search?keyword=2719&page=2\">Next page</a></td><td>2</td></tr></table>")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(2, search.searchByQuery("2719").size());
            ArrayList<EcuSoftwareFlashSet> sets = search.searchFlashSetsByQuery("2719");
            assertEquals(1, sets.size());
            EcuSoftwareFlashSet pair = find(sets, "pair:2719060700_cpc");
            assertEquals(EcuSoftwareFileRole.PRIMARY, pair.files.get(0).role);
            assertTrue(pair.files.get(0).required);
            assertEquals(EcuSoftwareFileRole.METADATA, pair.files.get(1).role);
            assertFalse(pair.files.get(1).required);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadVerifiesSetThenFlashAnswersWithPolicyReason() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MercedesSoftwareFinderController finder = new MercedesSoftwareFinderController(activity);
        EcuSoftwareFlashSet set = find(search.searchFlashSetsByQuery("2769020100"), DUAL_ZIP_SET);

        // The state machine is the finder's own, so a verified download leaves the finder in
        // READY_TO_FLASH.
        assertNull(run(new EcuSoftwareDownloadManager(activity, client, finder.getStateMachine()), set, null));
        assertTrue(set.isFullyVerified());
        assertEquals(EcuFlashDownloadState.READY_TO_FLASH, finder.getStateMachine().getState());

        finder.ensureInitialized();
        finder.startFlash();
        // Even with a verified set ready, the flash gate refuses and shows the policy's blocked
        // message as a toast.
        assertEquals(MercedesEcuFlashPolicy.BLE_BLOCKED_USER_MESSAGE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localFilesLoadAndVerify() throws Exception {
        EcuSoftwareFlashSet set = find(search.searchFlashSetsByQuery("ME97"), CFF_SET);
        // Local files given in the set's slot order, 001 then 002, load and pass the listed
        // checksums.
        assertNull(run(manager(), set, uris("2769020100_001~ME97~20230512.cff", "2769020100_002~ME97~20230512.cff")));
        assertTrue(set.isFullyVerified());
    }

    @Test
    public void filesNotMatchingTheListedChecksumsAreRejected() throws Exception {
        // The first listing supplies a real URL and size. Each copy below keeps these but replaces
        // one checksum with a value the file cannot match and leaves the other empty.
        EcuSoftwareMatch listed = search.searchByQuery("2769021100").get(0);
        EcuSoftwareMatch wrongMd5 = new EcuSoftwareMatch(listed.title, listed.partNumber, "", "",
                listed.downloadUrl, listed.expectedSizeBytes, "0123456789abcdef0123456789abcdef", "");
        EcuSoftwareMatch wrongSha = new EcuSoftwareMatch(listed.title, listed.partNumber, "", "",
                listed.downloadUrl, listed.expectedSizeBytes, "", "ab".repeat(32));
        for (EcuSoftwareMatch match : Arrays.asList(wrongMd5, wrongSha)) {
            // singleFile wraps one match as a set. A rejected file must leave no local path on the
            // set.
            EcuSoftwareFlashSet set = EcuSoftwareFlashSet.singleFile(match);
            assertEquals(EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE, run(manager(), set, null));
            assertNull(set.files.get(0).getLocalFilePath());
        }
        // Local files given in the wrong slots do not match their listed checksums either.
        EcuSoftwareFlashSet cff = find(search.searchFlashSetsByQuery("ME97"), CFF_SET);
        // The same two files in swapped slots fail, because each slot is checked against its own
        // listed checksum.
        assertEquals(EcuSoftwareFileVerifier.CORRUPTION_USER_MESSAGE, run(manager(), cff,
                uris("2769020100_002~ME97~20230512.cff", "2769020100_001~ME97~20230512.cff")));
    }

    @Test
    public void hexAndSrecImagesWithoutARecordStartAreRejected() throws Exception {
        // A page of four HTML lines has no hex or S-record start, so verify must fail for both
        // extensions.
        for (String ext : Arrays.asList(".hex", ".srec")) {
            File image = File.createTempFile("ecu", ext);
            image.deleteOnExit();
            Files.write(image.toPath(), "<html>Not found</html>\n".repeat(4).getBytes(StandardCharsets.US_ASCII));
            assertFalse(ext, EcuSoftwareFileVerifier.verify(image, null).ok);
        }
    }

    /**
     * Throws AssertionError with the set count, instead of returning null for a later
     * NullPointerException.
     */
    private static EcuSoftwareFlashSet find(ArrayList<EcuSoftwareFlashSet> sets, String bundleId) {
        for (EcuSoftwareFlashSet set : sets) {
            if (set.bundleId.equals(bundleId)) return set;
        }
        throw new AssertionError("no set " + bundleId + " in " + sets.size());
    }

    /**
     * Each call builds a fresh state machine that no finder uses.
     */
    private EcuSoftwareDownloadManager manager() {
        return new EcuSoftwareDownloadManager(RuntimeEnvironment.getApplication(), client,
                new EcuFlashDownloadStateMachine());
    }

    private static ArrayList<Uri> uris(String... names) {
        ArrayList<Uri> out = new ArrayList<>();
        for (String name : names) out.add(Uri.fromFile(new File(SAMPLES, name).getAbsoluteFile()));
        return out;
    }

    /** Downloads (no uris) or imports (uris) the set; returns the failure message or null. */
    private static String run(EcuSoftwareDownloadManager manager, EcuSoftwareFlashSet set, ArrayList<Uri> uris) {
        // Starts at a sentinel, so a run in which neither callback fires returns non-null text
        // instead of looking like success.
        String[] failure = {"not finished"};
        EcuSoftwareDownloadManager.Callback callback = new EcuSoftwareDownloadManager.Callback() {
            @Override
            public void onProgress(int fileIndex, int fileCount, long bytesRead, long totalBytes, String fileLabel) {
            }

            @Override
            public void onComplete(EcuSoftwareFlashSet verifiedSet) {
                failure[0] = null;
            }

            @Override
            public void onFailed(String userMessage) {
                failure[0] = userMessage;
            }
        };
        // The result is read right after the call, so these tests depend on the callback having
        // fired before downloadSet or importSet returns.
        if (uris == null) manager.downloadSet(set, callback);
        else manager.importSet(set, uris, callback);
        return failure[0];
    }
}
