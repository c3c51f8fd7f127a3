/*
 * Base for the window tests. It runs one SFTP server on loopback per test class, with REMOTE as
 * its root, and refills the fixture folders before each test. It also holds a Robot and helpers
 * that find showing components, click, type, drag and answer dialogs. Every read of Swing state
 * goes through onEdt, and waits poll through waitFor for up to 30 seconds, because the program
 * works on its own threads. Table helpers depend on layout order: the first showing table is the
 * local list, the second is the remote list, and the first text field in a list's panel is its
 * path.
 */
package belridex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * An SFTP server (Apache MINA SSHD) on loopback, folders filled for each test, and the means to drive a
 * window as a person would: find its components, click, type and answer its dialogs.
 */
abstract class WindowTestSupport {
    /**
     * Set as user.home below, so the program lists, writes and keeps known_hosts here.
     */
    static final Path HOME = Path.of("target", "home").toAbsolutePath();
    static final Path REMOTE = Path.of("target", "remote").toAbsolutePath();
    static final String USER = "tester";
    static final String PASSWORD = "secret";
    /**
     * Started once per test class; its port is chosen at start and read back with getPort.
     */
    static SshServer server;

    static {
        // The tests empty this folder, so it is never the real home, however they are started.
        System.setProperty("user.home", HOME.toString());
    }
    /**
     * Shared by all helpers; the 20 ms auto-delay spaces out every generated event.
     */
    static Robot robot;
    /**
     * The main window found by the latest open call.
     */
    JFrame frame;

    @BeforeAll
    static void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, so fixed ports never clash.
        server.setPort(0);
        // The generated host key is saved in this file, and each test writes known_hosts from
        // whatever key the provider holds.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Path.of("target", "hostkey.ser")));
        server.setPasswordAuthenticator((user, password, s) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Each session's file system is rooted at REMOTE, so "/" on the server is REMOTE.
        server.setFileSystemFactory(new VirtualFileSystemFactory(REMOTE));
        server.start();
        robot = new Robot();
        robot.setAutoDelay(20);
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.stop(true);
    }

    @BeforeEach
    void fillFolders() throws Exception {
        // Each root is walked and its paths are deleted in reverse order, which puts children
        // before their parents, so folders are empty when their turn comes.
        for (Path root : List.of(HOME, REMOTE)) {
            if (Files.exists(root)) {
                try (Stream<Path> paths = Files.walk(root)) {
                    // Java keeps its font cache in ~/.java, written once a run; it stays, as in any home.
                    paths.filter(p -> !p.startsWith(HOME.resolve(".java"))).sorted(Comparator.reverseOrder())
                            .forEach(p -> p.toFile().delete());
                }
            }
        }
        Files.createDirectories(HOME.resolve(".java"));
        write(HOME.resolve("a.txt"), "alpha");
        write(HOME.resolve("B.txt"), "bravo");
        write(HOME.resolve("docs/inner.txt"), "inner");
        write(REMOTE.resolve("r.txt"), "remote");
        write(REMOTE.resolve("rdir/sub/deep.txt"), "deep");
        // linkdir is a relative link to rdir, which the remote tests use to check link handling.
        Files.createSymbolicLink(REMOTE.resolve("linkdir"), Path.of("rdir"));
        // The server's key, as `ssh-keyscan -p PORT 127.0.0.1 >> ~/.ssh/known_hosts` adds it.
        KeyPair key = server.getKeyPairProvider().loadKeys(null).iterator().next();
        write(HOME.resolve(".ssh/known_hosts"),
                "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n");
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window, including dialogs and extra frames such as the drag-source
        // window, so lookups in the next test find only the new ones.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    /**
     * Creates missing parent folders first, so nested paths like docs/inner.txt can be written in
     * one call.
     */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Starts the program through its main method and waits for its window. */
    JFrame open(Runnable main, String title) {
        // main runs on the calling thread; the frame is then found by exact title, and the wait
        // for "Refreshed local" in the log ensures the first listing is done.
        main.run();
        frame = waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && title.equals(f.getTitle())) {
                    return (JFrame) f;
                }
            }
            return null;
        }, "window " + title);
        waitFor(() -> log().contains("Refreshed local"), "first listing");
        return frame;
    }

    /**
     * Runs the call directly when already on the event thread, as happens when waitFor's lambdas
     * call other helpers, because invokeAndWait cannot be called from that thread; any exception
     * comes back wrapped in IllegalStateException.
     */
    static <T> T onEdt(Callable<T> call) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(call.call());
                } catch (Exception e) {
                    error.set(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (error.get() != null) {
            throw new IllegalStateException(error.get());
        }
        return result.get();
    }

    /** Polls on the event thread until the value is non-null and not false. */
    static <T> T waitFor(Callable<T> value, String what) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            T v = onEdt(value);
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            robot.delay(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** The showing components of a type under root, in layout order. */
    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (!c.isShowing()) {
                continue;
            }
            if (type.isInstance(c) && test.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type, test));
            }
        }
        return found;
    }

    /**
     * Waits until a showing button with exactly this text exists, then returns the first such
     * button.
     */
    static AbstractButton button(Container root, String text) {
        return waitFor(() -> all(root, AbstractButton.class, b -> text.equals(b.getText())).stream().findFirst()
                .orElse(null), "button " + text);
    }

    /** Clicks without waiting, since a click may open a modal dialog. */
    static void click(AbstractButton b) {
        // invokeAndWait would not return until a modal dialog opened by the click was closed, so
        // the click is queued instead.
        SwingUtilities.invokeLater(b::doClick);
    }

    void click(String text) {
        click(button(frame, text));
    }

    /**
     * The first showing table, which is the local list.
     */
    JTable localTable() {
        return onEdt(() -> all(frame, JTable.class, t -> true).get(0));
    }

    /**
     * The second showing table, which is the remote list.
     */
    JTable remoteTable() {
        return onEdt(() -> all(frame, JTable.class, t -> true).get(1));
    }

    /** The panel that holds a list with its path field and buttons. */
    static Container panelOf(JTable table) {
        // The scroll pane's parent holds the list together with its path field and buttons.
        return SwingUtilities.getAncestorOfClass(javax.swing.JScrollPane.class, table).getParent();
    }

    static String path(JTable table) {
        return onEdt(() -> all(panelOf(table), JTextField.class, f -> true).get(0).getText());
    }

    /**
     * Reads column 0 from the model, so the order is the model's row order.
     */
    static List<String> names(JTable table) {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < table.getModel().getRowCount(); i++) {
                names.add(String.valueOf(table.getModel().getValueAt(i, 0)));
            }
            return names;
        });
    }

    static void waitForNames(JTable table, List<String> expected) {
        waitFor(() -> names(table).equals(expected), "names " + expected + ", seen " + names(table));
    }

    /**
     * The first showing text area in the main window is the log.
     */
    String log() {
        return all(frame, JTextArea.class, a -> true).get(0).getText();
    }

    void waitForLog(String text) {
        waitFor(() -> log().contains(text), "log line " + text);
    }

    /**
     * The first label whose text starts with "●" is the connection status.
     */
    String status() {
        return onEdt(() -> all(frame, JLabel.class, l -> l.getText() != null && l.getText().startsWith("●")).get(0)
                .getText());
    }

    /**
     * Counts every showing text field in layout order, including password fields, since
     * JPasswordField is a JTextField.
     */
    JTextField field(int index) {
        return onEdt(() -> all(frame, JTextField.class, f -> true).get(index));
    }

    /**
     * Polls every window for a showing JDialog with exactly this title.
     */
    static JDialog dialog(String title) {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            return null;
        }, "dialog " + title);
    }

    /**
     * The text of the first option pane in the dialog, as a string.
     */
    static String message(JDialog dialog) {
        return onEdt(() -> String.valueOf(all(dialog, JOptionPane.class, p -> true).get(0).getMessage()));
    }

    /** Waits for the dialog, clicks one of its buttons, and returns its message. */
    static String answer(String title, String buttonText) {
        JDialog d = dialog(title);
        String message = message(d);
        click(button(d, buttonText));
        // Waiting until the dialog is closed keeps a later lookup under the same title from
        // finding this one again.
        waitFor(() -> !d.isShowing(), "dialog closed");
        return message;
    }

    static void assertMessage(String message, String expectedPart) {
        if (!message.contains(expectedPart)) {
            throw new AssertionError("\"" + expectedPart + "\" not in \"" + message + "\"");
        }
    }

    /** Types text into the input dialog and presses OK. */
    static String answerInput(String text) {
        // "Input" is the title Swing's option pane gives input dialogs by default.
        JDialog d = dialog("Input");
        onEdt(() -> {
            all(d, JTextField.class, f -> true).get(0).setText(text);
            return null;
        });
        return answer("Input", "OK");
    }

    /** Fills the connection fields and clicks Connect. */
    void connectWith(String host, String port, String user, String password) {
        onEdt(() -> {
            field(0).setText(host);
            field(1).setText(port);
            field(2).setText(user);
            // The password goes through the first showing password field.
            all(frame, javax.swing.JPasswordField.class, f -> true).get(0).setText(password);
            return null;
        });
        click("Connect");
    }

    /**
     * Returns only once the status shows the connection and the remote root lists its three
     * fixture entries.
     */
    void connect() {
        connectWith("127.0.0.1", String.valueOf(server.getPort()), USER, PASSWORD);
        waitFor(() -> status().equals("● Connected to 127.0.0.1"), "connected");
        waitForNames(remoteTable(), List.of("linkdir", "rdir", "r.txt"));
    }

    /**
     * Model index of the name; a missing name fails with the current listing in the message.
     */
    static int row(JTable table, String name) {
        int row = names(table).indexOf(name);
        if (row < 0) {
            throw new AssertionError(name + " not in " + names(table));
        }
        return row;
    }

    static Point cell(JTable table, String name) {
        int row = row(table, name);
        return onEdt(() -> {
            Rectangle r = table.getCellRect(row, 0, true);
            Point p = table.getLocationOnScreen();
            // Screen point 30 px in from the cell's left edge, at half its height; for example, a
            // table at screen (100,200) with the cell rectangle at y 40, height 20 gives
            // (130,250).
            return new Point(p.x + r.x + 30, p.y + r.y + r.height / 2);
        });
    }

    /** Clicks a row with the mouse, with the given modifier keys held. */
    static void clickRow(JTable table, String name, int clicks, int button, int... keys) {
        Point p = cell(table, name);
        // Clicks closer together than this would count as one double or triple click.
        Object interval = java.awt.Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
        // Falls back to 500 ms if the property is not an Integer, and adds 50 ms so this click is
        // never joined to an earlier one.
        robot.delay((interval instanceof Integer ? (Integer) interval : 500) + 50);
        robot.mouseMove(p.x, p.y);
        for (int k : keys) {
            robot.keyPress(k);
        }
        for (int i = 0; i < clicks; i++) {
            robot.mousePress(button);
            robot.mouseRelease(button);
        }
        for (int k : keys) {
            robot.keyRelease(k);
        }
        // Waits until the generated events have been handled before returning.
        robot.waitForIdle();
    }

    static void clickAt(Point p) {
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    static void select(JTable table, String name) {
        clickRow(table, name, 1, InputEvent.BUTTON1_DOWN_MASK);
        // Focus is required as well, because the keyboard shortcuts the tests press act on the
        // focused list.
        waitFor(() -> table.getSelectedRow() == row(table, name) && table.hasFocus(), "selected " + name);
    }

    static void key(int... codes) {
        for (int k : codes) {
            robot.keyPress(k);
        }
        // Keys are released in reverse order, so Ctrl+F lets go of F before Ctrl, as a person
        // would.
        for (int i = codes.length - 1; i >= 0; i--) {
            robot.keyRelease(codes[i]);
        }
        robot.waitForIdle();
    }

    /** Presses the mouse on a row and drags it onto another component. */
    static void drag(Point from, Point to) {
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Moves in 20 steps along a straight line; integer math gives, from (0,0) to (200,100),
        // the first step at (10,5).
        for (int i = 1; i <= 20; i++) {
            robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
        }
        // The pause before release lets the drag reach the target before the button comes up.
        robot.delay(300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /** The icon and colours that the list draws a name with. */
    static JLabel rendered(JTable table, String name) {
        int row = row(table, name);
        // prepareRenderer applies the table's own selection and colours, so the label matches what
        // is drawn for that row.
        return onEdt(() -> (JLabel) table.prepareRenderer(table.getCellRenderer(row, 0), row, 0));
    }

    static Object icon(JTable table, String name) {
        return rendered(table, name).getIcon();
    }

    /**
     * Screen coordinates of the component's centre, as the robot needs.
     */
    static Point middle(Component c) {
        return onEdt(() -> {
            Point p = c.getLocationOnScreen();
            return new Point(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        });
    }
}
