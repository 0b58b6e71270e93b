/*
 * Starts the chess application: the first startApp builds one ChessCanvas, hangs the four commands
 * on it, loads the saved game and hands display and canvas to a SplashCanvas. Each command goes
 * through commandAction to the canvas. The game is saved both on destroyApp and on Exit.
 */
package org.zalrelin.midp.chesss;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.zalrelin.midp.common.SplashCanvas;

public class SpruceChessMidlet extends MIDlet implements CommandListener
{
    static boolean	toggled = false;

    Display		display = null;
    ChessCanvas		canvas = null;

    Command		newCommand = new Command("New game", Command.SCREEN, 1);
    Command		levelCommand = new Command("Level", Command.SCREEN, 2);
    Command		sideCommand = new Command("Side", Command.SCREEN, 3);
    Command		exitCommand = new Command("Exit", Command.EXIT, 4);

    protected void startApp() {
	// startApp runs again when a paused MIDlet resumes, so the setup happens only once.
	if (canvas != null) {
	    return;
	}
	display = Display.getDisplay(this);
	canvas = new ChessCanvas(this);
	canvas.addCommand(newCommand);
	canvas.addCommand(levelCommand);
	canvas.addCommand(sideCommand);
	canvas.addCommand(exitCommand);
	canvas.setCommandListener(this);
	canvas.loadGame();
	new SplashCanvas(display, canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
	canvas.saveGame();
    }

    public void commandAction(Command c, Displayable d) {
	if (c == newCommand) {
	    canvas.newGame();
	} else if (c == levelCommand) {
	    canvas.showLevelMenu();
	} else if (c == sideCommand) {
	    canvas.showColorMenu();
	} else if (c == exitCommand) {
	    // Saves first, because notifyDestroyed does not call destroyApp.
	    canvas.saveGame();
	    notifyDestroyed();
	}
    }
}
