/*
 * Runs each test against a fresh game instance started in the headless MicroEmulator, then drives
 * it directly by calling commandAction and keyPressed and reading the game's fields. Commands and
 * key presses are sent from the test thread, and waitFor polls until the emulator shows the
 * expected screen or a shot finishes. The levels resource is loaded into memory so that whole
 * boards can be compared cell by cell. Puzzle tests start from level 0, wipe its board and lay out
 * their own cells as col, row, tile triples.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the game in MicroEmulator without a window for each test, and plays it through its commands and keys. */
public class GameTest {

	/**
	 * Gives each test a 30 s limit, so a key loop that never reaches its target fails instead of
	 * hanging.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	Startup game;
	TitleCanvas title;
	BoardCanvas board;
	/**
	 * Holds 16 levels of 96 bytes each, one per cell of a 12 by 8 board, stored row by row.
	 */
	byte[] levels = new byte[16 * 96];

	@Before
	public void start() throws Exception {
		new DataInputStream(getClass().getResourceAsStream("/levels")).readFully(levels);
		// The previous test's MIDlet may still be current, so start() waits for a different
		// instance to appear.
		final Object previous = MIDletBridge.getCurrentMIDlet();
		new Thread() {
			public void run() {
				// Runs the emulator on its own thread so that start() can keep polling for the new
				// MIDlet.
				Headless.main(new String[] {"--usesystemclassloader", "Startup"});
			}
		}.start();
		// Waits until the display has a current screen as well, because current() would return
		// null before that and the cast below would fail.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet() instanceof Startup
				&& MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null
				&& MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().getCurrent() != null);
		game = (Startup) MIDletBridge.getCurrentMIDlet();
		title = (TitleCanvas) current();
	}

	/**
	 * Polls every 20 ms and fails after 300 unsuccessful checks, which is roughly 6 s.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 300);
			Thread.sleep(20);
		}
	}

	Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	boolean offers(Command command) {
		// Compares commands by identity against those on the emulator's current UI, so the test
		// must pass the game's own Command objects.
		for (Object ui : MIDletBridge.getMIDletAccess(game).getDisplayAccess().getCurrentUI().getCommandsUI()) {
			if (((CommandUI) ui).getCommand() == command) {
				return true;
			}
		}
		return false;
	}

	void command(Command command, Displayable next) throws InterruptedException {
		// Sends the command for whatever is on screen, then blocks until the given displayable
		// becomes current.
		game.commandAction(command, current());
		waitFor(() -> current() == next);
	}

	void key(int gameAction) {
		// Maps the game action to the canvas's own key code and calls keyPressed directly on the
		// test thread.
		board.keyPressed(board.getKeyCode(gameAction));
	}

	void openLevelSelect() throws InterruptedException {
		game.commandAction(game.newCommand, title);
		waitFor(() -> current() instanceof BoardCanvas);
		board = (BoardCanvas) current();
	}

	/** New, then RIGHT to the level and FIRE. */
	void play(int level) throws InterruptedException {
		openLevelSelect();
		// Moves only rightwards, so it relies on the level menu wrapping around to reach levels
		// below the starting index.
		while (board.menuIndex != level) {
			key(Canvas.RIGHT);
		}
		key(Canvas.FIRE);
	}

	/** Level 01 with its board cleared, then the given cells set: col, row, tile, col, row, tile... */
	void cells(int... colRowTile) throws InterruptedException {
		play(0);
		for (int x = 0; x < 12; x++) {
			for (int y = 0; y < 8; y++) {
				board.board[x][y] = 0;
			}
		}
		// The arguments must come in triples, or the index i + 2 runs past the end of the array.
		for (int i = 0; i < colRowTile.length; i += 3) {
			board.board[colRowTile[i]][colRowTile[i + 1]] = colRowTile[i + 2];
		}
	}

	/** Moves the cursor with the keys, presses FIRE and waits for the shot to end. */
	void fireAt(int col, int row) throws InterruptedException {
		// Moves only right and down, so it relies on the cursor wrapping at the edges of the
		// board.
		while (board.cursorCol != col) {
			key(Canvas.RIGHT);
		}
		while (board.cursorRow != row) {
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
		waitFor(() -> !board.moving);
	}

	void assertLevel(int level) {
		for (int x = 0; x < 12; x++) {
			for (int y = 0; y < 8; y++) {
				// Levels are stored row by row while board is indexed [x][y]; for example, cell
				// 2,3 of level 1 is byte 96 + 36 + 2 = 134.
				assertEquals("cell " + x + "," + y, levels[level * 96 + y * 12 + x], board.board[x][y]);
			}
		}
	}

	void assertTiles(int... colRowTile) {
		for (int i = 0; i < colRowTile.length; i += 3) {
			assertEquals("cell " + colRowTile[i] + "," + colRowTile[i + 1], colRowTile[i + 2], board.board[colRowTile[i]][colRowTile[i + 1]]);
		}
	}

	@Test
	public void titleOffersQuitAndNewAndFadesThroughTheCredits() throws Exception {
		assertTrue(offers(game.quitCommand) && offers(game.newCommand) && !offers(game.resumeCommand));
		assertTrue(title.titleImage.getWidth() > 0);
		final int first = title.creditIndex;
		// The title must advance by exactly one credit before waitFor runs out of checks.
		waitFor(() -> title.creditIndex == first + 1);
	}

	@Test
	public void quitOnTheTitleEndsTheGame() throws Exception {
		game.commandAction(game.quitCommand, title);
		waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
	}

	@Test
	public void newOpensTheLevelSelectWhichWrapsAndLoadsThePickedLevel() throws Exception {
		openLevelSelect();
		assertTrue(board.menuMode);
		key(Canvas.LEFT);
		// From index 0, LEFT wraps to the last level, 15, and two RIGHT presses then wrap past it
		// to level 1.
		assertEquals(15, board.menuIndex);
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertFalse(board.menuMode);
		assertLevel(1);
	}

	@Test
	public void cursorWrapsAtTheEdgesAndFireSendsTheShooterShot() throws Exception {
		play(0);
		key(Canvas.LEFT);
		key(Canvas.UP);
		// LEFT and UP from 0,0 wrap to column 11, row 7, which is flat index 11 + 7 * 12 = 95.
		assertEquals(11 + 7 * 12, board.cursorCol + board.cursorRow * 12);
		key(Canvas.RIGHT);
		key(Canvas.DOWN);
		assertEquals(0, board.cursorCol + board.cursorRow);
		fireAt(2, 3);
		// Level 0 keeps tile 2 at 2,3, and a single shot turns the tile at 8,3 into 28.
		assertTiles(2, 3, 2, 8, 3, 28);
	}

	@Test
	public void targetHitTwiceClearsAndWipesToWellDone() throws Exception {
		play(0);
		fireAt(2, 3);
		assertFalse(board.wipeActive);
		fireAt(2, 3);
		assertTiles(8, 3, 0);
		assertTrue(board.wipeActive);
		// Waits for the wipe to sweep across the whole canvas width.
		waitFor(() -> board.wipeX >= board.width);
	}

	@Test
	public void quitOnTheBoardGoesToTheTitleWhichThenResumesTheBoard() throws Exception {
		play(0);
		fireAt(2, 3);
		command(game.backCommand, title);
		assertTrue(offers(game.resumeCommand));
		// A pause followed by a start between the two commands must not lose the board's state.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		MIDletBridge.getMIDletAccess(game).startApp();
		command(game.resumeCommand, board);
		assertTiles(8, 3, 28);
		// The cursor stays on 2,3 (flat index 38) after the game resumes.
		assertEquals(2 + 3 * 12, board.cursorCol + board.cursorRow * 12);
	}

	@Test
	public void resetReloadsTheLevel() throws Exception {
		play(0);
		fireAt(2, 3);
		fireAt(2, 3);
		game.commandAction(game.resetCommand, board);
		assertLevel(0);
		assertFalse(board.wipeActive || board.menuMode);
	}

	@Test
	public void selectLevelOnTheBoardOpensTheLevelSelectAtTheCurrentLevel() throws Exception {
		play(2);
		command(game.selectLevelCommand, board);
		assertTrue(board.menuMode);
		assertEquals(2, board.menuIndex);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertLevel(3);
	}

	@Test
	public void mirrorsTurnAShotOnTheirFacesAndArePushedFromBehind() throws Exception {
		// The cells at 4,1, 4,5, 8,5 and 8,3 lie on the corners of a route from 0,1 to the tile at
		// 11,3.
		cells(0, 1, 2, 4, 1, 14, 4, 5, 12, 8, 5, 11, 8, 3, 13, 11, 3, 27,
				11, 6, 4, 6, 6, 11, 5, 6, 13, 1, 7, 2, 3, 7, 12, 4, 7, 14);
		fireAt(0, 1);
		assertTiles(11, 3, 28);
		fireAt(11, 6);
		assertTiles(6, 6, 0, 5, 6, 30);
		fireAt(1, 7);
		assertTiles(3, 7, 0, 4, 7, 29);
	}

	@Test
	public void turningShooterTurnsAQuarterEachHitAndFiresItsNewWay() throws Exception {
		cells(0, 2, 2, 5, 2, 17, 5, 0, 27);
		fireAt(0, 2);
		// Each hit changes tile 17 to 18 and then to 15, and the shot fired from 5,2 afterwards
		// reaches 5,0 above it.
		assertTiles(5, 2, 18);
		fireAt(0, 2);
		assertTiles(5, 2, 15);
		fireAt(5, 2);
		assertTiles(5, 0, 28);
	}

	@Test
	public void passagesLetAShotThroughOnlyAsTheirRulesSay() throws Exception {
		cells(0, 0, 2, 2, 0, 20, 4, 0, 27, 0, 2, 2, 2, 2, 22, 4, 2, 27, 0, 4, 2, 7, 4, 24, 10, 4, 27, 7, 1, 3);
		fireAt(0, 0);
		assertTiles(2, 0, 19, 4, 0, 28);
		fireAt(0, 0);
		assertTiles(4, 0, 28);
		fireAt(0, 2);
		assertTiles(2, 2, 23, 4, 2, 27);
		fireAt(0, 2);
		assertTiles(2, 2, 0, 4, 2, 28);
		fireAt(0, 4);
		assertTiles(7, 4, 25, 10, 4, 28);
		fireAt(0, 4);
		// A second shot along row 4 leaves the result unchanged; shots fired down from 7,1 do not
		// change 7,4 either.
		assertTiles(7, 4, 25, 10, 4, 28);
		fireAt(7, 1);
		assertTiles(7, 4, 24);
		fireAt(7, 1);
		assertTiles(7, 4, 24);
	}

	@Test
	public void blocksArePushedAndBlock26ClearsWhatItIsPushedInto() throws Exception {
		cells(0, 0, 2, 3, 0, 21, 5, 0, 19, 0, 2, 2, 3, 2, 26, 4, 2, 19, 0, 4, 2, 3, 4, 26, 4, 4, 26);
		fireAt(0, 0);
		// The second shot cannot move the tile at 4,0 past the 19 at 5,0.
		assertTiles(3, 0, 0, 4, 0, 21);
		fireAt(0, 0);
		assertTiles(4, 0, 21, 5, 0, 19);
		fireAt(0, 2);
		// Tile 26 and the 19 it is pushed into both clear, while two 26 tiles side by side stay as
		// they are.
		assertTiles(3, 2, 0, 4, 2, 0);
		fireAt(0, 4);
		assertTiles(3, 4, 26, 4, 4, 26);
	}

	@Test
	public void hitShootersAndRailsBreak() throws Exception {
		cells(0, 0, 2, 3, 0, 1, 0, 1, 2, 3, 1, 4, 0, 2, 2, 3, 2, 6);
		fireAt(0, 0);
		fireAt(0, 1);
		fireAt(0, 2);
		// Tiles 1, 4 and 6 become 31, 32 and 32 after being hit.
		assertTiles(3, 0, 31, 3, 1, 32, 3, 2, 32);
	}

	@Test
	public void leversPullShootersAlongRailsUnlessABrokenRailBlocks() throws Exception {
		cells(1, 0, 19, 2, 0, 1, 3, 0, 5, 4, 0, 5, 5, 0, 8,
				6, 1, 10, 7, 1, 5, 8, 1, 5, 9, 1, 3, 10, 1, 19,
				1, 3, 19, 1, 4, 2, 1, 5, 6, 1, 6, 6, 1, 7, 9,
				10, 3, 7, 10, 4, 6, 10, 5, 6, 10, 6, 4, 10, 7, 19,
				7, 3, 1);
		fireAt(5, 0);
		fireAt(6, 1);
		fireAt(1, 7);
		fireAt(10, 3);
		assertTiles(2, 0, 5, 3, 0, 1, 9, 1, 5, 8, 1, 3, 1, 4, 6, 1, 5, 2, 10, 6, 6, 10, 5, 4);
		fireAt(7, 3);
		assertTiles(7, 1, 31);
		fireAt(6, 1);
		assertTiles(8, 1, 3);
		// cells() opens level 0 again and replaces this whole layout; the four shots that follow
		// assert nothing beyond each one ending before waitFor gives up.
		cells(0, 0, 8, 11, 0, 10, 5, 0, 9, 6, 7, 7);
		fireAt(0, 0);
		fireAt(11, 0);
		fireAt(5, 0);
		fireAt(6, 7);
	}
}
