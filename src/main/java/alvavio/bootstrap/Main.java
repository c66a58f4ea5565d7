/*
 * Starts one of two permitted game entry classes, taking the game's argument list from stdin
 * instead of the command line. main checks the framed argument stream and requires a 64-character
 * lowercase hex value after "--accessToken". It stores that value as a system property and wraps
 * stdout and stderr in RedactedLines so the value is masked in printed lines. It then calls the
 * chosen class's main by reflection. Any failure prints only an exception class name with a fixed
 * prefix and exits with status 1.
 */
package alvavio.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

public final class Main {
    private static final Set<String> MAINS = Set.of(
            "cpw.mods.bootstraplauncher.BootstrapLauncher",
            "net.minecraft.client.main.Main");

    public static void main(String[] args) {
        // Captured before System.setErr replaces it, so failure reports go straight to the
        // original stderr.
        var err = System.err;
        try {
            if (args.length != 1 || !MAINS.contains(args[0])) {
                throw new IOException("Unsupported game entry point");
            }
            // Game arguments arrive on stdin: magic "KRAY", protocol version, count, then length-prefixed UTF-8 strings
            var input = new DataInputStream(System.in);
            if (input.readInt() != 0x4b524159 || input.readInt() != 1) {
                throw new IOException("Invalid launch protocol");
            }
            int count = input.readInt();
            int total = 0;
            // The minimum of 2 leaves room for "--accessToken" and its value.
            if (count < 2 || count > 512) {
                throw new IOException("Invalid argument count");
            }
            var arguments = new String[count];
            for (int index = 0; index < count; index++) {
                int length = input.readInt();
                // Lengths are summed before reading, so sixteen 65536-byte strings reach exactly
                // 1048576 and pass, while a seventeenth fails before any bytes are read.
                total += length;
                if (length < 0 || length > 65536 || total > 1048576) {
                    throw new IOException("Launch payload too large");
                }
                // readNBytes returns a shorter array at end of stream, which marks truncated
                // input.
                byte[] buffer = input.readNBytes(length);
                if (buffer.length != length) {
                    throw new EOFException();
                }
                arguments[index] = new String(buffer, StandardCharsets.UTF_8);
                Arrays.fill(buffer, (byte) 0);
                if (arguments[index].indexOf(0) >= 0) {
                    throw new IOException("Invalid argument");
                }
            }
            // Only the first "--accessToken" is checked.
            int tokenIndex = Arrays.asList(arguments).indexOf("--accessToken");
            if (tokenIndex < 0 || tokenIndex + 1 >= count
                    || !arguments[tokenIndex + 1].matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid game credential");
            }
            String token = arguments[tokenIndex + 1];
            System.setProperty("alvavio.gameToken", token);
            // Keep the access token out of anything the game prints
            System.setOut(new PrintStream(
                    new RedactedLines(System.out, token), true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(
                    new RedactedLines(System.err, token), true, StandardCharsets.UTF_8));
            // The game gets an empty stdin rather than the launch stream.
            System.setIn(InputStream.nullInputStream());
            // The null receiver requires a static main, and the Object cast passes the array as
            // one argument instead of spreading it as varargs.
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) arguments);
        } catch (Throwable e) {
            // Only simple class names are printed, never messages; for a failure inside the game's
            // main, the cause's type is shown.
            err.println("ALVAVIO_GAME_START_FAILED: " + (e instanceof InvocationTargetException
                    ? e.getCause().getClass().getSimpleName() : e.getClass().getSimpleName()));
            System.exit(1);
        }
    }

    /** Buffers output per line and replaces the token before passing each line on. */
    private static final class RedactedLines extends OutputStream {
        private final PrintStream target;
        private final String token;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        /**
         * Set once a line reaches 1048576 bytes; later bytes are dropped until the newline, which
         * prints a placeholder instead.
         */
        private boolean oversized;

        RedactedLines(PrintStream target, String token) {
            this.target = target;
            this.token = token;
        }

        @Override public synchronized void write(int b) {
            // Replacing per whole line matches a token even when its bytes arrive across separate
            // writes.
            if (b == '\n') {
                target.println(oversized ? "[oversized log line omitted]"
                        : line.toString(StandardCharsets.UTF_8).replace(token, "[REDACTED]"));
                line.reset();
                oversized = false;
            } else if (line.size() < 1_048_576) {
                line.write(b);
            } else {
                oversized = true;
            }
        }

        /**
         * Bytes pass through write(int), so line splitting and the size cap stay in one place.
         */
        @Override public synchronized void write(byte[] buffer, int offset, int length) {
            for (int k = offset; k < offset + length; k++) {
                write(buffer[k]);
            }
        }

        /**
         * A partial line still in the buffer is not emitted here, only on its newline.
         */
        @Override public void flush() {
            target.flush();
        }
    }

}
