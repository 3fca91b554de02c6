/*
 * Shows text wrapped by TextWrapper at 76 characters, in 12-point plain Dialog, with a rectangle
 * drawn around it. preferredSize and paint both split the text at newlines and measure with the
 * same metrics, so the reported size matches what is drawn. StringTokenizer skips empty pieces, so
 * consecutive newlines produce no blank line.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

/**
 * Draws a multi-line text, wrapped at 76 characters, to a canvas
 * with a frame around it.
 *
 * @see WarningDialog
 *
 */
class TextCanvas extends Canvas  
{String text="";
 TextCanvas(String text)
 {font = new Font ("Dialog", Font.PLAIN, 12);
  setFont(font);
  metrics = getFontMetrics(font);
  this.text = new TextWrapper(text, 76).toString();
 }

 Font font;
 FontMetrics metrics;
 

 public Dimension minimumSize()
 {return preferredSize();
 } 
 public Dimension preferredSize()
 {if (metrics == null)
   return new Dimension (0, 0);
  StringTokenizer st = new StringTokenizer (text, "\n");
  int width = 0;
  // Height is the max ascent plus one line height per line plus 6: with an ascent of 12, a line
  // height of 15 and two lines, 12+30+6 gives 48. Width is the widest line plus 16.
  int height = metrics.getMaxAscent();
  int lineHeight = metrics.getHeight();
  while (st.hasMoreTokens())
   {String line = st.nextToken(); 
    width = Math.max (width, metrics.stringWidth(line) + 10);
    height += lineHeight;
   }  
  width += 6;
  height += 6;
  return new Dimension (width, height);
 }

 public void paint (Graphics g)
 {if (metrics == null)
   return;
  StringTokenizer st = new StringTokenizer (text, "\n");
  int height = metrics.getMaxAscent() + 3;
  int lineHeight = metrics.getHeight(); 
  String line, longest="";
  while (st.hasMoreTokens())
   {line = st.nextToken(); 
    // The longest line is kept only to size the frame drawn after the loop.
    if (longest.length() == 0)
      longest = line;
     else
      if (line.length() > longest.length())
        longest = line; 
    g.drawString(line, 8, height);
    height += lineHeight;
   }
   g.drawRect(0, 0, metrics.stringWidth(longest) + 9 + 5, height);
 }
}
