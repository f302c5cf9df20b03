/*
 * Starts a search by launching BrowseActivity with ACTION_SEARCH. It passes the prepared query and
 * the media category ordinal under "fc" in the APP_DATA bundle.
 */
package com.android.mixplorer;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.InputValidator;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.options.FileUtils;

class SearchLauncher implements InputValidator {
    final MediaCategory category;
    final BrowseController owner;

    SearchLauncher(BrowseController owner, MediaCategory category) {
        this.owner = owner;
        this.category = category;
    }

    @Override
    public boolean validate(View view, String s) {
        Intent intent = new Intent(owner.activity, BrowseActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        Bundle bundle = new Bundle();
        // Stored as an ordinal, so the receiver must map it back using the same MediaCategory
        // order.
        bundle.putInt("fc", this.category.ordinal());
        intent.putExtra(SearchManager.APP_DATA, bundle);
        intent.putExtra(SearchManager.QUERY, FileUtils.prepareQuery(s));
        // SINGLE_TOP delivers the intent to an existing BrowseActivity at the top of the stack
        // through onNewIntent instead of creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.owner.activity.startActivity(intent);
        // Always accepts the input.
        return true;
    }
}
