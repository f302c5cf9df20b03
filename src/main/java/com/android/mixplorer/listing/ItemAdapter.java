/*
 * Renders rows for popup menus, dialogs and drawers from a list or array whose entries are either
 * ListItem objects or anything else, shown by toString. Each inflated row keeps a MenuItemHolder
 * as its tag. The hash stored in the holder lets getView skip rebinding a recycled row that
 * already shows the same item. An optional edit button per row is wired from setIcon's listener,
 * with MenuLongClickHandler toasting the caption set there.
 */
package com.android.mixplorer.listing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.util.List;

public class ItemAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private int iconSize;
	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	private Drawable iconDrawable;

	public boolean iconSized;
	private AdapterStyle style;
	private boolean showIcons;
	String caption;

	public ItemAdapter(Context context, List values, int iconSize, AdapterStyle style) {
		super(context, -1, values);
		init(context, iconSize, style);
	}

	public ItemAdapter(Context context, Object[] values, int iconSize, AdapterStyle style) {
		super(context, -1, values);
		init(context, iconSize, style);
	}

	/**
	 * iconSize is a dimension resource id. When positive it is resolved to pixels and used as a
	 * fixed row height; otherwise rows wrap their content.
	 */
	private void init(Context context, int iconSize, AdapterStyle style) {
		showIcons = true;
		this.style = AdapterStyle.POPUP;
		longClickListener = new MenuLongClickHandler(this);
		this.inflater = LayoutInflater.from(context);
		this.style = style;
		this.iconSized = iconSize > 0;
		if (iconSized) {
			this.iconSize = context.getResources().getDimensionPixelSize(iconSize);
		}
	}

	public void setIconResource(View.OnClickListener clickListener, int r, int c) {
		setIcon(clickListener, ThemeManager.loadDrawable(r, false), c);
	}

	/**
	 * Call before rows are inflated, because getView attaches these listeners only when it creates
	 * a row.
	 */
	public void setIcon(View.OnClickListener clickListener, Drawable d, int c) {
		this.clickListener = clickListener;
		this.iconDrawable = d;
		this.caption = StringResources.getPlainString(c);
	}

	public void setShowIcons(boolean showIcons) {
		this.showIcons = showIcons;
	}

	@Override
	public final long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		MenuItemHolder holder;
		Object item = getItem(pos);
		// Every entry that is not a ListItem, String or otherwise, takes the plain-text path.
		boolean isString = !(item instanceof ListItem);
		int p = Dimens.TOTAL_PADDING;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_item, parent, false);
			assert convertView != null;
			// Only a ListItem that is not visible gets no highlight background.
			boolean noBackground = !(isString || ((ListItem) item).isVisible());
			FileUtils.setBackground(convertView, noBackground ? null : ThemeManager.createHighlightDrawable());
			holder = new MenuItemHolder(convertView, style, iconSized);
			// The view id becomes the position for plain entries and the ListItem's sort key
			// otherwise.
			convertView.setId(isString ? pos : ((ListItem) item).getSortKey());
			convertView.setTag(holder);
			assert convertView.getLayoutParams() != null;
			convertView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			convertView.getLayoutParams().height = iconSize > 0 ? iconSize : ViewGroup.LayoutParams.WRAP_CONTENT;
			// Listeners and button size are applied only at inflation; recycled rows keep what
			// they got then.
			if (this.clickListener != null) {
				holder.getEditButton().setOnClickListener(clickListener);
				holder.getEditButton().setOnLongClickListener(longClickListener);
				if (!isString && iconSize > 0) {
					holder.getEditButton().getLayoutParams().width = iconSize;
					holder.getEditButton().getLayoutParams().height = iconSize;
				}
			}
		} else {
			holder = (MenuItemHolder) convertView.getTag();
		}

		// skip rebinding an unchanged item unless it asks for a refresh
		if (!(item instanceof ListItem && ((ListItem) item).enabled) && item.hashCode() == holder.itemHash) {
			return convertView;
		}

		// Lets the check above recognise this item the next time the row is recycled.
		holder.itemHash = item.hashCode();

		if (isString) {
			holder.getNameView().setText(item.toString());
			holder.getNameView().setPadding(p, 0, p, 0);
			holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else if (item instanceof ListItem) {
			if (this.clickListener != null) {
				// The tag carries the row position for the shared click listener.
				holder.getEditButton().setTag(Integer.valueOf(pos));
				holder.getEditButton().setImageDrawable(iconDrawable);
				// A ListItem whose sort key is 13657 never shows the edit button.
				boolean emptyActionIcon = ((ListItem) item).getSortKey() == 13657;
				if (showIcons && !emptyActionIcon && holder.getEditButton().getVisibility() != View.VISIBLE) {
					holder.getEditButton().setVisibility(View.VISIBLE);
				} else if ((!showIcons || emptyActionIcon) && holder.getEditButton().getVisibility() != View.GONE) {
					holder.getEditButton().setVisibility(View.GONE);
				}
			}

			holder.getNameView().setText(((ListItem) item).getTitle());
			CharSequence s = ((ListItem) item).getSubtitle();

			holder.getInfoView().setText(s);
			holder.getInfoView().setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);

			if (showIcons && ((ListItem) item).getResolvedIcon() != null) {
				if (holder.getIconView().getVisibility() != View.VISIBLE) {
					holder.getIconView().setVisibility(View.VISIBLE);
				}

				holder.getIconView().setImageDrawable(((ListItem) item).getResolvedIcon());
				holder.getIconView().setScaleType(ImageView.ScaleType.FIT_CENTER);

				// Dialog rows indent the icon by the total padding and other styles by SPACING_XXL
				// + SPACING_M. A positive flags value then replaces the left margin, and that cast
				// needs the icon's parent to be a LinearLayout.
				int left = style == AdapterStyle.DIALOG ? p : Dimens.SPACING_XXL + Dimens.SPACING_M;
				int right = Dimens.SPACING_XL;
				((ViewGroup.MarginLayoutParams) holder.getIconView().getLayoutParams()).setMargins(left, 0, right, 0);
				if (((ListItem) item).getFlags() > 0) {
					((LinearLayout.LayoutParams) holder.getIconView().getLayoutParams()).leftMargin = ((ListItem) item).getFlags();
				}

				// With an icon shown, the text gets the smaller SPACING_XL gap on its left.
				holder.getNameView().setPadding(right, 0, p, 0);
				holder.getInfoView().setPadding(right, 0, p, 0);

			} else {
				if (holder.getIconView().getVisibility() != View.GONE)
					holder.getIconView().setVisibility(View.GONE);

				holder.getNameView().setPadding(p, 0, p, 0);
				holder.getInfoView().setPadding(p, 0, p, 0);
			}
			// The ListItem's own icon is drawn left of the title whether or not showIcons is set.
			holder.getNameView()
					.setCompoundDrawablesWithIntrinsicBounds(((ListItem) item).getIcon(), null, null, null);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
