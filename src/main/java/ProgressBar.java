/*
 * Draws a horizontal progress bar on a Canvas, using double buffering. setValue clamps the value
 * to [minValue, maxValue], turns it into a count of filled segments and redraws at once. paint
 * draws the beveled frame and track, then paintFill draws a solid fill across that fraction of the
 * inner track. reshape recomputes segmentCount from the width and makes a new offscreen image that
 * flushBuffer paints into and copies to the screen.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class ProgressBar extends Canvas {
	public Color fillColor;
	public int minValue;
	public Color highlightColor;
	public Color edgeColor;
	private int marginX;
	/**
	 * Always at least 1 once reshape has run; 10 until then.
	 */
	private int segmentCount;
	public Color lightEdgeColor;
	private int segmentWidth;
	public int value;
	private int marginY;
	private int segmentGap;
	public Color trackColor;
	private Image offscreenImage;
	private int segmentHeight;
	public int maxValue = 100;
	public Color shadowColor;
	/**
	 * Ranges from 0 to segmentCount; paintFill uses it as the fill fraction.
	 */
	private int filledSegments;

	// draws the bar into the offscreen image and copies it to the screen
	public void flushBuffer() {
		Dimension size = size();
		try {
			if (offscreenImage == null && size.width > 0 && size.height > 0) {
				offscreenImage = createImage(size.width, size.height);
	                }
	                Graphics offscreenGraphics = offscreenImage.getGraphics();
	                Graphics screenGraphics = getGraphics();
	                offscreenGraphics.clipRect(0, 0, size.width, size.height);
	                offscreenGraphics.setFont(getFont());
	                // The image is cleared to the background first, so a shorter fill does not
	                // leave the old one showing.
	                offscreenGraphics.setColor(getBackground());
	                offscreenGraphics.fillRect(0, 0, size.width, size.height);
	                offscreenGraphics.setColor(screenGraphics.getColor());
	                paint(offscreenGraphics);
	                screenGraphics.clipRect(0, 0, size.width, size.height);
	                screenGraphics.drawImage(offscreenImage, 0, 0, this);
	                offscreenGraphics.dispose();
	                screenGraphics.dispose();
	        } catch (Exception exception) {
		}
	}

	public int getValue() {
		return value;
	}

	public Dimension minimumSize() {
		// One segment plus the margins: 35 by 50 with the defaults.
		return new Dimension(2 * marginX + segmentWidth, 2 * marginY + segmentHeight);
	}

	public boolean handleEvent(Event event) {
		// Every event is reported as handled, so none pass on to the parent.
		return true;
	}

	public void setValue(int newValue) {
		if (newValue < minValue) {
			value = minValue;
			filledSegments = 0;
		} else if (newValue > maxValue) {
			value = maxValue;
			filledSegments = segmentCount;
		} else {
			value = newValue;
			// Integer division rounds down. Example: min 0, max 200, 10 segments and value 50 give
			// 10*50/200 = 2 segments.
			filledSegments = (segmentCount * (newValue - minValue)) / (maxValue - minValue);
		}
		flushBuffer();
	}

	public ProgressBar(int min, int max) {
		marginX = 10;
		marginY = 10;
		segmentHeight = 30;
		segmentWidth = 15;
		segmentGap = 2;
		segmentCount = 10;
		fillColor = Color.blue;
		highlightColor = Color.white;
		shadowColor = Color.gray;
		lightEdgeColor = Color.white;
		trackColor = Color.lightGray;
		edgeColor = Color.black;
		maxValue = max;
		minValue = min;
	}

	public void paintFill(Graphics g) {
		Dimension d = size();
		g.setColor(getBackground());
		g.fillRect(marginX + 4, marginY + 4, -2 * marginX + d.width - 6, segmentHeight - 7);
		g.setColor(fillColor);
		// Example: a width of 200 gives an inner track of 174, and 2 of 10 segments fill 348/10 =
		// 34 pixels.
		int fillWidth = (-2 * marginX + d.width - 6) * filledSegments / segmentCount;
		g.fillRect(marginX + 4, marginY + 4, fillWidth, segmentHeight - 7);
	}

	public Dimension preferredSize() {
		return minimumSize();
	}

	public void paint(Graphics g) {
		Dimension dim = size();
		g.setColor(shadowColor);
		g.drawRect(0, 0, dim.width - 3, dim.height - 3);
		g.setColor(lightEdgeColor);
		g.drawRect(1, 1, dim.width - 3, dim.height - 3);
		g.setColor(trackColor);
		g.draw3DRect(marginX, marginY, -2 * marginX + dim.width - 1, segmentHeight, false);
		g.draw3DRect(marginX + 1, marginY + 1, -2 * marginX + dim.width - 3, segmentHeight - 2, false);
		g.drawRect(marginX + 2, marginY + 2, -2 * marginX + dim.width - 5, segmentHeight - 4);
		g.setColor(edgeColor);
		g.drawLine(marginX + 2, marginY + 2, -marginX + dim.width - 4, marginY + 2);
		g.drawLine(marginX + 2, marginY + 2, marginX + 2, marginY + segmentHeight - 3);
		paintFill(g);
	}

	public void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
		// Example: a width of 200 gives (200-20-5)/17 = 10 segments.
		segmentCount = Math.max(1, (-2 * marginX + width - 5) / (segmentWidth + segmentGap));
		if (width > 0 && height > 0)
			offscreenImage = createImage(width, height);
		flushBuffer();
	}
}
