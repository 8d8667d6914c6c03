package app.util;

import android.graphics.Insets;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/** An immutable 4-tuple of int values representing View insets. */
public final class InsetsCompat
{

  /**
   * of() returns this instance for all-zero values, so zero insets made through of() are one
   * object.
   */
  public static final InsetsCompat EMPTY = new InsetsCompat(0, 0, 0, 0);
  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  /**
   * The constructor is public, so new InsetsCompat(0, 0, 0, 0) is equal to EMPTY but not the same
   * object.
   */
  public InsetsCompat(int left, int top, int right, int bottom)
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * Creates a new {@link InsetsCompat} with elements taken from {@code insets1}
   * or {@code insets2} whichever is larger.
   *
   * @param insets1 the first insets
   * @param insets2 the second insets
   * @return the new {@link InsetsCompat}
   */
  public static InsetsCompat max(InsetsCompat insets1, InsetsCompat insets2)
  {
    // Each side is taken separately. Example: (10,0,5,0) and (4,8,5,0) give (10,8,5,0).
    return InsetsCompat.of(
        Math.max(insets1.left, insets2.left),
        Math.max(insets1.top, insets2.top),
        Math.max(insets1.right, insets2.right),
        Math.max(insets1.bottom, insets2.bottom));
  }

  /**
   * Returns an instance of {@link InsetsCompat} with the given values.
   *
   * @param left the left insets, in pixels
   * @param top the top insets, in pixels
   * @param right the right insets, in pixels
   * @param bottom the bottom insets, in pixels
   * @return a {@link InsetsCompat} instance with the insets specified
   */
  public static InsetsCompat of(int left, int top, int right, int bottom)
  {
    if(left == 0 && top == 0 && right == 0 && bottom == 0)
    {
      return EMPTY;
    }
    return new InsetsCompat(left, top, right, bottom);
  }

  /**
   * android.graphics.Insets exists from API 29 (Q). Callers below that must not reach this.
   */
  @RequiresApi(Build.VERSION_CODES.Q)
  public static InsetsCompat fromInsets(Insets insets)
  {
    return InsetsCompat.of(insets.left, insets.top, insets.right, insets.bottom);
  }

  @RequiresApi(Build.VERSION_CODES.Q)
  public Insets toInsets()
  {
    return Insets.of(left, top, right, bottom);
  }

  @Override
  public boolean equals(@Nullable Object o)
  {
    if(this == o) return true;
    // The class is final, so this check behaves like instanceof apart from rejecting null.
    if(o == null || getClass() != o.getClass()) return false;
    InsetsCompat insets = (InsetsCompat) o;
    if(bottom != insets.bottom) return false;
    if(left != insets.left) return false;
    if(right != insets.right) return false;
    return top == insets.top;
  }

  @Override
  public int hashCode()
  {
    // Folds the same four fields that equals compares, so equal insets hash alike.
    int result = left;
    result = 31 * result + top;
    result = 31 * result + right;
    result = 31 * result + bottom;
    return result;
  }

  @Override
  public String toString()
  {
    // Example output: Insets{left=1, top=2, right=3, bottom=4}.
    final StringBuilder sb;
    sb = new StringBuilder("Insets{")
    .append("left=").append(left).append(", ")
    .append("top=").append(top).append(", ")
    .append("right=").append(right).append(", ")
    .append("bottom=").append(bottom).append('}');
    return sb.toString();
  }
}
