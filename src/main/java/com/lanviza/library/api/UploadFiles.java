package com.lanviza.library.api;

import java.io.File;

/**
 * Files whose content a request carries; they are deleted once the request succeeds.
 */
public class UploadFiles {
    private final String[] paths;

    public UploadFiles(String... paths) {
        this.paths = paths;
    }

    public void delete() {
        // A null path is skipped; a missing file or failed delete goes unreported.
        for (String path : paths) {
            if (path != null) {
                new File(path).delete();
            }
        }
    }
}
