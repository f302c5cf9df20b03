/*
 * Collects the terms for a recursive search and hands them to a SearchCallback: a name, a search
 * mode, optional before and after dates, and optional "bigger than" and "smaller than" sizes. Each
 * date field keeps its value in a Long tag that DateFieldClickListener and DateSetCallback read
 * and write, and each size field holds text that a focus listener resets to "0" when it is left
 * empty. On OK the sizes are multiplied by their SizeUnit and the dialog closes, while an empty
 * name keeps it open with a toast. The chosen search mode is saved to app settings as soon as it
 * changes, and a static flag stops a second dialog from showing.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.view.View;

import com.android.miwidgets.MiCombo;
import com.android.miwidgets.MiEditText;
import com.android.miwidgets.MiTextView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SearchDialog extends BaseDialog implements View.OnClickListener
{
	private static boolean	isShowing;
	/**
	 * True when assertions are off, so the null checks here throw only when assertions are
	 * enabled.
	 */
	static final boolean	assertionsDisabled	= !SearchDialog.class.desiredAssertionStatus();

	private MiEditText		nameInput;
	private MiCombo			alignSpinner;
	private MiTextView		beforeDateView;
	private MiTextView		afterDateView;
	private MiEditText		biggerInput;
	private MiCombo			biggerUnit;
	private MiEditText		smallerInput;
	private MiCombo			smallerUnit;
	
	private SearchCallback	searchCallback;

	private final long		pickerLimit			= 18000000;
	private final View.OnClickListener	dateClickListener	= new DateFieldClickListener(
																this);
	/**
	 * Set by the first OK with a name, so a second tap cannot start another search before the
	 * dialog closes.
	 */
	private boolean			searching			= false;

	/**
	 * Package-visible because DateSetCallback formats picked dates with it as year/month/day.
	 */
	SimpleDateFormat		dateFormat			= new SimpleDateFormat(
																"yyyy/MM/dd",
																Locale.getDefault());

	public SearchDialog(Context context, SearchCallback searchCallback)
	{
		super(context, true);
		setContentView(R.layout.dialog_search);

		setHeading(R.string.search_recursively);
		
		// A callback is required; OK calls it with no null check.
		if (!assertionsDisabled && searchCallback == null)
		{
			throw new AssertionError();
		}
		this.searchCallback = searchCallback;
		
		nameInput = (MiEditText) findViewById(R.id.input_text);
		nameInput.setHint(StringResources
				.getPlainString(R.string.type_the_word));
		nameInput.requestFocus();
		
		ItemAdapter alignAdapter = new ItemAdapter(getContext(),
				SearchMode.values(), R.dimen.spinner_item_height,
				AdapterStyle.POPUP);
		
		alignSpinner = (MiCombo) findViewById(R.id.search_align);
		alignSpinner.setAdapter(alignAdapter);
		// Restores the last mode saved by AlignSelectListener; spinner positions match SearchMode
		// ordinals.
		alignSpinner.setSelection(AppImpl.appSettings.getSearchAlign().ordinal());
		alignSpinner.setOnItemSelectedListener(new AlignSelectListener(this));

		beforeDateView = createDateField(R.id.input_before);
		afterDateView = createDateField(R.id.input_after);
		
		// One adapter serves both unit spinners.
		ItemAdapter unitAdapter = new ItemAdapter(getContext(),
				SizeUnit.values(), R.dimen.spinner_item_height,
				AdapterStyle.POPUP);
		
		biggerInput = (MiEditText) findViewById(R.id.input_bigger);
		biggerInput.setText("0");
		biggerInput.setOnFocusChangeListener(new BiggerFocusListener(this));
		
		biggerUnit = (MiCombo) findViewById(R.id.bigger_unit);
		biggerUnit.setAdapter(unitAdapter);
		// Position 1 is KB, given the SizeUnit order B, KB, MB, GB.
		biggerUnit.setSelection(1);

		smallerInput = (MiEditText) findViewById(R.id.input_smaller);
		smallerInput.setText("0");
		smallerInput.setOnFocusChangeListener(new SmallerFocusListener(this));
		
		smallerUnit = (MiCombo) findViewById(R.id.smaller_unit);
		smallerUnit.setAdapter(unitAdapter);
		smallerUnit.setSelection(1);
		setViewText(R.id.size_bigger_text, R.string.size_bigger);
		setViewText(R.id.size_smaller_text, R.string.size_smaller);
		setViewText(R.id.date_before_text, R.string.date_before);
		setViewText(R.id.date_after_text, R.string.date_after);
		// The date fields start as not specified, matching their 0 tags.
		setViewText(R.id.input_before, R.string.not_specified);
		setViewText(R.id.input_after, R.string.not_specified);
		setOkText(R.string.go);
	}

	/**
	 * Every date field opens the shared DateFieldClickListener when tapped.
	 */
	private MiTextView createDateField(int fieldId)
	{
		MiTextView dateField = (MiTextView) findViewById(fieldId);
		FileUtils.setBackground(dateField, ThemeManager.createSpinnerBackground());
		dateField.setOnClickListener(dateClickListener);
		// The tag holds the chosen date in millis, 0 when unset
		dateField.setTag(Long.valueOf(0l));
		return dateField;
	}

	@Override
	public void dismiss()
	{
		isShowing = false;
		super.dismiss();
	}

	@Override
	public void onClick(View view)
	{
		// The keyboard is hidden for every clicked view before the click is handled.
		FileUtils.setKeyboardVisible(AppImpl.getActivity(), nameInput, false);
		if (view.getId() == R.id.ok && !searching)
		{
			searching = true;
			if (!assertionsDisabled && nameInput.getText() == null)
			{
				throw new AssertionError();
			}
			if (!assertionsDisabled && biggerInput.getText() == null)
			{
				throw new AssertionError();
			}
			if (!assertionsDisabled && smallerInput.getText() == null)
			{
				throw new AssertionError();
			}
			final String searchQuery = nameInput.getText().toString();
			// An empty name keeps the dialog open and lets OK be pressed again.
			if (searchQuery.length() <= 0)
			{
				searching = false;
				FileUtils.showToast(Integer.valueOf(R.string.type_the_word));
				return;
			}

			// A size field emptied and still focused gets its 0 as on focus loss.
			biggerInput.getOnFocusChangeListener().onFocusChange(biggerInput, false);
			// Filling the fields first keeps Long.valueOf below from getting an empty string,
			// which would throw NumberFormatException.
			smallerInput.getOnFocusChangeListener().onFocusChange(smallerInput, false);
			// wordSearch is passed as true from here. Sizes become bytes: 5 with MB gives 5 ×
			// 1048576 = 5242880, and the product is a long because getMultiplier returns long.
			this.searchCallback.search(searchQuery, true, (SearchMode) this.alignSpinner.getSelectedItem(),
					Long.valueOf(beforeDateView.getTag().toString()),
					Long.valueOf(afterDateView.getTag().toString()),
					Long.valueOf(biggerInput.getText().toString())
							* ((SizeUnit) biggerUnit
									.getSelectedItem()).getMultiplier(),
					Long.valueOf(smallerInput.getText().toString())
							* ((SizeUnit) smallerUnit
									.getSelectedItem()).getMultiplier());
		}
		// Reached after a search starts, and also for any other view such as cancel.
		dismiss();
	}

	@Override
	public void show()
	{
		if (!isShowing)
		{
			isShowing = true;
			super.show();
		}
	}
}
