/*
 * Stand-in for OkGo's FileConvert (OkGo isn't served): writes a response's body to a file.
 */
package com.lzy.okgo.convert;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileConvert {
    private final String folder;
    private final String fileName;

    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    /** The body written to folder/fileName; a failed response throws and writes nothing. */
    public File convertResponse(Response response) throws IOException {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            File dir = new File(folder);
            IOUtils.createFolder(dir);
            File file = new File(dir, fileName);
            try (InputStream in = body.byteStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        }
    }
}
