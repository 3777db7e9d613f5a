/*
 * Entry point: the instance initializer picks musicOn from the static deviceIndex, and the
 * constructor stores itself in instance before building GameCanvas, which needs that field to get
 * the display.
 */
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet
{
    static int deviceIndex=1;
    static boolean musicOn = false;
    static GMIDlet instance;
	{
		// Profiles 0 to 4 turn music on; every other profile leaves it off.
		switch(deviceIndex)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			musicOn=true;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 16:
		case 17:
		case 18:
		case 19:
			musicOn=false;
			break;
		}
	}
	
    public GMIDlet()
    {
        instance = this;
        new GameCanvas();
    }
    
    public void pauseApp() {}
    public void startApp() {}
    public void destroyApp(boolean unconditional)
    {
    }
}
