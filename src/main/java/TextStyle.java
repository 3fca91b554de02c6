/*
 * Bundles the drawing attributes for a run of text: a font with metrics taken from a component,
 * colors, alignment flags and a link type. The component given at construction is kept, used to
 * measure fonts in setFont and the constructors, and passed to every style made by merge and
 * clone. merge layers up to three other styles over this one, attribute by attribute. clone builds
 * a new style from fresh Font and Color objects.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

/** **************************************************************************
*   Text style used in font and color selection.
*   TextStyle holds a font with its metrics, foreground and background
*   colors, alignment flags and a link type.
* ***************************************************************************/
public class TextStyle implements Cloneable
{
    Font       font;
    Color      foreground;
    Color      background;
    /**
     * Derived from font through component and null when the font is null at construction; setFont
     * updates it only for a non-null font.
     */
    FontMetrics  fontMetrics;
    int          alignFlags;
    /**
     * Not set by the constructors and not carried over by merge or clone; the same holds for
     * fallbackFont.
     */
    Color        selectionColor;
    int          linkType;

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

    public final void setAlignFlags(final int i)
    {
        alignFlags = i;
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

        // Each attribute takes the first set value from add, then def, then bb, then this style,
        // where null or zero counts as unset. Example: add sets only a foreground and def sets a
        // font and align 2, so the result takes add's foreground, def's font and alignment, and
        // its background and link from bb or this style. Because zero means unset, an overlay
        // cannot force alignFlags or linkType back to 0.
        Font f = null;
        Color fg = null;
        Color bg = null;
        int align = 0;
        int link = 0;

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

        if (add != null && add.alignFlags != 0)
        {
            align = add.alignFlags;
        }
        else if (def != null && def.alignFlags != 0)
        {
            align = def.alignFlags;
        }
        else if (bb != null && bb.alignFlags != 0)
        {
            align = bb.alignFlags;
        }
        else
        {
            align = alignFlags;
        }

        if (add != null && add.linkType != 0)
        {
            link = add.linkType;
        }
        else if (def != null && def.linkType != 0)
        {
            link = def.linkType;
        }
        else if (bb != null && bb.linkType != 0)
        {
            link = bb.linkType;
        }
        else
        {
            link = linkType;
        }

        // The result shares the chosen Font and Color objects by reference and gets fresh metrics
        // from the constructor.
        return new TextStyle(component, f, fg, bg, align, link);
    }


    /**
     * Builds a new Font from name, style and size and a new Color from RGB, so the copy shares no
     * font or color object; only the component is shared.
     */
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

        return new TextStyle(component, f, fg, bg, alignFlags, linkType);
    }


    public TextStyle(
            final Component comp,
            final Font f, final Color fg, final Color bg, final int align, final int link)
    {
        // The five-argument constructor resets linkType to 0, so link is assigned after the
        // delegation.
        this(comp, f, fg, bg, align);
        linkType = link;
    }


    /**
     * comp must be non-null whenever f is non-null, because the metrics are taken from it.
     */
    public TextStyle(
        final Component comp, final Font f, final Color fg, final Color bg, final int align)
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
        alignFlags = align;

        component = comp;

        linkType = 0;
    }


    protected void finalize() 
    {
        // Only drops references; nothing else is released.
        font = null;
        fontMetrics = null;
        foreground = null;
        background = null;

        component = null;
   }


}
