/*
 * Stand-in for the Kingdee Cosmic platform: listens to uploads.
 */
package kd.bos.form.control.events;

public interface UploadListener {

    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
