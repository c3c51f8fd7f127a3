/*
 * Shows a local folder and a remote SFTP folder side by side in a Swing window, and copies,
 * deletes, renames and creates entries on either side. The constructor builds the widgets, then
 * customInit wires the cell renderer, shortcuts and drag and drop and loads the local listing.
 * connect opens a JSch session and an sftp channel on a worker thread. After that, remote work
 * runs through startOnChannel or a block synchronized on channelLock, so calls on the single
 * channel take turns, while table, log and progress updates are posted back to the event thread
 * with invokeLater. Listings, navigation, transfers and deletes resolve bare names against
 * currentLocalPath and currentRemotePath. Each table row holds a FileEntry in column 0 and a type
 * string in column 2, which the renderer and the navigation code read back.
 */
package belridex;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Secure SFTP Free Edition
 * Features: Drag & drop, icons, enhanced table UI, keyboard shortcuts
 */
public class SFTP_Free_Edition extends JFrame {

    // Components
    private JButton connectButton, disconnectButton;
    private JLabel connectionStatusLabel, developedByLabel;
    /**
     * connect reads these fields once per attempt; they are disabled while a session is open and
     * enabled again by disconnect.
     */
    private JTextField hostField, portField, usernameField;
    private JPasswordField passwordField;
    /**
     * Read-only fields assigned inside createFilePanel; they change only when refreshLocalFiles or
     * refreshRemoteFiles (or disconnect, which blanks the remote one) writes the current path into
     * them.
     */
    private JTextField localPathField, remotePathField;
    /**
     * Both tables and their models are assigned inside createFilePanel, so they exist only after
     * initComponents; setupTables and setupDragAndDrop dereference them, which is why customInit
     * must run second.
     */
    private JTable localFileTable, remoteFileTable;
    /**
     * Hidden until showProgress(true); FileProgressMonitor writes its value (0 to 100) and its
     * text while a transfer runs.
     */
    private JProgressBar progressBar;
    private JTextArea logArea;
    private JLabel statusLabel;

    // Table models
    private DefaultTableModel localTableModel, remoteTableModel;

    // SFTP connection
    private Session session;
    /**
     * One channel serves every remote call; its own working directory is moved by cd during
     * navigation, and currentRemotePath is kept equal to it by reading pwd after each cd.
     */
    private ChannelSftp sftpChannel;
    // JSch locks the channel object itself while it reads, so the threads take turns on their own lock.
    private final Object channelLock = new Object();
    /**
     * Starts at the user's home folder; local bare names from the table are joined to it with new
     * File(currentLocalPath, name).
     */
    private String currentLocalPath;
    /**
     * Starts as "/" and is replaced by the server's pwd once connect succeeds; worker threads read
     * and write it.
     */
    private String currentRemotePath;
    /**
     * Written by the connect worker and by disconnect on the event thread; it becomes true only
     * after the channel is open and pwd has answered.
     */
    private boolean isConnected = false;

    // Icons
    private ImageIcon folderIcon, fileIcon;

    // Colors
    private static final Color CONNECTED_COLOR = new Color(34, 139, 34);
    private static final Color DISCONNECTED_COLOR = new Color(178, 34, 34);
    private static final Color CONNECT_BUTTON_BG = new Color(70, 130, 180);
    private static final Color UPLOAD_BUTTON_BG = new Color(60, 179, 113);
    private static final Color DOWNLOAD_BUTTON_BG = new Color(70, 130, 180);
    private static final Color ACTION_BUTTON_BG = new Color(211, 211, 211);

    /**
     * The path fields are set before initComponents because createFilePanel copies them into the
     * path text fields; customInit must follow initComponents because it uses the tables that
     * method creates.
     */
    public SFTP_Free_Edition() {
        currentLocalPath = System.getProperty("user.home");
        currentRemotePath = "/";

        initComponents();
        customInit();
    }

    /**
     * Lays out three regions: the connection bar at the top, a split pane with the local and
     * remote panels in the centre, and the log plus status bar at the bottom.
     */
    private void initComponents() {
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        setTitle("Secure SFTP Free Edition");
        setSize(new Dimension(1400, 900));

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        setContentPane(mainPanel);

        // === Connection Panel ===
        JPanel connectionPanel = new JPanel(new BorderLayout(5, 5));
        connectionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel fieldsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));

        // Host
        fieldsPanel.add(new JLabel("Host:"));
        hostField = new JTextField("localhost", 15);
        fieldsPanel.add(hostField);

        // Port
        fieldsPanel.add(new JLabel("Port:"));
        portField = new JTextField("22", 5);
        fieldsPanel.add(portField);

        // Username
        fieldsPanel.add(new JLabel("Username:"));
        usernameField = new JTextField(12);
        fieldsPanel.add(usernameField);

        // Password
        fieldsPanel.add(new JLabel("Password:"));
        passwordField = new JPasswordField(12);
        fieldsPanel.add(passwordField);

        // Buttons
        connectButton = new JButton("Connect");
        disconnectButton = new JButton("Disconnect");
        // Stays disabled until the connect worker succeeds and enables it on the event thread.
        disconnectButton.setEnabled(false);

        fieldsPanel.add(connectButton);
        fieldsPanel.add(disconnectButton);

        // Status label
        connectionStatusLabel = new JLabel("● Not Connected");
        connectionStatusLabel.setForeground(DISCONNECTED_COLOR);
        connectionStatusLabel.setFont(new Font("Arial", Font.BOLD, 12));
        fieldsPanel.add(connectionStatusLabel);

        connectionPanel.add(fieldsPanel, BorderLayout.CENTER);

        // Developer credit panel
        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        developedByLabel = new JLabel("Developed by: Example Software Works ");
        developedByLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 11));
        developedByLabel.setForeground(new Color(100, 100, 100));
        infoPanel.add(developedByLabel);

        connectionPanel.add(infoPanel, BorderLayout.EAST);

        mainPanel.add(connectionPanel, BorderLayout.NORTH);

        // === Center: File browsers side by side ===
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A weight of 0.5 gives each side half of any extra width when the window is resized; 680
        // puts the divider near the middle of the 1400-pixel window.
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerLocation(680);

        // Local file panel
        JPanel localPanel = createFilePanel("Local Directory", true);
        splitPane.setLeftComponent(localPanel);

        // Remote file panel
        JPanel remotePanel = createFilePanel("Remote Directory", false);
        splitPane.setRightComponent(remotePanel);

        mainPanel.add(splitPane, BorderLayout.CENTER);

        // === Bottom: Logger and Status ===
        JPanel bottomPanel = new JPanel(new BorderLayout());

        // Logger panel
        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBorder(BorderFactory.createTitledBorder("Activity Log"));

        // Read-only; text reaches it only through log, which appends on the event thread, and
        // through the Clear Log button.
        logArea = new JTextArea(6, 50);
        logArea.setEditable(false);
        logArea.setFont(new Font("Consolas", Font.PLAIN, 11));
        JScrollPane logScroll = new JScrollPane(logArea);
        logPanel.add(logScroll, BorderLayout.CENTER);

        JButton clearLogButton = new JButton("Clear Log");
        JPanel logButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        logButtonPanel.add(clearLogButton);
        logPanel.add(logButtonPanel, BorderLayout.SOUTH);

        bottomPanel.add(logPanel, BorderLayout.CENTER);

        // Status bar
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.setBorder(BorderFactory.createEtchedBorder());

        statusLabel = new JLabel(" Ready");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        statusPanel.add(statusLabel, BorderLayout.WEST);

        // The 0 to 100 range matches the percent that FileProgressMonitor computes; the bar stays
        // hidden until a transfer calls showProgress(true).
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(300, 20));
        progressBar.setVisible(false);
        statusPanel.add(progressBar, BorderLayout.EAST);

        bottomPanel.add(statusPanel, BorderLayout.SOUTH);

        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        // Action listeners
        connectButton.addActionListener(e -> connect());
        disconnectButton.addActionListener(e -> disconnect());
        clearLogButton.addActionListener(e -> logArea.setText(""));

        // Passing null centres the window on the screen; this comes after setSize so the centring
        // uses the final size.
        setLocationRelativeTo(null);
    }

    /**
     * Wires behaviour onto the widgets that initComponents built; only the local table is filled
     * here, the remote one waits for a successful connect.
     */
    private void customInit() {
        // Initialize icons
        initIcons();

        // Setup table renderers and listeners
        setupTables();

        // Add keyboard shortcuts
        setupKeyboardShortcuts();

        // Setup drag and drop
        setupDragAndDrop();

        // Initial refresh
        refreshLocalFiles();
        styleButton(connectButton, CONNECT_BUTTON_BG);
        styleButton(disconnectButton, ACTION_BUTTON_BG);
    }

    /**
     * Hover brightens the button only while it is enabled, but leaving the button always restores
     * the base colour, so a button disabled mid-hover still returns to its normal look.
     */
    private void styleButton(JButton button, Color bgColor) {
        button.setBackground(bgColor);
        button.setForeground(Color.BLACK);
        button.setFocusPainted(false);

        button.setOpaque(true); // Force opaque painting
        button.setContentAreaFilled(true); // Ensure content area is filled
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(bgColor.darker(), 1),
            BorderFactory.createEmptyBorder(5, 12, 5, 12)
        ));
        button.setFont(new Font("Arial", Font.BOLD, 12));

        // Add hover effect
        button.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) {
                    button.setBackground(bgColor.brighter());
                }
            }
            public void mouseExited(MouseEvent e) {
                button.setBackground(bgColor);
            }
        });
    }

    /**
     * Builds one side of the split pane; called once with isLocal true and once with false, and
     * that flag decides which fields receive the new table, model and path field and which
     * handlers the buttons call.
     */
    private JPanel createFilePanel(String title, boolean isLocal) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                title,
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                new Font("Arial", Font.BOLD, 12)
        ));

        // Path panel with navigation
        JPanel navPanel = new JPanel(new BorderLayout(5, 5));
        navPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Not editable, so the shown path changes only through navigation, browsing or refresh.
        JTextField pathField = new JTextField();
        pathField.setEditable(false);
        pathField.setText(isLocal ? currentLocalPath : currentRemotePath);
        if (isLocal) {
            localPathField = pathField;
        } else {
            remotePathField = pathField;
        }

        // Navigation buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

        // Each navigation lambda captures isLocal, so the same button code routes to the local or
        // the remote variant.
        JButton upButton = createNavButton("↑", e -> {
            if (isLocal) navigateLocalUp();
            else navigateRemoteUp();
        }, "Go to parent directory");
        buttonPanel.add(upButton);

        JButton homeButton = createNavButton("⌂", e -> {
            if (isLocal) navigateLocalHome();
            else navigateRemoteHome();
        }, "Go to home directory");
        buttonPanel.add(homeButton);

        JButton refreshButton = createNavButton("⟳", e -> {
            if (isLocal) refreshLocalFiles();
            else refreshRemoteFiles();
        }, "Refresh");
        buttonPanel.add(refreshButton);

        // Local browse button only
        if (isLocal) {
            JButton browseButton = createNavButton("Browse...", e -> {
                browseLocalFolder();
            }, "Browse for folder");
            buttonPanel.add(browseButton);
        }

        navPanel.add(buttonPanel, BorderLayout.WEST);
        navPanel.add(pathField, BorderLayout.CENTER);

        panel.add(navPanel, BorderLayout.NORTH);

        // Table with enhanced columns
        String[] columns = {"Name", "Size", "Type", "Modified"};
        // All cells are read-only. Column 0 holds a FileEntry whose toString gives the shown name;
        // the other three columns hold preformatted strings.
        DefaultTableModel model = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Return Object.class for the Name column to support FileEntry objects
                if (columnIndex == 0) {
                    return Object.class;
                }
                return String.class;
            }
        };

        JTable table = new JTable(model);
        // Multiple selection lets upload, download, delete and drag act on several rows at once;
        // rename and double-click use only getSelectedRow, the first selected row.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setRowHeight(22);
        table.setShowGrid(true);
        table.setGridColor(new Color(230, 230, 230));
        // The table's own F2 starts cell editing, which would take the key before the window's
        // "rename" binding; the cells are read-only, so it is switched off.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none");

        if (isLocal) {
            localTableModel = model;
            localFileTable = table;
        } else {
            remoteTableModel = model;
            remoteFileTable = table;
        }

        JScrollPane scrollPane = new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Action buttons
        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));

        // Upload is offered only on the local side and download only on the remote side; the
        // remaining buttons exist on both and pass isLocal through.
        if (isLocal) {
            JButton uploadButton = createActionButton("Upload →", UPLOAD_BUTTON_BG, e -> uploadSelectedFiles());
            actionPanel.add(uploadButton);
        } else {
            JButton downloadButton = createActionButton("← Download", DOWNLOAD_BUTTON_BG, e -> downloadSelectedFiles());
            actionPanel.add(downloadButton);
        }

        JButton deleteButton = createActionButton("Delete", ACTION_BUTTON_BG, e -> deleteSelectedFiles(isLocal));
        actionPanel.add(deleteButton);

        JButton newFolderButton = createActionButton("New Folder", ACTION_BUTTON_BG, e -> createNewFolder(isLocal));
        actionPanel.add(newFolderButton);

        JButton renameButton = createActionButton("Rename", ACTION_BUTTON_BG, e -> renameSelected(isLocal));
        actionPanel.add(renameButton);

        panel.add(actionPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Navigation buttons share the neutral background; the tooltip is their only label besides the
     * symbol.
     */
    private JButton createNavButton(String text, ActionListener action, String tooltip) {
        JButton button = new JButton(text);
        button.setToolTipText(tooltip);
        button.addActionListener(action);
        styleButton(button, ACTION_BUTTON_BG);
        return button;
    }

    private JButton createActionButton(String text, Color bgColor, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        styleButton(button, bgColor);
        return button;
    }

    /**
     * One renderer instance serves the Name column of both tables; it picks the icon by reading
     * the same row's type string at paint time.
     */
    private void setupTables() {

        // Set icon renderer for both tables
        DefaultTableCellRenderer iconRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int column) {
                // The superclass call sets the label text to value.toString(), which for a
                // FileEntry is its name.
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);

                DefaultTableModel m = (DefaultTableModel) table.getModel();
                String type = (String) m.getValueAt(row, 2);

                // Rows typed "DIR" or "DIR (Link)" get the folder icon; "Link" rows (links to
                // files, or links whose target could not be read) and extension types get the file
                // icon.
                if ("Directory".equals(type) || "DIR".equals(type) || type.startsWith("DIR (")) {
                    label.setIcon(folderIcon);
                } else {
                    label.setIcon(fileIcon);
                }

                return label;
            }
        };

        localFileTable.getColumnModel().getColumn(0).setCellRenderer(iconRenderer);
        remoteFileTable.getColumnModel().getColumn(0).setCellRenderer(iconRenderer);

        // Set column widths
        localFileTable.getColumnModel().getColumn(0).setPreferredWidth(300); // Name
        localFileTable.getColumnModel().getColumn(1).setPreferredWidth(100); // Size
        localFileTable.getColumnModel().getColumn(2).setPreferredWidth(80);  // Type
        localFileTable.getColumnModel().getColumn(3).setPreferredWidth(150); // Modified

        remoteFileTable.getColumnModel().getColumn(0).setPreferredWidth(300);
        remoteFileTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        remoteFileTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        remoteFileTable.getColumnModel().getColumn(3).setPreferredWidth(150);

        // Add double-click navigation
        localFileTable.addMouseListener(createTableMouseListener(localFileTable, true));
        remoteFileTable.addMouseListener(createTableMouseListener(remoteFileTable, false));

        // Add Enter key navigation
        localFileTable.addKeyListener(createTableKeyListener(localFileTable, true));
        remoteFileTable.addKeyListener(createTableKeyListener(remoteFileTable, false));
    }

    /**
     * A double click acts on the row the first click selected; directory and link rows navigate,
     * and other rows are ignored.
     */
    private MouseAdapter createTableMouseListener(JTable table, boolean isLocal) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int row = table.getSelectedRow();
                    if (row >= 0) {
                        DefaultTableModel model = (DefaultTableModel) table.getModel();

                        // Get the FileEntry object from column 0
                        FileEntry entry = (FileEntry) model.getValueAt(row, 0);

                        String type = (String) model.getValueAt(row, 2);

                        // Check if it's a directory (including symbolic links to directories)
                        if ("Directory".equals(type) || "DIR".equals(type) || type.startsWith("DIR (") || "Link".equals(type)) {
                            if (isLocal) {
                                navigateLocalTo(entry.getName());
                            } else {
                                navigateRemoteTo(entry.getName());
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Enter opens the selected directory or link the same way a double click does.
     */
    private KeyAdapter createTableKeyListener(JTable table, boolean isLocal) {
        return new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    int row = table.getSelectedRow();
                    if (row >= 0) {
                        DefaultTableModel model = (DefaultTableModel) table.getModel();

                        // Get the FileEntry object from column 0
                        FileEntry entry = (FileEntry) model.getValueAt(row, 0);

                        String type = (String) model.getValueAt(row, 2);

                        // Check if it's a directory (including symbolic links to directories)
                        if ("Directory".equals(type) || "DIR".equals(type) || type.startsWith("DIR (") || "Link".equals(type)) {
                            if (isLocal) {
                                navigateLocalTo(entry.getName());
                            } else {
                                navigateRemoteTo(entry.getName());
                            }
                        }
                    }
                    // Consuming the key stops the table's own Enter binding, which would otherwise
                    // move the selection to the next row; it is consumed even when no row is
                    // selected.
                    e.consume();
                }
            }
        };
    }

    private void setupDragAndDrop() {
        // Drag sources
        setupDragSource(localFileTable, true);
        setupDragSource(remoteFileTable, false);

        // Drop targets
        setupDropTarget(localFileTable, true);
        setupDropTarget(remoteFileTable, false);
    }

    /**
     * If drawing either image throws, both icons are set to null and the renderer then shows names
     * without icons.
     */
    private void initIcons() {
        // Create simple colored icons
        try {
            folderIcon = new ImageIcon(createFolderIcon());
            fileIcon = new ImageIcon(createFileIcon());
        } catch (Exception e) {
            // Fallback: no icons
            folderIcon = null;
            fileIcon = null;
        }
    }

    /**
     * Draws a 16 by 16 image with a transparent background: a filled rectangle from (2,6) that is
     * 12 wide and 8 high, outlined in a darker shade.
     */
    private Image createFolderIcon() {
        int size = 16;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) img.getGraphics();
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(255, 215, 0));
        g2.fillRect(2, 6, size-4, size-8);
        g2.setColor(new Color(218, 165, 32));
        g2.drawRect(2, 6, size-4, size-8);
        g2.dispose();
        return img;
    }

    /**
     * Same approach as the folder icon: a rectangle from (3,2), 9 wide and 12 high, filled white
     * and outlined in grey.
     */
    private Image createFileIcon() {
        int size = 16;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) img.getGraphics();
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fillRect(3, 2, size-7, size-4);
        g2.setColor(Color.GRAY);
        g2.drawRect(3, 2, size-7, size-4);
        g2.dispose();
        return img;
    }

    /**
     * A drag starts only with at least one selected row; it carries the rows' FileEntry objects
     * and the side they came from, and a null cursor lets the drag source use its default cursors.
     */
    private void setupDragSource(JTable table, boolean isLocal) {
        DragSource ds = new DragSource();
        ds.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_COPY,
            new DragGestureListener() {
                public void dragGestureRecognized(DragGestureEvent dge) {
                    int[] rows = table.getSelectedRows();
                    if (rows.length > 0) {
                        // Prepare files for drag
                        List<FileEntry> files = new ArrayList<>();
                        DefaultTableModel model = (DefaultTableModel) table.getModel();
                        for (int row : rows) {
                            files.add((FileEntry) model.getValueAt(row, 0));
                        }
                        Transferable transferable = new FileTransferable(files, isLocal);
                        dge.startDrag(null, transferable);
                    }
                }
            });
    }

    /**
     * Drops are handled in two stages: the internal flavor (a drag from the other panel) is
     * checked first and returns early, then an external file list is handled.
     */
    private void setupDropTarget(JTable table, boolean isLocal) {
        new DropTarget(table, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent dtde) {
                try {
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    Transferable transferable = dtde.getTransferable();

                    // Handle internal file transfer (drag between panels)
                    DataFlavor internalFlavor = new DataFlavor(FileTransferable.class, "InternalFileTransfer");

                    if (transferable.isDataFlavorSupported(internalFlavor)) {
                        FileTransferable ft = (FileTransferable) transferable.getTransferData(internalFlavor);

                        // Ignore drops on the same panel type (local to local or remote to remote)
                        if (ft.isLocal() && !isLocal && isConnected) {
                            // Upload from local to remote
                            log("Internal drag & drop: Uploading " + ft.getFiles().size() + " item(s)...");

                            // The list is copied before the worker starts so the transfer does not
                            // depend on the transferable after the drop ends.
                            List<FileEntry> filesToUpload = new ArrayList<>(ft.getFiles());

                            startOnChannel(() -> {
                                int success = 0;
                                int failed = 0;

                                for (FileEntry entry : filesToUpload) {
                                    try {
                                        // The name is resolved against currentLocalPath when the
                                        // worker reaches it, not when the drop happened;
                                        // uploadFile logs the reason for each failure itself.
                                        File file = new File(currentLocalPath, entry.getName());
                                        uploadFile(file);
                                        success++;
                                    } catch (Exception e) {
                                        failed++;
                                    }
                                }

                                log("Upload complete: " + success + " succeeded, " + failed + " failed");

                                // Runs on the event thread after the loop; refreshRemoteFiles then
                                // queues its own channel thread, which waits for this worker to
                                // release channelLock.
                                SwingUtilities.invokeLater(() -> {
                                    refreshRemoteFiles();
                                    showProgress(false);
                                });
                            });
                        } else if (!ft.isLocal() && isLocal && isConnected) {
                            // Download from remote to local
                            log("Internal drag & drop: Downloading " + ft.getFiles().size() + " item(s)...");

                            List<FileEntry> filesToDownload = new ArrayList<>(ft.getFiles());

                            startOnChannel(() -> {
                                int success = 0;
                                int failed = 0;

                                for (FileEntry entry : filesToDownload) {
                                    try {
                                        // Files land in currentLocalPath; the stored directory
                                        // flag decides between a single get and a recursive
                                        // download.
                                        downloadFile(entry.getName(), entry.isDirectory());
                                        success++;
                                    } catch (Exception e) {
                                        failed++;
                                    }
                                }

                                log("Download complete: " + success + " succeeded, " + failed + " failed");

                                SwingUtilities.invokeLater(() -> {
                                    refreshLocalFiles();
                                    showProgress(false);
                                });
                            });
                        }

                        // Every internal drop reports success here, including ones that
                        // transferred nothing, and the return skips the external-file branch.
                        dtde.dropComplete(true);
                        return;
                    }

                    // Handle external file drop (from Windows Explorer, etc.)
                    if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        @SuppressWarnings("unchecked")
                        List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);

                        // Files from outside the window are uploaded only to the remote table and
                        // only while connected; on the local table they are merely logged.
                        if (!isLocal && isConnected) {
                            // External files dropped to remote panel - Upload
                            log("External drag & drop: Uploading " + files.size() + " item(s)...");

                            List<File> filesToUpload = new ArrayList<>(files);

                            startOnChannel(() -> {
                                int success = 0;
                                int failed = 0;

                                for (File file : filesToUpload) {
                                    try {
                                        uploadFile(file);
                                        success++;
                                    } catch (Exception e) {
                                        failed++;
                                    }
                                }

                                log("Upload complete: " + success + " succeeded, " + failed + " failed");

                                SwingUtilities.invokeLater(() -> {
                                    refreshRemoteFiles();
                                    showProgress(false);
                                });
                            });
                        } else if (isLocal) {
                            // External files dropped to local panel - just log
                            log("External drag & drop: " + files.size() + " item(s) dropped on local panel");
                        }
                    }

                    // Also reached when the transferable offered neither flavor, which completes
                    // the drop with nothing done.
                    dtde.dropComplete(true);
                } catch (Exception e) {
                    log("Drag & drop error: " + e.getMessage());
                    dtde.dropComplete(false);
                }
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                // The remote table refuses drags while disconnected; the local table always
                // accepts, and dragEnter accepts unconditionally so dragOver makes the real
                // decision.
                if (!isLocal && !isConnected) {
                    dtde.rejectDrag();
                } else {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                }
            }

            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            }
        });
    }

    // Connection Methods
    private void connect() {
        // Only host and username are required; an empty password is allowed, and a non-numeric
        // port fails later in parseInt on the worker and is reported as a connection failure.
        String host = hostField.getText().trim();
        String port = portField.getText().trim();
        String username = usernameField.getText().trim();
        String password = new String(passwordField.getPassword());

        if (host.isEmpty() || username.isEmpty()) {
            showError("Host and username are required");
            return;
        }

        // A plain thread, not startOnChannel, because no channel exists yet.
        new Thread(() -> {
            try {
                log("Connecting to " + host + ":" + port + "...");
                setStatus("Connecting...");

                JSch jsch = new JSch();
                // Host keys are checked against the user's known_hosts file when one is present;
                // otherwise the session keeps JSch's own default host-key handling.
                File knownHosts = new File(System.getProperty("user.home"),
                        ".ssh" + File.separator + "known_hosts");
                if (knownHosts.isFile()) {
                    jsch.setKnownHosts(knownHosts.getAbsolutePath());
                }
                session = jsch.getSession(username, host, Integer.parseInt(port));
                session.setPassword(password);

                // 30000 ms, that is 30 seconds, applied to the socket connect and to later reads
                // on the session.
                session.setTimeout(30000);

                session.connect();

                Channel channel = session.openChannel("sftp");
                channel.connect();
                sftpChannel = (ChannelSftp) channel;

                // The remote browser starts in the server's working directory after login,
                // replacing the initial "/".
                currentRemotePath = sftpChannel.pwd();
                isConnected = true;

                // Widget changes are posted to the event thread; refreshRemoteFiles is started
                // from there, once isConnected is already true.
                SwingUtilities.invokeLater(() -> {
                    connectButton.setEnabled(false);
                    disconnectButton.setEnabled(true);
                    hostField.setEnabled(false);
                    portField.setEnabled(false);
                    usernameField.setEnabled(false);
                    passwordField.setEnabled(false);
                    connectionStatusLabel.setText("● Connected to " + host);
                    connectionStatusLabel.setForeground(CONNECTED_COLOR);
                    remotePathField.setText(currentRemotePath);
                    log("Connected successfully to " + host);
                    setStatus("Connected");
                    refreshRemoteFiles();
                });

            } catch (Exception e) {
                // A session that connected before a later step failed is closed again.
                if (session != null && !isConnected) {
                    session.disconnect();
                }
                // The error dialog is shown on the event thread because this catch runs on the
                // worker.
                SwingUtilities.invokeLater(() -> {
                    log("Connection failed: " + e.getMessage());
                    setStatus("Connection failed");
                    showError("Connection failed: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Runs on the event thread; it closes the channel before the session, then resets the widgets
     * to their disconnected state and empties the remote table.
     */
    private void disconnect() {
        if (sftpChannel != null && sftpChannel.isConnected()) {
            sftpChannel.disconnect();
        }
        if (session != null && session.isConnected()) {
            session.disconnect();
        }

        isConnected = false;
        connectButton.setEnabled(true);
        disconnectButton.setEnabled(false);
        hostField.setEnabled(true);
        portField.setEnabled(true);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        connectionStatusLabel.setText("● Not Connected");
        connectionStatusLabel.setForeground(DISCONNECTED_COLOR);
        remoteTableModel.setRowCount(0);
        remotePathField.setText("");
        log("Disconnected");
        setStatus("Disconnected");
    }

    // File browsing methods
    private void refreshLocalFiles() {
        // The table is cleared first, so an unreadable folder leaves an empty table and only a log
        // line.
        localTableModel.setRowCount(0);
        File dir = new File(currentLocalPath);
        File[] files = dir.listFiles();

        if (files != null) {
            // Directories come first, then names compare case-insensitively; for example folder
            // "zeta" sorts before file "alpha.txt", and "a.txt" sorts before "B.txt".
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.isDirectory() && !f2.isDirectory()) return -1;
                    if (!f1.isDirectory() && f2.isDirectory()) return 1;
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int count = 0;

            for (File file : files) {
                FileEntry entry = new FileEntry(file.getName(), file.isDirectory());
                // Directories show no size and the type "DIR"; files show a formatted size and an
                // upper-case extension from getFileType.
                String size = file.isDirectory() ? "" : formatFileSize(file.length());
                String type = file.isDirectory() ? "DIR" : getFileType(file.getName());
                // File.lastModified returns 0 when the time cannot be read, so such rows show the
                // start of the epoch in the local time zone.
                String modified = sdf.format(new Date(file.lastModified()));

                localTableModel.addRow(new Object[]{entry, size, type, modified});
                count++;
            }

            // The path field is updated only after a successful listing.
            localPathField.setText(currentLocalPath);
            log("Refreshed local: " + currentLocalPath + " (" + count + " items)");
        } else {
            log("Cannot read directory: " + currentLocalPath);
        }
    }

    // The channel carries one request at a time, so the threads that use it take turns.
    private void startOnChannel(Runnable work) {
        // Each call starts a new thread that blocks until channelLock is free; Java monitors do
        // not grant the lock in arrival order, so queued jobs may run in any order.
        new Thread(() -> {
            synchronized (channelLock) {
                work.run();
            }
        }).start();
    }

    /**
     * Does nothing while disconnected; otherwise the listing is read on a channel thread and the
     * rows are posted to the event thread one at a time.
     */
    private void refreshRemoteFiles() {
        if (!isConnected) return;

        startOnChannel(() -> {
            try {
                // Posted before any row, and invokeLater runs tasks in the order they are posted,
                // so the clear always precedes the new rows from this refresh.
                SwingUtilities.invokeLater(() -> remoteTableModel.setRowCount(0));

                Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(currentRemotePath);
                List<ChannelSftp.LsEntry> sortedFiles = new ArrayList<>(files);

                // Remove . and .. entries
                sortedFiles.removeIf(entry ->
                    ".".equals(entry.getFilename()) || "..".equals(entry.getFilename()));

                // Sort: directories and links first, then by name
                Collections.sort(sortedFiles, new Comparator<ChannelSftp.LsEntry>() {
                    @Override
                    public int compare(ChannelSftp.LsEntry e1, ChannelSftp.LsEntry e2) {
                        // Links sort with directories by their listed attributes alone, before
                        // stat has been used to see what they point to.
                        boolean d1 = e1.getAttrs().isDir() || e1.getAttrs().isLink();
                        boolean d2 = e2.getAttrs().isDir() || e2.getAttrs().isLink();
                        if (d1 && !d2) return -1;
                        if (!d1 && d2) return 1;
                        return e1.getFilename().compareToIgnoreCase(e2.getFilename());
                    }
                });

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for (ChannelSftp.LsEntry entry : sortedFiles) {
                    String name = entry.getFilename();
                    SftpATTRS attrs = entry.getAttrs();

                    // Check if it's a directory (including symbolic links)
                    boolean isDir = attrs.isDir();
                    boolean isLink = attrs.isLink();

                    // If it's a symbolic link, check if it points to a directory
                    if (isLink && !isDir) {
                        try {
                            // Joins without doubling the slash: "/" and "data" give "/data",
                            // "/home/u" and "data" give "/home/u/data".
                            String fullPath = currentRemotePath.endsWith("/")
                                ? currentRemotePath + name
                                : currentRemotePath + "/" + name;
                            // stat follows the link, so its attributes describe the target; if the
                            // target cannot be read the entry stays a link that is not a
                            // directory.
                            SftpATTRS linkAttrs = sftpChannel.stat(fullPath);
                            isDir = linkAttrs.isDir();
                        } catch (Exception e) {
                            // If stat fails, treat as regular link
                        }
                    }

                    FileEntry fileEntry = new FileEntry(name, isDir);

                    // A link to a file shows the size from the listing's attributes for that
                    // entry.
                    String size = isDir ? "" : formatFileSize(attrs.getSize());
                    String type;
                    if (isLink && isDir) {
                        type = "DIR (Link)";  // Symbolic link to directory
                    } else if (isLink) {
                        type = "Link";  // Symbolic link to file
                    } else if (isDir) {
                        type = "DIR";  // Regular directory
                    } else {
                        type = getFileType(name);  // File
                    }
                    // getMTime is in seconds; multiplying by 1000L makes the product a long, so a
                    // value such as 1,700,000,000 seconds becomes milliseconds without int
                    // overflow.
                    String modified = sdf.format(new Date(attrs.getMTime() * 1000L));

                    // Each iteration's values are effectively final, so every posted task adds its
                    // own row.
                    SwingUtilities.invokeLater(() ->
                        remoteTableModel.addRow(new Object[]{fileEntry, size, type, modified}));
                }

                SwingUtilities.invokeLater(() -> remotePathField.setText(currentRemotePath));
                // The count excludes the "." and ".." entries removed earlier.
                log("Refreshed remote: " + currentRemotePath + " (" + sortedFiles.size() + " items)");

            } catch (Exception e) {
                log("Error refreshing remote: " + e.getMessage());
                SwingUtilities.invokeLater(() -> showError("Error refreshing: " + e.getMessage()));
            }
        });
    }

    /**
     * Names that are not existing directories are ignored; the canonical path resolves ".." and
     * links, so the path field shows the real folder.
     */
    private void navigateLocalTo(String name) {
        File newDir = new File(currentLocalPath, name);
        if (newDir.exists() && newDir.isDirectory()) {
            try {
                currentLocalPath = newDir.getCanonicalPath();
                refreshLocalFiles();
            } catch (IOException e) {
                log("Navigation error: " + e.getMessage());
            }
        }
    }

    private void navigateLocalUp() {
        File current = new File(currentLocalPath);
        // getParentFile is null at a file-system root, and then nothing happens.
        File parent = current.getParentFile();
        if (parent != null) {
            currentLocalPath = parent.getAbsolutePath();
            refreshLocalFiles();
        }
    }

    private void navigateLocalHome() {
        currentLocalPath = System.getProperty("user.home");
        refreshLocalFiles();
    }

    /**
     * Browse for a local folder using JFileChooser
     */
    private void browseLocalFolder() {
        JFileChooser fileChooser = new JFileChooser(currentLocalPath);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Select Folder");

        // The dialog is modal and blocks until closed; only an approved choice changes the local
        // path.
        int result = fileChooser.showOpenDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFolder = fileChooser.getSelectedFile();
            currentLocalPath = selectedFolder.getAbsolutePath();
            refreshLocalFiles();
            log("Browsed to: " + currentLocalPath);
        }
    }

    /**
     * Builds the absolute target from currentRemotePath, cds there, then reads pwd, so
     * currentRemotePath takes the path the server reports rather than the joined string.
     */
    private void navigateRemoteTo(String name) {
        if (!isConnected) return;

        startOnChannel(() -> {
            try {
                String newPath = currentRemotePath.endsWith("/")
                    ? currentRemotePath + name
                    : currentRemotePath + "/" + name;

                // Try to change directory
                try {
                    sftpChannel.cd(newPath);
                    currentRemotePath = sftpChannel.pwd();
                    // The refresh is posted to the event thread and runs as a new channel job
                    // after this one releases the lock.
                    SwingUtilities.invokeLater(this::refreshRemoteFiles);
                    log("Navigated to: " + currentRemotePath);
                } catch (SftpException ce) {
                    // If cd fails, it's not a valid directory
                    log("Cannot navigate to: " + name + " - " + ce.getMessage());
                    SwingUtilities.invokeLater(() ->
                        showError("Cannot open: " + name + "\n" + ce.getMessage()));
                }
            } catch (Exception e) {
                log("Navigation error: " + e.getMessage());
                SwingUtilities.invokeLater(() ->
                    showError("Navigation error: " + e.getMessage()));
            }
        });
    }

    private void navigateRemoteUp() {
        if (!isConnected) return;
        startOnChannel(() -> {
            try {
                // ".." is resolved against the channel's own working directory, which navigation
                // keeps equal to currentRemotePath.
                sftpChannel.cd("..");
                currentRemotePath = sftpChannel.pwd();
                SwingUtilities.invokeLater(this::refreshRemoteFiles);
            } catch (Exception e) {
                log("Navigation error: " + e.getMessage());
            }
        });
    }

    private void navigateRemoteHome() {
        if (!isConnected) return;
        startOnChannel(() -> {
            try {
                // getHome returns the directory the server reported at login, so this returns to
                // the starting folder of the session.
                sftpChannel.cd(sftpChannel.getHome());
                currentRemotePath = sftpChannel.pwd();
                SwingUtilities.invokeLater(this::refreshRemoteFiles);
            } catch (Exception e) {
                log("Navigation error: " + e.getMessage());
            }
        });
    }

    // File transfer methods
    private void uploadSelectedFiles() {
        // Selected rows are turned into File objects on the event thread, before the worker
        // starts, so later selection changes do not affect the upload.
        if (!isConnected) {
            showError("Not connected to server");
            return;
        }

        int[] rows = localFileTable.getSelectedRows();
        if (rows.length == 0) return;

        // Prepare file list
        List<File> filesToUpload = new ArrayList<>();
        for (int row : rows) {
            FileEntry entry = (FileEntry) localTableModel.getValueAt(row, 0);
            File file = new File(currentLocalPath, entry.getName());
            filesToUpload.add(file);
        }

        // Upload in background thread
        startOnChannel(() -> {
            log("Starting upload of " + filesToUpload.size() + " item(s)...");
            int success = 0, failed = 0;

            // Each file is uploaded in turn on one channel thread; a failure is counted and the
            // loop goes on with the next item.
            for (File file : filesToUpload) {
                try {
                    uploadFile(file);
                    success++;
                } catch (Exception e) {
                    log("✗ Upload error: " + file.getName() + " - " + e.getMessage());
                    failed++;
                }
            }

            log("Upload complete: " + success + " succeeded, " + failed + " failed");
            SwingUtilities.invokeLater(() -> {
                refreshRemoteFiles();
                showProgress(false);
            });
        });
    }

    /**
     * Uploads one local item into currentRemotePath. A directory goes to uploadDirectory, which
     * logs its own problems and returns normally, so only single-file failures reach the caller as
     * exceptions.
     */
    private void uploadFile(File file) {
        try {
            if (file.isDirectory()) {
                uploadDirectory(file, currentRemotePath);
            } else {
                log("Uploading: " + file.getName() + " (" + formatFileSize(file.length()) + ")");
                showProgress(true);

                String remotePath = currentRemotePath.endsWith("/")
                    ? currentRemotePath + file.getName()
                    : currentRemotePath + "/" + file.getName();

                // The length given here is replaced by the size JSch passes to init; OVERWRITE
                // replaces a remote file of the same name.
                FileProgressMonitor monitor = new FileProgressMonitor(file.length(), file.getName());
                sftpChannel.put(file.getAbsolutePath(), remotePath, monitor, ChannelSftp.OVERWRITE);

                log("✓ Upload complete: " + file.getName());
                showProgress(false);
            }
        } catch (Exception e) {
            log("✗ Upload failed: " + file.getName() + " - " + e.getMessage());
            showProgress(false);
            // The checked cause is wrapped so callers inside lambdas can count the failure; the
            // message was already logged above.
            throw new RuntimeException(e);
        }
    }

    /**
     * Recreates dir under remoteBasePath and copies its tree depth-first; each file failure is
     * logged and skipped, while a directory-level failure stops that folder.
     */
    private void uploadDirectory(File dir, String remoteBasePath) {
        try {
            String remoteDirPath = remoteBasePath.endsWith("/")
                ? remoteBasePath + dir.getName()
                : remoteBasePath + "/" + dir.getName();

            // Create remote directory
            try {
                sftpChannel.mkdir(remoteDirPath);
                log("✓ Created remote directory: " + dir.getName());
            } catch (SftpException e) {
                // SSH_FX_FAILURE is the generic failure status, taken here to mean the folder
                // already exists; any other status goes to the outer catch and that folder is not
                // copied.
                if (e.id == ChannelSftp.SSH_FX_FAILURE) {
                    log("Directory already exists: " + dir.getName());
                } else {
                    throw e;
                }
            }

            // Upload all files in directory recursively
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        uploadDirectory(file, remoteDirPath);
                    } else {
                        try {
                            log("Uploading: " + file.getName() + " (" + formatFileSize(file.length()) + ")");
                            showProgress(true);

                            String remoteFilePath = remoteDirPath.endsWith("/")
                                ? remoteDirPath + file.getName()
                                : remoteDirPath + "/" + file.getName();

                            FileProgressMonitor monitor = new FileProgressMonitor(file.length(), file.getName());
                            sftpChannel.put(file.getAbsolutePath(), remoteFilePath, monitor, ChannelSftp.OVERWRITE);

                            log("✓ Uploaded: " + file.getName());
                            showProgress(false);
                        } catch (Exception e) {
                            log("✗ Failed to upload: " + file.getName() + " - " + e.getMessage());
                            showProgress(false);
                        }
                    }
                }
            }

            log("✓ Folder upload complete: " + dir.getName());
        } catch (Exception e) {
            log("✗ Error uploading directory: " + dir.getName() + " - " + e.getMessage());
            showProgress(false);
        }
    }

    private void downloadSelectedFiles() {
        if (!isConnected) {
            showError("Not connected to server");
            return;
        }

        int[] rows = remoteFileTable.getSelectedRows();
        if (rows.length == 0) return;

        // Prepare file list
        List<FileDownloadInfo> filesToDownload = new ArrayList<>();
        // The name and directory flag are copied out of the model on the event thread so the
        // worker does not need the table.
        for (int row : rows) {
            FileEntry entry = (FileEntry) remoteTableModel.getValueAt(row, 0);
            filesToDownload.add(new FileDownloadInfo(entry.getName(), entry.isDirectory()));
        }

        // Download in background thread
        startOnChannel(() -> {
            log("Starting download of " + filesToDownload.size() + " item(s)...");
            int success = 0, failed = 0;

            for (FileDownloadInfo info : filesToDownload) {
                try {
                    downloadFile(info.name, info.isDirectory);
                    success++;
                } catch (Exception e) {
                    log("✗ Download error: " + info.name + " - " + e.getMessage());
                    failed++;
                }
            }

            log("Download complete: " + success + " succeeded, " + failed + " failed");
            SwingUtilities.invokeLater(() -> {
                refreshLocalFiles();
                showProgress(false);
            });
        });
    }

    // Helper class for download info
    private static class FileDownloadInfo {
        String name;
        boolean isDirectory;

        FileDownloadInfo(String name, boolean isDirectory) {
            this.name = name;
            this.isDirectory = isDirectory;
        }
    }

    private void downloadFile(String filename, boolean isDirectory) {
        try {
            String remotePath = currentRemotePath.endsWith("/")
                ? currentRemotePath + filename
                : currentRemotePath + "/" + filename;
            // The check below runs before either path is used: "sub/x.txt" has getName "x.txt",
            // differs, and is refused with an IOException that the catch logs and rethrows.
            String localPath = currentLocalPath + File.separator + filename;
            // A name that holds a path would be written outside the local folder.
            if (!filename.equals(new File(filename).getName())) {
                throw new IOException("Not a file name: " + filename);
            }

            if (isDirectory) {
                downloadDirectory(remotePath, localPath);
            } else {
                // stat supplies the size for the log line and the monitor, and fails early if the
                // remote file has gone.
                SftpATTRS attrs = sftpChannel.stat(remotePath);
                log("Downloading: " + filename + " (" + formatFileSize(attrs.getSize()) + ")");
                showProgress(true);

                FileProgressMonitor monitor = new FileProgressMonitor(attrs.getSize(), filename);
                // OVERWRITE replaces a local file of the same name.
                sftpChannel.get(remotePath, localPath, monitor, ChannelSftp.OVERWRITE);

                log("✓ Download complete: " + filename);
                showProgress(false);
            }
        } catch (Exception e) {
            log("✗ Download failed: " + filename + " - " + e.getMessage());
            showProgress(false);
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the local folder if it is missing (returning after a log line if that fails), then
     * copies each listed entry depth-first; single file failures are logged and skipped.
     */
    private void downloadDirectory(String remotePath, String localPath) {
        try {
            File localDir = new File(localPath);
            if (!localDir.exists()) {
                if (localDir.mkdirs()) {
                    log("✓ Created local directory: " + localDir.getName());
                } else {
                    log("✗ Failed to create local directory: " + localDir.getName());
                    return;
                }
            }

            // Download all files in directory recursively
            Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(remotePath);
            for (ChannelSftp.LsEntry entry : files) {
                String name = entry.getFilename();
                // A name that holds a path would be written outside the local folder, so it is skipped too.
                if (".".equals(name) || "..".equals(name) || !name.equals(new File(name).getName())) continue;

                // The child path is built with "/" directly; entries that are not directories by
                // their listed attributes, links included, take the file branch.
                String newRemotePath = remotePath + "/" + name;
                String newLocalPath = localPath + File.separator + name;

                if (entry.getAttrs().isDir()) {
                    downloadDirectory(newRemotePath, newLocalPath);
                } else {
                    try {
                        SftpATTRS attrs = entry.getAttrs();
                        log("Downloading: " + name + " (" + formatFileSize(attrs.getSize()) + ")");
                        showProgress(true);

                        FileProgressMonitor monitor = new FileProgressMonitor(attrs.getSize(), name);
                        sftpChannel.get(newRemotePath, newLocalPath, monitor, ChannelSftp.OVERWRITE);

                        log("✓ Downloaded: " + name);
                        showProgress(false);
                    } catch (Exception e) {
                        log("✗ Failed to download: " + name + " - " + e.getMessage());
                        showProgress(false);
                    }
                }
            }

            // Logged even when some files inside failed; those failures appear as their own log
            // lines.
            log("✓ Folder download complete: " + new File(localPath).getName());
        } catch (Exception e) {
            log("✗ Error downloading directory: " + e.getMessage());
            showProgress(false);
        }
    }

    /**
     * The confirmation runs on the event thread; the selected row indices are captured before the
     * worker starts, and each row's entry is read from the model when the worker reaches it.
     */
    private void deleteSelectedFiles(boolean isLocal) {
        JTable table = isLocal ? localFileTable : remoteFileTable;
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) return;

        int confirm = JOptionPane.showConfirmDialog(this,
                "Delete " + rows.length + " item(s)?",
                "Confirm Delete",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (confirm != JOptionPane.YES_OPTION) return;

        new Thread(() -> {
            DefaultTableModel model = isLocal ? localTableModel : remoteTableModel;

            for (int row : rows) {
                FileEntry entry = (FileEntry) model.getValueAt(row, 0);
                try {
                    if (isLocal) {
                        File file = new File(currentLocalPath, entry.getName());
                        deleteLocalFile(file);
                        log("✓ Deleted local: " + entry.getName());
                    } else if (isConnected) {
                        String remotePath = currentRemotePath.endsWith("/")
                            ? currentRemotePath + entry.getName()
                            : currentRemotePath + "/" + entry.getName();

                        // A link to a folder is removed with rm, so its target is left untouched.
                        synchronized (channelLock) {
                            // Plain directories are emptied recursively before removal; files,
                            // "Link" rows and "DIR (Link)" rows go to rm.
                            if (entry.isDirectory() && !"DIR (Link)".equals(model.getValueAt(row, 2))) {
                                deleteRemoteDirectory(remotePath);
                            } else {
                                sftpChannel.rm(remotePath);
                            }
                        }
                        log("✓ Deleted remote: " + entry.getName());
                    }
                } catch (Exception e) {
                    log("✗ Delete failed: " + entry.getName() + " - " + e.getMessage());
                }
            }

            // Both outcomes refresh the side that was changed, even when every deletion failed.
            SwingUtilities.invokeLater(() -> {
                if (isLocal) refreshLocalFiles();
                else refreshRemoteFiles();
            });
        }).start();
    }

    /**
     * Depth-first: children are removed before their parent because File.delete only removes empty
     * directories. The first entry that cannot be deleted throws, leaving the rest of the tree in
     * place.
     */
    private void deleteLocalFile(File file) throws IOException {
        // A link to a folder is removed itself; its target is not emptied.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteLocalFile(f);
                }
            }
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file.getName());
        }
    }

    /**
     * Lists the folder, removes subfolders recursively and other entries with rm, then removes the
     * emptied folder with rmdir; any SftpException stops the walk and propagates.
     */
    private void deleteRemoteDirectory(String path) throws SftpException {
        Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(path);
        for (ChannelSftp.LsEntry entry : files) {
            String name = entry.getFilename();
            if (".".equals(name) || "..".equals(name)) continue;

            String filePath = path + "/" + name;
            if (entry.getAttrs().isDir()) {
                deleteRemoteDirectory(filePath);
            } else {
                sftpChannel.rm(filePath);
            }
        }
        // Runs last because rmdir needs an empty directory.
        sftpChannel.rmdir(path);
    }

    // Rename, new folder and properties methods
    private void renameSelected(boolean isLocal) {
        JTable table = isLocal ? localFileTable : remoteFileTable;
        // Only the first selected row is renamed.
        int row = table.getSelectedRow();
        if (row < 0) return;

        DefaultTableModel model = isLocal ? localTableModel : remoteTableModel;
        FileEntry entry = (FileEntry) model.getValueAt(row, 0);
        String oldName = entry.getName();

        String newName = JOptionPane.showInputDialog(this, "New name:", oldName);
        // Cancel, blank input, or the unchanged name ends the rename; other input is used as
        // typed, so leading or trailing spaces are kept.
        if (newName == null || newName.trim().isEmpty() || newName.equals(oldName)) {
            return;
        }

        new Thread(() -> {
            try {
                if (isLocal) {
                    File oldFile = new File(currentLocalPath, oldName);
                    File newFile = new File(currentLocalPath, newName);
                    // renameTo would replace another file of the new name; that, like a failed rename, is reported.
                    if ((!newFile.exists() || Files.isSameFile(oldFile.toPath(), newFile.toPath()))
                            && oldFile.renameTo(newFile)) {
                        log("✓ Renamed local: " + oldName + " → " + newName);
                        SwingUtilities.invokeLater(this::refreshLocalFiles);
                    } else {
                        throw new IOException("Cannot rename " + oldName + " to " + newName);
                    }
                } else if (isConnected) {
                    String oldPath = currentRemotePath.endsWith("/")
                        ? currentRemotePath + oldName
                        : currentRemotePath + "/" + oldName;
                    String newPath = currentRemotePath.endsWith("/")
                        ? currentRemotePath + newName
                        : currentRemotePath + "/" + newName;
                    // The server decides what happens when the new remote name already exists; any
                    // error reaches the catch and is shown in a dialog.
                    synchronized (channelLock) {
                        sftpChannel.rename(oldPath, newPath);
                    }
                    log("✓ Renamed remote: " + oldName + " → " + newName);
                    SwingUtilities.invokeLater(this::refreshRemoteFiles);
                }
            } catch (Exception e) {
                log("✗ Rename failed: " + e.getMessage());
                SwingUtilities.invokeLater(() ->
                    showError("Rename failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * A folder name is requested first on the event thread; the create runs on a plain thread, and
     * the remote mkdir holds channelLock.
     */
    private void createNewFolder(boolean isLocal) {
        String folderName = JOptionPane.showInputDialog(this, "Enter folder name:");
        if (folderName == null || folderName.trim().isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                if (isLocal) {
                    File newFolder = new File(currentLocalPath, folderName);
                    // mkdir returns false when the folder exists or its parent is missing; only a
                    // successful create is logged and refreshed.
                    if (newFolder.mkdir()) {
                        log("✓ Created local folder: " + folderName);
                        SwingUtilities.invokeLater(this::refreshLocalFiles);
                    }
                } else if (isConnected) {
                    String remotePath = currentRemotePath.endsWith("/")
                        ? currentRemotePath + folderName
                        : currentRemotePath + "/" + folderName;
                    synchronized (channelLock) {
                        sftpChannel.mkdir(remotePath);
                    }
                    log("✓ Created remote folder: " + folderName);
                    SwingUtilities.invokeLater(this::refreshRemoteFiles);
                }
            } catch (Exception e) {
                log("✗ Create folder failed: " + e.getMessage());
                SwingUtilities.invokeLater(() ->
                    showError("Create folder failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Builds a text summary from the row's four cells, adding the resolved path and, on the local
     * side, the readable and writable flags, and shows it in a modal dialog.
     */
    private void showProperties(boolean isLocal, JTable table) {
        int row = table.getSelectedRow();
        if (row < 0) return;

        DefaultTableModel model = (DefaultTableModel) table.getModel();
        FileEntry entry = (FileEntry) model.getValueAt(row, 0);
        String size = (String) model.getValueAt(row, 1);
        String type = (String) model.getValueAt(row, 2);
        String modified = (String) model.getValueAt(row, 3);

        StringBuilder props = new StringBuilder();
        props.append("Name: ").append(entry.getName()).append("\n");
        props.append("Type: ").append(type).append("\n");
        // Directory rows hold an empty size string, shown as "N/A".
        props.append("Size: ").append(size.isEmpty() ? "N/A" : size).append("\n");
        props.append("Modified: ").append(modified).append("\n");

        if (isLocal) {
            File file = new File(currentLocalPath, entry.getName());
            props.append("Path: ").append(file.getAbsolutePath()).append("\n");
            props.append("Readable: ").append(file.canRead()).append("\n");
            props.append("Writable: ").append(file.canWrite()).append("\n");
        } else {
            String remotePath = currentRemotePath.endsWith("/")
                ? currentRemotePath + entry.getName()
                : currentRemotePath + "/" + entry.getName();
            props.append("Path: ").append(remotePath).append("\n");
        }

        JTextArea textArea = new JTextArea(props.toString());
        textArea.setEditable(false);
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

        JOptionPane.showMessageDialog(this, new JScrollPane(textArea),
            "Properties - " + entry.getName(),
            JOptionPane.INFORMATION_MESSAGE);
    }

    // Utility methods
    private String formatFileSize(long size) {
        // Thresholds are powers of 1024: 1023 gives "1023 B", 1536 gives "1.50 KB", and 3 *
        // 1048576 gives "3.00 MB"; the decimal separator follows the default locale.
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.2f KB", size / 1024.0);
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so this limit does not
        // overflow.
        if (size < 1024 * 1024 * 1024) return String.format("%.2f MB", size / (1024.0 * 1024.0));
        return String.format("%.2f GB", size / (1024.0 * 1024.0 * 1024.0));
    }

    private String getFileType(String filename) {
        // "archive.tar.gz" gives "GZ"; a leading dot as in ".profile", or a trailing dot as in
        // "name.", gives "File".
        int lastDot = filename.lastIndexOf('.');
        if (lastDot > 0 && lastDot < filename.length() - 1) {
            return filename.substring(lastDot + 1).toUpperCase();
        }
        return "File";
    }

    /**
     * Callable from any thread: the append is posted to the event thread, and moving the caret to
     * the end keeps the newest line in view.
     */
    private void log(String message) {
        SwingUtilities.invokeLater(() -> {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            logArea.append("[" + sdf.format(new Date()) + "] " + message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    private void setStatus(String status) {
        // The leading space matches the padding of the initial " Ready" text.
        SwingUtilities.invokeLater(() -> statusLabel.setText(" " + status));
    }

    private void showProgress(boolean show) {
        // Hiding also resets the bar to 0 with empty text, so the next transfer starts from a
        // clean bar.
        SwingUtilities.invokeLater(() -> {
            progressBar.setVisible(show);
            if (!show) {
                progressBar.setValue(0);
                progressBar.setString("");
            }
        });
    }

    private void showError(String message) {
        // Shows a modal dialog and so must run on the event thread; callers on workers wrap it in
        // invokeLater.
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    // Inner classes
    class FileEntry {
        private String name;
        private boolean isDirectory;

        public FileEntry(String name, boolean isDirectory) {
            this.name = name;
            this.isDirectory = isDirectory;
        }

        public String getName() {
            return name;
        }

        public boolean isDirectory() {
            return isDirectory;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * JSch calls init once, count after each chunk and end when the transfer finishes; this
     * monitor turns those calls into progress-bar updates.
     */
    class FileProgressMonitor implements SftpProgressMonitor {
        private long max;
        private long count;
        private String filename;
        private long lastUpdate;

        public FileProgressMonitor(long max, String filename) {
            this.max = max;
            this.filename = filename;
            this.count = 0;
            this.lastUpdate = System.currentTimeMillis();
        }

        @Override
        public void init(int op, String src, String dest, long max) {
            // Replaces the size given to the constructor with the one JSch reports for this
            // transfer.
            this.max = max;
            this.count = 0;
        }

        @Override
        public boolean count(long count) {
            this.count += count;

            // Update progress bar every 100ms to avoid too frequent updates
            long now = System.currentTimeMillis();
            if (now - lastUpdate > 100) {
                // 512 KB done of 2 MB gives 524288 * 100 / 2097152 = 25 percent; a zero size gives
                // 0 instead of dividing by zero.
                final int percent = max > 0 ? (int) ((this.count * 100) / max) : 0;
                final String progress = String.format("%s - %d%% (%s / %s)",
                    filename, percent, formatFileSize(this.count), formatFileSize(max));
                SwingUtilities.invokeLater(() -> {
                    progressBar.setValue(percent);
                    progressBar.setString(progress);
                });
                // The bar is updated only when more than 100 ms have passed since the last update;
                // end sets the final 100 percent.
                lastUpdate = now;
            }
            // Returning true lets JSch continue; a false return would cancel the transfer.
            return true;
        }

        @Override
        public void end() {
            SwingUtilities.invokeLater(() -> {
                progressBar.setValue(100);
                progressBar.setString(filename + " - Complete");
            });
        }
    }

    // Drag and Drop Support
    class FileTransferable implements Transferable {
        private List<FileEntry> files;
        private boolean isLocal;
        /**
         * Created per instance; the drop handler builds an equal flavor from the same class to
         * recognise drags from this window.
         */
        private final DataFlavor INTERNAL_FLAVOR = new DataFlavor(FileTransferable.class, "InternalFileTransfer");

        public FileTransferable(List<FileEntry> files, boolean isLocal) {
            this.files = files;
            this.isLocal = isLocal;
        }

        public List<FileEntry> getFiles() {
            return files;
        }

        public boolean isLocal() {
            return isLocal;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            if (isLocal) {
                // For local files, support standard file list flavor (for Windows drag & drop)
                // and internal flavor (for panel-to-panel drag & drop)
                return new DataFlavor[]{INTERNAL_FLAVOR, DataFlavor.javaFileListFlavor};
            }
            // For remote files, only support internal flavor
            return new DataFlavor[]{INTERNAL_FLAVOR};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            if (INTERNAL_FLAVOR.equals(flavor)) {
                return true;
            }
            if (isLocal && DataFlavor.javaFileListFlavor.equals(flavor)) {
                return true;
            }
            return false;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (INTERNAL_FLAVOR.equals(flavor)) {
                // Returns itself, so the receiving panel reads getFiles and isLocal directly
                // inside this application.
                return this;
            }

            if (isLocal && DataFlavor.javaFileListFlavor.equals(flavor)) {
                List<File> fileList = new ArrayList<>();
                for (FileEntry entry : files) {
                    // Names are resolved against currentLocalPath when the data is requested, not
                    // when the drag began.
                    fileList.add(new File(currentLocalPath, entry.getName()));
                }
                return fileList;
            }

            throw new UnsupportedFlavorException(flavor);
        }
    }

    // Keyboard shortcuts
    private void setupKeyboardShortcuts() {
        // F5 - Refresh
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh"
        );
        getRootPane().getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshLocalFiles();
                if (isConnected) refreshRemoteFiles();
            }
        });

        // Delete - Delete selected file
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete"
        );
        getRootPane().getActionMap().put("delete", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (localFileTable.hasFocus()) {
                    deleteSelectedFiles(true);
                } else if (remoteFileTable.hasFocus()) {
                    deleteSelectedFiles(false);
                }
            }
        });

        // F2 - Rename
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename"
        );
        getRootPane().getActionMap().put("rename", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (localFileTable.hasFocus()) {
                    renameSelected(true);
                } else if (remoteFileTable.hasFocus()) {
                    renameSelected(false);
                }
            }
        });

        // Backspace - Go to parent directory
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "parent"
        );
        getRootPane().getActionMap().put("parent", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (localFileTable.hasFocus()) {
                    navigateLocalUp();
                } else if (remoteFileTable.hasFocus()) {
                    navigateRemoteUp();
                }
            }
        });
    }

    /**
     * The system look and feel is applied before any component exists; if that fails the trace is
     * printed and the default look is used. The window is created and shown on the event thread.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        SwingUtilities.invokeLater(() -> {
            SFTP_Free_Edition client = new SFTP_Free_Edition();
            client.setVisible(true);
        });
    }
}
