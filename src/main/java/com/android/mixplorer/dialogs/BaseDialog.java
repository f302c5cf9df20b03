/*
 * Builds themed dialogs step by step: once the window holds a layout with body_view, a header, a
 * footer and the ok and cancel buttons, setupLayout (or setHeading) finds those views, styles them
 * and wires the buttons to onClick. After that, the add methods each create one widget, style it
 * from ThemeManager and Dimens, append it and return the dialog, so calls can be chained. Rows go
 * into contentView, or into the horizontal row opened by beginGroup until endGroup is called.
 * Clicks on ok, cancel and the header close button reach onClick, which hides the keyboard for a
 * focused input, runs the stored listener and decides whether to dismiss. The cancelable and
 * canceledOnTouchOutside flags are mirrored in fields so the close and cancel buttons can follow
 * them.
 */
package com.android.mixplorer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.miwidgets.MiButton;
import com.android.miwidgets.MiEditText;
import com.android.miwidgets.MiScrollView;
import com.android.miwidgets.MiTextView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有对话框基类
 */
public class BaseDialog extends Dialog implements View.OnClickListener, View.OnKeyListener {

    /**
     * Mirrors the last value passed to setCancelable; updateCloseButton shows the header close
     * button only while this is true.
     */
    protected boolean cancelable;
    /**
     * Mirrors setCanceledOnTouchOutside; setCancelText(int) reads it to decide whether the default
     * cancel button can be hidden.
     */
    protected boolean canceledOnTouchOutside;
    /**
     * Container that receives added rows. It is assigned in setupLayout, so every add method needs
     * setupLayout to have run first or addView fails on null.
     */
    protected ViewGroup contentView;
    protected View.OnClickListener okListener;
    /**
     * Assigned in setupLayout; setOkText and setOkVisible dereference it, so they can only be used
     * after that call.
     */
    protected MiButton okButton;
    protected View.OnClickListener cancelListener;
    /**
     * Assigned in setupLayout, like okButton; setCancelText and setCancelVisible need it to be
     * set.
     */
    protected MiButton cancelButton;
    /**
     * The input that asked for the soft keyboard in addInput; onClick hides the keyboard for it
     * before any listener runs.
     */
    EditText focusedEditText;
    /**
     * Only found when ThemeManager.dialogCloseInHeader is set; otherwise it stays null, and
     * updateCloseButton skips it.
     */
    protected ImageView closeButton;
    private boolean dismissOnOk = true;
    private boolean dismissOnCancel = true;
    private final LayoutInflater inflater;
    /**
     * Non-null between beginGroup and endGroup; while set, addView puts new rows into this
     * horizontal row instead of contentView.
     */
    private ViewGroup groupContainer;

    /**
     * Uses the same flag for both back-key cancelling and touch-outside cancelling.
     */
    public BaseDialog(Context context, boolean cancelable) {
        this(context, cancelable, cancelable);
    }

    public BaseDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside) {
        // Falls back to the R.style.Dialog theme.
        this(context, cancelable, canceledOnTouchOutside, R.style.Dialog);
    }

    public BaseDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside, int style) {
        super(context, style);
        // Requests a window without the platform title bar; this has to happen before any content
        // is set, which is why it runs in the constructor. The header views found in setupHeader
        // take the title bar's place.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // closeButton is still null here, so the updateCloseButton calls made by these overrides
        // do nothing yet. setCancelable runs second, so the cancelable flag ends up exactly as
        // passed even if the touch-outside call changed it.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        setCancelable(cancelable);
        // The inflater is kept for the widgets that come from XML layouts (seek bar, text input).
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the divider between the two footer buttons only while both are shown. For example,
     * hiding cancel through setCancelVisible(false) also hides the separator.
     */
    private void updateButtonSeparator() {
        if (okButton.getVisibility() == View.GONE
                || cancelButton.getVisibility() == View.GONE) {
            findViewById(R.id.button_separator).setVisibility(View.GONE);
        } else {
            findViewById(R.id.button_separator).setVisibility(View.VISIBLE);
        }
    }

    private void addView(View view) {
        addView(view, null);
    }

    /**
     * Routes a new view to the open group row or to contentView. Inside a group, each view after
     * the first gets a left margin of SPACING_XXL, so widgets placed side by side are spaced
     * apart. This happens only when the view already carries LinearLayout params; that margin
     * change goes to the view's own params, not to the params argument.
     */
    private void addView(View view, ViewGroup.LayoutParams params) {
        if (groupContainer != null) {
            if (groupContainer.getChildCount() > 0 && view.getLayoutParams() != null
                    && view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
                p.leftMargin = Dimens.SPACING_XXL;
            }
            if (params == null) {
                groupContainer.addView(view);
            } else {
                groupContainer.addView(view, params);
            }
        } else {
            if (params == null) {
                contentView.addView(view);
            } else {
                contentView.addView(view, params);
            }
        }
    }

    /**
     * Returns true when the field is empty, after moving focus to it and toasting the message
     * resource. A non-empty field returns false and has no side effects.
     */
    public static boolean checkNotEmpty(Context context, EditText editText, int message) {
        boolean empty = false;
        if (TextUtils.isEmpty(editText.getText())) {
            editText.requestFocus();
            editText.requestFocusFromTouch();
            FileUtils.showToast(context, message);
            empty = true;
        }
        return empty;
    }

    /**
     * Climbs two levels, to the parent's parent, and searches that whole subtree by id, so it can
     * reach siblings and cousins of current. The asserts only fire when assertions are enabled;
     * otherwise a missing parent surfaces as a NullPointerException.
     */
    public static View findSiblingView(View current, final int siblingId) {
        ViewParent parent = current.getParent();
        assert (parent != null);
        View grandParent = (View) parent.getParent();
        assert (grandParent != null);
        return grandParent.findViewById(siblingId);
    }

    private void updateCloseButton() {
        if (closeButton != null) {
            closeButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each id in rIds is both the button's view id and the string resource for its label. The
     * checked button comes from the saved int preference under prefKey when loadThemePrefs is set,
     * and otherwise the first id is checked. For example, with rIds {A, B} and a stored value B, B
     * is checked; if the stored value matches neither id, A is checked.
     */
    public RadioGroup addRadioGroup(String prefKey, RadioGroup.OnCheckedChangeListener onCheckedChangeListener, boolean loadThemePrefs,
                                    int... rIds) {
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        lay.bottomMargin = Dimens.SPACING_XXL;
        lay.leftMargin = Dimens.SPACING_XL + Dimens.SPACING_XXL;
        RadioGroup radioGroup = new RadioGroup(getContext());
        // The group is added before its layout params are set, so the in-group margin adjustment
        // in addView never applies to it.
        addView(radioGroup);
        radioGroup.setLayoutParams(lay);
        radioGroup.setGravity(Gravity.CENTER_VERTICAL);
        RadioCheckedListener radioCheckedListener = new RadioCheckedListener(this, prefKey, onCheckedChangeListener);
        // The listener is installed before the initial check calls below, so the initial selection
        // is also reported through RadioCheckedListener.
        radioGroup.setOnCheckedChangeListener(radioCheckedListener);
        if (rIds.length > 0) {
            int textColor = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY);
            int checkedId = loadThemePrefs ? AppImpl.appSettings.getIntPreference(prefKey) : 0x0;
            // One params object is shared by every radio button in the group.
            LinearLayout.LayoutParams rLay = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16);
            for (final int rId : rIds) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setId(rId);
                radioButton.setText(StringResources.getPlainString(rId));
                radioButton.setTextColor(textColor);
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.ICON_SIZE_SMALL);
                radioButton.setButtonDrawable(ThemeManager.getRadioBackground());
                radioButton.setLayoutParams(rLay);
                radioButton.setGravity(Gravity.CENTER_VERTICAL);
                radioButton.setPadding(radioButton.getPaddingLeft(), Dimens.SPACING_XL,
                        Dimens.SPACING_XL, Dimens.SPACING_XL);
                radioGroup.addView(radioButton);
                if (rId == checkedId) {
                    radioGroup.check(checkedId);
                }
            }
            // RadioGroup reports -1 when nothing is checked, which happens when the preference was
            // not loaded or matched no id.
            if (radioGroup.getCheckedRadioButtonId() <= 0) {
                radioGroup.check(rIds[0]);
            }
        }
        return radioGroup;
    }

    public TextView setViewText(int viewId, int textRid) {
        return setViewText(viewId, StringResources.getPlainString(textRid));
    }

    /**
     * The view found by viewId must be a TextView, or the cast throws; textRid is the literal
     * text, not a resource id.
     */
    public TextView setViewText(int viewId, String textRid) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(textRid);
        return textView;
    }

    /**
     * Resolves the resource to text, then builds the full layout through setHeading and
     * setupLayout.
     */
    protected BaseDialog setHeading(int titleRid) {
        setHeading(StringResources.getPlainString(titleRid));
        return this;
    }

    public BaseDialog addSeekBar(int id, int setMax, int setProgress,
            SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        LinearLayout.LayoutParams seeLay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        seeLay.bottomMargin = Dimens.SPACING_XXL;
        // Inflated without a parent; its layout params are replaced just below, and the thumb and
        // track drawables come from the theme.
        SeekBar seekBar = (SeekBar) inflater.inflate(R.layout.seekbar, null);
        assert (seekBar != null);
        seekBar.setId(id);
        seekBar.setLayoutParams(seeLay);
        seekBar.setMax(setMax);
        seekBar.setProgress(setProgress);
        seekBar.setThumb(ThemeManager.loadDrawable(R.drawable.progress_handle, false));
        seekBar.setProgressDrawable(ThemeManager.loadDrawable(R.drawable.progress_track, false));
        if (seekBarChangeListener != null) {
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }
        addView(seekBar);
        return this;
    }

    public BaseDialog addInput(int id, int inputType, String text, int selStart, int selEnd) {
        return addInput(id, inputType, text, selStart, selEnd, false);
    }

    public BaseDialog addInput(int viewId, int inputType, String text, int selStart, int selEnd,
            boolean showIme) {
        return addInput(viewId, inputType, text, null, selStart, selEnd, showIme);
    }

    public BaseDialog addInput(int viewId, int inputType, String text, InputFilter[] filters,
            int selStart, int selEnd, boolean showIme) {
        return addInput(viewId, inputType, text, filters, selStart, selEnd, showIme, true);
    }

    public BaseDialog addInput(int viewId, int inputType, String text, InputFilter[] filters,
            int selStart, int selEnd, boolean showIme, boolean matchParent) {
        return addInput(viewId, inputType, text, filters, null, selStart, selEnd, showIme, matchParent, null);
    }

    public BaseDialog addInput(int id, int inputType, String text, InputFilter[] filters, String keyIns,
            int selStart, int selEnd, boolean showIme, boolean matchParent, TextWatcher watcher) {
        return addInput(id, true, inputType, text, filters, keyIns, selStart, selEnd,
                showIme, matchParent, watcher);
    }

    /**
     * setImage becomes the view's background, while setImageDraw becomes its image content; either
     * may be null and is then skipped.
     */
    public BaseDialog addImage(int id, Drawable setImage, Drawable setImageDraw,
            int layWidth, int layHeight, View.OnClickListener imgClickListener) {
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(layWidth, layHeight, 16);
        lay.leftMargin = Dimens.SPACING_S;
        lay.topMargin = Dimens.SPACING_S;
        lay.rightMargin = Dimens.SPACING_S;
        lay.bottomMargin = Dimens.SPACING_S;
        ImageView imageView = new ImageView(getContext());
        imageView.setId(id);
        imageView.setLayoutParams(lay);
        if (setImage != null) {
            FileUtils.setBackground(imageView, setImage);
        }
        if (setImageDraw != null) {
            imageView.setImageDrawable(setImageDraw);
        }
        if (imgClickListener != null) {
            imageView.setOnClickListener(imgClickListener);
        }
        addView(imageView);
        return this;
    }

    public BaseDialog addButton(final int buttonTextId, View.OnClickListener buttonClickListener) {
        // 1001 turns off the background colour and -1 turns off the shadow in addText, so a button
        // is a plain link-coloured text row whose label comes from buttonTextId.
        return addText(buttonTextId, StringResources.getPlainString(buttonTextId), 1001, -1,
                buttonClickListener, null);
    }

    public BaseDialog addButton(final int buttonTextId, View.OnClickListener buttonClickListener,
            int margin) {
        return addText(buttonTextId, StringResources.getPlainString(buttonTextId), 1001, -1,
                buttonClickListener, null, margin);
    }

    public BaseDialog addMessage(int viewId, CharSequence text) {
        return addLabel(viewId, text, false);
    }

    public BaseDialog addText(int viewId, CharSequence text,
            int bgColor, int shaColor, View.OnClickListener clickListener, Drawable drawable) {
        return addText(viewId, text, bgColor, shaColor, clickListener, drawable, 0);
    }

    /**
     * Adds a clickable text row that uses the theme's link colours. margin is applied to both
     * sides, and a non-null drawable is placed at the start of the text.
     */
    public BaseDialog addText(final int viewId, final CharSequence text, final int bgColor,
            final int shaColor, final View.OnClickListener clickListener, final Drawable drawable, int margin) {

        LinearLayout.LayoutParams txSpaLay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txSpaLay.bottomMargin = Dimens.SPACING_XXL;
        txSpaLay.rightMargin = margin;
        txSpaLay.leftMargin = margin;
        TextView textView = new TextView(getContext());
        textView.setId(viewId);

        // 1001 means no background color
        if (bgColor != 1001) {
            ColorDrawable background = new ColorDrawable(bgColor);
            FileUtils.setBackground(textView, background);
        }
        textView.setTextColor(ThemeManager.getLinkTextColors());
        textView.setText(text);
        textView.setLayoutParams(txSpaLay);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.ICON_SIZE_SMALL);
        // Stores the dialog as the view's tag, so a click listener receiving only the view can
        // reach the dialog through getTag().
        textView.setTag(this);
        // -1 is the sentinel for no shadow; any other colour draws a 1px blur shadow with no
        // offset.
        if (shaColor != -1) {
            textView.setShadowLayer(1.0f, 0.0f, 0.0f, shaColor);
        }
        if (clickListener != null) {
            textView.setOnClickListener(clickListener);
        }

        if (drawable != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            textView.setCompoundDrawablePadding(Dimens.SPACING_XL);
        }

        addView(textView);
        return this;
    }

    /**
     * Adds a label whose text after the first colon is drawn smaller-emphasis-free: secondary
     * colour at the medium icon size. isNumber turns the split off.
     */
    public BaseDialog addLabel(final int viewId, final CharSequence text, final boolean isNumber) {

        LinearLayout.LayoutParams lbSpaLay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lbSpaLay.bottomMargin = Dimens.SPACING_M;
        MiTextView label = new MiTextView(getContext());
        label.setId(viewId);
        label.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY));
        label.setLayoutParams(lbSpaLay);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.ICON_SIZE_SMALL);
        label.setText(text);

        if (!TextUtils.isEmpty(text)) {
            String draw = text.toString();
            // For example, "Size: 12 MB" gives divide 4, and the span covers indices 5 to 11 (" 12
            // MB"). The label is left as plain text when there is no colon, or when the colon is
            // the last character and nothing follows it.
            int divide = isNumber ? -1 : draw.indexOf(":");
            if (divide >= 0 && draw.length() > divide + 1) {
                SpannableStringBuilder sps = new SpannableStringBuilder(draw);
                int color = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);
                sps.setSpan(new ForegroundColorSpan(color), divide + 1, draw.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sps.setSpan(new AbsoluteSizeSpan(Dimens.ICON_SIZE_MEDIUM), divide + 1,
                        draw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                AlignmentSpan.Standard alignStartSpan = new AlignmentSpan.Standard(
                        Layout.Alignment.ALIGN_NORMAL);
                sps.setSpan(alignStartSpan, divide + 1, draw.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                label.setText(sps);
            }
        }

        addView(label);

        return this;
    }

    /**
     * The most general input builder; every shorter addInput overload ends here. A negative
     * inputType, an empty keyIns or content, null filters and negative selection bounds each mean
     * "leave the default".
     */
    public BaseDialog addInput(int id, String hint, boolean enable, int inputType,
            String content, InputFilter[] filters, String keyIns, int selStart, int selEnd, boolean showIme, boolean matchParent,
            TextWatcher watcher) {

        LinearLayout.LayoutParams edLay = new LinearLayout.LayoutParams(
                matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        edLay.bottomMargin = Dimens.SPACING_XXL;

        // The inflated layout must have a MiEditText at its root, or this cast fails.
        MiEditText editText = (MiEditText) inflater.inflate(R.layout.text_input, null);
        assert (editText != null);
        editText.setLayoutParams(edLay);
        editText.setId(id);

        if (filters != null) {
            editText.setFilters(filters);
        }
        if (inputType >= 0) {
            editText.setInputType(inputType);
            // Multi-line inputs get an explicit height of two lines.
            if ((inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) == EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) {
                editText.setLines(2);
            }
        }

        if (!TextUtils.isEmpty(keyIns)) {
            // Limits typing to the characters listed in keyIns.
            editText.setKeyListener(DigitsKeyListener.getInstance(keyIns));
        }

        if (!TextUtils.isEmpty(content)) {
            editText.setText(content);
        }
        editText.setHint(hint);

        if (watcher != null) {
            editText.addTextChangedListener(watcher);
        }

        // Selection is applied only when both bounds are set. Bounds larger than the text length
        // make setSelection throw, so callers must keep them within the content length.
        if (selStart >= 0 && selEnd >= 0) {
            editText.setSelection(selStart, selEnd);
        }

        if (!enable) {
            editText.setEnabled(false);
        }

        addView(editText);

        // Remembers and focuses the field, then posts a DialogKeyboardRunnable for this dialog on
        // the field 300 ms later. Only the last input added with showIme stays in focusedEditText.
        if (showIme) {
            focusedEditText = editText;
            focusedEditText.requestFocus();
            editText.postDelayed(new DialogKeyboardRunnable(this), 300);
        }

        return this;
    }

    public BaseDialog addCheckBox(int id, String description, boolean checked, boolean enabled,
            CompoundButton.OnCheckedChangeListener listener) {
        return addCheckBox(id, description, checked, enabled, listener, 0);
    }

    /**
     * The description is literal text; the margin goes on both the left and right sides. The
     * listener is attached after setChecked, so the initial state does not trigger it.
     */
    public BaseDialog addCheckBox(int id, String description, boolean checked,
            boolean enabled, final CompoundButton.OnCheckedChangeListener listener, int margin) {
        LinearLayout.LayoutParams chLay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chLay.topMargin = Dimens.SPACING_S;
        chLay.bottomMargin = Dimens.SPACING_S;
        chLay.leftMargin = margin;
        chLay.rightMargin = margin;
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setId(id);
        checkBox.setEnabled(enabled);
        checkBox.setText(description);
        checkBox.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY));
        checkBox.setButtonDrawable(ThemeManager.getCheckBackground());
        checkBox.setLayoutParams(chLay);
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.ICON_SIZE_SMALL);
        checkBox.setChecked(checked);
        if (listener != null) {
            checkBox.setOnCheckedChangeListener(listener);
        }
        // Keeps the platform's left padding, which makes room for the check mark, and overrides
        // the other three sides.
        checkBox.setPadding(checkBox.getPaddingLeft(), Dimens.SPACING_XL,
                Dimens.SPACING_XL, Dimens.SPACING_XL);
        addView(checkBox);
        return this;
    }

    /**
     * The view id doubles as the string resource for the hint.
     */
    public BaseDialog addInput(int id, boolean enabled, int inputType, String text,
            InputFilter[] filters, String keyIns, int selStart, int selEnd, boolean showIme, boolean matchParent,
            TextWatcher watcher) {
        return addInput(id, StringResources.getPlainString(id), enabled, inputType, text,
                filters, keyIns, selStart, selEnd, showIme, matchParent, watcher);
    }

    /**
     * The id doubles as the string resource for the label; the box is always enabled and has no
     * side margin.
     */
    public BaseDialog addCheckBox(int id, boolean checked, final CompoundButton.OnCheckedChangeListener listener) {
        return addCheckBox(id, StringResources.getPlainString(id), checked, true, listener);
    }

    /**
     * Passes -1 to keep the layout's input type and both selection bounds; the field fills the
     * width and has no filters or watcher.
     */
    public BaseDialog addInput(int id, boolean enabled, String text, boolean showIme) {
        return addInput(id, enabled, -1, text, null, null, -1, -1, showIme, true, null);
    }

    /**
     * The id is both the view id and the format string resource, and params fill its placeholders.
     * isHeading only switches the typeface to bold.
     */
    public BaseDialog addMessage(final int id, boolean isHeading, String... params) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        layoutParams.topMargin = Dimens.SPACING_XXL;
        layoutParams.bottomMargin = Dimens.SPACING_M;
        MiTextView textView = new MiTextView(getContext());
        textView.setId(id);
        textView.setText(StringResources.getFormattedString(id, params));
        textView.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY));
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.ICON_SIZE_SMALL);
        if (isHeading) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        addView(textView);
        return this;
    }

    public BaseDialog addMessage(int id, String... msgs) {
        return addMessage(id, false, msgs);
    }

    public BaseDialog setOkListener(View.OnClickListener listener) {
        okListener = listener;
        return this;
    }

    /**
     * Adds an arbitrary view with fixed width and height and SPACING_XL on all four sides. Unlike
     * the other add paths, these params are passed directly to the container.
     */
    public BaseDialog addView(View view, int width, int height) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height,
                Gravity.CENTER);
        layoutParams.leftMargin = Dimens.SPACING_XL;
        layoutParams.topMargin = Dimens.SPACING_XL;
        layoutParams.rightMargin = Dimens.SPACING_XL;
        layoutParams.bottomMargin = Dimens.SPACING_XL;
        addView(view, layoutParams);
        return this;
    }

    public BaseDialog setOkText(CharSequence text) {
        CharSequence setText = text;
        // Upper-cases the label when the theme asks for upper-case buttons; a null text is passed
        // through unchanged.
        if (text != null && ThemeManager.uppercaseButtons) {
            setText = text.toString().toUpperCase();
        }
        okButton.setText(setText);
        return this;
    }

    public BaseDialog setHeading(String titleText) {
        return setupLayout(titleText, null);
    }

    /**
     * Must run once after the dialog layout is in place and before any add method or text setter.
     * If the body's first child is a MiScrollView, the content goes into that scroll view's first
     * child so long content can scroll; otherwise the body itself holds the rows.
     */
    protected BaseDialog setupLayout(String headingText, String regularText) {
        ViewGroup bodyView = (ViewGroup) findViewById(R.id.body_view);
        FileUtils.setBackground(bodyView, ThemeManager.loadDrawable(R.drawable.dialog_body, false));
        View contentRoot = bodyView.getChildAt(0);
        if (contentRoot instanceof MiScrollView) {
            contentView = (ViewGroup) ((ViewGroup) contentRoot).getChildAt(0);
            ((MiScrollView) contentRoot).setFillViewport(true);
        } else {
            contentView = bodyView;
        }
        // List and scanner dialogs keep their own edge-to-edge padding; all other dialogs get
        // extra horizontal inset on both sides.
        if (!((this instanceof ListDialog) || (this instanceof ScannerDialog))) {
            contentView.setPadding(contentView.getPaddingLeft() + Dimens.SPACING_XXL + Dimens.SPACING_M,
                    contentView.getPaddingTop(),
                    contentView.getPaddingRight() + Dimens.SPACING_XXL + Dimens.SPACING_M,
                    contentView.getPaddingBottom());
        }
        FileUtils.setBackground(findViewById(R.id.dialog_footer),
                ThemeManager.loadDrawable(R.drawable.dialog_footer, false));
        // Recolours only the text views already present in the layout; rows added later set their
        // own colours.
        applyTextColor(bodyView, ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY));
        // set header
        setupHeader(headingText, regularText);

        FileUtils.setBackground(findViewById(R.id.button_separator),
                ThemeManager.loadDrawable(R.drawable.dialog_button_separator, true));
        LinearLayout.LayoutParams okCancelParam;

        // With footer buttons on the right, both buttons wrap their text. Otherwise each gets
        // width 0 and weight 1, so they split the footer equally. A single params object is shared
        // by the two buttons.
        if (ThemeManager.dialogFooterRight) {
            okCancelParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            okCancelParam.weight = 0;
        } else {
            okCancelParam = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            okCancelParam.weight = 1;
        }
        // Ok
        okButton = (MiButton) findViewById(R.id.ok);
        okButton.setLayoutParams(okCancelParam);
        okButton.setTextColor(ThemeManager.getDialogButtonTextColors());
        FileUtils.setBackground(okButton, ThemeManager.getDialogButtonBackground());
        // Uses the int overload, so the theme's upper-case rule applies.
        setOkText(R.string.ok);
        // Cancel
        cancelButton = (MiButton) findViewById(R.id.cancel);
        cancelButton.setLayoutParams(okCancelParam);
        cancelButton.setTextColor(ThemeManager.getDialogButtonTextColors());
        FileUtils.setBackground(cancelButton, ThemeManager.getDialogButtonBackground());
        // Uses the int overload, which may hide the cancel button when the header close button
        // already covers cancelling.
        setCancelText(R.string.cancel);
        // Both buttons are routed to onClick, which looks up okListener and cancelListener at
        // click time, so those listeners can be set before or after this call.
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        if (ThemeManager.dialogCloseInHeader) {
            closeButton = (ImageView) findViewById(R.id.close);
            FileUtils.setBackground(closeButton, ThemeManager.createHighlightDrawable());
            closeButton.setImageDrawable(ThemeManager.loadDrawable(R.drawable.icon_cancel, false));
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeButton.setOnClickListener(this);
            // Brings the new close button in line with the cancelable flag set in the constructor.
            updateCloseButton();
        }
        return this;
    }

    /**
     * Depth-first search that returns the EditTexts in layout order, starting from the first
     * argument or, when none is given, from contentView. Nested groups are searched recursively.
     */
    public List<EditText> findEditTexts(final ViewGroup... viewGroups) {
        List<EditText> result = new ArrayList<EditText>();
        ViewGroup parentView = (viewGroups != null && viewGroups.length > 0) ? viewGroups[0]
                : contentView;
        int childCount = parentView.getChildCount();
        // visit views
        for (int i = 0; i < childCount; i++) {
            View child = parentView.getChildAt(i);
            if ((child instanceof ViewGroup)) { // group
                result.addAll(findEditTexts(new ViewGroup[]{(ViewGroup) child}));
            } else if (child instanceof EditText) {
                result.add((EditText) child);
            }
        }

        return result;
    }

    /**
     * Sets the colour on every TextView in the tree, which includes buttons, check boxes and edit
     * texts since they extend TextView.
     */
    protected void applyTextColor(View view, int themeColor) {
        if ((view instanceof ViewGroup)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if ((child instanceof TextView)) {
                    ((TextView) child).setTextColor(themeColor);
                } else if ((child instanceof ViewGroup)) {
                    applyTextColor(child, themeColor);
                }
            }
        } else if ((view instanceof TextView)) {
            ((TextView) view).setTextColor(themeColor);
        }
    }

    /**
     * Left-aligns the title and shows the header icon, loaded by FileIcons from the item's path,
     * directory flag and type name.
     */
    protected void setIcon(FileItem fileItem) {
        TextView title = (TextView) findViewById(R.id.dialog_title);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ImageView dialogIcon = (ImageView) findViewById(R.id.dialog_icon);
        dialogIcon.setVisibility(View.VISIBLE);
        FileIcons.getInstance().loadIcon(dialogIcon, fileItem.getPath(), fileItem.isDirectory(), fileItem.typeName);
    }

    /**
     * Opens a LinearLayout row with default horizontal orientation; rows added afterwards go side
     * by side in it until endGroup. A group begun inside a group is nested in it, but endGroup
     * then returns straight to contentView rather than to the outer row.
     */
    public BaseDialog beginGroup() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        LinearLayout subLayout = new LinearLayout(getContext());
        subLayout.setLayoutParams(param);
        addView(subLayout);
        groupContainer = subLayout;
        return this;
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden on every dialog click, before any listener runs.
        if (focusedEditText != null) {
            FileUtils.setKeyboardVisible(AppImpl.getActivity(), focusedEditText, false);
        }

        // Ok runs its listener and dismisses unless setDismissOnOk(false) was called. Cancel, or
        // the close button while cancel is hidden, runs cancelListener; the close button always
        // dismisses afterwards. Any other case dismisses without a callback, including ok or
        // cancel with no listener set, and close while cancel is visible.
        if (view == okButton && okListener != null) {
            okListener.onClick(view);
            if (dismissOnOk) {
                dismiss();
            }
        } else if (cancelListener != null
                && (view == cancelButton || (view == closeButton && cancelButton
                .getVisibility() == View.GONE))) {
            cancelListener.onClick(view);
            if (view != cancelButton || dismissOnCancel) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    public BaseDialog setOkText(int okTextRid) {
        return setOkText(StringResources.getPlainString(okTextRid));
    }

    public BaseDialog addInput(int id, int inputType) {
        return addInput(id, inputType, null, -1, -1, false);
    }

    /**
     * The id doubles as the hint string; the field uses the default input type and has no text or
     * selection.
     */
    public BaseDialog addInput(int hintId) {
        return addInput(hintId, -1, null, -1, -1, false);
    }

    public BaseDialog setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
        return this;
    }

    public BaseDialog setCancelText(CharSequence text) {
        CharSequence setText = text;
        if (text != null && ThemeManager.uppercaseButtons) {
            setText = text.toString().toUpperCase();
        }
        cancelButton.setText(setText);
        return this;
    }

    public BaseDialog setDismissOnOk(boolean dismiss) {
        dismissOnOk = dismiss;
        return this;
    }

    /**
     * An empty heading hides the whole header bar. Otherwise the title is built and both sides are
     * padded by TOTAL_PADDING; the right side is skipped when the close button sits in the header.
     */
    protected void setupHeader(String headingText, String regularText) {
        View dialogHeader = findViewById(R.id.dialog_header);
        if (TextUtils.isEmpty(headingText)) {
            dialogHeader.setVisibility(View.GONE);
        } else {
            setTitleText(headingText, regularText);
            FileUtils.setBackground(findViewById(R.id.dialog_header),
                    ThemeManager.loadDrawable(R.drawable.dialog_header, false));
            dialogHeader.setPadding(dialogHeader.getPaddingLeft() + Dimens.TOTAL_PADDING,
                    dialogHeader.getPaddingTop(), dialogHeader.getPaddingRight()
                            + (ThemeManager.dialogCloseInHeader ? 0 : Dimens.TOTAL_PADDING),
                    dialogHeader.getPaddingBottom());
        }
    }

    /**
     * Subsequent rows go to contentView again, even if groups were nested.
     */
    public BaseDialog endGroup() {
        groupContainer = null;
        return this;
    }

    /**
     * The default cancel label is hidden when touch-outside cancels the dialog and a header close
     * button exists, since the close button then does the same job. Any other label, or any other
     * combination of flags, shows the button.
     */
    public BaseDialog setCancelText(int cancelTextRid) {
        if (cancelTextRid == R.string.cancel && canceledOnTouchOutside
                && ThemeManager.dialogCloseInHeader) {
            setCancelVisible(false);
        } else {
            setCancelVisible(true);
        }
        return setCancelText(StringResources.getPlainString(cancelTextRid));
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back runs cancelListener only when the event came from the cancel button, then dismisses
        // in every case. The method returns true for every key, so all keys reaching this listener
        // are consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (v == cancelButton && cancelListener != null) {
                cancelListener.onClick(v);
            } else if (v == closeButton) {

            }
            dismiss();
        }
        return true;
    }

    public BaseDialog addCheckBox(int id, int margin) {
        return addCheckBox(id, StringResources.getPlainString(id), false, true,
                null, margin);
    }

    public BaseDialog setOkVisible(boolean visible) {
        okButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateButtonSeparator();
        return this;
    }

    /**
     * Joins heading and regular text with a space. For example, "Copy" and "3 items" give "Copy 3
     * items" with divide 5, so indices 5 to 11 get the secondary colour and the small size, while
     * indices 0 to 3 get the header colour.
     */
    protected void setTitleText(String headingText, String regularText) {
        SpannableStringBuilder sps;
        if (!TextUtils.isEmpty(regularText)) {
            int divide = headingText.length() + 1;
            sps = new SpannableStringBuilder(headingText + " " + regularText);
            sps.setSpan(new ForegroundColorSpan(
                    ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY)), divide, divide
                    + regularText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sps.setSpan(new AbsoluteSizeSpan(Dimens.ICON_SIZE_SMALL), divide, divide
                    + regularText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sps = new SpannableStringBuilder(headingText);
        }
        sps.setSpan(
                new ForegroundColorSpan(ThemeManager.getColor(ThemeKey.TEXT_DIALOG_HEADER)), 0,
                headingText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) findViewById(R.id.dialog_title)).setText(sps);
    }

    public BaseDialog setCancelVisible(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateButtonSeparator();
        return this;
    }

    /**
     * An expanded dialog takes the full height of the screen, so a list that fills while it shows
     * does not resize it; otherwise the height wraps the content. The width is kept.
     */
    public BaseDialog setExpanded(boolean expanded) {
        // Reads the current width from the window attributes and only changes the height.
        getWindow().setLayout(getWindow().getAttributes().width,
                expanded ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    @Override
    public boolean onSearchRequested() {
        // Search key was single clicked
        return false;
    }

    /**
     * Chainable wrapper; it goes through the override below, so the close button also updates.
     */
    public BaseDialog setCancelableOption(boolean flag) {
        setCancelable(flag);
        return this;
    }

    public BaseDialog setCanceledOnTouchOutsideOption(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Keeps the field and the close-button visibility in step with the platform flag; the close
     * button is hidden when the dialog is not cancelable.
     */
    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        this.cancelable = flag;
        updateCloseButton();
    }

    /**
     * Records the flag that setCancelText(int) checks, then refreshes the close button.
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        this.canceledOnTouchOutside = cancel;
        updateCloseButton();
    }
}
