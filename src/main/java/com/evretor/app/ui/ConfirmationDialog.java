/*
 * Shows a message in a padded TextView as the dialog content, with "Yes" and "No" as the positive
 * and negative button texts. Both setOnConfirmedListener overloads store a Function0; the Java
 * interface is wrapped in a lambda returning Unit, so onPositiveButtonClicked has one type to
 * call. "No" keeps Dialog's behaviour of closing.
 */
package com.evretor.app.ui;

import android.widget.TextView;

import com.evretor.app.core.AppContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Asks a yes/no question. Yes closes the dialog and then runs the listener; No only closes it.
 */
public class ConfirmationDialog extends Dialog {
    private static final long serialVersionUID = 1L;

    public interface OnConfirmedListener {
        void onConfirmed();
    }

    private final transient TextView messageView;
    /**
     * Transient, so the listener is not kept when the dialog is serialized.
     */
    private transient Function0<Unit> onConfirmedListener;

    public ConfirmationDialog(AppContext appContext) {
        super(appContext);
        messageView = new TextView(getContext());
        int padding = (int) com.evretor.app.util.UtilsKt.dipToPx(getContext(), 16);
        messageView.setPadding(padding, padding, padding, padding);
        setContent(messageView);
        setPositiveButtonText("Yes");
        setNegativeButtonText("No");
    }

    public String getMessage() {
        return messageView.getText().toString();
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public Function0<Unit> getOnConfirmedListener() {
        return onConfirmedListener;
    }

    public void setOnConfirmedListener(Function0<Unit> listener) {
        onConfirmedListener = listener;
    }

    public void setOnConfirmedListener(OnConfirmedListener listener) {
        onConfirmedListener = () -> {
            listener.onConfirmed();
            return Unit.INSTANCE;
        };
    }

    @Override
    public void onPositiveButtonClicked() {
        // Closing comes first, so the listener runs with this dialog already dismissed and may
        // open another one.
        close();
        if (onConfirmedListener != null) onConfirmedListener.invoke();
    }
}
