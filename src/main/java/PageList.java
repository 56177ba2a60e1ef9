/*
 * A List screen that keeps the data it was built from (mode, backing vector, editor box, title,
 * flags and listener) so a command handler can act on the selection. create builds it as an
 * IMPLICIT list and appends each vector entry, shortened to maxLength. It then adds commands
 * according to whether the list is empty and whether it is select-only, optionally preselects an
 * index, attaches the listener and shows the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

public final class PageList extends List {

    public PageList(int modeIn, int typeIn, Vector listIn, EditorBox boxIn, String titleIn, boolean selectableIn, boolean selectOnlyIn, boolean flagFull, CommandListener listenerIn) {
        // The visible title comes from the resource string for modeIn; titleIn is only stored.
        super(ProxyClient.getResourceString(modeIn), typeIn);
        kind = modeIn;
        items = listIn;
        callback = boxIn;
        title = titleIn;
        selectable = selectableIn;
        selectOnly = selectOnlyIn;
        truncate = flagFull;
        commandListener = listenerIn;
    }

    /**
     * Command 12 and the system commands are added even when listIn is null.
     */
    public static List create(int modeIn, Vector listIn, EditorBox boxIn, String titleIn, boolean selectableIn, int indexIn, boolean selectOnlyIn, boolean flagFull, CommandListener listenerIn) {
        PageList l = new PageList(modeIn, List.IMPLICIT, listIn, boxIn, titleIn, selectableIn, selectOnlyIn, flagFull, listenerIn);
        if(listIn != null) {
            for(int i = 0; i < listIn.size(); i++) {
                String s = (String)listIn.elementAt(i);
                // With flagFull, only strings over maxLength are cut to their first maxLength
                // characters plus "...", so a 40-character entry becomes 35 characters. Without
                // it, every entry goes through truncateMiddle.
                if(flagFull && s.length() > maxLength) {
                	s = ProxyClient.concat(s.substring(0, maxLength), "...");
                }
                else if(!flagFull) {
                	s = ProxyClient.truncateMiddle(s, maxLength);
                }
                l.append(s, null);
            }
            // Command 9 becomes the select command only for non-empty lists that are not
            // select-only.
            if(!selectOnlyIn && !listIn.isEmpty()) {
                l.addCommand(BrowserCanvas.commands[9]);
                l.setSelectCommand(BrowserCanvas.commands[9]);
            }
            if(selectOnlyIn) {
                l.addCommand(BrowserCanvas.commands[BrowserCanvas.slotE]);
                if(!listIn.isEmpty())
                    l.addCommand(BrowserCanvas.commands[29]);
            }
            if(!listIn.isEmpty())
                l.addCommand(BrowserCanvas.commands[26]);
        }
        l.addCommand(BrowserCanvas.commands[12]);
        BrowserCanvas.addSystemCommand(l);
        // Index 0 is already the default selection, and out-of-range indexes are ignored.
        if(indexIn > 0 && indexIn < l.size())
            l.setSelectedIndex(indexIn, true);
        l.setCommandListener(listenerIn);
        ProxyClient.showScreen(l);
        return l;
    }

    public static int maxLength = 32;
    public int kind;
    public Vector items;
    public EditorBox callback;
    public String title;
    public boolean selectable;
    public boolean selectOnly;
    public boolean truncate;
    public CommandListener commandListener;

}
