/*
 * Exercises the printer's side of the protocol from end to end. PrinterClient connects over TCP,
 * sends frames and checks the server's replies, while the tests read or drive the database, Redis
 * and the job service directly. Inherited helpers such as connectPrinter, deliver, print, jobOf,
 * jobState, device and eventually set up registered printers and poll for results that arrive
 * later. Two tests wrap the shared handler in an EmbeddedChannel to force a failure or raise idle
 * events without a socket.
 */
package com.talmevia.yundayin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.talmevia.yundayin.constant.Constant;
import com.talmevia.yundayin.domain.PrintData;
import com.talmevia.yundayin.handler.NettyServerHandler;
import com.talmevia.yundayin.instruction.InstructionUtil;
import com.talmevia.yundayin.instruction.impl.MacAddressType;
import com.talmevia.yundayin.service.DeviceService;
import com.talmevia.yundayin.service.PrintJobService;
import com.talmevia.yundayin.util.ChannelUtil;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The printer's side of the byte protocol, spoken over the server's TCP port.
 */
class PrinterProtocolTest extends ServerTestSupport {

    @Autowired
    ChannelUtil channelUtil;

    @Autowired
    PrintJobService printJobService;

    @Autowired
    NettyServerHandler nettyServerHandler;

    @Test
    void connectingPrinterIsAskedForItsMacThenRegisteredAndQueried() {
        String mac = newMac();
        PrinterClient printer = newPrinter(mac);
        // On connect the server asks for the MAC before sending anything else.
        printer.expect("1F1120");
        // A MAC reply of twelve FF bytes is refused: the server asks again and creates no device
        // row.
        printer.send("1A0D" + "FF".repeat(12));
        printer.expect("1F1120");
        assertTrue(jdbc.queryForList("select mac from t_device where mac = ?", mac).isEmpty());
        printer.send("1A0D" + PrinterClient.ascii(mac));
        // A readable MAC registers the device as online, puts its channel in ChannelUtil's map and
        // sets off a run of info queries, checked here as one byte sequence in this order.
        printer.expect("1F113E1F112E1F11071F11111F1112");
        assertEquals(1, device(mac).get("status"));
        assertTrue(channelUtil.getInstance().containsKey(mac));

        // a registration that fails closes the connection, so the printer connects again
        DeviceService failing = mock(DeviceService.class);
        doThrow(new IllegalStateException("database down")).when(failing).onlineHandler(any());
        EmbeddedChannel channel = new EmbeddedChannel(nettyServerHandler);
        // Calls the MAC handler directly with a DeviceService whose onlineHandler throws, so the
        // failure path runs without touching the real database.
        new MacAddressType(failing, channelUtil).handle(null, "1A0D" + PrinterClient.ascii(newMac()), channel.pipeline().context(nettyServerHandler));
        // The handler closed the channel after the registration error.
        assertFalse(channel.isOpen());
    }

    @Test
    void heartbeatIsAnsweredAndAsksForMissingInfoAndWaitingPrintData() {
        PrinterClient printer = connectPrinter();
        printer.send("1A1801");
        // The first heartbeat is answered and followed by queries for the fields the new device
        // still lacks; the chip is then stored as 未知.
        printer.expect("1F112D1F113E1F112E1F11071F11091F1138");
        eventually(() -> device(printer.mac).get("chip"), "未知");
        // Queues data through the service with no status broadcast, so only the next heartbeat can
        // tell the printer about it.
        printJobService.printDataHandler(printer.mac, new PrintData("waiting", 3, new byte[] {1}, null), false);
        printer.send("1A1801");
        // With data waiting, the heartbeat gets only the query that a busy printer also gets.
        printer.expect("1F112F");
    }

    @Test
    void infoRepliesAreStoredEvenWhenSentInOneRead() {
        PrinterClient printer = connectPrinter();
        // Five replies sent in one write, so the server may receive them in one read and still has
        // to split them into frames.
        printer.send("1A3309" + PrinterClient.ascii("127.0.0.5")
                + "1A1C" + PrinterClient.ascii("Office") + "0D4142"
                + "1A0701A102"
                + "1A08" + PrinterClient.ascii("SN1234567890123XY")
                + "1A1703");
        // Waits on the chip, set by the last frame, before checking the other columns.
        eventually(() -> device(printer.mac).get("chip"), "杰里");
        Map<String, Object> device = device(printer.mac);
        assertEquals("127.0.0.5", device.get("ip_address"));
        assertEquals("Office", device.get("wifi_name"));
        // The three version bytes 01 A1 02 are stored as dotted decimals, since 0xA1 is 161.
        assertEquals("1.161.2", device.get("firmware_version"));
        // Only the first fifteen characters of the seventeen-character serial are stored.
        assertEquals("SN1234567890123", device.get("sn"));
    }

    @Test
    void garbledRepliesAreAskedAgainAndBlankRepliesCountTowardsOffline() {
        PrinterClient printer = connectPrinter();
        // An IP reply whose bytes are not readable text gets the same IP query that the getIP
        // endpoint sends.
        printer.send("1A3302FFFF");
        printer.expect("1F113E");
        printer.send("1A3309" + PrinterClient.ascii("127.0.0.5"));
        eventually(() -> device(printer.mac).get("ip_address"), "127.0.0.5");
        // Three empty IP replies raise ip_null_count to 3 but keep the stored address.
        printer.send("1A33001A33001A3300");
        eventually(() -> device(printer.mac).get("ip_null_count"), 3);
        assertEquals("127.0.0.5", device(printer.mac).get("ip_address"));
        printer.send("1A1801");
        // With the count at 3, the next heartbeat gets the same frame that follows setDeviceOff in
        // the REST test, and then the server closes the connection.
        printer.expect("1F114401");
        printer.expectClosed();
    }

    @Test
    void openLidAndMissingPaperMarkSentJobsAndHoldPrinting() {
        PrinterClient printer = connectPrinter();
        String sent = deliver(printer, "first");
        // A lid-open frame marks the delivered job as error 4 with the remark 打印机开盖 and sets the
        // lid marker key in Redis.
        printer.send("1A0599");
        eventually(() -> jobState(sent), 4);
        assertEquals("打印机开盖", jdbc.queryForObject("select remark from t_print_job where job_id = ?", String.class, sent));
        assertTrue(redisUtils.hasKey(Constant.UNCAP_STATUS_TYPE + printer.mac));

        print(printer.mac, "second", 1);
        // While the marker stands, new data is not sent; the server sends the same two-query run
        // that getPrintState sends when the marker is set.
        printer.expect("1F11121F112F");
        printer.send("1A1D00");
        // The lid-closed frame clears the marker and is followed by the status query; only the
        // free report after that receives the second job.
        printer.send("1A0598");
        printer.expect("1F112F");
        assertFalse(redisUtils.hasKey(Constant.UNCAP_STATUS_TYPE + printer.mac));
        printer.send("1A1D00");
        printer.expect(PrinterClient.ascii("second"));
        String second = jobOf(printer.mac, "second");
        eventually(() -> jobState(second), 2);

        // A paper-out frame marks the now-delivered second job as error and sets the paper marker.
        printer.send("1A0688");
        eventually(() -> jobState(second), 4);
        assertTrue(redisUtils.hasKey(Constant.PAPER_STATUS_TYPE + printer.mac));
        redisUtils.del(Constant.SEND_PRINT_STATUS_FLAG + printer.mac);
        // With the send-status flag removed, the paper-restored frame clears the paper marker and
        // is followed by the status query.
        printer.send("1A0689");
        printer.expect("1F112F");
        assertFalse(redisUtils.hasKey(Constant.PAPER_STATUS_TYPE + printer.mac));
    }

    @Test
    void freePrinterGetsQueuedJobsOneAtATimeInOrder() {
        PrinterClient printer = connectPrinter();
        // Two jobs are queued in order, and each free report delivers only the next one and moves
        // only that job to state 2.
        print(printer.mac, "first", 1);
        print(printer.mac, "second", 1);
        String first = jobOf(printer.mac, "first");
        String second = jobOf(printer.mac, "second");
        printer.send("1A1D00");
        printer.expect(PrinterClient.ascii("first"));
        eventually(() -> jobState(first), 2);
        // The second job stays queued in state 1 until its own free report.
        assertEquals(1, jobState(second));
        printer.send("1A1D00");
        printer.expect(PrinterClient.ascii("second"));
        eventually(() -> jobState(second), 2);
        // A third free report finds the Redis list empty, which sets this MAC's flag in
        // QUEUE_IS_EMPTY_MAP.
        printer.send("1A1D00");
        eventually(() -> ChannelUtil.QUEUE_IS_EMPTY_MAP.get(printer.mac), Boolean.TRUE);
    }

    @Test
    void busyPrinterIsAskedAgain() {
        PrinterClient printer = connectPrinter();
        // A busy report gets the status query again instead of any data.
        printer.send("1A1D01");
        printer.expect("1F112F");
    }

    @Test
    void finishMarksTheOldestSentJobPrinted() {
        PrinterClient printer = connectPrinter();
        String first = deliver(printer, "first");
        String second = deliver(printer, "second");
        // A finish frame marks only the earlier delivered job printed (3), and the later one stays
        // at 2, in the delivery order that printJobFinish takes from ChannelUtil.
        printer.send("1A0F0C");
        printer.expect("1F112F");
        eventually(() -> jobState(first), 3);
        assertEquals(2, jobState(second));
    }

    @Test
    void cancelMarksTheOldestSentJobCancelled() {
        PrinterClient printer = connectPrinter();
        String jobId = deliver(printer, "first");
        // A cancel frame is answered with the status query and moves the delivered job to
        // cancelled, state 5.
        printer.send("1A0BB8");
        printer.expect("1F112F");
        eventually(() -> jobState(jobId), 5);
    }

    @Test
    void otherFramesKeepThePrinterOnlineButTemperatureOnlyLogs() {
        PrinterClient printer = connectPrinter();
        // The row is set offline and its cache entry dropped, so lookups see status 0.
        jdbc.update("update t_device set status = 0 where mac = ?", printer.mac);
        redisUtils.del(Constant.DEVICE + printer.mac);
        printer.send("1A03A9");
        // A fixed pause is used because nothing observable should change after the temperature
        // frame.
        sleep(300);
        assertEquals(0, device(printer.mac).get("status"));
        // Any other frame puts the device back to online, status 1.
        printer.send("1A4242");
        eventually(() -> device(printer.mac).get("status"), 1);
    }

    @Test
    void disconnectedPrinterIsOfflineUntilItReconnects() {
        PrinterClient printer = connectPrinter();
        // Closing the socket runs the offline path: status 0, last_offline_time set, channel
        // removed from ChannelUtil.
        printer.close();
        eventually(() -> device(printer.mac).get("status"), 0);
        assertNotNull(device(printer.mac).get("last_offline_time"));
        assertFalse(channelUtil.getInstance().containsKey(printer.mac));
        // Connecting again with the same MAC finds the existing row, so onlineHandler takes its
        // update branch and status returns to 1.
        connectPrinter(printer.mac);
        assertEquals(1, device(printer.mac).get("status"));
    }

    @Test
    void silentPrinterIsProbedFromTheSecondIdlePeriodAndClosedAtTheFifth() {
        EmbeddedChannel channel = new EmbeddedChannel(nettyServerHandler);
        // The handler sends the MAC request as soon as the channel is active, and an
        // EmbeddedChannel is active from construction.
        assertArrayEquals(InstructionUtil.MAC_ADDRESS, channel.readOutbound());
        // Registering the channel under a MAC makes it a known printer for the idle handling.
        channelUtil.addChannel(newMac(), channel);
        readerIdle(channel);
        // The first idle period sends nothing.
        assertNull(channel.readOutbound());
        readerIdle(channel);
        // The second period in a row sends a status probe.
        assertArrayEquals(InstructionUtil.PRINT_STATUS, channel.readOutbound());
        // any read starts the count again
        channel.writeInbound((Object) new byte[] {0x1A});
        readerIdle(channel);
        assertNull(channel.readOutbound());
        // After the reset, periods two to four each probe again.
        for (int i = 2; i <= 4; i++) {
            readerIdle(channel);
            assertArrayEquals(InstructionUtil.PRINT_STATUS, channel.readOutbound());
        }
        // The fifth period in a row closes the channel; with NettyServer's 30-second reader
        // timeout that is 5 × 30 = 150 seconds of silence.
        readerIdle(channel);
        assertFalse(channel.isOpen());

        // A channel never registered under a MAC is closed at its first idle period.
        EmbeddedChannel unknown = new EmbeddedChannel(nettyServerHandler);
        readerIdle(unknown);
        assertFalse(unknown.isOpen());
    }

    private static void readerIdle(EmbeddedChannel channel) {
        // Raises the event directly, since this pipeline has no IdleStateHandler.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
    }
}
