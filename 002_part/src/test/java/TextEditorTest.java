/*
 * Drives TextEditor as a user would: through main with an optional file argument, menu items,
 * buttons, the Escape key, and the file chooser. start() snapshots the open windows before calling
 * main and returns the editor window that was not in that snapshot. idle() flushes the Swing event
 * queue, and most tests call it after a click, which only queues doClick, before checking text,
 * titles or files. The print test goes further: it waits for the stub printer to finish writing a
 * PDF, then reads that PDF back with pdftotext and compares the words on each page.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Testy edytora przez jego menu, przycisk "Zamknij" i klawisz Escape.
 */
class TextEditorTest {
    @TempDir
    Path dir;

    /** Startuje edytor przez main i czeka na jego nowe okno */
    private static TextEditor start(String... args) throws Exception {
        // Editors from earlier start() calls in the same test stay open; the snapshot keeps them
        // from being returned again.
        List<Window> before = List.of(Window.getWindows());
        TextEditor.main(args);
        TextEditor editor = (TextEditor) Okna.window(w -> w instanceof TextEditor && !before.contains(w));
        // Lets any work that main queued on the event thread finish before the caller reads text
        // or title.
        idle();
        return editor;
    }

    private static JTextPane text(TextEditor editor) {
        // Takes the first JTextPane in layout order.
        return Okna.all(editor, JTextPane.class).get(0);
    }

    /** Czeka, az watek zdarzen wykona wszystko, co juz czeka w kolejce */
    private static void idle() throws Exception {
        // An empty task queued with invokeAndWait returns only after every event queued before it
        // has been handled.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Wybiera plik w otwartym oknie JFileChooser, a przy null je anuluje */
    private static void choose(File file) throws Exception {
        // Finds the newest unread window that holds a JFileChooser. Approving or cancelling is
        // done on the event thread, like a real button press.
        JFileChooser chooser = Okna.all(Okna.window(w -> !Okna.all(w, JFileChooser.class).isEmpty()),
            JFileChooser.class).get(0);
        SwingUtilities.invokeLater(() -> {
            if (file == null) {
                chooser.cancelSelection();
                return;
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        idle();
    }

    @Test
    void mainOpensFileFromArgument() throws Exception {
        Path file = Files.writeString(dir.resolve("list.word"), "Drogi Janie,\npisze do Ciebie.");
        TextEditor editor = start(file.toString());
        assertEquals("Drogi Janie,\npisze do Ciebie.", text(editor).getText());
        // Once a file is opened, the title is "Literka - " followed by the file's name without its
        // directory.
        assertEquals("Literka - list.word", editor.getTitle());

        // A path that does not exist opens an empty editor with the default title and no error
        // dialog.
        editor = start(dir.resolve("brak.word").toString());
        assertEquals("", text(editor).getText());
        assertEquals("Literka - Edytor tekstu", editor.getTitle());
    }

    @Test
    void openLoadsChosenFile() throws Exception {
        Path file = Files.writeString(dir.resolve("notatka.word"), "zakupy: chleb");
        TextEditor editor = start();
        Okna.click(editor, "Otworz");
        choose(file.toFile());
        assertEquals("zakupy: chleb", text(editor).getText());
        assertEquals("Literka - notatka.word", editor.getTitle());
    }

    @Test
    void saveAsksForNameOnceThenWritesSameFile() throws Exception {
        TextEditor editor = start();
        text(editor).setText("pierwsza wersja");
        Okna.click(editor, "Zapisz");
        // The name is given without an extension; the file is expected to be saved as tekst.word.
        choose(dir.resolve("tekst").toFile());
        Path saved = dir.resolve("tekst.word");
        assertEquals("pierwsza wersja", Files.readString(saved));
        assertEquals("Literka - tekst.word", editor.getTitle());

        text(editor).setText("druga wersja");
        // The second save must reuse tekst.word without opening the chooser; otherwise the file
        // would keep the first text.
        Okna.click(editor, "Zapisz");
        idle();
        assertEquals("druga wersja", Files.readString(saved));
    }

    @Test
    void newClearsTextAndTitle() throws Exception {
        TextEditor editor = start(Files.writeString(dir.resolve("stary.word"), "stary tekst").toString());
        Okna.click(editor, "Nowy");
        idle();
        assertEquals("", text(editor).getText());
        assertEquals("Literka - Edytor tekstu", editor.getTitle());
    }

    @Test
    void exitAsksToSave() throws Exception {
        Path file = Files.writeString(dir.resolve("plik.word"), "przed");
        TextEditor editor = start(file.toString());
        text(editor).setText("po");
        Okna.click(editor, "Zamknij");
        // Cancel in the save prompt must leave the window open.
        Okna.answer("Cancel");
        idle();
        assertTrue(editor.isDisplayable());
        Okna.click(editor, "Wyjscie");
        // No closes the window without saving, so the file still reads "przed".
        Okna.answer("No");
        idle();
        assertFalse(editor.isDisplayable());
        assertEquals("przed", Files.readString(file));

        TextEditor second = start(file.toString());
        JTextPane pane = text(second);
        pane.setText("po");
        // Escape is sent as a raw KEY_PRESSED event to the text pane on the event thread.
        SwingUtilities.invokeLater(() -> pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        // Yes saves "po" to the opened file before the window closes.
        Okna.answer("Yes");
        idle();
        assertFalse(second.isDisplayable());
        assertEquals("po", Files.readString(file));

        // Zapis przy wyjsciu anulowany w oknie wyboru pliku: tekst i okno zostaja
        TextEditor third = start();
        Okna.click(third, "Zamknij");
        Okna.answer("Yes");
        // Cancelling the chooser during save-on-exit must abort the exit.
        choose(null);
        assertTrue(third.isDisplayable());
    }

    @Test
    void cutCopyPasteGoThroughClipboard() throws Exception {
        TextEditor editor = start();
        JTextPane pane = text(editor);
        pane.setText("ab cd");
        // Copy "ab", then paste at the end: "ab cd" becomes "ab cdab". Cutting "ab " leaves "cdab"
        // with the caret at 0, so the next paste restores "ab cdab".
        pane.select(0, 2);
        Okna.click(editor, "Kopiuj");
        idle();
        pane.setCaretPosition(5);
        Okna.click(editor, "Wklej");
        idle();
        assertEquals("ab cdab", pane.getText());
        pane.select(0, 3);
        Okna.click(editor, "Wytnij");
        idle();
        assertEquals("cdab", pane.getText());
        Okna.click(editor, "Wklej");
        idle();
        assertEquals("ab cdab", pane.getText());
    }

    @Test
    void printKeepsAllTextOnPages() throws Exception {
        // A 200-word paragraph, about forty short lines and a 150-character run with no spaces
        // make the document span at least two pages.
        String paragraph = IntStream.rangeClosed(1, 200).mapToObj(i -> "slowo" + i).collect(Collectors.joining(" "));
        String document = "Pierwsza linia\n\nPo pustej linii\n"
            + IntStream.rangeClosed(4, 40).mapToObj(i -> "linia " + i + "\n").collect(Collectors.joining())
            + paragraph + " " + "x".repeat(150) + "\nOstatnia linia";
        TextEditor editor = start();
        text(editor).setText(document);
        // The mtime comparison below uses a point one second before the click as its margin.
        long started = System.currentTimeMillis() - 1000;
        Okna.click(editor, "Drukuj");
        // Okno drukowania Javy
        Okna.click(Okna.window(w -> Okna.all(w, JButton.class).stream().anyMatch(b -> b.getText().equals("Print"))),
            "Print");

        // Drukarka zastepcza (stubs/printer.sh) zapisuje strony jako PDF w ~/PDF; czeka na koniec zadania
        Path out = Files.createDirectories(Path.of(System.getProperty("user.home"), "PDF"));
        Path pdf = null;
        // Polls every 100 ms, for at most 600 tries or about 60 s, until a new PDF exists and
        // lpstat -o lists no pending jobs. If none appears, pdf stays null.
        for (int tries = 0; tries < 600 && (pdf == null || !output("lpstat", "-o").isEmpty()); tries++) {
            Thread.sleep(100);
            try (Stream<Path> files = Files.list(out)) {
                pdf = files.filter(f -> f.toFile().lastModified() >= started).findFirst().orElse(null);
            }
        }
        // pdftotext separates pages with form feeds, so pages[0] is page one; -layout keeps the
        // blank line between the first two lines.
        String[] pages = output("pdftotext", "-layout", pdf.toString(), "-").split("\f");
        assertTrue(pages[0].contains("Pierwsza linia\n\nPo pustej linii"), pages[0]);
        assertTrue(pages[0].contains("Strona 1"));
        assertTrue(pages[1].contains("Strona 2"));
        // Collects every slowo token and the last line, in order, across all pages. Equality shows
        // that each word printed exactly once with none lost at a page break.
        assertEquals(paragraph + " Ostatnia linia", String.join(" ", Pattern.compile("slowo\\d+|Ostatnia linia")
            .matcher(String.join("", pages)).results().map(MatchResult::group).toList()));
    }

    private static String output(String... command) throws Exception {
        // Reads the command's stdout to its end with the default charset; stderr is not read.
        return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes());
    }
}
