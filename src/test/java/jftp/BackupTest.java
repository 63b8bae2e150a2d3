/*
 * Runs the program end to end. Each test builds a small tree in a temporary folder, starts
 * pyftpdlib on a free port with one user and the "srv" folder as root, and launches jftp.Jrftp in
 * a separate JVM with backup arguments. It then compares the backup folder with the served folder
 * byte for byte. Both processes write their output to log files, which the assertions read. Tests
 * that need a server call startServer before the backup, and stopServer ends the server after each
 * test.
 */
package jftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job run as its users run it: a fresh JVM against a local pyftpdlib server that serves the
 * folder "www" of a small tree.
 */
class BackupTest {

    /**
     * remote is the served folder and local is the backup target that the program creates; both
     * sit under the per-test temporary folder.
     */
    @TempDir Path dir;
    Path remote;
    Path local;
    int port;
    Process server;

    @BeforeEach
    void makeTree() throws IOException {
        remote = dir.resolve("srv/www");
        local = dir.resolve("backup");
        Files.createDirectories(remote.resolve("a/b"));
        Files.writeString(remote.resolve("top.txt"), "top\n");
        Files.writeString(remote.resolve("a/b/deep.txt"), "deep\n");
        // Names with a non-ASCII letter, spaces and '=' check that file names come through the
        // listing and the download unchanged.
        Files.writeString(remote.resolve("a/b/café.txt"), "UTF-8 name\n");
        Files.writeString(remote.resolve("a/b/font size=12.txt"), "'=' in the name\n");
        byte[] data = new byte[300000];
        // A fixed seed gives the same 300000 bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(data);
        Files.write(remote.resolve("a/bin.dat"), data);
        // Binding port 0 asks the system for a free port. The socket is closed at once so the
        // server can take that port, which leaves a small chance that another process takes it
        // first.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            // waitFor makes sure the process has ended before the temporary folder is deleted.
            server.waitFor();
        }
    }

    void startServer() throws Exception {
        // The server root is "srv", so the tree is reachable as "/www", and server.log feeds the
        // failure message.
        server = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-p", "" + port,
                "-d", dir.resolve("srv").toString(), "-u", "user", "-P", "secret")
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        // Polls for up to about ten seconds (100 tries, 100 ms apart) until the port accepts a
        // connection.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("pyftpdlib did not start: " + Files.readString(dir.resolve("server.log")));
    }

    Process start(String... extra) throws IOException {
        // Uses the test's own Java and the compiled classes under target/classes, so the tests
        // must run from the project root after compilation.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "jftp.Jrftp"));
        cmd.addAll(List.of(extra));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("run.log").toFile()).start();
    }

    String finish(Process program) throws Exception {
        // A 240-second limit keeps a hung program from blocking the suite, and the log is shown
        // when it fails.
        if (!program.waitFor(240, TimeUnit.SECONDS)) {
            program.destroyForcibly();
            fail("the program did not end: " + Files.readString(dir.resolve("run.log")));
        }
        return Files.readString(dir.resolve("run.log"));
    }

    String[] backupArgs(String... extra) {
        // The order is local path, remote path, host, user, password, then options. The remote
        // path follows the current name of the served folder.
        List<String> args = new ArrayList<>(List.of(local.toString(), "/" + remote.getFileName(), "127.0.0.1", "user", "secret",
                "-p", "" + port));
        args.addAll(List.of(extra));
        return args.toArray(new String[0]);
    }

    String backup(String... extra) throws Exception {
        return finish(start(backupArgs(extra)));
    }

    static Set<String> tree(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            // Relative names in a sorted set make the comparison independent of walk order, and
            // the root itself is left out.
            return walk.filter(p -> !p.equals(root)).map(p -> root.relativize(p).toString())
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    void assertMirrored() throws IOException {
        assertEquals(tree(remote), tree(local));
        for (String name : tree(remote)) {
            if (Files.isRegularFile(remote.resolve(name))) {
                // mismatch returns -1 only when both files have the same content.
                assertEquals(-1, Files.mismatch(remote.resolve(name), local.resolve(name)), name);
            }
        }
    }

    @Test
    void mirrorsTheTreeIntoANewFolder() throws Exception {
        // Renaming before the server starts makes the remote path "/www (1) [a]", so spaces,
        // parentheses and brackets reach the program.
        remote = Files.move(remote, remote.resolveSibling("www (1) [a]"));
        startServer();
        String out = backup();
        assertMirrored();
        // A server that is up from the start gives 0 here, while the late-server test expects 1.
        assertTrue(out.strip().endsWith("Backup completed, number connections: 0"), out);
    }

    @Test
    void rerunKeepsFilesOfEqualSizeAndFetchesTheRest() throws Exception {
        startServer();
        backup();
        // The new text is 16 bytes against the served 4, so the sizes differ and the file must be
        // fetched again. bin.dat keeps its size and is reported as already present.
        Files.writeString(local.resolve("top.txt"), "changed locally\n");
        Files.delete(local.resolve("a/b/deep.txt"));
        String out = backup();
        assertTrue(out.contains("a/bin.dat - Already Exist!"), out);
        assertMirrored();
    }

    @Test
    void skipsTheNamedFolderAndFile() throws Exception {
        startServer();
        // Skip paths are written as the server sees them, under "/www". Skipping a/b also leaves
        // out its three files.
        String out = backup("-s", "/www/a/b", "/www/top.txt");
        assertEquals(Set.of("a", "a/bin.dat"), tree(local));
        assertTrue(out.contains("SKIP: /www/a/b"), out);
    }

    @Test
    void fewerThanFiveArgumentsPrintUsage() throws Exception {
        // Four arguments, one short of the five required.
        String out = finish(start(local.toString(), "/www", "127.0.0.1", "user"));
        assertTrue(out.startsWith("Parameters: local_path remote_path host"), out);
        // Printing the usage text must not create the backup folder.
        assertFalse(Files.exists(local));
    }

    @Test
    void reconnectsWhenTheServerComesUpLate() throws Exception {
        Process program = start(backupArgs());
        // The program starts 1.5 seconds before the server, so its first connection attempt fails
        // and it must try again.
        Thread.sleep(1500);
        startServer();
        String out = finish(program);
        assertTrue(out.contains("number connections: 1"), out);
        assertMirrored();
    }
}
