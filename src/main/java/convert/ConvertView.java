/*
 * A Swing frame that keeps a list of ditamap paths and, for each path in turn, rewrites
 * build.properties with the DITA version, source directory and map file, then runs an external
 * build script and waits for it to end. The constructor reads the version shown in the text field
 * from the first line of that same file. It also picks the script command from the os.name
 * property. The add and delete buttons edit the list model. The start button runs run() on a new
 * thread, which switches the view to the log text area and passes each started process to two
 * listener objects on their own threads, together with the text area and progress bar.
 */
package convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class ConvertView extends FrameView implements Runnable {

    /**
     * Relative to the working directory. It is read once by the constructor and overwritten by
     * run() before each map's script starts.
     */
    private String propPath = "build.properties";
    /**
     * The command string given to Runtime.exec. The constructor always replaces it, depending on
     * the operating system.
     */
    private String cmdFile = "forjavaapp.bat";
    /**
     * Holds the absolute paths of the chosen ditamap files. run() snapshots it, and the buttons
     * add to it and remove from it.
     */
    DefaultListModel model = new DefaultListModel();
    private ArrayList<String> files = new ArrayList<String>();

    /**
     * Accepts a file when its lower-cased name ends with "ditamap". No dot is required, so a name
     * such as "Notes.DITAMAP" passes after lower-casing.
     */
    public class DitaFileFilter implements FileFilter {

        private final String[] okFileExtensions =
            new String[] {"ditamap"};

        public boolean accept(File file) {
            for (String extension : okFileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
    }

    public ConvertView(SingleFrameApplication app) {
        super(app);

        // Must come first, because every component field is null until initComponents creates it.
        initComponents();

        jLabel1.setText("DITA Version");
        jButton2.setText("Add ditamap file");
        jButton3.setText("Delete selected file");

        // initComponents leaves the checkbox selected. Here the checkbox is cleared and the log
        // pane hidden, so the file list is what shows at start.
        jScrollPane1.setVisible(false);
        jTextArea1.setVisible(false);
        jCheckBox1.setSelected(false);
        String prop = loadFileAsString(propPath, "UTF-8");
        // The first line of build.properties is "key=value". For example,
        // "dita.version=1.2\r\nsource.dir=..." shows "1.2". If the file is missing or the first
        // line has no value, the field is left empty.
        String[] props = prop.split("\r\n");
        // Only the text between the first and second "=" is shown, so "dita.version=a=b" displays
        // "a".
        String[] version = props[0].split("=");
        jTextField1.setText(version.length > 1 ? version[1] : "");
        // indexOf must be above 0, so the name needs some character before "indows", as in
        // "Windows XP", which gives 1. Any other name uses the shell script, and Runtime.exec
        // splits "sh forjavaapp.sh" on the space into a command and its argument.
        if (System.getProperties().getProperty("os.name").indexOf("indows") > 0) {
            System.out.println(System.getProperties().getProperty("os.name"));
            cmdFile = "forjavaapp.bat";
        }
        else {
            cmdFile = "sh forjavaapp.sh";
        }
        // Replaces the five placeholder items that initComponents installed.
        jList1.setModel(model);
    }

    /** Builds the form's components and layout. */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        mainPanel = new JPanel();
        progressBar = new JProgressBar();
        jButton1 = new JButton();
        jCheckBox1 = new JCheckBox();
        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jLayeredPane1 = new JLayeredPane();
        jScrollPane2 = new JScrollPane();
        jList1 = new JList();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();

        mainPanel.setName("mainPanel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        // Texts and the text area font come from ConvertView's resource map in ConvertApp's
        // application context, looked up by keys such as "jButton1.text".
        ResourceMap resourceMap = Application.getInstance(ConvertApp.class).getContext().getResourceMap(ConvertView.class);
        jButton1.setText(resourceMap.getString("jButton1.text")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N
        // A mouse listener rather than an action listener, so only a mouse click starts the
        // conversions, not keyboard activation of the button.
        jButton1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jButton1MouseClicked(evt);
            }
        });

        jCheckBox1.setSelected(true);
        jCheckBox1.setText(resourceMap.getString("jCheckBox1.text")); // NOI18N
        jCheckBox1.setName("jCheckBox1"); // NOI18N
        jCheckBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jTextField1.setText(resourceMap.getString("jTextField1.text")); // NOI18N
        jTextField1.setName("jTextField1"); // NOI18N

        jButton2.setText(resourceMap.getString("jButton2.text")); // NOI18N
        jButton2.setName("jButton2"); // NOI18N
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setText(resourceMap.getString("jButton3.text")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N
        jButton3.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jButton3MouseClicked(evt);
            }
        });

        jLayeredPane1.setName("jLayeredPane1"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        // Placeholder content only; the constructor swaps in the model field.
        jList1.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jList1.setName("jList1"); // NOI18N
        jScrollPane2.setViewportView(jList1);

        // The layered pane has no layout manager, so both scroll panes get explicit bounds. They
        // occupy the same 460 by 280 area on the same layer, and visibility decides which one is
        // seen.
        jScrollPane2.setBounds(0, 0, 460, 280);
        jLayeredPane1.add(jScrollPane2, JLayeredPane.DEFAULT_LAYER);

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setFont(resourceMap.getFont("jTextArea1.font")); // NOI18N
        jTextArea1.setRows(5);
        jTextArea1.setText(resourceMap.getString("jTextArea1.text")); // NOI18N
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        jScrollPane1.setBounds(0, 0, 460, 280);
        jLayeredPane1.add(jScrollPane1, JLayeredPane.DEFAULT_LAYER);

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Horizontally, the list area, progress bar and add/delete buttons form a wide left
        // column. The start button, checkbox, label and version field share a narrower right
        // column.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                        .addComponent(jButton2, GroupLayout.DEFAULT_SIZE, 331, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton3))
                    .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                    .addComponent(jLayeredPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jCheckBox1, GroupLayout.DEFAULT_SIZE, 97, Short.MAX_VALUE)
                    .addComponent(jButton1, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jTextField1))
                .addContainerGap())
        );
        // Vertically, the right column stacks the start button, checkbox, label and field. The
        // left column stacks the layered pane, a 30-pixel progress bar and the two buttons on one
        // baseline.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(jButton1)
                        .addGap(7, 7, 7)
                        .addComponent(jCheckBox1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                        .addComponent(jLayeredPane1, GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addGap(13, 13, 13)
                        .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jButton2)
                            .addComponent(jButton3))))
                .addContainerGap())
        );

        // Makes mainPanel the content of the frame this view manages.
        setComponent(mainPanel);
    }

    private void jButton1MouseClicked(MouseEvent evt) {
        try {
            // The conversions run on a separate thread so that this mouse handler returns at once.
            // run() is synchronized, so a second press waits for the running conversions to end.
            new Thread(this).start();
        }
        catch (Exception e) {
        }
    }

    /**
     * The event is never read, which lets run() call this with null. The log pane is shown exactly
     * when the checkbox is selected, and the list otherwise. The invalidate calls mark the panes
     * for a new layout.
     */
    private void jCheckBox1ActionPerformed(ActionEvent evt) {
        jScrollPane1.setVisible(jCheckBox1.isSelected());
        jTextArea1.setVisible(jCheckBox1.isSelected());
        jScrollPane2.setVisible(!jCheckBox1.isSelected());
        jList1.setVisible(!jCheckBox1.isSelected());
        jLayeredPane1.invalidate();
        jScrollPane1.invalidate();
        jScrollPane2.invalidate();
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        // Starts browsing in the working directory.
        chooser.setCurrentDirectory(new File("."));

        ExtensionFileFilter filter = new ExtensionFileFilter("Only ditamap files", new String[] {
                    "DITAMAP"
                });
        chooser.setFileFilter(filter);
        int r = chooser.showOpenDialog(getFrame());
        // Cancelling adds nothing. The same path can be added twice, and it is then converted
        // twice.
        if (r == JFileChooser.APPROVE_OPTION) {
            model.addElement(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void jButton3MouseClicked(MouseEvent evt) {
        // Only the lowest selected index is removed. With no selection, getSelectedIndex gives -1
        // and the list is unchanged.
        int selected = jList1.getSelectedIndex();
        if (selected >= 0) {
            model.remove(selected);
        }
    }

    // Variables declaration
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JCheckBox jCheckBox1;
    private JLabel jLabel1;
    private JLayeredPane jLayeredPane1;
    private JList jList1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextArea jTextArea1;
    private JTextField jTextField1;
    private JPanel mainPanel;
    private JProgressBar progressBar;
    // End of variables declaration

    @Override
    public synchronized void run() {
        try {
            // Each run starts with an empty log and forces the log view into sight.
            jTextArea1.setText("");
            jCheckBox1.setSelected(true);
            jCheckBox1ActionPerformed(null);
            // The maps listed when this run starts; deleting from the list meanwhile does not change them.
            Object[] maps = model.toArray();
            // Gives each map 100 units, so three maps give a maximum of 300.
            progressBar.setMaximum(100 * maps.length);
            for (int i = 0; i < maps.length; i++) {
                // Both kinds of separator become the literal text "${file.separator}". For
                // example, "C:\docs\a.ditamap" becomes
                // "C:${file.separator}docs${file.separator}a.ditamap".
                String source = String.valueOf(maps[i]).replace("\\", "${file.separator}").replace("/", "${file.separator}");
                // Keeps everything before the last separator, giving the directory
                // "C:${file.separator}docs". A path with no separator would make substring throw,
                // which ends the whole run in the outer catch.
                source = source.substring(0, source.lastIndexOf("${file.separator}"));
                // dita.version is written first, so the constructor's first-line read finds the
                // last version used at the next start.
                String prop = "dita.version=" + jTextField1.getText().replace("/", "${file.separator}").replace("\\", "${file.separator}") +
                        "\r\n" + "source.dir=" + source + "\r\n" + 
                        "map.file=" + String.valueOf(maps[i]).replace("\\", "${file.separator}").replace("/",
                                                                      "${file.separator}");
                // The same build.properties is overwritten for each map just before that map's
                // script is started, once the previous map's script has finished.
                saveFileAsString(propPath, "UTF-8", prop);
                // An exec failure, for example a missing script, throws into the outer catch and
                // skips every remaining map.
                Process proc = Runtime.getRuntime().exec(cmdFile);
                // Receives the process, log area, progress bar and this map's index, and runs on
                // its own thread.
                InputStreamDataListener isdl = new InputStreamDataListener(proc, jTextArea1, progressBar, i);
                Thread output = new Thread(isdl);
                try {
                    output.start();
                }
                catch (Exception e) {
                    System.err.println("Error");
                }
                // Also receives the output thread. The join below waits for this error thread,
                // then waitFor waits for the process to exit, and only then does the next map
                // begin.
                InputStreamListener isl = new InputStreamListener(proc, jTextArea1, output);
                Thread errors = new Thread(isl);
                errors.start();
                errors.join();
                proc.waitFor();
            }
        }
        catch (Exception e) {
            // Any exception, including an interruption while waiting, stops the loop and logs its
            // text.
            jTextArea1.append("Global Error: " + e + "\r\n");
        }
        // Fills the bar even when the loop ended early with an error.
        progressBar.setValue(progressBar.getMaximum());
    }

    /**
     * A null encoding uses FileReader, which reads with the platform's default charset.
     */
    private String loadFileAsString(String file, String enc) {
        InputStreamReader input = null;
        StringBuilder text = new StringBuilder();
        try {
            if (enc == null) {
                input = new FileReader(file);
            } else {
                input = new InputStreamReader(new FileInputStream(file), enc);
            }
            char[] buffer = new char[32768];
            int len;
            // Reads in 32768-character chunks until read returns -1.
            while ((len = input.read(buffer, 0, buffer.length)) >= 0) {
                text.append(buffer, 0, len);
            }
        } catch (Exception ex) {
            // On any failure, returns the text read so far. That is an empty string when the file
            // cannot be opened.
            return text.toString();
        } finally {
            try {
                // When opening failed, input is still null. The resulting exception is swallowed
                // here.
                input.close();
            } catch (Exception ignore) {
            }
        }
        return text.toString();
    }

    /**
     * Truncates and rewrites the file. A failure is thrown on to the caller.
     */
    private void saveFileAsString(String file, String enc, String text) throws IOException {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            Writer writer = new OutputStreamWriter(output, enc);
            writer.write(text);
            // Closing the writer flushes its encoded characters into the stream and closes the
            // stream too.
            writer.close();
        } finally {
            // Covers failures before writer.close(), such as an unknown encoding name, so the file
            // stream still gets closed.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
