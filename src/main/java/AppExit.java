/*
 * Starts and stops the app as a MIDlet. The constructor builds the one MainCanvas, and the first
 * startApp runs it on its own thread and shows it. quitApp clears the canvas loop flag before
 * telling the platform the app is gone. showAlert prints a message and replaces the screen with an
 * alert that never times out.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Used to start the app
public class AppExit extends MIDlet
{

    public static AppExit instance;
    private static MainCanvas canvas = null;

    public AppExit()
    {
        canvas = new MainCanvas();
    }

    public void startApp()
    {
        // Guards against a second start when the platform resumes after pauseApp, so the canvas
        // thread is started only once.
        if ( instance == null )
        {
            instance = this;
            (new Thread(canvas)).start();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp()
    {
        notifyPaused();
        if ( canvas != null )
        {
            canvas.pauseIfRunning();
        }
    }

    public void destroyApp(boolean b)
    {
    }

    public static void quitApp()
    {
        MainCanvas.running = false;
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static MainCanvas getCanvas()
    {
        return canvas;
    }

    public static void showAlert(String string, Exception exception)
    {
        Alert alert = new Alert("ALARM", string, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        if ( exception != null )
        {
            exception.printStackTrace();
        }
        System.out.println("ALARM " + string);
        Display.getDisplay(instance).setCurrent(alert);
    }
}
