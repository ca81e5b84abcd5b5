/*
 * Places a Window's root view inside an AlertDialog instead of a window slot. Button texts live in
 * fields and are applied in open(): buttons are added with a null listener, and after show() each
 * one gets its text and visibility and a click listener that calls the matching on...ButtonClicked
 * method. Since close() and isOpen() are overridden, a dialog is never put in a slot and its open
 * state is the AlertDialog's.
 */
package com.evretor.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.evretor.app.core.AppContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A window shown as an AlertDialog. Its buttons don't dismiss it by themselves: each calls its
 * on...ButtonClicked method, and the positive and negative ones close the dialog unless a listener
 * takes over. Texts set before open() are kept until the dialog is shown.
 */
public class Dialog extends Window {
    /**
     * Serialized through Window, but all of this class's own fields are transient, so none of the
     * dialog's state is written.
     */
    private static final long serialVersionUID = 1L;

    private final transient AlertDialog alertDialog;
    private transient String positiveButtonText = "Ok";
    private transient String negativeButtonText = "Cancel";
    private transient String neutralButtonText;
    private transient Function0<Unit> onPositiveButtonClickListener;
    private transient Function0<Unit> onNegativeButtonClickListener;

    public Dialog(AppContext appContext) {
        setAppContext(appContext);
        alertDialog = new AlertDialog.Builder(appContext.getActivity())
                .setView(getRootView())
                .create();
        // Back or a tap outside cancels the AlertDialog; routing that to close() makes onClose run
        // as it does for the buttons.
        alertDialog.setOnCancelListener(dialog -> close());
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    private Button getButton(int which) {
        return alertDialog.getButton(which);
    }

    public Button getNegativeButton() {
        return getButton(AlertDialog.BUTTON_NEGATIVE);
    }

    public Button getNeutralButton() {
        return getButton(AlertDialog.BUTTON_NEUTRAL);
    }

    public void enableButton(Button button) {
        button.setEnabled(true);
    }

    public void disableButton(Button button) {
        button.setEnabled(false);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // alertDialog is transient, so it is null in a deserialized Dialog; the check lets the
        // title still be stored.
        if (alertDialog != null) alertDialog.setTitle(title);
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public void setPositiveButtonText(String text) {
        positiveButtonText = text;
        // Before the dialog has been shown only the field changes; the text is applied in open().
        showButton(AlertDialog.BUTTON_POSITIVE, text);
    }

    public void setNegativeButtonText(String text) {
        negativeButtonText = text;
        showButton(AlertDialog.BUTTON_NEGATIVE, text);
    }

    public void setNeutralButtonText(String text) {
        neutralButtonText = text;
        showButton(AlertDialog.BUTTON_NEUTRAL, text);
    }

    /**
     * Before the dialog is first shown the text is only kept; a null text means no button.
     */
    private void showButton(int which, String text) {
        // An AlertDialog has no buttons until it has been shown, so getButton returns null before
        // then.
        Button button = getButton(which);
        if (button == null) return;
        button.setText(text);
        // A null text hides the button with GONE, which also removes its space from the button
        // row.
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The listener replaces closing: it closes the dialog itself, or returns to keep it open.
     */
    public void setOnPositiveButtonClickListener(Function0<Unit> listener) {
        onPositiveButtonClickListener = listener;
    }

    public Function0<Unit> getOnNegativeButtonClickListener() {
        return onNegativeButtonClickListener;
    }

    public void setOnNegativeButtonClickListener(Function0<Unit> listener) {
        onNegativeButtonClickListener = listener;
    }

    public void setCancelable(boolean cancelable) {
        alertDialog.setCancelable(cancelable);
    }

    /**
     * Shows the window's action bar above its content.
     */
    public void enableActionBar() {
        ActionBar bar = getActionBar();
        // An action bar that already has a parent was added earlier, so a second call does
        // nothing.
        if (bar.getParent() != null) return;
        bar.addActions(ActionKt.findActions(this));
        ((android.view.ViewGroup) getRootView()).addView(bar, 0);
    }

    public void onPositiveButtonClicked() {
        // With a listener set, the dialog stays open unless the listener calls close().
        if (onPositiveButtonClickListener != null) onPositiveButtonClickListener.invoke();
        else close();
    }

    public void onNegativeButtonClicked() {
        if (onNegativeButtonClickListener != null) onNegativeButtonClickListener.invoke();
        else close();
    }

    public void onNeutralButtonClicked() {
        // The neutral button has no listener field, so it always just closes.
        close();
    }

    @Override
    public void open() {
        alertDialog.setTitle(getTitle());
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        String[] texts = {positiveButtonText, negativeButtonText, neutralButtonText};
        // Example: "Yes", "No" and a null neutral text add the positive and negative buttons and
        // skip the neutral one. A button the AlertDialog already has is not added again, and the
        // null listener is fine because the handlers are replaced after show().
        for (int i = 0; i < 3; i++) {
            if (getButton(buttons[i]) == null && texts[i] != null)
                alertDialog.setButton(buttons[i], texts[i], (DialogInterface.OnClickListener) null);
        }
        // Must come before the two loops below, since the button views exist only once the dialog
        // has been shown.
        alertDialog.show();
        // Applies the current texts and hides any button whose text is null.
        for (int i = 0; i < 3; i++) showButton(buttons[i], texts[i]);
        // Replaces the AlertDialog's own handlers, which would dismiss the dialog.
        View.OnClickListener[] listeners = {v -> onPositiveButtonClicked(),
                v -> onNegativeButtonClicked(), v -> onNeutralButtonClicked()};
        for (int i = 0; i < 3; i++) {
            Button button = getButton(buttons[i]);
            // Skips a button the AlertDialog didn't create, since it has nothing to attach to.
            if (button != null) button.setOnClickListener(listeners[i]);
        }
    }

    @Override
    public void close() {
        alertDialog.dismiss();
        // Calls onClose directly instead of going through the WindowManager, because a dialog
        // never sits in a slot.
        onClose();
    }

    @Override
    public boolean isOpen() {
        return alertDialog.isShowing();
    }
}
