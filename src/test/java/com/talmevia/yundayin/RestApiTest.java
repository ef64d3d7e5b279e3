/*
 * Calls the HTTP endpoints and checks their JSON against the database, Redis and the printer's own
 * traffic. Each test connects a printer with a new MAC, so filtering by MAC keeps its rows apart
 * from those of other tests sharing the database.
 */
package com.talmevia.yundayin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.talmevia.yundayin.constant.Constant;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * The REST API under /api, called over HTTP with a printer connected on the TCP port.
 */
class RestApiTest extends ServerTestSupport {

    @Test
    void devicePageIsRealAndFilteredByMacAndStatus() {
        String mac = connectPrinter().mac;
        // Size 1 with both filters must return exactly this device, online with status 1.
        JsonNode page = get("/api/v1/device/find/page?current=1&size=1&status=1&mac=" + mac);
        assertEquals(1, page.get("total").asInt());
        assertEquals(mac, page.at("/records/0/mac").asText());
        // The same MAC with status 0 finds nothing, since the filters combine with AND.
        assertEquals(0, get("/api/v1/device/find/page?status=0&mac=" + mac).get("total").asInt());
        connectPrinter();
        // With no filters, size 1 caps records at one, while total counts every device, at least
        // the two connected here.
        JsonNode all = get("/api/v1/device/find/page?current=1&size=1");
        assertEquals(1, all.get("records").size());
        assertTrue(all.get("total").asInt() >= 2);
    }

    @Test
    void deviceListIsFilteredByMacAndStatus() {
        String mac = connectPrinter().mac;
        // The list endpoint returns a bare array, hence the /0 path.
        assertEquals(mac, get("/api/v1/device/find/list?status=1&mac=" + mac).at("/0/mac").asText());
        assertEquals(0, get("/api/v1/device/find/list?status=0&mac=" + mac).size());
    }

    @Test
    void deviceByMacIsReadThroughTheCache() {
        String mac = connectPrinter().mac;
        assertEquals(mac, get("/api/v1/device/find/mac?mac=" + mac).get("mac").asText());
        // After the lookup the device key exists in Redis, as getDeviceEntity caches a hit; an
        // unknown MAC gives a JSON null.
        assertTrue(redisUtils.hasKey(Constant.DEVICE + mac));
        assertTrue(get("/api/v1/device/find/mac?mac=" + newMac()).isNull());
    }

    @Test
    void printJobIsQueuedDeliveredAndFinished() {
        PrinterClient printer = connectPrinter();
        // Printing "AB" with count 2 stores a job whose data is ABAB in state 1, and the printer
        // is then asked for its status.
        assertEquals(200, print(printer.mac, "AB", 2).getStatusCodeValue());
        String jobId = jobOf(printer.mac, "ABAB");
        assertEquals(1, jobState(jobId));
        printer.expect("1F112F");
        // A free report delivers the bytes (state 2), then a finish frame marks the job printed
        // (state 3).
        printer.send("1A1D00");
        printer.expect(PrinterClient.ascii("ABAB"));
        eventually(() -> jobState(jobId), 2);
        printer.send("1A0F0C");
        eventually(() -> jobState(jobId), 3);

        // A count of 0 is refused with HTTP 500.
        assertEquals(500, print(printer.mac, "AB", 0).getStatusCodeValue());
        String offline = newMac();
        // An offline, unknown MAC is answered with 200, yet the two MACs have one job row between
        // them, so neither this request nor the refused one stored a job.
        assertEquals(200, print(offline, "AB", 1).getStatusCodeValue());
        assertEquals(1, jdbc.queryForObject("select count(*) from t_print_job where mac in (?, ?)", Integer.class, printer.mac, offline));
    }

    @Test
    void unbindReachesOnlyAnOnlinePrinter() {
        PrinterClient printer = connectPrinter();
        // unbind returns true and sends its frame only for a MAC with a live channel; an unknown
        // MAC gets false.
        assertTrue(post("/api/netty/unbind?mac=" + printer.mac).asBoolean());
        printer.expect("1B4E16");
        assertFalse(post("/api/netty/unbind?mac=" + newMac()).asBoolean());
    }

    @Test
    void getIpAsksThePrinterAndStoresItsReply() {
        PrinterClient printer = connectPrinter();
        // getIP returns true at once, and the printer's later reply is stored by the protocol
        // handler.
        assertTrue(post("/api/netty/getIP?mac=" + printer.mac).asBoolean());
        printer.expect("1F113E");
        printer.send("1A3309" + PrinterClient.ascii("127.0.0.5"));
        eventually(() -> device(printer.mac).get("ip_address"), "127.0.0.5");
    }

    @Test
    void getVersionAsksThePrinterStoresItsReplyThenAsksSn() {
        PrinterClient printer = connectPrinter();
        assertTrue(post("/api/netty/getVersion?mac=" + printer.mac).asBoolean());
        // After the version reply the server asks for the serial; the bytes 01 02 03 are stored as
        // 1.2.3.
        printer.expect("1F1107");
        printer.send("1A07010203");
        printer.expect("1F1109");
        eventually(() -> device(printer.mac).get("firmware_version"), "1.2.3");
    }

    @Test
    void statusIsGivenPerMacAndZeroForUnknown() {
        String mac = connectPrinter().mac;
        String unknown = newMac();
        // getStatus returns one object per MAC, in request order, keyed by that MAC: 1 when
        // online, 0 for a MAC never seen.
        JsonNode data = get("/api/netty/getStatus?macs=" + mac + "," + unknown);
        assertEquals(1, data.at("/0/" + mac).asInt());
        assertEquals(0, data.at("/1/" + unknown).asInt());
    }

    @Test
    void wifiNameIsAskedStoredAndReturned() throws Exception {
        PrinterClient printer = connectPrinter();
        // getWifiName waits for the printer's reply, so it runs on another thread while the test
        // plays the printer. The name ends at 0D; in the info test the bytes 4142 after it were
        // dropped.
        CompletableFuture<JsonNode> wifi = CompletableFuture.supplyAsync(() -> get("/api/netty/getWifiName?mac=" + printer.mac));
        printer.expect("1F112E");
        printer.send("1A1C" + PrinterClient.ascii("Office") + "0D");
        assertEquals("Office", wifi.get().asText());
    }

    @Test
    void deviceIsGivenForOneMacOrForAll() {
        String mac = connectPrinter().mac;
        // With a MAC the result is a list holding one object keyed by it; with none, the list has
        // an entry for this MAC among others.
        assertEquals(mac, get("/api/netty/getDevice?mac=" + mac).at("/0/" + mac + "/mac").asText());
        boolean listed = false;
        for (JsonNode entry : get("/api/netty/getDevice")) {
            listed |= entry.has(mac);
        }
        assertTrue(listed);
    }

    @Test
    void deviceSetOffIsSentOfflineAtItsNextHeartbeat() {
        PrinterClient printer = connectPrinter();
        get("/api/netty/setDeviceOff?mac=" + printer.mac);
        // setDeviceOff only sets ip_null_count to 3; the printer is sent offline at its next
        // heartbeat, and the connection then closes.
        assertEquals(3, device(printer.mac).get("ip_null_count"));
        printer.send("1A1801");
        printer.expect("1F114401");
        printer.expectClosed();
    }

    @Test
    void printStateAsksLidWhileItsMarkerStandsThenStatus() {
        PrinterClient printer = connectPrinter();
        redisUtils.set(Constant.UNCAP_STATUS_TYPE + printer.mac, 1);
        get("/api/netty/getPrintState?mac=" + printer.mac);
        // While the lid marker stands, getPrintState sends the same two-query run that the lid
        // test saw.
        printer.expect("1F11121F112F");
    }
}
