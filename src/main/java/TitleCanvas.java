/*
 * Shows a centred title image with one credit line under it that fades in, holds, fades out and
 * moves on to the next, wrapping at the end. Its own thread updates the fade every 30 ms and
 * repaints.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleCanvas extends Canvas implements Runnable {
	
	Image titleImage;
	
	String[] credits = {"BETA VERSION","J2ME Version:","Alex Morgan","Original Game Idea:", "Sam Carter", "Levels:", "levelsmith", "", "www.puzzlegame.example", ""};
	
	int creditIndex = 0;
	int fade = 0;
	int fadeStep = 20;
	int holdTimer = 1;

	public final void run() {
		while (true) {
			update();
			repaint();
			
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * fade rises 20 per tick and is clamped to 255 on the 13th tick; it then holds for 60 ticks
	 * and falls 20 per tick until it drops below zero (255-260) and the next line starts. That
	 * makes about 86 ticks, or roughly 2.6 s, per line.
	 */
	final void update() {
		fade += fadeStep;
		if (fade < 0) {
			creditIndex++;
			if (creditIndex == credits.length) {
				creditIndex = 0;
			}
			
			fade = 0;
			fadeStep = 20;
		} else if (fade > 255) {
			fade = 255;
			fadeStep = 0;
			holdTimer = 60;
		} else if (fade == 255) {
			holdTimer--;
			if (holdTimer == 0) {
				fadeStep = -20;
			}
		}
		
	}
	
	public TitleCanvas() {
		try {
			titleImage = Image.createImage("/title.png");
		} catch (IOException e) {}
		
		Thread t = new Thread(this);
		t.start();
	}
	
	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
				
		int xpos, ypos;
		xpos = this.getWidth() >> 1;
		ypos = this.getHeight() >> 1;
		
		g.drawImage(titleImage, xpos, ypos - (g.getFont().getHeight() / 2), Graphics.HCENTER | Graphics.VCENTER);
		// fade in every channel draws the text as a grey from black to white.
		g.setColor(fade | (fade << 8) | (fade << 16));
		g.drawString(credits[creditIndex], xpos, ypos + (titleImage.getHeight() / 2) - (g.getFont().getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
	}
		
}
