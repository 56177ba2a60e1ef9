import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class ProxyClient implements Runnable {
	public static int instanceCount;
	public static boolean initialized;
	public static ArrayUtil[] cacheSlots;
	public static ConnectionHandler[] connections;
	public byte slotIndex;
	public int retryCount = 0;
	public boolean dirty;
	public static boolean started;
	public static long startTime = 0L;
	public static long bytesSent = 0L;
	public static long bytesReceived = 0L;
	public static long lastActivity;
	public int[] charWidths;
	public char[] text;
	public static Storage storage;
	public static int[] colors;
	public Hashtable params;
	public BrowserCanvas session;
	public static boolean paused;
	public static boolean loading;
	public static String versionString;
	public static boolean busy;
	public static long lastRequestTime;
	public static Vector searchEngines;
	public Callback currentItem;
	public ProxyClient parent;
	public static Vector savedPages = new Vector();
	public Object lock;
	public int state;
	public String addressText;
	public static boolean exiting;
	public int bufferPos;
	public Vector activeItems;
	public boolean listDirty;
	public static int serverIndex = -1;
	public int topOffset;
	public int baseline;
	public static Object[] cachedHistory;
	public static String homeUrl;
	public static boolean offline;
	public static boolean autoOpen = true;
	public static Object[] cacheItems = new Object[61];
	public static boolean quiet;
	public static boolean ssrEnabled;
	public static int searchIndex;
	public static Vector speedDials;
	public static int[] modes;
	public static boolean touchEnabled;
	public static boolean menuOpen;
	public static Stack undoStack = new Stack();
	public static boolean fullScreen;
	public static int setupStep;
	public static boolean saveOnClose;
	public static boolean showStartupDialog = true;
	public static String emptyText = "";
	public ProxyClient owner;
	public static ProxyClient mainPage = new ProxyClient(0, 0);
	public static ProxyClient activePage;
	public static BookmarkManager bookmarkManager;
	public static Image icon;
	public static int[] cornerPixels = {1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
	public static String lastUrl;
	public Callback handler;
	public int lastCommand;
	public String caption;
	public String address;
	public static boolean setupPending;
	public static int lastError = -1;
	public ProxyClient outChannel;
	public ProxyClient middleEntry;
	public Object cookie;
	public Object bodyObject;
	public static boolean gridView = true;
	public static boolean optionChanged = false;
	public static int maxTabs = 20;

	// Handles a command or URL; a prefix such as "menu:", "get:" or "cwd:" selects the action.
	public final synchronized void processCommand(String url, String referrer, String postData, Hashtable headers) {
		// An empty URL returns before anything else, so it neither cancels the current load nor
		// updates lastCommand.
		if (url.length() == 0) {
			return;
		}
		// A running load is cancelled only while bufferPos is non-negative, and this happens
		// before any prefix is examined.
		if (currentItem != null && bufferPos >= 0) {
			currentItem.cancel();
		}
		boolean fullReload = true;
		int command = commandId(url);
		int slot = -1;
		int pageCommand = -1;
		// pageCommand identifies the page on screen, not the requested URL. It stays -1 when no
		// item is loaded, so every branch keyed on pageCommand is skipped then.
		if (currentItem != null) {
			pageCommand = commandId(currentItem.url);
		}
		if (hasPrefix(url, "menu:")) {
			Browser.appState.showPopup(stripPrefix(url), postData, 2, this);
			return;
		}
		// The && binds first. This fires for "cbox:" wrapping command 45092, or for 45092 given
		// directly. The single assignment keeps option and savedOption equal after the flip.
		if (hasPrefix(url, "cbox:") && commandId(stripPrefix(url)) == 45092 || command == 45092) {
			BrowserCanvas.savedOption = BrowserCanvas.option = !BrowserCanvas.option;
			optionChanged = true;
			Browser.appState.dismiss(this);
			Browser.appState.dismiss(parent);
			return;
		}
		if (hasPrefix(url, "si:")) {
			parent.parent.setText(stripPrefix(url));
			Browser.appState.dismiss(this);
			Browser.appState.dismiss(parent);
			return;
		}
		if (hasFlag(16) && command == 132) {
			dispatchKey(-8, 0);
			return;
		}
		if (currentItem != null && hasFlag(2)) {
			if (command == 115) {
				currentItem.stop();
				return;
			}
			Browser.appState.dismiss(this);
			if (command != 114 || parent.hasFlag(2)) {
				parent.openUrl(url, referrer, postData);
			}
			if (command == 129 && parent.hasFlag(16)) {
				Browser.appState.dismiss(parent);
			}
			return;
		}
		if (currentItem != null && hasFlag(8) && pageCommand == 76) {
			Browser.appState.dismiss(this);
			if (command != 114) {
				parent.openUrl(url, referrer, postData);
			}
			return;
		}
		// While the current item is loading, "nint:" requests are dropped. Otherwise the prefix is
		// removed and command is recomputed, so every later prefix check and the switch see the
		// inner URL.
		if (hasPrefix(url, "nint:")) {
			if (currentItem != null && currentItem.isLoading()) {
				return;
			}
			command = commandId(url = stripPrefix(url));
		}
		if (hasPrefix(url, "dialog:")) {
			Browser.appState.showPopup(stripPrefix(url), postData, 4, this);
			return;
		}
		if (hasPrefix(url, "overlay:")) {
			Browser.appState.showPopup(stripPrefix(url), postData, 8, this);
			return;
		}
		if (hasPrefix(url, "openp:")) {
			Browser.appState.dismiss(this);
			Browser.appState.open(stripPrefix(url));
			return;
		}
		if (hasPrefix(url, "get:")) {
			String path = stripPrefix(url);
			startTask((Runnable) new ProxyClient(this, path, this));
			return;
		}
		if (hasPrefix(url, "cwd:")) {
			String path = stripPrefix(url);
			if ("/".equals(path)) {
				ConnectionFactory.currentFile = null;
				ConnectionFactory.currentDir = null;
			} else if ("..".equals(path)) {
				int lastIndexOf;
				// The search starts at length - 2 to skip the trailing slash. For "/a/b/",
				// lastIndexOf('/', 3) is 2, giving "/a/". A match at index 0 or none clears
				// currentDir, so "/a/" goes to the root.
				if ((lastIndexOf = ConnectionFactory.currentDir.lastIndexOf(47, ConnectionFactory.currentDir.length() - 2)) > 0) {
					ConnectionFactory.currentDir = ConnectionFactory.currentDir.substring(0, lastIndexOf + 1);
				} else {
					ConnectionFactory.currentDir = null;
				}
			} else {
				ConnectionFactory.currentDir = path;
			}
			startTask((Runnable) new ProxyClient(this, 0, 0));
			return;
		}
		if (hasPrefix(url, "put:")) {
			String path = stripPrefix(url);
			UploadThread uploader;
			(uploader = new UploadThread(this, path)).setPriority(1);
			uploader.start();
			return;
		}
		if (hasPrefix(url, "mkdir:")) {
			BrowserCanvas.showInput(getResourceString(167), "New_Folder", 0, false);
			return;
		}
		if (hasPrefix(url, "open:") && commandId(referrer) != -1) {
			handler = new Callback(this);
			String path = stripPrefix(url);
			// Only the text after the first ':' of the stripped path is opened. This branch
			// applies only when the referrer maps to a known command.
			handler.open(path.substring(path.indexOf(58) + 1));
			return;
		}
		if (hasPrefix(url, "sets:")) {
			ConnectionFactory.loadSettings(true);
			Browser.appState.dismiss(this);
			Browser.appState.load(internalUrl(134), null, "r");
			return;
		}
		if (hasPrefix(url, "set:")) {
			startTask((Runnable) new ProxyClient(this, 0, 0, 0, 0));
			Browser.appState.dismiss(this);
			return;
		}
		boolean toggleImages = false;
		// These two toggles are checked in this order. "tssr:timg:x" applies both, but
		// "timg:tssr:x" leaves "tssr:x" as the URL. Either toggle turns off the full reload for
		// command 83.
		if (hasPrefix(url, "tssr:")) {
			ssrEnabled = !ssrEnabled;
			command = commandId(url = stripPrefix(url));
			fullReload = false;
		}
		if (hasPrefix(url, "timg:")) {
			toggleImages = true;
			command = commandId(url = stripPrefix(url));
			fullReload = false;
		}
		if (currentItem != null && currentItem.listMode) {
			if (command == 115) {
				currentItem.close(false);
				return;
			}
			if (pageCommand == 60 && command == 116) {
				currentItem.close(false);
				return;
			}
			if (pageCommand == 60 && command == 81 && ConnectionFactory.currentDir != null) {
				openUrl("cwd:..", null, null);
				return;
			}
			if (command == 113) {
				// joins the selected entries with NUL separators
				Hashtable selection = currentItem.params;
				StringBuffer buffer = new StringBuffer();
				Enumeration enumeration = selection.elements();
				while (enumeration.hasMoreElements()) {
					if (buffer.length() != 0) {
						buffer.append("\0");
					}
					buffer.append((String) enumeration.nextElement());
				}
				parent.currentItem.submit(buffer.toString(), false);
			} else if (command != 114) {
				if (pageCommand == 54) {
					int position = parseNumber(url);
					if (Callback.currentList != bookmarkManager.items && Callback.currentList != BrowserCanvas.history) {
						Callback.folderIndex = position - 1;
					} else {
						// record is null when position is out of range. The up-link and folder
						// checks come first and return before record is read.
						Object[] record = position >= 0 && position < Callback.currentList.size() ? (Object[]) Callback.currentList.elementAt(position)
								: null;
						if (isUpLink(url)) {
							bookmarkManager.goUp();
							finishDigest();
							return;
						}
						if (isFolder(record)) {
							bookmarkManager.openFolder(position);
							finishDigest();
							return;
						}
						// The first three fields of the chosen record are copied into the shared
						// Callback.fields for the parent page to pick up after "keep".
						for (int i = 0; i < 3; i++) {
							Callback.fields[i] = record[i];
						}
						parent.currentItem.action = "keep";
						parent.finishDigest();
					}
				} else {
					parent.currentItem.submit(url, false);
				}
			}
			Browser.appState.dismiss(this);
			return;
		}
		if (command == 115 && currentItem != null) {
			currentItem.stop();
			return;
		}
		// Sub-commands 903 and 902 navigate folders here. Any other "bookmark:" URL falls through
		// to the default case and opens the entry as an "ext:" URL.
		if (hasPrefix(url, "bookmark:") && subCommandId(url) == 903) {
			bookmarkManager.openFolder(parseIndex(url));
			Browser.appState.showFolder(bookmarkManager.path);
			return;
		}
		if (hasPrefix(url, "bookmark:") && subCommandId(url) == 902) {
			bookmarkManager.goUp();
			Browser.appState.showFolder(bookmarkManager.path);
			return;
		}
		switch (command) {
			case 39:
				Browser.appState.setFullScreen(!fullScreen);
				break;
			case 41:
				moveEntry(searchEngines, -1);
				break;
			case 42:
				moveEntry(searchEngines, 1);
				break;
			case 49:
				if (BrowserCanvas.featureEnabled) {
					Job job;
					(job = new Job(31)).owner = this;
					startTask(job);
				}
				break;
			case 51:
				if (currentItem != null) {
					currentItem.zoom(1);
				}
				break;
			case 53:
				{
					String key = "b";
					// Callback.fields[0] keeps its previous value unless postData carries a "b"
					// parameter.
					if (getQueryParam(postData, "b") != null) {
						Callback.fields[0] = getQueryParam(postData, "b");
					}
					openUrl(new StringBuffer().append("server:gettitle?u=").append(urlEncode((String) Callback.fields[0])).toString(), null,
							null);
					break;
				}
			case 59:
				currentItem.reload(false);
				break;
			case 79:
				Browser.exit();
				return;
			case 80:
				currentItem.pendingInput = null;
				if (inputMode() != 0) {
					resetInput();
					Browser.appState.showPopup("", null, 16, this);
					break;
				}
				Browser.appState.editAddress("www.");
				break;
			case 81:
				goHistory(-1, 0);
				break;
			case 82:
				goHistory(1, 0);
				break;
			case 83:
				reloadCurrentPage(fullReload, toggleImages);
				break;
			case 92:
			case 93:
			case 96:
				{
					// "s" is set before the current page is re-dispatched through this same
					// synchronized method. The lock is re-entrant, so the nested call proceeds.
					currentItem.params.put("s", "1");
					processCommand(currentItem.url, currentItem.url, currentItem.postData(), currentItem.headers);
					break;
				}
			case 94:
				{
					String base;
					if ((base = currentItem.baseUrl()) != null && base.length() > 0 && !base.startsWith("myopera:///b/f/")) {
						openUrl(new StringBuffer().append(base).append("/c/").toString(), currentItem.url, currentItem.postData());
					}
					break;
				}
			case 97:
				moveEntry(bookmarkManager.items, -1);
				break;
			case 98:
				moveEntry(bookmarkManager.items, 1);
				break;
			case 110:
				handleItemAction();
				break;
			case 113:
				if (hasFlag(16)) {
					handleKeyPress(-5, 0);
					break;
				}
				if (pageCommand == 60 && currentItem != null) {
					autoOpen = false;
					startTask((Runnable) new ProxyClient(this, 0, 0, 0, 0, 0, 0, 0));
					break;
				}
				Browser.appState.dismiss(this);
				break;
			case 114:
				BrowserCanvas.menuVisible = false;
				if (!hasFlag(1)) {
					if (saveOnClose) {
						ConnectionFactory.saveSettings();
					}
					Browser.appState.dismiss(this);
					break;
				}
				goHistory(-1, 65);
				break;
			case 116:
				if (pageCommand == 73) {
					currentItem.clearHistory();
					goHistory(-1, 0);
					break;
				}
				if (pageCommand == 4096) {
					currentItem.clearCookies();
					Browser.appState.open(internalUrl(73));
					break;
				}
				if (pageCommand == 5376) {
					currentItem.clearCache();
					Browser.appState.open(internalUrl(5376));
					break;
				}
				// The listed page commands all save the current item into a list and then reload
				// the parent. Pages 47 and 135 are handled separately, and other pages do nothing.
				if (pageCommand != 101 && pageCommand != 100 && pageCommand != 45 && pageCommand != 44 && pageCommand != 52
						&& pageCommand != 89 && pageCommand != 141 && pageCommand != 8193) {
					if (pageCommand == 47) {
						currentItem.addTo(searchEngines);
						searchIndex = searchEngines.size() - 1;
						Browser.appState.open(internalUrl(109));
						break;
					}
					if (pageCommand == 135) {
						Browser.appState.dismiss(this);
						startTask((Runnable) new ProxyClient(this));
					}
					break;
				}
				Browser.appState.dismiss(this);
				if (pageCommand != 100 && pageCommand != 89 && pageCommand != 8193) {
					// Target list: 52 goes to speedDials, 141 to savedPages, commands up to 47 to
					// searchEngines, and the rest to bookmarks. Pages 100, 89 and 8193 instead
					// pick speedDials or bookmarks by Callback.folderIndex.
					currentItem.addTo(pageCommand != 52 ? pageCommand != 141 ? pageCommand <= 47 ? searchEngines : bookmarkManager.items : savedPages : speedDials);
				} else if (Callback.folderIndex >= 0) {
					currentItem.addTo(speedDials);
				} else {
					currentItem.addTo(bookmarkManager.items);
				}
				// Page 89 saves without reloading the parent list.
				if (pageCommand != 89) {
					parent.listDirty = true;
					parent.reloadCurrentPage(true, false);
				}
				// Pages with command up to 47 stop here. The rest hide the menu and reopen page 49
				// when the layout changed.
				if (pageCommand <= 47) {
					break;
				}
				BrowserCanvas.menuVisible = false;
				if (BrowserCanvas.layout != BrowserCanvas.appliedLayout) {
					openUrl(internalUrl(49), null, null);
				}
				break;
			case 117:
				currentItem.reload(true);
				break;
			case 119:
				currentItem.save();
				break;
			case 120:
				Browser.appState.showMenu();
				break;
			case 121:
				switch (pageCommand) {
					case 32:
						BrowserCanvas.visited.removeAllElements();
						BrowserCanvas.history.removeAllElements();
						BrowserCanvas.persistHistory();
						deleteStore("h1");
						cachedHistory = null;
						writeHistory(false);
						Browser.appState.dismiss(this);
						Browser.appState.open(internalUrl(65));
						break;
					case 33:
						Browser.appState.dismiss(this);
						Browser.appState.open("server:reset");
						break;
					case 43:
					case 50:
					case 99:
					case 139:
						{
							int index = parent.selectedIndex();
							if (pageCommand == 139) {
								// The saved page's path is read before the record below is
								// blanked, so the task still receives it.
								String path = (String) getRecordAt(savedPages, index)[0];
								startTask((Runnable) new ProxyClient(path));
							}
							Vector vector;
							// Target list: 99 is bookmarks, 50 is speedDials, 139 is savedPages,
							// and 43 falls to searchEngines.
							if ((vector = pageCommand != 99 ? pageCommand != 50 ? pageCommand != 139 ? searchEngines : savedPages : speedDials : bookmarkManager.items) != null) {
								Object[] record;
								(record = getRecordAt(vector, index))[1] = "";
								record[0] = vector != speedDials ? "" : "www.";
								record[2] = null;
								// A type-97 record is removed, except in speedDials where it
								// becomes type 83. Saved pages are always removed, and other
								// records are kept as type 82.
								if (getIntAt(record, 5) == 97) {
									if (vector != speedDials) {
										vector.removeElementAt(index);
									} else {
										record[5] = new Integer(83);
									}
								} else if (vector == savedPages) {
									vector.removeElementAt(index);
								} else {
									record[5] = new Integer(82);
								}
								refreshList(vector, true);
							}
							Browser.appState.dismiss(this);
							parent.listDirty = true;
							parent.reloadCurrentPage(true, false);
							if (pageCommand != 99 && pageCommand != 50) {
								break;
							}
							BrowserCanvas.menuVisible = false;
							if (BrowserCanvas.layout != BrowserCanvas.appliedLayout) {
								openUrl(internalUrl(49), null, null);
							}
							break;
						}
					case 46:
						Browser.appState.dismiss(this);
						Browser.appState.open(internalUrl(127));
						break;
					case 126:
						Browser.appState.dismiss(this);
						parent.finishDigest();
						break;
					default:
						break;
				}
				break;
			case 122:
				BrowserCanvas.menuVisible = false;
				Browser.appState.dismiss(this);
				if (pageCommand == 126) {
					showStartupDialog = false;
				}
				break;
			case 127:
				BrowserCanvas.showInput(getResourceString(137), addressText, 0, false);
				break;
			case 130:
				Browser.appState.editAddress(address);
				break;
			case 131:
				setText("");
				break;
			case 134:
				{
					if (ConnectionFactory.loadSettings(false)) {
						openUrl(new StringBuffer().append("dialog:").append(internalUrl(135)).toString(), null, postData);
						break;
					}
					startTask((Runnable) new ProxyClient(this, 0, 0, 0));
					break;
				}
			case 137:
				moveEntry(savedPages, -1);
				break;
			case 138:
				moveEntry(savedPages, 1);
				break;
			case 140:
				{
					startTask((Runnable) new ProxyClient(this, 0, 0, 0, 0, 0));
					break;
				}
			case 142:
				setupStep = 0;
				setupPending = true;
				lastError = -1;
				Browser.appState.open("server:setup");
				break;
			case 8192:
				gridView = !gridView;
				listDirty = true;
				reloadCurrentPage(true, false);
				break;
			case 8194:
				bookmarkManager.cut(parent == null ? selectedIndex() : parent.selectedIndex());
				refreshList(bookmarkManager.items, false);
				listDirty = true;
				reloadCurrentPage(true, false);
				break;
			case 8195:
				bookmarkManager.paste(parent == null ? selectedIndex() : parent.selectedIndex());
				listDirty = true;
				reloadCurrentPage(true, false);
				break;
			case 8196:
				startBookmarkSync();
				break;
			case 8197:
				bookmarkManager.moving = false;
				bookmarkManager.clipboard = null;
				resetBookmarks();
				ListOptions.sortDescending = false;
				break;
			case 8198:
				bookmarkManager.moving = false;
				bookmarkManager.clipboard = null;
				resetBookmarks();
				ListOptions.sortDescending = true;
				break;
			case 8199:
				if (bookmarkManager.commitMove() != -1) {
					reloadCurrentPage(true, false);
				}
				break;
			case 12289:
				cacheSlots[slotIndex].reset(false);
				break;
			case 12290:
				cacheSlots[slotIndex].next();
				break;
			case 12291:
				cacheSlots[slotIndex].previous();
				break;
			case 45083:
				applyMode(2);
				break;
			case 45086:
				// A new tab opens only below maxTabs, 20 by default.
				if (BrowserCanvas.tabs.length < maxTabs) {
					Browser.appState.newTab(true);
				}
				break;
			case 45087:
				if (BrowserCanvas.tabs != null && BrowserCanvas.tabs.length > 1) {
					Browser.appState.closeTab();
				}
				break;
			case 45090:
				if (BrowserCanvas.tabs.length > 1) {
					Browser.appState.switchTab(BrowserCanvas.currentTab - 1);
				}
				break;
			case 45091:
				if (BrowserCanvas.tabs.length > 1) {
					Browser.appState.switchTab(BrowserCanvas.currentTab + 1);
				}
				break;
			default:
				{
					if (hasPrefix(url, "bookmark:")) {
						Browser.appState.open(new StringBuffer().append("ext:").append((String) getRecordAt(bookmarkManager.items, parseIndex(url))[0])
								.toString());
						break;
					}
					if (hasPrefix(url, "search:")) {
						searchIndex = parseIndex(url);
						BrowserCanvas.showInput((String) getRecordAt(searchEngines, searchIndex)[1], "", 0, false);
						break;
					}
					if (hasPrefix(url, "speeddial:")) {
						if (isEmptyEntry(getRecordAt(speedDials, parseIndex(url)))) {
							Browser.appState.open(new StringBuffer().append("dialog:").append(internalUrl(52)).toString());
							break;
						}
						String target;
						if (!(target = (String) getRecordAt(speedDials, parseIndex(url))[0]).equals("www.")) {
							Browser.appState.open(new StringBuffer().append("ext:").append(target).toString());
						}
						break;
					}
					Object[] record;
					if (hasPrefix(url, "history:")) {
						record = (Object[]) BrowserCanvas.history.elementAt(parseIndex(url));
					} else {
						// An "ext:" with nothing after it returns without starting a request.
						if (hasPrefix(url, "ext:") && (url = stripPrefix(url)).length() == 0) {
							return;
						}
						(record = new Object[10])[0] = url;
						record[3] = postData;
						record[7] = new int[6];
						record[9] = headers;
					}
					startRequest(record, referrer, false, toggleImages, false, false);
					break;
				}
		}
		// Only commands that reach the switch without returning are recorded. Every earlier return
		// leaves lastCommand unchanged.
		lastCommand = command;
	}

	// Runs the background job selected by state.
	public final void run() {
		// The value of state decides which single task runs. Each case returns after one pass.
		switch (state) {
			case 12: {
				// caption must begin with the current directory. The remainder is used as the file
				// name shown to the parent item.
				String name = caption.substring(ConnectionFactory.currentDir.length());
				outChannel.parent.currentItem.setContent(name, ConnectionFactory.readFile(caption), caption);
				Browser.appState.dismiss(middleEntry);
				return;
			}
			case 11:
				middleEntry.openUrl(internalUrl(60), null, middleEntry.currentItem.referralType);
				middleEntry.layoutPage();
				return;
			case 10:
				ensureBuffered();
				return;
			case 9:
				middleEntry.openUrl(new StringBuffer().append("overlay:").append(internalUrl(60)).toString(), null, "s=1&r=2");
				return;
			case 8:
				closeObject(bodyObject);
				closeObject(lock);
				closeObject(cookie);
				return;
			case 7: {
				ConnectionFactory.loadSettings(true);
				ConnectionFactory.applySettings(emptyText);
				ProxyClient page;
				if ((page = BrowserCanvas.findPageWithFlag(1)) != null) {
					page.finishDigest();
				}
				return;
			}
			case 6:
				executeRequest();
				return;
			case 5:
				owner.openUrl(new StringBuffer().append("overlay:").append(internalUrl(60)).toString(), "",
						"s=1&r=1");
				return;
			case 4:
				ConnectionFactory.removeEntry(address);
				return;
			case 3:
				ConnectionFactory.createFolder(address);
				BrowserCanvas.topPage().finishDigest();
				BrowserCanvas.topPage().layoutPage();
				return;
			case 2:
				owner.finishDigest();
				owner.layoutPage();
				return;
			case -1:
				clearState();
				return;
			default: {
				Callback callback = (Callback) Callback.fields[8];
				String userAgent = (String) parent.currentItem.params.get("a");
				String query = getQueryParam(parent.currentItem.postData(), "s");
				// Settings are applied before sending only when the parent item's referralType is
				// "r".
				if (parent.currentItem.referralType != null && parent.currentItem.referralType.equals("r")) {
					ConnectionFactory.applySettings(emptyText);
				}
				int result;
				// An "s" query parameter selects 0 instead of -1 for the send. Result 1 shows an
				// error, result 2 opens overlay 143, and any other result does nothing.
				if ((result = ConnectionFactory.sendSettings(callback, emptyText, query != null ? 0 : -1, userAgent)) == 1) {
					BrowserCanvas.showError(new StringBuffer().append(getResourceString(148)).append(" ").append(getResourceString(144)).toString());
					return;
				}
				if (result == 2) {
					parent.openUrl(new StringBuffer().append("overlay:").append(internalUrl(143)).toString(), null,
							null);
					return;
				}
				return;
			}
		}
	}
}
