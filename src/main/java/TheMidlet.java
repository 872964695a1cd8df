import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet {

    public static GameScreen gameScreen;
    public TheMidlet() 
   {
		gameScreen=new GameScreen(this,Display.getDisplay(this));
		gameScreen.instance=gameScreen;
   }
	
	
     public void startApp() {
	
		// Runs at launch and again after each resume from pause.
		gameScreen.start();
	
	}
	
    public void pauseApp() {
	
		gameScreen.stop(true);
      
		
    }
	
    public void destroyApp(boolean unconditional) 
	{
        gameScreen.stop(false);
	
	}

	public void quit() 
	{		
		// notifyDestroyed never calls destroyApp, so the game is stopped here first.
		destroyApp(false);
		notifyDestroyed();
		
	}	
	
	/**
	 * GameCanvas calls this from its loading screen once the progress is full and FIRE is
	 * pressed, after clearing its own loop thread. Nothing restarts that loop, so the MIDlet ends
	 * here, as GameScreen's quit() does in the same place.
	 */
	public void continueAfterLoading()
	{
		quit();
	}
}
