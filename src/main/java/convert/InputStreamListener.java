package convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JTextArea;

/**
 * Reads a script's error output and, once the thread copying its standard output has finished,
 * appends it to the log, so that a map's errors follow its own output.
 */
public class InputStreamListener implements Runnable {

    private final Process proc;
    private final JTextArea log;
    private final Thread output;

    public InputStreamListener(Process proc, JTextArea log, Thread output) {
        this.proc = proc;
        this.log = log;
        this.output = output;
    }

    @Override
    public void run() {
        StringBuilder errors = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                errors.append(line).append("\n");
            }
            output.join();
        } catch (IOException | InterruptedException e) {
            errors.append("Error reading error output: ").append(e.getMessage()).append("\n");
        }
        log.append(errors.toString());
    }
}
