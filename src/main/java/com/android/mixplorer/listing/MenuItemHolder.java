/*
 * Holds one menu row's child views for ItemAdapter, looking each one up and styling it the first
 * time it is requested. Text colors follow the adapter style: drawer colors, dialog colors, or
 * menu colors for any other style. itemHash records which item the row last showed, so ItemAdapter
 * can skip rebinding it.
 */
package com.android.mixplorer.listing;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.miwidgets.MiImageView;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

public class MenuItemHolder {
	private ImageView iconView = null;
	private MiImageView editButton = null;
	private TextView nameView = null;
	private TextView infoView = null;
	private int textPadding = Dimens.SPACING_M;
	private final View itemView;
	private AdapterStyle style;
	private boolean singleLine;
	public int itemHash;

	public MenuItemHolder(View convertView, AdapterStyle style, boolean singleLine) {
		this.itemView = convertView;
		this.style = style;
		this.singleLine = singleLine;
	}

	public final ImageView getIconView() {
		if (iconView == null) {
			iconView = (ImageView) itemView.findViewById(R.id.file_image);
		}
		return iconView;
	}

	/**
	 * The first lookup also applies the highlight ripple and background and makes the button
	 * visible; after that ItemAdapter controls its visibility.
	 */
	public final ImageView getEditButton() {
		if (editButton == null) {
			editButton = (MiImageView) itemView.findViewById(R.id.file_edit);
			editButton.setRippleColor(ThemeManager.getColor(ThemeKey.HIGHLIGHT));
			FileUtils.setBackground(editButton, ThemeManager.createHighlightDrawable());
			editButton.setVisibility(View.VISIBLE);
		}
		return editButton;
	}

	public final TextView getNameView() {
		if (nameView == null) {
			nameView = (TextView) itemView.findViewById(R.id.file_name);
			nameView.setCompoundDrawablePadding(textPadding);
			nameView.setTextColor(style == AdapterStyle.DRAWER ? ThemeManager.getDrawerPrimaryTextColors() : (style == AdapterStyle.DIALOG ? ThemeManager.getDialogPrimaryTextColors() : ThemeManager.getMenuPrimaryTextColors()));
		}
		return nameView;
	}

	public final TextView getInfoView() {
		if (infoView == null) {
			infoView = (TextView) itemView.findViewById(R.id.file_info);
			infoView.setTextColor(style == AdapterStyle.DRAWER ? ThemeManager.getDrawerSecondaryTextColors() : (style == AdapterStyle.DIALOG ? ThemeManager.getDialogSecondaryTextColors() : ThemeManager.getMenuSecondaryTextColors()));
			// singleLine is ItemAdapter's iconSized flag, so subtitles stay on one line in
			// fixed-height rows.
			infoView.setSingleLine(singleLine);
		}
		return infoView;
	}

}
