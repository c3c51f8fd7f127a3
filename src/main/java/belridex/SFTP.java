/*
 * A Swing SFTP client window built on JSch, in which each tab pairs a local folder table with a
 * remote folder table and files move between them by buttons, context menu, keys or drag and drop.
 * The frame's connection, path, table and path-field fields belong to the selected tab, and
 * showSelectedTab stores them into that tab's ConnectionData and loads the next tab's whenever the
 * selection changes, so most actions work on the shown tab. Most SFTP channel work runs on
 * background threads that lock the shown tab's ConnectionData, either through startOnChannel or in
 * synchronized blocks, so requests on one channel take turns. Results return to the event thread
 * through SwingUtilities.invokeLater, and log, setStatus and showProgress post there themselves,
 * so any thread may call them. Connection profiles (name, host, port and user, with no password)
 * are kept by Java serialization in a file in the user's home folder.
 */
package belridex;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class SFTP extends JFrame {
	// Connection components
	private JTextField hostField, portField, usernameField, localPathField, remotePathField;
	private JPasswordField passwordField;
	private JComboBox<ConnectionProfile> profileComboBox;
	private JButton connectButton, disconnectButton, saveProfileButton, deleteProfileButton;

	// Tabbed pane for multiple connections
	private JTabbedPane connectionTabs;

	// File browser components
	private JTable localFileTable, remoteFileTable;
	private DefaultTableModel localTableModel, remoteTableModel;
	private JProgressBar progressBar;
	private JTextArea logArea;
	private JLabel statusLabel, connectionStatusLabel;
	private JTextField searchField;
	private JToggleButton darkModeToggle;

	// Session management
	private Session session;
	/**
	 * session, sftpChannel, currentLocalPath, currentRemotePath and isConnected hold the shown
	 * tab's values; showSelectedTab copies them back into the tab's ConnectionData before it loads
	 * those of the newly selected tab.
	 */
	private ChannelSftp sftpChannel;
	private String currentLocalPath;
	private String currentRemotePath;
	/**
	 * Read by nearly every action to decide whether remote work may start; connect sets it from
	 * its background thread once the channel is open.
	 */
	private boolean isConnected = false;

	// Icons
	private ImageIcon folderIcon;
	private ImageIcon fileIcon;

	// Theme colors
	private static Color CONNECTED_COLOR = new Color(34, 139, 34);
	/**
	 * Not final because toggleDarkMode reassigns every colour; renderers and panels built later
	 * read whatever values are current when they run.
	 */
	private static Color DISCONNECTED_COLOR = new Color(178, 34, 34);
	private static Color BACKGROUND_COLOR = Color.WHITE;
	private static Color FOREGROUND_COLOR = Color.BLACK;
	private static Color PANEL_BG_COLOR = new Color(240, 240, 240);
	private static Color TABLE_BG_COLOR = Color.WHITE;
	private static Color TABLE_ALT_BG_COLOR = new Color(245, 245, 245);
	private static Color SELECTION_BG_COLOR = new Color(0, 123, 255);
	/**
	 * Static like the colours; createFileIcon and the grid and log colours read it, but the icons
	 * are drawn only once, from the constructor.
	 */
	private static boolean isDarkMode = false;

	// Profile management
	private static final String PROFILES_FILE = System.getProperty("user.home") + File.separator + ".sftp_profiles.dat";
	/**
	 * Filled by loadProfiles and written whole by saveProfiles to PROFILES_FILE,
	 * .sftp_profiles.dat in the user's home folder. The combo box holds these same objects, which
	 * deleteSelectedProfile relies on to remove the selected one.
	 */
	private List<ConnectionProfile> savedProfiles = new ArrayList<>();

	// Session/tab management
	private Map<Integer, ConnectionData> tabConnections = new HashMap<>();
	/**
	 * Only ever incremented, so each tab gets an id no other tab has had; the first tab is
	 * "Session 0".
	 */
	private int nextTabId = 0;
	// The tab whose connection, paths, lists and path fields the fields above hold.
	private ConnectionData shownTab;

	// Search functionality
	private List<SearchResult> currentSearchResults = new ArrayList<>();
	/**
	 * -1 means no result is shown yet; navigateSearchResult adds the direction first, so the first
	 * Next lands on index 0.
	 */
	private int currentSearchIndex = -1;

	/**
	 * The calls run in order: profiles must be loaded before the combo box is filled, icons must
	 * exist before the tables render, and the components must exist before shortcuts and theme
	 * refer to them.
	 */
	public SFTP() {
		setTitle("SFTP Client - Professional Edition");
		setSize(1400, 900);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);

		currentLocalPath = System.getProperty("user.home");
		currentRemotePath = "/";

		loadProfiles();
		initIcons();
		initComponents();
		setupKeyboardShortcuts();
		applyTheme();
	}

	/**
	 * If drawing fails, both icons stay null and the name renderer sets a null icon, so rows show
	 * text only.
	 */
	private void initIcons() {
		try {
			folderIcon = new ImageIcon(createFolderIcon());
			fileIcon = new ImageIcon(createFileIcon());
		} catch (Exception e) {
			folderIcon = null;
			fileIcon = null;
		}
	}

	/**
	 * Draws a 16×16 transparent image with a gold 12×8 rectangle at (2,6) and a darker outline,
	 * used as the folder marker.
	 */
	private Image createFolderIcon() {
		int size = 16;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) img.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(255, 215, 0));
		g2.fillRect(2, 6, size - 4, size - 8);
		g2.setColor(new Color(218, 165, 32));
		g2.drawRect(2, 6, size - 4, size - 8);
		g2.dispose();
		return img;
	}

	/**
	 * The colours are read from isDarkMode at drawing time; since initIcons runs only from the
	 * constructor, toggling the theme later does not redraw this icon.
	 */
	private Image createFileIcon() {
		int size = 16;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) img.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(isDarkMode ? new Color(200, 200, 200) : Color.WHITE);
		g2.fillRect(3, 2, size - 7, size - 4);
		g2.setColor(isDarkMode ? new Color(150, 150, 150) : Color.GRAY);
		g2.drawRect(3, 2, size - 7, size - 4);
		g2.dispose();
		return img;
	}

	/**
	 * The add order matters: updateSearchStatus finds the search panel as component 1 of the
	 * content pane, and the top panel must exist before the first tab is selected, because that
	 * selection calls showConnectionState, which uses the connect buttons and fields.
	 */
	private void initComponents() {
		setLayout(new BorderLayout(5, 5));

		add(createTopPanel(), BorderLayout.NORTH);
		add(createTabbedPanel(), BorderLayout.CENTER);
		add(createBottomPanel(), BorderLayout.SOUTH);
	}

	/**
	 * Builds the profile controls on the left, the connection fields with connect and disconnect
	 * in the middle, and the theme toggle on the right.
	 */
	private JPanel createTopPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.setBackground(PANEL_BG_COLOR);

		// Left side - Profile controls
		JPanel profilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		profilePanel.setBackground(PANEL_BG_COLOR);

		profilePanel.add(new JLabel("Profile:"));
		profileComboBox = new JComboBox<>();
		profileComboBox.setPreferredSize(new Dimension(150, 25));
		// Refilling the box fires this listener; loadSelectedProfile returns at once for a null
		// selection or the placeholder, which is what keeps it away from hostField while hostField
		// is not yet built.
		profileComboBox.addActionListener(e -> loadSelectedProfile());
		refreshProfileComboBox();
		profilePanel.add(profileComboBox);

		saveProfileButton = new JButton("Save");
		saveProfileButton.setToolTipText("Save current connection settings as profile");
		saveProfileButton.addActionListener(e -> saveCurrentProfile());
		profilePanel.add(saveProfileButton);

		deleteProfileButton = new JButton("Delete");
		deleteProfileButton.setToolTipText("Delete selected profile");
		deleteProfileButton.addActionListener(e -> deleteSelectedProfile());
		profilePanel.add(deleteProfileButton);

		panel.add(profilePanel, BorderLayout.WEST);

		// Center - Connection fields
		JPanel connectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
		connectionPanel.setBackground(PANEL_BG_COLOR);

		connectionPanel.add(new JLabel("Host:"));
		hostField = new JTextField("localhost", 15);
		connectionPanel.add(hostField);

		connectionPanel.add(new JLabel("Port:"));
		// Kept as text and parsed in connect; a value that is not a number makes Integer.parseInt
		// throw there, and the user sees it as a failed connection.
		portField = new JTextField("22", 5);
		connectionPanel.add(portField);

		connectionPanel.add(new JLabel("Username:"));
		usernameField = new JTextField(12);
		connectionPanel.add(usernameField);

		connectionPanel.add(new JLabel("Password:"));
		passwordField = new JPasswordField(12);
		connectionPanel.add(passwordField);

		connectButton = new JButton("Connect");
		connectButton.setBackground(new Color(0, 123, 255));
		connectButton.setForeground(Color.WHITE);
		connectButton.setFocusPainted(false);
		// connect reads the fields here on the event thread and does the network work on its own
		// thread.
		connectButton.addActionListener(e -> connect());
		connectionPanel.add(connectButton);

		disconnectButton = new JButton("Disconnect");
		disconnectButton.setEnabled(false);
		disconnectButton.setFocusPainted(false);
		disconnectButton.addActionListener(e -> disconnect());
		connectionPanel.add(disconnectButton);

		connectionStatusLabel = new JLabel("● Not Connected");
		connectionStatusLabel.setForeground(DISCONNECTED_COLOR);
		connectionStatusLabel.setFont(new Font("Arial", Font.BOLD, 12));
		connectionPanel.add(connectionStatusLabel);

		panel.add(connectionPanel, BorderLayout.CENTER);

		// Right side - Theme toggle
		JPanel themePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		themePanel.setBackground(PANEL_BG_COLOR);
		darkModeToggle = new JToggleButton("🌙 Dark");
		darkModeToggle.setToolTipText("Toggle Dark Mode");
		darkModeToggle.addActionListener(e -> toggleDarkMode());
		themePanel.add(darkModeToggle);

		panel.add(themePanel, BorderLayout.EAST);

		return panel;
	}

	/**
	 * The search panel is added first and the tab pane second, so the search panel is component 0
	 * of this panel, the position updateSearchStatus reads.
	 */
	private JPanel createTabbedPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(BACKGROUND_COLOR);

		// Search panel at top of tabs
		JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		searchPanel.setBackground(PANEL_BG_COLOR);
		searchPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		searchPanel.add(new JLabel("🔍 Search:"));
		searchField = new JTextField(20);
		searchField.setToolTipText("Search files in current directory (Enter to search)");
		searchField.addActionListener(e -> performSearch());
		searchPanel.add(searchField);

		// Navigation buttons for search results
		JButton searchButton = new JButton("Find");
		searchButton.addActionListener(e -> performSearch());
		searchPanel.add(searchButton);

		JButton clearSearchButton = new JButton("Clear");
		clearSearchButton.addActionListener(e -> clearSearch());
		searchPanel.add(clearSearchButton);

		JButton prevButton = new JButton("↑ Prev");
		prevButton.addActionListener(e -> navigateSearchResult(-1));
		searchPanel.add(prevButton);

		JButton nextButton = new JButton("↓ Next");
		nextButton.addActionListener(e -> navigateSearchResult(1));
		searchPanel.add(nextButton);

		// Search result label
		JLabel searchStatusLabel = new JLabel(" ");
		// updateSearchStatus finds this label by the name set here, since no field holds it.
		searchStatusLabel.setName("searchStatus");
		searchPanel.add(searchStatusLabel);

		// New tab button
		JButton newTabButton = new JButton("+ New Tab");
		newTabButton.setToolTipText("Open new connection tab");
		newTabButton.addActionListener(e -> createNewTab());
		searchPanel.add(Box.createHorizontalStrut(20));
		searchPanel.add(newTabButton);

		panel.add(searchPanel, BorderLayout.NORTH);

		// Tabbed pane for file browsers
		connectionTabs = new JTabbedPane();
		connectionTabs.setBackground(BACKGROUND_COLOR);
		connectionTabs.setForeground(FOREGROUND_COLOR);
		// Fires on every tab switch, including the automatic selection of the first tab added, and
		// swaps the frame's per-tab fields.
		connectionTabs.addChangeListener(e -> showSelectedTab());

		// Create first tab
		createNewTab();

		panel.add(connectionTabs, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * createFileBrowserPanel calls createFilePanel twice, and each call points the frame's table,
	 * model and path-field fields at the new widgets; they are copied into the new ConnectionData
	 * before selecting the tab swaps the fields again. The new tab starts in the current tab's
	 * local folder and at "/" remotely.
	 */
	private void createNewTab() {
		int tabId = nextTabId++;
		String tabTitle = "Session " + tabId;

		JPanel tabPanel = createFileBrowserPanel(tabId);
		// The panel's name holds the tab id, which findTabIndex and getCurrentTabId read back.
		tabPanel.setName(String.valueOf(tabId));

		// Store connection data for this tab, with the lists and path fields createFilePanel made
		ConnectionData connData = new ConnectionData();
		connData.tabId = tabId;
		connData.localPath = currentLocalPath;
		connData.remotePath = "/";
		connData.localFileTable = localFileTable;
		connData.remoteFileTable = remoteFileTable;
		connData.localTableModel = localTableModel;
		connData.remoteTableModel = remoteTableModel;
		connData.localPathField = localPathField;
		connData.remotePathField = remotePathField;
		// createFilePanel filled the remote path field from the old tab's currentRemotePath, so it
		// is reset to the new tab's "/".
		remotePathField.setText(connData.remotePath);
		tabConnections.put(tabId, connData);

		connectionTabs.addTab(tabTitle, tabPanel);
		// The custom tab component replaces the plain title with a label and a close button;
		// connect later updates both the title and this label.
		connectionTabs.setTabComponentAt(connectionTabs.getTabCount() - 1, createTabComponent(tabId, tabTitle));

		// Select the new tab
		connectionTabs.setSelectedIndex(connectionTabs.getTabCount() - 1);
		// The selection above has run showSelectedTab, so currentLocalPath and localTableModel now
		// belong to the new tab and this fills its local table.
		refreshLocalFiles();
	}

	/**
	 * The tables, models and path fields are fixed for each tab and are only loaded here; the
	 * connection, paths and isConnected can change while the tab is shown, so they are also saved
	 * back.
	 */
	private void showSelectedTab() {
		// Keeps the state of the tab being left in its ConnectionData, then shows the selected tab's.
		if (shownTab != null) {
			shownTab.isConnected = isConnected;
			shownTab.localPath = currentLocalPath;
			shownTab.remotePath = currentRemotePath;
			shownTab.session = session;
			shownTab.sftpChannel = sftpChannel;
		}
		shownTab = tabConnections.get(getCurrentTabId());
		isConnected = shownTab.isConnected;
		currentLocalPath = shownTab.localPath;
		currentRemotePath = shownTab.remotePath;
		session = shownTab.session;
		sftpChannel = shownTab.sftpChannel;
		localFileTable = shownTab.localFileTable;
		remoteFileTable = shownTab.remoteFileTable;
		localTableModel = shownTab.localTableModel;
		remoteTableModel = shownTab.remoteTableModel;
		localPathField = shownTab.localPathField;
		remotePathField = shownTab.remotePathField;
		showConnectionState();
	}

	/**
	 * The tabId argument is passed on to createFilePanel; the left side is local and the right
	 * side remote.
	 */
	private JPanel createFileBrowserPanel(int tabId) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(BACKGROUND_COLOR);

		// Center - Split pane for local and remote
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setResizeWeight(0.5);
		// 680 pixels is close to half of the 1400-pixel window; the 0.5 resize weight then gives
		// each side half of any extra width.
		splitPane.setDividerLocation(680);
		splitPane.setBackground(BACKGROUND_COLOR);

		// Local panel
		JPanel localPanel = createFilePanel("Local Directory", true, tabId);
		splitPane.setLeftComponent(localPanel);

		// Remote panel
		JPanel remotePanel = createFilePanel("Remote Directory", false, tabId);
		splitPane.setRightComponent(remotePanel);

		panel.add(splitPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * The close button closes by tab id rather than index, so it still finds the right tab after
	 * other tabs before it have closed.
	 */
	private JPanel createTabComponent(int tabId, String title) {
		JPanel tabComponent = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		tabComponent.setOpaque(false);

		JLabel titleLabel = new JLabel(title);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

		JButton closeButton = new JButton("×");
		closeButton.setFont(new Font("Arial", Font.BOLD, 12));
		closeButton.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		closeButton.setContentAreaFilled(false);
		closeButton.setToolTipText("Close tab");
		// closeTab looks the index up again at click time through findTabIndex.
		closeButton.addActionListener(e -> closeTab(tabId));

		tabComponent.add(titleLabel);
		tabComponent.add(closeButton);

		return tabComponent;
	}

	/**
	 * The last remaining tab cannot be closed; a connected tab is disconnected first, then its
	 * panel and ConnectionData are removed. An id that is not found while several tabs are open
	 * does nothing.
	 */
	private void closeTab(int tabId) {
		int index = findTabIndex(tabId);
		if (index >= 0 && connectionTabs.getTabCount() > 1) {
			// Disconnect if connected for this tab
			ConnectionData connData = tabConnections.get(tabId);
			if (connData != null && connData.isConnected) {
				disconnectTab(tabId);
			}

			connectionTabs.removeTabAt(index);
			tabConnections.remove(tabId);
		} else if (connectionTabs.getTabCount() == 1) {
			JOptionPane.showMessageDialog(this, "Cannot close the last tab", "Warning", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Scans the panels for the one whose name is the id; returns -1 when the id has no
	 * ConnectionData or no panel carries that name.
	 */
	private int findTabIndex(int tabId) {
		for (int i = 0; i < connectionTabs.getTabCount(); i++) {
			Component tabPanel = connectionTabs.getComponentAt(i);
			ConnectionData data = tabConnections.get(tabId);
			if (data != null && String.valueOf(tabId).equals(tabPanel.getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Besides returning the panel, this sets the frame's local or remote path-field, table and
	 * model fields to the new widgets, which createNewTab then reads into the tab's
	 * ConnectionData.
	 */
	private JPanel createFilePanel(String title, boolean isLocal, int tabId) {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title,
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Arial", Font.BOLD, 12)));
		panel.setBackground(BACKGROUND_COLOR);

		// Top - Path and navigation
		JPanel navPanel = new JPanel(new BorderLayout(5, 5));
		navPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		navPanel.setBackground(PANEL_BG_COLOR);

		JTextField pathField = new JTextField();
		pathField.setEditable(false);
		pathField.setBackground(TABLE_BG_COLOR);
		pathField.setForeground(FOREGROUND_COLOR);
		pathField.setText(isLocal ? currentLocalPath : currentRemotePath);

		if (isLocal) {
			// Only the reference is kept; refreshLocalFiles and refreshRemoteFiles write the
			// current path into whichever field the frame holds.
			localPathField = pathField;
		} else {
			remotePathField = pathField;
		}

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		buttonPanel.setBackground(PANEL_BG_COLOR);

		JButton upButton = new JButton("↑");
		upButton.setToolTipText("Go to parent directory");
		upButton.addActionListener(e -> {
			if (isLocal) {
				navigateLocalUp();
			} else {
				navigateRemoteUp();
			}
		});
		buttonPanel.add(upButton);

		JButton homeButton = new JButton("⌂");
		homeButton.setToolTipText("Go to home directory");
		homeButton.addActionListener(e -> {
			if (isLocal) {
				navigateLocalHome();
			} else {
				navigateRemoteHome();
			}
		});
		buttonPanel.add(homeButton);

		JButton refreshButton = new JButton("⟳");
		refreshButton.setToolTipText("Refresh");
		refreshButton.addActionListener(e -> {
			if (isLocal) {
				refreshLocalFiles();
			} else {
				refreshRemoteFiles();
			}
		});
		buttonPanel.add(refreshButton);

		if (isLocal) {
			JButton browseButton = new JButton("Browse...");
			browseButton.setToolTipText("Browse for folder");
			browseButton.addActionListener(e -> browseLocalFolder());
			buttonPanel.add(browseButton);
		}

		navPanel.add(buttonPanel, BorderLayout.WEST);
		navPanel.add(pathField, BorderLayout.CENTER);
		panel.add(navPanel, BorderLayout.NORTH);

		// Center - File table
		String[] columns = { "Name", "Size", "Type", "Modified" };
		// Column 0 holds FileEntry objects and the others hold strings; the cells cannot be edited
		// in place, since rename goes through a dialog.
		DefaultTableModel model = new DefaultTableModel(columns, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			@Override
			public Class<?> getColumnClass(int column) {
				// JTable registers no renderer of its own for String, so the lookup for the other
				// columns falls back to Object.class and the striping renderer set below covers
				// every column.
				if (column == 0) {
					return Object.class;
				}
				return String.class;
			}
		};

		JTable table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setRowHeight(22);
		table.setShowGrid(true);
		table.setGridColor(isDarkMode ? new Color(60, 60, 60) : new Color(230, 230, 230));
		table.setBackground(TABLE_BG_COLOR);
		table.setForeground(FOREGROUND_COLOR);
		table.setSelectionBackground(SELECTION_BG_COLOR);
		table.setSelectionForeground(Color.WHITE);
		// The table's own F2 starts cell editing, which would take the key before the window's
		// "rename" binding; the cells are read-only, so it is switched off.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none");

		// Alternate row colors
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// DefaultTableCellRenderer reuses one component for every cell, so the colours are
				// set on each call; otherwise one row's stripe would leak into the next.
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (!isSelected) {
					c.setBackground(row % 2 == 0 ? TABLE_BG_COLOR : TABLE_ALT_BG_COLOR);
					c.setForeground(FOREGROUND_COLOR);
				}
				return c;
			}
		});

		// Custom renderer for file names with icons
		table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						column);

				DefaultTableModel m = (DefaultTableModel) table.getModel();
				if (row < m.getRowCount()) {
					// The type column decides the icon: "DIR" from either side and "DIR (Link)"
					// from the remote side get the folder, while "Link", extensions and "File" get
					// the file icon.
					String type = (String) m.getValueAt(row, 2);

					// Set icons based on type
					if ("Directory".equals(type) || "DIR".equals(type) || type.startsWith("DIR (")) {
						label.setIcon(folderIcon);
					} else {
						label.setIcon(fileIcon);
					}
				}

				if (!isSelected) {
					label.setBackground(row % 2 == 0 ? TABLE_BG_COLOR : TABLE_ALT_BG_COLOR);
				}

				return label;
			}
		});

		table.getColumnModel().getColumn(0).setPreferredWidth(300);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(150);

		// Double-click to open folder
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Directory and link rows are opened on double-click. A "Link" row that turns out
				// to be a file fails in navigateRemoteTo, which shows the error; on the local side
				// navigateLocalTo checks that the target is a directory.
				if (e.getClickCount() == 2) {
					int row = table.getSelectedRow();
					if (row >= 0) {
						String name = ((FileEntry) model.getValueAt(row, 0)).getName();
						String type = (String) model.getValueAt(row, 2);
						if ("Directory".equals(type) || "DIR".equals(type) || type.startsWith("DIR (")
								|| "Link".equals(type)) {
							if (isLocal) {
								navigateLocalTo(name);
							} else {
								navigateRemoteTo(name);
							}
						}
					}
				}
			}
		});

		// Enter key navigation
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					int row = table.getSelectedRow();
					if (row >= 0) {
						String name = ((FileEntry) model.getValueAt(row, 0)).getName();
						String type = (String) model.getValueAt(row, 2);
						if ("Directory".equals(type) || "DIR".equals(type) || type.startsWith("DIR (")
								|| "Link".equals(type)) {
							if (isLocal) {
								navigateLocalTo(name);
							} else {
								navigateRemoteTo(name);
							}
						}
					}
					// Enter is consumed on every row, including files, so the table's own Enter
					// binding, which moves the selection down a row, never runs.
					e.consume();
				}
			}
		});

		// Context menu
		JPopupMenu popupMenu = createContextMenu(isLocal, table);
		// The menu acts on this panel's side through isLocal, while the transfer items read the
		// frame's current tables.
		table.setComponentPopupMenu(popupMenu);

		// Enable drag and drop
		table.setDropMode(DropMode.ON);

		// Store table references for drag and drop
		if (isLocal) {
			// These assignments are what createNewTab picks up for the tab's ConnectionData.
			localTableModel = model;
			localFileTable = table;
			setupDragSource(table, true);
		} else {
			remoteTableModel = model;
			remoteFileTable = table;
			setupDragSource(table, false);
		}

		// Both tables accept drops; which side this is decides whether a drop uploads or
		// downloads.
		setupDropTarget(table, isLocal);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBackground(BACKGROUND_COLOR);
		scrollPane.getViewport().setBackground(TABLE_BG_COLOR);
		panel.add(scrollPane, BorderLayout.CENTER);

		// Bottom - Action buttons
		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		actionPanel.setBackground(PANEL_BG_COLOR);

		if (isLocal) {
			JButton uploadButton = new JButton("Upload →");
			uploadButton.setBackground(new Color(40, 167, 69));
			uploadButton.setForeground(Color.WHITE);
			uploadButton.setFocusPainted(false);
			uploadButton.addActionListener(e -> uploadSelectedFiles());
			actionPanel.add(uploadButton);

			JButton deleteButton = new JButton("Delete");
			deleteButton.addActionListener(e -> deleteSelectedFiles(true));
			actionPanel.add(deleteButton);
		} else {
			JButton downloadButton = new JButton("← Download");
			downloadButton.setBackground(new Color(0, 123, 255));
			downloadButton.setForeground(Color.WHITE);
			downloadButton.setFocusPainted(false);
			downloadButton.addActionListener(e -> downloadSelectedFiles());
			actionPanel.add(downloadButton);

			JButton deleteButton = new JButton("Delete");
			deleteButton.addActionListener(e -> deleteSelectedFiles(false));
			actionPanel.add(deleteButton);
		}

		JButton newFolderButton = new JButton("New Folder");
		newFolderButton.addActionListener(e -> createNewFolder(isLocal));
		actionPanel.add(newFolderButton);

		JButton renameButton = new JButton("Rename");
		renameButton.addActionListener(e -> renameSelected(isLocal));
		actionPanel.add(renameButton);

		panel.add(actionPanel, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * Holds the activity log with its clear button above a status bar made of the status text and
	 * a progress bar.
	 */
	private JPanel createBottomPanel() {
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBackground(PANEL_BG_COLOR);

		// Log area
		JPanel logPanel = new JPanel(new BorderLayout());
		logPanel.setBorder(BorderFactory.createTitledBorder("Activity Log"));
		logPanel.setBackground(PANEL_BG_COLOR);

		logArea = new JTextArea(6, 50);
		logArea.setEditable(false);
		logArea.setFont(new Font("Consolas", Font.PLAIN, 11));
		logArea.setBackground(isDarkMode ? new Color(30, 30, 30) : Color.WHITE);
		logArea.setForeground(isDarkMode ? new Color(200, 200, 200) : Color.BLACK);
		logArea.setCaretColor(isDarkMode ? Color.WHITE : Color.BLACK);

		JScrollPane logScroll = new JScrollPane(logArea);
		logScroll.setBackground(BACKGROUND_COLOR);
		logPanel.add(logScroll, BorderLayout.CENTER);

		JButton clearLogButton = new JButton("Clear Log");
		clearLogButton.addActionListener(e -> logArea.setText(""));
		JPanel logButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		logButtonPanel.setBackground(PANEL_BG_COLOR);
		logButtonPanel.add(clearLogButton);
		logPanel.add(logButtonPanel, BorderLayout.SOUTH);

		bottomPanel.add(logPanel, BorderLayout.CENTER);

		// Status bar
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setBorder(BorderFactory.createEtchedBorder());
		statusPanel.setBackground(PANEL_BG_COLOR);

		statusLabel = new JLabel(" Ready");
		statusLabel.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
		statusLabel.setForeground(FOREGROUND_COLOR);
		statusPanel.add(statusLabel, BorderLayout.WEST);

		// The bar runs from 0 to 100 percent and stays hidden until a transfer calls
		// showProgress(true).
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setPreferredSize(new Dimension(300, 20));
		progressBar.setVisible(false);
		progressBar.setBackground(PANEL_BG_COLOR);
		progressBar.setForeground(SELECTION_BG_COLOR);
		statusPanel.add(progressBar, BorderLayout.EAST);

		bottomPanel.add(statusPanel, BorderLayout.SOUTH);

		return bottomPanel;
	}

	/**
	 * One menu per table; the Properties item is handed this table, the other items work through
	 * the frame's current tables.
	 */
	private JPopupMenu createContextMenu(boolean isLocal, JTable table) {
		JPopupMenu menu = new JPopupMenu();
		menu.setBackground(TABLE_BG_COLOR);
		menu.setForeground(FOREGROUND_COLOR);

		JMenuItem transferItem = new JMenuItem(isLocal ? "Upload" : "Download");
		transferItem.addActionListener(e -> {
			if (isLocal) {
				uploadSelectedFiles();
			} else {
				downloadSelectedFiles();
			}
		});
		menu.add(transferItem);

		menu.addSeparator();

		JMenuItem deleteItem = new JMenuItem("Delete");
		deleteItem.addActionListener(e -> deleteSelectedFiles(isLocal));
		menu.add(deleteItem);

		JMenuItem renameItem = new JMenuItem("Rename");
		renameItem.addActionListener(e -> renameSelected(isLocal));
		menu.add(renameItem);

		menu.addSeparator();

		JMenuItem newFolderItem = new JMenuItem("New Folder");
		newFolderItem.addActionListener(e -> createNewFolder(isLocal));
		menu.add(newFolderItem);

		JMenuItem propertiesItem = new JMenuItem("Properties");
		// showProperties reads the row straight from the table it is given.
		propertiesItem.addActionListener(e -> showProperties(isLocal, table));
		menu.add(propertiesItem);

		menu.addSeparator();

		JMenuItem refreshItem = new JMenuItem("Refresh");
		refreshItem.addActionListener(e -> {
			if (isLocal) {
				refreshLocalFiles();
			} else {
				refreshRemoteFiles();
			}
		});
		menu.add(refreshItem);

		return menu;
	}

	// Profile management methods
	@SuppressWarnings("unchecked")
	private void loadProfiles() {
		// With no file the list stays empty; a file that cannot be read or deserialized is logged
		// and replaced by an empty list. The cast is unchecked, so element types are only checked
		// when the entries are used.
		File file = new File(PROFILES_FILE);
		if (file.exists()) {
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
				savedProfiles = (List<ConnectionProfile>) ois.readObject();
			} catch (Exception e) {
				log("Error loading profiles: " + e.getMessage());
				savedProfiles = new ArrayList<>();
			}
		}
	}

	/**
	 * Rewrites the whole file from the list; a failure is only logged, and the in-memory list
	 * still holds the change.
	 */
	private void saveProfiles() {
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(PROFILES_FILE))) {
			oos.writeObject(savedProfiles);
		} catch (Exception e) {
			log("Error saving profiles: " + e.getMessage());
		}
	}

	/**
	 * Index 0 is always the placeholder, which the other profile methods recognise by its name.
	 */
	private void refreshProfileComboBox() {
		profileComboBox.removeAllItems();
		profileComboBox.addItem(new ConnectionProfile("-- Select Profile --", "", "", ""));
		for (ConnectionProfile profile : savedProfiles) {
			profileComboBox.addItem(profile);
		}
	}

	/**
	 * Profiles hold no password, so the password field is cleared and must be typed again.
	 */
	private void loadSelectedProfile() {
		ConnectionProfile profile = (ConnectionProfile) profileComboBox.getSelectedItem();
		if (profile != null && !profile.getName().equals("-- Select Profile --")) {
			hostField.setText(profile.getHost());
			portField.setText(profile.getPort());
			usernameField.setText(profile.getUsername());
			passwordField.setText("");
		}
	}

	/**
	 * An empty or blank name, or a cancelled dialog, saves nothing. Names are compared as typed,
	 * so "web" and "web " are different profiles.
	 */
	private void saveCurrentProfile() {
		String name = JOptionPane.showInputDialog(this, "Enter profile name:");
		if (name == null || name.trim().isEmpty()) {
			return;
		}

		// Check if profile name already exists
		for (ConnectionProfile p : savedProfiles) {
			if (p.getName().equals(name)) {
				int confirm = JOptionPane.showConfirmDialog(this,
						"Profile '" + name + "' already exists. Overwrite?", "Confirm Overwrite",
						JOptionPane.YES_NO_OPTION);
				if (confirm != JOptionPane.YES_OPTION) {
					return;
				}
				// The old entry is removed and the new one appended, so an overwritten profile
				// moves to the end of the list; the loop stops at once, so removing during the
				// iteration ends it cleanly.
				savedProfiles.remove(p);
				break;
			}
		}

		ConnectionProfile profile = new ConnectionProfile(name, hostField.getText().trim(), portField.getText().trim(),
				usernameField.getText().trim());

		savedProfiles.add(profile);
		saveProfiles();
		refreshProfileComboBox();
		// Selecting the new profile fires the combo box listener, which writes the same host, port
		// and user back and empties the password field.
		profileComboBox.setSelectedItem(profile);

		log("Profile saved: " + name);
	}

	/**
	 * The selected item is the same object that savedProfiles holds, and ConnectionProfile does
	 * not override equals, so remove finds it by identity.
	 */
	private void deleteSelectedProfile() {
		ConnectionProfile profile = (ConnectionProfile) profileComboBox.getSelectedItem();
		if (profile == null || profile.getName().equals("-- Select Profile --")) {
			return;
		}

		int confirm = JOptionPane.showConfirmDialog(this, "Delete profile '" + profile.getName() + "'?",
				"Confirm Delete", JOptionPane.YES_NO_OPTION);

		if (confirm == JOptionPane.YES_OPTION) {
			savedProfiles.remove(profile);
			saveProfiles();
			refreshProfileComboBox();
			log("Profile deleted: " + profile.getName());
		}
	}

	// Search functionality
	private void performSearch() {
		// Matching is a case-insensitive substring test; an empty term clears the search instead.
		// For example "LOG" becomes "log" and matches "app.log" and "Logs".
		String searchTerm = searchField.getText().trim().toLowerCase();
		if (searchTerm.isEmpty()) {
			clearSearch();
			return;
		}

		currentSearchResults.clear();
		currentSearchIndex = -1;

		// Search in local files
		for (int i = 0; i < localTableModel.getRowCount(); i++) {
			FileEntry entry = (FileEntry) localTableModel.getValueAt(i, 0);
			if (entry.getName().toLowerCase().contains(searchTerm)) {
				currentSearchResults.add(new SearchResult(true, i, entry.getName()));
			}
		}

		// Search in remote files
		if (isConnected) {
			// Remote rows are searched only while the shown tab is connected; local results come
			// first, then remote ones, each in table order.
			for (int i = 0; i < remoteTableModel.getRowCount(); i++) {
				FileEntry entry = (FileEntry) remoteTableModel.getValueAt(i, 0);
				if (entry.getName().toLowerCase().contains(searchTerm)) {
					currentSearchResults.add(new SearchResult(false, i, entry.getName()));
				}
			}
		}

		updateSearchStatus();

		if (!currentSearchResults.isEmpty()) {
			// The index starts at -1, so moving by 1 shows the first result; results store row
			// indexes taken at search time.
			navigateSearchResult(1);
		} else {
			log("No matches found for: " + searchTerm);
		}
	}

	private void clearSearch() {
		searchField.setText("");
		currentSearchResults.clear();
		currentSearchIndex = -1;
		localFileTable.clearSelection();
		remoteFileTable.clearSelection();
		updateSearchStatus();
	}

	/**
	 * Steps through results in a ring. With 3 results, index 2 plus 1 gives 3, which wraps to 0;
	 * index 0 minus 1 gives -1, which wraps to 2.
	 */
	private void navigateSearchResult(int direction) {
		if (currentSearchResults.isEmpty())
			return;

		// Selecting the row and scrolling it into view marks the match, and focus moves to that
		// table so Delete or F2 act on it.
		currentSearchIndex += direction;
		if (currentSearchIndex >= currentSearchResults.size()) {
			currentSearchIndex = 0;
		} else if (currentSearchIndex < 0) {
			currentSearchIndex = currentSearchResults.size() - 1;
		}

		SearchResult result = currentSearchResults.get(currentSearchIndex);

		if (result.isLocal) {
			localFileTable.setRowSelectionInterval(result.row, result.row);
			localFileTable.scrollRectToVisible(localFileTable.getCellRect(result.row, 0, true));
			localFileTable.requestFocus();
		} else {
			remoteFileTable.setRowSelectionInterval(result.row, result.row);
			remoteFileTable.scrollRectToVisible(remoteFileTable.getCellRect(result.row, 0, true));
			remoteFileTable.requestFocus();
		}

		updateSearchStatus();
	}

	/**
	 * The label is found by position and name rather than a field, so this depends on the layout
	 * built by initComponents and createTabbedPanel. The count is shown one-based, for example "2
	 * of 5".
	 */
	private void updateSearchStatus() {
		// The content pane's component 1 is the tabbed panel added to CENTER, and its component 0
		// is the search panel.
		JPanel searchPanel = (JPanel) ((JPanel) getContentPane().getComponent(1)).getComponent(0);
		for (Component c : searchPanel.getComponents()) {
			if ("searchStatus".equals(c.getName()) && c instanceof JLabel) {
				JLabel searchStatusLabel = (JLabel) c;
				if (currentSearchResults.isEmpty()) {
					searchStatusLabel.setText("No matches");
				} else {
					searchStatusLabel.setText((currentSearchIndex + 1) + " of " + currentSearchResults.size());
				}
				break;
			}
		}
	}

	// Theme management
	private void toggleDarkMode() {
		// Flips the mode, swaps every static colour and then repaints the existing components;
		// only the shown tab's tables are refreshed.
		isDarkMode = !isDarkMode;
		darkModeToggle.setText(isDarkMode ? "☀ Light" : "🌙 Dark");
		if (isDarkMode) {
			// Dark theme colors
			CONNECTED_COLOR = new Color(50, 205, 50);
			DISCONNECTED_COLOR = new Color(220, 20, 60);
			BACKGROUND_COLOR = new Color(45, 45, 48);
			FOREGROUND_COLOR = new Color(220, 220, 220);
			PANEL_BG_COLOR = new Color(37, 37, 38);
			TABLE_BG_COLOR = new Color(30, 30, 30);
			TABLE_ALT_BG_COLOR = new Color(40, 40, 40);
			SELECTION_BG_COLOR = new Color(0, 122, 204);
		} else {
			// Light theme colors
			CONNECTED_COLOR = new Color(34, 139, 34);
			DISCONNECTED_COLOR = new Color(178, 34, 34);
			BACKGROUND_COLOR = Color.WHITE;
			FOREGROUND_COLOR = Color.BLACK;
			PANEL_BG_COLOR = new Color(240, 240, 240);
			TABLE_BG_COLOR = Color.WHITE;
			TABLE_ALT_BG_COLOR = new Color(245, 245, 245);
			SELECTION_BG_COLOR = new Color(0, 123, 255);
		}

		// applyTheme recolours the existing components, while renderers pick up the new statics
		// the next time they paint.
		applyTheme();
		refreshLocalFiles();
		if (isConnected) {
			refreshRemoteFiles();
		}
	}

	/**
	 * Posted to the event thread; from the constructor it runs after the frame is built, because
	 * the constructor itself runs inside an event-thread task started by main.
	 */
	private void applyTheme() {
		SwingUtilities.invokeLater(() -> {
			updateComponentTree(this);
			logArea.setBackground(isDarkMode ? new Color(30, 30, 30) : Color.WHITE);
			logArea.setForeground(isDarkMode ? new Color(200, 200, 200) : Color.BLACK);
			logArea.setCaretColor(isDarkMode ? Color.WHITE : Color.BLACK);
			// updateComponentTree has just set every JLabel, this one included, to
			// FOREGROUND_COLOR, so the connection colour is put back afterwards.
			connectionStatusLabel.setForeground(isConnected ? CONNECTED_COLOR : DISCONNECTED_COLOR);
			repaint();
			revalidate();
		});
	}

	/**
	 * The branch order matters: JPanel and the specific types are tested before the general
	 * Container case. Buttons and the log area fall into that last branch and are only recursed
	 * into, not recoloured, while JPasswordField is caught by the JTextField branch.
	 */
	private void updateComponentTree(Container container) {
		for (Component c : container.getComponents()) {
			// Panels are recoloured and then searched, so nested fields, labels and tables inside
			// them are reached.
			if (c instanceof JPanel) {
				c.setBackground(PANEL_BG_COLOR);
				updateComponentTree((Container) c);
			} else if (c instanceof JTable) {
				// Tables are not recursed into; their cells take colours from the renderers.
				JTable table = (JTable) c;
				table.setBackground(TABLE_BG_COLOR);
				table.setForeground(FOREGROUND_COLOR);
				table.setSelectionBackground(SELECTION_BG_COLOR);
				table.setGridColor(isDarkMode ? new Color(60, 60, 60) : new Color(230, 230, 230));
			} else if (c instanceof JTextField) {
				c.setBackground(TABLE_BG_COLOR);
				c.setForeground(FOREGROUND_COLOR);
			} else if (c instanceof JLabel) {
				c.setForeground(FOREGROUND_COLOR);
			} else if (c instanceof JScrollPane) {
				c.setBackground(BACKGROUND_COLOR);
				((JScrollPane) c).getViewport().setBackground(TABLE_BG_COLOR);
				updateComponentTree(((JScrollPane) c).getViewport());
			} else if (c instanceof JTabbedPane) {
				c.setBackground(BACKGROUND_COLOR);
				c.setForeground(FOREGROUND_COLOR);
				// The tabs' contents follow the theme; the titles keep the look and feel's tab colours.
				for (int i = 0; i < ((JTabbedPane) c).getTabCount(); i++) {
					updateComponentTree((Container) ((JTabbedPane) c).getComponentAt(i));
				}
			} else if (c instanceof Container) {
				updateComponentTree((Container) c);
			}
		}
	}

	// Keyboard shortcuts
	private void setupKeyboardShortcuts() {
		// F5 - Refresh
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
				"refresh");
		// These bindings live on the root pane for the whole window. A key that the focused
		// component binds itself, such as Backspace or Delete in a text field, is handled there
		// first, so typing in the search field is not taken over.
		getRootPane().getActionMap().put("refresh", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				refreshLocalFiles();
				if (isConnected) {
					refreshRemoteFiles();
				}
			}
		});

		// Ctrl+F - Focus search
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK),
				"search");
		getRootPane().getActionMap().put("search", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				searchField.requestFocus();
				searchField.selectAll();
			}
		});

		// Ctrl+T - New tab
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK),
				"newtab");
		getRootPane().getActionMap().put("newtab", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				createNewTab();
			}
		});

		// Ctrl+W - Close tab
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK),
				"closetab");
		getRootPane().getActionMap().put("closetab", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				int currentIndex = connectionTabs.getSelectedIndex();
				if (currentIndex >= 0 && connectionTabs.getTabCount() > 1) {
					closeTab(getCurrentTabId());
				}
			}
		});

		// Delete key
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
				"delete");
		getRootPane().getActionMap().put("delete", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Delete, F2 and Backspace act only when one of the shown tab's file tables has
				// focus; otherwise the key does nothing here.
				if (localFileTable.hasFocus()) {
					deleteSelectedFiles(true);
				} else if (remoteFileTable.hasFocus()) {
					deleteSelectedFiles(false);
				}
			}
		});

		// F2 - Rename
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
				"rename");
		getRootPane().getActionMap().put("rename", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (localFileTable.hasFocus()) {
					renameSelected(true);
				} else if (remoteFileTable.hasFocus()) {
					renameSelected(false);
				}
			}
		});

		// Backspace - Parent directory
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
				"parent");
		getRootPane().getActionMap().put("parent", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Backspace goes to the parent folder only from a table, so it does not interfere
				// with editing text.
				if (localFileTable.hasFocus()) {
					navigateLocalUp();
				} else if (remoteFileTable.hasFocus()) {
					navigateRemoteUp();
				}
			}
		});
	}

	// Drag and Drop with internal transfer detection
	private void setupDragSource(JTable table, boolean isLocal) {
		// Only copy drags start. The transfer carries the selected FileEntry objects, the side
		// they came from and the local path at the moment the drag began.
		DragSource ds = new DragSource();
		ds.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_COPY, new DragGestureListener() {
			@Override
			public void dragGestureRecognized(DragGestureEvent dge) {
				int[] rows = table.getSelectedRows();
				if (rows.length == 0) {
					return;
				}

				// Collect selected files
				List<FileEntry> files = new ArrayList<>();
				DefaultTableModel model = (DefaultTableModel) table.getModel();
				for (int row : rows) {
					files.add((FileEntry) model.getValueAt(row, 0));
				}

				try {
					// Create transferable with file entries
					Transferable transferable = new FileTransferable(files, isLocal, currentLocalPath);
					// The drag uses the standard copy cursor; the empty adapter reacts to no drag
					// feedback.
					dge.startDrag(DragSource.DefaultCopyDrop, transferable, new DragSourceAdapter() {
					});
				} catch (InvalidDnDOperationException e) {
					// Drag already in progress, ignore
					System.err.println("Drag already in progress, ignoring: " + e.getMessage());
				} catch (Exception e) {
					log("Error starting drag: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	private void setupDropTarget(JTable table, boolean isLocal) {
		new DropTarget(table, new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde) {
				try {
					// The drop is accepted before the data is read, as AWT requires for
					// getTransferData during a drop.
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					Transferable transferable = dtde.getTransferable();

					// Check for internal file transfer
					if (transferable.isDataFlavorSupported(FileTransferable.INTERNAL_FLAVOR)) {
						// The internal flavor is tested first because local drags also offer the
						// file list flavor; inside one JVM getTransferData returns the
						// FileTransferable itself.
						FileTransferable ft = (FileTransferable) transferable
								.getTransferData(FileTransferable.INTERNAL_FLAVOR);

						// Handle internal transfers based on direction
						if (ft.isLocal() && !isLocal && isConnected) {
							// Dropped on remote panel - upload
							log("Internal drag & drop: Uploading " + ft.getFiles().size() + " item(s)...");

							List<FileEntry> filesToUpload = new ArrayList<>(ft.getFiles());

							startOnChannel(new Runnable() {
								@Override
								public void run() {
									int success = 0;
									int failed = 0;

									for (FileEntry entry : filesToUpload) {
										try {
											// Files are found under currentLocalPath at upload
											// time, not under the path recorded when the drag
											// began.
											File file = new File(currentLocalPath, entry.getName());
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
								}
							});

						} else if (!ft.isLocal() && isLocal && isConnected) {
							// Dropped on local panel - download
							log("Internal drag & drop: Downloading " + ft.getFiles().size() + " item(s)...");

							List<FileEntry> filesToDownload = new ArrayList<>(ft.getFiles());

							startOnChannel(new Runnable() {
								@Override
								public void run() {
									int success = 0;
									int failed = 0;

									for (FileEntry entry : filesToDownload) {
										try {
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
								}
							});
						}

						// A drop onto the side it came from, or while disconnected, starts no
						// transfer but is still completed as successful.
						dtde.dropComplete(true);
						return;
					}

					// Check for external file drag (from OS file manager)
					if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						// The file list flavor delivers a List of File objects, so this unchecked
						// cast matches the flavor's contract.
						List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);

						// If dropping external files on remote panel, upload them
						if (!isLocal && isConnected) {
							log("External drag & drop: Uploading " + files.size() + " item(s)...");

							List<File> filesToUpload = new ArrayList<>(files);

							startOnChannel(new Runnable() {
								@Override
								public void run() {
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
								}
							});
						} else if (isLocal) {
							// External files to local - just log it (they're already local)
							log("External drag & drop: " + files.size() + " item(s) dropped on local panel");
						}
					}

					dtde.dropComplete(true);
				} catch (Exception e) {
					log("Drag & drop error: " + e.getMessage());
					dtde.dropComplete(false);
				}
			}

			@Override
			public void dragOver(DropTargetDragEvent dtde) {
				// Only accept drops on remote panel when connected, or any drop on local panel
				if (!isLocal && !isConnected) {
					// Refused only on the remote table while disconnected; dragEnter below accepts
					// on entry, and dragOver then decides as the pointer moves.
					dtde.rejectDrag();
				} else {
					dtde.acceptDrag(DnDConstants.ACTION_COPY);
				}
			}

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				// Any drag is accepted on entering a table; dragOver narrows this down as the
				// pointer moves.
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
			}
		});
	}

	// Connection management
	private void connect() {
		// The fields are read here on the event thread; the password becomes a String for JSch.
		String host = hostField.getText().trim();
		String port = portField.getText().trim();
		String username = usernameField.getText().trim();
		String password = new String(passwordField.getPassword());

		if (host.isEmpty() || username.isEmpty()) {
			showError("Host and username are required");
			return;
		}
		// The tab id is taken before the thread starts, so the result is recorded for the tab that
		// asked even if another tab is selected meanwhile.
		int tabId = getCurrentTabId();

		new Thread(() -> {
			try {
				log("Connecting to " + host + ":" + port + "...");
				setStatus("Connecting...");

				// JSch checks the server's key against the user's ~/.ssh/known_hosts file.
				JSch jsch = new JSch();
				jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator
						+ "known_hosts");
				session = jsch.getSession(username, host, Integer.parseInt(port));
				session.setPassword(password);
				// The password is given to the session directly; the UserInfo serves only to
				// answer host-key questions.
				session.setUserInfo(createHostKeyUserInfo());

				Properties config = new Properties();
				// "ask" makes JSch call the UserInfo's promptYesNo when known_hosts does not
				// confirm the server's key, and a No answer ends the connect with an exception.
				config.put("StrictHostKeyChecking", "ask");
				session.setConfig(config);
				// 30000 ms is 30 seconds.
				session.setTimeout(30000);
				session.connect();

				Channel channel = session.openChannel("sftp");
				channel.connect();
				sftpChannel = (ChannelSftp) channel;

				// The remote side starts in the folder the server reports as current after login.
				currentRemotePath = sftpChannel.pwd();
				isConnected = true;

				// Update the connecting tab's connection data
				ConnectionData connData = tabConnections.get(tabId);
				// The background thread marks the tab as connected even while another tab is
				// shown; showSelectedTab reads these values when the tab is shown again.
				if (connData != null) {
					connData.isConnected = true;
					connData.remotePath = currentRemotePath;
				}

				SwingUtilities.invokeLater(() -> {
					showConnectionState();

					// Update tab title; the tab shows the label of its tab component
					int tabIndex = findTabIndex(tabId);
					// The tab shows its custom component, so the label inside it is changed as
					// well as the title.
					connectionTabs.setTitleAt(tabIndex, host);
					((JLabel) ((JPanel) connectionTabs.getTabComponentAt(tabIndex)).getComponent(0)).setText(host);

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
				SwingUtilities.invokeLater(() -> {
					log("Connection failed: " + e.getMessage());
					setStatus("Connection failed");
					showError("Connection failed: " + e.getMessage());
				});
			}
		}).start();
	}

	private void disconnect() {
		disconnectTab(getCurrentTabId());
	}

	/**
	 * Supplies host-key answers only: it has no password or passphrase to give, and it refuses
	 * password prompts.
	 */
	private UserInfo createHostKeyUserInfo() {
		return new UserInfo() {
			@Override
			public String getPassphrase() {
				return null;
			}

			@Override
			public String getPassword() {
				return null;
			}

			@Override
			public boolean promptPassword(String message) {
				return false;
			}

			@Override
			public boolean promptPassphrase(String message) {
				return false;
			}

			@Override
			public boolean promptYesNo(String message) {
				// A one-element array lets the lambda hand its result back; it starts at No, so an
				// interrupted or failed prompt counts as refusal.
				int[] answer = { JOptionPane.NO_OPTION };
				try {
					// promptYesNo runs on the connect thread, so invokeAndWait shows the dialog on
					// the event thread and blocks until the user answers.
					SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(SFTP.this, message,
							"Host Key Verification", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
				} catch (Exception e) {
					return false;
				}
				return answer[0] == JOptionPane.YES_OPTION;
			}

			@Override
			public void showMessage(String message) {
				log(message);
			}
		};
	}

	/**
	 * A background tab is closed through its own ConnectionData without touching the frame fields
	 * or the shown tables; the shown tab is closed through the frame fields, and its remote table
	 * and path field are then cleared.
	 */
	private void disconnectTab(int tabId) {
		ConnectionData connData = tabConnections.get(tabId);
		if (connData != shownTab) {
			// A tab in the background holds its own channel and session; the fields hold the shown tab's.
			connData.sftpChannel.disconnect();
			connData.session.disconnect();
			connData.isConnected = false;
			log("Disconnected");
			return;
		}
		// Each close is guarded, so a partly opened or already closed connection is skipped rather
		// than closed twice.
		if (sftpChannel != null && sftpChannel.isConnected()) {
			sftpChannel.disconnect();
		}
		if (session != null && session.isConnected()) {
			session.disconnect();
		}

		isConnected = false;

		if (connData != null) {
			connData.isConnected = false;
		}

		showConnectionState();

		// Clearing the rows and the path field leaves an empty remote side until the next connect.
		remoteTableModel.setRowCount(0);
		remotePathField.setText("");

		log("Disconnected");
		setStatus("Disconnected");
	}

	private int getCurrentTabId() {
		// Tab ids are not reused after a tab closes, so the id is read from the selected panel, not
		// taken from its index.
		return Integer.parseInt(connectionTabs.getSelectedComponent().getName());
	}

	private void showConnectionState() {
		// The connection bar shows the shown tab's connection.
		connectButton.setEnabled(!isConnected);
		disconnectButton.setEnabled(isConnected);
		hostField.setEnabled(!isConnected);
		portField.setEnabled(!isConnected);
		usernameField.setEnabled(!isConnected);
		passwordField.setEnabled(!isConnected);
		// While connected, the fields show the session's own host, port and user, so switching
		// tabs shows each tab's server rather than whatever was last typed.
		if (isConnected) {
			hostField.setText(session.getHost());
			portField.setText(String.valueOf(session.getPort()));
			usernameField.setText(session.getUserName());
		}
		connectionStatusLabel.setText(isConnected ? "● Connected to " + session.getHost() : "● Not Connected");
		connectionStatusLabel.setForeground(isConnected ? CONNECTED_COLOR : DISCONNECTED_COLOR);
	}

	// Refresh methods
	private void refreshLocalFiles() {
		// The table is cleared first, so an unreadable folder leaves it empty with only a log
		// message.
		localTableModel.setRowCount(0);
		File dir = new File(currentLocalPath);
		// listFiles returns null when the path is not a directory or cannot be read.
		File[] files = dir.listFiles();

		if (files != null) {
			// Directories come first, then names compare without case; for example [b.txt, Docs,
			// a.txt] becomes Docs, a.txt, b.txt.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					if (f1.isDirectory() && !f2.isDirectory())
						return -1;
					if (!f1.isDirectory() && f2.isDirectory())
						return 1;
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			int count = 0;
			for (File file : files) {
				FileEntry entry = new FileEntry(file.getName(), file.isDirectory());
				String size = file.isDirectory() ? "" : formatFileSize(file.length());
				String type = file.isDirectory() ? "DIR" : getFileType(file.getName());
				String modified = sdf.format(new Date(file.lastModified()));

				localTableModel.addRow(new Object[] { entry, size, type, modified });
				count++;
			}

			localPathField.setText(currentLocalPath);
			log("Refreshed local: " + currentLocalPath + " (" + count + " items)");
		} else {
			log("Cannot read directory: " + currentLocalPath);
		}
	}

	// The channel carries one request at a time, so the threads that use it take turns. JSch locks the
	// channel object itself while it reads, so they lock the tab's ConnectionData.
	private void startOnChannel(Runnable work) {
		// The tab is taken when called, so the lock stays that tab's even if the selection
		// changes; waiting threads enter in whatever order the monitor grants, which Java does not
		// tie to start order.
		ConnectionData tab = shownTab;
		new Thread(() -> {
			synchronized (tab) {
				work.run();
			}
		}).start();
	}

	/**
	 * Does nothing while disconnected; the listing, any link checks and the row building all run
	 * under the tab's channel lock.
	 */
	private void refreshRemoteFiles() {
		if (!isConnected) {
			return;
		}

		startOnChannel(() -> {
			try {
				// Each table update is posted to the event thread, which runs them in posting
				// order, so this clear happens before any new row is added.
				SwingUtilities.invokeLater(() -> remoteTableModel.setRowCount(0));

				@SuppressWarnings("unchecked")
				Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(currentRemotePath);

				// Convert to list and sort
				List<ChannelSftp.LsEntry> sortedFiles = new ArrayList<>(files);
				// The server's "." and ".." entries are dropped; the Up button and Backspace go to
				// the parent instead.
				sortedFiles.removeIf(
						item -> ".".equals(item.getFilename()) || "..".equals(item.getFilename()));

				// SftpEntryComparator puts directories and links first, then sorts by name without
				// case.
				Collections.sort(sortedFiles, new SftpEntryComparator());

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				for (ChannelSftp.LsEntry entry : sortedFiles) {
					String name = entry.getFilename();
					SftpATTRS attrs = entry.getAttrs();

					boolean isDir = attrs.isDir();
					boolean isLink = attrs.isLink();

					// Check if symbolic link points to a directory
					if (isLink && !isDir) {
						// ls reports a link's own attributes, so stat on the full path follows the
						// link to learn whether its target is a directory.
						try {
							String fullPath = currentRemotePath.endsWith("/")
									? (currentRemotePath + name)
									: (currentRemotePath + "/" + name);
							SftpATTRS linkAttrs = sftpChannel.stat(fullPath);
							isDir = linkAttrs.isDir();
						} catch (Exception e) {
							// If we can't check, treat as file
						}
					}

					FileEntry fileEntry = new FileEntry(name, isDir);
					String size = isDir ? "" : formatFileSize(attrs.getSize());

					// Type column text
					String type;
					// The type text tells the renderers and navigation which rows to treat as
					// folders: "DIR (Link)" for a link to a folder, "Link" for any other link,
					// "DIR" for a folder, otherwise the extension.
					if (isLink && isDir) {
						type = "DIR (Link)";
					} else if (isLink) {
						type = "Link";
					} else if (isDir) {
						type = "DIR";
					} else {
						type = getFileType(name);
					}

					// getMTime is in seconds as an int. Multiplying by the long 1000L is done in long,
					// so large values don't overflow: 2,000,000,000 × 1000 is far past int's limit
					// of about 2.1 billion.
					String modified = sdf.format(new Date(attrs.getMTime() * 1000L));

					// One row is posted per entry; the event thread keeps their order, so the
					// table ends up in sorted order.
					SwingUtilities
							.invokeLater(() -> remoteTableModel.addRow(new Object[] { fileEntry, size, type, modified }));
				}

				SwingUtilities.invokeLater(() -> remotePathField.setText(currentRemotePath));
				log("Refreshed remote: " + currentRemotePath + " (" + sortedFiles.size() + " items)");

			} catch (Exception e) {
				log("Error refreshing remote: " + e.getMessage());
				SwingUtilities.invokeLater(() -> showError("Error refreshing: " + e.getMessage()));
			}
		});
	}

	// Navigation
	private void navigateLocalTo(String name) {
		// Only an existing directory is entered. The canonical path resolves ".." and links, so
		// "docs" under /home/u becomes /home/u/docs.
		File newDir = new File(currentLocalPath, name);
		if (newDir.exists() && newDir.isDirectory()) {
			try {
				// getCanonicalPath can throw IOException, which is logged and leaves the current
				// folder unchanged.
				currentLocalPath = newDir.getCanonicalPath();
				refreshLocalFiles();
			} catch (IOException e) {
				log("Navigation error: " + e.getMessage());
			}
		}
	}

	/**
	 * At the file system root getParentFile returns null and nothing changes.
	 */
	private void navigateLocalUp() {
		File current = new File(currentLocalPath);
		File parent = current.getParentFile();
		// getAbsolutePath keeps the parent as the path string, without resolving links.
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
	 * Cancelling the chooser leaves the folder unchanged.
	 */
	private void browseLocalFolder() {
		JFileChooser fileChooser = new JFileChooser(currentLocalPath);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle("Select Folder");

		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFolder = fileChooser.getSelectedFile();
			currentLocalPath = selectedFolder.getAbsolutePath();
			refreshLocalFiles();
			log("Browsed to: " + currentLocalPath);
		}
	}

	/**
	 * Runs under the tab's channel lock; cd fails with an SftpException for a missing or
	 * unreadable folder or a link to a file, which is reported in the log and in a dialog.
	 */
	private void navigateRemoteTo(String name) {
		if (!isConnected) 
			return;

		startOnChannel(() -> {
			try {
				// The name is joined to the current path with exactly one slash: "/" plus "etc"
				// gives "/etc", "/home/u" plus "docs" gives "/home/u/docs".
				String newPath = currentRemotePath.endsWith("/") ? currentRemotePath + name
						: currentRemotePath + "/" + name;
				try {
					sftpChannel.cd(newPath);
					currentRemotePath = sftpChannel.pwd();
					// The refresh is posted rather than called here: it starts another thread that
					// needs the same lock, and that thread waits until this one finishes.
					SwingUtilities.invokeLater(this::refreshRemoteFiles);
					log("Navigated to: " + currentRemotePath);
				} catch (SftpException e) {
					log("Cannot navigate to: " + name + " - " + e.getMessage());
					SwingUtilities.invokeLater(() -> showError(
							"Cannot open: " + name + "\n" + e.getMessage()));
				}
			} catch (Exception e) {
				log("Navigation error: " + e.getMessage());
				SwingUtilities
						.invokeLater(() -> showError("Navigation error: " + e.getMessage()));
			}
		});
	}

	/**
	 * cd ".." moves from the channel's own working directory, which the cd calls in these
	 * navigation methods set, and pwd then gives the resolved parent.
	 */
	private void navigateRemoteUp() {
		if (!isConnected) 
			return;

		startOnChannel(() -> {
			try {
				// At "/" the server resolves ".." to "/", so the path stays the same.
				sftpChannel.cd("..");
				currentRemotePath = sftpChannel.pwd();
				SwingUtilities.invokeLater(this::refreshRemoteFiles);
			} catch (Exception e) {
				log("Navigation error: " + e.getMessage());
			}
		});
	}

	/**
	 * getHome asks the channel for the login folder, and cd then makes it the working directory.
	 */
	private void navigateRemoteHome() {
		if (!isConnected) 
			return;

		startOnChannel(() -> {
			try {
				// pwd after cd records the path as the server spells it.
				sftpChannel.cd(sftpChannel.getHome());
				currentRemotePath = sftpChannel.pwd();
				SwingUtilities.invokeLater(this::refreshRemoteFiles);
			} catch (Exception e) {
				log("Navigation error: " + e.getMessage());
			}
		});
	}

	// File operations
	private void uploadSelectedFiles() {
		// The selected rows become File objects on the event thread, before the background work
		// starts, so later selection changes do not affect the batch.
		if (!isConnected) {
			showError("Not connected to server");
			return;
		}

		int[] rows = localFileTable.getSelectedRows();
		if (rows.length == 0) 
			return;

		// Store files to upload
		List<File> filesToUpload = new ArrayList<>();
		// Each file is resolved against currentLocalPath as it is at the moment of the click.
		for (int row : rows) {
			FileEntry entry = (FileEntry) localTableModel.getValueAt(row, 0);
			File file = new File(currentLocalPath, entry.getName());
			filesToUpload.add(file);
		}

		// Upload in background thread
		startOnChannel(new Runnable() {
			// Files upload one at a time on the tab's channel; one failure is counted and the loop
			// goes on to the next file.
			@Override
			public void run() {
				log("Starting upload of " + filesToUpload.size() + " item(s)...");
				int success = 0;
				int failed = 0;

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
				// The remote listing is reloaded once after the whole batch.
				SwingUtilities.invokeLater(() -> {
					refreshRemoteFiles();
					showProgress(false);
				});
			}
		});
	}

	/**
	 * A file failure is logged and rethrown as a RuntimeException so the caller's tally counts it;
	 * uploadDirectory logs its own errors and does not throw, so a folder counts as a success in
	 * that tally.
	 */
	private void uploadFile(File file) {
		try {
			// Directories are copied recursively into the current remote folder under their own
			// name.
			if (file.isDirectory()) {
				uploadDirectory(file, currentRemotePath);
			} else {
				log("Uploading: " + file.getName() + " (" + formatFileSize(file.length()) + ")");
				showProgress(true);

				String remotePath = currentRemotePath.endsWith("/") ? currentRemotePath + file.getName()
						: currentRemotePath + "/" + file.getName();

				FileProgressMonitor monitor = new FileProgressMonitor(file.length(), file.getName());
				// OVERWRITE replaces a remote file of the same name; the monitor drives the
				// progress bar.
				sftpChannel.put(file.getAbsolutePath(), remotePath, monitor, ChannelSftp.OVERWRITE);
				log("✓ Upload complete: " + file.getName());
				showProgress(false);
			}
		} catch (Exception e) {
			log("✗ Upload failed: " + file.getName() + " - " + e.getMessage());
			showProgress(false);
			// Wrapping in RuntimeException lets the exception leave this method, which declares no
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the remote folder, then uploads its files and recurses into subfolders; a failing
	 * file is logged and skipped. For example, base "/home/u" and folder "photos" give
	 * "/home/u/photos", and "a.jpg" in it goes to "/home/u/photos/a.jpg".
	 */
	private void uploadDirectory(File dir, String remoteBasePath) {
		try {
			// Joining with exactly one slash avoids a "//" when the base is "/".
			String remoteDirPath = remoteBasePath.endsWith("/") ? remoteBasePath + dir.getName()
					: remoteBasePath + "/" + dir.getName();

			try {
				sftpChannel.mkdir(remoteDirPath);
				log("✓ Created remote directory: " + dir.getName());
			} catch (SftpException e) {
				// SSH_FX_FAILURE is the generic failure code; it is taken to mean the folder
				// already exists and the upload continues into it, while any other code ends this
				// folder.
				if (e.id == ChannelSftp.SSH_FX_FAILURE) {
					log("Directory already exists: " + dir.getName());
				} else {
					throw e;
				}
			}

			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						uploadDirectory(file, remoteDirPath);
					} else {
						// Each file has its own try, so one failed file does not stop the rest of
						// the folder.
						try {
							log("Uploading: " + file.getName() + " (" + formatFileSize(file.length()) + ")");
							showProgress(true);

							String remoteFilePath = remoteDirPath.endsWith("/")
									? remoteDirPath + file.getName()
									: remoteDirPath + "/" + file.getName();

							FileProgressMonitor monitor = new FileProgressMonitor(
									file.length(), file.getName());
							sftpChannel.put(file.getAbsolutePath(), remoteFilePath, monitor,
									ChannelSftp.OVERWRITE);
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
			log("✗ Error uploading directory: " + dir.getName() + " - "
					+ e.getMessage());
			showProgress(false);
		}
	}

	/**
	 * The selected rows become name and directory-flag pairs on the event thread before the
	 * background work starts.
	 */
	private void downloadSelectedFiles() {
		if (!isConnected) {
			showError("Not connected to server");
			return;
		}

		int[] rows = remoteFileTable.getSelectedRows();
		if (rows.length == 0) 
			return;

		// Store files to download
		List<FileDownloadInfo> filesToDownload = new ArrayList<>();
		// The directory flag comes from the listing, which set it from the link target for links,
		// so a link to a folder downloads as a folder.
		for (int row : rows) {
			FileEntry entry = (FileEntry) remoteTableModel.getValueAt(row, 0);
			filesToDownload.add(new FileDownloadInfo(entry.getName(), entry.isDirectory()));
		}

		// Download in background thread
		startOnChannel(new Runnable() {
			@Override
			public void run() {
				log("Starting download of " + filesToDownload.size() + " item(s)...");
				int success = 0;
				int failed = 0;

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
			}
		});
	}

	/**
	 * A plain holder for one item of a download batch, the remote name and whether it is a folder.
	 */
	private static class FileDownloadInfo {
		String name;
		boolean isDirectory;

		FileDownloadInfo(String name, boolean isDirectory) {
			this.name = name;
			this.isDirectory = isDirectory;
		}
	}

	/**
	 * Downloads one item from the current remote folder into the current local folder; any failure
	 * is logged and rethrown as a RuntimeException so the batch counts it.
	 */
	private void downloadFile(String filename, boolean isDirectory) {
		try {
			String remotePath = currentRemotePath.endsWith("/") ? currentRemotePath + filename
					: currentRemotePath + "/" + filename;
			// The check below compares the name with its last path part: "notes.txt" passes, while
			// "../x" has "x" as its last part and is refused before anything is written.
			String localPath = currentLocalPath + File.separator + filename;
			// A name that holds a path would be written outside the local folder.
			if (!filename.equals(new File(filename).getName())) {
				throw new IOException("Not a file name: " + filename);
			}

			// Folders go to downloadDirectory, which logs its own errors and does not throw.
			if (isDirectory) {
				downloadDirectory(remotePath, localPath);
			} else {
				// stat provides the size the progress monitor needs before the transfer starts.
				SftpATTRS attrs = sftpChannel.stat(remotePath);

				log("Downloading: " + filename + " (" + formatFileSize(attrs.getSize()) + ")");
				showProgress(true);

				FileProgressMonitor monitor = new FileProgressMonitor(
						attrs.getSize(), filename);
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
	 * Creates the local folder if needed, then copies each remote entry, recursing into
	 * subfolders. A failure to create the folder is logged and skips this folder; a failing file
	 * is logged and skipped.
	 */
	private void downloadDirectory(String remotePath, String localPath) {
		try {
			// Create local directory
			File localDir = new File(localPath);
			if (!localDir.exists()) {
				// mkdirs also creates any missing parent folders.
				if (localDir.mkdirs()) {
					log("✓ Created local directory: " + localDir.getName());
				} else {
					log("✗ Failed to create local directory: " + localDir.getName());
					return;
				}
			}

			// Listed on the channel held by the caller, within its lock.
			@SuppressWarnings("unchecked")
			Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(remotePath);

			for (ChannelSftp.LsEntry entry : files) {
				String name = entry.getFilename();

				// A name that holds a path would be written outside the local folder, so it is skipped too.
				if (".".equals(name) || "..".equals(name) || !name.equals(new File(name).getName())) {
					continue;
				}

				// The remote side always uses "/", the local side the platform separator.
				String newRemotePath = remotePath + "/" + name;
				String newLocalPath = localPath + File.separator + name;

				// The attributes come from the listing itself, so no extra stat is needed per
				// file.
				if (entry.getAttrs().isDir()) {
					downloadDirectory(newRemotePath, newLocalPath);
				} else {
					try {
						SftpATTRS attrs = entry.getAttrs();
						log("Downloading: " + name + " (" + formatFileSize(attrs.getSize()) + ")");
						showProgress(true);

						FileProgressMonitor monitor = new FileProgressMonitor(
								attrs.getSize(), name);
						sftpChannel.get(newRemotePath, newLocalPath, monitor, ChannelSftp.OVERWRITE);
						log("✓ Downloaded: " + name);
						showProgress(false);
					} catch (Exception e) {
						log("✗ Failed to download: " + name + " - " + e.getMessage());
						showProgress(false);
					}
				}
			}

			log("✓ Folder download complete: " + new File(localPath).getName());

		} catch (Exception e) {
			log("✗ Error downloading directory: " + e.getMessage());
			showProgress(false);
		}
	}

	/**
	 * Confirms on the event thread, then deletes on its own thread; local and remote items each
	 * report their own result, and the side is refreshed once afterwards.
	 */
	private void deleteSelectedFiles(boolean isLocal) {
		JTable table = isLocal ? localFileTable : remoteFileTable;
		int[] rows = table.getSelectedRows();

		if (rows.length == 0) 
			return;

		// The count in the question is the number of selected rows, for example "Delete 3
		// item(s)?".
		int confirm = JOptionPane.showConfirmDialog(this, "Delete " + rows.length + " item(s)?",
				"Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		if (confirm != JOptionPane.YES_OPTION) {
			return;
		}

		// The selected row indexes were captured on the event thread; the entries at those rows
		// are read here from the model.
		new Thread(() -> {
			// The model is picked by side from the frame fields, so it belongs to the tab shown
			// when the thread runs.
			DefaultTableModel model = isLocal ? localTableModel : remoteTableModel;

			for (int row : rows) {
				FileEntry entry = (FileEntry) model.getValueAt(row, 0);

				try {
					if (isLocal) {
						File file = new File(currentLocalPath, entry.getName());
						deleteLocalFile(file);
						log("✓ Deleted local: " + entry.getName());
					} else {
						if (isConnected) {
							String remotePath = currentRemotePath.endsWith("/")
									? currentRemotePath + entry.getName()
									: currentRemotePath + "/" + entry.getName();

							// A link to a folder is removed with rm, so its target is left untouched.
							synchronized (shownTab) {
								// For example, a row "logs" of type DIR goes to
								// deleteRemoteDirectory, while a row "www" of type DIR (Link) goes
								// to rm.
								if (entry.isDirectory() && !"DIR (Link)".equals(model.getValueAt(row, 2))) {
									deleteRemoteDirectory(remotePath);
								} else {
									sftpChannel.rm(remotePath);
								}
							}
							log("✓ Deleted remote: " + entry.getName());
						}
					}
				} catch (Exception e) {
					log("✗ Delete failed: " + entry.getName() + " - "
							+ e.getMessage());
				}
			}

			// One refresh after the whole batch, posted to the event thread.
			SwingUtilities.invokeLater(() -> {
				if (isLocal) {
					refreshLocalFiles();
				} else {
					refreshRemoteFiles();
				}
			});
		}).start();
	}

	/**
	 * A plain file, or any link, goes straight to delete; a real folder is emptied depth-first.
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
		// Children are removed first because a directory can only be deleted once empty. A failure
		// is thrown, so the caller reports it.
		if (!file.delete()) {
			throw new IOException("Cannot delete " + file.getName());
		}
	}

	/**
	 * Removes a remote folder tree; the caller holds the tab's lock for the whole walk.
	 */
	@SuppressWarnings("unchecked")
	private void deleteRemoteDirectory(String path) throws SftpException {
		// Entries are removed before the folder because rmdir needs an empty folder.
		Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(path);
		for (ChannelSftp.LsEntry entry : files) {
			String name = entry.getFilename();
			if (".".equals(name) || "..".equals(name))
				continue;

			String filePath = path + "/" + name;
			if (entry.getAttrs().isDir()) {
				deleteRemoteDirectory(filePath);
			} else {
				sftpChannel.rm(filePath);
			}
		}
		// Any SftpException here or in the loop leaves the method, and the caller logs it as a
		// failed delete.
		sftpChannel.rmdir(path);
	}

	/**
	 * Renames the selected item in the current folder of its side; a cancelled dialog, a blank
	 * name or an unchanged name does nothing, and the new name is used exactly as typed.
	 */
	private void renameSelected(boolean isLocal) {
		JTable table = isLocal ? localFileTable : remoteFileTable;
		int row = table.getSelectedRow();
		if (row < 0) 
			return;

		DefaultTableModel model = isLocal ? localTableModel : remoteTableModel;
		FileEntry entry = (FileEntry) model.getValueAt(row, 0);
		String oldName = entry.getName();

		String newName = JOptionPane.showInputDialog(this, "New name:", oldName);
		// The blank test trims, but the rename itself uses newName untrimmed.
		if (newName == null || newName.trim().isEmpty() || newName.equals(oldName)) {
			return;
		}

		new Thread(() -> {
			try {
				if (isLocal) {
					// isSameFile lets a name that differs only in case pass on a case-insensitive
					// file system, where "a.txt" and "A.txt" are the same file.
					File oldFile = new File(currentLocalPath, oldName);
					File newFile = new File(currentLocalPath, newName);
					// renameTo would replace another file of the new name; that, like a failed rename,
					// is reported.
					if ((!newFile.exists() || Files.isSameFile(oldFile.toPath(), newFile.toPath()))
							&& oldFile.renameTo(newFile)) {
						log("✓ Renamed local: " + oldName + " → " + newName);
						SwingUtilities.invokeLater(this::refreshLocalFiles);
					} else {
						throw new IOException("Cannot rename " + oldName + " to " + newName);
					}
				} else {
					if (isConnected) {
						// Both paths join the current remote folder with exactly one slash.
						String oldPath = currentRemotePath.endsWith("/") ? currentRemotePath + oldName
								: currentRemotePath + "/" + oldName;
						String newPath = currentRemotePath.endsWith("/") ? currentRemotePath + newName
								: currentRemotePath + "/" + newName;
						synchronized (shownTab) {
							sftpChannel.rename(oldPath, newPath);
						}
						log("✓ Renamed remote: " + oldName + " → " + newName);
						SwingUtilities.invokeLater(this::refreshRemoteFiles);
					}
				}
			} catch (Exception e) {
				log("✗ Rename failed: " + e.getMessage());
				SwingUtilities.invokeLater(
						() -> showError("Rename failed: " + e.getMessage()));
			}
		}).start();
	}

	/**
	 * Creates a folder on the chosen side. A blank or cancelled name does nothing; remote creation
	 * runs under the tab's lock.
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
					// mkdir returns false for an existing name or a missing parent; in that case
					// nothing is logged and the table is not refreshed.
					if (newFolder.mkdir()) {
						log("✓ Created local folder: " + folderName);
						SwingUtilities.invokeLater(this::refreshLocalFiles);
					}
				} else {
					if (isConnected) {
						String remotePath = currentRemotePath.endsWith("/")
								? currentRemotePath + folderName
								: currentRemotePath + "/" + folderName;
						synchronized (shownTab) {
							sftpChannel.mkdir(remotePath);
						}
						log("✓ Created remote folder: " + folderName);
						SwingUtilities.invokeLater(this::refreshRemoteFiles);
					}
				}
			} catch (Exception e) {
				log("✗ Create folder failed: " + e.getMessage());
				SwingUtilities.invokeLater(
						() -> showError("Create folder failed: " + e.getMessage()));
			}
		}).start();
	}

	/**
	 * Builds the text from the row's own cells; the local side adds the absolute path and read and
	 * write checks, the remote side only the joined path.
	 */
	private void showProperties(boolean isLocal, JTable table) {
		int row = table.getSelectedRow();
		if (row < 0) 
			return;

		DefaultTableModel model = (DefaultTableModel) table.getModel();
		FileEntry entry = (FileEntry) model.getValueAt(row, 0);
		String size = (String) model.getValueAt(row, 1);
		String type = (String) model.getValueAt(row, 2);
		String modified = (String) model.getValueAt(row, 3);

		StringBuilder props = new StringBuilder();
		props.append("Name: ").append(entry.getName()).append("\n");
		props.append("Type: ").append(type).append("\n");
		// Folders have an empty size cell, shown as "N/A".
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
		textArea.setBackground(TABLE_BG_COLOR);
		textArea.setForeground(FOREGROUND_COLOR);

		JOptionPane.showMessageDialog(this, new JScrollPane(textArea),
				"Properties - " + entry.getName(), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Uses binary units with two decimals in the default locale: 1023 gives "1023 B", 1536 gives
	 * "1.50 KB", 5,368,709,120 gives "5.00 GB".
	 */
	private String formatFileSize(long size) {
		if (size < 1024)
			return size + " B";
		if (size < 1024 * 1024)
			return String.format("%.2f KB", size / 1024.0);
		// 1024 × 1024 × 1024 is 1,073,741,824, which still fits in an int, so this bound does not
		// overflow.
		if (size < 1024 * 1024 * 1024)
			return String.format("%.2f MB", size / (1024.0 * 1024));
		return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
	}

	/**
	 * Returns the upper-cased text after the last dot: "a.tar.gz" gives "GZ".
	 */
	private String getFileType(String filename) {
		int lastDot = filename.lastIndexOf('.');
		// A dot at the start or the end gives "File": ".bashrc" has its dot at index 0 and
		// "notes." ends with one.
		if (lastDot > 0 && lastDot < filename.length() - 1) {
			return filename.substring(lastDot + 1).toUpperCase();
		}
		return "File";
	}

	/**
	 * Callable from any thread: the append runs on the event thread, stamped with the time it runs
	 * there.
	 */
	private void log(String message) {
		SwingUtilities.invokeLater(() -> {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			logArea.append("[" + sdf.format(new Date()) + "] " + message + "\n");
			// Moving the caret to the end keeps the newest line in view.
			logArea.setCaretPosition(logArea.getDocument().getLength());
		});
	}

	/**
	 * Posted to the event thread; the leading space pads the text.
	 */
	private void setStatus(String status) {
		SwingUtilities.invokeLater(() -> statusLabel.setText(" " + status));
	}

	/**
	 * Hiding also resets the value and text, so the next transfer starts from an empty bar.
	 */
	private void showProgress(boolean show) {
		SwingUtilities.invokeLater(() -> {
			progressBar.setVisible(show);
			if (!show) {
				progressBar.setValue(0);
				progressBar.setString("");
			}
		});
	}

	/**
	 * Shows a modal dialog, so it must run on the event thread; background code reaches it through
	 * invokeLater.
	 */
	private void showError(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	// Inner classes
	class FileEntry {
		/**
		 * The object stored in each Name cell: the name plus whether navigation and transfers
		 * treat the row as a folder.
		 */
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

		/**
		 * The Name cell displays toString, so the cell text is the bare name.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Feeds JSch transfer progress to the progress bar at most about every 100 ms. For example, 3
	 * MB counted of a 12 MB file gives 3 × 100 / 12 = 25 percent; a max of 0 shows 0 percent.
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

		/**
		 * JSch calls init before the transfer, and the max it passes replaces the size given to
		 * the constructor.
		 */
		@Override
		public void init(int op, String src, String dest, long max) {
			this.max = max;
			this.count = 0;
		}

		@Override
		public boolean count(long count) {
			// JSch reports each chunk's byte count, so the total is accumulated here.
			this.count += count;

			// Update progress at most every 100ms
			long now = System.currentTimeMillis();
			if (now - lastUpdate > 100) {
				// count × 100 is computed in long, so even large files do not overflow before the
				// division.
				int percent = max > 0 ? (int) ((this.count * 100) / max) : 0;
				String progress = String.format("%s - %d%% (%s / %s)", filename, percent,
						formatFileSize(this.count), formatFileSize(max));

				SwingUtilities.invokeLater(() -> {
					progressBar.setValue(percent);
					progressBar.setString(progress);
				});

				lastUpdate = now;
			}
			// Returning true lets JSch continue; false would stop the transfer.
			return true;
		}

		/**
		 * end marks the file complete at 100 percent; the caller then hides the bar through
		 * showProgress(false).
		 */
		@Override
		public void end() {
			SwingUtilities.invokeLater(() -> {
				progressBar.setValue(100);
				progressBar.setString(filename + " - Complete");
			});
		}
	}

	// Transferable class for drag and drop
	static class FileTransferable implements Transferable {
		/**
		 * The dragged entries; the side and the local path at drag start decide how they are read
		 * back.
		 */
		private List<FileEntry> files;
		private boolean isLocal;
		private String currentLocalPath;
		/**
		 * A flavor for this class itself, so a drop inside the same program gets the whole
		 * FileTransferable back.
		 */
		public static final DataFlavor INTERNAL_FLAVOR = new DataFlavor(FileTransferable.class, "InternalFileTransfer");

		public FileTransferable(List<FileEntry> files, boolean isLocal, String currentLocalPath) {
			this.files = files;
			this.isLocal = isLocal;
			this.currentLocalPath = currentLocalPath;
		}

		public List<FileEntry> getFiles() {
			return files;
		}

		public boolean isLocal() {
			return isLocal;
		}

		/**
		 * Local drags also offer a file list built from the drag-time local path, so the OS file
		 * manager can take them; remote entries have no local file to offer.
		 */
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			if (isLocal) {
				return new DataFlavor[] { INTERNAL_FLAVOR, DataFlavor.javaFileListFlavor };
			} else {
				// For remote files, only internal drag and drop
				return new DataFlavor[] { INTERNAL_FLAVOR };
			}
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
			// The internal flavor returns this object; the file list flavor, for local drags only,
			// builds File objects under the drag-time local path.
			if (INTERNAL_FLAVOR.equals(flavor)) {
				return this;
			}

			if (isLocal && DataFlavor.javaFileListFlavor.equals(flavor)) {
				List<File> fileList = new ArrayList<>();
				for (FileEntry entry : files) {
					fileList.add(new File(currentLocalPath, entry.getName()));
				}
				return fileList;
			}

			throw new UnsupportedFlavorException(flavor);
		}

	}

	// Supporting classes
	static class ConnectionProfile implements Serializable {
		/**
		 * Serializable so that loadProfiles and saveProfiles can write the list to disk; no
		 * password is stored. With no serialVersionUID declared, the id is computed from the
		 * class, so changing it can make an older profiles file unreadable, and loadProfiles then
		 * starts empty.
		 */
		private String name;
		private String host;
		private String port;
		private String username;

		public ConnectionProfile(String name, String host, String port, String username) {
			this.name = name;
			this.host = host;
			this.port = port;
			this.username = username;
		}

		public String getName() {
			return name;
		}

		public String getHost() {
			return host;
		}

		public String getPort() {
			return port;
		}

		public String getUsername() {
			return username;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	class ConnectionData {
		/**
		 * Holds one tab's state: its connection and paths, saved here while the tab is not shown,
		 * and its fixed tables, models and path fields; the id matches the panel's name, and the
		 * object doubles as the lock for the tab's channel.
		 */
		int tabId;
		boolean isConnected = false;
		String localPath;
		String remotePath;
		Session session;
		ChannelSftp sftpChannel;
		JTable localFileTable, remoteFileTable;
		DefaultTableModel localTableModel, remoteTableModel;
		JTextField localPathField, remotePathField;
	}

	class SearchResult {
		/**
		 * One match from performSearch: the side and the row index at search time, with the file
		 * name.
		 */
		boolean isLocal;
		int row;
		String filename;

		SearchResult(boolean isLocal, int row, String filename) {
			this.isLocal = isLocal;
			this.row = row;
			this.filename = filename;
		}
	}

	/**
	 * Ranks any entry that is a directory or a link ahead of plain files, whatever the link points
	 * to, then sorts by name without case: [b.txt, lib (link), Docs] becomes Docs, lib, b.txt.
	 */
	static class SftpEntryComparator implements Comparator<ChannelSftp.LsEntry> {
		@Override
		public int compare(ChannelSftp.LsEntry e1, ChannelSftp.LsEntry e2) {
			boolean isDir1 = e1.getAttrs().isDir();
			boolean isDir2 = e2.getAttrs().isDir();

			// Check directory or symbolic link
			if (!isDir1) {
				// ls gives a link's own attributes, so a link counts as a folder here without
				// following it.
				isDir1 = e1.getAttrs().isLink();
			}
			if (!isDir2) {
				isDir2 = e2.getAttrs().isLink();
			}

			// Directories and links first
			if (isDir1 && !isDir2)
				return -1;
			if (!isDir1 && isDir2)
				return 1;

			// Sort by name
			return e1.getFilename().compareToIgnoreCase(e2.getFilename());
		}
	}

	/**
	 * Sets the platform look and feel before any component is created, then builds and shows the
	 * window on the event thread.
	 */
	public static void main(String[] args) {
		try {
			// If the system look and feel cannot be set, the stack trace is printed and Swing's
			// default look stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		SwingUtilities.invokeLater(() -> {
			SFTP client = new SFTP();
			client.setVisible(true);
		});
	}
}
