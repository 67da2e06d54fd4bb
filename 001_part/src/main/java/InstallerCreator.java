/*
 * Builds and runs self-contained installer JARs with Swing, in one of two modes that main picks
 * from the name of the file the class was loaded from. In builder mode the user picks a file and a
 * target folder. createInstaller then writes installer.jar next to that file, holding this class,
 * a config.txt of two key=value lines and the file under data/. A .java source is first compiled
 * and packed into a runnable JAR with its own .bat launcher. In installer mode showInstallerWindow
 * reads config.txt back from its own JAR, copies the data/ entry into the configured folder and
 * runs a generated PowerShell script that puts a .lnk on the desktop. The config keys and the
 * data/ prefix written by createInstaller must match the ones parsed by the installer.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * One class serves both as the builder frame and as host of the installer window; in installer
 * mode the frame is constructed but never made visible.
 */
public class InstallerCreator extends JFrame {
    /**
     * Target folder that createInstaller writes into config.txt as install_location; unlike the
     * file field it stays editable, so a typed path is accepted as well as a chosen one.
     */
    private JTextField installLocationField;
    /**
     * Absolute path of the file to pack; it is read-only, so only the Browse chooser fills it.
     */
    private JTextField filePathField;
    
    public InstallerCreator() {
        setTitle("Kreator Instalatora");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(600, 250);
        setLocationRelativeTo(null);
        
        // Główny panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // Panel z polami wyboru pliku i lokalizacji
        JPanel contentPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        
        // Panel wyboru pliku
        JPanel filePanel = new JPanel(new BorderLayout(5, 0));
        filePathField = new JTextField();
        filePathField.setEditable(false);
        JButton browseButton = new JButton("Przegladaj");
        filePanel.add(new JLabel("Wybierz plik:"), BorderLayout.NORTH);
        filePanel.add(filePathField, BorderLayout.CENTER);
        filePanel.add(browseButton, BorderLayout.EAST);
        
        // Panel lokalizacji instalacji
        JPanel locationPanel = new JPanel(new BorderLayout(5, 0));
        // The default joins user.home and Desktop with a backslash, so it names the desktop folder
        // in Windows path form; the installer builds its shortcut folder the same way.
        installLocationField = new JTextField(System.getProperty("user.home") + "\\Desktop");
        JButton locationButton = new JButton("Wybierz");
        locationPanel.add(new JLabel("Lokalizacja instalacji:"), BorderLayout.NORTH);
        locationPanel.add(installLocationField, BorderLayout.CENTER);
        locationPanel.add(locationButton, BorderLayout.EAST);
        
        contentPanel.add(filePanel);
        contentPanel.add(locationPanel);
        
        // Panel przycisków
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton createButton = new JButton("Stworz Instalator");
        JButton cancelButton = new JButton("Anuluj");
        buttonPanel.add(createButton);
        buttonPanel.add(cancelButton);
        
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
        
        // Listenery
        browseButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                filePathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
            }
        });
        
        locationButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                installLocationField.setText(fileChooser.getSelectedFile().getAbsolutePath());
            }
        });
        
        createButton.addActionListener(e -> {
            // The file and the install location are both required; the location is written to
            // the config as typed.
            if (filePathField.getText().isEmpty()) {
                JOptionPane.showMessageDialog(this, 
                    "Prosze wybrac plik do spakowania",
                    "Blad",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Whitespace-only locations are rejected with isBlank, while the file field only needs
            // isEmpty because only the chooser can set it.
            if (installLocationField.getText().isBlank()) {
                JOptionPane.showMessageDialog(this,
                    "Prosze wybrac lokalizacje instalacji",
                    "Blad",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            createInstaller(filePathField.getText(), installLocationField.getText());
        });
        
        // Cancel ends the whole JVM rather than just closing the frame.
        cancelButton.addActionListener(e -> System.exit(0));
    }
    
    /**
     * Every exception from compiling, packing or writing is caught at the end and shown as a
     * dialog with only its message.
     */
    private void createInstaller(String filePath, String installLocation) {
        try {
            File selectedFile = new File(filePath);
            // Both the generated JAR and installer.jar go into the chosen file's folder; e.g.
            // C:\src\App.java yields C:\src\App.jar and C:\src\installer.jar, and an existing
            // installer.jar there is overwritten.
            String parentDir = selectedFile.getParent();
            // Plik zrodlowy Java: kompilacja, JAR i .bat obok niego; instalator niesie JAR
            if (selectedFile.getName().endsWith(".java")) {
                // The order matters: javac must produce the .class before jar can pack it, and the
                // .bat only names that class.
                compileJavaFile(selectedFile);
                File classFile = new File(parentDir, selectedFile.getName().replace(".java", ".class"));
                createJarForClass(classFile);
                createBatchForClass(classFile);
                // From here on the payload is the new JAR, so file_name and the data/ entry both
                // name App.jar rather than the source.
                selectedFile = new File(parentDir, classFile.getName().replace(".class", ".jar"));
            }
            File installerJar = new File(parentDir, "installer.jar");
            
            // Tworzenie zawartości pliku konfiguracyjnego
            String config = "install_location=" + installLocation +
                          "\nfile_name=" + selectedFile.getName();
                          
            // Tworzenie manifestu
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            // Main-Class points back at this class, so launching installer.jar reruns main, which
            // takes the installer branch because of the jar's file name.
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "InstallerCreator");
            
            try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(installerJar), manifest)) {
                // One 1 KB buffer is reused by both copy loops below.
                byte[] buffer = new byte[1024];
                
                // Dodawanie InstallerCreator.class, skad ja zaladowano (folder klas lub jar)
                jos.putNextEntry(new JarEntry("InstallerCreator.class"));
                // Copies this class's own bytecode from wherever it was loaded, so the installer
                // runs the same code as the builder; only this one class file is packed.
                try (InputStream fis = InstallerCreator.class.getResourceAsStream("InstallerCreator.class")) {
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) > 0) {
                        jos.write(buffer, 0, bytesRead);
                    }
                }
                jos.closeEntry();
                
                // Dodawanie pliku konfiguracyjnego
                jos.putNextEntry(new JarEntry("config.txt"));
                // Written with the platform default charset, which is also what the installer's
                // InputStreamReader uses when it reads the config back.
                jos.write(config.getBytes());
                jos.closeEntry();
                
                // Dodawanie wybranego pliku
                jos.putNextEntry(new JarEntry("data/" + selectedFile.getName()));
                try (FileInputStream fis = new FileInputStream(selectedFile)) {
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) > 0) {
                        jos.write(buffer, 0, bytesRead);
                    }
                }
                jos.closeEntry();
            }
            
            JOptionPane.showMessageDialog(this,
                "Instalator zostal utworzony pomyslnie jako:\n" + 
                installerJar.getAbsolutePath() + "\n\n" +
                "Mozesz go uruchomic poprzez dwukrotne klikniecie.",
                "Sukces",
                JOptionPane.INFORMATION_MESSAGE);
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                "Blad podczas tworzenia instalatora: " + e.getMessage(),
                "Blad",
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Confirmation window shown when running from installer.jar; all installing happens inside the
     * Install listener, and both ways out of it end the JVM on success or cancel.
     */
    private void showInstallerWindow() {
        JFrame installerFrame = new JFrame("Instalator");
        installerFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        installerFrame.setSize(400, 150);
        installerFrame.setLocationRelativeTo(null);
        
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        JButton installButton = new JButton("Zainstaluj");
        JButton cancelButton = new JButton("Anuluj");
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(installButton);
        buttonPanel.add(cancelButton);
        
        panel.add(new JLabel("Czy chcesz zainstalowac plik?"), BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        
        installerFrame.add(panel);
        
        installButton.addActionListener(e -> {
            // Buttons are disabled for the attempt and restored in the catch, so a failed install
            // can be retried from the same window.
            installButton.setEnabled(false);
            cancelButton.setEnabled(false);
            installButton.setText("Instalowanie...");
            
            // URI.getPath() decodes escapes such as %20, so jar paths containing spaces resolve to
            // a real file. The jar is closed when the block ends, also after an error.
            try (JarFile jar = new JarFile(new File(
                    getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath()))) {
                
                // Pobieranie konfiguracji
                JarEntry configEntry = jar.getJarEntry("config.txt");
                // These stay empty when config.txt lacks the matching key.
                String installLocation = "";
                String fileName = "";
                
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(jar.getInputStream(configEntry)))) {
                    String line;
                    // Keys are matched by prefix and the value is everything after it, so a path
                    // containing '=' stays whole; a repeated key keeps its last value.
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("install_location=")) {
                            installLocation = line.substring("install_location=".length());
                        } else if (line.startsWith("file_name=")) {
                            fileName = line.substring("file_name=".length());
                        }
                    }
                }
                
                // Tworzenie katalogu docelowego
                File installDir = new File(installLocation);
                if (!installDir.exists()) {
                    // The boolean result of mkdirs is ignored; if the folder still does not exist,
                    // opening the output file below throws and the catch reports it.
                    installDir.mkdirs();
                }
                
                // Kopiowanie pliku do docelowej lokalizacji
                JarEntry fileEntry = jar.getJarEntry("data/" + fileName);
                // An existing file of the same name in the target folder is overwritten.
                File destFile = new File(installDir, fileName);
                try (InputStream in = jar.getInputStream(fileEntry);
                     FileOutputStream out = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) > 0) {
                        out.write(buffer, 0, bytesRead);
                    }
                }
                
                // Tworzenie skrótu na pulpicie dla zainstalowanego pliku
                String desktopPath = System.getProperty("user.home") + "\\Desktop";
                String shortcutName = fileName;
                if (shortcutName.contains(".")) {
                    // Only the last extension is cut for the shortcut name; e.g. App.jar gives
                    // App, my.tool.exe gives my.tool, and a name without a dot is kept whole.
                    shortcutName = shortcutName.substring(0, shortcutName.lastIndexOf('.'));
                }
                
                // Tworzenie tymczasowego skryptu PowerShell (apostrofy podwojone w napisach PowerShell)
                String powerShellScript = String.format(
                    "$shell = New-Object -ComObject WScript.Shell\n" +
                    "$shortcut = $shell.CreateShortcut('%s\\%s.lnk')\n" +
                    "$shortcut.TargetPath = '%s'\n" +
                    "$shortcut.WorkingDirectory = '%s'\n" +
                    "$shortcut.Save()",
                    desktopPath.replace("'", "''"),
                    shortcutName.replace("'", "''"),
                    destFile.getAbsolutePath().replace("'", "''"),
                    installDir.getAbsolutePath().replace("'", "''")
                );
                
                // The script path is relative, so it is written into the current working
                // directory; its absolute form is what gets passed to PowerShell.
                File tempScript = new File("create_shortcut.ps1");
                try (FileWriter writer = new FileWriter(tempScript)) {
                    writer.write(powerShellScript);
                }
                
                // Wykonywanie skryptu PowerShell
                ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-ExecutionPolicy", "Bypass", "-File", tempScript.getAbsolutePath());
                Process p = pb.start();
                // Waits at most 10 seconds; a PowerShell that has not finished by then, or that
                // failed, is reported as an error once the script is removed.
                boolean created = p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0;
                
                // Usuwanie tymczasowego pliku
                tempScript.delete();
                // Throwing here sends control to the catch, which re-enables the buttons and shows
                // the error, even though the file copy above has already finished.
                if (!created) {
                    throw new Exception("Nie udalo sie utworzyc skrotu na pulpicie");
                }
                
                // The success dialog is modal, so System.exit runs only after the user closes it.
                installerFrame.dispose();
                JOptionPane.showMessageDialog(null,
                    "Program zostal zainstalowany w: " + destFile.getAbsolutePath() + "\n" +
                    "Utworzono skrot na pulpicie: " + desktopPath + "\\" + shortcutName + ".lnk",
                    "Sukces",
                    JOptionPane.INFORMATION_MESSAGE);
                
                System.exit(0);
                
            } catch (Exception ex) {
                installButton.setEnabled(true);
                cancelButton.setEnabled(true);
                installButton.setText("Zainstaluj");
                
                JOptionPane.showMessageDialog(null,
                    "Blad podczas instalacji: " + ex.getMessage(),
                    "Blad",
                    JOptionPane.ERROR_MESSAGE);
            }
        });
        
        cancelButton.addActionListener(e -> System.exit(0));
        
        installerFrame.setVisible(true);
    }
    
    /**
     * Runs javac from PATH on the absolute source path; without an output option the .class is
     * written next to the source, which is where createInstaller looks for it. waitFor blocks
     * until compilation ends, and a nonzero exit code becomes an exception reported by
     * createInstaller.
     */
    private void compileJavaFile(File javaFile) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("javac", javaFile.getAbsolutePath());
        Process p = pb.start();
        if (p.waitFor() != 0) {
            throw new Exception("B\u0139\u201a\u00c4\u2026d podczas kompilacji pliku Java");
        }
    }
    
    private void createJarForClass(File classFile) throws Exception {
        String className = classFile.getName().replace(".class", "");
        // The blank line after Main-Class makes the manifest text end with a newline, which jar
        // needs to read the last attribute.
        String manifest = "Manifest-Version: 1.0\nMain-Class: " + className + "\n\n";
        
        File manifestFile = new File(classFile.getParent(), "MANIFEST.MF");
        try (FileWriter writer = new FileWriter(manifestFile)) {
            writer.write(manifest);
        }
        
        // With cvfm, c creates, v lists, f takes the output JAR name and m takes the manifest, so
        // the two name arguments follow in that order.
        ProcessBuilder pb = new ProcessBuilder("jar", "cvfm",
            className + ".jar", manifestFile.getName(), classFile.getName());
        // Running in the class's folder lets the relative names resolve and puts the class at the
        // JAR root, matching a Main-Class with no package.
        pb.directory(classFile.getParentFile());
        Process p = pb.start();
        if (p.waitFor() != 0) {
            throw new Exception("B\u0139\u201a\u00c4\u2026d podczas tworzenia pliku JAR");
        }
        
        // The temporary manifest is removed only after jar succeeds; when jar fails the exception
        // above leaves it on disk.
        manifestFile.delete();
    }
    
    private void createBatchForClass(File classFile) throws Exception {
        String className = classFile.getName().replace(".class", "");
        File batchFile = new File(classFile.getParent(), className + ".bat");
        
        // CRLF line ends suit cmd; java runs the class by name from the default classpath, the
        // current directory, and pause keeps the console open after it exits.
        String batchContent = "@echo off\r\njava " + className + "\r\npause";
        try (FileWriter writer = new FileWriter(batchFile)) {
            writer.write(batchContent);
        }
    }
    
    public static void main(String[] args) {
        // Both windows are built on the Swing event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            try {
                // Sprawdzenie czy to instalator
                String jarPath = InstallerCreator.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                if (jarPath.endsWith("installer.jar")) {
                    // Uruchamianie instalatora
                    InstallerCreator installer = new InstallerCreator();
                    installer.showInstallerWindow();
                } else {
                    // Normalne uruchomienie kreatora
                    InstallerCreator creator = new InstallerCreator();
                    creator.setVisible(true);
                }
            } catch (Exception e) {
                // Jeśli nie uda się sprawdzić ścieżki jar, uruchom normalnie
                InstallerCreator creator = new InstallerCreator();
                creator.setVisible(true);
            }
        });
    }
}
