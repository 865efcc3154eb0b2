/*
 * DialogFragment that shows a dialog supplied through newInstance and forwards cancellation to an
 * optional listener. When it holds no dialog, it stops acting as a dialog and returns a blank
 * AlertDialog instead.
 */
package app.parcel.models;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog defaultDialog;

    public ErrorDialogFragment() {}
    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Dialog checkedDialog = (Dialog) d2.n_2.l(dialog, "Cannot display null dialog");
        // Removes listeners already set on the dialog, so earlier handlers no longer react to its
        // cancel or dismiss.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        dialogFragment.dialog = checkedDialog;
        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }
        return dialogFragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Null when newInstance got no listener or the fragment came from the no-argument
        // constructor; cancellation is then ignored.
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // dialog is null when the fragment was created through the no-argument constructor, as on
        // recreation by the system; setShowsDialog(false) then keeps the blank placeholder from
        // being shown.
        if (this.dialog == null) {
            setShowsDialog(false);
            if (this.defaultDialog == null) {
                this.defaultDialog = new AlertDialog.Builder((Context) d2.n_2.k(getActivity())).create();
            }
            return this.defaultDialog;
        }
        return this.dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }
}
