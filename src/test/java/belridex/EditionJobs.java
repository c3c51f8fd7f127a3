/*
 * Shared end-to-end tests that each edition's subclass runs against its own window. Each test
 * calls open() to start the program, then drives it with the robot clicks, keys and dialog answers
 * from WindowTestSupport. It checks both the lists on screen and the real files under HOME and
 * under REMOTE, which is the loopback SFTP server's root. The fixture folders are refilled before
 * every test, so HOME_NAMES and REMOTE_NAMES hold at the start of each one, and remote changes can
 * be checked straight on disk.
 */
package belridex;

import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The jobs both editions offer, run against each through its subclass. */
abstract class EditionJobs extends WindowTestSupport {
    /**
     * Expected local listing after fillFolders: folders first (.java, .ssh, docs), then files
     * sorted ignoring case, so "a.txt" comes before "B.txt" even though 'B' precedes 'a' by code
     * point.
     */
    static final List<String> HOME_NAMES = List.of(".java", ".ssh", "docs", "a.txt", "B.txt");
    /**
     * Expected remote root: linkdir, a link to rdir, sorts with the folders ahead of r.txt,
     * although by plain string order r.txt would come before rdir because '.' precedes 'd'.
     */
    static final List<String> REMOTE_NAMES = List.of("linkdir", "rdir", "r.txt");

    /**
     * Each subclass passes its own main method and window title to WindowTestSupport.open, which
     * returns once the first local listing is logged.
     */
    abstract void open();

    @Test
    void startListsHomeFoldersFirstThenNamesIgnoringCase() {
        open();
        assertEquals(HOME_NAMES, names(localTable()));
        // The local path field starts at HOME because WindowTestSupport sets user.home to it.
        assertEquals(HOME.toString(), path(localTable()));
        assertEquals("● Not Connected", status());
    }

    @Test
    void connectShowsServerStartingFolder() {
        open();
        connect();
        assertEquals("/", path(remoteTable()));
        waitForLog("Connected successfully to 127.0.0.1");
    }

    @Test
    void connectMistakesAreReported() {
        open();
        // A username of a single space counts as missing, so the field is evidently trimmed before
        // it is checked.
        connectWith("127.0.0.1", "22", " ", PASSWORD);
        assertEquals("Host and username are required", answer("Error", "OK"));
        // A non-numeric port and then a wrong password each end in an error whose text only has to
        // begin with "Connection failed: ".
        connectWith("127.0.0.1", "port", USER, PASSWORD);
        assertMessage(answer("Error", "OK"), "Connection failed: ");
        connectWith("127.0.0.1", String.valueOf(server.getPort()), USER, "wrong");
        assertMessage(answer("Error", "OK"), "Connection failed: ");
        // After all three failures, the status label still reads not connected.
        assertEquals("● Not Connected", status());
    }

    @Test
    void disconnectClearsRemoteList() {
        open();
        connect();
        click("Disconnect");
        // Disconnect is polled for rather than asserted, because the status changes after the
        // click returns.
        waitFor(() -> status().equals("● Not Connected"), "disconnected");
        assertEquals(List.of(), names(remoteTable()));
        waitForLog("Disconnected");
    }

    @Test
    void localBrowsing() throws Exception {
        open();
        JTable local = localTable();
        // A double-click enters docs; since docs is one level below HOME, Backspace, the ↑ button
        // and the ⌂ button each lead back to HOME_NAMES here.
        clickRow(local, "docs", 2, BUTTON1_DOWN_MASK);
        waitForNames(local, List.of("inner.txt"));
        key(KeyEvent.VK_BACK_SPACE);
        waitForNames(local, HOME_NAMES);
        select(local, "docs");
        key(KeyEvent.VK_ENTER);
        waitForNames(local, List.of("inner.txt"));
        click(button(panelOf(local), "↑"));
        waitForNames(local, HOME_NAMES);
        clickRow(local, "docs", 2, BUTTON1_DOWN_MASK);
        waitForNames(local, List.of("inner.txt"));
        click(button(panelOf(local), "⌂"));
        waitForNames(local, HOME_NAMES);
        // Files written behind the program's back are expected only after a refresh, first through
        // the ⟳ button and then through F5.
        write(HOME.resolve("c.txt"), "new");
        click(button(panelOf(local), "⟳"));
        waitFor(() -> names(local).contains("c.txt"), "c.txt after refresh");
        write(HOME.resolve("d.txt"), "new");
        key(KeyEvent.VK_F5);
        waitFor(() -> names(local).contains("d.txt"), "d.txt after F5");
        click(button(panelOf(local), "Browse..."));
        // Browse opens a folder chooser; the path is typed into its first showing text field, and
        // Open moves the list there and logs the move.
        JDialog chooser = dialog("Select Folder");
        onEdt(() -> {
            all(chooser, JTextField.class, f -> true).get(0).setText(HOME.resolve("docs").toString());
            return null;
        });
        click(button(chooser, "Open"));
        waitForNames(local, List.of("inner.txt"));
        waitForLog("Browsed to: " + HOME.resolve("docs"));
    }

    @Test
    void remoteBrowsing() throws Exception {
        open();
        connect();
        JTable remote = remoteTable();
        // A link to a folder is drawn with the folder icon.
        assertEquals(icon(remote, "rdir"), icon(remote, "linkdir"));
        // Double-clicking rdir enters it, and the path field then shows the server path, not a
        // local one.
        clickRow(remote, "rdir", 2, BUTTON1_DOWN_MASK);
        waitForNames(remote, List.of("sub"));
        assertEquals("/rdir", path(remote));
        click(button(panelOf(remote), "↑"));
        waitForNames(remote, REMOTE_NAMES);
        // Enter on the link enters it just as the real folder is entered, showing the same "sub"
        // child.
        select(remote, "linkdir");
        key(KeyEvent.VK_ENTER);
        waitForNames(remote, List.of("sub"));
        click(button(panelOf(remote), "⌂"));
        waitForNames(remote, REMOTE_NAMES);
        write(REMOTE.resolve("s.txt"), "new");
        click(button(panelOf(remote), "⟳"));
        waitFor(() -> names(remote).contains("s.txt"), "s.txt after refresh");
        write(REMOTE.resolve("t.txt"), "new");
        // t.txt is written on both sides and awaited in both lists, so one F5 press is expected to
        // refresh the local and the remote list together.
        write(HOME.resolve("t.txt"), "new");
        key(KeyEvent.VK_F5);
        waitFor(() -> names(remote).contains("t.txt") && names(localTable()).contains("t.txt"), "t.txt after F5");
    }

    @Test
    void uploadFilesAndFoldersWithProgress() throws Exception {
        open();
        // Uploading before connecting gives an error dialog instead of a transfer.
        click(button(panelOf(localTable()), "Upload →"));
        assertEquals("Not connected to server", answer("Error", "OK"));
        connect();
        // Set on the event thread when the progress bar is shown, and read later on the test
        // thread, hence the AtomicBoolean.
        AtomicBoolean progressShown = new AtomicBoolean();
        onEdt(() -> {
            // The bar is hidden between transfers; it sits in the status bar beside the status text.
            for (Component c : all(frame, JLabel.class, l -> " Connected".equals(l.getText())).get(0).getParent()
                    .getComponents()) {
                if (c instanceof JProgressBar) {
                    // The listener records the bar being shown even if it is hidden again before
                    // the test gets to look.
                    c.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentShown(ComponentEvent e) {
                            progressShown.set(true);
                        }
                    });
                }
            }
            return null;
        });
        JTable local = localTable();
        select(local, "a.txt");
        // Ctrl+click adds docs to the a.txt selection, so one upload carries a file and a folder,
        // and the log counts 2 items.
        clickRow(local, "docs", 1, BUTTON1_DOWN_MASK, KeyEvent.VK_CONTROL);
        click(button(panelOf(local), "Upload →"));
        waitForLog("Upload complete: 2 succeeded, 0 failed");
        waitFor(() -> names(remoteTable()).containsAll(List.of("docs", "a.txt")), "uploaded names");
        assertEquals("alpha", Files.readString(REMOTE.resolve("a.txt")));
        assertEquals("inner", Files.readString(REMOTE.resolve("docs/inner.txt")));
        assertTrue(progressShown.get());
        // Refreshing during an upload waits for the channel instead of breaking the upload.
        Files.write(HOME.resolve("big.bin"), new byte[64 << 20]);
        click(button(panelOf(local), "⟳"));
        waitFor(() -> names(local).contains("big.bin"), "big.bin");
        select(local, "big.bin");
        click(button(panelOf(local), "Upload →"));
        waitForLog("Uploading: big.bin");
        // Five remote refreshes in a row during the transfer; the last line checks that none of
        // them logged "Error refreshing".
        for (int i = 0; i < 5; i++) {
            click(button(panelOf(remoteTable()), "⟳"));
        }
        waitForLog("Upload complete: 1 succeeded, 0 failed");
        // The size comparison shows that the whole file arrived after the refreshes.
        assertEquals(64 << 20, Files.size(REMOTE.resolve("big.bin")));
        waitFor(() -> names(remoteTable()).contains("big.bin"), "big.bin listed");
        assertFalse(log().contains("Error refreshing"));
    }

    @Test
    void downloadFilesAndFolders() throws Exception {
        open();
        connect();
        JTable remote = remoteTable();
        select(remote, "rdir");
        // As with upload, a Ctrl+click adds r.txt to the rdir selection, and the folder comes down
        // with its nested sub/deep.txt.
        clickRow(remote, "r.txt", 1, BUTTON1_DOWN_MASK, KeyEvent.VK_CONTROL);
        click(button(panelOf(remote), "← Download"));
        waitForLog("Download complete: 2 succeeded, 0 failed");
        waitFor(() -> names(localTable()).containsAll(List.of("rdir", "r.txt")), "downloaded names");
        assertEquals("remote", Files.readString(HOME.resolve("r.txt")));
        assertEquals("deep", Files.readString(HOME.resolve("rdir/sub/deep.txt")));
    }

    @Test
    void deleteAsksFirstAndRemovesFoldersRecursivelyButNotThroughLinks() throws Exception {
        Files.createSymbolicLink(HOME.resolve("ldocs"), Path.of("docs"));
        open();
        connect();
        JTable local = localTable();
        select(local, "docs");
        click(button(panelOf(local), "Delete"));
        // Answering No keeps docs, and the prompt counts the selected items.
        assertEquals("Delete 1 item(s)?", answer("Confirm Delete", "No"));
        select(local, "ldocs");
        key(KeyEvent.VK_DELETE);
        // Delete is expected to act on the link itself, which the check on docs/inner.txt right
        // after confirms.
        answer("Confirm Delete", "Yes");
        waitFor(() -> !names(local).contains("ldocs"), "ldocs gone");
        assertTrue(Files.exists(HOME.resolve("docs/inner.txt")));
        select(local, "docs");
        key(KeyEvent.VK_DELETE);
        answer("Confirm Delete", "Yes");
        waitFor(() -> !names(local).contains("docs"), "docs gone");
        assertFalse(Files.exists(HOME.resolve("docs")));
        JTable remote = remoteTable();
        // The remote link is removed the same way, leaving rdir/sub/deep.txt intact, while rdir
        // itself is then removed recursively.
        select(remote, "linkdir");
        click(button(panelOf(remote), "Delete"));
        answer("Confirm Delete", "Yes");
        waitForNames(remote, List.of("rdir", "r.txt"));
        assertTrue(Files.exists(REMOTE.resolve("rdir/sub/deep.txt")));
        select(remote, "rdir");
        click(button(panelOf(remote), "Delete"));
        answer("Confirm Delete", "Yes");
        waitForNames(remote, List.of("r.txt"));
        assertFalse(Files.exists(REMOTE.resolve("rdir")));
        waitForLog("✓ Deleted remote: rdir");
    }

    @Test
    void renameThroughItsButton() throws Exception {
        open();
        connect();
        JTable local = localTable();
        select(local, "a.txt");
        click(button(panelOf(local), "Rename"));
        // A name of a single space is expected to be dropped quietly, since no dialog is answered
        // before Rename is clicked again.
        answerInput(" ");
        click(button(panelOf(local), "Rename"));
        // Renaming onto the existing B.txt fails with an error, and B.txt keeps its "bravo"
        // content.
        answerInput("B.txt");
        assertEquals("Rename failed: Cannot rename a.txt to B.txt", answer("Error", "OK"));
        assertEquals("bravo", Files.readString(HOME.resolve("B.txt")));
        click(button(panelOf(local), "Rename"));
        // A free name succeeds and the renamed file keeps a.txt's "alpha" content.
        answerInput("c.txt");
        waitFor(() -> names(local).contains("c.txt"), "c.txt");
        assertEquals("alpha", Files.readString(HOME.resolve("c.txt")));
        JTable remote = remoteTable();
        select(remote, "r.txt");
        click(button(panelOf(remote), "Rename"));
        answerInput("s.txt");
        waitForNames(remote, List.of("linkdir", "rdir", "s.txt"));
        assertTrue(Files.exists(REMOTE.resolve("s.txt")));
        waitForLog("✓ Renamed remote: r.txt → s.txt");
    }

    @Test
    void renameWithF2() throws Exception {
        open();
        connect();
        JTable local = localTable();
        select(local, "B.txt");
        // F2 renames the selected row in whichever list has focus, first the local list and then
        // the remote one.
        key(KeyEvent.VK_F2);
        answerInput("b2.txt");
        waitFor(() -> names(local).contains("b2.txt"), "b2.txt");
        JTable remote = remoteTable();
        select(remote, "r.txt");
        key(KeyEvent.VK_F2);
        answerInput("r2.txt");
        waitForNames(remote, List.of("linkdir", "rdir", "r2.txt"));
    }

    @Test
    void newFolderLocalAndRemote() {
        open();
        connect();
        click(button(panelOf(localTable()), "New Folder"));
        // An empty folder name creates nothing and raises no dialog; the second attempt with
        // "made" is the one that counts.
        answerInput("");
        click(button(panelOf(localTable()), "New Folder"));
        answerInput("made");
        waitFor(() -> names(localTable()).contains("made"), "made");
        assertTrue(Files.isDirectory(HOME.resolve("made")));
        click(button(panelOf(remoteTable()), "New Folder"));
        answerInput("rmade");
        waitFor(() -> names(remoteTable()).contains("rmade"), "rmade");
        assertTrue(Files.isDirectory(REMOTE.resolve("rmade")));
    }

    @Test
    void dragAndDropBetweenListsUploadsAndDownloads() throws Exception {
        open();
        connect();
        select(localTable(), "a.txt");
        // The drag starts 30 px inside the a.txt name cell and ends in the middle of the remote
        // table, which uploads the file.
        drag(cell(localTable(), "a.txt"), middle(remoteTable()));
        waitFor(() -> Files.exists(REMOTE.resolve("a.txt")), "a.txt uploaded");
        waitFor(() -> names(remoteTable()).contains("a.txt"), "a.txt listed");
        select(remoteTable(), "r.txt");
        drag(cell(remoteTable(), "r.txt"), middle(localTable()));
        waitFor(() -> names(localTable()).contains("r.txt"), "r.txt downloaded");
        assertEquals("remote", Files.readString(HOME.resolve("r.txt")));
    }

    @Test
    void filesDroppedFromAnotherWindowUpload() throws Exception {
        open();
        connect();
        // The dropped file sits in target, outside HOME, so it appears in neither listing and
        // fillFolders never deletes it.
        File dropped = Files.writeString(Path.of("target", "dropped.txt").toAbsolutePath(), "from outside").toFile();
        // Another window in the top-left corner that drags a file, as a file manager does.
        JLabel source = onEdt(() -> {
            JFrame window = new JFrame("File source");
            JLabel label = new JLabel(dropped.getName());
            // The recognizer starts a copy drag whose data is a java file list with the one file,
            // the flavor used for files dragged in from outside Java.
            DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(label, DnDConstants.ACTION_COPY,
                    gesture -> gesture.startDrag(null, new Transferable() {
                        @Override
                        public DataFlavor[] getTransferDataFlavors() {
                            return new DataFlavor[] { DataFlavor.javaFileListFlavor };
                        }

                        @Override
                        public boolean isDataFlavorSupported(DataFlavor flavor) {
                            return DataFlavor.javaFileListFlavor.equals(flavor);
                        }

                        @Override
                        public Object getTransferData(DataFlavor flavor) {
                            return List.of(dropped);
                        }
                    }));
            window.add(label);
            window.setBounds(0, 0, 300, 100);
            window.setVisible(true);
            return label;
        });
        // The drag uses screen coordinates, so it can start only once the source window is on
        // screen.
        waitFor(source::isShowing, "source window");
        drag(middle(source), middle(remoteTable()));
        waitFor(() -> names(remoteTable()).contains("dropped.txt"), "dropped.txt uploaded");
        assertEquals("from outside", Files.readString(REMOTE.resolve("dropped.txt")));
        waitForLog("External drag & drop: Uploading 1 item(s)...");
    }

    @Test
    void clearLogEmptiesIt() {
        open();
        // Waiting for the startup listing line first means the later empty log really comes from
        // Clear Log; the folder creation then shows that logging goes on.
        waitForLog("Refreshed local: " + HOME);
        click("Clear Log");
        waitFor(() -> log().isEmpty(), "empty log");
        click(button(panelOf(localTable()), "New Folder"));
        answerInput("logged");
        waitForLog("✓ Created local folder: logged");
    }
}
