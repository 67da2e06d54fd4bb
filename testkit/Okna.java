import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Wspolne dla testow obu czesci: szuka okien programu i odpowiada w nich tak, jak uzytkownik.
 */
class Okna {
    // Okna juz przeczytane, takze te, ktore test zostawia otwarte
    private static final Set<Window> read = new HashSet<>();

    /** Czeka do 30 s na najnowsze widoczne, nieprzeczytane okno spelniajace warunek */
    static Window window(Predicate<Window> match) throws InterruptedException {
        for (int tries = 0; tries < 300; tries++) {
            Window[] windows = Window.getWindows();
            for (int i = windows.length - 1; i >= 0; i--) {
                if (windows[i].isShowing() && !read.contains(windows[i]) && match.test(windows[i])) {
                    return windows[i];
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Brak oczekiwanego okna");
    }

    /** Wszystkie komponenty danego typu, w kolejnosci ukladu, razem z pozycjami menu */
    static <T> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        Component[] children = c instanceof JMenu menu ? menu.getMenuComponents()
            : c instanceof Container container ? container.getComponents() : new Component[0];
        for (Component child : children) found.addAll(all(child, type));
        return found;
    }

    /** Klika przycisk lub pozycje menu o danym napisie, w watku zdarzen */
    static void click(Component c, String text) {
        AbstractButton button = all(c, AbstractButton.class).stream()
            .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Czyta komunikat najnowszego okna JOptionPane; odpowiada przyciskiem, a przy null zostawia je */
    static String answer(String button) throws InterruptedException {
        Window dialog = window(w -> !all(w, JOptionPane.class).isEmpty());
        read.add(dialog);
        String message = String.valueOf(all(dialog, JOptionPane.class).get(0).getMessage());
        if (button != null) click(dialog, button);
        return message;
    }
}
