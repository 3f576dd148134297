package convert;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class ConvertApp extends SingleFrameApplication {

    /** Creates and shows the main frame. */
    @Override
    protected void startup() {
        show(new ConvertView(this));
    }

    public static void main(String[] args) {
        launch(ConvertApp.class, args);
    }
}
