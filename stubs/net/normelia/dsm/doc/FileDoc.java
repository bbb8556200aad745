// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.doc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lombok.Getter;

@Getter
public class FileDoc {
    private final byte[] bytes;

    public FileDoc(File file) throws IOException {
        bytes = Files.readAllBytes(file.toPath());
    }
}
