/*
 * Stand-in for the Kingdee Cosmic platform: a progress bar; while started, each tick asks its listeners for the progress.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int progress;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * A tick of the client timer: while started, the listeners set the progress, which is returned.
     */
    public int tick() {
        if (started) {
            ProgressEvent evt = new ProgressEvent(this);
            evt.setProgress(progress);
            new ArrayList<>(listeners).forEach(listener -> listener.onProgress(evt));
            progress = evt.getProgress();
        }
        return progress;
    }
}
