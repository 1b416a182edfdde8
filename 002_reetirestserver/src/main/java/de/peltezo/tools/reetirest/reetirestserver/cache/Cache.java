/*
 * Keeps byte content under random UUID keys, either in memory or as files in one temporary
 * directory created when the singleton is first built. put stores content, manage adopts an
 * existing file, get returns the entry, and for files re-reads the bytes from disk on each call. A
 * shutdown hook, which cleanup can also start early, deletes the files and the directory. Both
 * maps are concurrent, but the fields of each stored CacheFile are changed without locking.
 */
package de.peltezo.tools.reetirest.reetirestserver.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cache {

    /**
     * Created lazily by getInstance on first use; every caller then shares the same maps and temp
     * directory.
     */
    private static Cache instance;
    public static Cache getInstance() {
        if(instance == null) {
            instance = new Cache();
        }
        return instance;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Cache.class);

    /**
     * Entries backed by a file on disk: put with inMemory false, and manage. Only these are
     * deleted by remove and at shutdown.
     */
    private final ConcurrentMap<String, CacheFile> tempFiles = new ConcurrentHashMap<>();
    /**
     * Entries whose bytes live only in CacheFile.data; remove does not touch this map.
     */
    private final ConcurrentMap<String, CacheFile> ramFiles = new ConcurrentHashMap<>();
    /**
     * Stays null if the directory could not be created in the constructor.
     */
    private Path tempDir;

    private Cache() {
        try {
            tempDir = Files.createTempDirectory("ReetiRestCache");
            // The hook is only registered when the directory was created, so a failed start leaves
            // nothing to clean up.
            Runtime.getRuntime().addShutdownHook(deleteAllFilesOnShutdown());
        }
        catch(IOException e) {
            LOGGER.warn("Cannot create temporary directory", e);
        }
    }

    public Path getTempDir() {
        return tempDir;
    }

    /**
     * Put the content into a temporary file and return its uuid
     */
    public String put(String filename, byte[] content) {
        return put(filename, content, false);
    }

    /**
     * Put the content into a temporary file or in ram and return its uuid
     */
    public String put(String filename, byte[] content, boolean inMemory) {
        // A fresh random UUID per call, so storing the same content twice gives two separate
        // entries.
        String uuid = UUID.randomUUID().toString();

        CacheFile cfile = new CacheFile(filename);
        if(inMemory) {
            cfile.data = content;
            ramFiles.put(uuid, cfile);
        }
        else {
            try {
                cfile.path = Files.createTempFile(tempDir, "Cache", ".tmp");
                Files.write(cfile.path, content);

                tempFiles.put(uuid, cfile);
            } catch (IOException e) {
                LOGGER.warn("Cannot create temporary file", e);
                // A null return means nothing was stored and the caller has no key.
                return null;
            }
        }
        return uuid;
    }

    /**
     * Takes an existing file as is, without copying it, and keys it by the file's own name;
     * removing the entry or shutting down deletes that file.
     */
    public String manage(Path path) {
        String uuid = UUID.randomUUID().toString();

        CacheFile cfile = new CacheFile(path.toFile().getName());
        cfile.path = path;

        tempFiles.put(uuid, cfile);
        return uuid;
    }

    public void remove(String uuid) {
        // Keys from the in-memory map, or unknown keys, find nothing here and are ignored. Any
        // error while deleting is swallowed.
        CacheFile cf = tempFiles.remove(uuid);
        if(cf != null) {
            try {
                Files.delete(cf.path);
            } catch (IOException e) {
            }
        }
    }

    /**
     * In-memory entries are checked first. For file entries, data is overwritten from disk on
     * every call; if the read fails, data keeps its earlier value, or null, and the entry is still
     * returned.
     */
    public CacheFile get(String uuid) {
        if(ramFiles.containsKey(uuid)) {
            return ramFiles.get(uuid);
        }
        else if(tempFiles.containsKey(uuid)) {
            CacheFile cf = tempFiles.get(uuid);
            try {
                cf.data = Files.readAllBytes(cf.path);
            } catch (IOException e) {
            }
            return cf;
        }
        return null;
    }

    private Thread deleteAllFilesOnShutdown() {
        return new Thread(() -> {
            // A single try wraps everything, so the first delete that fails skips the remaining
            // files, the clearing of both maps and removal of the directory.
            try {
                for(CacheFile cf : tempFiles.values()) {
                    if(cf != null) {
                        Files.delete(cf.path);
                    }
                }

                tempFiles.clear();
                ramFiles.clear();

                Files.deleteIfExists(tempDir);
            }
            catch(IOException e) {
                // ignore
            }
        });
    }

    /**
     * Runs the same deletion as the shutdown hook, but right away on a new thread that callers do
     * not wait for.
     */
    public void cleanup() {
        deleteAllFilesOnShutdown().start();
    }

    public static class CacheFile {
        public String filename;
        public byte[] data;
        public Path path;

        public CacheFile(String filename) {
            this.filename = filename;
        }
    }
}
