/*
 * Runs the bootstrap in a separate JVM, writes a binary launch payload to its standard input and
 * checks the exit code and the exact text on standard output and standard error. run builds that
 * payload as a header, a version, an argument count and then each argument as a byte length
 * followed by its UTF-8 bytes. It can truncate the payload or pad it with zeros. Every run also
 * asserts that the token never appears in either stream. The tests cover launching two accepted
 * entry classes, refusing bad payloads with one error line, and redacting what a compiled failing
 * game prints.
 */
package alvavio.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

class MainTest {
    static final String GAME = "net.minecraft.client.main.Main";
    /**
     * A 64-character lowercase hex string; the uppercase refusal case expects only this exact form
     * to be accepted.
     */
    static final String TOKEN = "0123456789abcdef".repeat(4);
    static final String[] LAUNCH = {"--username", "Steve", "--accessToken", TOKEN, "--version", "1.20"};

    record Run(int code, String out, String err) {}

    /** Starts the bootstrap as the launcher does; the payload goes {@code cut} bytes short, or zero-padded. */
    static Run run(String classPath, String entry, int version, int cut, String... arguments) throws Exception {
        // Output goes to files rather than pipes, so a child printing a megabyte never blocks
        // while this thread is still writing input or waiting.
        var out = File.createTempFile("out", null);
        var err = File.createTempFile("err", null);
        // classPath is prepended verbatim, so a non-empty value must end with a path separator;
        // the relative target paths assume the project root as working directory.
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath + "target/classes" + File.pathSeparator + "target/test-classes",
                "alvavio.bootstrap.Main", entry).redirectOutput(out).redirectError(err).start();
        var payload = new ByteArrayOutputStream();
        var data = new DataOutputStream(payload);
        data.writeInt(0x4b524159);
        data.writeInt(version);
        data.writeInt(arguments.length);
        for (var argument : arguments) {
            var bytes = argument.getBytes(StandardCharsets.UTF_8);
            data.writeInt(bytes.length);
            data.write(bytes);
        }
        try (var stdin = process.getOutputStream()) {
            // Arrays.copyOf truncates or zero-pads, so a cut of 1 drops the last byte and a cut of
            // -1 appends one zero byte. Closing the stream ends the child's input.
            stdin.write(Arrays.copyOf(payload.toByteArray(), payload.size() - cut));
        } catch (IOException refusedEarly) {
            // The bootstrap may exit before it has read the whole payload.
        }
        // waitFor comes first so the files hold the child's complete output before they are read.
        var run = new Run(process.waitFor(), Files.readString(out.toPath()), Files.readString(err.toPath()));
        out.delete();
        err.delete();
        assertFalse((run.out + run.err).contains(TOKEN), "token shown");
        return run;
    }

    @ParameterizedTest
    @ValueSource(strings = {GAME, "cpw.mods.bootstraplauncher.BootstrapLauncher"})
    void launchesEitherEntryClassWithArgumentsInOrder(String entry) throws Exception {
        var run = run("", entry, 1, 0, LAUNCH);
        assertEquals(0, run.code);
        // Arguments keep their order; only the value after --accessToken is replaced.
        assertEquals(entry + " stand-in: --username Steve --accessToken [REDACTED] --version 1.20\n", run.out);
    }

    static Stream<Arguments> refusals() {
        // Six LAUNCH arguments plus 507 copies of "x" give 513 arguments.
        var many = Arrays.copyOf(LAUNCH, 513);
        Arrays.fill(many, LAUNCH.length, 513, "x");
        // Each row is the entry class, version, cut, arguments and the simple exception name
        // expected after the failure prefix.
        return Stream.of(
                Arguments.of("java.lang.Object", 1, 0, LAUNCH, "IOException"),
                Arguments.of(GAME, 2, 0, LAUNCH, "IOException"),
                Arguments.of(GAME, 1, 0, many, "IOException"),
                Arguments.of(GAME, 1, 0, new String[] {"--accessToken", TOKEN, "x".repeat(65537)}, "IOException"),
                Arguments.of(GAME, 1, 0, new String[] {"--accessToken", TOKEN, "a\0b"}, "IOException"),
                Arguments.of(GAME, 1, 0, new String[] {"--accessToken", TOKEN.toUpperCase()}, "IOException"),
                Arguments.of(GAME, 1, 1, LAUNCH, "EOFException"));
    }

    @ParameterizedTest
    @MethodSource("refusals")
    void refusesBadLaunchWithOneLine(String entry, int version, int cut, String[] arguments, String failure)
            throws Exception {
        var run = run("", entry, version, cut, arguments);
        assertEquals(1, run.code);
        // The error stream must hold exactly this one line, with no stack trace.
        assertEquals("ALVAVIO_GAME_START_FAILED: " + failure + "\n", run.err);
    }

    @Test
    void redactsWhatAFailingGamePrints(@TempDir Path game) throws Exception {
        // The game leaks the token through stderr, reads a property and one stdin byte, prints a
        // 1,048,577-character line, then throws with the token as its message.
        var source = Files.writeString(game.resolve("Main.java"), """
                package net.minecraft.client.main;
                public class Main { public static void main(String[] a) throws Exception {
                    System.err.println("token " + a[1]);
                    System.out.println("property " + System.getProperty("alvavio.gameToken"));
                    System.out.println("stdin " + System.in.read());
                    System.out.println("x".repeat(1048577));
                    throw new IllegalStateException(a[1]); } }""");
        // The compiled class sits first on the class path, so it is found before any other class
        // of the same name.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", game.toString(),
                source.toString()));
        var run = run(game + File.pathSeparator, GAME, 1, -1, "--accessToken", TOKEN);
        assertEquals(1, run.code);
        assertEquals("token [REDACTED]\nALVAVIO_GAME_START_FAILED: IllegalStateException\n", run.err);
        // "stdin -1" shows the game sees end of input, so the padding zero byte is never delivered
        // to it.
        assertEquals("property [REDACTED]\nstdin -1\n[oversized log line omitted]\n", run.out);
    }
}
