/*
 * Entry point of the application. startApp creates the GameScreen, runs it on its own thread and
 * makes it the current display on every call. destroyApp drops the canvas reference and tells the
 * platform the MIDlet has finished.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MApp extends MIDlet {
    
    public static GameScreen canvas = null;
    public static Thread thread = null;
    

    public MApp() {
    }
    
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas = null;        
        notifyDestroyed();
    }

    protected void startApp() throws MIDletStateChangeException {        
        //只在首次启动时创建canvas和线程
        if(thread == null) {
            canvas = new GameScreen(this, false);
            thread = new Thread(canvas);
            thread.start();
        }
        
        Display.getDisplay(this).setCurrent(canvas);
    }

}
