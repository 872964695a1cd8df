import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet {

    public static GameScreen game_canvas;
    public TheMidlet() 
   {
		game_canvas=new GameScreen(this,Display.getDisplay(this));
		game_canvas.instance=game_canvas;
   }
	
	
     public void startApp() {
	
		// Runs at launch and again after each resume from pause.
		game_canvas.start2();
	
	}
	
    public void pauseApp() {
	
		game_canvas.stop(true);
      
		
    }
	
    public void destroyApp(boolean unconditional) 
	{
        game_canvas.stop(false);
	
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
