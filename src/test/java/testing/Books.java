package testing;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import app.data.sync.PublicationTable;
import app.storage.BookStorage;
import server.Publications;
import server.StandInServer;

/**
 * Test publications: the folders of stubs/data/publications, given to the stand-in server, and
 * installed on the device as a finished download leaves them (files unpacked into the book storage,
 * a ready row in the publications table).
 */
public final class Books {
    /**
     * Resolved against the working directory, so tests must run from the module's folder.
     */
    public static final File ROOT = new File(System.getProperty("user.dir"), "stubs/data/publications");

    private Books() {
    }

    /** Gives the server the publication and assigns it to the user. */
    public static Publications.Publication offer(StandInServer server, StandInServer.User user, String code) throws IOException {
        Publications.Publication publication = server.publications.add(new File(ROOT, code));
        server.publications.assign(user, publication);
        return publication;
    }

    /** Unpacks the publication into the book storage and records it as downloaded and ready. */
    public static void install(Context context, String code) throws IOException {
        Path from = new File(ROOT, code).toPath();
        Path to = new File(BookStorage.getStorageDir(context), code).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk gives a directory before its contents, so each target folder exists
            // before its files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path is resolved as a string, so it need not belong to the target's
                // file system.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets a book be installed again over an earlier copy.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // A throwaway server is used only to read the title, descriptions and version from the
        // folder.
        Publications.Publication publication = new StandInServer().publications.add(from.toFile());
        PublicationTable.savePublication(new PublicationTable.PublicationRecord(0, code, publication.title, publication.subtitle,
                publication.description, publication.version, publication.version, 0, 3, -1, -1, null, null, 10,
                publication.longDescription, 0, 0, 0, publication.title, 0, false, 0, null, 101, false, 201, null));
    }
}
