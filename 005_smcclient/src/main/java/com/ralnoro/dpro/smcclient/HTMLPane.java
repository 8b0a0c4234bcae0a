/*
 * Shows local files, web pages and generated HTML in a read-only Swing editor pane, and keeps a
 * back/forward history of what was shown. The history list holds either URLs or raw HTML strings,
 * and pos marks the current entry; setPage and setText add an entry there and drop any forward
 * entries, while back and forward move pos and reload the entry without adding to the list. For a
 * file URL, setPage sorts out whether it points to a file or a directory. A directory is shown
 * either through a file chooser or as a temporary HTML listing page built with icons copied next
 * to it. When the pane is created with a null results view, the listing path and the
 * report-directory check in setPage fail, since both read that view's report directory.
 */
package com.ralnoro.dpro.smcclient;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.workspace.WAdminResource;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

/**
 * <p>
 * A simple extension to {@link JEditorPane JEditorPane} which also implements
 * {@link HyperlinkListener HyperlinkListener} so that it can display HTML
 * documents in the viewer. The method that's used to display directory pages
 * is controlled by setting the system property
 * <em>com.ralnoro.dpro.smcclient.HTMLPane.useFileChooser</em> to
 * <code>true</code> or <code>false</code>.
 * </p>
 * 
 * <p>
 * If useFileChooser is set to <code>true</code>, then a
 * {@link JFileChooser JFileChooser} will be displayed to the user. They can
 * select a file to display:
 * <ul>
 * <li>If the user chooses an HTML document (based on file extension
 * .html/.htm), then it will be displayed in the viewing pane as HTML.</li>
 * <li>If the user chooses any other file type, then that file will be
 * displayed in the pane as plain text</li>
 * </ul>
 * </p>
 * 
 * <p>
 * If the setting is <code>false</code>, then the use of a file chooser is
 * disabled. Either the file is displayed immediately, or if it's a
 * directory an HTML page is created dynamically and displayed.
 * </p>
 * 
 * <p>
 * This capability allows the tree of results nodes to display static files in
 * the main view window.
 * </p>
 */
class HTMLPane extends JEditorPane implements HyperlinkListener {
    /**
     * Created on first use by getFileChooser and then reused, so the dialog keeps its settings
     * from one directory page to the next.
     */
    private JFileChooser chooser;
    /**
     * Entries are URLs or HTML strings. Index pos is the page on screen; entries after it are the
     * forward history.
     */
    private List history;
    /**
     * Index of the current history entry, or -1 when nothing has been recorded yet. Both
     * history-size methods and forward rely on that -1.
     */
    private int pos;
    /**
     * Built lazily by getMonospacedFont for plain-text files and cached from then on.
     */
    private Font monoFont;
    /**
     * Supplies the report directory. Directory pages compare against it, and listing titles are
     * made relative to it.
     */
    private ResultsNodeView resultsNodeView;

    /**
     * For serializable classes.
     */
    private static final long serialVersionUID = 0x1L;

    /**
     * Enables/disables debug print messages if <code>true</code>.
     */
    private static final String PROP_DEBUG_HTML_PANE = "com.ralnoro.dpro.smcclient.HTMLPane.debug";

    /**
     * If set to <code>true</code>, then a file chooser (dialog window) will be
     * used to interact with the client when a directory is chosen. If
     * <code>false</code>, then the client window will be changed to browse
     * the file structure.
     */
    private static final String PROP_USE_FILE_CHOOSER = "com.ralnoro.dpro.smcclient.HTMLPane.useFileChooser";

    /**
     * Enables debug print statements.
     */
    private static final boolean DEBUG_PRINT = Boolean
        .getBoolean(PROP_DEBUG_HTML_PANE);

    /**
     * The image format used when creating dir listing images.
     */
    private static final String imgOutputType = "png";

    /**
     * Creates a new HTMLPane.
     * 
     * @param resultsNodeView
     *            - the view whose report directory is used for dir listings
     */
    public HTMLPane(ResultsNodeView resultsNodeView) {
        // Kept for the report-directory lookups in setPage, setPageUrlBackOrForward and
        // setPageDirListing.
        this.resultsNodeView = resultsNodeView;
        this.setContentType("text/html");
        this.setEditable(false);

        // A null cursor makes the pane use its parent's cursor until setPage switches it to the
        // wait cursor.
        this.setCursor(null);

        this.history = new LinkedList();
        // -1 marks an empty history, so the first add(++pos, ...) puts its entry at index 0.
        this.pos = -1;

        // The pane is its own listener, but hyperlinkUpdate ignores every event.
        this.addHyperlinkListener(this);
    }

    /**
     * Steps to the previous entry and shows it again without adding history. It returns whether
     * still more back steps remain. Example: with pos 2, pos becomes 1 and true is returned; a
     * later call makes pos 0 and returns false.
     */
    public boolean back() throws IOException {
        debugPrint("back: entering");

        if (this.pos > 0) {
            Object obj = history.get(--this.pos);

            if (obj instanceof String) {
                this.debugPrint("... Setting page back to a string");
                // super.setText is used so that the overridden setText does not record this string
                // as a new history entry.
                super.setText((String) obj);
            } else {
                this.debugPrint("... Setting page back to URL: " + obj);
                // Reloads a URL through the history-free loader, so that going back does not
                // truncate the forward entries.
                this.setPageUrlBackOrForward((URL) obj);
            }
        }

        this.debugPrint("back: exiting - " + (this.pos > 0));
        return (this.pos > 0);
    }

    /**
     * Empties the history and resets pos to the -1 that means no page has been recorded.
     */
    public void clearHistory() {
        history.clear();
        pos = -1;
    }

    /**
     * Reads an image from the class path and writes it to the given file in the output format. The
     * dir-listing page can then point at it by a relative name. Any failure is only printed, so
     * the listing is still built, just without that icon.
     */
    private void createImageFile(String resource, File file) {
        debugPrint("... ... ... Creating image: " + file.getAbsolutePath());

        ClassLoader loader = this.getClass().getClassLoader();
        URL url = loader.getResource(resource);
        try {
            if (url == null) {
                debugPrint("... ... ... ... resource not found: " + resource);
                throw new IOException("Resource not found: " + resource);
            }
            BufferedImage image = ImageIO.read(url);
            
            // ImageIO.write returns false rather than throwing when no writer exists for the
            // format, so that case is turned into an IOException here.
            if (!ImageIO.write(image, imgOutputType, file)) {
                throw new IOException("No writer found for " + imgOutputType);
            }

            // The copied icon is removed when the JVM exits, like the listing page itself.
            file.deleteOnExit();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    /**
     * Displays a message detailing an error that occurred while trying to
     * execute the job.
     * 
     * @param completedMessage
     *            - the {@link ContractCompletedMessage ContractCompletedMessage}
     *            that is to be printed
     */
    public void displayError(ContractCompletedMessage completedMessage) {
        // Goes through the overridden setText, so the error page becomes a history entry and the
        // forward entries are dropped.
        WAdminResource bundle = SMCClient.bundle;
        StringBuilder buf = new StringBuilder();

        this.setContentType("text/html");

        String msg = bundle.getString("Plugin.GUI.Exceptions.HonorContract.txt");

        buf.append("<html><h2>").append(msg);
        buf.append("</h2><hr><pre>");
        buf
            .append(completedMessage.getErrorInfo().getErrorStackTrace());
        buf.append("</pre></html>");

        this.setText(buf.toString());
    }

    /**
     * DEBUG_PRINT is read once, when the class loads, so setting the debug property later has no
     * effect.
     */
    private void debugPrint(String msg) {
        if (DEBUG_PRINT)
            System.err.println("[HTMLPane DEBUG]: " + msg);
    }

    /**
     * Turns every backslash into a forward slash. On Windows the listing title uses this so its
     * paths read like URLs, e.g. "sub\\x" becomes "sub/x".
     */
    private static final String fixSlashes(String s) {
        char[] ch = s.toCharArray();

        for (int i = 0; i < ch.length; ++i)
            if (ch[i] == '\\')
                ch[i] = '/';

        return new String(ch);
    }

    /**
     * Moves pos one entry ahead and shows it again without changing the list. It returns whether
     * still more forward entries remain. Example: with size 3 and pos 0, pos becomes 1 and true is
     * returned, because 3-1-1 = 1.
     */
    public boolean forward() throws IOException {
        debugPrint("forward: entering");

        // The pos != -1 test stops an empty history from being read. pos < size-1 ensures there is
        // an entry past the current one.
        if (this.pos != -1 && this.pos < (this.history.size()-1)) {
            Object obj = this.history.get(++this.pos);

            if (obj instanceof String) {
                this.debugPrint("... Setting page to a string");
                super.setText((String) obj);
            } else {
                this.debugPrint("... Setting page to URL: " + obj);
                this.setPageUrlBackOrForward((URL) obj);
            }
        }

        this.debugPrint("forward: exiting - " + (this.getForwardHistorySize() > 0));
        return (this.getForwardHistorySize() > 0);
    }

    /**
     * Counts the entries before the current one. The -1 of an empty history is clamped to 0.
     */
    public int getBackHistorySize() {
        return Math.max(this.pos, 0);
    }

    /**
     * Decides the content type from the extension alone, without regard to case. ".HTM" or ".html"
     * gives text/html; anything else, including no extension, gives text/plain.
     */
    private static final String getContentTypeFor(String fileName) {
        fileName = fileName.toLowerCase();

        return (fileName.endsWith(".htm") || fileName.endsWith(".html")) ? "text/html"
            : "text/plain";
    }

    /**
     * Keeps a single chooser with one selection at a time, and points it at the requested
     * directory on every call.
     */
    private JFileChooser getFileChooser(String dir) {
        if (this.chooser == null) {
            this.chooser = new JFileChooser(dir);
            this.chooser.setMultiSelectionEnabled(false);
        } else {
            this.chooser.setCurrentDirectory(new File(dir));
        }

        return this.chooser;
    }

    /**
     * Percent-decodes the URL path so that escaped names map to real files, e.g. "my%20dir"
     * becomes "my dir". URLDecoder also turns '+' into a space. If decoding fails, the raw path is
     * used.
     */
    private File getFileFromURL(URL url) {
        String path = url.getPath();

        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        debugPrint("... file path == " + path);

        return new File(path);
    }

    /**
     * Counts the entries after the current one. Example: size 4 and pos 1 give 4-1-1 = 2. An empty
     * history gives 0-(-1)-1 = 0.
     */
    public int getForwardHistorySize() {
        return this.history.size() - this.pos - 1;
    }

    /**
     * Keeps the style and size of the look-and-feel editor font but swaps in a monospaced family,
     * so plain text lines up in columns.
     */
    private synchronized Font getMonospacedFont() {
        if (this.monoFont == null) {
            Font origFont = UIManager.getFont("EditorPane.font");
            this.monoFont = new Font("Monospaced", origFont.getStyle(),
                origFont.getSize());
        }

        return this.monoFont;
    }

    /**
     * Works out a size label in whole kilobytes, using truncating division with a floor of 1 for
     * non-empty files. Examples: 0 bytes gives 0, 300 bytes gives 1, 1535 bytes gives 1 and 2048
     * bytes gives 2.
     */
    private String getSizeInK(File file) {
        long size = file.length();

        if (size > 0L)
            size = Math.max(size / 1024, 1);

        return SMCClient.bundle.formatString("DirListing.FileSizeInKB.fmt.txt",
            Long.toString(size));
    }

    /**
     * Ignores every hyperlink event. Nothing in this handler follows links.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        return;
    }

    /**
     * Drops every entry after pos. add(++pos, x) inserts x before the old forward entries and
     * shifts them right; they are removed here. Example: [A,B,C,D] at B plus E becomes
     * [A,B,E,C,D], then [A,B,E].
     */
    private void makeCurrentPageLastInHistory() {
        for (int i = this.history.size() - 1; i > pos; --i)
            this.history.remove(i);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The text antialiasing hint must be set before the superclass paints the text.
        if (g instanceof Graphics2D) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        super.paintComponent(g);
    }

    /**
     * Clears and disables the pane while the client is working; re-enables it
     * otherwise.
     */
    public void setClientWorking(boolean working) {
        // Putting in a fresh default document throws away the old content and any loaded state.
        // setText("") goes through the override, so an empty entry is also recorded in history.
        if (working) {
            setDocument(getEditorKit().createDefaultDocument());
            setText("");
            setEnabled(false);
        } else
            setEnabled(true);
    }

    /**
     * Loads a URL, records it in history and shows an HTML error page if loading fails. The wait
     * cursor set here is always cleared in the outer finally, including on the early return when
     * the chooser is cancelled.
     */
    @Override
    public void setPage(URL page) {
        this.debugPrint("setPage: entering");
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            debugPrint("... page == " + page);

            String protocol = page.getProtocol();

            debugPrint("... protocol == " + protocol);

            // What history records. For a generated dir listing it stays the directory URL, so
            // that going back or forward rebuilds the listing instead of reusing the temp file.
            URL historyPage = page;

            try {
                if (protocol.startsWith("file")) {
                    String contentType = null;
                    File file = getFileFromURL(page);

                    if (file.isFile()) {
                        this.debugPrint("... ... is a file");
                        contentType = getContentTypeFor(file.getName());
                    } else if (file.isDirectory()) {
                        this.debugPrint("... ... is a directory");

                        // The property is read on every call, so changing it at run time affects
                        // the next directory that is opened.
                        if (Boolean.getBoolean(PROP_USE_FILE_CHOOSER)) {
                            debugPrint("... ... ... NOTE: Using file chooser method");

                            this.chooser = this.getFileChooser(file
                                .getAbsolutePath());
                            int rc = this.chooser.showOpenDialog(this);

                            // If the chooser is cancelled, page is set to null, and the null check
                            // below returns without changing the display or the history.
                            if (rc == JFileChooser.APPROVE_OPTION) {
                                File tempFile = this.chooser.getSelectedFile();
                                contentType = getContentTypeFor(tempFile
                                    .getName());
                                page = tempFile.toURI().toURL();
                                historyPage = page;
                                debugPrint("... ... ... from file chooser, user chose: "
                                    + page);
                            } else
                                page = null;
                        } else {
                            debugPrint("... ... ... NOTE: Using dir listing method");

                            File reportDir = this.resultsNodeView
                                .getReportInfo().getDirectory();
                            // The report directory itself is shown as its index.html rather than
                            // as a listing. Its URL is recorded as the history entry.
                            if (file.equals(reportDir)) {
                                debugPrint("... ... ... Back to report dir; setting page to main report page");
                                page = new File(reportDir, "index.html")
                                    .toURI().toURL();
                                historyPage = page;
                            } else {
                                debugPrint("... ... ... Creating temporary HTML page to use as dir listing");

                                page = setPageDirListing(file);
                            }
                            // Both the index page and the generated listing are HTML, whichever
                            // branch produced the URL.
                            contentType = "text/html";
                        }
                    } else {
                        debugPrint("... ... No such file exists!");
                        throw new IOException("No such file or directory: "
                            + file.getAbsolutePath());
                    }

                    if (page == null) {
                        debugPrint("... null URL, user cancelled file chooser");
                        return;
                    }

                    debugPrint("... loading file into pane...");

                    this.setContentType(contentType);

                    // HTML uses the look-and-feel editor font. Plain text switches to the
                    // monospaced variant.
                    if (contentType.equals("text/html"))
                        this.setFont(UIManager.getFont("EditorPane.font"));
                    else
                        this.setFont(this.getMonospacedFont());

                    super.setPage(page);

                    // Only a generated listing leaves historyPage different from page. Its
                    // document base is then set to the listed directory's URL instead of the temp
                    // file's location.
                    if ("text/html".equals(this.getContentType())
                        && !historyPage.equals(page)) {
                        debugPrint("... ... Setting document base to history page: "
                            + historyPage);
                        HTMLDocument doc = (HTMLDocument) this.getDocument();
                        doc.setBase(historyPage);
                    }
                } else if (protocol.startsWith("http")) {
                    debugPrint("... html link, loading page as text/html");
                    this.setContentType("text/html");
                    super.setPage(page);
                } else {
                    throw new IOException("Unsupported protocol: " + protocol);
                }

                debugPrint("... adding page to history: " + historyPage);

                // Inserts after the current entry, and the next call drops any old forward
                // entries, so a new navigation ends the forward history.
                this.history.add(++pos, historyPage);
                this.makeCurrentPageLastInHistory();
            } catch (IOException ioe) {
                debugPrint("... IO error: " + ioe.getMessage());

                String text = null;
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);

                try {
                    pw.println("<html>");
                    pw.println("<body><h2>Error loading page ");
                    pw.print(page.toString());
                    pw.print(":</h2><hr>\n<pre>");

                    ioe.printStackTrace(pw);

                    pw.println("</pre></body></html>");

                    text = sw.toString();

                    this.setContentType("text/html");
                    // super.setText is used so that the override does not add a second history
                    // entry for this error text.
                    super.setText(text);
                } finally {
                    pw.close();
                }

                this.history.add(++pos, text);
            }
        } finally {
            this.setCursor(Cursor.getDefaultCursor());
        }

        this.debugPrint("setPage: exiting");
    }
    
    /**
     * Reloads a history URL with the same file, directory and chooser handling as setPage, but it
     * records no history and sets no document base. A cancelled chooser leaves the current page as
     * it is.
     */
    private void setPageUrlBackOrForward(URL url) throws IOException {
        String protocol = url.getProtocol();
        
        if (protocol.startsWith("file")) {
            String contentType = null;
            File file = getFileFromURL(url);

            if (file.isFile()) {
                this.debugPrint("... ... is a file");
                contentType = getContentTypeFor(file.getName());

            } else if (file.isDirectory()) {
                this.debugPrint("... ... is a directory");

                if (Boolean.getBoolean(PROP_USE_FILE_CHOOSER)) {
                    debugPrint("... ... ... NOTE: Using file chooser method");

                    this.chooser = this
                            .getFileChooser(file.getAbsolutePath());
                    int rc = this.chooser.showOpenDialog(this);

                    if (rc == JFileChooser.APPROVE_OPTION) {
                        File tempFile = this.chooser.getSelectedFile();
                        contentType = getContentTypeFor(tempFile
                                .getName());
                        url = tempFile.toURI().toURL();
                        debugPrint("... ... ... from file chooser, user chose: "
                                + url);
                    } else
                        url = null;
                } else {
                    debugPrint("... ... ... NOTE: Using dir listing method");

                    File reportDir = this.resultsNodeView
                            .getReportInfo().getDirectory();
                    if (file.equals(reportDir)) {
                        debugPrint("... ... ... Back to report dir; setting page to main report page");
                        url = new File(reportDir, "index.html").toURI()
                                .toURL();
                    } else {
                        debugPrint("... ... ... Creating temporary HTML page to use as dir listing");

                        url = this.setPageDirListing(file);
                    }
                    contentType = "text/html";
                }
            } else {
                debugPrint("... ... No such file exists!");
                throw new IOException("No such file or directory: "
                        + file.getAbsolutePath());
            }

            if (url == null) {
                debugPrint("... null URL, user cancelled file chooser");
                return;
            }

            debugPrint("... loading file into pane...");

            this.setContentType(contentType);

            if (contentType.equals("text/html"))
                this.setFont(UIManager.getFont("EditorPane.font"));
            else
                this.setFont(this.getMonospacedFont());

            super.setPage(url);
        } else {
            this.setContentType("text/html");
            super.setPage(url);
        }
        
    }

    /**
     * Writes a UTF-8 HTML listing of dir to a new temp file and returns its URL. The page has a
     * parent-directory row and then one row per child, with folders first. Icons are copied next
     * to the temp file so that their relative img names resolve.
     */
    private URL setPageDirListing(File dir) throws IOException {
        WAdminResource bundle = SMCClient.bundle;
        Charset charset = Charset.forName("UTF-8");

        File tempFile = File.createTempFile("dtHtmlPaneTemp", ".html");
        // Each listing creates a new temp file, and every one is removed when the JVM exits.
        tempFile.deleteOnExit();
        
        debugPrint("... ... ... temporary HTML file for dir listing: "
            + tempFile.getAbsolutePath());

        PrintWriter writer = new PrintWriter(new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(tempFile), charset)));

        writer.println("<html><head>");

        writer.println(DProUtil.getHTMLContentTypeMetaTag(charset));
        writer.println("</head><body>");

        String key = "DirListing.IndexOf.fmt.txt";

        String path = dir.getAbsolutePath();

        String reportDir = this.resultsNodeView.getReportInfo().getDirectory()
            .getAbsolutePath();

        // Makes the title relative to the report directory and ends it with '/'. Example: report
        // dir /r and listed /r/sub/x give "sub/x/". The report directory itself never gets here
        // from setPage, which shows its index.html instead.
        if (path.startsWith(reportDir)) {
            int start = reportDir.length();

            // Don't include that annoying path separator:
            if (path.charAt(start) == File.separatorChar)
                ++start;

            path = path.substring(start);

            if (DProUtil.osIsWindows())
                path = fixSlashes(path);

            if (!path.endsWith("/"))
                path += "/";
        }

        String desc = bundle.formatString(key, path);
        // The formatted title is HTML-escaped before it is written into the page.
        desc = DProUtil.getHTMLSafeVersion(desc, false);
        writer.println("<b>" + desc + "</b><hr>");

        // Icons go in the same directory as the temp page. That is why plain file names such as
        // "Folder.png" work as img sources.
        File imgRoot = tempFile.getParentFile();
        String fileName = "File." + imgOutputType;
        createImageFile("com/ralnoro/visuals/res/File.gif", new File(imgRoot, fileName));
        fileName = "Folder." + imgOutputType;
        createImageFile("com/ralnoro/visuals/res/Folder.gif", new File(imgRoot,
            fileName));
        fileName = "uparrow_black." + imgOutputType;
        createImageFile("com/ralnoro/visuals/res/uparrow_black.gif", new File(
            imgRoot, fileName));

        writer.println("<table>");

        fileName = "uparrow_black." + imgOutputType;

        writer.print("<tr><td>");
        writer.print("<img src=\"" + fileName + "\">");
        writer.print("</td><td>");
        // The parent link is an absolute file URL. Clicking it runs setPage again, which either
        // lists that directory or shows index.html for the report directory.
        writer.print("&nbsp;&nbsp;<a href=\""
            + dir.getParentFile().toURI().toURL().toExternalForm() + "\">");
        writer.print(bundle.getString("DirListing.ParentDirectory.txt"));
        writer.println("</a></td><td>&nbsp;</td></tr>");

        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read. That case is treated as empty,
        // leaving only the parent row.
        int count = children == null ? 0 : children.length;

        if (count > 0) {
            Arrays.sort(children, new FileComparator());

            for (int i = 0; i < count; ++i) {
                writer.print("<tr><td>");

                String filePath = children[i].toURI().toURL()
                    .toExternalForm();
                fileName = children[i].getName();

                // Folders get the folder icon and a blank size cell. Files get the file icon and a
                // size in kilobytes.
                boolean isDir = children[i].isDirectory();

                String imgName = (isDir ? "Folder." : "File.")
                    + imgOutputType;

                writer.println("<img src=\"" + imgName + "\"></td><td>");

                String fileLink = "&nbsp;&nbsp;<a href=\"" + filePath + "\">"
                    + fileName + "</a>";

                writer.print(fileLink);
                writer.println("</td>");
                writer.print("<td>" + (isDir ? "&nbsp;" : getSizeInK(children[i])));
                writer.println("</td></tr>");
            }
        }

        writer.println("</table></body></html>");

        writer.close();

        return tempFile.toURI().toURL();
    }

    /**
     * Every text set on the pane is treated as HTML and becomes the current history entry. Any
     * forward entries are dropped.
     */
    @Override
    public void setText(String text) {
        this.setContentType("text/html");
        super.setText(text);
        this.history.add(++pos, text);
        this.makeCurrentPageLastInHistory();
    }

    /**
     * Puts directories before files. Within each group, names are ordered with case-sensitive
     * String.compareTo, so "Zeta" sorts before "alpha".
     */
    private static class FileComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            File f1 = (File) o1;
            File f2 = (File) o2;

            // When both are directories they are compared by name; otherwise a directory sorts
            // ahead of a file.
            if (f1.isDirectory()) {
                if (f2.isDirectory())
                    return f1.getName().compareTo(f2.getName());
                return -1;
            }

            // Else, i.e. f1 is a normal file
            if (f2.isDirectory())
                return 1;

            // Both are non-directories here, so they are ordered by name alone.
            return f1.getName().compareTo(f2.getName());
        }
    }
}
