/*
 * Gives Facebook dialog listeners shared failure handling: errors, Facebook errors and
 * cancellations each show a short toast on the activity passed to the constructor, and subclasses
 * supply only onComplete.
 */
package com.dalromex.fonup.facebook;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalromex.fonup.R;

public abstract class BaseDialogListener implements Facebook.DialogListener {

    protected final Activity mActivity;

    public BaseDialogListener(final Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onError(final DialogError error) {
        Toast.makeText(mActivity, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFacebookError(final FacebookError error) {
        Toast.makeText(mActivity, "Facebook Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        // Cancel carries no error object, so its text comes from a string resource instead of a
        // message.
        Toast toast = Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_action_canceled), Toast.LENGTH_SHORT);
        toast.show();
    }

}
