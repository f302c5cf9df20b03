/*
 * Starts a save through saveInBackground when clicked, passing the force flag and ActionType fixed
 * at construction plus the constant arguments false and true.
 */
package com.android.mixplorer.activities;

import android.view.View;

import com.android.miwidgets.ActionType;

/** @noinspection ALL */
class SaveClickListener implements View.OnClickListener {
    final ActionType action;
    final TextEditorActivity activity;
    final boolean force;

    SaveClickListener(TextEditorActivity paramTextEditorActivity, boolean paramBoolean, ActionType paramActionType) {
        this.activity = paramTextEditorActivity;
        this.force = paramBoolean;
        this.action = paramActionType;
    }

    public void onClick(View paramView) {
        this.activity.saveInBackground(this.force, this.action, false, true);
    }
}
