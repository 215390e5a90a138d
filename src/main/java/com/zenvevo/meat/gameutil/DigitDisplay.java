package com.zenvevo.meat.gameutil;

import com.zenvevo.meat.Animation;
import com.zenvevo.meat.FixedMath;
import com.zenvevo.meat.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * A type of Sprite that uses an Animation to draw a number on the
 * screen.
 * 
 */
public class DigitDisplay extends Sprite {

  /** The number of digits that will be displayed */
  protected int digits;

  /** Ten to the power of the number of digits. */
  protected int maxValue;

  /** The initial position of this sprite. */
  protected int[] startPosition = new int[2];

  /** The current value that is displayed. */
  protected int currentValue;

  /** Horizontal offset of the first digit. */ 
  protected int offsetX;
  
  /**
   * The width of each individual digit, taken from the width of the
   * animation frame.
   * 
   */
  protected int digitWidth;

  /** The reused world bounds. */
  protected int[] bounds = new int[4];

  /** The last value passed to setValue. */
  private int lastValue = 0;

  /** When 1 in MODE_BLANK_LEADING, hidden leading zeros still take up space. */
  private int pendingFlag = 0;
  
  public static int MODE_NORMAL = 0;
  
  public static int MODE_BLANK_LEADING = 1;
  
  public static int MODE_FIXED_WIDTH = 2;
  
  public static int MODE_ALIGN_RIGHT = 3;
  
  /** How leading zeros are drawn. */
  private int mode = MODE_NORMAL;
  
  /** MODE_FIXED_WIDTH wraps values past the maximum; other modes clamp them. */
  private int wrapMode = MODE_FIXED_WIDTH;
  
  /**
   * Initializes the Digit Display sprite at (x, y) with the specified
   * number of digits.
   *
   * @param x  the x position of the sprite
   * @param y  the y position of the sprite
   * @param digits  the number of digits this Digit Display sprite contains.
   * @param actor  the Animation for this Digit Display sprite.
   */
  public DigitDisplay(int x, int y, int digits, Animation actor) {
    super(x, y);
    setActor(actor);
    getActor().stop();
    // maxValue is 10 to the number of digits, so 3 digits show 0 to 999.
    maxValue = FixedMath.pow(10, digits);
    this.digits = digits;
    startPosition[0] = x;
    startPosition[1] = y;
    currentValue = 0;
    getActor().initFrameRect();
    digitWidth = getActor().getBounds()[2];
    bounds[2] = digitWidth * digits;
    bounds[3] = getActor().getBounds()[3];
    
    // Clearing this single bit of flags is kept as set by the Sprite base class.
    flags &= 0xfbff;
  }

  /**
   * Assigns a numerical value to be displayed by this DigitDisplay.
   * 
   * @param value  the value to be displayed
   */
  public void setValue(int value) {
    lastValue = value;
    if(wrapMode == MODE_FIXED_WIDTH) {
      // Fixed-width wrapping keeps the low digits: 1234 on 3 digits shows 234; other modes clamp
      // it to 999.
      currentValue = value % maxValue;      
    } else {
      currentValue = value;
      if(currentValue >= maxValue)
        currentValue = maxValue - 1;
    }
    // Negative values, which the modulo can also yield, show as zero.
    if(currentValue < 0) currentValue = 0;
  }
  
  /**
   * Draws the current value one digit frame at a time.
   * @param g  the container to display the current frame in.
   */
  public boolean drawActor(int x, int y, Graphics g) {
    // d starts at the highest digit's place value and drops tenfold, so digits are drawn from left
    // to right.
    int d = maxValue / 10;
    int c = currentValue;
    int q = 0;
    x += offsetX;
    while(d >= 1) {
      q = c / d;
      c -= (q * d);
      if(mode != MODE_NORMAL && d != 1 &&
         currentValue < d * 10 && q <= 0) {
        // Skipped zeros only take up space in blank-leading mode with the pending flag set;
        // otherwise the number shifts left.
        if(mode == MODE_BLANK_LEADING && pendingFlag == 1) {
          x += digitWidth;  
        }
      } else {
        getActor().setFrame(q);
        getActor().paint(g, x, y);
        x += digitWidth;
      }
      d /= 10;
    }

    return true;
  }

  /**
   * Returns the world bounds of this object in the form
   * [x, y, width, height].
   * 
   * @return The world bounds of this Sprite.
   */
  public int[] getWorldBounds() {
    if(bounds == null) bounds = new int[4];
    bounds[0] = position[0] + getActor().getBounds()[0];
    bounds[1] = position[1] + getActor().getBounds()[1];
    bounds[2] = (digits * digitWidth);
    bounds[3] = getActor().getBounds()[3];
    return bounds;
  }

}
