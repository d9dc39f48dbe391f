/*
 * Lists the replica movie files now present in a local folder and hands out one factory per file
 * name, reused from call to call. Each call rereads the folder. A matching name gets its cached
 * factory, or on first sight a new one made from the replica number and the relative path. A file
 * that disappears keeps its cached factory but is no longer listed.
 */
package jalvazo.project.property.nnm.movie;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// the movies of the replicas that sannp writes into the movie folder (replica<number>.xyz)
public final class NNMProjectMovies {

    /**
     * Must match the whole name: replica12.xyz gives group "12", while replica.xyz and
     * replica1.xyz.bak are skipped.
     */
    private static final Pattern MOVIE_NAME = Pattern.compile("replica(\\d+)\\.xyz");

    private String directoryPath;

    private String movieDirectoryName;

    /**
     * Keyed by file name; the list that is returned follows File.list order, not the key order of
     * this map.
     */
    private Map<String, NNMProjectMovieFactory> factories;

    public NNMProjectMovies(String directoryPath, String movieDirectoryName) {
        if (directoryPath == null) {
            throw new IllegalArgumentException("directoryPath is null.");
        }

        if (movieDirectoryName == null) {
            throw new IllegalArgumentException("movieDirectoryName is null.");
        }

        this.directoryPath = directoryPath;
        this.movieDirectoryName = movieDirectoryName;
        this.factories = new TreeMap<>();
    }

    // the movies in the folder now (each one made once, so that its geometries are read once)
    public synchronized List<NNMProjectMovieFactory> listMovieFactory() {
        // File.list gives null when the folder is missing or is not a directory, and that case
        // yields an empty list.
        String[] names = new File(this.directoryPath, this.movieDirectoryName).list();
        // The order is whatever File.list returns; callers needing replica order can sort with
        // compareTo.
        List<NNMProjectMovieFactory> list = new ArrayList<>();
        for (String name : names == null ? new String[0] : names) {
            Matcher matcher = MOVIE_NAME.matcher(name);
            if (!matcher.matches()) {
                continue;
            }

            list.add(this.factories.computeIfAbsent(name, key -> {
                NNMProjectMovieFactory factory = new NNMProjectMovieFactory(Integer.parseInt(matcher.group(1)),
                        this.movieDirectoryName + "/" + name);
                // The factory's file name is relative to this folder, so the factory is pointed at
                // the folder rather than the movie subfolder.
                factory.setPath(this.directoryPath);
                return factory;
            }));
        }

        return list;
    }
}
