/*
 * Tests single routines of Jrftp in the same JVM. It points Jrftp's static channels at loopback
 * sockets and has threads write replies at set delays. The waits and channels are shared static
 * state, so each test sets the values it depends on before calling a routine.
 */
package jftp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that read server replies, against loopback peers. */
class ReplyTest {

    /** Opens a non-blocking client channel to a loopback peer, hands it on and returns the peer's side. */
    static Socket peer(Consumer<SocketChannel> client) throws IOException {
        // A backlog of 1 is enough for one connection. The blocking open completes against that
        // queue before accept returns the peer side.
        try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketChannel channel = SocketChannel.open(listen.getLocalSocketAddress());
            // The channel is switched to non-blocking before it is handed over, so the routines
            // under test read it in that mode.
            channel.configureBlocking(false);
            client.accept(channel);
            return listen.accept();
        }
    }

    static void send(Socket peer, int afterMillis, String text) {
        // Writing from a thread after a delay lets the test control when reply text arrives while
        // the routine is already waiting.
        new Thread(() -> {
            try {
                Thread.sleep(afterMillis);
                peer.getOutputStream().write(text.getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    @Test
    void passivePortComesFromTheLastTwoFields() {
        // The port is the fifth field times 256 plus the sixth: 19*256+137 = 5001. With only four
        // numbers the result is -1.
        assertEquals(19 * 256 + 137, Jrftp.GetPassivePort("227 Entering passive mode (127,0,0,1,19,137).\r\n"));
        assertEquals(-1, Jrftp.GetPassivePort("227 Entering passive mode (127,0,0,1)\r\n"));
    }

    @Test
    void aLineInTheSecondWindowGrowsTheCommandWait() throws Exception {
        try (Socket control = peer(c -> Jrftp.socketChannel = c)) {
            // The wait starts at 500. A second line that arrives about 800 ms after the first is
            // expected to raise the wait to 600 and leave the success count at 0.
            Jrftp.TRY_TIMES_BEFORE_BREAK = 500;
            Jrftp.TRY_TIMES_BEFORE_BREAK_SUCCESS = 0;
            send(control, 100, "150 first\r\n");
            send(control, 900, "226 late\r\n");
            assertEquals("150 first\r\n226 late\r\n", Jrftp.send_command("LIST\r\n"));
            assertEquals(600, Jrftp.TRY_TIMES_BEFORE_BREAK);
            assertEquals(0, Jrftp.TRY_TIMES_BEFORE_BREAK_SUCCESS);
        }
    }

    @Test
    void quickListingsShrinkThePassiveWaitByItsOwnShare() throws Exception {
        try (Socket control = peer(c -> Jrftp.socketChannel = c); Socket data = peer(c -> Jrftp.socketPASV = c)) {
            Jrftp.TRY_TIMES_BEFORE_BREAK = 3000;
            Jrftp.TRY_TIMES_PASSIVE = 200;
            Jrftp.TRY_TIMES_PASSIVE_SUCCESS = 3;
            // Two lines arrive 100 ms apart, both within the wait. With three earlier successes,
            // the passive wait of 200 is expected to drop by a tenth, to 180.
            send(data, 0, "type=file;size=1; one\r\n");
            send(data, 100, "type=file;size=1; two\r\n");
            assertEquals("type=file;size=1; one\r\ntype=file;size=1; two\r\n", Jrftp.get_passive_response());
            assertEquals(180, Jrftp.TRY_TIMES_PASSIVE);
        }
    }

    @Test
    void aTransferShorterThanTheListedSizeIsAnError(@TempDir Path dir) throws Exception {
        try (Socket control = peer(c -> Jrftp.socketChannel = c); Socket data = peer(c -> Jrftp.socketPASV = c)) {
            // The peer sends three bytes and then closes the stream while the caller expects 10,
            // so the download must return ERROR.
            data.getOutputStream().write("abc".getBytes());
            data.close();
            assertEquals("ERROR", Jrftp.download_file(dir.resolve("f").toString(), 10L));
        }
    }
}
