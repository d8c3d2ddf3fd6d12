/*
 * Runs a 12-column by 8-row tile puzzle on a canvas, with a background thread that advances a
 * travelling piece and a screen wipe every 40 ms and then repaints. Key presses either pick a
 * level from a wrapping number strip or, in play, move a wrapping cursor and trigger the tile
 * under it: launch a piece, or slide a launcher along a track. On each tick, update steps the
 * piece one cell and reacts to the tile it reaches by turning it, pushing blocks through
 * moveBlock, or rewriting tile codes. paint draws everything into an off-screen image before
 * copying it to the screen. The controller writes board, menuMode, menuIndex and wipeActive
 * directly.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class BoardCanvas extends Canvas implements Runnable {
	
	/**
	 * boardLeft and boardTop centre the 120x80-pixel board (12 and 8 cells of 10 px), hence the
	 * offsets of 60 and 40 from the centre.
	 */
	int height, width, centerX, centerY, boardLeft, boardTop;
	
	int cursorCol = 0;
	int cursorRow = 0;
	/**
	 * Cycles 0..3 once per tick and picks one of four cursor frames.
	 */
	int animFrame = 0;
	
	boolean moving = false;
	/**
	 * Cell position of the travelling piece and its unit step; startMove sets exactly one of dirX
	 * and dirY to ±1, and every turn in update keeps that true.
	 */
	int movingCol, movingRow, dirX, dirY;
	
	/**
	 * Starts true, so play input stays locked until level selection clears it; wipeX grows 4 px
	 * per tick until it covers the width.
	 */
	boolean wipeActive = true;
	int wipeX = 0;
	
	boolean menuMode = true;
	/**
	 * Highlighted level, 0..15, wrapping in keyPressed.
	 */
	int menuIndex = 0;
	
	Graphics bufferGraphics;
	Image bufferImage;
	
	Thread thread;
	
	/**
	 * Indexed [column][row] and holding tile codes, where 0 is an empty cell.
	 */
	public int[][] board;
	private CommandListener listener;
	
	/**
	 * tilesImage is a horizontal strip of 10-px frames; tile code n is drawn from x offset
	 * (n-1)*10.
	 */
	static Image tilesImage, welldoneImage, selectLevelImage;
	
	public final void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		// Kept so keyPressed can send the level-select command straight to the listener.
		this.listener = listener;
	}
	
	public BoardCanvas() {
		board = new int[12][8];
		
		width = this.getWidth();
		height = this.getHeight();	
			
		centerX = width >> 1;
		centerY = height >> 1;
		
		boardLeft = centerX - 60;
		boardTop = centerY - 40;
		
		// Back buffer sized to the canvas when it is constructed.
		bufferImage = Image.createImage(width, height);
		bufferGraphics = bufferImage.getGraphics();
		
		// Load errors are ignored.
		try {
			tilesImage = Image.createImage("/tiles.png");
			welldoneImage = Image.createImage("/welldone.png");
			selectLevelImage = Image.createImage("/selectlevel.png");
		} catch (IOException e) {}
		
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Loops forever with no stop condition, giving about 25 ticks per second.
	 */
	public final void run() {
		while (true) {
			update();
			repaint();
			
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {}
		}
	}
		
	final void update() {
		
		animFrame++;
		
		if (animFrame == 4) {
			animFrame = 0;
		}
		
		if (wipeActive) {
			if (wipeX < width) {
				wipeX += 4;
			}
		}
		
		// The piece steps first and then tests the cell it entered; an empty cell lets it keep
		// going on the next tick.
		if (moving) {
			movingCol += dirX;
			movingRow += dirY;
			
			if ((movingCol < 0) | (movingCol >= 12) | (movingRow < 0) | (movingRow >= 8)) {
				moving = false;
			} else if (board[movingCol][movingRow] != 0) {
				moving = false;
				
				int oldDirX;
				
				// all reactions below depend on the tile that was hit, not on its changed value
				int tile = board[movingCol][movingRow];
				
				// Tiles 11..14 are deflectors: hit from one pair of sides, they turn the piece,
				// which carries on from the deflector's cell; hit from any other side, they are
				// pushed one cell instead. For tile 11, moving right (1,0) becomes (0,-1), up, and
				// moving down (0,1) becomes (-1,0), left.
				if (tile == 11) {
					if (dirX == 1 | dirY == 1) {
						oldDirX = dirX;
						dirX = -dirY;
						dirY = -oldDirX;
						moving = true;
					} else {
						moveBlock(movingCol, movingRow, dirX, dirY);
					}
				}
				
				// Moving left (-1,0) becomes (0,-1), up.
				if (tile == 12) {
					if (dirX == -1 | dirY == 1) {
						oldDirX = dirX;
						dirX = dirY;
						dirY = oldDirX;
						moving = true;
					} else {
						moveBlock(movingCol, movingRow, dirX, dirY);
					}
				}
				
				// Moving left (-1,0) becomes (0,1), down.
				if (tile == 13) {
					if (dirX == -1 | dirY == -1) {
						oldDirX = dirX;
						dirX = -dirY;
						dirY = -oldDirX;
						moving = true;
					} else {
						moveBlock(movingCol, movingRow, dirX, dirY);
					}
				}
				
				// Moving right (1,0) becomes (0,1), down.
				if (tile == 14) {
					if (dirX == 1 | dirY == -1) {
						oldDirX = dirX;
						dirX = dirY;
						dirY = oldDirX;
						moving = true;
					} else {
						moveBlock(movingCol, movingRow, dirX, dirY);
					}
				}
				
				// 15..18 are the launchers for up, right, down and left, so each hit turns the
				// launch direction clockwise, with 18 wrapping back to 15; the piece stops.
				if ((tile >= 15) & (tile <= 18)) {
					board[movingCol][movingRow] = board[movingCol][movingRow] + 1;
					if (board[movingCol][movingRow] == 19) {
						board[movingCol][movingRow] = 15;
					}
				}
				
				// 20 lets the piece through once and then stays as 19.
				if (tile == 20) {
					board[movingCol][movingRow] = 19;
					moving = true;
				}
				
				// 24 passes horizontal travel and becomes 25, while 25 passes vertical travel and
				// becomes 24; a hit from the other axis stops the piece.
				if (tile == 24 & dirY == 0) {
					board[movingCol][movingRow] = 25;
					moving = true;
				}
				
				// Takes two hits: 27 becomes 28, and the second hit clears the cell and restarts
				// the wipe, which ends by showing welldoneImage.
				if (tile==27) {
					board[movingCol][movingRow] = 28;
				}
				
				if (tile==28) {
					board[movingCol][movingRow] = 0;
					wipeX = 0;
					wipeActive = true;
				}
				
				if (tile == 25 & dirX == 0) {
					board[movingCol][movingRow] = 24;
					moving = true;
				}
				
				if (tile == 21) {
					moveBlock(movingCol, movingRow, dirX, dirY);
				}	
				
				if (tile == 26) {
					moveBlock(movingCol, movingRow, dirX, dirY);
				}	
				
				// 22 needs two hits: 22 to 23 stops the piece, then 23 to 24 clears the cell and
				// lets the piece through.
				if (tile == 22 | tile == 23) {
					board[movingCol][movingRow]++;
					if (board[movingCol][movingRow] == 24) {
						board[movingCol][movingRow] = 0;
						moving = true;
					}
				}
				
				// Track 5 and 6 becomes 31 and 32; launchers 1..4 become 31 or 32 as well. The
				// slide code in keyPressed passes over these codes but never drops a launcher onto
				// them.
				if (tile == 5 | tile == 6) {
					board[movingCol][movingRow] += 26;
				}
				
				if (tile == 1 | tile == 3) {
					board[movingCol][movingRow] = 31;
				}
				
				if (tile == 2 | tile == 4) {
					board[movingCol][movingRow] = 32;
				}
	
			}
		}

	}
	
	protected final void paint(Graphics g) {
		int tx, ty, tc;
		
		// Everything is drawn into the back buffer first, so the screen only receives whole
		// frames.
		Graphics b = bufferGraphics;
		
		b.setColor(0x000000);
		b.fillRect(0, 0, width, height);
		
		if (menuMode == false) {
		
			ty = this.boardTop;
			
			for (int y=0; y<8; y++) {
				tx = this.boardLeft;
				for (int x=0; x<12; x++) {
					if (board[x][y]!=0) {
						b.setClip(tx, ty, 10, 10);					
						// The clip limits drawing to one cell, and shifting the strip left puts
						// frame n in it; code 3, for example, draws the strip at tx-20.
						b.drawImage(tilesImage, tx - ((board[x][y]-1)*10), ty, Graphics.LEFT | Graphics.TOP);
					}		
					tx += 10;				
				}
				ty += 10;			
			}
			
			b.setClip(this.boardLeft + (cursorCol *10), this.boardTop + (cursorRow *10), 10, 10);
			// Cursor frames sit at strip offset 380 + animFrame*10.
			b.drawImage(tilesImage, this.boardLeft + (cursorCol *10) - (380+(animFrame*10)), this.boardTop + (cursorRow *10), Graphics.LEFT | Graphics.TOP);
			
			if (moving) {
				// Frame at offset 320+tc*10: tc 1 when crossing an empty cell vertically, and 2..5
				// when sitting on deflector 11..14.
				tc = 0;
				
				if ((board[movingCol][movingRow] == 0) & (dirX == 0)) {
					tc = 1;
				} else if ((board[movingCol][movingRow] > 10) & (board[movingCol][movingRow] < 15)) {
					tc = board[movingCol][movingRow] - 9;
				}
				
				b.setClip(this.boardLeft + (movingCol *10), this.boardTop + (movingRow *10), 10, 10);
				b.drawImage(tilesImage, this.boardLeft + (movingCol *10)-(320+(tc*10)), this.boardTop + (movingRow *10), Graphics.LEFT | Graphics.TOP);
			}
			
			// The clip is reset so the wipe lines can cover the whole screen.
			b.setClip(0, 0, width, height);
			
			if (wipeActive) {
				b.setColor(0x000000);
				// Even rows grow from the left and odd rows from the right, so the two halves
				// interleave.
				for (int y=0; y<height; y+=2) {
					b.drawLine(0, y, wipeX, y);
					b.drawLine(width, y+1, width-wipeX, y+1);
				}
				if (wipeX >= width) {
					b.drawImage(welldoneImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			
		} else {
			
			int textColor;
			String indexText;
			
			// Shows seven level numbers centred on the selection; brightness 0xFF-|t|*0x46 gives
			// 255, 185, 115 and 45 moving outward, in equal R, G and B.
			for (int t=-3; t<4; t++) {
				
				textColor = 0xFF - Math.abs(t * 0x46);
				
				b.setColor(textColor | (textColor << 8) | (textColor << 16));
				
				// Gives 1-based numbers that wrap over 1..16; with menuIndex 0 and t=-3, tc is -2
				// and becomes 14.
				tc = t + menuIndex + 1;
				
				if (tc < 1) {
					tc = tc + 16;
				}
				
				if (tc > 16) {
					tc = tc - 16;
				}
				
				indexText = "" + tc;
				
				if (tc < 10) {
					indexText = "0" + indexText;
				}
				
				b.drawImage(selectLevelImage, centerX, centerY - 12, Graphics.HCENTER | Graphics.VCENTER);
				b.drawString(indexText, centerX + (t * 20),centerY + 6, Graphics.TOP | Graphics.HCENTER);
			}
			
		}
		
		g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
		
	protected final void keyPressed(int key) {
		int keyGameAction = getGameAction(key);
		
		// FIRE unlocks play by clearing the wipe and passes List.SELECT_COMMAND to the listener,
		// which loads the level.
		if (menuMode) {
			if (keyGameAction == LEFT) {
				menuIndex--;
			} else if (keyGameAction == RIGHT) {
				menuIndex++;
			}
			
			if (menuIndex == -1) {
				menuIndex = 15;
			}
			
			if (menuIndex == 16) {
				menuIndex = 0;
			}
			
			if (keyGameAction == FIRE) {
				wipeActive = false;
				listener.commandAction(List.SELECT_COMMAND,this);
			}
			
		} else {
		
			// Play input is taken only when no piece is travelling and no wipe is running; cursor
			// moves wrap at the edges.
			if (moving == false & menuMode == false & wipeActive == false) {
			
				if (keyGameAction == LEFT) {
					if (cursorCol > 0) {
						cursorCol--;	
					} else {
						cursorCol = 11;
					}
					return;
				}
				
				if (keyGameAction == RIGHT) {
					if (cursorCol < 11) {
						cursorCol++;	
					} else {
						cursorCol = 0;
					}
					return;
				}
				
				if (keyGameAction == UP) {
					if (cursorRow > 0) {
						cursorRow--;	
					} else {
						cursorRow = 7;
					}
					return;
				}
				
				if (keyGameAction == DOWN) {
					if (cursorRow < 7) {
						cursorRow++;	
					} else {
						cursorRow = 0;
					}
					return;
				}
				if (keyGameAction == FIRE & moving==false) {
					int tile;
					
					tile = board[cursorCol][cursorRow];
					
					// The piece starts on the launcher's cell, so its first step enters the
					// neighbouring cell.
					if (tile==1 || tile==15) {
						startMove(cursorCol, cursorRow, 0, -1);
					}
					
					if (tile==2 || tile==16) {
						startMove(cursorCol, cursorRow, 1, 0);
					}
					
					if (tile==3 || tile==17) {
						startMove(cursorCol, cursorRow, 0, 1);
					}
					
					if (tile==4 || tile==18) {
						startMove(cursorCol, cursorRow, -1, 0);
					}
					
					// Tile 8 scans left from two cells away, past track 5 or 31, and pulls a
					// launcher 1 or 3 found there one cell right, leaving 5 behind. With cursorCol
					// 6, track at 4 and 3 and a 1 at 2, the 1 moves to 3 and cell 2 becomes 5. The
					// move is refused if the landing cell is 31.
					if (tile==8) {
						int index = cursorCol - 1;
						do {
							index--;
						} while ((index >= 0) && ((board[index][cursorRow]==5) | (board[index][cursorRow]==31)));
						if ((index >= 0) && ((board[index][cursorRow]==1) | (board[index][cursorRow]==3)) & (board[index + 1][cursorRow]!=31)) {
							board[index + 1][cursorRow] =  board[index][cursorRow];
							board[index][cursorRow] = 5;
						}
					}
					
					// Mirror of tile 8 for the right side.
					if (tile==10) {
						int index = cursorCol + 1;
						do {
							index++;
						} while ((index < 12) && ((board[index][cursorRow]==5) | (board[index][cursorRow]==31)));
						if ((index < 12) && ((board[index][cursorRow]==1) | (board[index][cursorRow]==3)) & (board[index - 1][cursorRow]!=31)) {
							board[index - 1][cursorRow] =  board[index][cursorRow];
							board[index][cursorRow] = 5;
						}
					}
					
					// Vertical version using track 6 or 32 and launchers 2 or 4, scanning upward.
					if (tile==9) {
						int index = cursorRow - 1;
						do {
							index--;
						} while ((index >= 0) && ((board[cursorCol][index]==6) | (board[cursorCol][index]==32)));
						if ((index >= 0) && ((board[cursorCol][index]==2) | (board[cursorCol][index]==4)) & (board[cursorCol][index + 1]!=32)) {
							board[cursorCol][index + 1] =  board[cursorCol][index];
							board[cursorCol][index] = 6;
						}
					}
					
					// Same as tile 9 but scanning downward.
					if (tile==7) {
						int index = cursorRow + 1;
						do {
							index++;
						} while ((index < 8) && ((board[cursorCol][index]==6) | (board[cursorCol][index]==32)));
						if ((index < 8) && ((board[cursorCol][index]==2) | (board[cursorCol][index]==4)) & (board[cursorCol][index - 1]!=32)) {
							board[cursorCol][index - 1] =  board[cursorCol][index];
							board[cursorCol][index] = 6;
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Only arms the piece; update moves it on the next tick.
	 */
	final void startMove(int px, int py, int vx, int vy) {
		movingCol = px;
		movingRow = py;
		dirX = vx;
		dirY = vy;
		moving = true;
	}
	
	/**
	 * Pushes the block at (px,py) one cell along (vx,vy), but only inside the board and only into
	 * an empty cell or a listed pairing. 11 or 13 merging onto 13 or 14 yields 30; 12 or 14
	 * merging with 14 or 12 yields 29; 26 destroys any non-26 target, leaving both cells empty.
	 * Otherwise nothing changes.
	 */
	final void moveBlock(int px, int py, int vx, int vy) {
		
		boolean check = false;
		
		if (((px + vx)>=0) & ((px + vx)<12) & ((py + vy)>=0) & ((py + vy)<8)) {
			
			if ((board[px + vx][py + vy] == 0)) {
				check = true;
			}
			
			if ((board[px][py] == 11) & (board[px + vx][py + vy] == 13)) {
				check = true;
			}
			
			if ((board[px][py] == 13) & (board[px + vx][py + vy] == 14)) {
				check = true;
			}
			
			if ((board[px][py] == 12) & (board[px + vx][py + vy] == 14)) {
				check = true;
			}
			
			if ((board[px][py] == 14) & (board[px + vx][py + vy] == 12)) {
				check = true;
			}
			
			if ((board[px][py] == 26) & (board[px + vx][py + vy] != 26)) {
				check = true;
			}
			
			if (check) {
				
				if (board[px + vx][py + vy] != 0) {
					if (board[px][py] == 26) {
						board[px + vx][py + vy] = 0;
					} else {
						if (board[px][py] == 11 | board[px][py] == 13) {
							board[px + vx][py + vy] = 30;
						}
						
						if (board[px][py] == 12 | board[px][py] == 14) {
							board[px + vx][py + vy] = 29;
						}
					}
				} else {
					// A move into an empty cell carries the block's code over unchanged.
					board[px + vx][py + vy] = board[px][py];
				}
				board[px][py] = 0;
				
			}
		}
	}
	
	protected final void keyReleased(int key) {
		
	}



}
