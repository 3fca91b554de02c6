/*
 * Wraps text in place by turning spaces into newlines once a line runs past wrapAt characters.
 * Each replaced position is recorded, so restoreSpaces can undo the wrap before wrapping again.
 */
import java.util.Enumeration;
import java.util.Vector;

class TextWrapper {
    char chars[];
    Vector wrapPositions;

    public int length() {
        return chars.length;
    }

    public void restoreSpaces() {
        // Puts a space back at each recorded position and drops the list, so a second call does
        // nothing.
        if (wrapPositions == null)
            return;

        Enumeration sp = wrapPositions.elements();

        while (sp.hasMoreElements()) {
            Integer val = (Integer) sp.nextElement();

            chars[val.intValue()] = ' ';
        }

        wrapPositions = null;
    }

    public String toString() {
        return String.valueOf(chars);
    }

    public void wrap(int wrapAt) {
        int last = 0, lastSpace = -1;

        if (wrapPositions != null)
            restoreSpaces();

        wrapPositions = new Vector();

        // last counts characters since the last newline, and lastSpace is the latest space on the
        // current line.
        for (int c = 0; c < chars.length; c++) {
            if (chars[c] == ' ')
                lastSpace = c;

            // For example, "aaa bbb ccc" with wrapAt 5 becomes "aaa\nbbb\nccc". Scanning resumes
            // at the new newline, which resets the count. A space at index 0 is never used.
            if (last > wrapAt && lastSpace > 0) {
                // A space directly before a newline is left alone, and the scan skips past that
                // newline.
                if (lastSpace + 1 < chars.length && chars[lastSpace + 1] == '\n') // take no action if newline preceded by space
                {
                    c++;
                    last = 1;
                    lastSpace = -1;
                    continue;
                }

                chars[lastSpace] = '\n';
                c = lastSpace;

                Integer val = new Integer(c);

                // A position that repeats undoes every replacement and stops, leaving the text
                // unwrapped.
                if (wrapPositions.contains(val)) // text just will not wrap within boundaries
                {
                    lastSpace = -1;
                    restoreSpaces();
                    break;
                }
                wrapPositions.addElement(val);
            }

            if (chars[c] == '\n') {
                last = 0;
                lastSpace = -1;
            }

            last++;
        }
    }

    TextWrapper(String s, int wrapAt) {
        chars = s.toCharArray();

        // Text is wrapped as soon as the object is built.
        wrap(wrapAt);
    }
}
