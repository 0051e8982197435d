/*
 * Boots a headless MicroEmulator on a daemon thread once per JVM and blocks until its record store
 * and JSR-75 file APIs answer, so tests can call them directly. A static flag, guarded by the
 * class lock, makes a second start() return at once. user.home is pointed at a fresh temporary
 * directory before the emulator runs, and a shutdown hook deletes that tree.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.rms.RecordStore;

/**
 * Starts MicroEmulator once per JVM, headless, in the test class loader: RMS in memory and JSR-75
 * FileConnection rooted under a temporary user.home, removed when the JVM exits.
 */
final class Emulator {

    /**
     * Read and written only inside synchronized start(), so the class lock guards it.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Path home = Files.createTempDirectory("emu-home");
        System.setProperty("user.home", home.toString());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> s = Files.walk(home)) {
                // Reverse order deletes each entry before the directory holding it, because
                // File.delete fails on a non-empty directory.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (Exception e) {
                // best effort
            }
        }));
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem" }));
        t.setDaemon(true);
        t.start();
        // Polls every 50 ms and gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!ready()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("MicroEmulator did not start");
            }
            Thread.sleep(50);
        }
        started = true;
    }

    private static boolean ready() {
        try {
            RecordStore.openRecordStore("probe", true).closeRecordStore();
        } catch (Throwable e) {
            return false;
        }
        // A record store must open first; the FileConnection version property must also be set,
        // which shows the FileSystem implementation passed with --impl is loaded.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }
}
