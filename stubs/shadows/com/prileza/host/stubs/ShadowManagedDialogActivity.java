/*
 * Stands in for Android's own managed dialogs (Activity.showDialog) in every activity (Host, the
 * settings screens...): Robolectric's ShadowActivity builds a
 * managed dialog with onCreateDialog(int) only, so a screen that builds its dialogs in
 * onCreateDialog(int, Bundle), the method Android calls, would show none. This shadow does what
 * Android does: onCreateDialog(id, args) once per id, then onPrepareDialog(id, dialog, args) and
 * show on every call. Dialogs are kept in ShadowActivity's own map, so its removeDialog and
 * dismissDialog keep working.
 */
package com.prileza.host.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @RealObject
    private Activity screen;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }
}
