// Stand-in for the Support Library's android.support.v7.app.AlertDialog;
// android.app.AlertDialog and its Builder do the work.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Unlike the Support Library's AlertDialog, which is itself a Dialog, this wraps a framework
 * dialog and offers only show.
 */
public class AlertDialog {

    private final android.app.AlertDialog m_dialog;

    AlertDialog(android.app.AlertDialog dialog) {
        m_dialog = dialog;
    }

    public void show() {
        m_dialog.show();
    }

    public static class Builder {

        private final android.app.AlertDialog.Builder m_builder;

        public Builder(Context context) {
            m_builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            m_builder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            m_builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            m_builder.setPositiveButton(text, listener);
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(m_builder.create());
        }
    }
}
