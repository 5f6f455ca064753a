/*
 * Drives the real program from tests. newDataFolder points the "teltavan.data" property at a fresh
 * temporary folder, and start launches Main and waits for the main window. answering runs an
 * action on the Swing thread while a helper thread finds each modal dialog the action opens and
 * hands it to the next answer. The answers built by passwords, press, choose and option fill in
 * and close a dialog by locating its components with find. MESSAGES is static and only ever grows,
 * so tests read it by index or from its end. keytoolCa makes the key stores the tests open or
 * import.
 */
package com.teltavan;

import com.teltavan.window.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Starts the program as a user would and answers its modal dialogs. */
public final class TestSupport {

    /** The messages of the option panes answered so far. */
    public static final List<String> MESSAGES = new ArrayList<String>();

    private TestSupport() {
    }

    /** Points the data folder at a new temporary folder and returns it. */
    public static File newDataFolder() throws Exception {
        File folder = Files.createTempDirectory("teltavan").toFile();
        // The property is JVM-wide, so each call replaces the folder an earlier test class set;
        // the test classes call this before start.
        System.setProperty("teltavan.data", folder.getPath());
        return folder;
    }

    /** Starts the program through Main and returns its window once shown. */
    public static MainFrame start() throws Exception {
        Main.main(new String[0]);
        // Polls up to 200 times, 50 ms apart (about 10 seconds), for a MainFrame that is showing,
        // and fails with an AssertionError after that.
        for (int i = 0; i < 200; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MainFrame && f.isShowing()) {
                    // The empty task lets events already queued on the Swing thread run before the
                    // frame is handed to the caller.
                    onEdt(() -> { });
                    return (MainFrame) f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the window did not open");
    }

    /** Runs the code on the Swing thread and waits for it. */
    public static void onEdt(Runnable code) throws Exception {
        // invokeAndWait throws an Error if called from the Swing thread itself. An exception
        // thrown by the code reaches the test wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(code);
    }

    /**
     * Runs the code on the Swing thread while the answers, in order, each answer the next modal
     * dialog that opens; fails when one of them does not open.
     */
    @SafeVarargs
    public static void answering(Runnable code, Consumer<JDialog>... answers) throws Exception {
        List<String> failure = new ArrayList<String>();
        // The answers must run from another thread because the code blocks on the Swing thread
        // inside each modal dialog until it closes. onEdt(code) below returns only once those
        // dialogs are gone.
        Thread answerer = new Thread(() -> {
            // Holds the dialogs already handed to an answer, so one still visible is not picked
            // twice. A dialog is removed once closed, so the same JDialog shown again can be
            // matched again.
            Set<Window> answered = new HashSet<Window>();
            for (Consumer<JDialog> answer : answers) {
                JDialog dialog = null;
                // Waits up to 400 polls of 25 ms (about 10 seconds) per answer. If no new modal
                // dialog shows, it records the failure and stops, leaving the remaining answers
                // unused.
                for (int i = 0; dialog == null && i < 400; i++) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing() && answered.add(w)) {
                            dialog = (JDialog) w;
                        }
                    }
                    sleep(25);
                }
                if (dialog == null) {
                    failure.add("a dialog did not open");
                    return;
                }
                JDialog shown = dialog;
                // The answer touches Swing components, so it is queued on the Swing thread, which
                // keeps dispatching events while the modal dialog is open.
                SwingUtilities.invokeLater(() -> answer.accept(shown));
                // The next answer is not looked for until this dialog has closed, so each answer
                // meets exactly one dialog in turn.
                while (shown.isShowing()) {
                    sleep(25);
                }
                answered.remove(shown);
            }
        });
        answerer.start();
        onEdt(code);
        // Waits at most 20 seconds; with no answers the thread ends at once. A recorded failure is
        // thrown only after the code has returned.
        answerer.join(20000);
        if (!failure.isEmpty()) {
            throw new AssertionError(failure.get(0));
        }
    }

    /** Types the passwords into the dialog's password fields in order and presses OK. */
    public static Consumer<JDialog> passwords(String... passwords) {
        return dialog -> {
            List<JPasswordField> fields = find(dialog, JPasswordField.class);
            for (int i = 0; i < passwords.length; i++) {
                // Fields are filled in the depth-first order find returns. Fewer passwords than
                // fields leave the rest untouched; more throw IndexOutOfBoundsException.
                fields.get(i).setText(passwords[i]);
            }
            press("OK").accept(dialog);
        };
    }

    /** Presses the button with the given text. */
    public static Consumer<JDialog> press(String text) {
        // Matches the whole button text; get throws NoSuchElementException when no button carries
        // it.
        return dialog -> find(dialog, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().get().doClick();
    }

    /** Chooses the files in a file chooser. */
    public static Consumer<JDialog> choose(File... files) {
        return dialog -> {
            JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
            // A multi-selection chooser gets every file, any other only files[0]. approveSelection
            // then closes the dialog as the approve button would.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            } else {
                chooser.setSelectedFile(files[0]);
            }
            chooser.approveSelection();
        };
    }

    /** Answers an option pane with the value (an input, or an option), recording its message. */
    public static Consumer<JDialog> option(Object value) {
        return dialog -> {
            JOptionPane pane = find(dialog, JOptionPane.class).get(0);
            MESSAGES.add(String.valueOf(pane.getMessage()));
            // For an input pane (no options) a non-Integer value is typed in as the input and
            // OK_OPTION closes it. For example, option("Renamed") sets the input "Renamed". An
            // Integer such as OK_OPTION from ok(), a null, or any pane with options instead gets
            // the value set directly as the choice.
            if (pane.getOptions() == null && value != null && !(value instanceof Integer)) {
                pane.setInputValue(value);
                pane.setValue(JOptionPane.OK_OPTION);
            } else {
                pane.setValue(value);
            }
        };
    }

    /** Closes an option pane with OK, recording its message. */
    public static Consumer<JDialog> ok() {
        return option(JOptionPane.OK_OPTION);
    }

    /** Finds the components of the given type inside the container. */
    public static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Recurses into every child that is a Container, including ones that matched. Results come
        // out depth-first in component order.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** Makes a CA key store with keytool and returns its file. */
    public static File keytoolCa(File folder, String name, String password, String... extensions)
            throws Exception {
        File store = new File(folder, name + ".p12");
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                store.getPath(), "-storetype", "PKCS12", "-storepass", password, "-alias", name, "-dname",
                "CN=" + name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650"));
        // For example, "bc:c=ca:true" becomes "-ext bc:c=ca:true", and "-startdate=-2y" becomes
        // "-startdate -2y". The limit of 2 keeps any later "=" inside the value.
        for (String e : extensions) {
            // "-option=value" is passed on as an option; anything else is an extension.
            command.addAll(e.startsWith("-") ? Arrays.asList(e.split("=", 2)) : Arrays.asList("-ext", e));
        }
        // keytool's output goes to the test console. The alias and the CN both equal name, and any
        // non-zero exit fails the test.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("keytool failed");
        }
        return store;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag; this sets it again.
            Thread.currentThread().interrupt();
        }
    }
}
