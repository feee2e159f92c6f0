// Stands in for the QuickBlox UI kit: a hold-to-record button; press starts, release stops, sliding left or a cancelled touch cancels.
package com.quickblox.ui.kit.chatmessage.adapter.media.recorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class QBRecordAudioButton extends ImageButton {
    public interface RecordTouchEventListener {
        void onStartClick(View view);

        void onStopClick(View view);

        void onCancelClick(View view);
    }

    private RecordTouchEventListener listener;
    private float downX;
    private boolean cancelled;

    public QBRecordAudioButton(Context context) {
        super(context);
    }

    public QBRecordAudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBRecordAudioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRecordTouchListener(RecordTouchEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                cancelled = false;
                listener.onStartClick(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!cancelled && downX - event.getX() > getWidth()) cancel();
                return true;
            case MotionEvent.ACTION_UP:
                if (!cancelled) listener.onStopClick(this);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!cancelled) cancel();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void cancel() {
        cancelled = true;
        listener.onCancelClick(this);
    }
}
