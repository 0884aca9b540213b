/*
 * Copies the text of a TextView to the clipboard on a long click and shows a short toast. A text
 * view fixed at construction takes priority; otherwise the long-clicked view is used if it is a
 * TextView.
 */
package com.garrobex.calendar.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.calendar.R;

public class TextCopyListener implements View.OnLongClickListener {

    private final TextView textView;

    /**
     * Leaves textView null, so each long click copies from the clicked view itself.
     */
    public TextCopyListener() {
        this(null);
    }

    public TextCopyListener(TextView text) {
        textView = text;
    }

    @Override
    public boolean onLongClick(View view) {
        Context context = view.getContext();
        if (context != null) {
            TextView textViewToCopy = null;
            if (textView != null) {
                textViewToCopy = textView;
            } else if (view instanceof TextView) {
                textViewToCopy = (TextView)view;
            }

            if (textViewToCopy != null) {
                CharSequence text = textViewToCopy.getText();
                // Null or empty text falls through to return false, so the long click is not
                // consumed and other handlers can still act on it.
                if (!TextUtils.isEmpty(text)) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", text);
                    clipboard.setPrimaryClip(clip);
                    String message = context.getResources().getString(R.string.toast_text_copied);
                    Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                }
            }
        }
        return false;
    }
}
