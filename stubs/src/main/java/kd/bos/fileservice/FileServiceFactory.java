/*
 * Stand-in for the Kingdee Cosmic platform: the file service for attachments.
 */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
