/*
 * Draws a string at a baseline point, aligned right, centred or left of that point, and can wrap
 * it into several lines. layout measures the text with the current font and sets the bounds
 * relative to the point, widened by padding. Once wrap is given a real width, it splits the text
 * at spaces into child TextLabels, one per line, stacks them centred vertically on the point and
 * sets the bounds to the full wrap width. The font, alignment and padding setters rerun layout,
 * which rewraps at the stored width, and draw hands each line to its child whenever lines exist.
 */
package com.zenvevo.meat;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A render-ready component of a text label, to justify, wrap, etc.
 * Lines of this type are laid out to fit a container of a definite width.
 */
public class TextLabel implements Drawable 
{
    private String text;
    /**
     * 0x7FFFFFFF means no wrap width. wrap returns at once for it, so the child labels built for
     * single lines never wrap again.
     */
    private int maxWidth = 0x7FFFFFFF;
    private int width = 0;
    private int xOffset = 0;
    private int lineCount = 0;
    
    private int[] offset = new int[2];
    private int baseline = 0;
    private int descent = 0;
    private int[] bounds = new int[4];
    
    public static Font DEFAULT_FONT = Font.getFont(Font.FACE_PROPORTIONAL,
                                            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int[] DEFAULT_COLOR = GameCanvas.WHITE;
    public static int[] DEFAULT_PADDING = new int[4];
    // 1 aligns right, 2 centres, anything else aligns left
    public static int DEFAULT_ALIGN = 2;
    public static int DEFAULT_LINE_GAP = 0;
    
    private Font font = DEFAULT_FONT;
    private int[] color = DEFAULT_COLOR;
    private int align = DEFAULT_ALIGN;
    private int lineGap = DEFAULT_LINE_GAP;
    /**
     * Padding is read as top, left, bottom, right: indexes 0 and 2 extend the height, and indexes
     * 1 and 3 extend the width.
     */
    private int[] padding = DEFAULT_PADDING;
    private int[] background = null;
    
    private int baseY=0;
    private static Graphics currentGraphics;
    private Vector lines;
    private int limit=0x7FFFFFFF;
    
    /**
     * Creates a new instance of TextLabel for the given text.
     */
    public TextLabel(String text) 
    {
        this.text = text;
        layout();
    }
    
    public void setAlign(int align) {
        this.align = align;
        layout();
    }
    
    public void setFont(Font font) 
    {
        this.font = font;
        layout();
    }
    
    /**
     * Child lines receive the colour as passed in and apply the same palette mapping themselves.
     */
    public void setColor(int[] color) {
        // palette mode 1 is black and white
        if (GameCanvas.paletteMode == 1) {
            if (color[0]+color[1]+color[2] >350)
                this.color = GameCanvas.WHITE;
            else
                this.color = GameCanvas.BLACK;
        }
        else this.color = color;
        if (lines != null) {
            for (Enumeration e=lines.elements(); e.hasMoreElements();) {
                ((TextLabel)e.nextElement()).setColor(color);
            }
        }
        
    }
    
    public void setBackground(int[] rgb) {
        if (GameCanvas.paletteMode == 1) {
            if (rgb[0]+rgb[1]+rgb[2] >350)
                this.background = GameCanvas.WHITE;
            else
                this.background = GameCanvas.BLACK;
        } else
            this.background = rgb;
    }
    
    
    /**
     * A single-line label draws its text at its own baseY, which wrap sets for each child line. A
     * wrapped label draws only its background and leaves the text to its children at the same
     * point.
     */
    public final boolean draw(Graphics g, int x, int y) 
    {
        //TODO would be nice to pass the graphics obj at construction time
        currentGraphics = g;
        
        if (background != null) 
        {
            g.setColor(background[0], background[1], background[2]);
            g.fillRect(x+bounds[0]+offset[0], y+bounds[1]+offset[1],
                bounds[2],bounds[3]);
        }
        if (lines == null) 
        {
            g.setFont(font);
            g.setColor(color[0], color[1], color[2]);

            g.drawString(text, x + xOffset + offset[0],
                    y+baseY+ offset[1],Graphics.LEFT|Graphics.BASELINE);
        } 
        else 
        {
            for (Enumeration e=lines.elements(); e.hasMoreElements();) {
                TextLabel label = (TextLabel)e.nextElement();
                label.draw(g,x,y);
            }
        }
        return true;
    }
    
    public int[] getBounds() 
    {
        return bounds;
    }

    public void update() {
    }
    
    public int[] getRect() 
    {
        return bounds;
    }
    
    /**
     * Centring rounds the width down to an even number, so the text spans -width/2 to +width/2: a
     * 51-pixel string gets xOffset -25 and width 50. The bounds start at the text's left edge and
     * at the top of the ascent, above a baseline at y 0.
     */
    private void layout() 
    {
        width = font.stringWidth(text);
        int h = font.getHeight();
        baseline = font.getBaselinePosition();

        descent = h - baseline;

        switch (align) {
            case 1:
                xOffset = -width;
                break;
            case 2:
                xOffset = -(width/2);
                width = -2* xOffset;
                break;
            default:
                xOffset = 0;
        }

        bounds[0] = xOffset-padding[1];
        bounds[1] = - baseline - padding[0];
        bounds[2] = width + padding[1]+padding[3] ;
        bounds[3] = baseline + descent + padding[0]+ padding[2];
    
        wrap(this.maxWidth);
    }
    
    /**
     * Also moves every child line, so a wrapped label shifts as a whole.
     */
    public void setOffset(int x, int y) 
    {
        offset[0] = x;
        offset[1] = y;
        layoutLines();
    }

    public void setPadding(int[] rect)
    {
        this.padding = rect;
        layout();
    }
    
    /**
     * Non-positive widths, the no-limit value and empty text return without changing any existing
     * lines. Text is cut at every space, so runs of spaces give empty tokens. Each line takes
     * tokens while the line plus a space and the next token measures under maxWidth, and always
     * takes at least one, so a word wider than the limit gets a line of its own. Lines carry a
     * leading space from the separator, and a "\n" token met at the start of a line adds a blank
     * line.
     */
    public void wrap(int maxWidth) 
    {
        if( maxWidth <= 0 || maxWidth == 0x7FFFFFFF || text.equals(""))
            return;
        
        this.maxWidth = maxWidth;

        lines = new Vector();
        
        StringBuffer line = new StringBuffer();
        Vector tokens = new Vector();
        
        for (int k=0; k<text.length(); k++)
        {
            StringBuffer a = new StringBuffer();
            for (; k<text.length()&&text.charAt(k)!=' '; k++)
            {
                a.append(text.charAt(k));
            }
        
            tokens.addElement(a.toString());
        }
        
        Enumeration en = tokens.elements();
        String next = en.nextElement().toString();
        
        
        while (true) 
        {
            if (!next.equals("\n"))
            {
                while (font.stringWidth(line+" "+next) < maxWidth || 
                    line.length()==0) 
                {
                    line.append(' ');
                    line.append(next);
                    if (en.hasMoreElements())
                        next = en.nextElement().toString();
                    else {
                        next = null;
                        break;
                    }
                }
            }
            else
            {
                line = new StringBuffer(" ");
                if (en.hasMoreElements())
                    next = en.nextElement().toString();
                else
                    next = null;
            }
            TextLabel label = new TextLabel(line.toString());
        
            lines.addElement(label);
            if (next==null)
                break;
            
            line = new StringBuffer();
        }
            
        // Lines are spaced by baseline plus descent plus lineGap, starting half the block above
        // the point: three 20-pixel lines get baselines at -30, -10 and 10.
        int lineHeight = baseline + descent + lineGap;
        int y = -(lineHeight*lines.size()/2);
        
        for (Enumeration e=lines.elements(); e.hasMoreElements();) 
        {
            TextLabel label = (TextLabel)e.nextElement();
            label.setBaseY(y);
            label.setFont(this.font);
            label.setAlign(this.align);
            label.setColor(this.color);
            y+=lineHeight;
        }

        // The wrapped bounds always span maxWidth, placed by alignment in the same way as
        // single-line text, whatever the actual widths of the lines.
        switch(this.align)
        {
            case 1:
                bounds[0] = -maxWidth;
                break;
            case 2:
                bounds[0] = -(maxWidth/2);
                break;
            default:
                bounds[0]= 0;
        }
        bounds[0] =  bounds[0]-padding[1];
        bounds[1] = -((lineHeight*lines.size()/2)) - baseline - padding[0];
        bounds[2] = maxWidth + padding[1]+padding[3] ;
        bounds[3] = lineHeight*lines.size() + padding[0]+ padding[2];
        
        layoutLines();
    }

    void setBaseY(int y) {
        baseY = y;
    }
    private void layoutLines() 
    {
        if (lines==null)
            return;
        for (Enumeration e=lines.elements(); e.hasMoreElements();) 
        {
            TextLabel label = (TextLabel)e.nextElement();
            label.setOffset(offset[0], offset[1]);
        }
    }

}
