import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TextEditor extends JFrame {
    
    // Komponenty interfejsu
    private JTextPane textArea;
    private JMenuBar menuBar;
    private JFileChooser fileChooser;
    /**
     * Null means the text has no file yet, so Save falls through to Save As.
     */
    private String currentFile = null;
    
    /**
     * Konstruktor - inicjalizuje główne okno aplikacji
     */
    public TextEditor() {
        setTitle("Literka - Edytor tekstu");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        initComponents();
        
        // Ustawienie okna na pełny ekran
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        
        // Ukrycie pasku tytułowego i przycisków
        setUndecorated(true);
        
        // Dodanie własnego przycisku zamykania
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        topPanel.setBackground(new Color(240, 240, 240)); // Jasnoszary
        
        JButton closeButton = new JButton("Zamknij");
        closeButton.addActionListener(e -> exitApplication());
        topPanel.add(closeButton);
        
        getContentPane().add(topPanel, BorderLayout.NORTH);
    }
    
    /**
     * Inicjalizacja komponentów interfejsu
     */
    private void initComponents() {
        // Inicjalizacja pola tekstowego
        textArea = new JTextPane();
        textArea.setFont(new Font("Consolas", Font.PLAIN, 14));
        JScrollPane scrollPane = new JScrollPane(textArea);
        add(scrollPane, BorderLayout.CENTER);
        
        // Inicjalizacja paska menu
        menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        
        // Menu Plik
        JMenu fileMenu = new JMenu("Plik");
        menuBar.add(fileMenu);
        
        // Opcje menu Plik
        JMenuItem newItem = new JMenuItem("Nowy");
        JMenuItem openItem = new JMenuItem("Otworz");
        JMenuItem saveItem = new JMenuItem("Zapisz");
        JMenuItem saveAsItem = new JMenuItem("Zapisz jako");
        JMenuItem printItem = new JMenuItem("Drukuj");
        JMenuItem exitItem = new JMenuItem("Wyjscie");
        
        fileMenu.add(newItem);
        fileMenu.add(openItem);
        fileMenu.add(saveItem);
        fileMenu.add(saveAsItem);
        fileMenu.addSeparator();
        fileMenu.add(printItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
        
        // Menu Edycja
        JMenu editMenu = new JMenu("Edycja");
        menuBar.add(editMenu);
        
        // Opcje menu Edycja
        JMenuItem cutItem = new JMenuItem("Wytnij");
        JMenuItem copyItem = new JMenuItem("Kopiuj");
        JMenuItem pasteItem = new JMenuItem("Wklej");
        
        editMenu.add(cutItem);
        editMenu.add(copyItem);
        editMenu.add(pasteItem);
        
        // Inicjalizacja okna wyboru pliku z filtrem na pliki .word
        fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Pliki WORD (*.word)", "word");
        fileChooser.setFileFilter(filter);
        
        // Ustawienie obsługi zdarzeń
        newItem.addActionListener(e -> newDocument());
        openItem.addActionListener(e -> openDocument());
        saveItem.addActionListener(e -> saveDocument());
        saveAsItem.addActionListener(e -> saveDocumentAs());
        printItem.addActionListener(e -> printDocument());
        exitItem.addActionListener(e -> exitApplication());
        
        // Ustawienie obsługi zdarzeń dla operacji edycji
        cutItem.addActionListener(e -> textArea.cut());
        copyItem.addActionListener(e -> textArea.copy());
        pasteItem.addActionListener(e -> textArea.paste());
        
        // Dodanie skrótu klawiszowego Escape do zamknięcia programu
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        AbstractAction escapeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exitApplication();
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape fire even while the text pane holds focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKey, "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);
    }
    
    /**
     * Tworzenie nowego dokumentu
     */
    private void newDocument() {
        textArea.setText("");
        currentFile = null;
        setTitle("Literka - Edytor tekstu");
    }
    
    /**
     * Otwieranie istniejącego dokumentu
     */
    private void openDocument() {
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // read replaces the whole document. currentFile changes only if reading completes.
                textArea.read(reader, null);
                currentFile = file.getAbsolutePath();
                setTitle("Literka - " + file.getName());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, 
                    "Blad podczas otwierania pliku: " + e.getMessage(),
                    "Blad", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Zapisywanie dokumentu do bieżącego pliku
     */
    private boolean saveDocument() {
        if (currentFile == null) {
            return saveDocumentAs();
        } else {
            return saveFile(new File(currentFile));
        }
    }
    
    /**
     * Zapisywanie dokumentu do nowego pliku
     */
    private boolean saveDocumentAs() {
        // The suggested name is reset on every Save As, replacing the last chosen file.
        fileChooser.setSelectedFile(new File("Nowy dokument.word"));
        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // Dodaj rozszerzenie .word jeśli nie zostało podane
            if (!file.getName().toLowerCase().endsWith(".word")) {
                file = new File(file.getAbsolutePath() + ".word");
            }
            return saveFile(file);
        }
        return false;
    }
    
    /**
     * Zapisywanie zawartości do pliku
     */
    private boolean saveFile(File file) {
        // FileWriter truncates an existing file as soon as it is opened.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            textArea.write(writer);
            // The path and title change only after the write succeeds; on an IOException they keep
            // their previous values.
            currentFile = file.getAbsolutePath();
            setTitle("Literka - " + file.getName());
            return true;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, 
                "Blad podczas zapisywania pliku: " + e.getMessage(),
                "Blad", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    

    
    /**
     * Drukowanie dokumentu
     */
    private void printDocument() {
        PrintJob printJob = getToolkit().getPrintJob(this, "Drukowanie", null);
        if (printJob != null) {
            Graphics g = printJob.getGraphics();
            if (g != null) {
                try {
                    String text = textArea.getText();
                    Font font = new Font("Consolas", Font.PLAIN, 12);
                    g.setFont(font);
                    FontMetrics fm = g.getFontMetrics();
                    int lineHeight = fm.getHeight();
                    int margin = 50;
                    
                    // Calculate page dimensions
                    Dimension pageSize = printJob.getPageDimension();
                    int printableHeight = pageSize.height - (2 * margin);
                    // For example, a page 792 high with a 50 margin gives 692 printable; with a
                    // line height of 14 that is 49 lines per page.
                    int linesPerPage = printableHeight / lineHeight;
                    int printableWidth = pageSize.width - (2 * margin);
                    
                    // Split text into paragraphs
                    String[] paragraphs = text.split("\n");
                    int currentLine = 0;
                    int currentPage = 1;
                    
                    while (currentLine < paragraphs.length) {
                        // The first page is drawn on the Graphics taken above; each further
                        // getGraphics call starts a new page, and disposing it sends that page to
                        // the printer.
                        if (currentPage > 1) g = printJob.getGraphics();
                        if (g != null) {
                            g.setFont(font);
                            int y = margin;
                            
                            int i = 0;
                            while (i < linesPerPage && currentLine < paragraphs.length) {
                                String paragraph = paragraphs[currentLine];
                                
                                // Handle word wrap; an empty line still takes one line
                                do {
                                    String line = getLineFittingWidth(paragraph, fm, printableWidth);
                                    g.drawString(line, margin, y);
                                    y += lineHeight;
                                    
                                    i++;
                                    
                                    paragraph = paragraph.substring(line.length());
                                    if (paragraph.length() > 0) {
                                        // The four-space indent counts toward the width of the
                                        // next line, because getLineFittingWidth measures it along
                                        // with the text.
                                        paragraph = "    " + paragraph; // Add indentation for wrapped lines
                                    }
                                } while (paragraph.length() > 0 && i < linesPerPage);
                                
                                // A paragraph cut at the page end goes on at the next page's top
                                paragraphs[currentLine] = paragraph;
                                if (paragraph.length() > 0) break;
                                currentLine++;
                                if (i >= linesPerPage) break;
                            }
                            
                            // Add page number
                            String pageText = "Strona " + currentPage;
                            int pageTextWidth = fm.stringWidth(pageText);
                            // This centres the number horizontally: a page 612 wide and a label 40
                            // wide give x = 286. It sits one margin above the bottom edge.
                            g.drawString(pageText, (pageSize.width - pageTextWidth) / 2, 
                                       pageSize.height - margin);
                            
                            g.dispose();
                            currentPage++;
                        }
                    }
                } finally {
                    g.dispose();
                }
            }
            printJob.end();
        }
    }
    
    /**
     * Helper method to get a line that fits within the given width
     */
    private String getLineFittingWidth(String text, FontMetrics fm, int maxWidth) {
        int width = 0;
        int charCount = 0;
        
        while (charCount < text.length()) {
            width += fm.charWidth(text.charAt(charCount));
            if (width <= maxWidth) {
                charCount++;
            } else {
                // A single character wider than maxWidth is still returned, so the caller's
                // substring always advances and the wrap loop cannot stall.
                if (charCount == 0) charCount = 1; // Ensure at least one character
                break;
            }
        }
        
        // Try to break at last space if possible
        if (charCount < text.length()) {
            int lastSpace = text.substring(0, charCount).lastIndexOf(' ');
            // A space within the leading indent is passed over, so the returned line holds text
            // and the remainder gets shorter. The break falls before the space, so the remainder
            // starts with that space. For example, if "ab cd" fits only four characters,
            // charCount is 4, lastSpace is 2 and "ab" is returned.
            if (lastSpace > 0 && !text.substring(0, lastSpace).isBlank()) {
                return text.substring(0, lastSpace);
            }
        }
        
        return charCount < text.length() ? text.substring(0, charCount) : text;
    }
    
    /**
     * Zamykanie aplikacji z potwierdzeniem
     */
    private void exitApplication() {
        int choice = JOptionPane.showConfirmDialog(
            this,
            "Czy chcesz zapisac zmiany przed wyjsciem?",
            "Potwierdzenie",
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE
        );
        
        // Cancel, or closing the dialog, matches neither branch and leaves the window open.
        if (choice == JOptionPane.YES_OPTION) {
            // The frame is disposed, only once the text is saved, rather than System.exit being
            // called. The program ends once no windows remain displayable.
            if (saveDocument()) dispose();
        } else if (choice == JOptionPane.NO_OPTION) {
            dispose();
        }
    }
    
    public static void main(String[] args) {
        // Loading the argument file inside invokeLater keeps every text pane access on the event
        // dispatch thread.
        SwingUtilities.invokeLater(() -> {
            try {
                // Set system look and feel
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                
                TextEditor editor = new TextEditor();
                
                // Obsługa otwierania pliku przekazanego jako argument
                if (args.length > 0) {
                    File file = new File(args[0]);
                    // A missing file is ignored without any message, and the editor opens empty.
                    if (file.exists()) {
                        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                            editor.textArea.read(reader, null);
                            editor.currentFile = file.getAbsolutePath();
                            editor.setTitle("Literka - " + file.getName());
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(editor, 
                                "B\u0139\u201a\u00c4\u2026d podczas otwierania pliku: " + e.getMessage(),
                                "B\u0139\u201a\u00c4\u2026d", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                
                editor.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
