/*
 * Blends ARGB colors with integer arithmetic and replaces a color's alpha byte.
 */
package app.util;

import android.graphics.Color;

/** Provides basic methods for composing colors. */
public final class CompositeColors
{

  public static final ThreadLocal<double[]> DOUBLE_BUFFER = new ThreadLocal<>();

  public static int compositeOver(int foregroundColor, int backgroundColor)
  {
    int bgAlpha = Color.alpha(backgroundColor);
    int fgAlpha = Color.alpha(foregroundColor);
    // Combined alpha: fg 128 over bg 128 gives 255 - 127*127/255 = 192, and an opaque background
    // always gives 255.
    int a = 255 - (255 - fgAlpha) * (255 - bgAlpha) / 255;
    int r = blendChannel(Color.red(foregroundColor), fgAlpha, Color.red(backgroundColor), bgAlpha, a);
    int g = blendChannel(Color.green(foregroundColor), fgAlpha, Color.green(backgroundColor), bgAlpha, a);
    int b = blendChannel(Color.blue(foregroundColor), fgAlpha, Color.blue(backgroundColor), bgAlpha, a);
    return Color.argb(a, r, g, b);
  }

  public static int blendChannel(int fg, int fa, int bg, int ba, int a)
  {
    // Guards the divide when both colors are fully transparent. Example: fg 255 at alpha 128 over
    // bg 0 at alpha 255, with a 255, gives 255*255*128/(255*255) = 128.
    if(a == 0) { return 0; }
    return (fg * 255 * fa + (bg * ba * (255 - fa))) / (a * 255);
  }

  public static int withAlpha(int baseColor, int alpha)
  {
    if(alpha < 0 || alpha > 255)
    {
      throw new IllegalArgumentException("alpha must be between 0 and 255.");
    }
    return (baseColor & 0x00ffffff) | (alpha << 24);
  }
}
