package convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * Copies a script's standard output into the log, line by line, and moves the progress bar
 * through the 100 units of map number index, reaching the end of them when the output ends.
 */
public class InputStreamDataListener implements Runnable {

    private final Process proc;
    private final JTextArea log;
    private final JProgressBar progressBar;
    private final int index;

    public InputStreamDataListener(Process proc, JTextArea log, JProgressBar progressBar, int index) {
        this.proc = proc;
        this.log = log;
        this.progressBar = progressBar;
        this.index = index;
    }

    @Override
    public void run() {
        int done = index * 100 + 100;
        progressBar.setValue(index * 100);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line + "\n");
                // Each line moves one unit, stopping short of the end until the output ends.
                progressBar.setValue(Math.min(progressBar.getValue() + 1, done - 1));
            }
        } catch (IOException e) {
            log.append("Error reading output: " + e.getMessage() + "\n");
        }
        progressBar.setValue(done);
    }
}
