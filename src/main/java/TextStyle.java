import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

/** **************************************************************************
*   Text style used in font and color selection.
*   TextStyle holds a font with its metrics, foreground and background
*   colors, an indent and extra spacing.
* ***************************************************************************/
public class TextStyle implements Cloneable
{
    Font       font;
    Color      foreground;
    Color      background;
    FontMetrics  fontMetrics;
    int          indent;
    Color        selectionColor;
    int          extraSpacing;

    Font         fallbackFont;

    Component  component;

        /** -------------------------------------------------------------------
         *  Setters for the style values.
         */
    public final void setFont(final Font f)
    {
        font = f;
        
        if (font != null) 
        {
            fontMetrics = component.getFontMetrics(font);
        }
    }

    public final void setBackground(final Color c)
    {
        background = c;
    }

    public final void setForeground(final Color c)
    {
        foreground = c;
    }

    public final void setIndent(final int i)
    {
        indent = i;
    }


    /** Values set in add win over def, def over bb, bb over this style.
     */
    final TextStyle merge(
        final TextStyle bb, final TextStyle def, final TextStyle add)
    {
        /*
         *  If the extra styles are all blank, return the original.
         */
        if (add == null && def == null && bb == null)
            return this;

        Font f = null;
        Color fg = null;
        Color bg = null;
        int ind = 0;
        int spacing = 0;

        if (add != null && add.font != null)
        {
            f = add.font;
        }
        else if (def != null && def.font != null)
        {
            f = def.font;
        }
        else if (bb != null && bb.font != null)
        {
            f = bb.font;
        }
        else
        {
            f = font;
        }

        if (add != null && add.foreground != null)
        {
            fg = add.foreground;
        }
        else if (def != null && def.foreground != null)
        {
            fg = def.foreground;
        }
        else if (bb != null && bb.foreground != null)
        {
            fg = bb.foreground;
        }
        else
        {
            fg = foreground;
        }

        if (add != null && add.background != null)
        {
            bg = add.background;
        }
        else if (def != null && def.background != null)
        {
            bg = def.background;
        }
        else if (bb != null && bb.background != null)
        {
            bg = bb.background;
        }
        else
        {
            bg = background;
        }

        if (add != null && add.indent != 0)
        {
            ind = add.indent;
        }
        else if (def != null && def.indent != 0)
        {
            ind = def.indent;
        }
        else if (bb != null && bb.indent != 0)
        {
            ind = bb.indent;
        }
        else
        {
            ind = indent;
        }

        if (add != null && add.extraSpacing != 0)
        {
            spacing = add.extraSpacing;
        }
        else if (def != null && def.extraSpacing != 0)
        {
            spacing = def.extraSpacing;
        }
        else if (bb != null && bb.extraSpacing != 0)
        {
            spacing = bb.extraSpacing;
        }
        else
        {
            spacing = extraSpacing;
        }

        return new TextStyle(component, f, fg, bg, ind, spacing);
    }


    public synchronized Object clone()
    {
        Font f = null;
        Color fg = null;
        Color bg = null;

        if (font != null)
            f = new Font(font.getName(), font.getStyle(), font.getSize());

        if (foreground != null)
            fg = new Color(foreground.getRGB());

        if (background != null)
            bg = new Color(background.getRGB());

        return new TextStyle(component, f, fg, bg, indent, extraSpacing);
    }


    public TextStyle(
            final Component comp,
            final Font f, final Color fg, final Color bg, final int ind, final int spacing)
    {
        this(comp, f, fg, bg, ind);
        extraSpacing = spacing;
    }


    public TextStyle(
        final Component comp, final Font f, final Color fg, final Color bg, final int ind)
    {
        font = f;
        if (font != null) 
        {
            fontMetrics = comp.getFontMetrics(font);
        }
        else
            fontMetrics = null;
        background = bg;
        foreground = fg;
        indent = ind;

        component = comp;

        extraSpacing = 0;
    }


    protected void finalize() 
    {
        font = null;
        fontMetrics = null;
        foreground = null;
        background = null;

        component = null;
   }


}
