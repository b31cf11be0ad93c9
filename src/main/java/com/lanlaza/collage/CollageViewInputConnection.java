/*
 * Connects an input method to a CollageView's text buffer. The constructor adopts the view's mText
 * as the editable, so BaseInputConnection's commit and composing edits change that buffer
 * directly. After each commit or composing update, the optional TextWatcher gets only
 * afterTextChanged, with the whole buffer.
 */
package com.lanlaza.collage;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

class CollageViewInputConnection extends BaseInputConnection {
    private SpannableStringBuilder mEditable;
    private android.text.TextWatcher mListener;
    private View view;
    /**
     * Set fullEditor to true if you would like a full editor object,
     * or false for a simple editor. The editable text is the text
     * buffer of the given CollageView.
     */
    public CollageViewInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
        view = targetView;
        // Throws ClassCastException when the target is not a CollageView; the buffer object is
        // shared, not copied, so the view sees every edit.
        mEditable = ((CollageView) targetView).mText;
    }
    public void setListener(android.text.TextWatcher listener) {
        mListener = listener;
    }

    public android.text.TextWatcher getListener() {
        return mListener;
    }


    @Override
    public Editable getEditable() {
        return mEditable;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean ok = super.commitText(text, newCursorPosition);
        Log.i("OTI", "commitText: "+mEditable);
            // Runs after super has applied the edit, whatever its result.
            if (mListener != null)
                mListener.afterTextChanged(mEditable);
        return ok;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        boolean ok = super.setComposingText(text, newCursorPosition);
        Log.i("OTI", "setComposingText: "+mEditable);
            if (mListener != null)
                mListener.afterTextChanged(mEditable);
        return ok;
    }

}
