/*
 * Runs the shared jobs against the professional edition and adds tests for features only it has.
 * These cover prompts for unknown host keys, saved connection profiles, search across both lists,
 * context menus on rows, dark mode, and tabs that each hold their own session. Helpers at the end
 * find the profile combo box, the search status label, the tab pane and the tab headers on the
 * event thread. Tabs are switched by clicking their header labels with the robot.
 */
package belridex;

import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.Test;

class ProfessionalEditionTest extends EditionJobs {
    @Override
    void open() {
        open(() -> SFTP.main(new String[0]), "SFTP Client - Professional Edition");
    }

    @Test
    void unknownHostKeyIsAskedForAndStored() throws Exception {
        Path knownHosts = HOME.resolve(".ssh/known_hosts");
        Files.delete(knownHosts);
        open();
        String port = String.valueOf(server.getPort());
        connectWith("127.0.0.1", port, USER, PASSWORD);
        // Refusing the key ends the attempt with "reject HostKey" in the connection error.
        assertMessage(answer("Host Key Verification", "No"), "The authenticity of host '[127.0.0.1]:" + port + "' can't be established.");
        assertMessage(answer("Error", "OK"), "Connection failed: reject HostKey");
        // On the second attempt, every showing verification dialog is answered Yes inside the
        // poll, because more than one may appear in turn.
        connectWith("127.0.0.1", port, USER, PASSWORD);
        // JSch also asks before it creates the missing known_hosts file.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "Host Key Verification".equals(((JDialog) w).getTitle())) {
                    click(button(w, "Yes"));
                }
            }
            return status().equals("● Connected to 127.0.0.1");
        }, "connected after accepting the key");
        // The stored entry uses the bracketed "[host]:port" form that non-default ports take in
        // known_hosts.
        assertTrue(Files.readString(knownHosts).startsWith("[127.0.0.1]:" + port + " "));
    }

    @Test
    void profilesAreSavedPickedOverwrittenDeletedAndKept() throws Exception {
        open();
        onEdt(() -> {
            // In layout order the first three text fields are host, port and username, as
            // connectWith also assumes.
            field(0).setText("example.test");
            field(1).setText("2222");
            field(2).setText("alice");
            return null;
        });
        click("Save");
        answerInput("work");
        waitForLog("Profile saved: work");
        onEdt(() -> {
            field(0).setText("other.test");
            return null;
        });
        // Saving again under the same name asks to overwrite; Yes replaces the entry, so the list
        // still holds one profile.
        click("Save");
        answerInput("work");
        assertEquals("Profile 'work' already exists. Overwrite?", answer("Confirm Overwrite", "Yes"));
        waitFor(() -> profiles().equals(List.of("-- Select Profile --", "work")), "one profile");

        // The profile list survives closing and reopening the window.
        closeWindows();
        open();
        assertEquals(List.of("-- Select Profile --", "work"), profiles());
        onEdt(() -> {
            // Text typed into the fourth text field is replaced with an empty string when the
            // profile is picked, so the saved profile carries nothing for that field.
            field(3).setText("typed");
            combo().setSelectedIndex(1);
            return null;
        });
        assertEquals(List.of("other.test", "2222", "alice", ""),
                onEdt(() -> List.of(field(0).getText(), field(1).getText(), field(2).getText(), field(3).getText())));
        // The delete button is found by its tooltip rather than its text.
        click(onEdt(() -> all(frame, AbstractButton.class, b -> "Delete selected profile".equals(b.getToolTipText()))
                .get(0)));
        assertEquals("Delete profile 'work'?", answer("Confirm Delete", "Yes"));
        waitFor(() -> profiles().equals(List.of("-- Select Profile --")), "no profile");
        waitForLog("Profile deleted: work");
    }

    /**
     * The first showing combo box, which holds the profiles; index 0 is the "-- Select Profile --"
     * entry.
     */
    JComboBox<?> combo() {
        return onEdt(() -> all(frame, JComboBox.class, c -> true).get(0));
    }

    /**
     * The combo's items as strings, in order.
     */
    List<String> profiles() {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < combo().getItemCount(); i++) {
                names.add(String.valueOf(combo().getItemAt(i)));
            }
            return names;
        });
    }

    @Test
    void searchSelectsMatchesInBothListsAndWraps() {
        open();
        connect();
        // The search field is told apart from the other text fields by its width of 20 columns.
        JTextField search = onEdt(() -> all(frame, JTextField.class, f -> f.getColumns() == 20).get(0));
        key(KeyEvent.VK_CONTROL, KeyEvent.VK_F);
        waitFor(search::hasFocus, "search field focused");
        onEdt(() -> {
            // ".TXT" in capitals still matches a.txt, B.txt and r.txt, so matching ignores case;
            // matches run through the local list first and then the remote one.
            search.setText(".TXT");
            return null;
        });
        key(KeyEvent.VK_ENTER);
        waitFor(() -> searchStatus().equals("1 of 3"), "first match");
        assertEquals(row(localTable(), "a.txt"), onEdt(localTable()::getSelectedRow));
        click("↓ Next");
        click("↓ Next");
        waitFor(() -> searchStatus().equals("3 of 3"), "third match");
        assertEquals(row(remoteTable(), "r.txt"), onEdt(remoteTable()::getSelectedRow));
        // Next past match 3 wraps to 1, and Prev from 1 wraps back to 3.
        click("↓ Next");
        waitFor(() -> searchStatus().equals("1 of 3"), "wrapped to the first");
        click("↑ Prev");
        waitFor(() -> searchStatus().equals("3 of 3"), "wrapped to the last");
        onEdt(() -> {
            search.setText("zzz");
            return null;
        });
        click("Find");
        waitFor(() -> searchStatus().equals("No matches"), "no matches");
        waitForLog("No matches found for: zzz");
        // Next with no matches raises no dialog; Clear then empties the field and the selection in
        // both lists.
        click("↓ Next");
        click("Clear");
        waitFor(() -> search.getText().isEmpty() && localTable().getSelectedRowCount() == 0
                && remoteTable().getSelectedRowCount() == 0, "cleared");
    }

    /**
     * The status label is found by its component name rather than by its changing text.
     */
    String searchStatus() {
        return onEdt(() -> all(frame, JLabel.class, l -> "searchStatus".equals(l.getName())).get(0).getText());
    }

    @Test
    void contextMenuOnEachList() throws Exception {
        open();
        connect();
        JTable local = localTable();
        select(local, "a.txt");
        String properties = menu(local, "a.txt", "Properties");
        // Size 5 B is the length of "alpha", the text fillFolders writes to a.txt.
        assertTrue(properties.contains("Name: a.txt\nType: TXT\nSize: 5 B\nModified: "), properties);
        assertTrue(properties.contains("Path: " + HOME.resolve("a.txt") + "\nReadable: true\nWritable: true"));
        menu(local, "a.txt", "Upload");
        waitFor(() -> names(remoteTable()).contains("a.txt"), "a.txt uploaded");
        JTable remote = remoteTable();
        select(remote, "r.txt");
        assertTrue(menu(remote, "r.txt", "Properties").contains("Path: /r.txt"));
        menu(remote, "r.txt", "Download");
        waitFor(() -> names(local).contains("r.txt"), "r.txt downloaded");
        select(remote, "r.txt");
        menu(remote, "r.txt", "Rename");
        answerInput("s.txt");
        waitFor(() -> names(remote).contains("s.txt"), "renamed through the menu");
        write(REMOTE.resolve("u.txt"), "new");
        menu(remote, "s.txt", "Refresh");
        waitFor(() -> names(remote).contains("u.txt"), "refreshed through the menu");
    }

    /** Right-clicks a row, picks a menu item, and returns the text of a Properties dialog it opens. */
    String menu(JTable table, String name, String item) {
        clickRow(table, name, 1, BUTTON3_DOWN_MASK);
        // The popup's own isShowing is polled, so the lambda returns null until the menu is on
        // screen.
        JPopupMenu popup = waitFor(() -> table.getComponentPopupMenu().isShowing() ? table.getComponentPopupMenu() : null,
                "context menu");
        clickAt(middle(onEdt(() -> all(popup, JMenuItem.class, m -> item.equals(m.getText())).get(0))));
        // An empty selection path means no menu is open any more, so the next robot action will
        // not land on the popup.
        waitFor(() -> MenuSelectionManager.defaultManager().getSelectedPath().length == 0, "menu closed");
        // Only Properties opens a dialog, so the other items return null and their callers ignore
        // the result.
        if (!item.equals("Properties")) {
            return null;
        }
        JDialog d = dialog("Properties - " + name);
        String text = onEdt(() -> all(d, JTextArea.class, a -> true).get(0).getText());
        click(button(d, "OK"));
        return text;
    }

    @Test
    void darkModeRecoloursTheListsAndComesBack() {
        open();
        JTable local = localTable();
        click("🌙 Dark");
        // Waiting for the button text to change to "☀ Light" confirms that the toggle ran before
        // colours are read.
        button(frame, "☀ Light");
        // The expected dark colours: (30,30,30) behind the list and the path field, and
        // (220,220,220) for the path text.
        Color dark = new Color(30, 30, 30);
        Color light = new Color(220, 220, 220);
        waitFor(() -> local.getBackground().equals(dark), "dark list");
        assertEquals(List.of(dark, dark, light), colours(local));
        assertEquals(List.of(dark, light), nameColours(local));
        click("☀ Light");
        button(frame, "🌙 Dark");
        waitFor(() -> local.getBackground().equals(Color.WHITE), "light list");
        assertEquals(List.of(Color.WHITE, Color.WHITE, Color.BLACK), colours(local));
        assertEquals(List.of(Color.WHITE, Color.BLACK), nameColours(local));
    }

    /** The list's empty area, and its path field's background and text. */
    static List<Color> colours(JTable table) {
        return onEdt(() -> {
            JTextField path = all(panelOf(table), JTextField.class, f -> true).get(0);
            return List.of(((JViewport) table.getParent()).getBackground(), path.getBackground(), path.getForeground());
        });
    }

    /**
     * Background and foreground that the renderer gives the .java row, which these tests never
     * select, so these are its unselected colours.
     */
    static List<Color> nameColours(JTable table) {
        JLabel cell = rendered(table, ".java");
        return List.of(cell.getBackground(), cell.getForeground());
    }

    @Test
    void eachTabKeepsItsOwnConnectionFoldersAndLists() throws Exception {
        open();
        connect();
        // Entering rdir in the first tab before adding a second one lets the later switch back
        // check that the remote folder was kept.
        clickRow(remoteTable(), "rdir", 2, BUTTON1_DOWN_MASK);
        waitForNames(remoteTable(), List.of("sub"));
        click("+ New Tab");
        // A new tab is titled "Session 1" until it connects; the connected first tab is already
        // titled with its host.
        waitFor(() -> tabTitles().equals(List.of("127.0.0.1", "Session 1")), "second tab");
        waitForNames(localTable(), HOME_NAMES);
        assertEquals(List.of(), names(remoteTable()));
        assertEquals("● Not Connected", status());
        connect();
        clickRow(localTable(), "docs", 2, BUTTON1_DOWN_MASK);
        waitForNames(localTable(), List.of("inner.txt"));
        assertEquals(List.of("127.0.0.1", "127.0.0.1"), tabTitles());

        // Switching back restores the first tab's remote folder and path and its own local
        // listing.
        selectTab(0);
        waitForNames(remoteTable(), List.of("sub"));
        assertEquals("/rdir", path(remoteTable()));
        assertEquals(HOME_NAMES, names(localTable()));
        clickRow(remoteTable(), "sub", 2, BUTTON1_DOWN_MASK);
        waitForNames(remoteTable(), List.of("deep.txt"));
        selectTab(1);
        waitForNames(remoteTable(), REMOTE_NAMES);
        assertEquals(List.of("inner.txt"), names(localTable()));
        // Disconnecting in the second tab leaves the first connected, and a refresh there still
        // lists new files over its own session.
        click("Disconnect");
        waitFor(() -> status().equals("● Not Connected") && names(remoteTable()).isEmpty(), "second tab disconnected");
        selectTab(0);
        waitFor(() -> status().equals("● Connected to 127.0.0.1"), "first tab still connected");
        write(REMOTE.resolve("rdir/sub/more.txt"), "more");
        click(button(panelOf(remoteTable()), "⟳"));
        waitForNames(remoteTable(), List.of("deep.txt", "more.txt"));
    }

    @Test
    void closeButtonAndCtrlWCloseTheirOwnTab() {
        open();
        connect();
        // Sessions of earlier tests' windows may still be open on the server.
        int sessions = server.getActiveSessions().size();
        click("+ New Tab");
        key(KeyEvent.VK_CONTROL, KeyEvent.VK_T);
        waitFor(() -> tabTitles().equals(List.of("127.0.0.1", "Session 1", "Session 2")), "three tabs");
        click(button(tab(1), "×"));
        waitFor(() -> tabTitles().equals(List.of("127.0.0.1", "Session 2")), "Session 1 closed");
        // Closing the unconnected tab leaves the server's session count unchanged, while closing
        // the connected tab ends exactly one session.
        assertEquals(sessions, server.getActiveSessions().size());
        click(button(tab(0), "×"));
        waitFor(() -> tabTitles().equals(List.of("Session 2")), "connected tab closed");
        waitFor(() -> server.getActiveSessions().size() == sessions - 1, "its session ended");
        // The new tab is numbered Session 3, so closed tab numbers are not reused.
        key(KeyEvent.VK_CONTROL, KeyEvent.VK_T);
        waitFor(() -> tabTitles().equals(List.of("Session 2", "Session 3")), "Session 3");
        selectTab(0);
        key(KeyEvent.VK_CONTROL, KeyEvent.VK_W);
        waitFor(() -> tabTitles().equals(List.of("Session 3")), "selected tab closed by Ctrl+W");
        // After tabs have closed, the remaining tab still connects and disconnects as itself.
        connect();
        waitFor(() -> tabTitles().equals(List.of("127.0.0.1")), "tab named after its host");
        click("Disconnect");
        waitFor(() -> status().equals("● Not Connected") && names(remoteTable()).isEmpty(), "disconnected");
        click(button(tab(0), "×"));
        // The last remaining tab cannot be closed and shows a warning instead.
        assertEquals("Cannot close the last tab", answer("Warning", "OK"));
    }

    @Test
    void transferInOneTabLeavesTheOtherTabsListsAlone() throws Exception {
        open();
        connect();
        clickRow(remoteTable(), "rdir", 2, BUTTON1_DOWN_MASK);
        waitForNames(remoteTable(), List.of("sub"));
        click("+ New Tab");
        connect();
        select(localTable(), "a.txt");
        click(button(panelOf(localTable()), "Upload →"));
        waitFor(() -> names(remoteTable()).contains("a.txt"), "uploaded in the second tab");
        assertEquals("alpha", Files.readString(REMOTE.resolve("a.txt")));
        selectTab(0);
        // The first tab still shows rdir's contents and the untouched HOME listing after the
        // second tab's upload.
        waitForNames(remoteTable(), List.of("sub"));
        assertEquals(HOME_NAMES, names(localTable()));
    }

    /**
     * The first showing tabbed pane in the main window.
     */
    JTabbedPane tabs() {
        return onEdt(() -> all(frame, JTabbedPane.class, t -> true).get(0));
    }

    /**
     * The header component that the tab draws, which holds its title label and its × button.
     */
    Container tab(int index) {
        return onEdt(() -> (Container) tabs().getTabComponentAt(index));
    }

    /**
     * Each header's first label text, in tab order.
     */
    List<String> tabTitles() {
        return onEdt(() -> {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs().getTabCount(); i++) {
                titles.add(all(tab(i), JLabel.class, l -> true).get(0).getText());
            }
            return titles;
        });
    }

    /**
     * Clicks the header label with the robot so the switch goes through the mouse, then polls
     * until the pane reports that index selected.
     */
    void selectTab(int index) {
        clickAt(middle(all(tab(index), JLabel.class, l -> true).get(0)));
        waitFor(() -> tabs().getSelectedIndex() == index, "tab " + index + " selected");
    }
}
