/*
 * Tests the converter's window by running the real application once and finding components by
 * their names. Each test gets a fresh view of that application, builds inputs in a temporary
 * folder and acts on the components on the Swing event thread. The conversion tests add real map
 * and topic files, press Convert and poll until the progress bar is full and no conversion thread
 * remains. They then split the log on "Buildfile:" to check each run. The version file is read
 * before launch and written back after all tests, because tests delete it and conversions rewrite
 * it.
 */
package convert;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.application.Application;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window that ConvertApp shows, and fresh views of the same application, through their
 * components. Run under a display (xvfb-run).
 */
public class ConvertViewTest {

    /**
     * Relative to the working directory. The window shows its first line's value, one test deletes
     * it and each conversion rewrites its first line.
     */
    private static final File PROPERTIES = new File("build.properties");
    /**
     * Bytes as they stood before any test ran. The first test reads the expected version from
     * them, not from the file.
     */
    private static byte[] savedProperties;
    private static ConvertApp app;

    /**
     * Each test gets a new root, deleted afterwards, so maps, topics and their outputs never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt before every test, so its list starts empty. Most tests act on it rather than on the
     * main window.
     */
    private ConvertView view;

    @BeforeClass
    public static void launch() throws Exception {
        savedProperties = Files.readAllBytes(PROPERTIES.toPath());
        Application.launch(ConvertApp.class, new String[0]);
        // An empty task waited for on the event thread returns only after events already queued
        // have run, including the startup that launch schedules. Only then do getInstance and
        // getMainView see a built window.
        SwingUtilities.invokeAndWait(() -> { });
        app = Application.getInstance(ConvertApp.class);
    }

    @AfterClass
    public static void restoreProperties() throws IOException {
        Files.write(PROPERTIES.toPath(), savedProperties);
    }

    @Before
    public void createView() throws Exception {
        // Components are built on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> view = new ConvertView(app));
    }

    @Test
    public void windowOpensWithEmptyListAndVersionFromBuildProperties() {
        Container main = app.getMainView().getComponent();
        // For a file starting "dita.version=1.3\r\n", the first line is "dita.version=1.3" and the
        // expected field text is "1.3".
        String firstLine = new String(savedProperties, UTF_8).split("\r\n")[0];
        assertEquals(firstLine.split("=")[1], this.<JTextField>find(main, "jTextField1").getText());
        assertEquals(0, this.<JList>find(main, "jList1").getModel().getSize());
        assertFalse(this.<JCheckBox>find(main, "jCheckBox1").isSelected());
        assertTrue(find(main, "jScrollPane2").isVisible());
        assertFalse(find(main, "jScrollPane1").isVisible());
        assertEquals("DITA Map Converter", app.getMainFrame().getTitle());
    }

    @Test
    public void windowOpensWithAnEmptyVersionWhenBuildPropertiesIsMissing() throws Exception {
        // The file stays missing until a conversion writes it or restoreProperties puts the saved
        // bytes back.
        Files.delete(PROPERTIES.toPath());
        // A new view is needed because the one from createView read the file before it was
        // deleted.
        SwingUtilities.invokeAndWait(() -> view = new ConvertView(app));
        assertEquals("", this.<JTextField>find(view.getComponent(), "jTextField1").getText());
    }

    @Test
    public void addListsFoldersAndDitamapsAndAddsTheChosenPath() throws Exception {
        // The files are empty; only their paths reach the list.
        File first = folder.newFile("first.ditamap");
        File second = folder.newFile("second.ditamap");
        JFileChooser chooser = openChooser();
        FileFilter filter = chooser.getFileFilter();
        assertEquals("Only ditamap files", filter.getDescription());
        assertTrue(filter.accept(folder.getRoot()));
        // The file does not exist, so only its name is judged. Mixed case passes.
        assertTrue(filter.accept(new File("other.DitaMap")));
        assertFalse(filter.accept(folder.newFile("topic.dita")));
        // A name that merely is the extension, with no dot, is rejected.
        assertFalse(filter.accept(folder.newFile("ditamap")));
        choose(chooser, first);
        choose(openChooser(), second);
        // A third chooser is cancelled to show that cancelling adds nothing. The empty wait lets
        // the add handler finish after its dialog closes, before the model is read.
        SwingUtilities.invokeAndWait(openChooser()::cancelSelection);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath()),
                Collections.list(view.model.elements()));
    }

    @Test
    public void deleteRemovesTheSelectedLineAndNothingWithoutSelection() throws Exception {
        JList list = find(view.getComponent(), "jList1");
        JButton delete = find(view.getComponent(), "jButton3");
        SwingUtilities.invokeAndWait(() -> {
            view.model.addElement("a.ditamap");
            view.model.addElement("b.ditamap");
        });
        // With no selection, the click removes nothing.
        click(delete);
        assertEquals(2, view.model.getSize());
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        click(delete);
        assertEquals(Arrays.asList("b.ditamap"), Collections.list(view.model.elements()));
    }

    @Test
    public void checkboxShowsTheLogInPlaceOfTheList() throws Exception {
        JCheckBox showLog = find(view.getComponent(), "jCheckBox1");
        Component log = find(view.getComponent(), "jScrollPane1");
        Component list = find(view.getComponent(), "jScrollPane2");
        SwingUtilities.invokeAndWait(showLog::doClick);
        assertTrue(log.isVisible());
        assertFalse(list.isVisible());
        SwingUtilities.invokeAndWait(showLog::doClick);
        assertFalse(log.isVisible());
        assertTrue(list.isVisible());
    }

    @Test
    public void ditaFileFilterAcceptsNamesEndingInDitamapInAnyCase() {
        // DitaFileFilter is an inner class, so it is created bound to this view.
        ConvertView.DitaFileFilter filter = view.new DitaFileFilter();
        assertTrue(filter.accept(new File("book.DITAMAP")));
        assertFalse(filter.accept(new File("book.dita")));
    }

    @Test
    public void convertTurnsEachListedMapIntoItsOwnXhtmlInTurn() throws Exception {
        File alpha = writeMap("a", "alpha");
        File beta = writeMap("b", "beta");
        // gamma shares folder "a" with alpha. Each map's output goes to a subfolder named after
        // it, so the two do not collide.
        File gamma = writeMap("a", "gamma");
        // Text before the first "Buildfile:" is element 0. Three runs therefore give four pieces,
        // and piece i+1 belongs to the i-th listed map.
        String[] runs = convert("1.3", alpha, beta, gamma).split("Buildfile:");
        assertEquals(4, runs.length);
        String[] names = {"alpha", "beta", "gamma"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(runs[i + 1].contains(names[i] + ".ditamap"));
            assertTrue(runs[i + 1].contains("BUILD SUCCESSFUL"));
        }
        for (File map : new File[] {alpha, beta, gamma}) {
            String name = map.getName().replace(".ditamap", "");
            // For alpha in folder "a", the result is a/alpha/index.html, which links to
            // alpha-topic.html beside it.
            File index = new File(map.getParentFile(), name + "/index.html");
            assertTrue(new String(Files.readAllBytes(index.toPath()), UTF_8).contains(name + "-topic.html"));
            assertTrue(new File(index.getParentFile(), name + "-topic.html").isFile());
        }
        String written = new String(Files.readAllBytes(PROPERTIES.toPath()), UTF_8);
        // Converting writes the typed version into the first line of the properties file.
        assertEquals("dita.version=1.3", written.split("\r\n")[0]);
    }

    @Test
    public void errorOutputOfABadMapFollowsItsOwnOutputAndTheNextMapStillConverts() throws Exception {
        File bad = folder.newFile("bad.ditamap");
        // This map has no DOCTYPE and refers to a topic that does not exist, so its build fails
        // with the code asserted below.
        Files.write(bad.toPath(), "<map><topicref href=\"x.dita\"/></map>".getBytes(UTF_8));
        File good = writeMap("c", "delta");
        String[] runs = convert("1.2", bad, good).split("Buildfile:");
        assertEquals(3, runs.length);
        // The failure and its error code sit in the bad map's own piece. This shows the error
        // output was logged before the next run began.
        assertTrue(runs[1].contains("BUILD FAILED"));
        assertTrue(runs[1].contains("DOTJ012F"));
        assertTrue(runs[2].contains("BUILD SUCCESSFUL"));
        assertTrue(new File(good.getParentFile(), "delta/index.html").isFile());
    }

    @Test
    public void convertPressedAgainDuringARunStartsOnlyWhenThatRunHasEnded() throws Exception {
        File alpha = writeMap("a", "alpha");
        SwingUtilities.invokeAndWait(() -> view.model.addElement(alpha.getAbsolutePath()));
        // Starts alpha alone. convert then lists beta and presses again while alpha may still be
        // running.
        click(find(view.getComponent(), "jButton1"));
        String[] runs = convert("1.2", writeMap("b", "beta")).split("Buildfile:");
        // One alpha run followed by one beta run shows the second press waited and did not overlap
        // the first.
        assertEquals(3, runs.length);
        assertTrue(runs[1].contains("alpha.ditamap") && runs[1].contains("BUILD SUCCESSFUL"));
        assertTrue(runs[2].contains("beta.ditamap") && runs[2].contains("BUILD SUCCESSFUL"));
    }

    /** Lists the maps, presses Convert, waits for the run to end and returns the log. */
    private String convert(String version, File... maps) throws Exception {
        JProgressBar bar = find(view.getComponent(), "progressBar");
        JTextField versionField = find(view.getComponent(), "jTextField1");
        SwingUtilities.invokeAndWait(() -> {
            versionField.setText(version);
            for (File map : maps) {
                view.model.addElement(map.getAbsolutePath());
            }
        });
        click(find(view.getComponent(), "jButton1"));
        // Both conditions are needed. For two maps the maximum must reach 200, and no thread may
        // still be inside the view's run method.
        await(() -> bar.getMaximum() == 100 * view.model.getSize() && !converting());
        // A full bar shows that every map's output stream reached its end.
        assertEquals(bar.getMaximum(), bar.getValue());
        return this.<JTextArea>find(view.getComponent(), "jTextArea1").getText();
    }

    /**
     * Creates dir/name-topic.dita and dir/name.ditamap that refers to it. mkdirs does nothing when
     * the folder exists, so maps can share a folder.
     */
    private File writeMap(String dir, String name) throws IOException {
        File parent = new File(folder.getRoot(), dir);
        parent.mkdirs();
        Files.write(new File(parent, name + "-topic.dita").toPath(), ("<!DOCTYPE topic PUBLIC "
                + "\"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\"><topic id=\"" + name + "\"><title>"
                + name + "</title><body><p>" + name + "</p></body></topic>").getBytes(UTF_8));
        File map = new File(parent, name + ".ditamap");
        Files.write(map.toPath(), ("<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">"
                + "<map><topicref href=\"" + name + "-topic.dita\"/></map>").getBytes(UTF_8));
        return map;
    }

    private JFileChooser openChooser() throws Exception {
        JButton add = find(view.getComponent(), "jButton2");
        // The open dialog is modal, so the press is queued rather than waited for. The test then
        // polls until the dialog shows.
        SwingUtilities.invokeLater(add::doClick);
        await(() -> showingDialog() != null);
        // Relies on the chooser being the first component of the dialog's content pane.
        return (JFileChooser) showingDialog().getContentPane().getComponent(0);
    }

    private static void choose(JFileChooser chooser, File file) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            // Mimics picking a file and pressing the approve button, which closes the dialog.
            chooser.approveSelection();
        });
    }

    /**
     * Returns the first JDialog that is showing, or null when none is.
     */
    private static JDialog showingDialog() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /** The delete and Convert buttons listen for mouse clicks, not actions. */
    private static void click(JButton button) throws Exception {
        // A click with count 1 at (1,1) is sent straight to the button. doClick would fire an
        // action instead, which these buttons do not handle.
        SwingUtilities.invokeAndWait(() -> button.dispatchEvent(
                new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
    }

    private static boolean converting() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // The class name must match exactly. A frame from an inner or anonymous class such
                // as ConvertView$1 does not count as converting.
                if (frame.getClassName().equals(ConvertView.class.getName()) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms and fails with "timed out" after 120000 ms, which is two minutes.
        long deadline = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Component> T find(Container parent, String name) {
        for (Component child : parent.getComponents()) {
            if (name.equals(child.getName())) {
                return (T) child;
            }
            if (child instanceof Container) {
                T found = find((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
