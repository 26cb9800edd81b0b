package com.welbenex.api.dto.files;

/**
 * A request for a file's text by its path.
 */
public class DownloadFileRequestDTO {
    public String filePath;

    public String getFilePath() {
        return filePath;
    }
}
