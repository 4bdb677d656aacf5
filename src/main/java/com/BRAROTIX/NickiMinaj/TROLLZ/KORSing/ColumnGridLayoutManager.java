/*
 * Extends a GridLayoutManager so that it can raise its column count to fit the width of the
 * RecyclerView it is attached to. setSpanCount records the requested base count in columnCount.
 * Attaching, and a one-shot layout listener, apply an adjusted count through the superclass
 * without changing that base. When the view has no width yet, the listener waits for the first
 * layout and recomputes. ThemeAttributes decides whether adjustment happens and supplies the
 * reference width it aims at.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
  extends GridLayoutManager
{
  /**
   * Base count requested through setSpanCount; the adjusted count is never stored here.
   */
  protected int columnCount;
  /**
   * Weak so that a detached view is not kept alive; it is cleared on detach, and computeSpanCount
   * then returns the base count.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
  
  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }
  

  /**
   * Returns columnCount unchanged when detached, not yet measured, or when the theme turns
   * adaptive columns off; otherwise it searches upward and never returns fewer columns than the
   * base.
   */
  protected final int computeSpanCount(int columnCount)
  {
    RecyclerView recyclerView = this.recyclerRef.get();
    if (recyclerView == null)
    {
      return columnCount;
    }
    
    int containerWidth = recyclerView.getWidth();
    
    // Not laid out yet: recompute once the width is known.
    if (containerWidth == 0)
    {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
      
      return columnCount;
    }
    
    Context context = recyclerView.getContext();
    if (ThemeAttributes.hasAdaptiveColumns(context))
    {
      // Try up to nine extra columns and keep the count whose column width
      // is closest to the reference column width.
      // Example: a reference width of 1200 and 3 columns give a 400 px target. A 1600 px container
      // tries 3 (533, diff 133), 4 (400, diff 0) and 5 (320, diff 80), then stops and keeps 4.
      int targetColumnWidth = ThemeAttributes.getReferenceWidth(context) / columnCount;
      int bestDiff = Integer.MAX_VALUE;
      int bestSpanCount = columnCount;
      int lastDiff = Integer.MAX_VALUE;
      
      for (int adjustment = 0; adjustment < 9; adjustment++) {
        int adjustedSpanCount = columnCount + adjustment;
        int diff = Math.abs(containerWidth / adjustedSpanCount - targetColumnWidth);
        if (diff < bestDiff) {
          bestSpanCount = adjustedSpanCount;
          bestDiff = diff;
        }
        else if (diff > lastDiff) {
          break;
        }
        lastDiff = diff;
      }
      return bestSpanCount;
    }
    
    return columnCount;
  }
  

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    this.recyclerRef = new WeakReference<>(recyclerView);
    // The adapted count bypasses setSpanCount, so columnCount keeps the base count.
    super.setSpanCount(computeSpanCount(this.columnCount));
  }
  

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(recyclerView, recycler);
    this.recyclerRef = new WeakReference<>(null);
  }
  

  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    this.columnCount = spanCount;
  }
  
  /**
   * Removes itself on the first layout and then reapplies the adjusted count; if the width is
   * still 0, computeSpanCount registers a new listener.
   */
  protected final class SpanCountLayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;
    
    public SpanCountLayoutListener(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }
    
    @Override
    public final void onGlobalLayout()
    {
      RecyclerView recyclerView = this.recyclerView;
      // Below API 16 only the older removeGlobalOnLayoutListener name exists for the same removal.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      

      ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
    }
  }
}
