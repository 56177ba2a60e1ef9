/*
 * Runs one of several jobs chosen by a mode number, either as a TimerTask on the canvas timer or
 * as the body of its own thread. Several modes are one-shot updates on Browser.canvas. Modes 23
 * and 27 are long-lived worker loops started lazily by submit and signalRepaint, which pass them
 * work through a field set and a notify under the worker's own monitor. Mode 30 parses a sync
 * response from input and replaces the bookmark and speed-dial lists, and mode 32 is the periodic
 * sync watchdog scheduled by startWatchdog. Callers set the public instance fields a mode reads
 * (url, view, input, screenState, deadline) before the task runs.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.Vector;

public final class BrowserTask extends TimerTask implements Runnable {

	/**
	 * Selects the branch of run; a value with no case makes run do nothing.
	 */
	private int      mode;

	public BrowserTask(int mode) {
		this.mode = mode;
	}

	/**
	 * Set when a view starts its page slide.
	 */
	public static boolean slideActive;

	/**
	 * Every Throwable is swallowed so a failing task never kills the timer or worker thread; only
	 * OutOfMemoryError is handled, by freeing memory through releaseMemoryTo(2).
	 */
	public final void run() {
		try {
		
			switch (mode) {
				case 0:
					Browser.canvas.tick();
					break;
				case 1:
					Browser.canvas.repaintBar();
					break;
				case 2:
					Browser.canvas.updateClock();
					Browser.canvas.repaintBar();
					break;
				case 4:
					{
						int keyCode;
						// Nothing is opened while pendingKey is 0; otherwise the key code is sent
						// as a single character in the a= parameter.
						if((keyCode = Browser.canvas.pendingKey) != 0) {
							Browser.canvas.openUrl("overlay:" + ProxyClient.charTag(76), null, "a=" + (char)keyCode);
						}
					}
					break;
				case 6:
					try {
						// platformRequest returns true when the MIDlet must exit before the
						// request can go ahead. The app also exits for .jad or .jar URLs or when
						// ProxyClient.exitAfterPlatformRequest is set; if the request throws, the app keeps
						// running.
						boolean mustExit = Browser.instance.platformRequest(url);
						if(!ProxyClient.exitAfterPlatformRequest && !mustExit && url.indexOf(".jad") == -1 && url.indexOf(".jar") == -1)
							break;
						Browser.exitApp();
					} catch(Exception ignored) { }
					break;
				case 12:
					Browser.display.setCurrent(Browser.display.getCurrent());
					break;
				case 23:
					// Job worker loop. It leaves, setting BrowserCanvas.shortcutHintDue, only once
					// Browser.exiting is seen after a wake-up. There is a single job slot, so a
					// job submitted before the previous one was taken replaces it.
					while(true) {
						if(Browser.exiting) {
							BrowserCanvas.shortcutHintDue = true;
							Browser.canvas.repaintBar();
							break;
						}
						Callback job = null;
						try {
							// The pendingFlag test and the wait share the monitor that submit
							// takes, so a job set between the test and the wait is not missed;
							// when a job is already pending, the worker takes it without waiting.
							synchronized(this) {
								if(!pendingFlag) {
									// A wake-up that no submit caused finds pendingJob null below,
									// so the loop runs nothing and waits again.
									pendingJob = null;
									ready = false;
									wait();
								}
								pendingFlag = false;
								job = pendingJob;
							}
						} catch(Exception ignored) {}
						if(job != null) {
							// The job runs outside the monitor, so submit is not blocked while it
							// executes.
							job.execute(flag);
						}
					}
					break;
				case 24:
					BrowserCanvas.shortcutHintDue = true;
					Browser.canvas.repaintBar();
					break;
				case 27:
					while(true) {
						if(Browser.exiting)
							break;
						try {
							// repaintRequested is read under the same monitor that signalRepaint
							// sets it under, so a request made before the wait is seen.
							synchronized(this) {
								if(!repaintRequested)
									wait();
							}
						} catch(Exception ignored) {}
						// Cleared before repainting, so a request made during the repaint causes
						// one more pass instead of being lost, while several such requests merge
						// into that one pass.
						repaintRequested = false;
						Browser.canvas.repaint();
						Browser.canvas.serviceRepaints();
					}
					break;
				case 30:
					try {
						// Holding lock applies one response at a time. The finally block clears
						// showLock and closes input on every exit path, including the early
						// returns.
						synchronized(lock) {
							// showLock is raised and painted before parsing, so it stays on screen
							// for the whole update.
							BrowserCanvas.showLock = true;
							Browser.canvas.repaint();
							DataInputStream stream = new DataInputStream(input);
							// Response header, in order: the token this response answers, the
							// token for the next request, a revision, a kind byte, a flag byte,
							// two UTF strings when flag bit 8 is set, then the count of change
							// records that follow.
							String token = stream.readUTF();
							String nextToken = stream.readUTF();
							int revision = stream.readInt();
							byte kind = stream.readByte();
							byte flags = stream.readByte();
							// Flag bit 1 means speed dials are included, bit 2 bookmarks, bit 8 a
							// message.
							int hasSpeedDials = flags & 1;
							int bookmarkBit = flags & 2;
							// 1 when bit 2 is set, 0 otherwise
							int hasBookmarks = (bookmarkBit | -bookmarkBit) >>> 31;
							boolean hasMessage = (flags & 8) > 0;
							String messageExtra = null;
							String messageText = null;
							if(hasMessage) {
								messageText = stream.readUTF();
								messageExtra = stream.readUTF();
							}
							short changeCount = stream.readShort();
							// Kind 69 only clears the sync message and the request flag, and
							// rebuilds the top page when it has no handler and its URL's option
							// key is 65; no list is touched and syncToken is not advanced.
							if(kind == 69) {
								BrowserCanvas.hasSyncMessage = false;
								BrowserCanvas.syncMessage = "";
								ProxyClient.syncRequested = false;
								ProxyClient current = BrowserCanvas.topPage();
								int pageKind = ProxyClient.parseOptionKey(current.currentItem.url);
								if(current.handler == null && pageKind == 65) {
									current.reloadPending = true;
									current.rebuildPage();
								}
								return;
							}
							int changed = 0;
							Vector newBookmarks = null;
							Vector newSpeedDials = null;
							// Lists are built only when help is hidden, the token matches, and the
							// revision equals syncRevision or is 0 while syncRevision equals
							// syncedRevision; a matching token with any other revision shows the
							// footer and starts a watchdog instead.
							if(!BrowserCanvas.showHelp && BrowserCanvas.syncToken.equals(token)) {
								if(revision == BrowserCanvas.syncRevision || revision == 0 && BrowserCanvas.syncRevision == BrowserCanvas.syncedRevision) {
									if(hasBookmarks != 0) {
										// Kind 68 starts from an empty list; any other kind starts
										// from copies of the current bookmarks, so the stored list
										// stays untouched until the update is applied.
										if(kind == 68) {
											newBookmarks = new Vector(changeCount);
											changed = 1;
										} else {
											newBookmarks = new Vector(ProxyClient.bookmarkStore.items.size());
											for(int i = 0; i < ProxyClient.bookmarkStore.items.size(); i++) {
												Object[] entry = ProxyClient.copyEntry((Object[])ProxyClient.bookmarkStore.items.elementAt(i));
												int state = ProxyClient.intAt(entry, 5);
												// Copies in state 82 are dropped, and every other
												// copy is set to state 83 with element 6 zero;
												// either change marks the result as changed.
												if(state == 82) {
													changed = 1;
													continue;
												}
												if(state != 83) {
													entry[5] = new Integer(83);
													entry[6] = new Integer(0);
													changed = 1;
												}
												newBookmarks.addElement(entry);
											}
										}
										ProxyClient.chainBlocks(newBookmarks);
									}
									if(hasSpeedDials != 0) {
										// Always nine slots, addressed below by the record's slot
										// number minus one.
										newSpeedDials = new Vector(9);
										for(int i = 0; i < 9; i++) {
											Object[] entry;
											if(kind == 68)
												entry = ProxyClient.newEntry(false);
											else
												entry = ProxyClient.copyEntry((Object[])ProxyClient.speedDials.elementAt(i));
											if(ProxyClient.intAt(entry, 5) != 83) {
												entry[5] = new Integer(83);
												entry[6] = new Integer(0);
												changed = 1;
											}
											newSpeedDials.addElement(entry);
										}
									}
									for(int n = 1; n <= changeCount; n++) {
										changed = 1;
										// Each change record holds a slot (0 for a bookmark, 1 to
										// 9 for a speed dial), an action, and a field mask that
										// selects which optional values follow.
										byte slot = stream.readByte();
										byte action = stream.readByte();
										byte fields = stream.readByte();
										int index = -1;
										Object[] entry;
										if(slot == 0) {
											byte[] id = new byte[16];
											stream.readFully(id);
											// A bookmark is found by its 16-byte id in element 7;
											// an unknown id gets a new entry, which is kept only
											// for action 65 or 77.
											if((index = ProxyClient.findEntry(newBookmarks, id, false)) != -1) {
												entry = (Object[])newBookmarks.elementAt(index);
											} else {
												entry = ProxyClient.newEntry(false);
												entry[7] = id;
											}
										} else {
											// An out-of-range slot, or a speed-dial record when
											// speed dials are absent, abandons the whole response:
											// the finally block still runs, and no list, token or
											// revision changes.
											if(slot >= 10 || hasSpeedDials == 0)
												return;
											entry = (Object[])newSpeedDials.elementAt(slot - 1);
										}
										byte[] previous = new byte[16];
										if((fields & 2) != 0)
											stream.readFully(previous);
										// An absent field resets its element to an empty string or
										// null, so every record rewrites elements 0 to 2.
										if((fields & 4) != 0)
											entry[0] = stream.readUTF();
										else
											entry[0] = "";
										if((fields & 8) != 0)
											entry[1] = stream.readUTF();
										else
											entry[1] = "";
										if((fields & 0x10) != 0) {
											short dataLength = stream.readShort();
											byte[] data = null;
											// A length of 0 or below reads no bytes and stores
											// null.
											if(dataLength > 0) {
												data = new byte[dataLength];
												stream.readFully(data);
											}
											entry[2] = data;
										} else {
											entry[2] = null;
										}
										if(slot == 0) {
											int prevIndex = -1;
											int nextIndex = -1;
											// Both lookups use the true form of findEntry, the
											// same lookup the ordering pass uses: prevIndex finds
											// the entry linked to the previous id, and nextIndex
											// the entry linked to this one.
											if((fields & 2) != 0 || action == 82) {
												prevIndex = ProxyClient.findEntry(newBookmarks, previous, true);
												nextIndex = ProxyClient.findEntry(newBookmarks, (byte[])entry[7], true);
											}
											// Unlinking: the follower of an existing entry takes
											// over that entry's old link, which closes the gap
											// left as it moves or goes.
											if(nextIndex != -1 && index != -1)
												((Object[])newBookmarks.elementAt(nextIndex))[8] = entry[8];
											// Except on removal, the entry that followed previous
											// now follows this entry, which splices this entry in
											// right after previous.
											if(prevIndex != -1 && action != 82)
												((Object[])newBookmarks.elementAt(prevIndex))[8] = entry[7];
											// Action 65 or 77 stores the entry as state 83 linked
											// to previous, appending it if it is new; action 82
											// removes an existing entry; any other action keeps
											// only the field updates on an existing entry.
											if(action != 65 && action != 77) {
												if(action == 82 && index != -1)
													newBookmarks.removeElementAt(index);
											} else {
												entry[5] = new Integer(83);
												entry[6] = new Integer(0);
												entry[8] = previous;
												if(index == -1)
													newBookmarks.addElement(entry);
											}
										} else if(slot < 10 && hasSpeedDials != 0 && action == 82) {
											Object[] empty = ProxyClient.newEntry(false);
											empty[5] = new Integer(83);
											empty[6] = new Integer(0);
											newSpeedDials.setElementAt(empty, slot - 1);
										}
									}
									if(hasBookmarks != 0) {
										// order the entries by following the links in element 8, starting at the one linked to an empty id
										int next = ProxyClient.findEntry(newBookmarks, new byte[16], true);
										Object current;
										// Each step swaps the next entry of the chain into
										// position i. For example, [C, A, B] with the chain A, B,
										// C becomes [A, C, B] and then [A, B, C]. The walk stops
										// when no follower is found or after size steps, so
										// entries off the chain end up at the back.
										for(int i = 0; i < newBookmarks.size() && next != -1; next = ProxyClient.findEntry(newBookmarks, (byte[])((Object[])current)[7], true), i++) {
											current = newBookmarks.elementAt(next);
											if(i != next) {
												newBookmarks.setElementAt(newBookmarks.elementAt(i), next);
												newBookmarks.setElementAt(current, i);
											}
										}
									}
								} else {
									BrowserCanvas.showFooter = true;
									if(BrowserCanvas.syncWatchdog == null)
										startWatchdog();
								}
							}
							input.close();
							// Repeats the match test above, so lists are applied only on the path
							// that built them; on a mismatch nothing below runs and syncToken
							// keeps its value.
							if(!BrowserCanvas.showHelp && BrowserCanvas.syncToken.equals(token) && (revision == BrowserCanvas.syncRevision || revision == 0 && BrowserCanvas.syncRevision == BrowserCanvas.syncedRevision)) {
								// Lists are replaced and saved only when something changed. The
								// token and syncedRevision advance whenever the response matched.
								if(changed != 0) {
									if(hasBookmarks != 0) {
										ProxyClient.bookmarkStore.items = newBookmarks;
										ProxyClient.bookmarkStore.setList(newBookmarks);
										ProxyClient.saveList(ProxyClient.bookmarkStore.items, false);
									}
									if(hasSpeedDials != 0) {
										ProxyClient.speedDials = newSpeedDials;
										ProxyClient.saveList(ProxyClient.speedDials, false);
									}
								}
								if(hasMessage) {
									BrowserCanvas.syncMessage = messageText;
									BrowserCanvas.hasSyncMessage = BrowserCanvas.syncMessage.length() > 0;
									if(BrowserCanvas.hasSyncMessage) {
										BrowserCanvas.syncMessageExtra = messageExtra;
										// Only the low three flag bits are kept with the message.
										BrowserCanvas.syncMessageFlags = flags & 7;
									}
								}
								// A revision of 0 leaves syncedRevision unchanged.
								if(revision != 0)
									BrowserCanvas.syncedRevision = revision;
								BrowserCanvas.syncToken = nextToken;
								BrowserCanvas.showFooter = false;
								// Settings are saved on every matched response, whether or not a
								// list changed.
								ProxyClient.saveSettings(false);
								if(changed != 0 || hasMessage) {
									// The non-short-circuit | makes both updateItem calls run; the
									// page found for charTag(123) is closed only when one of them
									// returns true.
									boolean refresh = BrowserCanvas.updateItem(90, false) | BrowserCanvas.updateItem(91, false);
									BrowserCanvas.updateItem(65, hasMessage);
									BrowserCanvas.updateItem(68, false);
									BrowserCanvas.updateItem(76, false);
									ProxyClient target;
									if((target = BrowserCanvas.findPageByUrl(ProxyClient.charTag(123))) != null && refresh)
										Browser.canvas.closePage(target);
								}
							}
						}
					} catch(Exception ignored) {
					} finally {
						try {
							input.close();
						} catch(Exception ignored) { }
						BrowserCanvas.showLock = false;
						Browser.canvas.repaint();
					}
					break;
				case 31:
					{
						BrowserCanvas.showBadge = true;
						Browser.canvas.repaint();
						RecordCursor cursor = null;
						try {
							// A zero status repeats the fetch, for at most three passes; a
							// non-zero status, a null cursor or an exception ends polling. Three
							// zero replies in a row take passesLeft through 3, 2, 1 to 0 and stop.
							int passesLeft = 3;
							boolean finished;
							do {
								finished = false;
								Callback.prepare(screenState);
								cursor = null;
								Object serviceParams[] = new Object[61];
								int serviceTypes[] = new int[61];
								serviceParams[53] = "myopera:async";
								try {
									if((cursor = ProxyClient.fetchData(serviceParams, serviceTypes)) == null)
										break;
									cursor.skip(Integer.MAX_VALUE);
								}
								catch(Exception ignored) {
									// continue jumps to the loop test with finished still false,
									// so an exception also ends polling.
									continue;
								}
								int status = cursor.readStatus();
								if(status == 0) {
									finished = true;
									if((status & 0x10) == 0)
										passesLeft--;
								}
							} while(finished && passesLeft > 0);
						}
						catch(Exception ignored) {}
						finally {
							BrowserCanvas.showBadge = false;
							Browser.canvas.repaint();
						}
					break;
					}
				case 32:
					// A task replaced as syncWatchdog cancels itself, so only one watchdog acts.
					if(BrowserCanvas.syncWatchdog != this) {
						cancel();
						break;
					}
					// Stops for good once the footer is cleared and the synced revision has caught
					// up.
					if(!BrowserCanvas.showFooter && BrowserCanvas.syncRevision == BrowserCanvas.syncedRevision) {
						BrowserCanvas.syncWatchdog = null;
						cancel();
						break;
					}
					// Once the deadline has passed and help is hidden, the watchdog clears itself,
					// cancels and navigates; until then it keeps running on its schedule.
					if(!BrowserCanvas.showHelp && deadline < System.currentTimeMillis()) {
						BrowserCanvas.syncWatchdog = null;
						cancel();
						Browser.canvas.navigate(ProxyClient.charTag(49));
					}
					break;
				case 33:
					{
						if(view.closed) {
							cancel();
							break;
						}
						try {
							synchronized(Browser.canvas) {
								// The view is changed while the canvas monitor is held, and it is
								// rebuilt only when a character was actually committed.
								if(view.commitPendingChar(false)) {
									view.rebuildSuggestions(true);
									view.updateAddressLayout();
									Browser.canvas.repaint();
								}
							}
						}
						catch(Exception ignored) {}
						// Blink phase: true in the second half of each second since lastEventTime.
						// For example, 1700 ms elapsed gives 700, which is true.
						boolean hidden = (System.currentTimeMillis() - view.lastEventTime) % 1000L >= 500L;
						// Repaints only when the blink phase flips, not on every run.
						if(hidden != view.caretHidden) {
							view.caretHidden = hidden;
							Browser.canvas.repaint();
						}
					}
					break;
				case 99:
					Browser.canvas.textOnly = true;
					Browser.canvas.repaint();
					// serviceRepaints makes the paint finish before textOnly is cleared, so
					// exactly that frame is drawn text-only; cancel makes the task one-shot.
					Browser.canvas.serviceRepaints();
					Browser.canvas.textOnly = false;
					cancel();
					break;
				case 100:
					Browser.canvas.closeTopPage();
					break;
			}
		} catch(Throwable t) {
			if(t instanceof OutOfMemoryError)
				BrowserCanvas.releaseMemoryTo(2);
		}
	}

	public static void startWatchdog() {
		BrowserCanvas.syncWatchdog = new BrowserTask(32);
		// The first check runs at the deadline and then every 2 seconds.
		BrowserCanvas.syncWatchdog.deadline = System.currentTimeMillis() + 10000L;
		Browser.canvas.timer.schedule(BrowserCanvas.syncWatchdog, 10000L, 2000L);
	}

	public static synchronized void signalRepaint() {
		// The class lock keeps two callers from both starting a repaint thread.
		if(repaintWorker == null) {
			repaintWorker = new BrowserTask(27);
			(new Thread(repaintWorker)).start();
		}
		try {
			synchronized(repaintWorker) {
				// The flag is set under the worker's monitor, matching its check before wait, so
				// the request is not missed.
				repaintRequested = true;
				repaintWorker.notify();
			}
		} catch(Exception ignored) { }
	}

	public static synchronized void submit(Callback job) {
		// A device that gets no job thread runs the job on the caller's thread
		if(ProxyClient.busy) {
			if(job != null)
				job.execute(flag);
			return;
		}
		if(jobWorker == null) {
			 jobWorker = new BrowserTask(23);
			 
			 Thread thread = new Thread(jobWorker);
			 // The lowest priority, so jobs yield to the UI.
			 thread.setPriority(Thread.MIN_PRIORITY);
			 thread.start();
		}
		try {
			synchronized(jobWorker) {
				// A job the worker has not yet taken is overwritten here.
				jobWorker.pendingJob = job;
				pendingFlag = true;
				jobWorker.notify();
			}
		} catch(Exception ignored) { }
	}

	public Callback        pendingJob;
	private static BrowserTask jobWorker;
	/**
	 * True from submit until the worker takes the job.
	 */
	private static boolean pendingFlag;
	/**
	 * Set false by the job worker each time it goes idle.
	 */
	public  static boolean ready;
	/**
	 * Passed to every job, whether run by the worker or directly by submit.
	 */
	public  static boolean flag;
	private static BrowserTask repaintWorker;
	public String      url;
	public  ProxyClient view;
	/**
	 * Static, so mode-30 tasks on any instance are serialized by it.
	 */
	public  static Object lock = new Object();
	/**
	 * Response stream read by mode 30, which closes it on every exit.
	 */
	public InputStream  input;
	public static boolean repaintRequested;
	/**
	 * Handed to Callback.prepare before each poll in mode 31.
	 */
	public ProxyClient  screenState;
	/**
	 * Time in milliseconds after which the watchdog navigates away.
	 */
	public long        deadline;
}
