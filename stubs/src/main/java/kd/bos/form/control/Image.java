/*
 * Stand-in for the Kingdee Cosmic platform: an image control that takes uploads: a user upload stores the file, then its
 * upload listeners hear beforeUpload, upload (which may cancel) and afterUpload.
 */
package kd.bos.form.control;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {

    private final List<UploadListener> listeners = new ArrayList<>();

    public Image(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The user uploads a file; returns its url, or null when a listener cancelled the upload.
     */
    public String upload(String fileName, InputStream content) {
        BeforeUploadEvent before = new BeforeUploadEvent(this);
        listeners.forEach(listener -> listener.beforeUpload(before));
        String url = FileServiceFactory.getAttachmentFileService().upload("attachments", fileName, content);
        UploadEvent evt = new UploadEvent(this, new Object[]{url});
        listeners.forEach(listener -> listener.upload(evt));
        if (evt.isCancel()) {
            return null;
        }
        listeners.forEach(listener -> listener.afterUpload(evt));
        return url;
    }
}
