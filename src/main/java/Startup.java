/*
 * Sets up the title and board canvases on the first startApp and steers between them through
 * commands. New and Select Level open the board's level picker at the current level. The picker's
 * select command loads that level and starts play, Reset reloads it, and Back returns to the
 * title, which then offers Resume. Levels come from the "/levels" resource at 96 bytes each.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Startup extends MIDlet implements CommandListener {

	/**
	 * Index of the last chosen level, 0..15.
	 */
	int level;
	
	Command quitCommand = new Command("Quit", Command.EXIT, 0);
	Command resumeCommand = new Command("Resume", Command.SCREEN, 0);
	Command newCommand = new Command("New", Command.SCREEN, 1);
	/**
	 * A separate BACK-type command, so it is told apart from quitCommand even though the label is
	 * the same.
	 */
	Command backCommand = new Command("Quit", Command.BACK, 0);
	Command resetCommand = new Command("Reset", Command.SCREEN, 0);
	Command selectLevelCommand = new Command("Select Level", Command.SCREEN, 0);
			
    private TitleCanvas titleCanvas;
    private BoardCanvas boardCanvas;

    protected final void startApp() throws MIDletStateChangeException {

        Display display = Display.getDisplay(this);
        
        // Built only once, so later startApp calls keep the game state.
        if (titleCanvas == null) {
            titleCanvas = new TitleCanvas();
            titleCanvas.addCommand(quitCommand);
            titleCanvas.addCommand(newCommand);
            titleCanvas.setCommandListener(this);
            
            boardCanvas = new BoardCanvas();
            boardCanvas.addCommand(backCommand);
            boardCanvas.addCommand(resetCommand);
            boardCanvas.addCommand(selectLevelCommand);
            boardCanvas.setCommandListener(this);
        }
        
        display.setCurrent(titleCanvas);
        
    }
    
    /**
     * Skips levelNumber*96 bytes one at a time, then reads 96 bytes row by row; level 2 starts at
     * byte 192, and cell (x,y) is byte 12*y+x of the level. Read errors are ignored.
     */
    public final void loadLevel(int levelNumber) {
    	try {        	
    		InputStream levelFile = this.getClass().getResourceAsStream("/levels");
        	
    		// each level is stored as 12x8 bytes
        	for (int f=0; f<levelNumber*96; f++) {
        		levelFile.read();
          	}
        	
        	for(int y=0; y<8; y++) {
        		for (int x=0; x<12; x++) {
        			boardCanvas.board[x][y] = levelFile.read();
        		}
         	}
         	
        	levelFile.close();    		
        } catch (IOException e) {}
    }

    protected final void pauseApp() {
    	
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    }

	public final void commandAction(Command c, Displayable d) {
		
		Display display = Display.getDisplay(this);
		
		if (c == resumeCommand) {
			display.setCurrent(boardCanvas);
			
		} else if (c == quitCommand) {
			notifyDestroyed();
			
		} else if (c == backCommand) {
			
			// Resume is offered only after the player leaves the board.
			if (d == boardCanvas) {
				titleCanvas.addCommand(resumeCommand);
			}
			
			display.setCurrent(titleCanvas);
		} else if (c == resetCommand) {
			loadLevel(level);
			// The wipe is switched off so input works at once.
			boardCanvas.menuMode = false;
			boardCanvas.wipeActive = false;
			boardCanvas.repaint();
		} else if (c == newCommand || c == selectLevelCommand) {
			boardCanvas.menuIndex = level;
			boardCanvas.menuMode = true;
			
			display.setCurrent(boardCanvas);
		} else if  (c == List.SELECT_COMMAND) {
			level = boardCanvas.menuIndex;
			loadLevel(level);
			boardCanvas.menuMode = false;			
		}		
	}
}
