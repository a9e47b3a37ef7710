package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility functions for dates, drawing, images, fonts and string vectors.
 */
public final class AppUtil {

	/**
	 * Caches measureFontDigitOffset results by the OR of face, style and size, so each combination
	 * is rendered once. A failed measurement is cached as 0.
	 */
	private static Hashtable fontDigitOffsets = new Hashtable();

	/**
	 * Moves a day.month.year date back by whole centuries until it is not after the current time.
	 * For example, a date 30 years ahead comes back to 70 years ago. The string must be in the
	 * form parseDate reads, and parse errors propagate.
	 */
	public static String clampDateToPast(String dateString) {
        Date date = parseDate(dateString);
        // read after parseDate, whose time of day is then not later than now's
        Date now = new Date();
		while (date.getTime() > now.getTime()) {
		    dateString = formatDateShifted(date, -100);
		    date = parseDate(dateString);
		}

		return dateString;
	}

	/**
	 * Formats as day.month.year with no zero padding, the form parseDate reads back, adding
	 * yearShift to the year. For example, 5 March shifted by -18 gives 5.3. followed by the year
	 * minus 18.
	 */
	public static String formatDateShifted(Date date, int yearShift) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return new StringBuffer().append(calendar.get(Calendar.DATE)).append(".")
			.append(calendar.get(Calendar.MONTH) + 1).append(".")
			.append(calendar.get(Calendar.YEAR) + yearShift).toString();
	}

	/**
	 * The month is 1-based in the string and becomes Calendar's 0-based value. Fields not set keep
	 * the current time, including the time of day. Without two dots the current time is returned.
	 * Non-numeric parts throw NumberFormatException.
	 */
	public static Date parseDate(String dateString) {
		Calendar calendar = Calendar.getInstance();

		int index1 = dateString.indexOf('.');
		if (index1 != -1) {
			int index2 = dateString.indexOf('.', index1 + 1);
			if (index2 != -1) {
				int date = Integer.parseInt(dateString.substring(0, index1));
				int month = Integer
						.parseInt(dateString.substring(index1 + 1, index2));
				int year = Integer.parseInt(dateString.substring(index2 + 1));

				try {
					calendar.set(Calendar.DATE, date);
					calendar.set(Calendar.MONTH, month - 1);
					calendar.set(Calendar.YEAR, year);
				} catch (Exception ex) {
					// ignore values the calendar rejects
				}
			}
		}

		return calendar.getTime();
	}

	/**
	 * rgb holds 3 bytes per pixel in red, green, blue order and must be at least width * height *
	 * 3 long. Each byte is masked with 0xFF to undo sign extension. Alpha stays 0, but
	 * processAlpha is false, so the image is opaque.
	 */
	private static Image createRgbImage(final int width, final int height,
			final byte[] rgb) {

		final int[] pixels = new int[width * height];
		int ofs = 0;
		for (int i = 0; i < pixels.length; i++) {
			int x = 0;
			x |= (0x000000FF & (rgb[ofs++])) << 16;
			x |= (0x000000FF & (rgb[ofs++])) << 8;
			x |= (0x000000FF & (rgb[ofs++]));
			pixels[i] = x;
		}

		return Image.createRGBImage(pixels, width, height, false);
	}

	/**
	 * Pixels where x + y is even are 0, which is fully transparent because processAlpha is true.
	 * The others take rgbColor, whose top byte is its alpha, so a color without alpha bits is
	 * transparent too.
	 */
	public static Image createCheckerImage(final int width, final int height,
			final int rgbColor) {
		final int[] rgb = new int[width * height];

		int index = 0;
		for (int posy = 0; posy < height; posy++) {
			for (int posx = 0; posx < width; posx++) {
				rgb[index++] = (posx + posy) % 2 == 0 ? 0 : rgbColor;
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}

	/**
	 * Expects 88 * 72 * 3 = 19008 bytes of packed RGB.
	 */
	public static Image decodeImage(byte[] rgb) {
		return createRgbImage(88, 72, rgb);
	}

	/**
	 * Draws a diamond from the bottom row up. Each row widens by one pixel per side until left
	 * reaches x, then narrows. Even sizes lose one, so 6 becomes 5, giving row widths 1, 3, 5, 3,
	 * 1. With filled false only the two end pixels of each row are drawn.
	 */
	public static void drawTapered(final Graphics g, final int x, final int y, int size,
			final int color, final boolean filled) {
		if ((size & 1) == 0) {
			size--;
		}

		int left = x + size / 2;
		int right = left;
		int dir = -1;
		g.setColor(color);
		for (int i = y + size - 1; i >= y; i--) {
			if (filled) {
				g.drawLine(left, i, right, i);
			} else {
				g.drawLine(left, i, left, i);
				g.drawLine(right, i, right, i);
			}

			if (left <= x) {
				dir = -dir;
			}
			left += dir;
			right -= dir;
		}
	}

	/**
	 * Draws one line per pixel across the gradient. When horizontal, vertical lines of the given
	 * height step right across width. Each channel sits in bits 16-23 with 16 fraction bits below,
	 * so steps of less than one level accumulate. For example, red 0 to 255 over 512 lines adds
	 * 0xFF0000 / 512 = 32640, about half a level, per line.
	 */
	public static void drawGradientLine(final Graphics graphics, final int startColor, final int endColor,
			int x, int y, final int width, final int height,
			final boolean horizontal, final boolean useDithering) {

		final int pixel = horizontal ? width : height;
		// Returning here avoids dividing by zero in the step computation.
		if (pixel == 0) {
			return;
		}

		int x1, y1, x2, y2;
		x1 = x;
		y1 = y;
		x2 = horizontal ? x : x + width - 1;
		y2 = horizontal ? y + height - 1 : y;
		final int dx = horizontal ? 1 : 0;
		final int dy = horizontal ? 0 : 1;

		int r = (startColor & 0xFF0000);
		int g = (startColor & 0x00FF00) << 8;
		int b = (startColor & 0x0000FF) << 16;
		final int rDiff = ((endColor & 0xFF0000) - r) / pixel;
		final int gDiff = (((endColor & 0x00FF00) << 8) - g) / pixel;
		final int bDiff = (((endColor & 0x0000FF) << 16) - b) / pixel;

		// color of the middle of the gradient, used for dithering
		final int c2 = ((r + rDiff * pixel / 2) & 0xFF0000)
				+ (((g + gDiff * pixel / 2) & 0xFF0000) >> 8)
				+ (((b + bDiff * pixel / 2) & 0xFF0000) >> 16);

		for (int i = 0; i < pixel; i++) {
			final int c1 = (r & 0xFF0000) + ((g & 0xFF0000) >> 8) + ((b & 0xFF0000) >> 16);

			if (useDithering) {
				// With dithering, even lines use the fixed midpoint color and odd lines the
				// running color.
				graphics.setColor((i & 1) == 0 ? c2 : c1);
			} else {
				graphics.setColor(c1);
			}
			graphics.drawLine(x1, y1, x2, y2);

			x1 += dx;
			x2 += dx;
			y1 += dy;
			y2 += dy;
			r += rDiff;
			g += gDiff;
			b += bDiff;
		}
	}

	/**
	 * Draws (size + 1) / 2 parallel lines starting at the tip, each one pixel longer at both ends
	 * than the last. For example, with size 7 we get size4 = 1 and size2 = 3, and LEFT draws lines
	 * of length 1, 3, 5, 7 at x + 1 to x + 4. Even sizes lose one.
	 */
	public static void drawArrowHead(final Graphics g, final int x, final int y, int size,
			final int color, final int direction) {
		if ((size & 1) == 0) {
			size--;
		}
		final int n = (size + 1) / 2;
		int x0 = x, y0 = y;
		int x1 = x, y1 = y;
		int dx0 = 0, dx1 = 0;
		int dy0 = 0, dy1 = 0;
		int size4 = (size - 1) / 4;
		int size2 = size / 2;

		// direction is a Graphics anchor constant naming the side the tip
		// points to
		switch (direction) {
		// Unknown directions draw as LEFT.
		default:
		case Graphics.LEFT: {
			dx0 = dx1 = 1;
			dy0 = -1;
			dy1 = 1;
			y0 += size2;
			x0 += size4;
			y1 += size2;
			x1 += size4;
			break;
		}
		case Graphics.TOP: {
			dx0 = 1;
			dx1 = -1;
			dy0 = dy1 = 1;
			y0 += size4;
			x0 += size2;
			y1 += size4;
			x1 += size2;
			break;
		}
		case Graphics.RIGHT: {
			dx0 = dx1 = -1;
			dy0 = -1;
			dy1 = 1;
			y0 += size2;
			x0 += size - size4 - 1;
			y1 += size2;
			x1 += size - size4 - 1;
			break;
		}
		case Graphics.BOTTOM: {
			dx0 = 1;
			dx1 = -1;
			dy0 = dy1 = -1;
			y0 += size - 1 - size4;
			x0 += size2;
			y1 += size - 1 - size4;
			x1 += size2;
			break;
		}
		}

		g.setColor(color);
		for (int i = 0; i < n; i++) {
			g.drawLine(x0, y0, x1, y1);
			x0 += dx0;
			y0 += dy0;
			x1 += dx1;
			y1 += dy1;
		}
	}

	/**
	 * Unknown codes map to black, the same as 'N'.
	 */
	public static int colorForCode(char code) {
		switch (code) {
		case 'N':
			return 0x0;
		case 'R':
			return 0xff0000;
		case 'Y':
			return 0xFFFF00;
		case 'M':
			return 0xFF00FF;
		case 'B':
		case 'A': // blue
			return 0x00ff;
		case 'G':
			return 0x00801E;
		case 'P':
			return 0x7F00FF;
		case 'C':
			return 0x00ffff;
		case 'O':
			return 0xFF8000;
		case 'V':
			return 0x96BE0D;
		case 'W':
			return 0xffffff;
		default:
			return 0x0;
		}
	}

	/**
	 * Formats the date/time for display in user interface objects.
	 * 
	 * @param ms the time in milliseconds
	 * @return the formatted date/time
	 */
	public static String formatDateTime(long ms) {
		// Hour and minute are padded to two digits, but day and month are not. For example, 7:04
		// on 5 March gives 5.3., the year, then 07:04.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(ms));

		String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
		if (hour.length() == 1) {
			hour = "0" + hour;
		}

		String minute = "" + cal.get(Calendar.MINUTE);
		if (minute.length() == 1) {
			minute = "0" + minute;
		}

		return new StringBuffer().append(cal.get(Calendar.DATE)).append(".").append(
				cal.get(Calendar.MONTH) + 1).append(".").append(
				cal.get(Calendar.YEAR)).append(" ").append(hour).append(":")
				.append(minute).toString();
	}

	/**
	 * Gives the current day and month 18 years back, in the form parseDate reads.
	 */
	public static String defaultDateString() {
		final Date now = new Date();
		final String dateString = formatDateShifted(now, -18);
		return dateString;
	}

	/**
	 * Gets the ascent (the height from the baseline) of a font.
	 * 
	 * @param f the font
	 * @return the ascent in pixels
	 */
	public static int getFontAscent(final Font f) {
		int ascent = f.getBaselinePosition();

		// if we don't have a usable baseline use a guess
		if (ascent < 2) {
			// For example, a font 16 pixels high gets ascent 12.
			ascent = f.getHeight() * 3 / 4;
		}
		return ascent;
	}

	/**
	 * Returns the y-offset from the top of a font for drawing digits without
	 * whitespace on any side.
	 * 
	 * @param f
	 *            the font used
	 * @return the offset from the top of this font
	 */
	public static int getFontDigitOffset(final Font f) {
		return measureFontDigitOffset(f.getFace(), f.getStyle(), f.getSize());
	}

	/**
	 * Returns the shift that centres the digit's ink within the font height. For example, height
	 * 16 with 3 blank rows above and 5 below gives letter height 8, offset1 4 and a returned
	 * offset of 1.
	 */
	public static int measureFontDigitOffset(int fontFace, int fontStyle,
			int fontSize) {

		final Integer key = new Integer(fontFace | fontStyle | fontSize);
		final Integer hint = (Integer) fontDigitOffsets.get(key);
		if (hint != null) {
			return hint.intValue();
		}

		try {
			// the digit is measured without underlining
			final int fixedStyle = fontStyle & ~Font.STYLE_UNDERLINED;

			final Font f = Font.getFont(fontFace, fixedStyle, fontSize);
			final String d = "0";

			final int height = f.getHeight();
			final Image img = Image.createImage(1, height);
			final Graphics g = img.getGraphics();
			final int charWidth = f.stringWidth(d);
			final int left = -charWidth;

			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 1, height);
			g.setColor(0x000000);
			g.setFont(f);
			// The digit is drawn at every x from -charWidth to 0, so each glyph column passes over
			// the single image column, which then holds every row the digit inks.
			for (int posx = left; posx <= 0; posx++) {
				g.drawString(d, posx, 0, Graphics.LEFT | Graphics.TOP);
			}

			final int[] pixels = new int[height];
			img.getRGB(pixels, 0, 1, 0, 0, 1, height);

			int before = 0;
			int after = 0;
			boolean countingBefore = true;
			final int MASK = 0xFFFFFF;

			// count blank pixels above and below the symbol
			for (int i = 0; i < height; i++) {
				// getRGB includes alpha in the top byte, so only the color bits are compared with
				// white.
				final int value = pixels[i] & MASK;

				if (value == 0xFFFFFF) {
					if (countingBefore) {
						before++;
					} else {
						after++;
					}
				} else {
					countingBefore = false;
				}
			}

			final int letterHeight = height - before - after;
			final int offset1 = (height - letterHeight) / 2;
			final int offset2 = offset1 - before;

			final Integer offset = new Integer(offset2);
			fontDigitOffsets.put(key, offset);
			return offset.intValue();
		} catch (final Exception ex) {
			final Integer value = new Integer(0);
			fontDigitOffsets.put(key, value);
			return 0;
		}
	}

	/**
	 * Nearest-neighbour scaling: a 1x1 clip and an offset draw copy source pixel (x * ow / width,
	 * y * oh / height) to each target pixel. For example, halving a 100-pixel width reads every
	 * second column. This costs width * height drawImage calls, and the result is an immutable
	 * copy.
	 */
	public static Image scaleImage(Image original, int width, int height) {
		final int ow = original.getWidth();
		final int oh = original.getHeight();

		final Image scaled = Image.createImage(width, height);
		final Graphics g = scaled.getGraphics();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int ox = x * ow / width;
				int oy = y * oh / height;

				g.setClip(x, y, 1, 1);
				g.drawImage(original, x - ox, y - oy, Graphics.LEFT | Graphics.TOP);
			}
		}

		return Image.createImage(scaled);
	}

	/**
	 * Joins the strings of a vector, putting the separator between them.
	 */
	public static String joinStrings(Vector str, String sep) {
		final StringBuffer result = new StringBuffer();

		final int stringCount = str.size();
		for (int i = 0; i < stringCount; i++) {
			if (i != 0) {
				result.append(sep);
			}
			String s = (String) str.elementAt(i);
			result.append(s);
		}
		return result.toString();
	}

	/**
	 * Splits a string at each occurrence of the separator.
 	 *
	 * @return a vector of the trimmed parts of "str"; zero-length parts are
	 * skipped
	 */
	public static Vector splitString(String str, String sep) {
		Vector result = new Vector();
		int delim = 0;
		int start = 0;
		int end = 0;

		while (delim != -1) {
			delim = str.indexOf(sep, start);
			end = (delim == -1) ? str.length() : delim;

			if (end != start) {
				result.addElement(str.substring(start, end).trim());
			}
			start = delim + sep.length();
		}

		return result;
	}

	/**
	 * Sorts in place by repeated adjacent swaps until a pass makes none. The sort is stable and
	 * quadratic, ordered by String.compareTo, so ASCII uppercase sorts before lowercase. Elements
	 * must be non-null Strings.
	 */
	public static void sortStrings(final Vector strings) {
		boolean changed = false;
		do {
			changed = false;

			int count = strings.size();
			for (int i = 0; i < count - 1; i++) {
				String s1 = (String)strings.elementAt(i);
				String s2 = (String)strings.elementAt(i + 1);

				if (s1.compareTo(s2) > 0) {
					strings.setElementAt(s2, i);
					strings.setElementAt(s1, i + 1);
					changed = true;
				}
			}

		} while (changed);
	}
}
