package com.torvera.beaconapp.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog whose host activity receives its clicks as T. The cast is unchecked, so a host that
 * does not implement T (e.g. one that sets a listener instead) can still show the dialog.
 */
public abstract class BaseDialogFragment<T> extends DialogFragment {

    /**
     * Null when not attached; with T erased, a mismatch only throws where the caller uses the
     * result.
     */
    @SuppressWarnings("unchecked")
    public T getActivityInstance() {
        return (T) getActivity();
    }
}
