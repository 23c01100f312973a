package com.lanbenex.android.langpack.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports every selection change, with whether it happened inside a touch event.
 */
public class SelectableTextView extends EditText {
    private static final String TAG = SelectableTextView.class.getSimpleName();
    private SelectionListener selectionListener = null;

    private boolean isInTouchEvent;

    public SelectableTextView(Context context) {
        super(context);
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is set only for the duration of the super call, so selection changes it causes
        // are marked as touch-driven.
        this.isInTouchEvent = true;
        boolean result = super.onTouchEvent(event);
        this.isInTouchEvent = false;

        return result;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        int start, end;
        // Selection ends can arrive reversed; swapping keeps start no greater than end, as
        // subSequence requires.
        if (selEnd > selStart) {
            start = selStart;
            end = selEnd;
        } else {
            start = selEnd;
            end = selStart;
        }

        // Equal ends give an empty selection, still reported to the listener.
        CharSequence selectedText = this.getText().subSequence(start, end);

        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged(start, end, selectedText, this.isInTouchEvent);
        }

    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Listener interface for receiving notification
     * of the currently selected text changing.
     */
    public static interface SelectionListener {
        /**
         * Notification to {@link SelectionListener}s when the
         * selection has changed.
         *
         * @param start         The index of the beginning of the selection.
         * @param end           The index of the end of the selection
         *                      (start is never greater than end).
         * @param selectedText  The selected text.
         * @param isInTouchMode Whether the selection change occurred during a touch event.
         */
        public void onSelectionChanged(int start, int end, CharSequence selectedText, boolean isInTouchMode);
    }


}
