/*
 * Drives the installer creator and the installer it builds through their Swing windows, using the
 * Okna helpers to find frames and answer dialogs. create() is the shared entry point. It launches
 * the creator, fills the file and location fields, presses the create button, and returns the text
 * of the message dialog after dismissing it with OK. The tests then check the results on disk: the
 * contents of installer.jar, the error cases that must leave no jar behind, and the compiled
 * output of a Java source. The last test loads the installer from the built jar and runs it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Testy kreatora i instalatora przez ich okna. Surefire startuje w target/, ze stubs/
 * na poczatku PATH i user.home w target/home.
 */
class InstallerCreatorTest {
    @TempDir
    Path dir;

    /** Startuje kreator, wypelnia jego pola, klika "Stworz Instalator" i zwraca komunikat */
    private static String create(String file, String location) throws Exception {
        // A new creator window opens on each call. The earlier one was disposed, so it is no
        // longer showing and Okna.window cannot pick it up again.
        InstallerCreator.main(new String[0]);
        Window creator = Okna.window(w -> w instanceof JFrame f && f.getTitle().equals("Kreator Instalatora"));
        List<JTextField> fields = Okna.all(creator, JTextField.class);
        // The fields are filled on the event thread and invokeAndWait finishes before the click is
        // queued, so the button handler always sees both values.
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(file);
            fields.get(1).setText(location);
        });
        Okna.click(creator, "Stworz Instalator");
        // The message text is read before OK is pressed. Okna.answer also marks the dialog as read
        // so later lookups skip it.
        String message = Okna.answer("OK");
        creator.dispose();
        return message;
    }

    private static String entry(JarFile jar, String name) throws Exception {
        // Decodes the entry with the default charset. A missing entry makes getEntry return null
        // and the test fails with an exception.
        return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes());
    }

    @Test
    void packsDataFileIntoInstallerJar() throws Exception {
        Path file = Files.writeString(dir.resolve("notatki.txt"), "pierwsza\ndruga\n");
        String location = dir.resolve("nowy folder").toString();
        Path installer = dir.resolve("installer.jar");

        // The creator's message must name the installer path. The jar is expected next to the
        // packed file, not in the install location.
        assertTrue(create(file.toString(), location).contains(installer.toString()));
        try (JarFile jar = new JarFile(installer.toFile())) {
            assertEquals("InstallerCreator", jar.getManifest().getMainAttributes().getValue("Main-Class"));
            assertNotNull(jar.getEntry("InstallerCreator.class"));
            // Exactly two lines with no trailing newline. The location keeps its space unquoted,
            // and only the file name, not its full path, is stored.
            assertEquals("install_location=" + location + "\nfile_name=notatki.txt", entry(jar, "config.txt"));
            assertArrayEquals(Files.readAllBytes(file), jar.getInputStream(jar.getEntry("data/notatki.txt")).readAllBytes());
        }
    }

    @Test
    void showsErrorWithoutFileOrForBadSource() throws Exception {
        // With an empty file path the message is this fixed text, and no installer.jar appears in
        // the working directory.
        assertEquals("Prosze wybrac plik do spakowania", create("", dir.toString()));
        assertFalse(Files.exists(Path.of("installer.jar")));

        // The class body is never closed, so compiling this source must fail and report an error
        // with the given prefix.
        Path source = Files.writeString(dir.resolve("Zly.java"), "public class Zly {");
        assertTrue(create(source.toString(), dir.toString()).startsWith("Blad podczas tworzenia instalatora: "));
        assertFalse(Files.exists(dir.resolve("installer.jar")));
    }

    @Test
    void compilesJavaSourceIntoJarBatAndInstaller() throws Exception {
        Path source = Files.writeString(dir.resolve("Witaj.java"),
            "public class Witaj { public static void main(String[] a) { System.out.println(\"Czesc\"); } }");

        // The message is ignored here. Compiling Witaj.java is expected to leave Witaj.class,
        // Witaj.bat and a runnable Witaj.jar beside the source.
        create(source.toString(), dir.toString());
        assertTrue(Files.exists(dir.resolve("Witaj.class")));
        assertTrue(Files.exists(dir.resolve("Witaj.bat")));
        // The jar must run on its own: "Czesc" on stdout proves the manifest names Witaj as its
        // main class.
        Process run = new ProcessBuilder("java", "-jar", dir.resolve("Witaj.jar").toString()).start();
        assertEquals("Czesc", new String(run.getInputStream().readAllBytes()).trim());
        try (JarFile jar = new JarFile(dir.resolve("installer.jar").toFile())) {
            assertTrue(entry(jar, "config.txt").endsWith("\nfile_name=Witaj.jar"));
            assertArrayEquals(Files.readAllBytes(dir.resolve("Witaj.jar")), jar.getInputStream(jar.getEntry("data/Witaj.jar")).readAllBytes());
        }
    }

    @Test
    void installerCopiesFileAndMakesShortcut() throws Exception {
        Path file = Files.writeString(dir.resolve("program.txt"), "dane programu");
        Path location = dir.resolve("programy/nowy");
        // The shortcut goes under user.home/Desktop. It is deleted first so that a file left by an
        // earlier run cannot satisfy the assertions.
        Path shortcut = Path.of(System.getProperty("user.home"), "Desktop", "program.lnk");
        Files.deleteIfExists(shortcut);
        create(file.toString(), location.toString());

        // Instalator startuje jak z installer.jar: klasa ladowana tylko z tego pliku
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("installer.jar").toUri().toURL()},
            ClassLoader.getPlatformClassLoader());
        // The platform class loader as parent keeps the test classpath out, so InstallerCreator is
        // loaded only from installer.jar. Casting the array to Object passes it as the single main
        // argument instead of spreading it as varargs.
        loader.loadClass("InstallerCreator").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        Okna.click(Okna.window(w -> w instanceof JFrame f && f.getTitle().equals("Instalator")), "Zainstaluj");
        // Zamkniecie komunikatu wywolaloby System.exit, wiec zostaje otwarty
        String message = Okna.answer(null);

        Path installed = location.resolve("program.txt");
        assertEquals("dane programu", Files.readString(installed));
        // The shortcut file must hold two lines: the installed file and the install directory.
        assertEquals(List.of(installed.toString(), location.toString()), Files.readAllLines(shortcut));
        assertTrue(message.contains(installed.toString()));
        // A backslash separator is expected in the shortcut path on any platform.
        assertTrue(message.contains("Desktop\\program.lnk"));
    }
}
