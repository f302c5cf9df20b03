/*
 * Tab strip with an overflow image button at index 0, followed by a horizontal scroll view whose
 * inner linear layout holds the tabs. Tabs are added, removed and cleared in that container.
 * setTabIndex selects one tab, deselects the rest and smoothly scrolls to center the chosen one.
 * Clicks and long clicks on the overflow button go to forwarders built on this host.
 * setOnClickListener stores its listener in a field rather than attaching it to the host.
 */
package com.android.miwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

public class MiTabHost extends LinearLayout {
  private HorizontalScrollView scrollView;
  private LinearLayout tabContainer;
  private MiTab currentTab;
  View.OnClickListener clickListener;

  public MiTabHost(Context context) {
    this(context, null);
  }

  public MiTabHost(Context context, AttributeSet attrs) {
    super(context, attrs);
    scrollView = new HorizontalScrollView(getContext());

    if (FileUtils.getSdkVersion() >= 9) {
      // Over-scroll mode is only available from API 9.
      scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
    }
    scrollView.setFadingEdgeLength(0);
    scrollView.setFillViewport(true);
    scrollView.setSmoothScrollingEnabled(true);
    scrollView.setHorizontalScrollBarEnabled(false);

    tabContainer = new LinearLayout(getContext());
    // The right padding adds space after the last tab so it can scroll fully into view.
    tabContainer.setPadding(0, 0, Dimens.SPACING_XXL + Dimens.SPACING_XL, 0);
    scrollView.addView(tabContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    addOverflowButton();
  }

  private void addOverflowButton() {
    ImageView button = new MiImageView(getContext());
    button.setId(R.id.overflow);
    button.setTag(StringResources.getPlainString(R.string.tab_menu));
    button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setOnClickListener(new TabClickForwarder(this));
    button.setOnLongClickListener(new TabLongClickForwarder(this));
    // The button is inserted at index 0, ahead of the scroll view, which is why refreshStyle and
    // scrollToTab reach it with getChildAt(0).
    this.addView(button, 0);
  }

  public void refreshStyle() {
    // Restyling clears all tabs, so callers must add them again afterwards.
    tabContainer.removeAllViews();
    ImageView overflow = (ImageView) this.getChildAt(0);
    FileUtils.setBackground(overflow, ThemeManager.getActionButtonBackground());
    overflow.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_tab_menu));

    FileUtils.setBackground(this, ThemeManager.loadDrawable(R.drawable.bar_tab, true));
  }

  public void scrollToTab(int tabIndex) {
    int scrollX = 0;
    // Summing the widths of the earlier tabs gives the target tab's left offset inside the
    // container.
    for (int i = 0; i < tabIndex; i++) {
      scrollX += tabContainer.getChildAt(i).getWidth();
    }
    int x = getChildAt(0).getWidth() + tabContainer.getChildAt(tabIndex).getWidth();
    // Half of the space left over by the overflow button and the tab is subtracted to center the
    // tab; e.g. earlier tabs 300, overflow 48, tab 100, host 400 gives 300 - (400-148)/2 = 174.
    scrollX -= (getWidth() - x) / 2;
    scrollView.smoothScrollTo(scrollX, 0);
  }

  public void addTab(MiTab tab) {
    tabContainer.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  public MiTab newTab() {
    return new MiTab(getContext());
  }

  public void removeTab(int index) {
    tabContainer.removeViewAt(index);
  }

  public void clearTabs() {
    tabContainer.removeAllViews();
  }

  public MiTab getCurrentTab() {
    return currentTab;
  }

  public void setCurrentTab(MiTab tab) {
    this.currentTab = tab;
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    // The View method is overridden without calling super, so the host is not made clickable; the
    // listener is only stored.
    this.clickListener = listener;
  }

  public void setTabIndex(int index) {
    // Out-of-range indices are ignored, and every container child is cast to MiTab.
    if (index >= 0 && index < tabContainer.getChildCount()) {
      for (int i = 0, m = tabContainer.getChildCount(); i < m; i++) {
        MiTab tab = (MiTab) tabContainer.getChildAt(i);
        if (i == index) {
          tab.select();
        }
        else {
          tab.deselect();
        }
      }
      scrollToTab(index);
    }
  }

}
