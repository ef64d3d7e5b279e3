/*
 * Base class for server integration tests: subclasses get an HTTP client, JDBC access and Redis
 * utilities, plus helpers that open simulated printer connections on a fixed TCP port and drive a
 * print job from upload to delivered bytes. Each printer opened through newPrinter is recorded and
 * closed after every test, so connections do not carry over between tests. Checks on asynchronous
 * outcomes go through eventually, which polls for up to ten seconds.
 */
package com.talmevia.yundayin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.talmevia.yundayin.util.RedisUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Boots the whole server on a random HTTP port and a TCP port of its own, against the real
 * MariaDB, Redis and RabbitMQ that scripts/start-services.sh starts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "common.tcp-port=" + ServerTestSupport.TCP_PORT)
abstract class ServerTestSupport {
    /**
     * The same constant is passed to the server as common.tcp-port in the annotation above, so the
     * server listens on the port PrinterClient connects to.
     */
    static final int TCP_PORT = 18089;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    RedisUtils redisUtils;

    /**
     * JUnit creates a new instance per test method by default, so this list only holds the
     * printers of the running test.
     */
    private final List<PrinterClient> printers = new ArrayList<>();

    @AfterEach
    void closePrinters() {
        printers.forEach(PrinterClient::close);
    }

    static String newMac() {
        // Gives "T" plus 11 upper-case hex digits of a random UUID, 12 characters in all, so each
        // test uses a device row of its own.
        return "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 11).toUpperCase();
    }

    /** A printer that connected and answered the server's mac query. */
    PrinterClient connectPrinter(String mac) {
        PrinterClient printer = newPrinter(mac);
        // Handshake order: wait for the server's 1F1120 query, reply 1A0D with the mac as ASCII
        // hex, then wait for 1F1112, which is left unanswered.
        printer.expect("1F1120");
        printer.send("1A0D" + PrinterClient.ascii(mac));
        printer.expect("1F1112");
        return printer;
    }

    PrinterClient connectPrinter() {
        return connectPrinter(newMac());
    }

    PrinterClient newPrinter(String mac) {
        PrinterClient printer = new PrinterClient(TCP_PORT, mac);
        printers.add(printer);
        return printer;
    }

    /** Prints content through POST /api/netty/msg and answers the status query until the bytes arrive. */
    String deliver(PrinterClient printer, String content) {
        // num is 1, so a single copy is expected and the bytes are checked once.
        print(printer.mac, content, 1);
        // Found by the stored bytes, so the content must be unique for this mac within the test.
        String jobId = jobOf(printer.mac, content);
        printer.expect("1F112F");
        // Only after 1A1D00 answers the 1F112F query does the printer expect the content bytes.
        printer.send("1A1D00");
        printer.expect(PrinterClient.ascii(content));
        // deliver returns only once t_print_job.state reads 2.
        eventually(() -> jobState(jobId), 2);
        return jobId;
    }

    ResponseEntity<JsonNode> print(String mac, String content, int num) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("mac", mac);
        form.add("num", String.valueOf(num));
        // ByteArrayResource has no filename of its own; the override gives one so the part is sent
        // as a file upload.
        form.add("file", new ByteArrayResource(content.getBytes()) {
            @Override
            public String getFilename() {
                return "job.txt";
            }
        });
        return rest.postForEntity("/api/netty/msg", form, JsonNode.class);
    }

    String jobOf(String mac, String content) {
        // queryForObject throws when no row or more than one row matches; getBytes uses the
        // default charset, as print does, so the bytes compare equal.
        return jdbc.queryForObject("select job_id from t_print_data where mac = ? and print_data = ?", String.class, mac, content.getBytes());
    }

    Integer jobState(String jobId) {
        return jdbc.queryForObject("select state from t_print_job where job_id = ?", Integer.class, jobId);
    }

    Map<String, Object> device(String mac) {
        return jdbc.queryForMap("select * from t_device where mac = ?", mac);
    }

    /** The data of a GET's Results body. */
    JsonNode get(String url) {
        return rest.getForObject(url, JsonNode.class).get("data");
    }

    JsonNode post(String url) {
        return rest.postForObject(url, null, JsonNode.class).get("data");
    }

    static <T> void eventually(Supplier<T> actual, T expected) {
        long deadline = System.currentTimeMillis() + 10_000;
        T value = actual.get();
        // Polls every 100 ms until the value matches or the deadline passes; an exception from the
        // supplier ends the wait at once.
        while (!Objects.equals(value, expected) && System.currentTimeMillis() < deadline) {
            sleep(100);
            value = actual.get();
        }
        // Asserting the last value makes a timeout fail with the value actually seen.
        assertEquals(expected, value);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers and lambdas need not declare InterruptedException.
            throw new IllegalStateException(e);
        }
    }
}
