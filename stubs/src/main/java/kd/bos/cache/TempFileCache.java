/*
 * Stand-in for the Kingdee Cosmic platform: keeps a temporary file in the stand-in's file folder and gives its
 * url, which FileService reads back.
 */
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        return FileServiceFactory.getAttachmentFileService().upload("tempfile", fileName, in);
    }
}
