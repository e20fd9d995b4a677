package com.mivorio.dev844351.app978841;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for managed dialogs, as Android handles them: showDialog calls onPrepareDialog
 * every time, also for a dialog made before, and removeDialog dismisses a dialog that shows.
 * Robolectric's ShadowActivity prepares a dialog only when it makes it and removeDialog only
 * forgets it; the pages fill their track-info dialog in onPrepareDialog and close the progress
 * dialog with removeDialog. Use with {@code @Config(shadows = DialogPreparingShadowActivity.class)}.
 */
@Implements(Activity.class)
public class DialogPreparingShadowActivity extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
